package net.telrovex.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import android.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.protocol.messages.ContactListMessage;
import app.protocol.messages.SmsList;
import app.ui.ResourceUtils;
import net.telrovex.activity.ContactSelectActivity;
import net.telrovex.activity.DeviceActivity;
import net.telrovex.activity.DeviceSmsController;
import net.telrovex.contact.ContactPhoneNumber;
import net.telrovex.contact.MyContact;
import net.telrovex.device.DeviceManager;
import net.telrovex.testing.AppTest;
import net.telrovex.testing.Peer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The viewer side: the device screen's SMS tab and the contact picker for a phone that shares its SMS. */
public class SmsTabTest extends AppTest {

    private DeviceActivity screen;

    /** A trusted phone that shares its SMS, with the device screen opened for it (its SMS tab asks for the list). */
    private Peer openPhone(String name) throws Exception {
        Peer peer = trustedPeer(name, "2");
        DeviceManager.getInstance().setEnabledToReceivePhoneAndSMS(peer.id, true);
        DeviceManager.getInstance().setReceivePhoneAndSMS(peer.id, true);
        Intent intent = new Intent(activity, DeviceActivity.class).putExtra("deviceId", peer.id);
        screen = Robolectric.buildActivity(DeviceActivity.class, intent).setup().get();
        waitUntil("the SMS tab is ready", () -> screen.getTabsController().getSmsTab() != null
                && screen.getTabsController().getSmsTab().getSmsManager() != null);
        return peer;
    }

    private static MySMS sms(String id, String address, String name, String body, int type, long date) {
        MySMS s = new MySMS();
        s.setId(id);
        s.setAddress(address);
        s.setAddress4Group(address);
        s.setContactName(name);
        s.setBody(body);
        s.setSubject("");
        s.setType(type);
        s.setDate(new Date(date));
        s.setRead("1");
        s.setSeen("1");
        s.setSimId("1");
        return s;
    }

    /** The phone answers with three SMS from two contacts. */
    private void answerList(Peer peer) throws Exception {
        awaitPacket(peer, "<smsRequestAll>");
        List<MySMS> list = new ArrayList<>();
        list.add(sms("1", "6900000001", "Anna", "hello", 1, 1700000000000L));
        list.add(sms("2", "6900000001", "Anna", "how are you", 2, 1700000100000L));
        list.add(sms("3", "6900000002", "Bob", "meeting at 5", 1, 1700000200000L));
        peer.relay(new SmsList(list, false, peer.id, appContext()).buildPacket());
        waitUntil("the SMS show", () -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == 3);
    }

    private <T extends View> T view(String name) {
        return screen.findViewById(ResourceUtils.getViewId(name, screen));
    }

    private RecyclerView recycler() {
        return view("smsRecycler");
    }

    private DeviceSmsController sms() {
        return screen.getTabsController().getSmsTab().getSmsManager();
    }

    @Test
    public void receivedSmsShowGroupedByContactAndTheFilterShowsOneContact() throws Exception {
        Peer peer = openPhone("Phone A");
        answerList(peer);
        Spinner filter = view("smsFilterSpinner");
        assertEquals("show all + Anna + Bob", 3, filter.getAdapter().getCount());

        long now = SystemClock.uptimeMillis();
        filter.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        int bob = ((MyContact) filter.getAdapter().getItem(1)).getDisplayName().contains("Bob") ? 1 : 2;
        filter.setSelection(bob);
        waitUntil("only Bob's SMS show", () -> recycler().getAdapter().getItemCount() == 1);
        assertEquals("6900000002", ((TextView) view("smsPhoneNumber")).getText().toString());
    }

    @Test
    public void sendingSendsOneSmsSendPerNumberAndAMissingNumberIsRefused() throws Exception {
        Peer peer = openPhone("Phone B");
        answerList(peer);
        ((TextView) view("smsPhoneNumber")).setText("6900000001 , 6900000003");
        ((TextView) view("smsText")).setText("see you");
        view("smsSend").performClick();
        waitUntil("two smsSend", () -> peer.count(p -> p.contains("<smsSend>") && p.contains("see you")) == 2);
        assertTrue(peer.find("<address>6900000003</address>").contains("<body>see you</body>"));

        ((TextView) view("smsPhoneNumber")).setText("");
        ((TextView) view("smsText")).setText("nobody");
        view("smsSend").performClick();
        assertEquals(ResourceUtils.getString("sms_phone_number_missing", screen), ShadowToast.getTextOfLatestToast());
        idle(500);
        assertEquals(null, peer.find("nobody"));
    }

    @Test
    public void deleteSendsSmsDeleteAndRefreshAsksAgain() throws Exception {
        Peer peer = openPhone("Phone C");
        answerList(peer);
        idle(300);
        RecyclerView list = recycler();
        View row = list.getLayoutManager().findViewByPosition(2);
        assertNotNull("the last SMS row is laid out", row);
        row.performLongClick();
        assertEquals(List.of("3"), sms().getSelectedIdList());
        view("deleteSMSButton").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(awaitPacket(peer, "<smsDelete>").contains("<idList>3</idList>"));
        waitUntil("the SMS is gone", () -> recycler().getAdapter().getItemCount() == 2);

        int asked = peer.count(p -> p.contains("<smsRequestAll>"));
        screen.getTabsController().onMenuItemClick(new RoboMenuItem(ResourceUtils.getViewId("menuActionRefreshSMS", screen)));
        waitUntil("the list is asked again", () -> peer.count(p -> p.contains("<smsRequestAll>")) == asked + 1);
        assertEquals(View.VISIBLE, view("refreshingSMSProgressBar").getVisibility());
    }

    @Test
    public void pickerListsTheReceivedContactsAndAPickedNumberGoesToTheSmsTab() throws Exception {
        Peer peer = openPhone("Phone D");
        answerList(peer);
        view("searchContact").performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(ContactSelectActivity.class.getName(), pick.getComponent().getClassName());
        ContactSelectActivity picker = Robolectric.buildActivity(ContactSelectActivity.class, pick).setup().get();
        awaitPacket(peer, "<contactRequestAll>");

        MyContact anna = new MyContact();
        anna.setId("7");
        anna.setDisplayName("Anna Smith");
        anna.setStreet("");
        anna.setCity("");
        anna.setCountry("");
        ContactPhoneNumber number = new ContactPhoneNumber();
        number.setContactId("7");
        number.setNumber("6945123456");
        number.setType("2");
        anna.getPhoneNumbers().add(number);
        peer.relay(new ContactListMessage(List.of(anna), peer.id, appContext()).toBytes());
        RecyclerView contacts = picker.findViewById(ResourceUtils.getViewId("contactsRecycler", picker));
        waitUntil("the contact shows", () -> contacts.getAdapter().getItemCount() == 1 && contacts.getChildCount() == 1);

        ViewGroup numbers = contacts.getChildAt(0).findViewById(ResourceUtils.getViewId("contactNumbers", picker));
        numbers.getChildAt(0).performClick();
        waitUntil("the number is in the SMS tab", () -> "6945123456".equals(((TextView) view("smsPhoneNumber")).getText().toString()));
        assertTrue(picker.isFinishing());
    }
}
