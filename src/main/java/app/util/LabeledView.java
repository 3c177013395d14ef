/*
 * Scrollable view that carries a public text label set at construction.
 */
package app.util;

import android.content.Context;

import app.widget.ScrollableView;

public class LabeledView extends ScrollableView {
	  public String label;

	public LabeledView(Context context, String label) {
		super(context);
		this.label = label;
	}
	
}
