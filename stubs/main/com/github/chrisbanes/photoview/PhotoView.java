/*
 * Stand-in for PhotoView (com.github.chrisbanes.photoview), which no package registry serves: an
 * ImageView that shows what it is given, without PhotoView's zoom and pan gestures.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Only the layout-inflation constructor exists, unlike PhotoView, which can also be built from a
 * Context alone.
 */
public class PhotoView extends ImageView {
    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
