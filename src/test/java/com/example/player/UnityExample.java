/*
 * Runs the plug-in's activity under Robolectric and plays a short session against it: sensor
 * readings, two recorded fingerprints, a position search and a run of linear acceleration,
 * printing what the Bridge reports. The static helpers start the activity, feed fake scans and
 * sensor events, and drain the main looper; UnityPlayerActivityTest imports and reuses them. A
 * scan is set before each recordFingerprint or findPosition call, and idle() follows before any
 * result is read.
 */
package com.example.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Arrays;

/** Starts the plug-in under Robolectric and does what Unity's scripts and the phone would. */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	/**
	 * Sensor types added before start; sense() looks sensors up by type, so a type left out here
	 * has no sensor to send from.
	 */
	static final int[] SENSORS = {Sensor.TYPE_ORIENTATION, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GYROSCOPE};
	
	static Context app(){
		return RuntimeEnvironment.getApplication();
	}
	
	/** Mounts external storage, adds the activity's sensors and starts it as Android does. */
	static ActivityController<UnityPlayerActivity> start(){
		// Mounted first so the activity can create its files; the test with an unmounted state
		// expects none.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for(int type : SENSORS){
			shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(type));
		}
		// setup() drives create, start and resume before returning.
		return Robolectric.buildActivity(UnityPlayerActivity.class).setup();
	}
	
	static ArrayList<ScanResult> results(Object... bssidLevels){
		ArrayList<ScanResult> results = new ArrayList<ScanResult>();
		// Arguments alternate a BSSID string and an Integer level, so results("a", -50, "b", -60)
		// gives two results; an odd count fails at i+1 and a wrong type fails the cast.
		for(int i=0; i<bssidLevels.length; i+=2){
			ScanResult r = new ScanResult();
			r.BSSID = (String) bssidLevels[i];
			r.level = (Integer) bssidLevels[i+1];
			results.add(r);
		}
		return results;
	}
	
	/** Gives the Wi-Fi radio these BSSID and level pairs as its next scan. */
	static void scan(Object... bssidLevels){
		shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setScanResults(results(bssidLevels));
	}
	
	/** Delivers the broadcasts that are waiting, such as a finished scan. */
	static void idle(){
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	static void sense(int type, float... values){
		SensorManager man = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		// Delivers only to listeners registered at that moment, so the activity must already be
		// started.
		shadowOf(man).sendSensorEventToListeners(SensorEventBuilder.newBuilder(man.getDefaultSensor(type), values).build());
	}
	
	@Test
	public void run(){
		ActivityController<UnityPlayerActivity> controller = start();
		Bridge bridge = new Bridge();
		System.out.println("Wi-Fi state: " + bridge.getWifiManager());
		bridge.setLevel(1);
		sense(Sensor.TYPE_ORIENTATION, 90f, 0f, 0f);
		sense(Sensor.TYPE_ACCELEROMETER, 0.5f, 0.2f, 9.8f);
		
		scan("88:03:55:d4:2c:a4", -60, "c0:25:06:4f:89:5b", -80, "34:81:c4:32:99:14", -90);
		bridge.recordFingerprint(10, 20);
		idle();
		System.out.println("Recorded at " + Arrays.toString(bridge.getRecord()) + ": " + bridge.getLastFingerprint());
		scan("88:03:55:d4:2c:a4", -85, "fa:8f:ca:92:ee:80", -55);
		bridge.recordFingerprint(30, 40);
		idle();
		System.out.println("Recorded at " + Arrays.toString(bridge.getRecord()) + ": " + bridge.getLastFingerprint());
		
		scan("88:03:55:d4:2c:a4", -62, "c0:25:06:4f:89:5b", -78);
		bridge.findPosition();
		idle();
		
		for(float z : new float[]{-1.5f, 0.3f, 1.4f, -1.2f, 1.1f}){
			sense(Sensor.TYPE_LINEAR_ACCELERATION, 0.1f, 0.2f, z);
		}
		System.out.println("Level: " + bridge.getLevel() + "; acceleration: " + Arrays.toString(bridge.getAcceleration()));
		// The step test reads Acceleration.txt only after this pause and stop.
		controller.pause().stop();
		System.out.println("Files written to " + Environment.getExternalStorageDirectory() + "/Oettingenstrasse");
	}
}
