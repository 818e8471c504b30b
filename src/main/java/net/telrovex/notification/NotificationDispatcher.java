/*
 * Receives parsed notifications from NotificationParser, keeps the ones that pass its filters, and
 * pushes a notice of each posting or removal to every online authorized device that accepts it.
 * Incoming posts go through onPosted, which records them in postedNotifications keyed by getMyId.
 * Removals, dismissals, replies and actions work on that map. Every public entry point first calls
 * waitForInit, which polls until setContext has loaded settings and dialer packages, and then does
 * its work while holding the lock monitor. Remote dismiss and reply requests also cancel the
 * notification in the system listener and then send a removal to the devices.
 */
package net.telrovex.notification;

import android.app.Notification;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;

import app.files.ContainerStorage;
import app.protocol.messages.NotificationRemovedMessage;
import app.protocol.messages.NotificationMessage;
import app.util.Logger;
import app.util.ScratchBuffers;
import app.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.telrovex.autostart.AutoStarter;
import net.telrovex.contact.ContactResolver;
import net.telrovex.device.Device;
import net.telrovex.device.DeviceManager;
import net.telrovex.maintenance.BackupContainer;
import net.telrovex.message.MessageManager;
import net.telrovex.setting.SettingsManager2;
import net.telrovex.utils.AppUtils;
import net.telrovex.utils.Constants;
import net.telrovex.utils.DeviceUtils;

public final class NotificationDispatcher {
	
	Context context;
		
	private final String logTag;
		
	/**
	 * Used only as the monitor for synchronized blocks. Java monitors are re-entrant, so dismiss
	 * can call cancelGroup and sendToDevices, and reply can call dismiss, while the lock is
	 * already held.
	 */
	private final StringBuilder lock;
    /**
     * Set to true only as the last step of setContext. Being volatile lets waitForInit see it from
     * other threads without taking the lock.
     */
    private volatile boolean initialized;

    /**
     * Per-package enabled flags persisted under "notifications_settings_out". A package with no
     * entry counts as enabled.
     */
    private HashMap<String, Boolean> notificationSettings;
    /**
     * Maps package names to application labels. A failed lookup is not cached, so the next call
     * tries again.
     */
    private HashMap<String, String> appNameCache;

    /**
     * Package names whose non-special notifications make isAllowed return true, and
     * NotificationParser then drops them.
     */
    private String[] ownPackages;
    private String[] systemPackages;

    private int ownPackagesCount;
    private int systemPackagesCount;

    private static final NotificationDispatcher INSTANCE = new NotificationDispatcher();

    /**
     * Notifications already sent to devices, keyed by getMyId. Entries are removed by dismiss and
     * by every removal pass through sendToDevices.
     */
    private HashMap<String, MyNotification> postedNotifications;
    /**
     * Group summaries that were set aside by the parser instead of being forwarded, keyed by
     * getMyId. cancelGroup looks them up by group key.
     */
    private HashMap<String, MyNotification> pendingSummaries;

    /**
     * Filled once by initDialerPackages. It decides which notifications get a contact-name title
     * and which are held back from phone-and-SMS devices below API 28.
     */
    private List<String> dialerPackages = new ArrayList<>();
    
    private NotificationDispatcher() {
    	logTag = NotificationDispatcher.class.getName();
    	
    	lock = new StringBuilder();
    	initialized = false;

        appNameCache = new HashMap<>();
        ownPackages = new String[]{"net.telrovex", "net.telrovex.phone", "net.telrovex.pro", "net.telrovex.go"};
        ownPackagesCount = ownPackages.length;
        systemPackages = new String[] {"android"};
        systemPackagesCount = systemPackages.length;

        postedNotifications = new HashMap<>();
        pendingSummaries = new HashMap<>();
    }
      
    public static NotificationDispatcher getInstance() {
    	return INSTANCE;
    }
    
    private HashMap<String, Boolean> loadSettings() {
    	return (HashMap<String, Boolean>) ContainerStorage.load("notifications_settings_out", null, context);    	    	      
    }   
    
