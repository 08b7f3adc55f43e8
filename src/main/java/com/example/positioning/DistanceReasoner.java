/*
 * Picks, from a list of fingerprints, the one whose access-point levels lie nearest to a single
 * Wi-Fi scan, scoring each BSSID heard on one side only as heard at MISSING on the other.
 */
package com.example.positioning;

import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Finds the fingerprint nearest to a scan in signal space. */
public class DistanceReasoner {
	/** Level in dBm of a BSSID that one side did not see. */
	static final int MISSING = -100;
	
	/**
	 * Euclidean distance over the union of both BSSID sets; the squared sums are compared, which
	 * orders the same. The first of equally near fingerprints wins.
	 */
	public Fingerprint compareClosest(ArrayList<Fingerprint> fingerprints, List<ScanResult> scan){
		HashMap<String, Integer> scanLevels = new HashMap<String, Integer>();
		for(ScanResult r : scan){
			scanLevels.put(r.BSSID, r.level);
		}
		Fingerprint closest = null;
		double closestDistance = Double.MAX_VALUE;
		for(Fingerprint f : fingerprints){
			// Each fingerprint starts from a fresh copy, so removing matched BSSIDs leaves only
			// those the scan alone saw.
			HashMap<String, Integer> unmatched = new HashMap<String, Integer>(scanLevels);
			double distance = 0;
			for(Measurement m : f.measures){
				Integer level = unmatched.remove(m.bssid);
				// E.g. fingerprint a:-52, b:-60 against scan a:-50 adds 4 here for a, then 1600
				// for b, since (-60+100)² = 1600.
				distance += Math.pow(m.level - (level == null ? MISSING : level), 2);
			}
			for(int level : unmatched.values()){
				distance += Math.pow(level - MISSING, 2);
			}
			// Strict less-than keeps the earlier of ties; an empty list returns null.
			if(distance < closestDistance){
				closest = f;
				closestDistance = distance;
			}
		}
		return closest;
	}
}
