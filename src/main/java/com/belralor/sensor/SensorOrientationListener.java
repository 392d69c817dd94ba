/*
 * Maps orientation sensor angles to direction flags and reports them to a RaonSensor. Each event,
 * throttled to one per mDelay ms, is classified by mType. The single-way modes place the roll
 * (values[2]), the pitch (values[1]) or both into left/right, up/down or center bands built from
 * mMin, mMax and mCenter. They call OnGravitySingleWayEvent only when the resulting flags differ
 * from the last ones sent. TYPE_ORIEN_XYZ_WAY passes on the raw three angles every time.
 * SetSensorType and SetSensorMinMaxCenter change fields that are read on every event.
 */
package com.belralor.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

public class SensorOrientationListener implements SensorEventListener {
	private SensorManager mSensorMgr;
	private List<Sensor> mSensors;
	private Sensor mSensor = null;
	private Boolean mStarted = false;
	
	private int mType = TYPE_ORIEN_X_SINGLE_WAY;
	private int mDelay = 100;
	/**
	 * Band limits in degrees: a reading whose absolute value is from mMin to mMax counts as
	 * tilted, and one within ±mCenter counts as centered. Readings in between, or beyond mMax,
	 * give no direction (0).
	 */
	private int mMin = 11;
	private int mMax = 50;
	private int mCenter = 9;
	
	public static final int TYPE_ORIEN_X_SINGLE_WAY		= 0;
	public static final int TYPE_ORIEN_Y_SINGLE_WAY		= 1;
	public static final int TYPE_ORIEN_XY_SINGLE_WAY	= 2;
	public static final int TYPE_ORIEN_XYZ_WAY			= 3;
	
	/**
	 * Bit flags, so the XY mode can combine one horizontal and one vertical direction in a single
	 * value.
	 */
	public static final int GRAVITY_NONE		= 0;
	public static final int GRAVITY_LEFT		= 1;
	public static final int GRAVITY_RIGHT		= 2;
	public static final int GRAVITY_UP			= 4;
	public static final int GRAVITY_DOWN		= 8;
	public static final int GRAVITY_CENTER		= 16;
	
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
	