    /**
     * Finds the first stored summary whose group key matches and clears it. A summary is cancelled
     * directly in the listener, by key on API 21+ or by package, tag and id on API 18–20. Any
     * other entry goes through dismiss.
     */
    private void cancelGroup(String groupKey) {
    	
        try {
        	
        	if (!waitForInit()) {
        		return;
        	}
            
            synchronized (lock) {
            	
                if (groupKey != null) {

                	MyNotification toRemove = null;
	                MyNotification notif;

	                // HashMap order is unspecified, so if several summaries share a group key,
	                // which one is removed is arbitrary.
	                for (String id : pendingSummaries.keySet()) {

	                    notif = pendingSummaries.get(id);

	                    if (groupKey.equals(notif.getGroupKey())) {
	                        toRemove = notif;

	                        break;
	                    }
	                }

                    if (toRemove != null) {
                    	
                        if (toRemove.isSummary()) {
                        	
                        	NotificationListenerService service = AutoStarter.getInstance().getNotificationListener();

                            if (Build.VERSION.SDK_INT >= 21) {
                            	
                            	if (toRemove.getStatusBarNotification() != null) {                    
                            		service.cancelNotification(toRemove.getStatusBarNotification().getKey());
                            	}
                                
                            } else if (Build.VERSION.SDK_INT >= 18) {
                            	
                            	if (toRemove.getPackageName() != null) {
                            		service.cancelNotification(toRemove.getPackageName(), toRemove.getTag(), Integer.valueOf(toRemove.getId()).intValue());
                            	}                                
                            }

                        } else {                        	
                            // Re-enters the lock already held here, and dismiss also sends the
                            // removal to devices.
                            this.dismiss(toRemove.getMyId());
                        }
                    }                    
                }
            }

        } catch (Throwable t) {
            Logger.error(logTag, "cancelGroup", t);
        }
    }
	
    /**
     * Adds a phone-local copy of a forwarded notification to MessageManager. Only the package, app
     * name and text fields are copied, and the device id is set to the ME filter code.
     */
    private void addInMessages(MyNotification notificationCopy) {
    	
    	try {

	    	// This needs the show-in-messages setting to be on and the device to be a phone. On
	    	// API 18+ it also excludes special notifications, and it reads the status bar
	    	// notification there, so that must be set.
	    	if (SettingsManager2.getInstance().getSettings().isNotificationsMyShowInMessages() && DeviceUtils.isPhone() && ( (Build.VERSION.SDK_INT >= 18) ? !AppUtils.isSpecialNotification(notificationCopy.getStatusBarNotification().getNotification()) : true) ) {
		    	
	    		MyNotification n = new MyNotification();
	
	    		n.setDeviceId(Constants.DeviceListFilter.ME.getCode() + "");
	    		n.setPackageName(notificationCopy.getPackageName());
	
	    		n.setAppName(notificationCopy.getAppName());
	    		
	    		n.setTitle(notificationCopy.getTitle());
	    		n.setExtraTitle(notificationCopy.getExtraTitle());
	    		n.setTickerText(notificationCopy.getTickerText());
	    		n.setExtraText(notificationCopy.getExtraText());
	    			    		
		    	MessageManager.getInstance().addNotification(n, true);
	    	}
	    	
        } catch (Throwable t) {
            Logger.error(logTag, "addInMessages", t);
        }
    }
    
    /**
     * Returns true when a notification carries nothing to forward, meaning blank ticker and extra
     * text, no actions and no reply, or when either text contains a percent sign. For example,
     * ticker "Downloading 45%" is skipped.
     */
    private boolean shouldSkip(MyNotification n) {

        boolean skip = false;

        if (Strings.isBlank(n.getTickerText()) && Strings.isBlank(n.getExtraText()) && (n.getActions() == null || n.getActions().size() == 0) && !n.isHaveReply()) {

            skip = true;
        }

        // This and the next check reject text containing "%" even when actions or a reply would
        // otherwise keep the notification.
        if (!skip && !Strings.isBlank(n.getTickerText())) {

            if (n.getTickerText().contains("%"))
                skip = true;
        }

        if (!skip && !Strings.isBlank(n.getExtraText())) {

            if (n.getExtraText().contains("%"))
                skip = true;
        }

        return skip;
    }
    
