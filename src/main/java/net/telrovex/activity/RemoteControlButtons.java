/*
 * Wires the remote-control screen's buttons to behaviour. After setup runs, each command button
 * vibrates briefly and passes a fixed string to the RemoteControlController, and two toggle
 * buttons swap between the numeric pad and the arrow pad. The power-actions panel is shown or
 * hidden by togglePowerActions, and arePowerAndRemoteVisible reports whether that panel and the
 * remote controls are both visible; both methods are package-private so same-package code can call
 * them. No state is kept in fields beyond the two references; all visibility state lives in the
 * views themselves.
 */
package net.telrovex.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import app.ui.ResourceUtils;
import net.telrovex.utils.AppUtils;

public final class RemoteControlButtons {

	/**
	 * Used both to look up every view by name and as the context passed to AppUtils.vibrate.
	 */
	private RemoteControlActivity activity;
	/**
	 * Receives each command string; nothing here checks whether sending succeeds.
	 */
	private RemoteControlController sender;

	/**
	 * Only stores the references, so no view is touched until setup is called.
	 */
	public RemoteControlButtons(RemoteControlActivity activity, RemoteControlController sender) {
		this.activity = activity;
		this.sender = sender;
	}

	/**
	 * Must run after the activity's layout holding these views is set. Otherwise findViewById
	 * returns null and the first setOnClickListener call throws NullPointerException.
	 */
	public void setup() {
		bindButtons();
	}

