package app.ddns;

import app.util.Logger;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.bitlet.weupnp.GatewayDevice;
import org.bitlet.weupnp.PortMappingEntry;

/**
 * The link to the UPnP gateway found by DdnsSession (a weupnp GatewayDevice): asks about, adds and
 * removes the port mappings of this device. The boolean of each call picks UDP (true) or TCP
 * (false). Gateway errors are logged and answer false or null.
 */
public final class DdnsLink {

    private final String logTag = DdnsLink.class.getName();
    private final GatewayDevice gateway;

    DdnsLink(GatewayDevice gateway) {
        this.gateway = gateway;
    }

    private static String protocol(boolean udp) {
        return udp ? "UDP" : "TCP";
    }

    /**
     * The address of this device on the gateway's network.
     */
    public InetAddress getLocalAddress() {
        return gateway.getLocalAddress();
    }

    /**
     * True when the gateway holds no mapping on this external port, so it can be registered.
     */
    public boolean registerPort(int port, boolean udp) {
        try {
            return !gateway.getSpecificPortMappingEntry(port, protocol(udp), new PortMappingEntry());
        } catch (Throwable t) {
            Logger.error(logTag, "registerPort", t);
            return false;
        }
    }

    /**
     * True when the gateway removed the mapping of this external port.
     */
    public boolean removePort(int port, boolean udp) {
        try {
            return gateway.deletePortMapping(port, protocol(udp));
        } catch (Throwable t) {
            Logger.error(logTag, "removePort", t);
            return false;
        }
    }

    /**
     * The gateway's entry for this external port under the UPnP argument names (NewInternalClient,
     * NewInternalPort...), or null when there is none.
     */
    public Map<String, String> getEntries(int port, boolean udp) {
        try {
            PortMappingEntry entry = new PortMappingEntry();
            if (!gateway.getSpecificPortMappingEntry(port, protocol(udp), entry)) {
                return null;
            }
            Map<String, String> entries = new HashMap<>();
            entries.put("NewRemoteHost", entry.getRemoteHost());
            entries.put("NewExternalPort", "" + port);
            entries.put("NewProtocol", protocol(udp));
            entries.put("NewInternalPort", "" + entry.getInternalPort());
            entries.put("NewInternalClient", entry.getInternalClient());
            entries.put("NewEnabled", entry.getEnabled());
            entries.put("NewPortMappingDescription", entry.getPortMappingDescription());
            return entries;
        } catch (Throwable t) {
            Logger.error(logTag, "getEntries", t);
            return null;
        }
    }

    /**
     * Maps the external port to the internal port of this device; true when the gateway took it.
     */
    public boolean updateMapping(int port, int updatedPort, boolean udp) {
        try {
            InetAddress localAddress = gateway.getLocalAddress();
            if (localAddress == null) {
                return false;
            }
            return gateway.addPortMapping(port, updatedPort, localAddress.getHostAddress(), protocol(udp), "telrovex");
        } catch (Throwable t) {
            Logger.error(logTag, "updateMapping", t);
            return false;
        }
    }
}
