package com.be.commotion.modules.stream.items;

import android.graphics.Bitmap;

/**
 * Told when an item's picture has downloaded; uuid is the item's identifyingUuid.
 */
public interface ImageDownloadedDelegate {
	/**
	 * uuid lets the receiver match the picture to its listed item.
	 */
	public void imageDownloaded(String uuid, Bitmap image);
}
