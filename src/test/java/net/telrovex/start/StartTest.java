package net.telrovex.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.android.material.tabs.TabLayout;

import app.ui.ResourceUtils;
import net.telrovex.device.DeviceManager;
import net.telrovex.testing.AppTest;
import net.telrovex.testing.Peer;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void mainScreenOpensWithItsTabsAndTheAppListens() throws Exception {
        TabLayout tabs = activity.findViewById(ResourceUtils.getViewId("tabs", activity));
        assertEquals(3, tabs.getTabCount());
        assertEquals("Messages", String.valueOf(tabs.getTabAt(0).getText()));

        Peer peer = onlinePeer("Laptop", "4");
        assertNotNull(DeviceManager.getInstance().findDevice(peer.id));
    }
}
