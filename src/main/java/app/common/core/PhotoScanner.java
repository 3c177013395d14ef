/*
 * Builds the gallery's list of picture files from one folder, without looking into subfolders.
 */
package app.common.core;

import java.io.File;
import java.util.ArrayList;

public class PhotoScanner {

	/**
	 * The .jpg files of a folder, files only. A missing folder gives an empty list.
	 */
	public static ArrayList<PhotoItem> listPhotos(String folder) {
		ArrayList<PhotoItem> photos = new ArrayList<PhotoItem>();
		// listFiles returns null for a missing path, a plain file or a read error, which the check
		// below turns into an empty list.
		File[] files = new File(folder).listFiles();
		if (files != null) {
			for (File file : files) {
				// The name is lower-cased, so PHOTO.JPG is listed too, but .jpeg names are not;
				// the list keeps listFiles' unspecified order.
				if (file.isFile() && file.getName().toLowerCase().endsWith(".jpg")) {
					photos.add(new PhotoItem(file));
				}
			}
		}
		return photos;
	}
}
