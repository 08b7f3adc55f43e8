/*
 * Checks the plug-in activity through the Bridge and its public fields, using UnityExample's
 * helpers. Each test gets a freshly started activity from the field initializers, with two seeded
 * fingerprints and no position, so fingerprints a test records land at index 2. Files are checked
 * under Oettingenstrasse on the emulated external storage, and compareClosest is tested directly
 * with hand-built fingerprints.
 */
package com.example.player;

import static com.example.player.UnityExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.net.wifi.WifiManager;
import android.os.Environment;

import com.example.positioning.DistanceReasoner;
import com.example.positioning.Fingerprint;
import com.example.positioning.Measurement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
	/**
	 * JUnit builds one instance per test, so each test starts its own activity.
	 */
	ActivityController<UnityPlayerActivity> controller = start();
	UnityPlayerActivity act = controller.get();
	Bridge bridge = new Bridge();
	
	static String read(String name) throws Exception {
		// A missing file throws, which fails the test.
		return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "Oettingenstrasse/" + name).toPath()));
	}
	
	@Test
	public void startSeedsTwoFingerprintsAtLevelZero(){
		assertEquals(2, act.fingerprints.size());
		assertEquals(0, bridge.getLevel());
		assertEquals(102f, act.fingerprints.get(1).x, 0);
	}
	
	@Test
	public void recordFingerprintAddsTheScanAtTheGivenPlaceAndLevel() throws Exception {
		bridge.setLevel(2);
		scan("88:03:55:d4:2c:a4", -61);
		bridge.recordFingerprint(5, 7);
		idle();
		// Index 2 follows the two fingerprints seeded at start.
		Fingerprint f = act.fingerprints.get(2);
		assertEquals(Arrays.asList(5f, 7f, 2f), Arrays.asList(f.x, f.y, (float) f.level));
		assertEquals("88:03:55:d4:2c:a4", f.measures.get(0).bssid);
		assertEquals(f.toString(), bridge.getLastFingerprint());
		assertTrue(read("Fingerprints.txt").contains(f.toString()));
	}
	
	@Test
	public void findPositionSetsTheNearestFingerprint(){
		scan("88:03:55:d4:2c:a4", -66, "c0:25:06:4f:89:5b", -85, "fa:8f:ca:92:ee:80", -93);
		bridge.findPosition();
		idle();
		// assertSame demands the seeded object itself, not an equal copy.
		assertSame(act.fingerprints.get(1), act.position);
	}
	
	@Test
	public void linearAccelerationCountsOneStepPerSwingAndStopWritesIt() throws Exception {
		for(float z : new float[]{-1.5f, -1.3f, 0.5f, -1.4f, 1.2f, -1.27f}){
			sense(Sensor.TYPE_LINEAR_ACCELERATION, 0f, 0f, z);
		}
		assertEquals(2, act.steps.size());
		controller.pause().stop();
		assertTrue(read("Acceleration.txt").contains("Steps: 2; 1.2 , -1.2"));
	}
	
	@Test
	public void accelerometerAndOrientationReachBridgeAndHeading(){
		sense(Sensor.TYPE_ACCELEROMETER, 1f, 2f, 9f);
		// Orientation's first value, 45, is the heading the next recorded fingerprint must carry.
		sense(Sensor.TYPE_ORIENTATION, 45f, 0f, 0f);
		assertArrayEquals(new float[]{1f, 2f, 9f}, bridge.getAcceleration(), 0);
		scan("88:03:55:d4:2c:a4", -61);
		bridge.recordFingerprint(1, 1);
		idle();
		assertEquals(45f, act.fingerprints.get(2).heading, 0);
	}
	
	@Test
	public void wifiStateIsAnsweredBeforeAnyScan(){
		// No scan is set or requested; the shadow's Wi-Fi state alone must come back.
		shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setWifiState(WifiManager.WIFI_STATE_DISABLING);
		assertEquals(WifiManager.WIFI_STATE_DISABLING, bridge.getWifiManager());
	}
	
	@Test
	public void scanBeforeAnyRequestChangesNothing(){
		scan("88:03:55:d4:2c:a4", -61);
		// Sent by hand with no recordFingerprint or findPosition before it, so the activity must
		// ignore it.
		app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		idle();
		assertEquals(2, act.fingerprints.size());
		assertNull(act.position);
	}
	
	@Test
	public void nothingIsWrittenWhileStorageIsNotMounted(){
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		scan("88:03:55:d4:2c:a4", -61);
		bridge.recordFingerprint(1, 1);
		idle();
		controller.pause().stop();
		// The fingerprint is kept in memory even though storage cannot be written.
		assertEquals(3, act.fingerprints.size());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "Oettingenstrasse").exists());
	}
	
	@Test
	public void compareClosestCountsBssidsMissingOnEitherSideAsMinus100(){
		ArrayList<Fingerprint> fingerprints = new ArrayList<Fingerprint>();
		fingerprints.add(new Fingerprint(0, 0, 0, 0, new ArrayList<Measurement>(Arrays.asList(new Measurement("a", -50)))));
		for(int i=1; i<=2; i++){
			fingerprints.add(new Fingerprint(i, 0, 0, 0, new ArrayList<Measurement>(Arrays.asList(new Measurement("a", -52), new Measurement("b", -60)))));
		}
		DistanceReasoner reasoner = new DistanceReasoner();
		// Scan a:-50, b:-60: the first fingerprint scores 1600 for the b it lacks, the two equal
		// ones score 4 each, and the earlier wins.
		assertSame(fingerprints.get(1), reasoner.compareClosest(fingerprints, results("a", -50, "b", -60)));
		// Scan a:-52: the first scores 4, the others 0 plus 1600 for b.
		assertSame(fingerprints.get(0), reasoner.compareClosest(fingerprints, results("a", -52)));
	}
}
