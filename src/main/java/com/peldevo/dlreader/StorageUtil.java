package com.peldevo.dlreader;

import android.os.Environment;

/**
 * Checks the external storage the DRM engine writes to.
 */
public class StorageUtil {

	/**
	 * @return {@code true} if external storage is mounted and writable.
	 */
	public boolean isWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
