/*
 * Stand-in for the UrlImageViewHelper library (the build takes no UrlImageViewHelper package):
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
