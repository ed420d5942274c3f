/*
 * Links one zone to a category id in its own row, with a generated key so one zone can appear
 * under several categories.
 */
package com.lorsalix.apparcaya.recursos;

import com.j256.ormlite.field.DatabaseField;

/**
 * A category that a zone belongs to.
 */
public class PoiCategory {

	@DatabaseField(generatedId = true)
	private int _id;
	@DatabaseField
	private int catId;
	@DatabaseField(canBeNull = false, foreign = true, foreignColumnName = "_id")
	private Poi poi;

	PoiCategory() {
	}

	public PoiCategory(int catId, Poi poi) {
		this.catId = catId;
		this.poi = poi;
	}
}
