/*
 * A web view that sorts every scroll change into top, middle or bottom and reports it to the
 * single listener set through setOnScrollChangeListener. The listener is called on every change,
 * so it must be set before the page scrolls.
 */
package com.cybelio.tqccloud.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class TQCWebView extends WebView {

    private OnScrollChangeListener scrollListener;

    public TQCWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // Bottom means the scaled content height equals the view height plus scrollY within one
        // pixel. For example, content height 1000 at scale 2.0 gives 2000, and 800 + 1200 = 2000,
        // so that is the bottom.
        if (Math.abs(getContentHeight() * getScale() - (getHeight() + getScrollY())) < 1) {
            scrollListener.onScrollBottom(l, t, oldl, oldt);
        } else if (getScrollY() == 0) {
            scrollListener.onScrollTop(l, t, oldl, oldt);
        } else {
            scrollListener.onScrollMiddle(l, t, oldl, oldt);
        }
    }

    public void setOnScrollChangeListener(OnScrollChangeListener listener) {
        scrollListener = listener;
    }

    public interface OnScrollChangeListener {
        void onScrollTop(int l, int t, int oldl, int oldt);

        void onScrollMiddle(int l, int t, int oldl, int oldt);

        void onScrollBottom(int l, int t, int oldl, int oldt);
    }
}
