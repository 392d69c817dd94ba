/*
 * Passes magnetic field readings from the device's first listed magnetic sensor to
 * RaonSensor.OnMagneticEvent, at most once per mDelay ms, between start() and stop(). Without a
 * magnetic sensor start() returns false and mStarted stays false.
 */
package com.belralor.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

public class SensorMagneticListener implements SensorEventListener {
	private SensorManager mSensorMgr;
	private List<Sensor> mSensors;
	private Sensor mSensor = null;
	private Boolean mStarted = false;
	
	private int mType = 0;
	/**
	 * Throttle for onSensorChanged in ms; events that arrive within this gap of the last handled
	 * one are dropped, while registration uses SENSOR_DELAY_GAME regardless.
	 */
	private int mDelay = 100;
	
	private static final int FORCE_THRESHOLD = 900; 
	private int mLastForce = 0;
	private long mLastUpdate = -1;
	private long mCurrentTime = -1; 
	
	private float mCurrent_x, mCurrent_y, mCurrent_z; 
	private float mLast_x, mLast_y, mLast_z; 
	
	private Context mContext = null;
	private RaonSensor mRaonSensor = null;
	
	private final int DATA_X = SensorManager.DATA_X;
	private final int DATA_Y = SensorManager.DATA_Y;
	private final int DATA_Z = SensorManager.DATA_Z;
		
	public SensorMagneticListener(Context _contex, RaonSensor _RaonSensor) { 
		mSensorMgr = (SensorManager)_contex.getSystemService(Context.SENSOR_SERVICE);
		mSensors = mSensorMgr.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
		mContext = _contex;
		mRaonSensor = _RaonSensor;		
		
		if(mSensors.size() > 0) {
			mSensor = mSensors.get(0);
		}
	}

	public void SetSensorDelay(int _nDelay) {
		mDelay = _nDelay;
	}
	
	public void SetSensorType(int _nType) {
		mType = _nType;
	}
	
	public Boolean isStart() {
		return mStarted;
	}
	
	/**
	 * Returns the registration result, so false means there is no magnetic sensor or the
	 * SensorManager refused the listener.
	 */
	public Boolean start() { // we are going to use the sensor (for example)
		if(mSensor != null) {
			mStarted = mSensorMgr.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
		}		
		return mStarted;
	}
	
	/**
	 * Unregisters this listener from every sensor it was registered for and clears the flag,
	 * whether or not start() succeeded.
	 */
	public void stop() { // make sure to turn our sensor off when we are done
		mSensorMgr.unregisterListener(this);
		mStarted = false;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if( mRaonSensor == null ) {
			return;
		}
		
		// only magnetic field events with three values
		if ((event.sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD) || (event.values.length < 3))
			return;

		// only allow one update every mDelay ms.
		mCurrentTime = System.currentTimeMillis();
		// mLastUpdate starts at -1, so the first event always passes; with mDelay 100, an event 80
		// ms after the last handled one is skipped.
		if ((mCurrentTime - mLastUpdate) > mDelay) {
			long diffTime = (mCurrentTime - mLastUpdate);
			mLastUpdate = mCurrentTime;

			mCurrent_x = event.values[DATA_X]; 
			mCurrent_y = event.values[DATA_Y];
			mCurrent_z = event.values[DATA_Z];

			mRaonSensor.OnMagneticEvent(mCurrent_x, mCurrent_y, mCurrent_z);
		}
	}
}
