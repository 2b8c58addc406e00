/*
 * Integrates gyroscope angular rates into three accumulated angles and reports them to one
 * listener. startListening registers for UI-rate events, and onSensorChanged filters them.
 * updateOrientation computes the time step in the sensor callback and then posts the accumulation
 * to the Handler's thread, where the listener is called. After stopListening, queued updates still
 * add to the angles but report nothing.
 */
package com.evdadex.common;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

public class Gyroscope implements SensorEventListener{
	
	private final SensorManager mSensorManager;

	private final Sensor mGyroSensor;

	/**
	 * Converts event timestamps from nanoseconds to seconds.
	 */
	private static final float NS2S = 1.0f / 1000000000.0f;
	/**
	 * Serves both as the fallback time step in seconds and as the dead-zone threshold for rates.
	 */
	private static final float MIN_TIME_STEP = .025f;
	/**
	 * The same array is handed to the listener on every update; each angle is kept within plus or
	 * minus pi.
	 */
	private float[] mRotation = { 0f, 0f, 0f };

	private Listener mListener;

	private long mLastStamp = 0;
	
	private int mLastAccuracy;

	/**
	 * Bound to the looper of the constructing thread, so accumulation and callbacks run there.
	 */
	private Handler handler = new Handler();
	
	public interface Listener {
		void onRotationChanged(float[] rotation);
	}

	public Gyroscope(SensorManager sensorManager) {
		mSensorManager = sensorManager;
		mGyroSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
	}

	public void startListening(Listener _listener) {
		// Calling again with the same listener does nothing; a different one replaces it and
		// registration is requested again.
		if (mListener == _listener) {
			return;
		}
		mListener = _listener;
		// Without a gyroscope the listener is stored but never called.
		if (mGyroSensor == null) {
			return;
		}

		mSensorManager.registerListener(this, mGyroSensor,
				SensorManager.SENSOR_DELAY_UI);
	}

	public void stopListening() {
		mSensorManager.unregisterListener(this);
		mListener = null;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		if (mLastAccuracy != accuracy) {
			mLastAccuracy = accuracy;
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (mListener == null) {
			return;
		}
		// The field starts at 0, the value of SENSOR_STATUS_UNRELIABLE, so events are ignored
		// until an accuracy callback reports another status.
		if (mLastAccuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
			return;
		}
		if (event.sensor == mGyroSensor) {
			updateOrientation(event.values, event.timestamp);
		}

	}

	private void updateOrientation(final float[] rotationVector, final long timestamp) {

		float timeBase = (timestamp - mLastStamp) * NS2S;
		// Gaps over one second, including the first event while mLastStamp is 0, use 0.025 s
		// instead.
		final float timeStep = timeBase > 1 ? MIN_TIME_STEP : timeBase;
		mLastStamp = timestamp;
		
		handler.post(new Runnable()
		{

			@Override
			public void run() {
				try{
					for (int index = 0; index < mRotation.length; ++index) {
						float currect = rotationVector[index];
						
						// Rates under 0.025 rad/s count as zero, so small readings are not
						// accumulated.
						if(Math.abs(currect) < MIN_TIME_STEP){
							currect = 0;
						}
						
						// A rate of 1.2 rad/s over 0.02 s adds 0.024 rad.
						mRotation[index] += (currect * timeStep);
						
						if (mRotation[index] > Math.PI) {
							mRotation[index] = (float) Math.PI;
						} else if (mRotation[index] < -Math.PI) {
							mRotation[index] = (float) -Math.PI;
						}
					}
					
					if (mListener != null) {
						mListener.onRotationChanged(mRotation);
					}
				}
				catch(Exception ex)
				{}
			}
		});
	}
}
