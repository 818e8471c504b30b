/*
 * Debug screen that wires a set of named buttons to test scenarios and shows their output through
 * a ServerLogView. On delayed init it creates the log view, fills its header, binds a click
 * listener to each button by layout id name, and then registers itself with the main screen so
 * that ServerLogView.logMessage can reach its log view. Clicks arrive in onButtonClick by button
 * name. Each branch builds fake notifications, messages or file transfers, opens an activity, or
 * dumps SMS, contact or network data into the log table.
 */
package app.debug.test;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import app.base.AppContext;
import app.base.BaseFragment;
import app.ui.ResourceUtils;
import app.util.Logger;
import app.util.NetworkUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.telrovex.activity.FileBrowserActivity;
import net.telrovex.activity.MainActivity;
import net.telrovex.activity.MainScreen;
import net.telrovex.activity.NotificationReplyActivity;
import net.telrovex.contact.ContactResolver;
import net.telrovex.message.MessageManager;
import net.telrovex.message.MyMessage;
import net.telrovex.network.ConnectionServer;
import net.telrovex.notification.MyNotification;
import net.telrovex.notification.NotificationAction;
import net.telrovex.notification.NotificationDispatcher2;
import net.telrovex.theme.ThemeUtils;
import net.telrovex.utils.AppUtils;
import net.telrovex.utils.Constants;

/**
 * Debug page whose buttons trigger test scenarios (notifications, messages, files, SMS, contacts).
 */
public final class TestFragment extends BaseFragment {

    private final String TAG = getClass().getName();

    /**
     * Null until onDelayedInit runs; getLogView hands it to ServerLogView.logMessage.
     */
    private ServerLogView logView;

    /**
     * The peer the message and file tests name as sender or receiver; the system property
     * "telrovex.debug.peer" points it elsewhere (e.g. 127.0.0.1 in tests and runs).
     */
    private static final String TEST_PEER_ADDRESS = System.getProperty("telrovex.debug.peer", "192.168.0.126");

    /**
     * Registers with both the activity's main screen and the app context handler. logMessage reads
     * only the handler, so the second call is what lets log lines reach this fragment when the two
     * differ.
     */
    private void registerParentModel() {
        try {
            MainActivity mainActivity = (MainActivity)getActivity();
            // A null main screen is skipped, but a host that is not a MainActivity fails the cast
            // and lands in the catch, which leaves the fragment unregistered.
            MainScreen mainScreen = mainActivity.getMainScreen();
            if (mainScreen != null) {
                mainScreen.setTestFragment(this);
            }

            AppContext appContext = AppContext.getInstance();
            mainScreen = (MainScreen)appContext.getHandler();
            if (mainScreen != null) {
                mainScreen.setTestFragment(this);
            }
        } catch (Throwable t) {
            Logger.error(TAG, "setOnParentModel", t);
        }
    }

    @Override
    protected String getLayoutName() {
        return "test_components";
    }

    @Override
    protected void onDelayedInit() {
        try {
            // Must come before registerParentModel so that the log view exists by the time
            // logMessage can find this fragment.
            logView = new ServerLogView((MainActivity)getActivity());
            logView.refresh();

            View view = getActivity().findViewById(ResourceUtils.getViewId("showNotificationPopup4Test", getActivity()));
            // Each id name bound here matches one branch in onButtonClick; eleven buttons are
            // bound and eleven branches handle them.
            bindClickListener(view);

            view = getActivity().findViewById(ResourceUtils.getViewId("fileBrowserTest", getActivity()));
            bindClickListener(view);
            view = getActivity().findViewById(ResourceUtils.getViewId("fileIncTest", getActivity()));
            bindClickListener(view);
            view = getActivity().findViewById(ResourceUtils.getViewId("fileOutTest", getActivity()));
            bindClickListener(view);
            view = getActivity().findViewById(ResourceUtils.getViewId("fileIncPopupTest", getActivity()));
            bindClickListener(view);
            view = getActivity().findViewById(ResourceUtils.getViewId("incomingMsgTest", getActivity()));
            bindClickListener(view);
            view = getActivity().findViewById(ResourceUtils.getViewId("smsListTest", getActivity()));
            bindClickListener(view);
            view = getActivity().findViewById(ResourceUtils.getViewId("contactsListTest", getActivity()));
            bindClickListener(view);
            view = getActivity().findViewById(ResourceUtils.getViewId("fileNotificationTest", getActivity()));
            bindClickListener(view);
            view = getActivity().findViewById(ResourceUtils.getViewId("showConnectionsTest", getActivity()));
            bindClickListener(view);
            view = getActivity().findViewById(ResourceUtils.getViewId("notificationReplyTest", getActivity()));
            bindClickListener(view);

            registerParentModel();
        } catch (Throwable t) {
            // Any failure stops the remaining bindings and also skips the registration at the end.
            Logger.error(TAG, "createModel: getActivity().runOnUiThread", t);
        }
    }

