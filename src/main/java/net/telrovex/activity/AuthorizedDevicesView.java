/*
 * Shows the authorized devices held by DeviceManager in a RecyclerView and swaps between that list
 * and a help view. init must run before the other instance methods: it registers this view as an
 * observer, looks up the views, builds the adapter over the manager's authorized list and wires
 * pull-to-refresh. When DeviceManager sends a "trusted" notification, update calls refreshList,
 * which redraws the adapter and chooses between the list and the help view on the UI thread. The
 * static refreshDevices starts a network scan and is shared with the unauthorized devices view.
 */
package net.telrovex.activity;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Observable;
import java.util.Observer;

import app.ui.ResourceUtils;
import app.util.Logger;
import app.ui.ToastUtils;
import net.telrovex.device.DeviceAuthorizedAdapter;
import net.telrovex.device.DeviceManager;
import net.telrovex.network.NetworkScanner;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.utils.AppUtils;

public final class AuthorizedDevicesView implements Observer {

	private Activity activity;

	private DeviceAuthorizedAdapter adapter;

	/**
	 * Help view shown in place of the list; it stays null until init runs, which is why
	 * showListIfHasDevices checks it.
	 */
	private View emptyView;

	private RecyclerView recycler;

	private final String logTag = AuthorizedDevicesView.class.getName();

	AuthorizedDevicesView(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Only undoes the empty state. It acts when the help view is visible and the manager holds at
	 * least one authorized device; a list that is already visible is left alone.
	 */
	private void showListIfHasDevices() {
		if ((emptyView != null) && (emptyView.getVisibility() == View.VISIBLE)) {
			if (DeviceManager.getInstance().getAuthorizedDevices().size() > 0) {
				recycler.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Without a connection it shows a toast and returns without scanning. Otherwise it plays the
	 * sound if enabled, shows a toast and starts the scanner, whose results reach the lists later
	 * through DeviceManager notifications.
	 */
	public static void refreshDevices(Activity activity) {
		if (!AppUtils.isNetworkConnected(activity.getApplicationContext())) {
			ToastUtils.showLongToast(ResourceUtils.getString("network_not_connected", activity), activity);
		} else {
			if (SettingsManager2.getInstance().getSetting().isSoundNotifications()) {
				AppUtils.playNotificationSound(activity);
			}
			ToastUtils.showLongToast(ResourceUtils.getString("refreshing", activity), activity);

			NetworkScanner.getInstance().start();
		}
	}

	public void init() {

		DeviceManager.getInstance().addObserver(this);

		activity.findViewById(ResourceUtils.getViewId("devicesLayout", activity));
		emptyView = activity.findViewById(ResourceUtils.getViewId("devicesAuthorizedHelp", activity));

		recycler = (RecyclerView) activity.findViewById(ResourceUtils.getViewId("devicesAuthorizedRecycler", activity));

		adapter = new DeviceAuthorizedAdapter(DeviceManager.getInstance().getAuthorizedDevices(), activity);
		final LinearLayoutManager llm = new LinearLayoutManager(activity);
		llm.setOrientation(RecyclerView.VERTICAL);
		recycler.setLayoutManager(llm);
		recycler.setAdapter(adapter);

		final SwipeRefreshLayout refreshLayout = activity.findViewById(ResourceUtils.getViewId("devicesAuthorizedPullToRefresh", activity));
		// Pull distance, in pixels, before a refresh is triggered.
		refreshLayout.setDistanceToTriggerSync(312);
		refreshLayout.setOnRefreshListener(
				new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						refreshDevices(activity);
						refreshLayout.setRefreshing(true);
						// The spinner is not tied to the end of the scan. A worker thread waits
						// 3000 ms and then clears it, posting to the UI thread because view state
						// must change there.
						Thread resetThread = new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									Thread.sleep(3000);
								} catch (Throwable e) {};
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										refreshLayout.setRefreshing(false);
									}
								});
							}
						});
						resetThread.start();
					}
				}
		);

		// Runs before refreshList so the one-time hint can show when the list opens with no
		// authorized devices.
		showEmptyStateIfNoAuthorized();
		refreshList();
	}

	public void refreshList() {
		try {
			if (activity != null) {
				// Posted to the UI thread because update can be called from whatever thread
				// DeviceManager notifies on.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						if ((DeviceManager.getInstance().getAuthorizedDevices() != null) && (DeviceManager.getInstance().getAuthorizedDevices().size() > 0)) {
							showListIfHasDevices();
						}
						else {
							showEmptyStateIfNoAuthorized();
						}
					}
				});
			}
		}
		catch (Throwable e) {
			Logger.error(logTag, "showAuthorized", e);
		}
	}

	/**
	 * One-time latch: once the help view has been forced, later empty authorized lists no longer
	 * hide the list in this instance.
	 */
	private boolean hasShownEmptyHint = false;
	public void showEmptyStateIfNoAuthorized() {
		if (!hasShownEmptyHint) {
			// Needs zero authorized and at least one unauthorized device. For example, 0 and 2
			// shows the help view and sets the latch, while 0 and 0 changes nothing and leaves the
			// latch unset, so a later call can still fire.
			if ((DeviceManager.getInstance().getAuthorizedDevices().size() == 0) && (DeviceManager.getInstance().getUnauthorizedDevices().size() > 0)) {
				hasShownEmptyHint = true;
				recycler.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Notifications with any other payload, or with none, are ignored.
		if ((data != null) && "trusted".equals(data.toString())) {
			if (activity != null) {
				refreshList();
			}
		}
	}
}
