package com.norrenor.image;

import android.content.Context;

import java.io.File;

public class FileUtils {

	/** The folder of that name in the app's own cache dir. */
	public static File getDirectory(Context context, String name) {
		return new File(context.getCacheDir(), name);
	}
}
