/*
 * Static helpers that find whichever messages controller is currently available and switch its
 * controls. Each helper first tries the temporary device activity and its messages tab helper,
 * then falls back to the main screen's messages content. When neither is available it does
 * nothing, and getSpinner returns null. showPage and resetPage mirror each other for the forward
 * hint and the share button, while hidePage only resets the action buttons.
 */
package net.telrovex.message;

import android.app.Activity;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import app.base.AppContext;

import net.telrovex.activity.DeviceActivity;
import net.telrovex.activity.DeviceTabsController;
import net.telrovex.activity.MainActivity;
import net.telrovex.activity.MainScreen;
import net.telrovex.activity.MessagesController;

public final class MessageUi {
	/**
	 * Returns the device spinner from whichever screen is found first. On the device screen this
	 * needs both the tab controller and its helper; on the main screen it needs only the messages
	 * content.
	 */
	public static Spinner getSpinner() {
		DeviceActivity activity = (DeviceActivity) AppContext.getInstance().getTempActivity();
		if (activity != null) {
			DeviceTabsController controller = activity.getTabsController();
			if (controller != null && controller.getMessagesTab().getMessageHelper() != null)
				return controller.getMessagesTab().getMessageHelper().findDeviceSpinner(activity);

		}
		MainActivity mainActivity = (MainActivity) AppContext.getInstance().getActivity();
		MainScreen mainScreen = (MainScreen) AppContext.getInstance().getHandler();
		if (mainScreen != null && mainScreen.getMessagesContent() != null)
			return mainScreen.getMessagesContent().getDeviceSpinner(mainActivity);

		return null;
	}

	public static void updateDeviceView(String str) {
		// Uses only the main screen. It does nothing when the main screen, its messages content or
		// the activity is missing.
		MainScreen mainScreen = (MainScreen) ((AppContext) null).getInstance().getHandler();
		if (mainScreen != null && mainScreen.getMessagesContent() != null) {
			Activity activity = ((AppContext) null).getInstance().getActivity();
			if (activity != null)
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mainScreen.getMessagesContent().showEditorContainer(activity);
						mainScreen.getMessagesContent().getDevicesAdapter().setSelectedDeviceId(str);
						mainScreen.getMessagesContent().showKeyboard(activity);
					}
				});

		}
	}

	/**
	 * Turns off the forward hint and shows the share, copy and delete buttons. The device activity
	 * wins whenever one exists: if its controller or helper is missing, the method returns without
	 * trying the main screen.
	 */
	public static void resetPage() {
		DeviceActivity activity = (DeviceActivity) AppContext.getInstance().getTempActivity();
		AppCompatActivity currentActivity = activity;
		MessagesController messagesController;
		if (currentActivity != null) {
			DeviceTabsController controller = activity.getTabsController();
			if (controller == null || controller.getMessagesTab().getMessageHelper() == null)
				return;
			controller.getMessagesTab().getMessageHelper().setForwardInputHint(false, currentActivity);
			controller.getMessagesTab().getMessageHelper().showShareButton(currentActivity);
			controller.getMessagesTab().getMessageHelper().showCopyButton(currentActivity);
			messagesController = controller.getMessagesTab().getMessageHelper();
		} else {
			// Falls back to the main activity, which the delete-button call at the end also uses.
			currentActivity = (MainActivity) AppContext.getInstance().getActivity();
			MainScreen mainScreen = (MainScreen) AppContext.getInstance().getHandler();
			if (mainScreen != null && mainScreen.getMessagesContent() != null) {
				mainScreen.getMessagesContent().setForwardInputHint(false, currentActivity);
				mainScreen.getMessagesContent().showShareButton(currentActivity);
				mainScreen.getMessagesContent().showCopyButton(currentActivity);
				messagesController = mainScreen.getMessagesContent();
			} else {
				return;
			}
		}
		messagesController.showDeleteButton(currentActivity);
	}

	/**
	 * Only resets the action buttons, using the same lookup and early returns as resetPage.
	 */
	public static void hidePage() {
		MessagesController messagesController;
		DeviceActivity activity = (DeviceActivity) AppContext.getInstance().getTempActivity();
		AppCompatActivity currentActivity = activity;
		if (currentActivity != null) {
			DeviceTabsController controller = activity.getTabsController();
			if (controller == null || controller.getMessagesTab().getMessageHelper() == null)
				return;
			messagesController = controller.getMessagesTab().getMessageHelper();
		} else {
			currentActivity = (MainActivity) AppContext.getInstance().getActivity();
			MainScreen mainScreen = (MainScreen) AppContext.getInstance().getHandler();
			if (mainScreen != null && mainScreen.getMessagesContent() != null) {
				messagesController = mainScreen.getMessagesContent();
			} else {
				return;
			}
		}
		messagesController.resetActionButtons(currentActivity);
	}

	/**
	 * The opposite of resetPage for the forward hint, which is turned on, and the share button,
	 * which is hidden. The copy and delete buttons are still shown.
	 */
	public static void showPage() {
		MessagesController messagesController;
		DeviceActivity activity = (DeviceActivity) AppContext.getInstance().getTempActivity();
		AppCompatActivity currentActivity = activity;
		if (currentActivity != null) {
			DeviceTabsController controller = activity.getTabsController();
			if (controller == null || controller.getMessagesTab().getMessageHelper() == null)
				return;
			controller.getMessagesTab().getMessageHelper().setForwardInputHint(true, currentActivity);
			controller.getMessagesTab().getMessageHelper().hideShareButton(currentActivity);
			controller.getMessagesTab().getMessageHelper().showCopyButton(currentActivity);
			messagesController = controller.getMessagesTab().getMessageHelper();
		} else {
			currentActivity = (MainActivity) AppContext.getInstance().getActivity();
			MainScreen mainScreen = (MainScreen) AppContext.getInstance().getHandler();
			if (mainScreen != null && mainScreen.getMessagesContent() != null) {
				mainScreen.getMessagesContent().setForwardInputHint(true, currentActivity);
				mainScreen.getMessagesContent().hideShareButton(currentActivity);
				mainScreen.getMessagesContent().showCopyButton(currentActivity);
				messagesController = mainScreen.getMessagesContent();
			} else {
				return;
			}
		}
		messagesController.showDeleteButton(currentActivity);
	}
}
