package com.norrenor.image;

import android.widget.ImageView;

import java.io.File;

/**
 * Loads images from the server into image views, off the UI thread.
 */
public interface ImageLoader {
	/** Shows the image at url, or the loading image when url is null. */
	void displayImage(String url, ImageView imageView);

	/** Shows the image of a server image path, built into a URL by ImageUrlBuilder. */
	void load(String imagePath, ImageView imageView);

	void setDiskCacheDir(File dir);

	/** Turns the in-memory cache on or off. */
	void setCacheEnabled(boolean enabled);

	/** Image shown while loading and when loading fails. */
	void setLoadingImage(int resId);
}
