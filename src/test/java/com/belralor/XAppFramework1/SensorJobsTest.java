/*
 * Checks what MainActivity's bridge tells the page from device information and from the
 * accelerometer, orientation, magnetic and GPS sources. Each sensor test adds its sensor to the
 * application's SensorManager shadow before building the page, so enabling reports 1 for a present
 * sensor and 0 otherwise. It then feeds events or fixes and compares the JavaScript call the page
 * received. Location tests grant permissions and drive LocationManager's shadow, and one swaps
 * Geocoder for OneAddressGeocoder.
 */
package com.belralor.XAppFramework1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class SensorJobsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Each test adds its sensor before building the page.
	 */
	private void addSensor(int type) {
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(type));
	}

	private void send(int type, float x, float y, float z) {
		SensorEvent event = SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(type)).setValues(new float[] { x, y, z }).build();
		// Sleeps 3 ms of real time before each event; the delay test below also waits in real
		// time, not looper time.
		WebPage.sleep(3);
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(event);
	}

	@Test
	public void deviceInfoGivesTheFieldsAndThePhoneIds() {
		WebPage page = new WebPage();
		page.bridge.GetDeviceInfoNotify();
		String js = page.js();
		// The first report comes from Robolectric's default device on Wi-Fi, with the app label
		// last.
		assertTrue(js, js.startsWith("javascript:device_info({name:'robolectric',vendor:'robolectric',osver:'15',locale:'English'"));
		assertTrue(js, js.contains(",network:'WIFI'") && js.endsWith(",appname:'XAppFramework1'})"));

		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		// With Wi-Fi off, an operator and device id set and phone state granted, network becomes
		// WCDMA, carrier is the operator string and imeimd5 is getMD5Hash of the id.
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setNetworkOperator("45005");
		shadowOf(tm).setDeviceId("123456789012345");
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		page.bridge.GetDeviceInfoNotify();
		js = page.js();
		assertTrue(js, js.contains(",network:'WCDMA',carrier:'45005',appname:'XAppFramework1',imeimd5:'"
				+ RaonSensorActivity.getMD5Hash("123456789012345") + "'})"));
	}

	@Test
	public void accelerometerReportsValuesOnceADelayAndShakesOnlyOnAStrongChange() {
		addSensor(Sensor.TYPE_ACCELEROMETER);
		WebPage page = new WebPage();
		page.bridge.SetAccelerometerSensorType(1);
		// With delay 500, a sample within 500 ms of the last reported one is dropped, so the
		// second send leaves the first values; after 510 ms of real time the same values get
		// through.
		page.bridge.SetAccelerometerSensorDelay(500);
		page.bridge.EnableNotifyAccelerometer();
		assertEquals("javascript:notify_enable(10,1)", page.js());

		send(Sensor.TYPE_ACCELEROMETER, 1f, 2f, 3f);
		assertEquals("javascript:accelerometer(1.0,2.0,3.0)", page.js());
		send(Sensor.TYPE_ACCELEROMETER, 4f, 5f, 6f);
		assertEquals("a sample inside the delay is dropped", "javascript:accelerometer(1.0,2.0,3.0)", page.js());
		WebPage.sleep(510);
		send(Sensor.TYPE_ACCELEROMETER, 4f, 5f, 6f);
		assertEquals("javascript:accelerometer(4.0,5.0,6.0)", page.js());

		// Type 0 reports shakes only: (0, 0.001, 9.8) after (0, 0, 9.8) is too weak, while z
		// jumping by 200 is a shake.
		page.bridge.SetAccelerometerSensorType(0);
		page.bridge.SetAccelerometerSensorDelay(0);
		page.bridge.EnableNotifyAccelerometer();
		page.js();
		send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.8f);
		page.js();
		page.mark();
		send(Sensor.TYPE_ACCELEROMETER, 0f, 0.001f, 9.8f);
		assertEquals("a weak change is no shake", "about:blank", page.js());
		send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 209.8f);
		assertEquals("javascript:shake()", page.js());
	}

	@Test
	public void noAccelerometerIsReported() {
		WebPage page = new WebPage();
		page.bridge.EnableNotifyAccelerometer();
		// With no accelerometer added, enabling reports 0 as the second value.
		assertEquals("javascript:notify_enable(10,0)", page.js());
	}

	@Test
	public void orientationGivesBandFlagsOnlyWhenTheBandChanges() {
		addSensor(Sensor.TYPE_ORIENTATION);
		WebPage page = new WebPage();
		page.bridge.SetOrientationSensorDelay(0);
		// Type 0 bands the third value: -20 and -30 give 2, told only once, 20 gives 1, 5 gives
		// 16, and 70 falls in no band and gives 0.
		page.bridge.SetOrientationSensorType(0);
		page.bridge.EnableNotifyOrientation();
		assertEquals("javascript:notify_enable(20,1)", page.js());
		send(Sensor.TYPE_ORIENTATION, 0f, 0f, -20f);
		assertEquals("javascript:gravity_single_way(2)", page.js());
		page.mark();
		send(Sensor.TYPE_ORIENTATION, 0f, 0f, -30f);
		assertEquals("the same band is not told again", "about:blank", page.js());
		send(Sensor.TYPE_ORIENTATION, 0f, 0f, 20f);
		assertEquals("javascript:gravity_single_way(1)", page.js());
		send(Sensor.TYPE_ORIENTATION, 0f, 0f, 5f);
		assertEquals("javascript:gravity_single_way(16)", page.js());
		send(Sensor.TYPE_ORIENTATION, 0f, 0f, 70f);
		assertEquals("outside every band", "javascript:gravity_single_way(0)", page.js());

		// Type 1 bands the second value: 20 gives 4 and -20 gives 8.
		page.bridge.SetOrientationSensorType(1);
		WebPage.settle();
		send(Sensor.TYPE_ORIENTATION, 0f, 20f, 0f);
		assertEquals("javascript:gravity_single_way(4)", page.js());
		send(Sensor.TYPE_ORIENTATION, 0f, -20f, 0f);
		assertEquals("javascript:gravity_single_way(8)", page.js());

		// Type 2 bands both, so 6 is the 4 from y = 20 joined with the 2 from z = -20.
		page.bridge.SetOrientationSensorType(2);
		WebPage.settle();
		send(Sensor.TYPE_ORIENTATION, 0f, 20f, -20f);
		assertEquals("right and up together", "javascript:gravity_single_way(6)", page.js());

		// Type 3 passes the raw values.
		page.bridge.SetOrientationSensorType(3);
		WebPage.settle();
		send(Sensor.TYPE_ORIENTATION, 1f, 2f, 3f);
		assertEquals("javascript:orientation(1.0,2.0,3.0)", page.js());
	}

	@Test
	public void magneticReportsValues() {
		addSensor(Sensor.TYPE_MAGNETIC_FIELD);
		WebPage page = new WebPage();
		// Enabled with no type or delay set, the values pass as they are.
		page.bridge.EnableNotifyMagnetic();
		assertEquals("javascript:notify_enable(30,1)", page.js());
		send(Sensor.TYPE_MAGNETIC_FIELD, 10f, 20f, 30f);
		assertEquals("javascript:magnetic(10.0,20.0,30.0)", page.js());
	}

	/** The host's geocoder, giving one address for every place. */
	@Implements(Geocoder.class)
	public static class OneAddressGeocoder {
		/**
		 * Static because Robolectric creates the shadow; the test sets it before asking for a
		 * location.
		 */
		static Address address;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return Collections.singletonList(address);
		}
	}

	@Test
	@Config(shadows = OneAddressGeocoder.class)
	public void gpsFixGivesThePartsTheTypeFlagsAskFor() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Address address = new Address(Locale.US);
		address.setAddressLine(0, "1 Main St");
		WebPage page = new WebPage();
		OneAddressGeocoder.address = address;
		page.bridge.EnableNotifyGpsLocation();
		assertEquals("javascript:notify_enable(40,1)", page.js());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.5);
		fix.setLongitude(127.25);
		fix.setTime(1000L);
		fix.setSpeed(2.5f);
		fix.setBearing(90f);
		shadowOf(lm).simulateLocation(fix);
		// By default only part 0, latitude and longitude, follows the leading 1.
		assertEquals("javascript:gps('1|0:37.5,127.25')", page.js());

		// Flags 1, 2, 4 and 8 add the address line, fix time, speed and bearing, each tagged with
		// its flag, in that order.
		page.bridge.SetGpsLocationSensorType(1 | 2 | 4 | 8);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		page.mark();
		fix.setTime(3000L);
		// The fix time moves to 3000 and its elapsed-realtime stamp is set to now; the report
		// shows it as 2:3000.
		fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(fix);
		assertEquals("javascript:gps('1|0:37.5,127.25|1:1 Main St|2:3000|4:2.5|8:90.0')", page.js());
	}

	@Test
	public void gpsKeepsTrackingAfterReportingTheCachedFix() {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Location cached = new Location(LocationManager.GPS_PROVIDER);
		cached.setLatitude(1.5);
		cached.setLongitude(2.5);
		// A GPS fix cached before the page is built is reported within 200 ms of looper time after
		// enabling, and a new fix afterwards is reported too, so tracking goes on past the cached
		// one.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, cached);
		WebPage page = new WebPage();
		page.bridge.EnableNotifyGpsLocation();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		assertEquals("javascript:gps('1|0:1.5,2.5')", page.js());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.5);
		fix.setLongitude(127.25);
		fix.setTime(3000L);
		fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(fix);
		assertEquals("javascript:gps('1|0:37.5,127.25')", page.js());
	}
}
