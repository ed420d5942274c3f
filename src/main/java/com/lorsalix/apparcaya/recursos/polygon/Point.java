package com.lorsalix.apparcaya.recursos.polygon;

/**
 * A point of the map, latitude and longitude.
 */
public class Point {

	public final double x;
	public final double y;

	public Point(double lat, double lng) {
		this.x = lat;
		this.y = lng;
	}
}
