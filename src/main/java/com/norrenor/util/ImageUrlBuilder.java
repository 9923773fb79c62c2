package com.norrenor.util;

/**
 * Turns an image value from the server into a full URL: absolute URLs stay as they are, paths are
 * taken from the shop's host.
 */
public class ImageUrlBuilder {
	private static final String BASE_URL = "http://www.shopapi.example/";

	public static String build(String imagePath) {
		if (imagePath.startsWith("http")) {
			return imagePath;
		}
		return BASE_URL + (imagePath.startsWith("/") ? imagePath.substring(1) : imagePath);
	}
}
