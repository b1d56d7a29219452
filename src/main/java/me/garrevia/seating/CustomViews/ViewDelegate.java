/*
 * Asks whether view v is ready for a pull at touch point x, y.
 */
package me.garrevia.seating.CustomViews;

import android.view.View;

public interface ViewDelegate {
    boolean isReadyForPull(View v, float x, float y);
}
