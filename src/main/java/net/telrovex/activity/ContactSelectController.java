/*
 * Lets the user pick contacts of one device: the device comes from the intent's "deviceId" extra,
 * its cached contacts fill a vertical RecyclerView, and a text filter narrows the list by name or
 * phone number. When the cache holds nothing, or on Refresh, a contact request is sent to the
 * device, and onContactsChanged later rebuilds the list on the UI thread. The contacts list, built
 * under the shared lock, is the one object the adapter displays. Chosen values go to the tabs
 * controller of the DeviceActivity held by AppContext.
 */
package net.telrovex.activity;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.AppContext;
import app.protocol.messages.ContactRequestMessage;
import app.ui.ResourceUtils;
import app.ui.ToastUtils;
import app.util.Logger;
import app.util.Strings;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.telrovex.contact.ContactPhoneNumber;
import net.telrovex.contact.ContactsAdapter;
import net.telrovex.contact.ContactsCache;
import net.telrovex.contact.MyContact;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.utils.AppUtils;

public final class ContactSelectController {
	
	private ContactSelectActivity activity;
	private RecyclerView contactsRecycler;
	/**
	 * Created by the first updateContacts call, then cleared and refilled in place so the adapter
	 * keeps showing this same list.
	 */
	private List<MyContact> contacts;
	private ContactsAdapter contactsAdapter;
	private EditText filterText;
	private ImageButton searchButton;
	private ProgressBar progressBar;
	private Device device;
	private final String tag = ContactSelectController.class.getName();
	/**
	 * Monitor around the contacts list; onContactsChanged takes it and then updateContacts takes
	 * it again, which works because Java monitors are reentrant.
	 */
	private final StringBuilder lock = new StringBuilder(0);
	
	/**
	 * A missing or blank "deviceId" leaves device null; any failure is logged and reported instead
	 * of thrown.
	 */
	private void readDeviceFromIntent() {
		try {
			Intent intent = activity.getIntent();
			if (intent != null) {
				String deviceId = intent.getStringExtra("deviceId");
				if (!Strings.isBlank(deviceId)) {
					device = DeviceManager.getInstance().findDevice(deviceId);
				}
			}
		} catch (Throwable t) {
			Logger.error(tag, "getIntent", t);
			Logger.report(tag, "getIntent", activity, t);
		}
	}
	
	/**
	 * The first call builds the list and the adapter; later calls refill the list from the cache
	 * through the current filter and notify the adapter.
	 */
	private void updateContacts() {
		synchronized (lock) {
			if (contacts == null) {
				contacts = new ArrayList<MyContact>();
				List<MyContact> contactsCache = ContactsCache.getInstance().getContacts(device.getId());
				if (contactsCache != null) {
					contacts.addAll(contactsCache);
				} else {
					// The list stays empty here; contacts arrive only when the device answers and
					// onContactsChanged runs this method again.
					refreshContacts(false);
				}
				this.contactsAdapter = new ContactsAdapter(contacts, activity.getApplicationContext());
				contactsRecycler.setAdapter(contactsAdapter);
			} else {
				List<MyContact> contactsCache = ContactsCache.getInstance().getContacts(device.getId());
				// Cleared first, so a null cache leaves an empty list.
				contacts.clear();
				if (contactsCache != null) {
					String filter = filterText.getText().toString();
					if (Strings.isBlank(filter)) {
						contacts.addAll(contactsCache);
					} else {
						// Match the filter against the name or any phone number
						filter = filter.toLowerCase(Locale.getDefault());
						for (int i = 0; i < contactsCache.size(); i++) {
							MyContact myContact = contactsCache.get(i);
							// Example: filter "Ann" becomes "ann" and matches display name
							// "Joanne" once that name is lowered to "joanne".
							if (myContact.getDisplayName().toLowerCase(Locale.getDefault()).contains(filter)) {
								contacts.add(myContact);
							} else {
								List<ContactPhoneNumber> numbers = myContact.getPhoneNumbers();
								if (numbers != null) {
									for (int j = 0; j < numbers.size(); j++) {
										ContactPhoneNumber phone = numbers.get(j);
										// Numbers are compared without lowering, and the break
										// adds a contact only once even if several numbers match,
										// so filter "17" adds "+4917…" a single time.
										if (phone.getNumber().contains(filter)) {
											contacts.add(myContact);
											break;
										}
									}
								}
							}
						}
					}
				}
				contactsAdapter.notifyDataSetChanged();
			}
		}
	}
	
