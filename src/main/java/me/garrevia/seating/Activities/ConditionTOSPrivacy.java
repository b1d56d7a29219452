/*
 * Activity with no layout: onCreate only runs the shared Utils.isTablet call after the framework
 * setup.
 */
package me.garrevia.seating.Activities;

import android.app.Activity;
import android.os.Bundle;

import me.garrevia.seating.Utils;

public class ConditionTOSPrivacy extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.isTablet(this);
    }

}
