package net.telrovex.message;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import app.util.Strings;
import net.telrovex.device.Device;

/**
 * Adapter of the message receiver spinner over DeviceManager's visible list: the prompt entry (id
 * "0"), the devices, an empty separator (id "") and the filter entries (ids are the
 * DeviceListFilter codes). It remembers the id of the chosen receiver, so a list change or a
 * placeholder pick can put the spinner back on it.
 */
public final class DeviceSpinnerAdapter extends BaseAdapter {
	private final List<Device> devices;
	private final int spinnerViewId;
	private final Activity activity;
	private String selectedDeviceId;

	public DeviceSpinnerAdapter(List<Device> devices, int spinnerViewId, Activity activity) {
		this.devices = devices;
		this.spinnerViewId = spinnerViewId;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The separator row cannot be picked.
	 */
	@Override
	public boolean isEnabled(int position) {
		return position < devices.size() && !"".equals(devices.get(position).getId());
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bind(position, convertView, parent, android.R.layout.simple_spinner_item);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return bind(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
	}

	private View bind(int position, View convertView, ViewGroup parent, int layoutId) {
		TextView view = (TextView) convertView;
		if (view == null || !Integer.valueOf(layoutId).equals(view.getTag()))
			view = (TextView) LayoutInflater.from(activity).inflate(layoutId, parent, false);
		view.setTag(layoutId);
		Device device = devices.get(position);
		if ("".equals(device.getId())) {
			// the separator between the devices and the filter entries
			view.setText("");
			view.setMinHeight(0);
			view.setHeight(1);
			// no tag: a row of this height is not reused for a device or filter entry
			view.setTag(null);
		} else {
			view.setText((String) Strings.firstNonEmpty(device.getEditedName(), device.getName()));
		}
		return view;
	}

	public String getSelectedDeviceId() {
		return selectedDeviceId;
	}

	/**
	 * Records the receiver chosen in the spinner.
	 */
	public void setFilterDeviceId(String deviceId) {
		this.selectedDeviceId = deviceId;
	}

	/**
	 * Records the receiver and moves the spinner onto its entry, when it is listed.
	 */
	public void setSelectedDeviceId(String deviceId) {
		this.selectedDeviceId = deviceId;
		int position = indexOf(deviceId);
		Spinner spinner = activity.findViewById(spinnerViewId);
		// The spinner reports a new selection to MessagesController, which may call back here:
		// only a real move is made.
		if (position >= 0 && spinner != null && spinner.getAdapter() == this && spinner.getSelectedItemPosition() != position)
			spinner.setSelection(position);
	}

	/**
	 * The list changed: redraws it and keeps the spinner on the chosen receiver, or goes back to
	 * the prompt when that receiver is no longer listed.
	 */
	public void refresh() {
		notifyDataSetChanged();
		int position = indexOf(selectedDeviceId);
		if (position < 0) {
			selectedDeviceId = null;
			position = 0;
		}
		Spinner spinner = activity.findViewById(spinnerViewId);
		if (spinner != null && spinner.getAdapter() == this && position < devices.size() && spinner.getSelectedItemPosition() != position)
			spinner.setSelection(position);
	}

	private int indexOf(String deviceId) {
		if (deviceId == null)
			return -1;
		for (int i = 0; i < devices.size(); i++) {
			if (deviceId.equals(devices.get(i).getId()))
				return i;
		}
		return -1;
	}
}
