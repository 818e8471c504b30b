/*
 * Accelerometer listener for RemoteControlActivity with two modes. While active and not listening,
 * it detects shakes and reports them to AppUtils; while listening, it turns changes in the
 * device's orientation into cursor moves sent through RemoteControlController. startMonitoring and
 * startListening both register the sensor at most once through registerSensor, and
 * unregisterSensor turns both modes off and detaches the listener.
 */
package net.telrovex.activity;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import app.util.Logger;

import java.util.Date;

import net.telrovex.utils.AppUtils;

public final class MotionSensorListener implements SensorEventListener {
	/**
	 * Limit for the summed absolute change across the three axes between two readings; for
	 * example, changes of 2.0, 1.0 and 0.8 add up to 3.8, which counts as a shake.
	 */
	private static final float SHAKE_THRESHOLD = 3.5f;
	private final String logTag = MotionSensorListener.class.getName();
	private RemoteControlActivity activity;
	private SensorManager sensorManager;
	private Sensor sensor;
	private boolean registered, started, active, listening;
	private float[] lastValues, previousGravity;
	private long lastShakeTime, lastTiltTime;
	private RemoteControlController listener;

	public MotionSensorListener(RemoteControlActivity activity, RemoteControlController listener) {
		this.activity = activity;
		this.listener = listener;
	}

	private void processTilt(SensorEvent event) {
		// The values are copied because the framework may reuse the event's array.
		float[] values = event.values.clone();
		if (previousGravity != null) {
			long now = new Date().getTime();
			float prev = (float) Math.sqrt(previousGravity[0] * previousGravity[0] + previousGravity[1] * previousGravity[1]
					+ previousGravity[2] * previousGravity[2]);
			float curr = (float) Math.sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2]);

			// Change of the normalized acceleration vector since the previous event
			double diffX = ((values[0] / curr) - (previousGravity[0] / prev));
			double diffY = ((values[1] / curr) - (previousGravity[1] / prev));
			double diffZ = ((values[2] / curr) - (previousGravity[2] / prev));

			// Normalized changes are scaled by 100 and sent only when either axis exceeds 2. For
			// example, diffX 0.035 gives x 3.5, which is sent as 3 after truncation; diffZ is only
			// logged.
			double x = diffX * 100;
			double y = diffY * 100;

			if ((Math.abs(x) > 2) || (Math.abs(y) > 2)) {
				Logger.logDebug(logTag, "", "diffX=" + diffX + ", diffY=" + diffY + ", diffZ=" + diffZ);
				Logger.logDebug(logTag, "", "x=" + x + ", y=" + y);
				listener.sendTextWithCursor("-1", (int) x, (int) y);
			}
			lastTiltTime = now;
		}
		// The first event only stores a baseline, and every later event compares against the
		// reading just before it.
		previousGravity = values;
	}

	private void detectShake(SensorEvent event) {
		Date now = new Date();
		long timestamp = event.timestamp;
		boolean shake = false;
		float delta = 0;
		// Events more than 2 seconds older than the current elapsed-realtime clock are ignored.
		if ((SystemClock.elapsedRealtimeNanos() - timestamp) > 2000000000L)
			return;
		if (!AppUtils.isShakeBlocked(activity)) {
			// At most one shake is reported every 6 seconds; after a shake the baseline is
			// cleared, so the next event starts a new comparison.
			if ((now.getTime() - lastShakeTime) > 6000) {
				float[] values = event.values.clone();
				if (lastValues != null) {
					for (int i = 0; i < values.length; i++) {
						delta += Math.abs(lastValues[i] - values[i]);
					}
					if (delta > SHAKE_THRESHOLD) {
						shake = true;
					}
				}
				if (shake) {
					lastShakeTime = now.getTime();
					lastValues = null;
					AppUtils.onShakeDetected(activity.getApplicationContext());
				} else if ((delta == 0) || (lastValues == null)) {
					lastValues = values.clone();
				}
			}
		} else {
			// While shakes are blocked, the timer is reset, so the 6-second wait starts again once
			// blocking ends.
			lastShakeTime = now.getTime();
			lastValues = null;
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	public void onSensorChanged(SensorEvent sensorEvent) {
		if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Shake detection is suppressed while tilt listening is on.
			if (active && !listening)
				detectShake(sensorEvent);
			if (listening)
				processTilt(sensorEvent);
		}

	}

	private synchronized void registerSensor() {
		if (!registered) {
			registered = true;
			sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	private void beginMonitoring() {
		active = true;
		registerSensor();
		// Setting the time at start means no shake is reported during the first 6 seconds of
		// monitoring.
		lastShakeTime = new Date().getTime();
	}

	void unregisterSensor() {
		try {
			active = false;
			listening = false;
			sensorManager.unregisterListener(this);
		} catch (Throwable e) {
		}
	}

	@Override
	protected void finalize() throws Throwable {
		unregisterSensor();
		super.finalize();
	}

	public synchronized void startMonitoring() {
		// The started flag makes repeated calls start monitoring only once.
		if (!started) {
			started = true;
			beginMonitoring();
		}
	}

	boolean isListening() {
		return listening;
	}

	synchronized void startListening() {
		if (!listening) {
			registerSensor();
			lastTiltTime = new Date().getTime() - 1000;
			listening = true;
		}
	}

	synchronized void stopListening() {
		if (listening) {
			listening = false;
		}
	}

}
