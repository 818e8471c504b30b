package net.telrovex.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import app.protocol.messages.PokeMessage;
import app.ui.ResourceUtils;
import net.telrovex.activity.SettingActivity;
import net.telrovex.message.MessageManager;
import net.telrovex.message.MyMessage;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.testing.AppTest;
import net.telrovex.testing.Peer;
import net.telrovex.utils.Constants;
import net.telrovex.utils.DeviceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Settings set on the settings screen persist and rule the handlers; paid options stay locked. */
public class SettingsTest extends AppTest {

    private ActivityController<SettingActivity> settings;

    private View openSettingsSwitch(String name) {
        settings = Robolectric.buildActivity(SettingActivity.class).setup();
        idle(200);
        View view = settings.get().findViewById(ResourceUtils.getViewId(name, settings.get()));
        assertNotNull(name, view);
        return view;
    }

    private static boolean pokeListed(String deviceId) {
        for (MyMessage m : MessageManager.getInstance().getMessages()) {
            if (deviceId.equals(m.getDeviceId()) && m.getType() == Constants.PokeKind.Poke.getCode()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aSettingSetOnTheScreenIsReadByTheHandlersAfterAReload() throws Exception {
        View pokes = openSettingsSwitch("pokesAuthorized");
        boolean was = SettingsManager2.getInstance().getSettings().isPokesAuthorized();
        pokes.performClick();
        assertEquals(!was, SettingsManager2.getInstance().getSettings().isPokesAuthorized());

        SettingsManager2.getInstance().load(RuntimeEnvironment.getApplication()); // read back from storage, as on a new start
        assertEquals(!was, SettingsManager2.getInstance().getSettings().isPokesAuthorized());

        Peer peer = trustedPeer("Poker", "4");
        peer.relay(new PokeMessage(peer.id, appContext()).toBytes());
        idle(1500);
        assertEquals(!was, pokeListed(peer.id));
        pokes.performClick();

        // a device not listed yet: heard with pokes and messages from all allowed
        SettingsManager2.getInstance().getSettings().setPokesUnauthorized(true);
        SettingsManager2.getInstance().getSettings().setMessagesFromAll(true);
        Peer unlisted = new Peer("Unlisted", "4");
        unlisted.shareKeys();
        unlisted.relay(new PokeMessage(unlisted.id, appContext()).toBytes());
        waitUntil("the unlisted device's poke is listed", () -> pokeListed(unlisted.id));
        SettingsManager2.getInstance().getSettings().setPokesUnauthorized(false);
        SettingsManager2.getInstance().getSettings().setMessagesFromAll(false);
        settings.pause().stop();
    }

    @Test
    public void paidOptionStaysOffAndAsksForTheFullVersion() {
        assertFalse(DeviceUtils.isPro() || DeviceUtils.isFullVersion() || DeviceUtils.isPremium()
                || DeviceUtils.isUnlocked() || DeviceUtils.isDeviceUnlocked("any"));
        View paid = openSettingsSwitch("notificationsShowInMessages");
        paid.performClick();
        idle(200);
        assertFalse(SettingsManager2.getInstance().getSettings().isNotificationsShowInMessages());
        SettingsManager2.getInstance().load(RuntimeEnvironment.getApplication());
        assertFalse(SettingsManager2.getInstance().getSettings().isNotificationsShowInMessages());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("the full-version dialog shows", dialog != null && dialog.isShowing());
        settings.pause().stop();
    }
}
