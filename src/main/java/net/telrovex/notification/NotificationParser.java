/*
 * Converts raw StatusBarNotification objects into MyNotification records and passes them to
 * NotificationDispatcher. postNotification and removeNotification queue the work on one
 * single-thread executor. parseNotification filters by package through the dispatcher and fills in
 * the ids, actions and texts. extractExtras then merges duplicate title, ticker and text fields.
 * Below API 18 nothing is parsed and nothing is forwarded.
 */
package net.telrovex.notification;

import android.app.Notification;
import android.app.RemoteInput;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import app.util.Logger;
import app.util.Strings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NotificationParser {
	
	private final static String TAG = "net.telrovex.notification.c";

	/**
	 * One worker thread, so parsing and dispatcher calls run one at a time in the order they were
	 * submitted.
	 */
	private final static ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
	
    /**
     * Returns null below API 18, when the dispatcher filters the package out or has it disabled,
     * or on any error. extractAll decides whether actions and the reply flag are read.
     */
    private static MyNotification parseNotification(final Object notificationObj, boolean extractAll) {

        MyNotification notification = null;

        if (Build.VERSION.SDK_INT >= 18) {

            try {

                StatusBarNotification sbn = (StatusBarNotification)notificationObj;

                Notification stockNotification = sbn.getNotification();
                String packageName = sbn.getPackageName();

                if (stockNotification != null) {

                    // Only notifications for which isAllowed returns false and whose package is
                    // enabled are parsed.
                    if (!NotificationDispatcher.getInstance().isAllowed(stockNotification, packageName) && NotificationDispatcher.getInstance().isNotificationEnabled(packageName)) {

                        notification = new MyNotification();
                        notification.setPackageName(packageName);
                        notification.setId(sbn.getId());
                        notification.setAppName(NotificationDispatcher.getInstance().getAppName(notification.getPackageName()));
                        notification.setTime(new Date(stockNotification.when));
                        notification.setMyTime(new Date());
                        notification.setTag(sbn.getTag());

                        if (Build.VERSION.SDK_INT >= 21)
                        	notification.setGroupKey(sbn.getGroupKey());

                        // String concatenation turns missing parts into "null". For example,
                        // package "com.chat" with no tag, no group key and id 7 gives
                        // "com.chatnullnull7".
                        notification.setMyId(notification.getPackageName() + notification.getTag() + notification.getGroupKey() + notification.getId());
                        notification.setStatusBarNotification(sbn);
                        notification.setSummary(false);

                        // On API 19+ the group-summary flag marks the record as a summary, and
                        // postNotification then stores it aside instead of forwarding it.
                        if (Build.VERSION.SDK_INT >= 19 && (stockNotification.flags & Notification.FLAG_GROUP_SUMMARY) != 0 )
                            notification.setSummary(true);

                        // Removals pass false, so their records have no actions or reply flag.
                        // shouldSkip in the dispatcher judges them by their text alone.
                        if (extractAll) {

                            notification.setHaveReply(hasReplyAction(stockNotification));

                            notification.setActions(getNoReplyActions(stockNotification));
                        }

                        CharSequence tickerText = stockNotification.tickerText;

                        if (tickerText != null)
                            notification.setTickerText(tickerText.toString());

                        extractExtras(notification, stockNotification);
                    }
                }
            } catch (Throwable t) {
                Logger.error(TAG, "digest", t);
            }
        }

        return notification;
    }

    private static List<NotificationAction> getNoReplyActions(Notification n) {

        List<NotificationAction>  result = new ArrayList<NotificationAction> ();

        if (Build.VERSION.SDK_INT >= 19)
		
			try {
				
				Notification.Action[] actions = n.actions;

				if (actions != null) {

					for (int i = 0; i < actions.length; i++) {

						Notification.Action action = actions[i];

						RemoteInput[] remoteInputs = null;
						
						if (Build.VERSION.SDK_INT >= 20)
							remoteInputs = action.getRemoteInputs();
						
						if (remoteInputs == null || (remoteInputs != null && remoteInputs.length == 0)) {

							if (action.title != null) {

								String title = action.title.toString();

								if (!Strings.isBlank(title)) {

									NotificationAction na = new NotificationAction();
									na.setText(title);
									result.add(na);
								}
							}
						}
					}
				}

			} catch (Throwable t) {
				Logger.error(TAG, "getActionsNoReply", t);
			}

        return result;
    }

    /**
     * On API 19+ fills in the title and text fields from the extras, then removes text that
     * repeats in another field, leaving at most one of ticker or extra text when one contains the
     * other. Failures, such as missing extras, are logged and the fields are left as they are.
     */
    private static void extractExtras(MyNotification notification, Notification notif) {

        try {

        if (Build.VERSION.SDK_INT >= 19) {
            Bundle extras = notif.extras;

            Object o1 = extras.get(Notification.EXTRA_TITLE);

            if (o1 instanceof String) {
                String t = (String) o1;
                notification.setExtraTitle(t);
            } else {
            	if (o1 != null) {
            		String t = o1.toString();
            		notification.setExtraTitle(t);
            	}
            }

            // The extras title always ends up in title, and extraTitle is cleared.
            if (notification.getExtraTitle() != null) {
            	notification.setTitle(notification.getExtraTitle());
            	notification.setExtraTitle(null);
            }

            Object o = extras.get(Notification.EXTRA_TEXT);

            if (o instanceof String) {
                String text = (String) o;
                notification.setExtraText(text);
            } else {
            	if (o != null) {
            		String text = o.toString();
            		notification.setExtraText(text);
            	}
            }

            // Only when EXTRA_TEXT is missing are text lines or big text used.
            if (notification.getExtraText() == null)
                extractTextLines(notification, extras);

            // keep only one of tickerText and extraText when one contains the other
            if (notification.getTickerText() != null && notification.getExtraText() != null && notification.getTickerText().contains(notification.getExtraText())) {
            	
                // For example, ticker "Ann: hi there" with extra "hi there" keeps only the ticker.
                notification.setExtraText(null);
                
            } else if (notification.getExtraText() != null && (notification.getTickerText() == null || notification.getExtraText().contains(notification.getTickerText()))) {
            	
                // With no ticker, or extra text containing the ticker, the extra text moves into
                // the ticker. For example, a null ticker with extra "hi" becomes ticker "hi".
                notification.setTickerText(notification.getExtraText());
                notification.setExtraText(null);
            }
            
            
            // Then title and ticker are compared. Ticker "Ann: hi" contains title "Ann", so the
            // title is cleared. In the reverse case the ticker is cleared.
            if (notification.getTickerText() != null && notification.getTitle() != null && notification.getTickerText().contains(notification.getTitle())) {
            	
                notification.setTitle(null);
                
            }  else if (notification.getTitle() != null && notification.getTickerText() != null && notification.getTitle().contains(notification.getTickerText())) {

            	notification.setTickerText(null);
            }
            
        }

        } catch (Throwable t) {
            Logger.error(TAG, "getExtras", t);
        }
    }

    /**
     * True on API 20+ when any action has at least one remote input. Below API 20 it is always
     * false.
     */
    private static boolean hasReplyAction(Notification n) {
        boolean hasReply = false;

        if (Build.VERSION.SDK_INT >= 20)
		
			try {
				
				Notification.Action[] actions = n.actions;

				if (actions != null) {

					for (int i = 0; i < actions.length; i++) {
						
						RemoteInput[] remoteInputs = actions[i].getRemoteInputs();

						if (remoteInputs != null && remoteInputs.length > 0) {
							hasReply = true;

							break;
						}
					}
				}

			} catch (Throwable t) {
				Logger.error(TAG, "haveReply", t);
			}

        return hasReply;
    }

    /**
     * Uses EXTRA_TEXT_LINES if present, otherwise EXTRA_BIG_TEXT. If neither has text, extraText
     * stays null.
     */
    private static void extractTextLines(MyNotification notification, Bundle extras) {

        String text = "";

        CharSequence[] lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);

        if (lines != null && lines.length > 0) {
        	
            StringBuilder sb = new StringBuilder();
            
            for (final CharSequence line : lines) {
            	
                if (!TextUtils.isEmpty(line)) {
                	
                    sb.append(line.toString()); 
                    sb.append('\n');
                }
            }
            
            // Non-empty lines are joined with newlines, so ["a", "", "b"] gives "a\nb". If every
            // line is empty, the result is an empty string, which is still stored.
            text = sb.toString().trim();
            
        } else {
            CharSequence bigTextCS = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
            
            if (TextUtils.isEmpty(bigTextCS)) {                
            	return;
            }
            
            text = bigTextCS.toString();
        }

        notification.setExtraText(text);
    }
    
    /**
     * Posts and removals are parsed in order on one shared worker thread, so they reach the
     * dispatcher in the order they were received. Failures are dropped silently.
     */
    public static void postNotification(final Object sbnObject) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
            	
                if (Build.VERSION.SDK_INT >= 18) {
                	
                    try {
                        MyNotification n = parseNotification(sbnObject, true);

                        if (n != null) {
                            // group summaries are kept aside instead of being forwarded
                        	
                            if (!n.isSummary()) 
                                NotificationDispatcher.getInstance().onPosted(n);
                            else {
                            	NotificationDispatcher.getInstance().storePendingSummary(n);
                            }
                        }
                    } catch (Throwable t) {
                    	
                    }
                }
            }
        });
    }

    /**
     * Parses without actions and forwards the record to onRemoved on the same worker thread, after
     * any posts queued earlier. It has no catch here, so the executor thread handles any exception
     * thrown by onRemoved.
     */
    public static void removeNotification(final Object sbnObject) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
            	
                if (Build.VERSION.SDK_INT >= 18) {
                    MyNotification n = parseNotification(sbnObject, false);

                    if (n != null)
                        NotificationDispatcher.getInstance().onRemoved(n);
                }
            }
        });

    }
}
