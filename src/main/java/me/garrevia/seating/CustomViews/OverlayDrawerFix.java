/*
 * Subclasses OverlayDrawer from the menudrawer library and forwards each of the three standard
 * view constructors to it, adding no behaviour of its own.
 */
package me.garrevia.seating.CustomViews;

import android.content.Context;
import android.util.AttributeSet;

import net.simonvt.menudrawer.OverlayDrawer;

public class OverlayDrawerFix extends OverlayDrawer {
    public OverlayDrawerFix(Context context) {
        super(context);
    }

    public OverlayDrawerFix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverlayDrawerFix(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
