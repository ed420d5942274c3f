package com.lorsalix.apparcaya.recursos.polygon;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * A polygon of the map (a zone's area) that tells whether a point lies inside it, with the
 * map's vertices and a tag (the zone) beside it.
 */
public class CustomPolygon {

	private final List<Point> vertices;
	private ArrayList<LatLng> latLngList;
	private Object tag;

	private CustomPolygon(List<Point> vertices) {
		this.vertices = vertices;
	}

	public static Builder Builder() {
		return new Builder();
	}

	/** Ray casting: a ray from the point crosses the sides an odd number of times when it lies inside. */
	public boolean contains(Point point) {
		boolean inside = false;
		for (int i = 0, j = vertices.size() - 1; i < vertices.size(); j = i++) {
			Point a = vertices.get(i), b = vertices.get(j);
			if ((a.y > point.y) != (b.y > point.y)
					&& point.x < (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x) {
				inside = !inside;
			}
		}
		return inside;
	}

	public void setLatLngList(ArrayList<LatLng> latLngList) {
		this.latLngList = latLngList;
	}

	public List<LatLng> getLatLngList() {
		return latLngList;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public Object getTag() {
		return tag;
	}

	public static class Builder {
		private final List<Point> vertices = new ArrayList<>();

		public Builder addVertex(Point point) {
			vertices.add(point);
			return this;
		}

		public CustomPolygon build() {
			if (vertices.size() < 3) {
				throw new RuntimeException("A polygon needs at least three vertices");
			}
			return new CustomPolygon(vertices);
		}
	}
}
