package net.telrovex.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app in its host outside the test run: Robolectric launches MainActivity as Android
 * would (HostedApp), the app serves its port until the given seconds pass or "stop" is typed, and
 * what the main screen shows is printed. Usage: build/run-app.sh [seconds]
 */
public final class AppHost {

    private AppHost() {
    }

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("telrovex.host.seconds", args[0]);
        }
        Result result = JUnitCore.runClasses(HostedApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
