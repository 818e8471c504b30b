package app.ddns;

import app.util.Logger;

import org.bitlet.weupnp.GatewayDevice;
import org.bitlet.weupnp.GatewayDiscover;

/**
 * One search for the UPnP gateway (weupnp GatewayDiscover, an SSDP multicast on the local
 * network) on its own thread. When a connected gateway answers, DdnsService gets its link and the
 * gateway's external address. isBusy is true until the search ends; a closed session hands on
 * nothing.
 */
final class DdnsSession {

    private final String logTag = DdnsSession.class.getName();
    private volatile boolean busy = false;
    private volatile boolean closed = false;

    void start() {
        busy = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    GatewayDiscover discover = new GatewayDiscover();
                    discover.discover();
                    GatewayDevice gateway = discover.getValidGateway();
                    if (gateway != null && !closed) {
                        String externalAddress = gateway.getExternalIPAddress();
                        if (!closed) {
                            DdnsService.setAddress(externalAddress);
                            DdnsService.setLink(new DdnsLink(gateway));
                        }
                    }
                } catch (Throwable t) {
                    Logger.error(logTag, "start", t);
                } finally {
                    busy = false;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    boolean isBusy() {
        return busy;
    }

    void close() {
        closed = true;
    }
}
