package net.telrovex.clipboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.files.ContainerStorage;
import app.ui.ResourceUtils;
import net.telrovex.activity.AddClipActivity;
import net.telrovex.activity.LicenseManager;
import net.telrovex.activity.MyClipboardCopyActivity;
import net.telrovex.activity.MyClipboardHistoryActivity;
import net.telrovex.activity.MyClipboardPasteActivity;
import net.telrovex.activity.SettingActivity;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.testing.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** The private clip history and its screens, tiles and windows. */
public class ClipboardHistoryTest extends AppTest {

    private static MyClip saved(String text) {
        Clips clips = (Clips) ContainerStorage.load("clips_container", null, appContext());
        for (MyClip clip : clips.getClips()) {
            if (text.equals(clip.getText())) {
                return clip;
            }
        }
        return null;
    }

    private static View rowButton(RecyclerView list, String text, String button) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView label = row.findViewById(ResourceUtils.getViewId("clipHistoryText", list.getContext()));
            if (text.contentEquals(label.getText())) {
                return row.findViewById(ResourceUtils.getViewId(button, list.getContext()));
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static List<View> windows() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    @Test
    public void copyingAddsToTheHistoryAndPinUnpinEditRemoveClearAreSaved() throws Exception {
        ClipboardController.getInstance().setClipboardText("Alpha clip", false);
        ClipboardController.getInstance().setClipboardText("Beta clip", false);
        assertNotNull(saved("Alpha clip"));
        MyClipboardHistoryActivity screen = Robolectric.buildActivity(MyClipboardHistoryActivity.class).setup().get();
        RecyclerView list = screen.findViewById(ResourceUtils.getViewId("clipboardHistoryRecycler", screen));

        rowButton(list, "Alpha clip", "clipHistoryPin").performClick();
        assertTrue(saved("Alpha clip").isPinned());
        assertEquals(0, saved("Alpha clip").getIndex());
        rowButton(list, "Alpha clip", "clipHistoryPin").performClick();
        assertFalse(saved("Alpha clip").isPinned());

        rowButton(list, "Beta clip", "clipHistoryEdit").performClick();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(edit).getView()).setText("Beta edited");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertNotNull(saved("Beta edited"));
        assertNull(saved("Beta clip"));

        rowButton(list, "Beta edited", "clipHistoryRemove").performClick();
        assertNull(saved("Beta edited"));

        rowButton(list, "Alpha clip", "clipHistoryPin").performClick();
        ClipboardController.getInstance().addClip("Gamma clip");
        screen.findViewById(ResourceUtils.getViewId("clipboardHistoryClear", screen)).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertNull(saved("Gamma clip"));
        assertTrue("a pinned clip stays", saved("Alpha clip").isPinned());
        assertEquals("", ClipboardController.getInstance().getPublicClipboardText());
    }

    @Test
    public void internalOnlyCopiesStayOutOfTheSystemClipboardAndTwentyUnpinnedClipsAreKept() {
        SettingsManager2.getInstance().getSettings().setClipboardEnableInternal(true);
        SettingsManager2.getInstance().getSettings().setClipboardUseOnlyInternal(true);
        ClipboardController.getInstance().setClipboardText("Public text", true);
        ClipboardController.getInstance().setClipboardText("Secret text", false);
        SettingsManager2.getInstance().getSettings().setClipboardUseOnlyInternal(false);
        assertNotNull(saved("Secret text"));
        assertEquals("Public text", ClipboardController.getInstance().getPublicClipboardText());

        for (int i = 0; i < 25; i++) {
            ClipboardController.getInstance().addClip("bulk " + i);
        }
        assertEquals("a present text moves up", -1, ClipboardController.getInstance().addClip("bulk 10"));
        Clips clips = (Clips) ContainerStorage.load("clips_container", null, appContext());
        List<MyClip> unpinned = new java.util.ArrayList<>();
        for (MyClip clip : clips.getClips()) {
            if (!clip.isPinned()) {
                unpinned.add(clip);
            }
        }
        assertEquals(20, unpinned.size());
        assertEquals("bulk 10", unpinned.get(0).getText());
        assertNull(saved("bulk 4"));
        assertNotNull(saved("bulk 5"));
    }

    @Test
    public void copyActivityAddsTheSelectionAndPasteActivityReturnsTheLastClip() {
        Intent copy = new Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, "Selected words");
        MyClipboardCopyActivity copier = Robolectric.buildActivity(MyClipboardCopyActivity.class, copy).setup().get();
        assertTrue(copier.isFinishing());
        assertNotNull(saved("Selected words"));

