/*
 * A single controller for the settings screen: init stores the activity and gives each listed view
 * a click handler that looks up the view's resource entry name and dispatches it in onButtonClick.
 * Backup, restore and folder choice run on worker threads and post their UI changes back with
 * runOnUiThread. The update check sends an async request with this object as the HtmlAsync
 * callback. setHtml parses the XML reply, stores baseUri and switches the result views. init must
 * run before any click, because every path uses the stored activity.
 */
package net.telrovex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.StringReader;
import java.util.Date;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import app.base.AppContext;
import app.text.StringReplacer;
import app.ui.ResourceUtils;
import app.ui.ToastUtils;
import app.util.Logger;
import app.util.Strings;
import app.core.util.XmlUtils;

import net.droidopoulos.web.ExecuteUrlAsync;
import net.droidopoulos.web.HtmlAsync;
import net.telrovex.maintenance.BackupManager;
import net.telrovex.setting.Setting;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.theme.ThemeUtils;
import net.telrovex.utils.AppUtils;
import net.telrovex.utils.Constants;
import net.telrovex.utils.DeviceUtils;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public final class SettingsController implements HtmlAsync {

	/**
	 * Created eagerly. Each call to init replaces the activity, so the controller acts on
	 * whichever screen called init last.
	 */
	private static final SettingsController instance = new SettingsController();

	private SettingsController() {
	}

	private Activity activity;
	private SettingsController2 helper = new SettingsController2();

	private final String logTag = SettingsController.class.getName();

	/**
	 * The button is disabled and dimmed to 0.3 alpha so a second backup cannot start while one is
	 * running. It is enabled again after the backup whatever the outcome.
	 */
	private void startBackup() {

		final View backup = activity.findViewById(ResourceUtils.getViewId("backup", activity));
		backup.setEnabled(false);
		backup.animate().alpha(0.3f).setDuration(100).setListener(null);

		Thread backupThread = new Thread(new Runnable() {
			@Override
			public void run() {

				// On success, a snackbar shows the backup path in place of "$1" for 10000 ms,
				// anchored on "settingsLayout". The failure toast uses a helper that posts to the
				// main thread itself.
				if (BackupManager.getInstance().backup(activity)) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToastUtils.showSnackbar(StringReplacer.replaceAll(ResourceUtils.getString("settings_maintenance_backup_ok", activity), "$1", BackupManager.getInstance().getBackupPath(activity)), 10000, "settingsLayout", activity);
						}
					});
				}
				else {
					ToastUtils.showLongToastOnMainThread(ResourceUtils.getString("settings_maintenance_backup_on_errror", activity), activity);
				}

				// Looks up the view again inside the UI-thread runnable and restores full alpha.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						final View backup = activity.findViewById(ResourceUtils.getViewId("backup", activity));
						backup.setEnabled(true);
						backup.animate().alpha(1).setDuration(100).setListener(null);
					}
				});

			}
		});
		backupThread.start();
	}

	public final static SettingsController getInstance() {

		return instance;

	}

	/**
	 * Asks for confirmation first. On yes, a worker thread calls selectFile starting at the backup
	 * folder and uses the path it returns directly.
	 */
	private void showRestoreDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(activity, ThemeUtils.getDialogTheme(activity));
		builder.setTitle(ResourceUtils.getString("settings_maintenance_restore", activity))
				.setMessage(ResourceUtils.getString("settings_maintenance_restore_question", activity))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Thread restoreThread = new Thread(new Runnable() {
							@Override
							public void run() {

								final String backupPath = FileBrowserLauncher.selectFile(BackupManager.getInstance().getBackupPath(activity), activity, false, false);

								final File backup = new File(backupPath);
								// A missing or unreadable file ends the flow without any message.
								if (backup.exists() && backup.canRead()) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// Restore runs on the UI thread. On success it
											// finishes the temporary and main activities held by
											// AppContext, then starts a new SettingActivity and
											// finishes this one.
											if (BackupManager.getInstance().restore(backupPath, activity.getApplicationContext())) {
												final File restored = new File(backupPath);
												ToastUtils.showLongToast(StringReplacer.replaceAll(ResourceUtils.getString("settings_maintenance_restore_ok", activity), "$1", restored.getName()), activity);
												if (AppContext.getInstance().getTempActivity() != null) {
													AppContext.getInstance().getTempActivity().finish();
												}
												if (AppContext.getInstance().getActivity() != null) {
													AppContext.getInstance().getActivity().finish();
												}
												Intent intent = new Intent(activity, SettingActivity.class);
												activity.startActivity(intent);
												activity.finish();

											} else {
												final File restored = new File(backupPath);
												ToastUtils.showLongToast(StringReplacer.replaceAll(ResourceUtils.getString("settings_maintenance_restore_on_errror", activity), "$1", restored.getName()), activity);
											}
										}
									});
								}
							}
						});
						restoreThread.start();
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					// No does nothing beyond the dialog's default dismissal.
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setIcon(android.R.drawable.ic_dialog_alert).show();
	}

	/**
	 * Each bound view's resource entry name must match a branch in onButtonClick. Views absent
	 * from the layout come back null and are skipped by bindClick.
	 */
	private void bindButtons() {

		// settings
		bindClick(activity.findViewById(ResourceUtils.getViewId("action_settings_back", activity)));
		bindClick(activity.findViewById(ResourceUtils.getViewId("action_notifications", activity)));
		bindClick(activity.findViewById(ResourceUtils.getViewId("notifications_more_settings", activity)));
		bindClick(activity.findViewById(ResourceUtils.getViewId("download_windows", activity)));

		// maintenance
		bindClick(activity.findViewById(ResourceUtils.getViewId("backup", activity)));
		bindClick(activity.findViewById(ResourceUtils.getViewId("restore", activity)));

		// folders
		bindClick(activity.findViewById(ResourceUtils.getViewId("defaultFolder", activity)));
		bindClick(activity.findViewById(ResourceUtils.getViewId("defaultFolderPhoto", activity)));
		bindClick(activity.findViewById(ResourceUtils.getViewId("defaultFolderVideo", activity)));
		bindClick(activity.findViewById(ResourceUtils.getViewId("defaultFolderAudio", activity)));
		bindClick(activity.findViewById(ResourceUtils.getViewId("defaultFolderDocument", activity)));
		
		// clipboard history
		bindClick(activity.findViewById(ResourceUtils.getViewId("privateClipboardHistory", activity)));

		// update check
		if (!DeviceUtils.isGooglePlayBuild()) {
			// The update row is made visible and bound only on non-Google Play builds.
			activity.findViewById(ResourceUtils.getViewId("updateContainer", activity)).setVisibility(View.VISIBLE);
			bindClick(activity.findViewById(ResourceUtils.getViewId("updateCheck", activity)));
			bindClick(activity.findViewById(ResourceUtils.getViewId("updateResultExistNewerVersion", activity)));
		}

		// helper bind
		helper.bind(activity);
	}

	/**
	 * type picks the setting and label: 0 is the default folder, and 1 to 4 are photo, video,
	 * audio and document. For example, type 2 stores the video path and shows it in
	 * "defaultFolderVideoPath". Any other type changes nothing and saves nothing.
	 */
	private void chooseFolder(final int type, final String pathToOpen) {

		Thread chooseFolderThread = new Thread(new Runnable() {

			@Override
			public void run() {

				final String path = FileBrowserLauncher.selectFile(pathToOpen, activity, true, true);
				final File file = new File(path);

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (AppUtils.isValidDirectory(file)) {
							TextView textFolderPath = null;
							Setting setting = SettingsManager2.getInstance().getSetting();
							if (type == 0) {
								setting.setDefaultFolderPath(path);
								textFolderPath = (TextView) activity.findViewById(ResourceUtils.getViewId("defaultFolderPath", activity));
							} else if (type == 1) {
								setting.setDefaultFolderPhotoPath(path);
								textFolderPath = (TextView) activity.findViewById(ResourceUtils.getViewId("defaultFolderPhotoPath", activity));
							} else if (type == 2) {
								setting.setDefaultFolderVideoPath(path);
								textFolderPath = (TextView) activity.findViewById(ResourceUtils.getViewId("defaultFolderVideoPath", activity));
							} else if (type == 3) {
								setting.setDefaultFolderAudioPath(path);
								textFolderPath = (TextView) activity.findViewById(ResourceUtils.getViewId("defaultFolderAudioPath", activity));
							} else if (type == 4) {
								setting.setDefaultFolderDocumentPath(path);
								textFolderPath = (TextView) activity.findViewById(ResourceUtils.getViewId("defaultFolderDocumentPath", activity));
							}

							if (textFolderPath != null) {
								textFolderPath.setText(path);
								SettingsManager2.getInstance().save();
							}
						} else {
							// An invalid choice shows an error toast, except when the path is
							// blank or "-1".
							if (!Strings.isBlank(path) && !("-1".equals(path))) {
								ToastUtils.showLongToast(ResourceUtils.getString("file_directory_save_error", activity), activity);
							}
						}
					}
				});
			}
		});

		chooseFolderThread.start();

	}

	/**
	 * Dispatches on the view's resource entry name; names with no branch do nothing.
	 */
	public void onButtonClick(final View view, String viewName) {

		if (view == null) {
			activity.findViewById(ResourceUtils.getViewId(viewName, activity));
		}

		if ("action_settings_back".equals(viewName)) {
			activity.finish();
		}
		else if (("action_notifications".equals(viewName)) || ("notifications_more_settings".equals(viewName))) {
			Intent intent = new Intent(activity, NotificationActivity.class);
			activity.startActivity(intent);
		}
		else if ("download_windows".equals(viewName)) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/#download"));
			activity.startActivity(intent);
		}
		else if ("backup".equals(viewName)) {
			startBackup();
		}
		else if ("restore".equals(viewName)) {
			showRestoreDialog();
		}
		else if ("defaultFolder".equals(viewName)) {
			chooseFolder(0, SettingsManager2.getInstance().getSetting().getDefaultFolderPath());
		}
		else if ("defaultFolderPhoto".equals(viewName)) {
			chooseFolder(1, SettingsManager2.getInstance().getSetting().getDefaultFolderPhotoPath());
		}
		else if ("defaultFolderVideo".equals(viewName)) {
			chooseFolder(2, SettingsManager2.getInstance().getSetting().getDefaultFolderVideoPath());
		}
		else if ("defaultFolderAudio".equals(viewName)) {
			chooseFolder(3, SettingsManager2.getInstance().getSetting().getDefaultFolderAudioPath());
		}
		else if ("defaultFolderDocument".equals(viewName)) {
			chooseFolder(4, SettingsManager2.getInstance().getSetting().getDefaultFolderDocumentPath());
		}
		else if ("privateClipboardHistory".equals(viewName)) {
                    // Started from the application context, which Android requires to carry
                    // FLAG_ACTIVITY_NEW_TASK because it is not an activity.
                    Intent myIntent = new Intent(activity.getApplicationContext(), MyClipboardHistoryActivity.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.getApplicationContext().startActivity(myIntent);    
		}		
		else if ("updateCheck".equals(viewName)) {

			try {

				// Disabled so the check cannot be sent twice; setHtml later hides it.
				activity.findViewById(ResourceUtils.getViewId("updateCheck", activity)).setEnabled(false);

				// Only essential and go builds get an address. For any other build updateUrl stays
				// null and no request is sent.
				String updateUrl = null;
				if (DeviceUtils.isEssentialBuild()) {
					updateUrl = Constants.serverUrl(Constants.CHECK_UPDATE_ESSENTIAL_URL);
				}
				else if (DeviceUtils.isGoBuild()) {
					updateUrl = Constants.serverUrl(Constants.CHECK_UPDATE_GO_URL);
				}

				if (updateUrl != null) {
					Date date = new Date();
					// The current time in milliseconds is appended as the query, so every request
					// URL is different.
					String prevent = date.getTime() + "";
					ExecuteUrlAsync executeUrlAsync = new ExecuteUrlAsync(updateUrl + "?" + prevent, this);
					// Timeout of 10000 ms.
					executeUrlAsync.setTimeout(10000);
					executeUrlAsync.doIt();
				}
			}
			catch (Throwable e) {
				// Any failure while starting the request is passed on as a null reply, which shows
				// the "no newer version" state.
				this.setHtml(null, null, null, -1);
			}

		}
		else if ("updateResultExistNewerVersion".equals(viewName)) {
			// baseUri is set only by an earlier setHtml that parsed a reply.
			if (baseUri != null) {
				AppUtils.openUrl(baseUri, activity);
			}
		}
	}

	public SettingsController2 getHelper() {

		return helper;
	}

	public void init(Activity activity) {

		this.activity = activity;
		bindButtons();

	}

	public void bindClick(final View view) {
		if (view != null) {
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						String viewName = view.getResources().getResourceEntryName(view.getId());
						onButtonClick(view, viewName);
					}
					catch (Throwable e) {
						Logger.error(logTag, "setOnButtonClick", e);
					}
				}
			});
		}
	}

	/**
	 * Download address from the last update reply, with Payload appended when it is not blank.
	 */
	private String baseUri;

	@Override
	public void setHtml(String html, String pageUrl, String originalUrl, int statusCode) {

		String appVersion = null;

		// A null reply skips parsing, leaving appVersion null.
		if (html != null) {
			try {
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder dbBuilder = dbFactory.newDocumentBuilder();
				// external entities are never resolved
				dbBuilder.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});
				InputSource inputSource = new InputSource(new StringReader(html));
				Document xml = dbBuilder.parse(inputSource);
				// The reply is flattened into a map and read by the keys AppVersion, BaseUri and
				// Payload.
				Map<String, String> xmlMap = XmlUtils.toMap(xml);
				appVersion = xmlMap.get("AppVersion");
				baseUri = xmlMap.get("BaseUri");
				String payload = xmlMap.get("Payload");
				if (!Strings.isBlank(payload)) {
					baseUri += payload;
				}
			}
			catch (Throwable e) {
				Logger.error(logTag, "setHtml", e);
			}
		}

		// The check button is hidden as soon as any reply, or a failure, arrives.
		activity.findViewById(ResourceUtils.getViewId("updateCheck", activity)).setVisibility(View.GONE);
		View resultTextView = activity.findViewById(ResourceUtils.getViewId("updateResultNotExistNewerVersion", activity));
		Button resultButton = (Button) activity.findViewById(ResourceUtils.getViewId("updateResultExistNewerVersion", activity));
		// The newer-version button appears only when compareVersions returns more than 1 and
		// baseUri is set; its text has appVersion in place of "$1". Any other result shows the
		// "not newer" text.
		int result = DeviceUtils.compareVersions(AppUtils.getAppVersion(), appVersion);
		if ((result > 1) && (baseUri != null)) {
			// newer version
			String newestVersion = StringReplacer.replaceAll(ResourceUtils.getString("version_check_exist_newest", activity), "$1", appVersion);
			resultButton.setText(newestVersion);
			resultTextView.setVisibility(View.GONE);
			resultButton.setVisibility(View.VISIBLE);
		}
		else {
			// no newer version
			resultTextView.setVisibility(View.VISIBLE);
			resultButton.setVisibility(View.GONE);
		}

	}

}
