/*
 * Forwards calls from Unity to the activity found in UnityPlayer.currentActivity when a Bridge is
 * built, so that activity must already exist; most results are read straight from its fields.
 */
package com.example.player;

import com.unity3d.player.UnityPlayer;

public class Bridge {
	UnityPlayerActivity act = (UnityPlayerActivity) UnityPlayer.currentActivity;
	
	public int getLevel(){
		return act.getLevel();
	}
	
	public void setLevel(int level) {
		act.setLevel(level);
	}
	
	public float[] getRecord(){
		float[] rec = new float[2];
		rec[0] = act.record_x;
		rec[1] = act.record_y;
		return rec;
	}
	
	public float[] getAcceleration(){
		return act.acceleration;
	}
	
	public int getWifiManager() {
		return act.getWifiState();
	}
	
	public void recordFingerprint(float x, float y){
		act.recordFingerprint(x, y);
	}
	
	public void findPosition() {
		act.findPosition();
	}
	
	public String getLastFingerprint() {
		// Returns the text of the most recently added fingerprint.
		return act.fingerprints.get(act.fingerprints.size()-1).toString();
	}
}