    private void initViews() {
    	setButtonListener(activity.findViewById(ResourceUtils.getViewId("actionContactSelectionBack", activity)));
    	setButtonListener(activity.findViewById(ResourceUtils.getViewId("actionContactSelectionRefresh", activity)));
    	progressBar = (ProgressBar) activity.findViewById(ResourceUtils.getViewId("refreshingProgressBar", activity));
    	
    	filterText = (EditText) activity.findViewById(ResourceUtils.getViewId("contactFilterText", activity));
    	filterText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		 	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                
		 		// With a key event, Done or an Enter key-down triggers the search; without one,
		 		// only the Next action does; true consumes the action.
		 		if (event != null ? (actionId == EditorInfo.IME_ACTION_DONE || event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
		 			: actionId == EditorInfo.IME_ACTION_NEXT) {
		 			AppUtils.closeKeyboard(activity);
		 			updateContacts();
	                return true;
	            }
                return false;
			}
		});
    	setButtonListener(searchButton = (ImageButton) activity.findViewById(ResourceUtils.getViewId("contactFilterSearch", activity)));
    	
    	contactsRecycler = (RecyclerView) activity.findViewById(ResourceUtils.getViewId("contactsRecycler", activity));
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        contactsRecycler.setLayoutManager(layoutManager);
        // Runs after the recycler is set up, since the first call attaches the adapter to it.
        updateContacts();
	}
    
    /**
     * Buttons are told apart by their resource entry name; names not listed are ignored.
     */
    public void onButtonClick(View view, String viewName) {
		if (view == null) {
			view = activity.findViewById(ResourceUtils.getViewId(viewName, activity));
		}
		if ("actionContactSelectionBack".equals(viewName)) {
			close();
		} else if ("actionContactSelectionRefresh".equals(viewName)) {
			refreshContacts(true);
		} else if ("contactFilterSearch".equals(viewName)) {
			AppUtils.closeKeyboard(activity);
			updateContacts();
		}
	}
    
    void close() {
    	// Clears the app's root activity before finishing this one.
    	AppContext.getInstance().setRootActivity(null);
    	activity.finish();
    }
    
    public void start(ContactSelectActivity activity) {
    	this.activity = activity;
    	readDeviceFromIntent();
    	initViews();
    }
    
    /**
     * Offline devices only get a toast when logErrors is true; a failed send hides the progress
     * bar again and is only logged.
     */
    public void refreshContacts(boolean logErrors) {
		try {
			if (device.isOnline() && device.getIp() != null) {
				progressBar.setVisibility(View.VISIBLE);
				requestContacts(device, activity);
			} else if (logErrors) {
				ToastUtils.showLongToastOnMainThread(ResourceUtils.getString("device_is_offline", activity), activity);
			}
		} catch (Throwable t) {
			Logger.error(tag, "refresh", t);
			progressBar.setVisibility(View.GONE);
		}
	}
    
    /**
     * Null views are skipped; each click passes the view's resource entry name to onButtonClick.
     */
    public void setButtonListener(View button) {
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						onButtonClick(view, view.getResources().getResourceEntryName(view.getId()));
					} catch (Throwable t) {
						Logger.error(tag, "setOnButtonClick", t);
					}
				}
			});
		}
	}
    
    /**
     * With logErrors false, the screen also closes after the text is passed on; nothing happens
     * when no DeviceActivity or tabs controller is available.
     */
    public void onContactsSelected(String values, boolean logErrors) {
    	DeviceActivity deviceActivity = (DeviceActivity) AppContext.getInstance().getTempActivity();
    	if (deviceActivity != null) {
    		DeviceTabsController tc = deviceActivity.getTabsController();
    		if (tc != null) {
    			tc.sendPendingText(values, logErrors);
    			if (!logErrors) {
    				close(); 
    			}
    		}
    	}
    }
    
    /**
     * Device replies may arrive on any thread, so the list rebuild and hiding the progress bar are
     * posted to the UI thread.
     */
    public void onContactsChanged() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					updateContacts();
					progressBar.setVisibility(View.GONE);
				}
			}
		});
	}
    
    /**
     * Checked exceptions from building or sending the message reach the caller; refreshContacts
     * catches them.
     */
    public static void requestContacts(Device d, Context c) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    	ContactRequestMessage m = new ContactRequestMessage(d.getId(), c);
		AppUtils.sendToDevice(m.toBytes(), d.getId(), d.getIp(), d.getPort());
    }
	
}