        Intent paste = new Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, "old");
        MyClipboardPasteActivity paster = Robolectric.buildActivity(MyClipboardPasteActivity.class, paste).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(paster).getResultCode());
        assertEquals("Selected words", shadowOf(paster).getResultIntent().getStringExtra(Intent.EXTRA_PROCESS_TEXT));

        paste.putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true);
        MyClipboardPasteActivity readOnly = Robolectric.buildActivity(MyClipboardPasteActivity.class, paste).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(readOnly).getResultCode());
    }

    @Test
    public void historyTileOpensTheHistoryWhileTheAddClipTileStaysLockedAndItsScreenAddsClips() {
        Robolectric.buildService(PrivateClipboardTileService.class).create().get().onClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MyClipboardHistoryActivity.class.getName(), opened.getComponent().getClassName());

        assertFalse(LicenseManager.isLicensed(activity));
        Robolectric.buildService(AddClipTileService.class).create().get().onClick();
        assertNull("unlicensed: no add-clip screen", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // the screen behind the gate, opened directly
        AddClipActivity add = Robolectric.buildActivity(AddClipActivity.class).setup().get();
        ((EditText) add.findViewById(ResourceUtils.getViewId("addClipText", add))).setText("Typed clip");
        add.findViewById(ResourceUtils.getViewId("addClipSave", add)).performClick();
        assertNotNull(saved("Typed clip"));
        assertTrue(add.isFinishing());
    }

    @Test
    public void floatingWindowFollowsTheSettingsSwitchAndNeedsTheOverlayPermission() {
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        SwitchCompat toggle = screen.findViewById(ResourceUtils.getViewId("clipboardSystemAlertWindow", screen));
        ShadowSettings.setCanDrawOverlays(false);
        toggle.setChecked(true);
        assertFalse(toggle.isChecked());
        assertFalse(SettingsManager2.getInstance().getSettings().isClipboardSystemAlertWindow());

        ShadowSettings.setCanDrawOverlays(true);
        toggle.setChecked(true);
        idle(200);
        assertTrue(SettingsManager2.getInstance().getSettings().isClipboardSystemAlertWindow());
        View window = ReflectionHelpers.getField(ClipboardController.getInstance(), "foregroundView");
        assertTrue(windows().contains(window));

        toggle.setChecked(false);
        idle(200);
        assertFalse(windows().contains(window));
    }

    @Test
    public void accessibilityOverlayStaysLockedButItsCodeCopiesAndPastes() {
        SettingsManager2.getInstance().getSettings().setClipboardEnableInternal(true);
        AccessibilityListenerClips service = Robolectric.buildService(AccessibilityListenerClips.class).create().get();
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        assertNull("unlicensed: no overlay", ReflectionHelpers.getField(service, "overlayView"));

        // behind the gate, called directly: the overlay and a long click in a text field
        ReflectionHelpers.callInstanceMethod(service, "startOverlay");
        ViewGroup overlay = ReflectionHelpers.getField(service, "overlayView");
        assertTrue(windows().contains(overlay));
        AccessibilityNodeInfo field = AccessibilityNodeInfo.obtain();
        field.setClassName("android.widget.EditText");
        field.setEditable(true);
        field.setFocused(true);
        field.setText("hello world");
        field.setTextSelection(0, 5);
        AccessibilityEvent longClick = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED);
        longClick.getText().add("hello world");
        ((ShadowAccessibilityRecord) Shadow.extract(longClick)).setSourceNode(field);
        service.onAccessibilityEvent(longClick);
        View actions = overlay.findViewById(ResourceUtils.getViewId("accessibilityActionsMainContainer", overlay.getContext()));
        assertEquals(View.VISIBLE, actions.getVisibility());

        overlay.findViewById(ResourceUtils.getViewId("accessibilityActionCopy", overlay.getContext())).performClick();
        assertNotNull("the selection goes into the history", saved("hello"));

        ClipboardController.getInstance().addClip("XY");
        service.onAccessibilityEvent(longClick);
        overlay.findViewById(ResourceUtils.getViewId("accessibilityActionPaste", overlay.getContext())).performClick();
        AccessibilityNodeInfo source = longClick.getSource();
        boolean pasted = false;
        for (AccessibilityNodeInfo node : new AccessibilityNodeInfo[] {field, source}) {
            for (Pair<Integer, Bundle> action : shadowOf(node).getPerformedActionsWithArgs()) {
                pasted |= action.first == AccessibilityNodeInfo.ACTION_SET_TEXT && "XY world".equals(
                        String.valueOf(action.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)));
            }
        }
        assertTrue("the last clip is pasted over the selection", pasted);
    }
}
