/*
 * Holds two stateless static helpers shared across the app: a short toast, and a bit count of a
 * float's integer part.
 */
package app.util;

import android.content.Context;
import android.widget.Toast;

/**
 * The app's small shared helpers: a short toast, and the bit length of a ratio's whole part.
 */
public class Helpers {

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The number of binary digits of the value's whole part: 4 and 5 give 3, 1 gives 1, and
	 * anything below 1 gives 0.
	 */
	public static int bitLength(float value) {
		// The cast truncates, so 8.9 becomes 8, binary 1000, giving 4; NaN fails the comparison,
		// casts to 0 and also gives 0.
		return value < 1 ? 0 : 32 - Integer.numberOfLeadingZeros((int) value);
	}
}
