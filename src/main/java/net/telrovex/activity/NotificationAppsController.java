/*
 * Lists launchable installed apps and lets the user turn notifications on or off for each one
 * shown, keyed by package name. setupViews must run first: it binds the adapter to filteredApps
 * and starts a background loader. The loader collects apps that have a readable source file and a
 * launch intent, sorts them, and publishes them as allApps. filterApps then refills filteredApps
 * on the UI thread from allApps and the filter text, whenever loading ends or the user confirms
 * the filter. Both lists are touched only while holding lock.
 */
package net.telrovex.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.files.FileTypes;
import app.files.TaggedFile;
import app.ui.ResourceUtils;
import app.util.Strings;
import net.telrovex.notification.NotificationAdapter;
import net.telrovex.notification.NotificationDispatcher;
import net.telrovex.utils.AppUtils;

public final class NotificationAppsController {

	private Activity activity;
	private AppCompatEditText filterText;
	private RecyclerView recyclerView;
	private NotificationAdapter adapter;
	private List<File> allApps;
	/**
	 * The same list object is handed to the adapter in setupViews and refilled in place, never
	 * replaced.
	 */
	private List<File> filteredApps = new ArrayList<File>();
	// Guards allApps and filteredApps between the loader thread and the UI thread
	private final StringBuilder lock = new StringBuilder(0);

	public NotificationAppsController(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Affects only the apps currently shown. Each app's label holds its package name, which is
	 * passed to NotificationDispatcher.
	 */
	private void setAllFilteredEnabled(final boolean enabled) {
		synchronized (lock) {
			if (filteredApps != null) {
				for (int i = 0; i < filteredApps.size(); i++) {
					NotificationDispatcher.getInstance().setNotificationEnabled(((TaggedFile) filteredApps.get(i)).getLabel(), enabled);
				}
				adapter.notifyDataSetChanged();
			}
		}
	}

	public void disableAllFiltered() {
		setAllFilteredEnabled(false);
	}

	public void enableAllFiltered() {
		setAllFilteredEnabled(true);
	}

	/**
	 * The actual filtering is posted to the UI thread and runs later under the lock again.
	 */
	public void refreshList() {
		synchronized (lock) {
			filterApps();
		}
	}

	/**
	 * Each app becomes a TaggedFile whose tag is the display name used for filtering and whose
	 * label is the package name.
	 */
	private void loadInstalledApps() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				List<File> apps = new ArrayList<File>();
				PackageManager pm = activity.getPackageManager();
				List<ApplicationInfo> list = pm.getInstalledApplications(PackageManager.GET_META_DATA);
				for (ApplicationInfo applicationInfo: list) {
					File file = new File(applicationInfo.sourceDir);
					Intent intent = pm.getLaunchIntentForPackage(applicationInfo.packageName);
					if (!file.canRead() || intent == null) {
						continue;
					}
					String name = AppUtils.getAppName(applicationInfo.packageName, activity);
					TaggedFile tf = new TaggedFile(file.getAbsolutePath());
					tf.setTag(name);
					tf.setLabel(applicationInfo.packageName);
					apps.add(tf);
				}
				FileTypes.sortFiles(apps, 1, true);
				synchronized (lock) {
					// Published under the lock so that a filter running on the UI thread never
					// sees a half-built list.
					allApps = apps;
					filterApps();
				}
			}
		});

		thread.start();
	}

	/**
	 * Case-insensitive substring match on the display name; for example, "cam" keeps "Camera". A
	 * blank filter shows all apps, and before loading ends the list is empty.
	 */
	private void filterApps() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					filteredApps.clear();
					if (allApps != null) {
						String text = filterText.getText().toString();
						if (Strings.isBlank(text)) {
							filteredApps.addAll(allApps);
						} else {
							text = text.toUpperCase();
							for (int i = 0; i < allApps.size(); i++) {
								String upper = ((TaggedFile) allApps.get(i)).getTag().toUpperCase();
								if (upper.contains(text)) {
									filteredApps.add(allApps.get(i));
								}
							}
						}
					}
					adapter.setItems(filteredApps);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	public void setupViews() {
		filterText = activity.findViewById(ResourceUtils.getViewId("notificationOutFilterText", activity));
		recyclerView = activity.findViewById(ResourceUtils.getViewId("notificationAppsRecyclerView", activity));
		adapter = new NotificationAdapter(filteredApps, activity);
		LinearLayoutManager manager = new LinearLayoutManager(activity);
		manager.setOrientation(RecyclerView.VERTICAL);
		recyclerView.setLayoutManager(manager);
		recyclerView.setAdapter(adapter);
		loadInstalledApps(); 
		
		filterText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// With a key event, Done or an Enter key press refilters; without one, only the
				// Next action does. Returning true consumes the action.
				if (event != null ? (actionId == EditorInfo.IME_ACTION_DONE || 
									(event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
									 event.getAction() == KeyEvent.ACTION_DOWN)) : 
									 actionId == EditorInfo.IME_ACTION_NEXT) {
					AppUtils.hideKeyboard(activity);
					refreshList();
					return true;
				}
				return false;
			}
		});
	}
}
