/*
 * ViewPager that lets horizontally scrollable ScrollableView children take a swipe before the
 * pager turns the page.
 */
package app.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class NestedViewPager extends ViewPager {

  public NestedViewPager(Context context) {
      super(context,null);
  }

  @SuppressLint("NewApi")
  @Override
  public boolean canScroll(View v, boolean checkV, int dx, int x, int y) {

      if (v instanceof ScrollableView) {
          // dx is the finger's drag delta, and content moves the opposite way. So dx 10 (a drag to
          // the right) asks whether the child can scroll left.
          return v.canScrollHorizontally(-dx);
      } else  {
          return super.canScroll(v, checkV, dx, x, y);
      }
      
  }
  
}
