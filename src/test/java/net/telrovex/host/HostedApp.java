package net.telrovex.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;

import net.telrovex.activity.MainActivity;
import net.telrovex.network.ConnectionServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/**
 * The app as its host runs it (see AppHost): no active network, so the scanner never sweeps a real
 * subnet; the maker's pages answered by the stand-in server on 127.0.0.1; MainActivity launched and
 * its main looper idled while the app serves its port.
 */
@RunWith(RobolectricTestRunner.class)
public class HostedApp {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        StandInServer server = StandInServer.start(0);
        System.setProperty("telrovex.server", server.getBaseUrl());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        long seconds = Long.parseLong(System.getProperty("telrovex.host.seconds", "60"));
        long end = System.currentTimeMillis() + seconds * 1000;
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        boolean printed = false;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            if (!printed && ConnectionServer.getInstance().isAccepting()) {
                System.out.println("listening on port " + ConnectionServer.getInstance().getPort());
                System.out.println("main screen shows:");
                print(controller.get().getWindow().getDecorView(), "  ");
                printed = true;
            }
            if (stdin.ready() && "stop".equals(stdin.readLine().trim())) {
                break;
            }
        }
        controller.pause().stop().destroy();
        server.stop();
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