	public SensorOrientationListener(Context _contex, RaonSensor _SensorEvent) { 
		mSensorMgr = (SensorManager)_contex.getSystemService(Context.SENSOR_SERVICE);
		mSensors = mSensorMgr.getSensorList(Sensor.TYPE_ORIENTATION);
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
	
	public void SetSensorMinMaxCenter(int _nMinGap, int _nMaxGap, int _nCenterGap) {
		// Keeps the center band inside the tilt band: with (10, 40, 15) the center becomes 9,
		// while a center equal to the minimum is kept as given.
		if( _nCenterGap > _nMinGap ) {
			mCenter = _nMinGap - 1;
		}
		else {
			mCenter = _nCenterGap;
		}
		mMin = _nMinGap;
		mMax = _nMaxGap;
	}
	
	public Boolean isStart() {
		return mStarted;
	}
	
	public Boolean start() { // we are going to use the sensor (for example)
		if( mSensor != null ) {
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
		
		// only orientation events with three values
		if ((event.sensor.getType() != Sensor.TYPE_ORIENTATION) || (event.values.length < 3))
			return;

		// only allow one update every mDelay ms.
		mCurrentTime = System.currentTimeMillis();
		// The throttle applies before the mode dispatch, so every mode sees at most one event per
		// mDelay ms.
		if ((mCurrentTime - mLastUpdate) > mDelay) {
			long diffTime = (mCurrentTime - mLastUpdate);
			mLastUpdate = mCurrentTime;

			mCurrent_x = event.values[DATA_X]; 
			mCurrent_y = event.values[DATA_Y];
			mCurrent_z = event.values[DATA_Z];
			
			int nCurrentForce = 0;
			switch(mType) {
			
			case TYPE_ORIEN_X_SINGLE_WAY:
			{
				// With the defaults 11/50/9: roll -30 gives GRAVITY_RIGHT, 30 gives GRAVITY_LEFT,
				// 5 gives GRAVITY_CENTER, and 10 or 60 leaves 0.
				if( mCurrent_z <= (-mMin) && mCurrent_z >= -(mMax) ) {
					nCurrentForce = GRAVITY_RIGHT;
				}
				else if( mCurrent_z <= mMax && mCurrent_z >= mMin ) {
					nCurrentForce = GRAVITY_LEFT;
				}
				else if( mCurrent_z <= mCenter && mCurrent_z >= -mCenter ) {
					nCurrentForce = GRAVITY_CENTER;
				}
				
				// Only transitions are reported; mLastForce starts at 0, so a first reading
				// outside every band sends nothing.
				if( nCurrentForce != mLastForce ) {
					mLast_x = mCurrent_x;
					mLast_y = mCurrent_y;
					mLast_z = mCurrent_z;
					
					String strLog = "Orientation => ";
					strLog += "\nmLastForce : " + mLastForce;
					strLog += "\nnCurrentForce : " + nCurrentForce;					
					strLog += "\n";
											
					mLastForce = nCurrentForce;
					mRaonSensor.OnGravitySingleWayEvent(mLastForce);
				}
			}
			break;
		
			case TYPE_ORIEN_Y_SINGLE_WAY:
			{
				// With the defaults, pitch -30 gives GRAVITY_DOWN and 30 gives GRAVITY_UP; the
				// same band rules as the roll mode apply.
				if( mCurrent_y <= (-mMin) && mCurrent_y >= -(mMax) ) {
					nCurrentForce = GRAVITY_DOWN;
				}
				else if( mCurrent_y <= mMax && mCurrent_y >= mMin ) {
					nCurrentForce = GRAVITY_UP;
				}
				else if( mCurrent_y <= mCenter && mCurrent_y >= -mCenter ) {
					nCurrentForce = GRAVITY_CENTER;
				}
				
				if( nCurrentForce != mLastForce ) {
					mLast_x = mCurrent_x;
					mLast_y = mCurrent_y;
					mLast_z = mCurrent_z;
					
					String strLog = "Orientation => ";
					strLog += "\nmLastForce : " + mLastForce;
					strLog += "\nnCurrentForce : " + nCurrentForce;
					strLog += "\n";
											
					mLastForce = nCurrentForce;
					mRaonSensor.OnGravitySingleWayEvent(mLastForce);
				}
			}
			break;
			
			case TYPE_ORIEN_XY_SINGLE_WAY:
			{
				if( mCurrent_z <= (-mMin) && mCurrent_z >= -(mMax) ) {
					nCurrentForce = GRAVITY_RIGHT;
				}
				else if( mCurrent_z <= mMax && mCurrent_z >= mMin ) {
					nCurrentForce = GRAVITY_LEFT;
				}
				else if( mCurrent_z <= mCenter && mCurrent_z >= -mCenter ) {
					nCurrentForce = GRAVITY_CENTER;
				}
				
				// The pitch flag is or-ed onto the roll flag: roll 20 with pitch -20 yields
				// LEFT|DOWN = 9, while both centered yields 16 alone because the bits overlap.
				if( mCurrent_y <= (-mMin) && mCurrent_y >= -(mMax) ) {
					nCurrentForce |= GRAVITY_DOWN;
				}
				else if( mCurrent_y <= mMax && mCurrent_y >= mMin ) {
					nCurrentForce |= GRAVITY_UP;
				}
				else if( mCurrent_y <= mCenter && mCurrent_y >= -mCenter ) {
					nCurrentForce |= GRAVITY_CENTER;
				}
				
				if( nCurrentForce != mLastForce ) {
					mLast_x = mCurrent_x;
					mLast_y = mCurrent_y;
					mLast_z = mCurrent_z;
					
					String strLog = "Orientation => ";
					strLog += "\nmLastForce : " + mLastForce;
					strLog += "\nnCurrentForce : " + nCurrentForce;
					strLog += "\n";
											
					mLastForce = nCurrentForce;
					mRaonSensor.OnGravitySingleWayEvent(mLastForce);
				}
			}
			break;
			
			// Raw angles go out on every throttled event, with no band test or change check.
			case TYPE_ORIEN_XYZ_WAY: {
				mRaonSensor.OnOrientationEvent(mCurrent_x, mCurrent_y, mCurrent_z);
			}
			break;
			
			default:
				break;
			}
		}
	}

}
