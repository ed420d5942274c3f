/*
 * ORMLite-mapped image record keyed by ImageID. It holds a modification string and a required link
 * to its Poi. It meets the IImage contract of the URL image helper library through the ImageID and
 * Modified accessors.
 */
package com.lorsalix.apparcaya.recursos;

import com.j256.ormlite.field.DatabaseField;
import com.koushikdutta.urlimageviewhelper.IImage;

import java.io.Serializable;

public class Image implements IImage, Serializable {

	@Override
	public String getUnicImageID() {
		return null;
	}

	@Override
	public void setUnicImageID(String unicImageID) {
		
	}
	/**
	 * Primary key column, used by ORMLite for queryForId, update and delete.
	 */
	@DatabaseField(id = true)
	private String ImageID;
	@DatabaseField
	private String Modified;
	/**
	 * Foreign column declared not null, so every stored image must belong to a Poi.
	 */
	@DatabaseField(canBeNull = false, foreign = true)
	private Poi poi;
	@DatabaseField
	private int campodePrueba;
	
	
	public Poi getPoi() {
		return poi;
	}
	public void setPoi(Poi poi) {
		this.poi = poi;
	}
	
	Image() { }
	@Override
	public String getImageID() {
		return ImageID;
	}
	@Override
	public void setImageID(String imageID) {
		ImageID = imageID;
	}
	@Override
	public String getModified() {
		return Modified;
	}
	@Override
	public void setModified(String modified) {
		Modified = modified;
	}

	@Override
	public String toString() {
		return "Image [ImageID=" + ImageID + ", Modified=" + Modified + ", poi=" + poi + "]";
	}
	
}
