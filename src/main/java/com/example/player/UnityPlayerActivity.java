/*
 * Unity player activity that collects Wi-Fi scans into location fingerprints, matches a fresh scan
 * against them to estimate a position, and counts steps from linear acceleration.
 * recordFingerprint and findPosition each set a flag and start a scan. WifiReceiver handles each
 * set flag on the next scan result, clears it and reports back through UnitySendMessage. Sensors
 * are registered in onResume and unregistered in onStop, which also writes the acceleration log to
 * external storage. The fingerprint list starts with two fixed entries built in onCreate.
 */
package com.example.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;

import com.example.positioning.DistanceReasoner;
import com.example.positioning.Fingerprint;
import com.example.positioning.Measurement;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UnityPlayerActivity extends com.unity3d.player.UnityPlayerActivity{
	public int level;
	WifiManager wifiManager;
	WifiReceiver wifiRec;
	/**
	 * Appended to by the scan receiver and read through Bridge; volatile covers only the list
	 * reference, not its contents.
	 */
	public volatile ArrayList<Fingerprint> fingerprints;
	/**
	 * Request flags set by recordFingerprint and findPosition and cleared by the receiver after
	 * one scan result, so each request uses exactly one scan.
	 */
	boolean record;
	boolean positioning;
	/**
	 * Coordinates of the pending recording, copied into the fingerprint when the scan arrives.
	 */
	float record_x, record_y;

	DistanceReasoner distanceReasoner;
	public Fingerprint position;
	
	//azimuth
	float heading = 0.f;
	
	//acceleration
	float[] acceleration = new float[3];
	
	//steps
	public ArrayList<Step> steps; 
	SensorManager man;

	/**
	 * previousZ keeps the last rounded z so each Step can log the value before the dip.
	 */
	float previousZ, currentZ;
	/**
	 * Holds pairs of step count and rounded z, so even indices are counts and odd indices are z
	 * values.
	 */
	public ArrayList<Float> acc;
	/**
	 * Kept as float so it can be added to acc directly.
	 */
	float numSteps;
	static final float THRESHOLD = 0.5f;
	/**
	 * True after a step is counted until z rises above 1.0, so one dip is not counted twice.
	 */
	boolean cycle = false;
	
	/**
	 * Snapshot of the step count and the z values around the reading that triggered it, used only
	 * for the log file.
	 */
	class Step{
		private int steps;
		private float previousZ;
		private float currentZ;
		
		public Step(int num, float previousZ, float currentZ){
			steps = num;
			this.previousZ = previousZ;
			this.currentZ = currentZ;
		}
		
		public String toString(){
			return "Steps: " + steps + "; " + previousZ + " , " + currentZ;
		}
	}
	
	/**
	 * The lists are created before the receiver is registered, because its callback appends to
	 * fingerprints and reads level.
	 */
	@Override protected void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);
		
		UnityPlayer.UnitySendMessage("PluginObject", "SetLeftText", "My Left Text");
		UnityPlayer.UnitySendMessage("PluginObject", "SetRightText", "My Right Text");
		
		//steps
		steps = new ArrayList<Step>();
		acc = new ArrayList<Float>();
		
		fingerprints = new ArrayList<Fingerprint>();
		level = 0;
		
		wifiRec = new WifiReceiver();
		// Registration stays active until onDestroy unregisters it.
		registerReceiver(wifiRec, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		
		//steps
		man = (SensorManager) getSystemService(SENSOR_SERVICE);
		
		record = false;
		positioning = false;
		
		distanceReasoner = new DistanceReasoner();
		
		// Seed fingerprints at level 0 and heading 0, following the constructor order used by the
		// receiver: x, y, level, heading, measurements.
		ArrayList<Measurement> measures = new ArrayList<Measurement>();
		
		//Orte generieren
		//(96;-2)
		measures.add(new Measurement("88:03:55:d4:2c:a4", -70));
		measures.add(new Measurement("c0:25:06:4f:89:5b", -82));
		measures.add(new Measurement("34:81:c4:32:99:14", -84));
		measures.add(new Measurement("08:96:d7:d7:5a:fe", -88));
		measures.add(new Measurement("5c:49:79:25:7c:47", -94));
		measures.add(new Measurement("24:65:11:8e:17:d4", -94));
		measures.add(new Measurement("02:23:08:c2:1e:88", -94));
		measures.add(new Measurement("74:31:70:6b:a6:05", -88));
		measures.add(new Measurement("18:83:bf:d6:b4:ca", -95));
		measures.add(new Measurement("18:83:bf:2a:9d:1e", -92));
		measures.add(new Measurement("08:96:d7:b1:3f:87", -95));
		fingerprints.add(new Fingerprint(96, -2, 0, 0, measures));
		
		// A new list is built rather than clearing the old one, because the first fingerprint was
		// given that list object.
		measures = new ArrayList<Measurement>();
		//Weg zwischen Zimmer (102;-6)
		measures.add(new Measurement("88:03:55:d4:2c:a4", -66));
		measures.add(new Measurement("c0:25:06:4f:89:5b", -85));
		measures.add(new Measurement("34:81:c4:32:99:14", -92));
		measures.add(new Measurement("08:96:d7:d7:5a:fe", -92));
		measures.add(new Measurement("5c:49:79:25:7c:47", -90));
		measures.add(new Measurement("24:65:11:8e:17:d4", -94));
		measures.add(new Measurement("02:23:08:c2:1e:88", -94));
		measures.add(new Measurement("fa:8f:ca:92:ee:80", -93));
		measures.add(new Measurement("c8:0e:14:c6:a1:55", -94));
		fingerprints.add(new Fingerprint(102, -6, 0, 0, measures));
	}
	
	protected void updateOrientation(float azimuth){
		heading = azimuth;
	}
	
	/**
	 * Overwrites the shared array in place; Bridge.getAcceleration returns this same array, so
	 * callers see later updates.
	 */
	protected void updateAcceleration(float i, float j, float k){
		acceleration[0] = i;
		acceleration[1] = j;
		acceleration[2] = k;
	}

	protected void onDestroy(){
		unregisterReceiver(wifiRec);
		super.onDestroy();
	}

	@Override
	protected void onStop(){
		// acc and steps are never cleared, so each stop rewrites the log with everything since
		// onCreate.
		man.unregisterListener(listener);
		writeAcceleration();
		super.onStop();
	}

	@Override
	protected void onResume(){
		super.onResume();
		// Orientation, acceleration and linear acceleration events are used; the gyroscope falls
		// through to default.
		man.registerListener(listener, 
				man.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_FASTEST);
		man.registerListener(listener, 
				man.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
		man.registerListener(listener, 
				man.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_FASTEST);
		man.registerListener(listener, 
				man.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);
	}

	public void setRecord(boolean record) {
		this.record = record;
	}

	public void setLevel(int level) {
		this.level = level;
	}
	public int getLevel() {
		return level;
	}
	
	/**
	 * Returns the Wi-Fi state code of the system's WifiManager, also before any scan was asked for.
	 */
	public int getWifiState() {
		return ((WifiManager) getSystemService(Context.WIFI_SERVICE)).getWifiState();
	}
	
	public void writeAcceleration(){
		// When external storage is not mounted nothing is written and no error is reported.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File root = Environment.getExternalStorageDirectory();
			File dir = new File(root.getAbsolutePath()+"/Oettingenstrasse");
			if(!dir.exists()){
				// mkdir creates only the last directory level, relying on the storage root
				// existing.
				dir.mkdir();
			}
			File file = new File(dir, "Acceleration.txt");
			
			StringBuffer textBuffer = new StringBuffer();
			textBuffer.append("Acceleration:\n\n");
			
			//acceleration: step count and z value alternate
			for(int i=0; i<this.acc.size(); ++i){
				// Even indices hold step counts. For example, acc [1.0, -1.2] writes the lines "1"
				// and "-1.2".
				if(i%2==0){
					textBuffer.append(String.valueOf(this.acc.get(i).intValue()));
				}
				else{
					textBuffer.append(String.valueOf(this.acc.get(i)));
				}
				textBuffer.append("\n");
			}
			textBuffer.append("\n\n");
			
			//stepcount
			textBuffer.append("Steps:\n\n");
			for(Step s : steps){
				textBuffer.append(s.toString());
				textBuffer.append("\n");
			}
			String text = textBuffer.toString();
			FileOutputStream fileOutputStream;
			try {
				// Opening the stream replaces any earlier file; failures are only printed, and the
				// data stays in memory.
				fileOutputStream = new FileOutputStream(file);
				fileOutputStream.write(text.getBytes());
				fileOutputStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Rewrites the whole file, the two seeded entries included, each time a fingerprint is
	 * recorded.
	 */
	public void writeFingerprints(){
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File root = Environment.getExternalStorageDirectory();
			File dir = new File(root.getAbsolutePath()+"/Oettingenstrasse");
			if(!dir.exists()){
				dir.mkdir();
			}
			File file = new File(dir, "Fingerprints.txt");
			
			StringBuffer textBuffer = new StringBuffer();
			textBuffer.append("Fingerprints:\n\n\n");
			for(Fingerprint f : fingerprints){
				textBuffer.append(f.toString());
				textBuffer.append("\n");
			}
			
			String text = textBuffer.toString();
			
			FileOutputStream fileOutputStream;
			try {
				fileOutputStream = new FileOutputStream(file);
				fileOutputStream.write(text.getBytes());
				fileOutputStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Until this or findPosition runs, wifiManager stays null and the receiver ignores scan
	 * results.
	 */
	public void recordFingerprint(float x, float y){
		record = true;
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// If Wi-Fi was off, the scan is requested right after asking to enable it, without waiting
		// for the radio.
		if (!wifiManager.isWifiEnabled()){
			wifiManager.setWifiEnabled(true);
		}
		record_x = x;
		record_y = y;
		wifiManager.startScan();
	}
	
	public void findPosition(){
		positioning = true;
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled()){
			wifiManager.setWifiEnabled(true);
		}
		wifiManager.startScan();
	}
	
	private final SensorEventListener listener = new SensorEventListener(){
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			//not wished
		}
		public void onSensorChanged(SensorEvent event) {
			switch (event.sensor.getType()){
				case Sensor.TYPE_ORIENTATION:
					updateOrientation(event.values[0]);
					break;
				case Sensor.TYPE_ACCELEROMETER:
					updateAcceleration(event.values[0], event.values[1], event.values[2]);
					break;
				case Sensor.TYPE_LINEAR_ACCELERATION:
					float x = event.values[0];
					float y = event.values[1];
					float z = event.values[2];
					
					//Step counter
					int roundZ = (int) (z*10);
					currentZ = roundZ / 10f;
					
					// A dip below -1.0 counts one step; readings of -1.2 then -1.5 count once,
					// then 1.1 rearms, so a later -1.1 counts again.
					if(currentZ < -1.0 && !cycle){
						//new Step!
						cycle = true;
						numSteps++;
						UnityPlayer.UnitySendMessage("Head", "MakeStep", "");
						steps.add(new Step((int)numSteps, previousZ, currentZ));
						UnityPlayer.UnitySendMessage("PluginObject", "SetLeftText", "Steps: "+String.valueOf(numSteps));
					}
					else if(currentZ > 1.0){
						// next step
						cycle = false;
					}
					
					UnityPlayer.UnitySendMessage("PluginObject", "SetRightText", "Accelerometer:\nx: "+String.valueOf(x)+"\ny: "+String.valueOf(y)+"\nz: "+String.valueOf(currentZ));
					
					//acceleration
					if(acc.size()==0 || acc.get(acc.size()-1) != currentZ){
						acc.add(numSteps);
						acc.add(currentZ);
					}
					previousZ = currentZ;
					
					break;
				default:
					break;
			}
		}
	};
	
	class WifiReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Scan broadcasts that arrive before any request are skipped here.
			if (wifiManager != null) {
				List<ScanResult> wifiScanList = wifiManager.getScanResults();
				// Both flags can be set at once; one scan then serves both recording and
				// positioning.
				if(record){
					//Create new fingerprint
					Fingerprint f = new Fingerprint(record_x, record_y, level, heading, new ArrayList<Measurement>());
					for(ScanResult r : wifiScanList){
						f.measures.add(new Measurement(r.BSSID, r.level));
					}
					
					//Add fingerprint
					fingerprints.add(f);
					
					//Save as file
					record = false;
					writeFingerprints();
					UnityPlayer.UnitySendMessage("PluginObject", "SetLeftText", "Recorded Fingerprints: " + fingerprints.size());
					UnityPlayer.UnitySendMessage("PluginObject", "SetRightText", f.toString());
				}
				if(positioning){
					//Compare and get result
					position = distanceReasoner.compareClosest(fingerprints, wifiScanList);
					positioning = false;
					StringBuffer parameterText = new StringBuffer();
					// x, y and the fingerprint text are joined with "#" as separators into one
					// message string.
					parameterText.append(position.x).append("#").append(position.y).append("#").append(position.toString());
					//Show result
					UnityPlayer.UnitySendMessage("PluginObject", "SetPosition", parameterText.toString() );
				}
			}
		}
	}
}
