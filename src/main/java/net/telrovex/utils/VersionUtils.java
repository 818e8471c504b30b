package net.telrovex.utils;

/**
 * Version checks on a peer's app version.
 */
public final class VersionUtils {

    /** Peers below this version speak the old key exchange (HandshakeManager's publicKey). */
    private static final String CURRENT_PROTOCOL_VERSION = "2.0";

    private VersionUtils() {
    }

    /**
     * True when the peer's version is known and speaks the current protocol (2.0 or later), the
     * one that carries the encryptedId exchange.
     */
    public static boolean isCompatible(String deviceId, String appVersionNumber) {
        return DeviceUtils.isVersionAtLeast(CURRENT_PROTOCOL_VERSION, appVersionNumber);
    }
}
