/*
 * Gets the device location from the GPS and network providers and announces each fix as a
 * TYPE_GPS_* kind code, either to a RaonSensor callback or, when built with a Handler, as an empty
 * message on that Handler. initialize() seeds mLastLocation from the best enabled provider's last
 * known fix. When that cached fix exists, start() requests updates and also posts delayed reports
 * through CustomGpsHandler, so a caller hears about it before any new fix arrives. Consumers then
 * read getLastLocation() or getLastLocationAddress(). In one-shot mode the first report stops
 * everything.
 */
package com.belralor.sensor;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class SensorGpsLocationListener implements LocationListener {

	///////////////////////////////////////////////////////////
	// Data struct Definition
	///////////////////////////////////////////////////////////
	
	public static final int TYPE_GPS_LAT_LONG	= 0;
	public static final int TYPE_GPS_ADDRESS	= 1;
	public static final int TYPE_GPS_TIME		= 2;
	public static final int TYPE_GPS_AT			= 3;
	public static final int TYPE_GPS_SPEED		= 4;
		
	public static final int TYPE_GPS_ATS		= 7;
	public static final int TYPE_GPS_COMPASS	= 8;
	public static final int TYPE_GPS_TOTAL		= 15;
	
	private final String TAG = SensorGpsLocationListener.class.getSimpleName();
	private LocationManager mLocationMgr;	
	private Context mContext = null;
	private RaonSensor mRaonSensor = null;
	private Handler mSendHandler = null;
    private Criteria mCriteria;
    
    private Boolean mIsOnlyCurrentLocation = false;
    private Location mLastLocation = null;
    private Boolean mStarted = false;    
    private long mUpdateTimeMsec = 1000;
    
    private CustomGpsHandler mGpsHandler = null;
	
	
	/**
	 * Handler-based construction: mRaonSensor stays null, so every report becomes an empty message
	 * on _sendHandler whose what is the kind code.
	 */
	public SensorGpsLocationListener(Context _contex, Handler _sendHandler, Boolean _isOnlyCurrentLocation) {
		mContext = _contex;
		mSendHandler = _sendHandler;		
		mIsOnlyCurrentLocation = _isOnlyCurrentLocation;
		initialize();
	}
	
	public SensorGpsLocationListener(Context _contex, RaonSensor _SensorEvent, Boolean _isOnlyCurrentLocation) {
		mContext = _contex;
		mRaonSensor = _SensorEvent;	
		mIsOnlyCurrentLocation = _isOnlyCurrentLocation;
		initialize();
	}
	
	public void initialize() {
		mLocationMgr = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		// 전력사용과 정확성 조건을 만든다.
         mCriteria = new Criteria();
         // These criteria only choose which provider's cached fix seeds mLastLocation; start()
         // requests GPS and network updates directly.
         mCriteria.setAccuracy(Criteria.ACCURACY_FINE);
         mCriteria.setPowerRequirement(Criteria.POWER_LOW);          
         mCriteria.setAltitudeRequired(false);
         mCriteria.setBearingRequired(false);
         mCriteria.setSpeedRequired(false);
         mCriteria.setCostAllowed(true);
         
         String bestProvider = mLocationMgr.getBestProvider(mCriteria, true);
         if( bestProvider != null ) {
        	 Location l = mLocationMgr.getLastKnownLocation(bestProvider);        	 
        	 if( l != null ) {
        		 mLastLocation = new Location(l); 
        	 }
         }        
     }
	
	public void SetSensorDelay(int _nDelay) {
		mUpdateTimeMsec = _nDelay;
	}
		
	public Boolean isStart() {
		return mStarted;
	}
	
	public void start() { // we are going to use the sensor (for example)
		try {
			if( mLocationMgr != null ) {
				mStarted = true;
				mGpsHandler = new CustomGpsHandler();
				
				// One-shot mode asks for updates with no minimum interval, overriding
				// SetSensorDelay, and schedules a TYPE_GPS_LAT_LONG report of the cached fix after
				// 1000 ms.
				if( mIsOnlyCurrentLocation == true ) {
					mUpdateTimeMsec = 0;
					if( mLastLocation != null ) { 
						// Stop auto message
						mGpsHandler.sendEmptyMessageDelayed(TYPE_GPS_LAT_LONG, 1000);
					}
				}
				
				// Both providers feed this same listener with a minimum distance of 0, so
				// whichever produces a fix first triggers onLocationChanged.
				mLocationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, mUpdateTimeMsec, 0, this);
				mLocationMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, mUpdateTimeMsec, 0, this);
				
				// In one-shot mode whichever delayed message the handler processes first calls
				// stop(), and that removes the other one, so normally only one delayed report goes
				// out. In continuous mode the report leaves the updates running.
				if( mLastLocation != null ) { 
					// Stop auto message
					mGpsHandler.sendEmptyMessageDelayed(TYPE_GPS_ADDRESS, 100);
				}
			}
		}
		catch(Exception e) {
			// the updates could not be requested: not started
			stop();
		}
	}
	
	/**
	 * When mLocationMgr exists, mStarted is cleared first, so it is false even if a later step
	 * throws into the empty catch; pending delayed reports are removed so none arrive after
	 * stopping.
	 */
	public void stop() { // make sure to turn our sensor off when we are done
		try {
			if( mLocationMgr != null ) {
				mStarted = false;
				mGpsHandler.removeMessages(TYPE_GPS_LAT_LONG);
				mGpsHandler.removeMessages(TYPE_GPS_ADDRESS);
				mLocationMgr.removeUpdates(this);
			}
		}
		catch(Exception e) {			
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		try {
			if( location != null ) {
				// The fix is stored in mLastLocation before the report goes out, so a receiver
				// calling getLastLocation() or getLastLocationAddress() sees the new position.
				mLastLocation = new Location(location);
				if( mRaonSensor != null ){ // 싱글톤 객체 처리
					mRaonSensor.OnLocationChanged(SensorGpsLocationListener.TYPE_GPS_ADDRESS);
				}
				else { // UI Thread 처리
					mSendHandler.sendEmptyMessage(SensorGpsLocationListener.TYPE_GPS_ADDRESS);
				}
				
				if( mIsOnlyCurrentLocation == true ) {
					stop();					
				}
			}
		}
		catch(Exception e) {
		}		
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	public Location getLastLocation(){
		return mLastLocation;
	}
	
	/**
	 * Reverse-geocodes mLastLocation into at most one address and joins all its lines with no
	 * separator; returns an empty string when there is no fix, no result, or an IOException.
	 */
	public String getLastLocationAddress() {
		String strAddress = "";
		if( mLastLocation == null ) {
			return strAddress;
		}

		Geocoder coder = new Geocoder(mContext);		
		List<Address> addresses;

		try {
			addresses = coder.getFromLocation(
					mLastLocation.getLatitude(), 
					mLastLocation.getLongitude(), 
					1); // 좌표를 이용한 검색				

			Iterator<Address> iter = (addresses != null) ? addresses.iterator() : null;
			if (iter != null && iter.hasNext()) {
				Address namedLoc = iter.next();

				// getMaxAddressLineIndex() is -1 for an address with no lines, so the loop then
				// runs zero times and the result stays empty.
				for( int i=0 ; i<namedLoc.getMaxAddressLineIndex()+1 ; i++ ) {					
					strAddress += namedLoc.getAddressLine(i);
				}
				
				Log.d(TAG, "Address : " + strAddress);
			}
			else {
				Log.d(TAG, "Failed Address");
			}

		} catch (IOException e) {
			Log.d(TAG, "Failed to get address", e);
		}

		return strAddress;
	}
	
	

	/**
	 * Bound to the Looper of the thread that calls start(), so that thread needs a Looper. In
	 * one-shot mode every delivered message ends in stop().
	 */
	class CustomGpsHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// This check ignores messages still queued after stop(); msg.what is passed on
			// unchanged as the kind code.
			if( mStarted == true ) {
				if( mRaonSensor != null ){ // 싱글톤 객체 처리
					mRaonSensor.OnLocationChanged(msg.what);
				}
				else { // UI Thread 처리
					mSendHandler.sendEmptyMessage(msg.what);
				}
				
				if( mIsOnlyCurrentLocation == true ) {
					stop();
				}
			}
		}
	};
}
