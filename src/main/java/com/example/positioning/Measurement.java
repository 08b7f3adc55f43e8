/*
 * Pairs a BSSID with its level; toString gives text such as "a -50".
 */
package com.example.positioning;

/** One access point seen in a scan: its BSSID and its signal level in dBm. */
public class Measurement {
	public String bssid;
	public int level;
	
	public Measurement(String bssid, int level){
		this.bssid = bssid;
		this.level = level;
	}
	
	public String toString(){
		return bssid + " " + level;
	}
}