    /**
     * For dialer notifications, looks up a contact name in the title, extra title, ticker and
     * extra text, stopping at the first field that resolves. For example, title "5551234"
     * resolving to "Ann" gives the title "Ann 5551234".
     */
    private void resolveContactTitle(MyNotification notificationCopy) {
    	
    	String contactString = null;

		// contactString starts as null, so this first test depends only on the title being
		// non-blank.
		if (Strings.isBlank(contactString) && !Strings.isBlank(notificationCopy.getTitle())) {
			contactString = ContactResolver.lookupContactName(context, notificationCopy.getTitle());			
			if (!Strings.isBlank(contactString)) {
				notificationCopy.setTitle(contactString + " " + notificationCopy.getTitle());
			}
		}
		
		if (Strings.isBlank(contactString) && !Strings.isBlank(notificationCopy.getExtraTitle())) {
			contactString = ContactResolver.lookupContactName(context, notificationCopy.getExtraTitle());			
			if (!Strings.isBlank(contactString)) {
				// A match in any later field still writes into the title, replacing it with the
				// name plus that field's text.
				notificationCopy.setTitle(contactString + " " + notificationCopy.getExtraTitle());
			}
		}
    	
    	if (Strings.isBlank(contactString) && !Strings.isBlank(notificationCopy.getTickerText())) {
    		contactString = ContactResolver.lookupContactName(context, notificationCopy.getTickerText());    		
    		if (!Strings.isBlank(contactString)) {
    			notificationCopy.setTitle(contactString + " " + notificationCopy.getTickerText());
    		}
    	}
        
    	if (Strings.isBlank(contactString) && !Strings.isBlank(notificationCopy.getExtraText())) {
    		contactString = ContactResolver.lookupContactName(context, notificationCopy.getExtraText());    		
    		if (!Strings.isBlank(contactString)) {
    			notificationCopy.setTitle(contactString + " " + notificationCopy.getExtraText());
    		}
    	}
    }
	
	/**
	 * Records the launchable package of the dial handler when exactly one activity answers
	 * ACTION_DIAL. Otherwise, or when that lookup fails, it falls back to three common dialer
	 * package names.
	 */
	private void initDialerPackages(Context c) {
               
		try {
	        Intent intent = new Intent();
	        intent.setAction(Intent.ACTION_DIAL);
	        
	        List<ResolveInfo> activities = c.getPackageManager().queryIntentActivities(intent, 0);
	 
	        // With several dial handlers or none, nothing is added here and the fallback list
	        // below is used.
	        if (activities != null && activities.size() == 1) {
	        	
		        for (ResolveInfo info : activities) {
		        	
		        	ActivityInfo activityInfo = info.activityInfo;
		        	// packages without a launch intent are skipped
					try {
						Intent i = c.getPackageManager().getLaunchIntentForPackage(activityInfo.applicationInfo.packageName);
						dialerPackages.add(i.getPackage());
					} catch (Throwable t) {
						
					}
		        }
	        }
	        // it can result in dialerPackages.size() == 0
		} catch (Throwable t) {			
		}        

        try {
        	// Guarded by size so that the fallback applies only when the query produced no
        	// package.
        	if (dialerPackages.size() == 0) {        		
    	        dialerPackages.add("com.android.phone");
    	        dialerPackages.add("com.android.dialer");
    	        dialerPackages.add("com.google.android.dialer");
        	}
		} catch (Throwable t) {			
		} 
	}
	
    /**
     * Sleeps in 10 ms steps while initialized is false and gives up after 201 sleeps, about two
     * seconds. It returns true once initialization is seen.
     */
    private boolean waitForInit() {
    	
    	boolean ok = false;
    	
    	int count = 0;
    	
    	while (!initialized) {
    		
    		try {
    			Thread.sleep(10);
    		} catch (Throwable t) { }
			
			count++;

			if (count > 200) {				
				return ok;
			}    		
    	}
    	
    	if (initialized) {    		
    		ok = true;
    	}
    	
    	return ok;
    }