	// Each button gives a short haptic feedback and sends its command code to the remote side.
	private void bindButtons() {
		// These four views are held in final locals so the anonymous listeners below can reach
		// them without extra fields.
		final ViewGroup numericPadContainer = (ViewGroup) activity.findViewById(ResourceUtils.getViewId("numericPadContainer", activity));
		final ViewGroup arrowsPadContainer = (ViewGroup) activity.findViewById(ResourceUtils.getViewId("arrowsPadContainer", activity));
		final ImageButton numericPadButton = (ImageButton) activity.findViewById(ResourceUtils.getViewId("numericPad", activity));
		final ImageButton arrowsPadButton = (ImageButton) activity.findViewById(ResourceUtils.getViewId("arrowsPad", activity));
		// Shows the numeric pad and hides its own button in favour of the arrows button, so
		// exactly one of the two toggle buttons is visible after either is pressed. INVISIBLE
		// keeps each view's layout space, so swapping pads does not shift the surrounding layout.
		numericPadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				arrowsPadContainer.setVisibility(View.INVISIBLE);
				numericPadContainer.setVisibility(View.VISIBLE);
				numericPadButton.setVisibility(View.INVISIBLE);
				arrowsPadButton.setVisibility(View.VISIBLE);
			}
		});
		// Mirror of the listener above: it shows the arrow pad and brings back the numeric-pad
		// button.
		arrowsPadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				numericPadContainer.setVisibility(View.INVISIBLE);
				arrowsPadContainer.setVisibility(View.VISIBLE);
				arrowsPadButton.setVisibility(View.INVISIBLE);
				numericPadButton.setVisibility(View.VISIBLE);				
			}
		});
		((ImageButton) activity.findViewById(ResourceUtils.getViewId("volumeUp", activity))).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AppUtils.vibrate(20, activity);
				sender.sendText("-25");
			}
		});
		((ImageButton) activity.findViewById(ResourceUtils.getViewId("powerStandby", activity))).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AppUtils.vibrate(20, activity);
				sender.sendText("-20");
			}
		});
		((ImageButton) activity.findViewById(ResourceUtils.getViewId("powerMore", activity))).setOnClickListener(new View.OnClickListener() {
			// Unlike the command buttons, this neither vibrates nor sends anything; it only flips
			// the power panel and ignores the returned flag.
			public void onClick(View view) {
				togglePowerActions();
			}
		});
		// Tapping the panel's own container also toggles it, so a tap on its background while it
		// is shown hides it again. No cast is made here, so any view type works.
		activity.findViewById(ResourceUtils.getViewId("powerActionsContainer", activity)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				togglePowerActions();
			}
		});
		((ImageButton) activity.findViewById(ResourceUtils.getViewId("powerShutdown", activity))).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AppUtils.vibrate(20, activity);
				sender.sendText("-21");
			}
		});
		((ImageButton) activity.findViewById(ResourceUtils.getViewId("powerHibernate", activity))).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AppUtils.vibrate(20, activity);
				sender.sendText("-22");
			}
		});
		((ImageButton) activity.findViewById(ResourceUtils.getViewId("powerRestart", activity))).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AppUtils.vibrate(20, activity);
				sender.sendText("-23");
			}
		});
		((ImageButton) activity.findViewById(ResourceUtils.getViewId("screenLock", activity))).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AppUtils.vibrate(20, activity);
				sender.sendText("-24");
			}
		});
		((ImageButton) activity.findViewById(ResourceUtils.getViewId("volumeDown", activity))).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AppUtils.vibrate(20, activity);
				sender.sendText("-26");
			}
		});
		((ImageButton) activity.findViewById(ResourceUtils.getViewId("volumeMute", activity))).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AppUtils.vibrate(20, activity);
				sender.sendText("-27");
			}
		});
		((ImageButton) activity.findViewById(ResourceUtils.getViewId("key0", activity))).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AppUtils.vibrate(20, activity);
				sender.sendText("-30");
			}
		});
		((ImageButton) activity.findViewById(ResourceUtils.getViewId("key1", activity))).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AppUtils.vibrate(20, activity);
				sender.sendText("-31");
			}
		});
		((ImageButton) activity.findViewById(ResourceUtils.getViewId("key2", activity))).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AppUtils.vibrate(20, activity);
				sender.sendText("-32");
			}
		});
		((ImageButton) activity.findViewById(ResourceUtils.getViewId("key3", activity))).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AppUtils.vibrate(20, activity);
				sender.sendText("-33");
			}
		});
		((ImageButton) activity.findViewById(ResourceUtils.getViewId("key4", activity))).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AppUtils.vibrate(20, activity);
				sender.sendText("-34");
			}
		});
		((ImageButton) activity.findViewById(ResourceUtils.getViewId("key5", activity))).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AppUtils.vibrate(20, activity);
				sender.sendText("-35");
			}
		});
		((ImageButton) activity.findViewById(ResourceUtils.getViewId("key6", activity))).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AppUtils.vibrate(20, activity);
				sender.sendText("-36");
			}
		});
		((ImageButton) activity.findViewById(ResourceUtils.getViewId("key7", activity))).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AppUtils.vibrate(20, activity);
				sender.sendText("-37");
			}
		});
		((ImageButton) activity.findViewById(ResourceUtils.getViewId("key8", activity))).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AppUtils.vibrate(20, activity);
				sender.sendText("-38");
			}
		});
		((ImageButton) activity.findViewById(ResourceUtils.getViewId("key9", activity))).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AppUtils.vibrate(20, activity);
				sender.sendText("-39");
			}
		});
		((ImageButton) activity.findViewById(ResourceUtils.getViewId("keyReturn", activity))).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AppUtils.vibrate(20, activity);
				sender.sendText("-10");
			}
		});
		((ImageButton) activity.findViewById(ResourceUtils.getViewId("channelUp", activity))).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AppUtils.vibrate(20, activity);
				sender.sendText("-40");
			}
		});
		((ImageButton) activity.findViewById(ResourceUtils.getViewId("channelDown", activity))).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AppUtils.vibrate(20, activity);
				sender.sendText("-41");
			}
		});
		((ImageButton) activity.findViewById(ResourceUtils.getViewId("previousPage", activity))).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AppUtils.vibrate(20, activity);
				sender.sendText("-42");
			}
		});
		((ImageButton) activity.findViewById(ResourceUtils.getViewId("exit", activity))).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AppUtils.vibrate(20, activity);
				sender.sendText("-43");
			}
		});
		((ImageButton) activity.findViewById(ResourceUtils.getViewId("up", activity))).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AppUtils.vibrate(20, activity);
				sender.sendText("-44");
			}
		});
		((ImageButton) activity.findViewById(ResourceUtils.getViewId("down", activity))).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AppUtils.vibrate(20, activity);
				sender.sendText("-45");
			}
		});
		((ImageButton) activity.findViewById(ResourceUtils.getViewId("left", activity))).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AppUtils.vibrate(20, activity);
				sender.sendText("-46");
			}
		});
		((ImageButton) activity.findViewById(ResourceUtils.getViewId("right", activity))).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AppUtils.vibrate(20, activity);
				sender.sendText("-47");
			}
		});
		// Looked up as a plain View with no ImageButton cast, so the layout may use any clickable
		// view type for this id.
		activity.findViewById(ResourceUtils.getViewId("ok", activity)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AppUtils.vibrate(20, activity);
				sender.sendText("-48");
			}
		});
		// playPause, play and pause are optional: each is null-checked, so a layout may leave any
		// of them out. Those with no matching view are simply not bound.
		ImageButton button = (ImageButton) activity.findViewById(ResourceUtils.getViewId("playPause", activity));
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					AppUtils.vibrate(20, activity);
					sender.sendText("-53");
				}
			});
		}
		// The same local is reused. Each listener is already attached before the reassignment, so
		// the earlier binding is kept.
		button = (ImageButton) activity.findViewById(ResourceUtils.getViewId("play", activity));
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					AppUtils.vibrate(20, activity);
					sender.sendText("-54");
				}
			});
		}
		button = (ImageButton) activity.findViewById(ResourceUtils.getViewId("pause", activity));
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					AppUtils.vibrate(20, activity);
					sender.sendText("-55");
				}
			});
		}
		((ImageButton) activity.findViewById(ResourceUtils.getViewId("stop", activity))).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AppUtils.vibrate(20, activity);
				sender.sendText("-56");
			}
		});
		((ImageButton) activity.findViewById(ResourceUtils.getViewId("info", activity))).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AppUtils.vibrate(20, activity);
				sender.sendText("-57");
			}
		});
		((ImageButton) activity.findViewById(ResourceUtils.getViewId("previousTrack", activity))).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AppUtils.vibrate(20, activity);
				sender.sendText("-52");
			}
		});
		((ImageButton) activity.findViewById(ResourceUtils.getViewId("nextTrack", activity))).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AppUtils.vibrate(20, activity);
				sender.sendText("-51");
			}
		});
	}

	/**
	 * Both lookups happen on every call. A layout without either container makes the getVisibility
	 * call throw NullPointerException.
	 */
	boolean arePowerAndRemoteVisible() {
		View powerActionsView = activity.findViewById(ResourceUtils.getViewId("powerActionsContainer", activity));
		View remoteControlsView = activity.findViewById(ResourceUtils.getViewId("remoteControlsContainer", activity));
		// Only VISIBLE counts. INVISIBLE or GONE on either container makes the result false.
		return powerActionsView.getVisibility() == View.VISIBLE 
				&& remoteControlsView.getVisibility() == View.VISIBLE;
	}

	// Returns true when the power actions were visible and have been hidden.
	boolean togglePowerActions() {
		// The panel is looked up fresh each time rather than cached, so this always reflects the
		// current layout.
		View powerActionsView = activity.findViewById(ResourceUtils.getViewId("powerActionsContainer", activity));
		boolean powerActionsVisible = powerActionsView.getVisibility() == View.VISIBLE;
		// Any state other than VISIBLE, whether INVISIBLE or GONE, is treated as hidden and
		// becomes VISIBLE. Hiding uses GONE, so the closed panel takes no layout space.
		if (powerActionsVisible) {
			powerActionsView.setVisibility(View.GONE);
		} else {
			powerActionsView.setVisibility(View.VISIBLE);
		}
		// Returns the state before the flip. If the panel was VISIBLE, it becomes GONE and true is
		// returned; if it was GONE, it becomes VISIBLE and false is returned.
		return powerActionsVisible;
	}
}
