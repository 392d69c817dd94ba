/*
 * Turns accelerometer readings into callbacks on a RaonSensor. After start() registers the
 * listener, onSensorChanged drops events that arrive within mDelay ms of the last one it handled.
 * Depending on mType, it either reports a shake when the summed change of the three axes is fast
 * enough or passes on the raw x, y, z values. The sensor used is the first accelerometer the
 * SensorManager lists; with none, start() returns false and no callbacks happen.
 */
package com.belralor.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

public class SensorAccelerometerListener implements SensorEventListener {
	private SensorManager mSensorMgr;
	private List<Sensor> mSensors;
	private Sensor mSensor = null;
	private Boolean mStarted = false; 
	
	/**
	 * Chooses the callback onSensorChanged makes: TYPE_ACCEL_SHAKE calls OnShakeEvent,
	 * TYPE_ACCEL_XYZ_WAY calls OnAccelerometerEvent, and any other value makes the listener
	 * silent.
	 */
	private int mType = TYPE_ACCEL_SHAKE;
	/**
	 * Minimum gap in ms between handled events; registration itself always uses SENSOR_DELAY_GAME,
	 * so SetSensorDelay only changes this throttle.
	 */
	private int mDelay = 100;
	
	public static final int TYPE_ACCEL_SHAKE = 0;
	public static final int TYPE_ACCEL_XYZ_WAY = 1;
	
	private static final int FORCE_THRESHOLD = 900; 
	private long mLastUpdate = -1;
	private long mCurrentTime = -1;
	private float mCurrentForce;
	
	private float mCurrent_x, mCurrent_y, mCurrent_z; 
	private float mLast_x, mLast_y, mLast_z; 
	
	private Context mContext = null;
	private RaonSensor mRaonSensor = null;
	
	private final int DATA_X = SensorManager.DATA_X;
	private final int DATA_Y = SensorManager.DATA_Y;
	private final int DATA_Z = SensorManager.DATA_Z;
	
	
	
	public SensorAccelerometerListener(Context _contex, RaonSensor _SensorEvent) { 
		mSensorMgr = (SensorManager)_contex.getSystemService(Context.SENSOR_SERVICE);
		mSensors = mSensorMgr.getSensorList(Sensor.TYPE_ACCELEROMETER);
		mContext = _contex;
		mRaonSensor = _SensorEvent;		
		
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
	
	public Boolean start() { // we are going to use the sensor (for example)
		if(mSensor != null) {
			mStarted = mSensorMgr.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
		}
		return mStarted;		
	}
	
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
		
		// only accelerometer events with three values
		if ((event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) || (event.values.length < 3))
			return;

		// only allow one update every mDelay ms.
		mCurrentTime = System.currentTimeMillis();
		if ((mCurrentTime - mLastUpdate) > mDelay) {
			long diffTime = (mCurrentTime - mLastUpdate);
			mLastUpdate = mCurrentTime;

			mCurrent_x = event.values[DATA_X]; 
			mCurrent_y = event.values[DATA_Y];
			mCurrent_z = event.values[DATA_Z];

			switch(mType) {
			case TYPE_ACCEL_SHAKE:
			{
				// Force is the change in x+y+z divided by the elapsed ms and scaled by 10000: a
				// change of 13.5 over 150 ms gives 900, the threshold, so only a faster change
				// fires. On the first event mLastUpdate is -1, so diffTime is the whole clock
				// value and the force stays near zero.
				mCurrentForce = Math.abs(mCurrent_x + mCurrent_y + mCurrent_z - mLast_x - mLast_y - mLast_z) / diffTime * 10000;
				if (mCurrentForce > FORCE_THRESHOLD) {
					mRaonSensor.OnShakeEvent();
				}
				mLast_x = mCurrent_x;
				mLast_y = mCurrent_y;
				mLast_z = mCurrent_z;
			}
			break;
			
			case TYPE_ACCEL_XYZ_WAY:
			{
				mRaonSensor.OnAccelerometerEvent(mCurrent_x, mCurrent_y, mCurrent_z);
			}
			break;
			
			default:
				break;
			}
		}
	}

}