    /**
     * On API 19+, fires the first action of a posted notification whose title matches the
     * requested text, ignoring case. It does nothing if the id is unknown or no title matches.
     */
    public void performAction(final String id, final String action) {
    	
        try {
            if (Build.VERSION.SDK_INT >= 19) {
            	
            	if (!waitForInit()) {
            		return;
            	}
            	
                synchronized (lock) {
                	
                    MyNotification n = postedNotifications.get(id);
                    if (n != null) {

                        Notification.Action[] actions = n.getStatusBarNotification().getNotification().actions;

                        if (actions != null) {

                            for (int i = 0; i < actions.length; i++) {

                                Notification.Action notificationAction = actions[i];

                                if (notificationAction.title != null) {

                                	String actionTitle = notificationAction.title.toString();

                                	if (actionTitle.equalsIgnoreCase(action)) {
                                		
                                		// Runs before the PendingIntent is sent, under the lock,
                                		// and only for the matching action.
                                		AppUtils.prepareForAction(context);
                                		notificationAction.actionIntent.send();
                                		
                                        break;
                                	}
                                }
                            }
                        }                        
                    }
                }
            }

        } catch (Throwable t) {
            Logger.error(logTag, "action", t);
        }

    }

    /**
     * Handles a dismissal requested from a device. The entry is removed from postedNotifications,
     * cancelled in the system when the listener is available, and a removal is then sent to all
     * eligible devices.
     */
    public void dismiss(final String id) {
    	
        try {
        	
        	if (!waitForInit()) {
        		return;
        	}
            
            synchronized (lock) {
            	
                MyNotification notificationCopy = postedNotifications.get(id);
                
                if (notificationCopy != null) {
                	
                    postedNotifications.remove(id);
                    
                    NotificationListenerService service = AutoStarter.getInstance().getNotificationListener();
                    
                    if (service != null) {

	                    if (Build.VERSION.SDK_INT >= 21) {                        	
	                    	
	                    	if (notificationCopy.getStatusBarNotification() != null) {
	                    		
	                    		// On API 21+ the group's stored summary is cleared first, so that
	                    		// the summary entry does not stay after its child is cancelled.
	                    		if (!Strings.isBlank(notificationCopy.getGroupKey())) {	                   
	                    			cancelGroup(notificationCopy.getGroupKey());
	                    		}
	
	                    		service.cancelNotification(notificationCopy.getStatusBarNotification().getKey());
	                    	}                   
	                        
	                    } else if (Build.VERSION.SDK_INT >= 18) {
	                    	
	                    	if (notificationCopy.getPackageName() != null) {
	                    		service.cancelNotification(notificationCopy.getPackageName(), notificationCopy.getTag(), Integer.valueOf(notificationCopy.getId()).intValue());
	                    	}                        
	                    }
                    }
                    
                    // This runs even when the listener is null, so devices still get the removal.
                    sendToDevices(notificationCopy, false);
                }
            }

        } catch (Throwable t) {
            Logger.error(logTag, "dismiss", t);
        }
    }
    
    /**
     * Returns the cached label, or loads it from PackageManager and caches it. The result is null
     * on an init timeout or a failed lookup, and an empty string for a blank package.
     */
    String getAppName(String appPackage) {
    	
    	String appName = "";
    	
    	if (!waitForInit()) {
			return null;
    	}
    	
    	if (!Strings.isBlank(appPackage)) {
    		
    		appName = appNameCache.get(appPackage);
    		
    		if (appName == null) {
    			
		    	try {
		            
		            PackageManager p = context.getPackageManager();

		            ApplicationInfo info = p.getApplicationInfo(appPackage, 0);

		            appName = (info != null) ? p.getApplicationLabel(info).toString() : "";
		            
		            appNameCache.put(appPackage, appName);
		            
		        } catch(Throwable t) {
		            Logger.error(logTag, "getAppName", t);
		        }
    		}
        }
        
        return appName;
        
    }
    
    /**
     * The parser only reaches this after isAllowed returned false, which happens only after
     * initialization. That ensures notificationSettings has been set.
     */
    public boolean isNotificationEnabled(String s) {    	
       return (notificationSettings.get(s) == null) ? true : notificationSettings.get(s).booleanValue();    	    	      
    }
    
