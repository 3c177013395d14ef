package app.util;

import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;

import java.io.File;
import java.util.Calendar;
import java.util.Comparator;

@SuppressWarnings("deprecation")
public class AppUtils {
	
	/**
	 * A Comparator to sort the sizes, largest area first.
	 */
	public static Comparator<Camera.Size> sizeComparator = new Comparator<Camera.Size>() {
		// Returns rhs minus lhs so larger areas sort first: 1280x720 (921600) before 640x480
		// (307200).
		@Override public int compare(Camera.Size lhs, Camera.Size rhs) {
			return (rhs.width * rhs.height - lhs.width * lhs.height);
		}
	};
	
	/**
	 * Tries to get the last known location from a location manager.
	 * 
	 * This method queries the gps provider, and if that gives no location it
	 * queries the network provider. If unable to get a location (or if the
	 * location manager is null), this will return null. 
	 * 
	 * @param locationManager The location manager currently being used.
	 * @return The last known location, or null if there is no such location.
	 */
	public static Location getLastLocation(LocationManager locationManager) {
		if(locationManager != null) {
			Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if(loc != null) {
				return loc;
			} else {
				// Reached only when the gps lookup returned null.
				return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Gets a timestamp in the format of YYYY-M-D H-m-s-millis
	 * @return The created timestamp
	 */
	public static String getTimestamp() {
		Calendar cal = Calendar.getInstance();
		// MONTH is zero-based, hence the +1. No field is zero-padded, so 9:05 gives "9-5".
		return cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + 
				"-" + cal.get(Calendar.DAY_OF_MONTH) + " " + cal.get(Calendar.HOUR_OF_DAY) + 
				"-" + cal.get(Calendar.MINUTE) + "-" + cal.get(Calendar.SECOND) + 
				"-" + cal.get(Calendar.MILLISECOND);
	}
	
	/**
	 * Method for ensuring a directory exists. If the directory does not exist,
	 * it will be created, together with any missing parent directories.
	 * 
	 * @param path The path for the directory
	 * @return True if the directory exists or if it doesn't exist but was created, false otherwise
	 */
	public static boolean ensureDirectory(String path) {
		File file = new File(path);
		if(file.exists()) {
			return true;
		} else {
			// mkdirs returns false if any directory in the path could not be created.
			return file.mkdirs();
		}
		
	}
	
}
