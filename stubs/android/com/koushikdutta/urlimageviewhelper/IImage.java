/*
 * Stand-in for a change of the UrlImageViewHelper library that the served artifact lacks:
 * an image the app keeps, known by its id (an address) and its modification stamp.
 */
package com.koushikdutta.urlimageviewhelper;

public interface IImage {
    String getImageID();

    void setImageID(String imageID);

    String getModified();

    void setModified(String modified);

    String getUnicImageID();

    void setUnicImageID(String unicImageID);
}
