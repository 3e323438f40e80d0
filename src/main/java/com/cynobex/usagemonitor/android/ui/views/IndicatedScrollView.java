package com.cynobex.usagemonitor.android.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that shows its icon view (a "more below" arrow) while content lies below the visible
 * part, and hides it once the bottom is reached or when everything fits.
 */
public class IndicatedScrollView extends ScrollView {
  private View iconView;

  public IndicatedScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setIconView(View iconView) {
    this.iconView = iconView;
    updateIconView();
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    updateIconView();
  }

  @Override
  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    super.onScrollChanged(l, t, oldl, oldt);
    updateIconView();
  }

  private void updateIconView() {
    if (iconView != null) {
      // The content's bottom edge lies below the visible area while there is more to scroll to.
      boolean moreBelow = getChildCount() > 0
          && getChildAt(0).getBottom() + getPaddingBottom() > getScrollY() + getHeight();
      iconView.setVisibility(moreBelow ? View.VISIBLE : View.INVISIBLE);
    }
  }
}