    /**
     * Returns true for the "android" package and for non-special notifications from ownPackages,
     * and also when initialization times out. NotificationParser builds a notification only when
     * this returns false.
     */
    boolean isAllowed(Notification n, String packageName) {
        boolean allowed = false; 

        if (!waitForInit()) {
    		return true;
    	}
        
        for (int i = 0; i < systemPackagesCount; i++) {
            if (systemPackages[i].equals(packageName)) {
            	
                allowed = true;
                
                break;
            }
        }

        if (!allowed) {
            for (int i = 0; i < ownPackagesCount; i++) {
                if (ownPackages[i].equals(packageName)) {                	
                	
                    // A special notification from one of our own packages gives false, so it goes
                    // through.
                    allowed = !AppUtils.isSpecialNotification(n);

                    break;
                }
            }
        }

        return allowed;
    }
    
    /**
     * Runs on the parser's worker thread. It filters by content and flags and replaces any earlier
     * copy with the same id. It then stores the notification and sends it to devices, all while
     * holding the lock.
     */
    public void onPosted(MyNotification n) {
        
        try {

        	if (!waitForInit()) {
        		return;
        	}        		
        	
            if (!shouldSkip(n)) {

                synchronized (lock) {

                    boolean valid = true;

                    if (Build.VERSION.SDK_INT >= 18) {

                        Notification stockNotification = n.getStatusBarNotification().getNotification();

                        // Local-only notifications are never forwarded. Foreground-service ones
                        // are forwarded only if they have actions or a reply.
                        if ((stockNotification.flags & Notification.FLAG_LOCAL_ONLY) != 0) {

                            valid = false;

                        } else if ((stockNotification.flags & Notification.FLAG_FOREGROUND_SERVICE) != 0) {

                            if (n.getActions() == null || (n.getActions() != null && n.getActions().size() == 0)) {

                                if (!n.isHaveReply()) {
                                    valid = false;                                
                                }
                            }                            
                        }                        
                    }

                    if (valid) {

                        // An update arrives with the same getMyId as the notification it replaces.
                        MyNotification last = postedNotifications.get(n.getMyId());

                        if (last != null) {
                        	
                            if (Build.VERSION.SDK_INT >= 18) {                            
                            	// If the previous copy was flagged only-alert-once, the update is
                            	// dropped entirely and the devices keep the older copy.
                            	if ((last.getStatusBarNotification().getNotification().flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0) {
                            		
                                    valid = false;                                
                            	}
                            }

                            if (valid) {                            	
                         		// Sends a removal for the old copy, which also drops it from
                         		// postedNotifications. The 500 ms sleep then holds the lock before
                         		// the new copy is sent.
                         		sendToDevices(last, false);	                        	
                             	
                             	try {
                             		Thread.sleep(500);
                             	} catch (Throwable t) {
                             		
                             	}                            	
                            }
                        }
                    }

                    if (valid) {
                    	
                    	// Contact lookup runs only on phones and only for notifications from a
                    	// recorded dialer package.
                    	if (DeviceUtils.isPhone() && dialerPackages.contains(n.getPackageName())) {
                    		resolveContactTitle(n);                    		
                    	}
                    	
                    	postedNotifications.put(n.getMyId(), n);

                    	sendToDevices(n, true);
                    }
                }
            }

        } catch (Throwable t) {
            Logger.error(logTag, "posted", t);
        }

    }
    
    /**
     * Keeps a group summary for later use by cancelGroup. A summary with the same getMyId replaces
     * the earlier one, and failures are ignored.
     */
    public void storePendingSummary(MyNotification notification) {

        try {
        	        	
        	if (!waitForInit()) {
        		return;
        	}        		

            synchronized (lock) {
                pendingSummaries.put(notification.getMyId(), notification);
            }

        } catch (Throwable t) {

        }

    }
    
    /**
     * Uses the same shouldSkip test as posting before sending the removal to devices. The lock is
     * taken inside sendToDevices.
     */
    public void onRemoved(MyNotification notificationCopy) {    	
    	
    	if (!waitForInit()) {
    		return;
    	}
    	
        if (!shouldSkip(notificationCopy)) {    	
        	sendToDevices(notificationCopy, false);
        }
    }
    
    /**
     * On API 20+, answers through the first action that has remote inputs. The text is placed
     * under the first input's result key, and the fill-in intent is sent through the action's
     * PendingIntent. The notification is then dismissed.
     */
    public void reply(final String id, final String text) {
    	
        try {
            if (Build.VERSION.SDK_INT >= 20) {
            	
            	if (!waitForInit()) {
            		return;
            	}
            	
                synchronized (lock) {
                	
                    MyNotification n = postedNotifications.get(id);
                    
                    if (n != null) {

                        Notification.Action[] actions = n.getStatusBarNotification().getNotification().actions;

                        if (actions != null) {
                        	
                            for (int i = 0; i < actions.length; i++) {
                                Notification.Action notificationAction = actions[i];

                                RemoteInput[] remoteInputs = notificationAction.getRemoteInputs();

                                RemoteInput ri;

                                if (remoteInputs != null && remoteInputs.length > 0) {
                                    ri = remoteInputs[0];

                                    Bundle localBundle = new Bundle();
                                    localBundle.putCharSequence(ri.getResultKey(), text);
                                    
                                    Intent localIntent = new Intent();
                                    
                                    localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);                          

                                    // addResultsToIntent receives the whole remoteInputs array,
                                    // but the bundle only holds a value for the first key.
                                    RemoteInput.addResultsToIntent(remoteInputs, localIntent, localBundle);
                                    
                                    notificationAction.actionIntent.send(context, 0, localIntent);                                    
                                    
                                    // Dismissing after the reply cancels the system notification
                                    // and sends a removal to the devices, re-entering the held
                                    // lock.
                                    dismiss(id);

                                    break;
                                }                            
                            }
                        }
                    }
                }
            }

        } catch (Throwable t) {
            Logger.error(logTag, "reply", t);
        }

    }
	