    @Override
    protected void onButtonClick(View v, String buttonName) {
        String actionName = buttonName;
        // A caller may pass only the name, in which case the view is resolved from the activity by
        // that id name.
        if (v == null) {
            int id = ResourceUtils.getViewId(actionName, getActivity());
            v = getActivity().findViewById(id);
        }

        // Builds an incoming-call style notification with reply enabled and six actions, Action0
        // through Action5, and hands it to the dispatcher.
        if ("showNotificationPopup4Test".equals(actionName)) {
            MyNotification myNotification = new MyNotification();
            myNotification.setPackageName("com.something");
            myNotification.setDeviceName("My phone");
            myNotification.setDeviceId("12nmmsh82lg3cnq46j4dodfdm2");
            myNotification.setAppName("Phone call");
            myNotification.setTime(new Date());
            myNotification.setTitle("Mary");
            myNotification.setTickerText("+888888888");

            myNotification.setDialer(false);
            myNotification.setCallerName("Mary");
            myNotification.setCallerNumber("+888888888");
            myNotification.setDialerStatus("incoming");

            myNotification.setHaveReply(true);

            List<NotificationAction> notificationActionList = new ArrayList<NotificationAction>();
            int count = 6;
            for (int x = 0; x < count; x++) {
                NotificationAction action = new NotificationAction();
                action.setText("Action" + x);

                notificationActionList.add(action);
            }
            myNotification.setActions(notificationActionList);

            NotificationDispatcher2.getInstance().showNotification(myNotification);
        } else if ("fileIncPopupTest".equals(actionName)) {
            try {
                MainScreen mainScreen = (MainScreen)AppContext.getInstance().getHandler();
                // Selects the tab at index 1 and removes the one at index 3 before showing the
                // dialog. With fewer than four tabs this throws and the catch only logs it, so no
                // dialog appears.
                mainScreen.getTabLayout().getTabAt(1).select();
                mainScreen.getTabLayout().removeTabAt(3);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), ThemeUtils.getDialogTheme(getActivity()));
                alertDialogBuilder.setTitle("Incoming file");
                // Both buttons have empty handlers, so either choice only closes the dialog.
                alertDialogBuilder.setMessage("\"Mary\" want to sendAndClose you 1 file of 2.78 MB.").setPositiveButton(ResourceUtils.getString("accept", getActivity()),new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                    }
                                }
                        ).setNegativeButton(ResourceUtils.getString("reject",getActivity()),new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                            }
                        }
                );

                alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
                alertDialogBuilder.show();
            } catch (Throwable t) {
                Logger.error(TAG, "buttonClick", t);
            }
        } else if ("incomingMsgTest".equals(actionName)) {
            try {
                // Fake text message of kind Other, passed to the message manager with the test
                // peer's address and the port ConnectionServer gives for this context.
                MyMessage myMessage = new MyMessage();
                myMessage.setDeviceId("");
                myMessage.setDeviceName("+888888888 John");
                myMessage.setId(AppUtils.generateId());
                myMessage.setReceivedTime(new Date());
                myMessage.setType(Constants.PokeKind.Other.getCode());

                String text = "";
                for (int x = 0; x < 20; x ++) {
                    text += "test ";
                }

                myMessage.setText("Send me an SMS when you are ready");

                // A peer name that cannot be resolved throws here, and the catch logs it, so the
                // message is never added.
                InetAddress senderAddress = InetAddress.getByName(TEST_PEER_ADDRESS);
                MessageManager.getInstance().addSentMessage(myMessage, senderAddress, ConnectionServer.getPortFor(getContext()));
            } catch (Throwable t) {
                Logger.error(TAG, "buttonClick", t);
            }
        } else if ("fileIncTest".equals(actionName)) {
            try {
                // Same setup as the text message test, but flagged as an image file whose text
                // holds a device storage path.
                MyMessage myMessage = new MyMessage();
                myMessage.setDeviceId("");
                myMessage.setDeviceName("Mary");
                myMessage.setId(AppUtils.generateId());
                myMessage.setReceivedTime(new Date());
                myMessage.setType(Constants.PokeKind.Other.getCode());
                myMessage.setImage(true);
                myMessage.setFile(true);
                myMessage.setText("/storage/emulated/0/Download/telrovex.png");

                InetAddress senderAddress = InetAddress.getByName(TEST_PEER_ADDRESS);
                MessageManager.getInstance().addSentMessage(myMessage, senderAddress, ConnectionServer.getPortFor(getContext()));
            } catch (Throwable t) {
                Logger.error(TAG, "buttonClick", t);
            }
        } else if ("fileOutTest".equals(actionName)) {
            try {
                // Differs from the incoming file test only in kind My and the file path.
                MyMessage myMessage = new MyMessage();
                myMessage.setDeviceId("");
                myMessage.setDeviceName("Mary");
                myMessage.setId(AppUtils.generateId());
                myMessage.setReceivedTime(new Date());
                myMessage.setType(Constants.PokeKind.My.getCode());
                myMessage.setImage(true);
                myMessage.setFile(true);
                myMessage.setText("/storage/emulated/0/Download/fb.jpg");

                InetAddress destinationAddress = InetAddress.getByName(TEST_PEER_ADDRESS);
                MessageManager.getInstance().addSentMessage(myMessage, destinationAddress, ConnectionServer.getPortFor(getContext()));
            } catch (Throwable t) {
                Logger.error(TAG, "buttonClick", t);
            }
        } else if ("fileBrowserTest".equals(actionName)) {
            // Opens the file browser activity on top of the current one.
            Intent startIntent = new Intent(getActivity(), FileBrowserActivity.class);

            getActivity().startActivity(startIntent);
        } else if ("smsListTest".equals(actionName)) {

            // Each of the three SMS boxes is queried with all columns, and every row becomes one
            // line of name:value pairs prefixed with SMS.
            List<String> smsList = new ArrayList<String>();

            Uri mSmsinboxQueryUri = Uri.parse("content://sms/inbox");
            Cursor cursor1 = getActivity().getContentResolver().query(mSmsinboxQueryUri, null, null, null, null);
            // A null cursor skips both the loop and the close, and that box then logs only its
            // label.
            while ((cursor1 != null) && cursor1.moveToNext()) {
                String item = "SMS ";
                int x = 0;
                int count = cursor1.getColumnCount();
                while (x < count) {
                    item += " " + cursor1.getColumnName(x) + ":" + cursor1.getString(x);
                    x++;
                }
                smsList.add(item);
            }
            if (cursor1 != null) {
                cursor1.close();
            }

            for (int x = 0; x < smsList.size(); x ++) {
                ServerLogView.logMessage(smsList.get(x));
            }
            // Cleared so the sent box starts from an empty list.
            smsList.clear();

            // The label is logged after its rows. Because rows are inserted at the top, it ends up
            // shown above them.
            ServerLogView.logMessage("SMS INBOX");

            mSmsinboxQueryUri = Uri.parse("content://sms/sent");
            cursor1 = getActivity().getContentResolver().query(mSmsinboxQueryUri, null, null, null, null);
            while ((cursor1 != null) && cursor1.moveToNext()) {
                String item = "SMS ";
                int x = 0;
                int count = cursor1.getColumnCount();
                while (x < count) {
                    item += " " + cursor1.getColumnName(x) + ":" + cursor1.getString(x);
                    x++;
                }
                smsList.add(item);
            }
            if (cursor1 != null) {
                cursor1.close();
            }

            for (int x = 0; x < smsList.size(); x ++) {
                ServerLogView.logMessage(smsList.get(x));
            }
            smsList.clear();

            ServerLogView.logMessage("SMS SENT");

            mSmsinboxQueryUri = Uri.parse("content://sms/draft");
            cursor1 = getActivity().getContentResolver().query(mSmsinboxQueryUri, null, null, null, null);
            while ((cursor1 != null) && cursor1.moveToNext()) {
                String item = "SMS ";
                int x = 0;
                int count = cursor1.getColumnCount();
                while (x < count) {
                    item += " " + cursor1.getColumnName(x) + ":" + cursor1.getString(x);
                    x++;
                }
                smsList.add(item);
            }
            if (cursor1 != null) {
                cursor1.close();
            }

            for (int x = 0; x < smsList.size(); x ++) {
                ServerLogView.logMessage(smsList.get(x));
            }

            ServerLogView.logMessage("SMS DRAFT");
        } else if ("contactsListTest".equals(actionName)) {
            // Logs the whole contact collection as a single line through its toString.
            ServerLogView.logMessage(ContactResolver.getContacts(getActivity()).toString());
        } else if ("fileNotificationTest".equals(actionName)) {
            // The first call passes -1 as the id. The second call passes back the id the first one
            // returned, with different flags, progress values, path and name.
            int notificationId = AppUtils.showFileNotification(getActivity(), "title", "ticker", "content", "123",
                    -1, false, false,
                    1.0, 1.0,
                    null, null, false, null, new Date());

            AppUtils.showFileNotification(getActivity(), "title", "ticker", "content", "123",
                    notificationId, false, true,
                    -1.0, -1.0,
                    "path", "mame", false, null, new Date());
        } else if ("showConnectionsTest".equals(actionName)) {
            // Logs every local address first, then the single address getLocalIpAddress returns.
            ServerLogView.logMessage(NetworkUtils.getLocalIpAddresses().toString());
            ServerLogView.logMessage(NetworkUtils.getLocalIpAddress());
        } else if ("notificationReplyTest".equals(actionName)) {
            Intent startIntent = new Intent(getActivity(), NotificationReplyActivity.class);
            // NEW_TASK flag is set and the extras are fixed placeholder values for the reply
            // screen.
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startIntent.putExtra("deviceId", "device_id");
            startIntent.putExtra("notificationMyId", "my_notification_id");
            startIntent.putExtra("notificationText", "notification text");

            getActivity().startActivity(startIntent);
        }
    }

    /**
     * Read by ServerLogView.logMessage; null before onDelayedInit.
     */
    public ServerLogView getLogView() {
        return logView;
    }
}
