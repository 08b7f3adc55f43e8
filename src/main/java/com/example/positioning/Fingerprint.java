/*
 * Holds one recorded place, with its coordinates, level, heading and the access points measured
 * there, and renders it as the one-line text that is reported and saved.
 */
package com.example.positioning;

import java.util.ArrayList;

/** The access points measured at one place (x, y) on one level, facing the heading. */
public class Fingerprint {
	public float x, y;
	public int level;
	public float heading;
	public ArrayList<Measurement> measures;
	
	public Fingerprint(float x, float y, int level, float heading, ArrayList<Measurement> measures){
		this.x = x;
		this.y = y;
		this.level = level;
		this.heading = heading;
		// The list is kept, not copied, so later changes to it show here.
		this.measures = measures;
	}
	
	public String toString(){
		StringBuffer s = new StringBuffer();
		// The tests match this text against the saved Fingerprints.txt.
		s.append("(").append(x).append(";").append(y).append(") level ").append(level).append(" heading ").append(heading).append(":");
		for(Measurement m : measures){
			s.append(" ").append(m.toString()).append(";");
		}
		return s.toString();
	}
}
