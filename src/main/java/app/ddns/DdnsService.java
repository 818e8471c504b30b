/*
 * Holds the static DDNS state (session, link, address and port) and forwards port mapping calls to
 * the link under one shared lock. Each mapping method first calls isReady, which runs initialize
 * and may block while new sessions are started, and returns false or null when there is still no
 * link. setAddress and setPort store the values DdnsClient reads; setPort also triggers
 * registration for a positive port or unregistration otherwise, so setAddress has to come first.
 */
package app.ddns;

import app.util.Logger;

import java.util.Map;

public class DdnsService {

    /**
     * Monitor for the mapping calls, reset and initialize; Java monitors are reentrant, so
     * initialize can lock it again inside those calls.
     */
    private final static StringBuilder lock = new StringBuilder(0);
    private final static String logTag = "c.b.e.d";
    private static DdnsSession session;
    private static DdnsLink link;
    /**
     * Written without the lock by setAddress and setPort, and read by DdnsClient.register.
     */
    private static String address;
    private static int port;

    public static boolean registerPort(int clientPort, boolean whitelist) {
        boolean flag = false;
        synchronized (lock) {
            if (isReady()) {
                flag = link.registerPort(clientPort, whitelist);
            }
        }
        return flag;
    }

    public static boolean removePort(int clientPort, boolean whitelist) {
        boolean flag = false;
        synchronized (lock) {
            if (isReady()) {
                flag = link.removePort(clientPort, whitelist);
            }
        }
        return flag;
    }

    static DdnsLink getLink() {
        initialize();
        return link;
    }

    public static String getAddress() {
        return address;
    }

    public static int getPort() {
        return port;
    }

    public static Map<String, String> getEntries(int port, boolean whitelist) {
        Map<String, String> entries = null;
        synchronized (lock) {
            if (isReady()) {
                entries = link.getEntries(port, whitelist);
            }
        }
        return entries;
    }

    /**
     * May block for about three minutes when no link can be obtained, since initialize makes up to
     * three attempts of about 60 seconds each.
     */
    static boolean isReady() {
        initialize();
        return link != null;
    }

    public static boolean updateMapping(int port, int updatedPort, boolean whitelist) {
        boolean flag = false;
        synchronized (lock) {
            if (isReady()) {
                flag = link.updateMapping(port, updatedPort, whitelist);
            }
        }
        return flag;
    }

    /**
     * Closes and forgets the session and clears link, address and port, without calling unregister
     * on DdnsClient.
     */
    static void reset() {
        synchronized (lock) {
            if (session != null) session.close();
            session = null;
            link = null;
            address = null;
            port = 0;
        }
    }

    static void setLink(DdnsLink link) {
        DdnsService.link = link;
    }

    public static void setAddress(String address) {
        DdnsService.address = address;
    }

    public static void setPort(int port) {
        DdnsService.port = port;
        // Example: setPort(0) posts a delete if a registration was sent; setPort(8080) with a
        // non-blank address posts a new registration.
        if (port > 0) {
            DdnsClient.getInstance().register();
        } else {
            DdnsClient.getInstance().unregister();
        }
    }

    // Up to 3 attempts, each waiting at most about 60 seconds for the session
    private static void initialize() {
        try {
            boolean timerError = false;
            int cnt = 0;
            synchronized (lock) {
                // The loop stops as soon as link is non-null; within this class only setLink
                // assigns a non-null link.
                while (cnt < 3 && link == null) {
                    // Each attempt closes any previous session and clears the state before a new
                    // session is started.
                    reset();
                    cnt++;
                    if (session == null) {
                        session = new DdnsSession();
                        session.start();
                    }
                    int waitCnt = 0;
                    timerError = false;
                    while (session.isBusy() && !timerError) {
                        try {
                            Thread.sleep(100);
                        } catch (Throwable t) {
                        }
                        // 600 polls of 100 ms give the limit of roughly 60 seconds; once it is
                        // reached, the attempt ends whether or not the session has finished.
                        timerError = ++waitCnt > 600;
                    }
                }
            }
        } catch (Throwable t) {
            Logger.error(logTag, "waitInit", t);
        }
    }
}
