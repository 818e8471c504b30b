package net.telrovex.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.filebrowser.FileListAdapter;
import app.filebrowser.FileUtils;
import app.files.FileTypes;
import app.files.TaggedFile;
import app.ui.ResourceUtils;
import net.telrovex.activity.FileBrowserActivity;
import net.telrovex.activity.FilesActivity;
import net.telrovex.activity.ShareListenerActivity;
import net.telrovex.setting.Preference;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.testing.AppTest;
import net.telrovex.testing.Peer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The folder browser (FileBrowserActivity) and the category screen (FilesActivity) on folders made here. */
public class FileBrowserTest extends AppTest {

    private android.app.Activity screen;

    /**
     * Robolectric gives each test a storage folder of its own, while FileProvider keeps the roots
     * it read first for the whole JVM (on a device the storage stays where it is): read them again.
     */
    @org.junit.Before
    public void forgetFileProviderRoots() throws Exception {
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void browseOpensFoldersGoesBackAndOpensAFile() throws Exception {
        File root = folder("browse");
        File sub = mkdir(root, "sub");
        write(new File(sub, "inner.txt"), "i");
        write(new File(root, "a.txt"), "a");
        open(root, null);
        assertEquals(root.getParentFile(), listed().get(0));
        assertTrue(names().contains("sub") && names().contains("a.txt"));

        row("sub").performClick();
        waitAt(sub);
        assertTrue(names().contains("inner.txt"));
        rowAt(0).performClick(); // ".."
        waitAt(root);
        ((Spinner) view("pathHistoryView")).setSelection(1); // history: root, sub, root
        waitAt(sub);
        screen.onBackPressed();
        waitAt(root);

        row("a.txt").performClick();
        Intent chooser = started(screen, Intent.ACTION_CHOOSER);
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertNotNull(view.getData());
    }

    @Test
    public void copyWithOverwritePromptAndCutPaste() throws Exception {
        File root = folder("copy");
        write(new File(root, "a.txt"), "new a");
        write(new File(root, "b.txt"), "b");
        File dest = mkdir(root, "dest");
        write(new File(dest, "a.txt"), "old a");
        File moved = mkdir(root, "moved");
        open(root, null);

        row("a.txt").performLongClick();
        row("b.txt").performClick(); // taps add to a selection
        assertEquals(2, model().getSelectedFiles().size());
        click("copyFileButton");
        row("dest").performClick();
        waitAt(dest);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click("pasteFileButton");
        AlertDialog prompt = awaitDialog(before);
        assertTrue(shadowOf(prompt).getMessage().toString().contains("a.txt"));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("both are pasted", () -> new File(dest, "b.txt").exists() && "new a".equals(read(new File(dest, "a.txt"))));
        assertTrue(new File(root, "a.txt").exists());

        rowAt(0).performClick();
        waitAt(root);
        row("b.txt").performLongClick();
        click("cutFileButton");
        row("moved").performClick();
        waitAt(moved);
        click("pasteFileButton");
        waitUntil("b.txt is moved", () -> new File(moved, "b.txt").exists() && !new File(root, "b.txt").exists());
    }

    @Test
    public void deleteAsksRenameRefusesAnExistingName() throws Exception {
        File root = folder("edit");
        write(new File(root, "c.txt"), "c");
        write(new File(root, "d.txt"), "d");
        File tree = mkdir(root, "tree");
        write(new File(mkdir(tree, "deep"), "x.txt"), "x");
        open(root, null);

        row("c.txt").performLongClick();
        click("renameFileButton");
        EditText input = (EditText) view("commonInputText");
        assertEquals("c.txt", input.getText().toString());
        input.setText("d.txt");
        click("actionCommonInputOk");
        assertEquals(ResourceUtils.getString("file_browser_rename_file_exist", screen), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(root, "c.txt").exists());
        click("renameFileButton");
        ((EditText) view("commonInputText")).setText("e.txt");
        click("actionCommonInputOk");
        waitUntil("c.txt is renamed", () -> names().contains("e.txt") && !new File(root, "c.txt").exists());

        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        row("tree").performLongClick();
        click("deleteFileButton");
        AlertDialog confirm = awaitDialog(before);
        assertTrue(tree.exists()); // nothing goes before the answer
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the folder tree is gone", () -> !tree.exists() && !names().contains("tree"));
    }

    @Test
    public void newFolderAndNomediaFromTheMenu() throws Exception {
        File root = folder("menu");
        open(root, null);
        menu("menuActionCreateFolder");
        assertEquals(View.VISIBLE, view("commonInputLayout").getVisibility());
        ((EditText) view("commonInputText")).setText("made");
        click("actionCommonInputOk");
        waitUntil("the folder is listed", () -> names().contains("made"));
        assertTrue(new File(root, "made").isDirectory());
        menu("menuActionCreateFolder");
        ((EditText) view("commonInputText")).setText("made");
        click("actionCommonInputOk");
        assertEquals(ResourceUtils.getString("file_browser_create_folder_exist", screen), ShadowToast.getTextOfLatestToast());

        menu("menuActionCreateNomedia");
        assertTrue(new File(root, ".nomedia").isFile());
    }

    @Test
    public void drawerListsStorageLibrariesAndInstalledApps() throws Exception {
        File apk = write(new File(folder("apk"), "tool.apk"), "apk");
        installApp("net.example.tool", "Tool", apk);
        File photo = write(new File(folder("drawer"), "holiday.jpg"), "jpg");
        refreshStorage();
        open(folder("start"), null);
        click("actionFileBrowserDrawer");
        waitUntil("the drawer opens", () -> drawerSettled(true));
        RecyclerView drawer = (RecyclerView) view("fileBrowserDrawerRecycler");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) holder(drawer, i).itemView.findViewById(ResourceUtils.getViewId("name", screen))).getText().toString());
        }
        for (String key : new String[] {"file_browser_internal_storage_title", "file_browser_photos_all_title",
                "file_browser_movies_all_title", "file_browser_music_all_title", "file_browser_documents_all_title",
                "file_browser_installed_apps_title"}) {
            assertTrue(key, titles.contains(ResourceUtils.getString(key, screen)));
        }

        holder(drawer, titles.indexOf(ResourceUtils.getString("file_browser_photos_all_title", screen))).itemView.performClick();
        waitUntil("all photos list the test's photo", () -> listed().contains(photo));
        waitUntil("the drawer closes", () -> drawerSettled(false));

        click("actionFileBrowserDrawer");
        waitUntil("the drawer opens", () -> drawerSettled(true));
        holder(drawer, titles.indexOf(ResourceUtils.getString("file_browser_installed_apps_title", screen))).itemView.performClick();
        waitUntil("the installed app is listed", () -> {
            for (File f : listed()) {
                if (f instanceof TaggedFile && "Tool".equals(((TaggedFile) f).getTag())) {
                    return true;
                }
            }
            return false;
        });

        // opened from a folder listing, the apps are filtered from the first one on
        model().openPath(photo.getParent(), false);
        waitAt(photo.getParentFile());
        model().openPath("/apps", false);
        waitUntil("the apps show", () -> !listed().isEmpty() && listed().get(0) instanceof TaggedFile);
        String first = ((TaggedFile) listed().get(0)).getTag();
        ((EditText) view("filterEditText")).setText(first);
        click("filterSearch");
        assertTrue(!listed().isEmpty() && first.equals(((TaggedFile) listed().get(0)).getTag()));
    }

    @Test
    public void filterSortAndViewTypeSavedPerCategory() throws Exception {
        File root = folder("sort");
        write(new File(root, "apple.txt"), "1").setLastModified(1_000_000_000_000L);
        write(new File(root, "banana.txt"), "2").setLastModified(1_500_000_000_000L);
        write(new File(root, "cherry.txt"), "3").setLastModified(1_200_000_000_000L);
        open(root, null);

        ((EditText) view("filterEditText")).setText(" an ");
        click("filterSearch");
        assertEquals(List.of("banana.txt"), names());
        ((EditText) view("filterEditText")).setText("");
        click("filterSearch");
        assertEquals(3, names().size());

        click("toolbarOrderTypeByTime");
        List<String> byTime = names();
        click("toolbarOrderTypeByTime");
        assertEquals("cherry.txt", byTime.get(1));
        assertEquals(reversed(byTime), names());
        click("toolbarOrderTypeByName");
        List<String> byName = names();
        assertTrue(byName.equals(List.of("apple.txt", "banana.txt", "cherry.txt")) || byName.equals(List.of("cherry.txt", "banana.txt", "apple.txt")));
        click("toolbarOrderTypeByName");
        assertEquals(reversed(byName), names());

        menu("menuActionGridView");
        assertEquals(2, model().getViewType());
        assertTrue(((RecyclerView) view("fileBrowserFilesListRecycler")).getLayoutManager() instanceof GridLayoutManager);
        menu("menuActionListView");
        assertEquals(1, model().getViewType());

        // a library is a category: its order and view type are kept for it alone
        Preference preference = SettingsManager2.getInstance().getPreference();
        int music = preference.getOrderTypeAudio();
        model().openPath("/photo", false);
        waitUntil("the photo library shows", () -> "photo".equals(model().getCurrentPath().substring(model().getCurrentPath().lastIndexOf('/') + 1)));
        click("toolbarOrderTypeByTime");
        assertEquals(4, preference.getOrderTypePhoto());
        assertEquals(model().getViewType(), preference.getViewTypePhoto());
        assertEquals(music, preference.getOrderTypeAudio());
    }

    @Test
    public void sendSelectionToADeviceOrTheShareScreenAndShareOneFile() throws Exception {
        Peer peer = trustedPeer("Desk", "4");
        File root = folder("send");
        write(new File(root, "report.txt"), "report");
        write(new File(root, "other.txt"), "other");

        open(root, peer.id);
        row("report.txt").performLongClick();
        click("actionSendFiles");
        assertTrue(awaitPacket(peer, "report.txt").contains("report.txt"));
        assertTrue(screen.isFinishing());

        open(root, null);
        row("report.txt").performLongClick();
        click("shareFileButton");
        assertNotNull(started(screen, Intent.ACTION_SEND).getParcelableExtra(Intent.EXTRA_STREAM));

        row("report.txt").performLongClick();
        row("other.txt").performClick();
        click("actionSendFiles");
        List<Uri> uris = sharedUris(ShareListenerActivity.class);
        assertEquals(2, uris.size());
        click("actionSendCurrentPath");
        assertEquals(Uri.parse("file://" + root.getAbsolutePath()), sharedUris(ShareListenerActivity.class).get(0));
    }

    @Test
    public void categoryScreenListsSortsSavesSelectsSendsAndShares() throws Exception {
        File docs = folder("docs");
        File first = write(new File(docs, "minutes.pdf"), "the minutes");
        File second = write(new File(docs, "notes.txt"), "txt");
        write(new File(docs, "agenda.doc"), "the agenda for the whole week");
        refreshStorage();
        Intent intent = new Intent(appContext(), FilesActivity.class).putExtra("type", "document");
        screen = Robolectric.buildActivity(FilesActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) view("fileBrowserFilesListRecycler");
        waitUntil("the documents are listed", () -> adapter(list) != null && adapter(list).getFiles().contains(first)
                && adapter(list).getFiles().contains(second));

        Preference preference = SettingsManager2.getInstance().getPreference();
        click("actionGridView");
        assertEquals(2, preference.getViewTypeDocument());
        click("actionListView");
        assertEquals(1, preference.getViewTypeDocument());
        int order = preference.getOrderTypeDocument();
        click("actionNameOrder");
        assertTrue(preference.getOrderTypeDocument() != order && preference.getOrderTypeDocument() <= 2);
        ((EditText) view("filterEditText")).setText("minutes");
        click("filterSearch");
        assertEquals(FileTypes.formatSize(first.length()), ((TextView) view("currentPathSize")).getText().toString());
        ((EditText) view("filterEditText")).setText("");
        click("filterSearch");

        click("actionSelectAll");
        assertEquals(adapter(list).getFiles().size(), adapter(list).getSelectedFiles().size());
        click("actionSendFiles");
        assertTrue(sharedUris(ShareListenerActivity.class).size() >= 2);

        screen = Robolectric.buildActivity(FilesActivity.class, intent).setup().get();
        RecyclerView again = (RecyclerView) view("fileBrowserFilesListRecycler");
        waitUntil("the documents are listed again", () -> adapter(again) != null && adapter(again).getFiles().contains(first));
        idle(300);
        holder(again, adapter(again).getFiles().indexOf(first)).itemView.performLongClick();
        click("actionShareFiles");
        assertNotNull(started(screen, Intent.ACTION_SEND));
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void folderAndFilesAreNeverSelectedTogetherAndCopyOffersOnlyPaste() throws Exception {
        File root = folder("rules");
        mkdir(root, "box");
        write(new File(root, "f.txt"), "f");
        open(root, null);
        row("box").performLongClick();
        row("f.txt").performClick();
        assertEquals(1, model().getSelectedFiles().size());
        assertEquals(View.GONE, view("copyFileButton").getVisibility()); // a folder is not copied
        rowAt(0).performLongClick(); // ".." is never selected
        assertEquals(1, model().getSelectedFiles().size());
        screen.onBackPressed(); // back first drops the selection
        assertEquals(0, model().getSelectedFiles().size());
        waitAt(root);

        row("f.txt").performLongClick();
        click("copyFileButton");
        assertEquals(View.VISIBLE, view("pasteFileButton").getVisibility());
        assertEquals(View.GONE, view("deleteFileButton").getVisibility());
        click("clearClipboardFileButton");
        assertEquals(View.GONE, view("fileListActions").getVisibility());
    }

    @Test
    public void aSecondLongPressSelectsARangeAndANoToTheOverwritePromptKeepsBothFiles() throws Exception {
        File root = folder("range");
        for (String name : new String[] {"1.txt", "2.txt", "3.txt", "4.txt"}) {
            write(new File(root, name), name);
        }
        File dest = mkdir(root, "dest");
        write(new File(dest, "1.txt"), "kept");
        open(root, null);
        int first = names().indexOf("1.txt");
        int last = names().indexOf("3.txt");
        row("1.txt").performLongClick();
        row("3.txt").performLongClick();
        assertEquals(Math.abs(last - first) + 1, model().getSelectedFiles().size());

        model().clearSelection();
        row("1.txt").performLongClick();
        click("cutFileButton");
        row("dest").performClick();
        waitAt(dest);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click("pasteFileButton");
        awaitDialog(before).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil("the paste ends", () -> view("copyFileLayout").getVisibility() != View.VISIBLE);
        assertEquals("kept", read(new File(dest, "1.txt")));
        assertTrue("a skipped move keeps its source", new File(root, "1.txt").exists());
    }

    // ------------------------------------------------------------------ helpers

    private FileBrowserActivity browser() {
        return (FileBrowserActivity) screen;
    }

    private FileUtils model() {
        return browser().getFileBrowser().getFileManager();
    }

    private void open(File dir, String deviceId) {
        Intent intent = new Intent(appContext(), FileBrowserActivity.class).putExtra("path", dir.getAbsolutePath());
        if (deviceId != null) {
            intent.putExtra("deviceId", deviceId).putExtra("deviceName", "Desk");
        }
        screen = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup().get();
        waitAt(dir);
    }

    /** Robolectric draws no frames, so the drawer's slide is stepped here as each frame would. */
    private boolean drawerSettled(boolean open) {
        view("fileBrowserDrawerLayout").computeScroll();
        return browser().getFileBrowser().getDialog().isDrawerOpen() == open;
    }

    private void waitAt(File dir) {
        waitUntil("the browser shows " + dir.getName(), () -> {
            try {
                return model() != null && dir.getAbsolutePath().equals(model().getCurrentPath())
                        && !listed().isEmpty() && view("waitProgressBar").getVisibility() != View.VISIBLE;
            } catch (RuntimeException notYet) {
                return false;
            }
        });
        idle(200);
    }

    private View view(String name) {
        return screen.findViewById(ResourceUtils.getViewId(name, screen));
    }

    private void click(String name) {
        assertTrue(name, view(name).performClick());
        idle(200);
    }

    private void menu(String name) {
        browser().getFileBrowser().onMenuItemClick(new RoboMenuItem(ResourceUtils.getViewId(name, screen)));
        idle(200);
    }

    private static FileListAdapter adapter(RecyclerView list) {
        return (FileListAdapter) list.getAdapter();
    }

    private List<File> listed() {
        return adapter((RecyclerView) view("fileBrowserFilesListRecycler")).getFiles();
    }

    /** Names of the rows, without the parent row of a folder. */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        List<File> files = listed();
        for (int i = 0; i < files.size(); i++) {
            File f = files.get(i);
            if (f != null && !(i == 0 && f.equals(model().getCurrentDir().getParentFile()))) {
                names.add(f.getName());
            }
        }
        return names;
    }

    private View row(String name) {
        List<File> files = listed();
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i) != null && files.get(i).getName().equals(name) && i > 0) {
                return rowAt(i);
            }
        }
        throw new AssertionError("no row " + name + " in " + names());
    }

    private View rowAt(int position) {
        return holder((RecyclerView) view("fileBrowserFilesListRecycler"), position).itemView;
    }

    private static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle(150);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " is shown", holder);
        return holder;
    }

    private AlertDialog awaitDialog(AlertDialog before) {
        waitUntil("a dialog shows", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private List<Uri> sharedUris(Class<?> target) {
        Intent intent = started(screen, Intent.ACTION_SEND_MULTIPLE);
        assertEquals(new ComponentName(screen, target), intent.getComponent());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.getAction());
        return intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    private static List<String> reversed(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        java.util.Collections.reverse(copy);
        return copy;
    }

    /** The storage roots as the app reads them at start, for this test's storage. */
    private static void refreshStorage() {
        FileTypes.refresh(appContext());
        waitUntil("the storage roots are read", () -> FileTypes.getStorageFiles() != null
                && FileTypes.getStorageFiles().contains(Environment.getExternalStorageDirectory()));
    }

    private static File folder(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), "fbtest-" + name + "-" + System.nanoTime());
        assertTrue(dir.mkdirs());
        return dir;
    }

    private static File mkdir(File parent, String name) {
        File dir = new File(parent, name);
        assertTrue(dir.mkdirs());
        return dir;
    }

    private static File write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
