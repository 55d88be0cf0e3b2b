/*
 * Maps accuracy levels 1 to 4 to a maximum distance in meters, from 20 at the highest level to
 * unlimited for Any.
 */
package app.flow.step;

import app.util.NumberFormatter;

public enum GpsAccuracy
{
	Any(4,Float.MAX_VALUE),
	Low_500Meters(3,500f),
	Medium_100Meters(2,100f),
	High_20Meters(1,20f);
	
	private int level;
	private float maxDistance;
	
	private GpsAccuracy(int level, float maxDistance){
		this.level=level;
		this.maxDistance=maxDistance;
	}
	
	static GpsAccuracy parse(String in){
		// Text that does not parse falls back to level 2, Medium; a number that matches no level,
		// such as 7, returns null.
		int id = NumberFormatter.parseIntOr(in,GpsAccuracy.getDefault().level);
				
		for(GpsAccuracy t:GpsAccuracy.values()){
			if(t.level==id){
				return t;
			}
		}
		return null;
	}
	
	static GpsAccuracy getDefault(){
		return Medium_100Meters;
	}

	/**
	 * @return the maxDistance
	 */
	public float getMaxDistance() {
		return maxDistance;
	}
}
