package com.norrenor.adapter;

import android.widget.BaseAdapter;

import com.norrenor.image.ImageLoader;

/**
 * Base of the list adapters whose rows show images through the given loader.
 */
public abstract class ImageListAdapter extends BaseAdapter {
	protected ImageLoader imageLoader;

	public ImageListAdapter(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}
}
