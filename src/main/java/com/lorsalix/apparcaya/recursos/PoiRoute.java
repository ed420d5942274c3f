/*
 * ORMLite join record linking one Route to one Poi. Both links are required and are loaded in full
 * on query.
 */
package com.lorsalix.apparcaya.recursos;

import com.j256.ormlite.field.DatabaseField;

public class PoiRoute {

	@DatabaseField(id = true, unique = true)
	private String _id;

	@DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true, foreignColumnName = "_id")
	private Route route;
	@DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true, foreignColumnName = "_id")
	private Poi poi;

	PoiRoute() {
		super();
	}

	public PoiRoute(Route route, Poi poi) {
		super();
		// Composite key joined with ":". For example, route id "r1" and poi id "p9" give "r1:p9",
		// so the same pair always maps to the same row.
		this._id = route.getId() + ":" + poi.getId();
		this.route = route;
		this.poi = poi;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public Poi getPoi() {
		return poi;
	}

	public void setPoi(Poi poi) {
		this.poi = poi;
	}

	@Override
	public String toString() {
		return "PoiRoute{" +
				"_id='" + _id + '\'' +
				", route=" + route +
				", poi=" + poi +
				'}';
	}
}