    /**
     * Replaces the enabled flags with the backup's map and writes it to storage right away.
     */
    public void restoreSettings(BackupContainer backupContainer) {
    	synchronized (lock) {
    		notificationSettings = backupContainer.getNotificationSettingsOut(); 
            saveSettings(); 
		}
    }
    
    /**
     * Writes the current map, which may be null if loading failed during initialization.
     */
    public void saveSettings() {
    	ContainerStorage.save(notificationSettings, "notifications_settings_out", null, context);    	    	      
    }

    /**
     * Builds and sends one packet per eligible device. A posted notification becomes a
     * NotificationMessage, and a removal becomes an encrypted NotificationRemovedMessage. After
     * removals the entry is also dropped from postedNotifications.
     */
    public void sendToDevices(MyNotification notificationCopy, boolean posted) {
    	
    	if (!waitForInit()) {
    		return;
    	}
    	
        try {
        	synchronized (lock) {
        		// The lock is held for the whole loop, and the primary scratch buffer is also
        		// held, so the shared buffer is not used by other code while the packets are
        		// built.
        		synchronized (ScratchBuffers.getInstance().getPrimaryBuffer()) {
                	
                	ArrayList<Device> devices = DeviceManager.getInstance().getAuthorizedDevices();
                	
                	boolean sendToAll = SettingsManager2.getInstance().getSettings().isNotificationsToAll();
                	
                	byte[] packet = null;
                	
                	Device device = null;
                	
                	// Saved before the loop so that each device starts from the original dialer
                	// flag.
                	boolean isDialer = notificationCopy.isDialer();
                				
                    for (int i = 0; i < devices.size(); i++) {
                            
                        device = devices.get(i);
                        
            	    	if (device.isOnline() && device.getIp() != null) {
            	    		
            	            // A device is eligible if it is online with an IP and either the
            	            // send-to-all setting is on or it accepts notifications or
            	            // phone-and-SMS events.
            	            if (sendToAll || device.isSendNotifications() || device.isSendPhoneAndSMS()) {
            	            	
            	            	boolean isDisk = false;
            	            	
            	            	packet = null;
            	            	
            	            	// re-set each time since the same object is changed for every device
            	            	
            	            	notificationCopy.setDialer(isDialer);
            	                
            	            	if (posted) {
                	                // phone.sms and phone.dialer entries go unchanged to
                	                // phone-and-SMS devices. Devices that only accept
                	                // notifications get them relabelled as the "Dialer" app.
                	                // Otherwise nothing is sent.
                	                if ((notificationCopy.getPackageName().equals("phone.sms")) || (notificationCopy.getPackageName().equals("phone.dialer"))) {
                	                	
        	            				if (device.isSendPhoneAndSMS()) {
        	            					isDisk = true;
        	            				} else if (device.isSendNotifications()) {
        	            					// sent as an ordinary notification of a dialer app
        	            					
        	            					notificationCopy.setDialer(false);
        	            					// These setters change the shared object, so the new
        	            					// app name and package stay on it for the devices that
        	            					// come later in the loop.
        	            					notificationCopy.setAppName("Dialer");
        	            					notificationCopy.setPackageName("other.dialer");
        	            				
        	            					isDisk = true;
        	            				}
        	            				
        	            			} else {
        	            				
                        	            notificationCopy.setDialer(false);
                        	            
                        	            isDisk = true;
                        	            
        	            				// Below API 28, notifications from a recorded dialer
        	            				// package are withheld from devices that already get phone
        	            				// and SMS events.
        	            				if (Build.VERSION.SDK_INT < 28) {
        	            					
        	            					// dialer app notifications are not sent to devices that get phone and SMS events
        	            					if (device.isSendPhoneAndSMS() && dialerPackages.contains(notificationCopy.getPackageName())) {
        	            						isDisk = false;									
        	            					}        		        				
        	            				}
        	            			}
                    	            
                    	            if (isDisk) {
                	                	// Built per device because the message takes the device
                	                	// id. addInMessages then runs once for every device that
                	                	// gets a packet.
                	                	packet = new NotificationMessage(notificationCopy, device.getId(), context).buildPacket();
                	                	addInMessages(notificationCopy);
                	                }	
            	                	
                	            } else {
                	            	// Removals ignore the dialer and package rules, so every
                	            	// eligible device gets one.
                	            	packet = new NotificationRemovedMessage(notificationCopy, device.getId(), context).buildEncryptedMessage();
                	            }
            	                
            	                if (packet != null) {
            	                	AppUtils.sendPacket(packet, device.getId(), device.getIp(), device.getPort());
            	                }
            	            }
            	    	}
            	    	
                    }
                    
                    // Removals that came from onRemoved and dismiss both end here, so the map no
                    // longer holds the notification afterwards.
                    if (!posted) {                        
                    	
        				postedNotifications.remove(notificationCopy.getMyId());
        			}        	
                } 
        	}
        } catch (Throwable t) {
            Logger.error(logTag, "sendAndClose", t);
		}        
    }
    
    /**
     * Initializes the singleton once, using a check before and inside the lock. It loads or
     * creates the settings and resolves dialer packages before setting initialized.
     */
    public void setContext(Context c) {
    	    	    	
    	if (initialized) {
    		return;
    	}
    	
    	synchronized (lock) {
    		if (initialized) {
        		return;
        	}
    		context = c;
    		
	        try {
	    		notificationSettings = loadSettings();
			} catch (Throwable t) {
				Logger.error(logTag, "setContext", t);
			}		
	        
	        // A missing or unreadable store gives an empty map, which is saved so the key exists
	        // from now on.
	        if (notificationSettings == null) {
				notificationSettings = new HashMap<>();
				saveSettings();   
			}
	        
	        try {
	        	initDialerPackages(c);						
			} catch (Throwable t) {
				Logger.error(logTag, "setContext", t);
			}
	        
	    	// Set last, so waitForInit callers only go on once the settings and dialer list are
	    	// ready.
	    	initialized = true;
    	}    	    	    
    }
    
    /**
     * Updates and persists at once without the lock, and expects setContext to have set the map
     * first.
     */
    public void setNotificationEnabled(String service, boolean enabled) {
    	notificationSettings.put(service, enabled);
    	saveSettings();    	
    }
}
