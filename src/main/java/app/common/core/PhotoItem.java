/*
 * Snapshots a file's absolute path, name and length at construction, and sorts items by name
 * alone.
 */
package app.common.core;

import java.io.File;

/**
 * One picture file of the gallery, ordered by name.
 */
public class PhotoItem implements Comparable<PhotoItem> {
	public final String path;
	public final String name;
	public final long size;

	public PhotoItem(File file) {
		path = file.getAbsolutePath();
		name = file.getName();
		size = file.length();
	}

	@Override
	public int compareTo(PhotoItem other) {
		// String.compareTo is case-sensitive, so of IMG_2.jpg and img_1.jpg the upper-case name
		// sorts first.
		return name.compareTo(other.name);
	}
}
