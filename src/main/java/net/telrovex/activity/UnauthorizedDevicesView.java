/*
 * Shows the unauthorized devices held by DeviceManager in a RecyclerView, with the same lifecycle
 * as the authorized view. init registers this view as an observer, builds the adapter over the
 * manager's unauthorized list and wires pull-to-refresh through
 * AuthorizedDevicesView.refreshDevices. A "temporary" notification triggers refreshList on the UI
 * thread. If both device lists are empty when init runs, it shows the help view and asks the main
 * screen to select the temporary devices tab.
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
import app.base.AppContext;
import net.telrovex.device.DeviceManager;
import net.telrovex.device.UnauthorizedDeviceAdapter;

public final class UnauthorizedDevicesView implements Observer {

	private Activity activity;

	private UnauthorizedDeviceAdapter adapter;

	private View emptyView;
	private RecyclerView recycler;

	private final String logTag = UnauthorizedDevicesView.class.getName();

	UnauthorizedDevicesView(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Unlike the authorized view there is no null check on emptyView, so init must have run first.
	 * The list comes back when either device list is non-empty.
	 */
	private void showListIfHasDevices() {
		if (emptyView.getVisibility() == View.VISIBLE) {
			if ((DeviceManager.getInstance().getAuthorizedDevices().size() != 0) || (DeviceManager.getInstance().getUnauthorizedDevices().size() != 0)) {
				recycler.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
			}
		}
	}

	public void init() {

		DeviceManager.getInstance().addObserver(this);

		activity.findViewById(ResourceUtils.getViewId("devicesLayout", activity));
		emptyView = activity.findViewById(ResourceUtils.getViewId("devicesUnauthorizedHelp", activity));
		recycler = (RecyclerView) activity.findViewById(ResourceUtils.getViewId("devicesUnauthorizedRecycler", activity));

		this.adapter = new UnauthorizedDeviceAdapter(DeviceManager.getInstance().getUnauthorizedDevices(), activity);
		final LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity);
		recycler.setLayoutManager(mLayoutManager);
		recycler.setAdapter(adapter);

		// With no devices of either kind, the help view is shown and the temporary devices tab is
		// selected.
		if ((DeviceManager.getInstance().getAuthorizedDevices().size() == 0) && (DeviceManager.getInstance().getUnauthorizedDevices().size() == 0)) {
			showEmptyState();
			// The AppContext handler is cast to MainScreen; a null handler skips the tab switch.
			MainScreen mainScreen = (MainScreen) AppContext.getInstance().getHandler();
			if (mainScreen != null) {
				mainScreen.selectTemporaryDevicesTab();
			}
		}

		// Same 312-pixel pull distance and 3000 ms spinner reset as the authorized view.
		final SwipeRefreshLayout refreshLayout = activity.findViewById(ResourceUtils.getViewId("devicesUnauthorizedPullToRefresh", activity));
		refreshLayout.setDistanceToTriggerSync(312);
		refreshLayout.setOnRefreshListener(
				new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						AuthorizedDevicesView.refreshDevices(activity);
						refreshLayout.setRefreshing(true);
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

		refreshList();

	}

	/**
	 * The recycler check keeps this a no-op before init; emptyView is set at the same point.
	 */
	void showEmptyState() {
		if (recycler != null) {
			recycler.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		}
	}

	public void refreshList() {
		try {
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						// The list is hidden only when both lists are empty. If the unauthorized
						// list is empty but authorized devices exist, the views are left as they
						// are.
						if ((DeviceManager.getInstance().getUnauthorizedDevices() != null) && (DeviceManager.getInstance().getUnauthorizedDevices().size() > 0)) {
							showListIfHasDevices();
						} else {
							if ((DeviceManager.getInstance().getAuthorizedDevices() == null) || (DeviceManager.getInstance().getAuthorizedDevices().size() == 0)) {
								showEmptyState();
							}
						}
					}
				});
			}
		}
		catch (Throwable e) {
			Logger.error(logTag, "showAuthorized", e);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Only "temporary" notifications refresh this list; "trusted" ones go to the authorized
		// view.
		if ((data != null) && "temporary".equals(data.toString())) {
			if (activity != null) {
				refreshList();
			}
		}
	}
}
