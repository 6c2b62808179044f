package com.daldelix.blecarnewtorc.view;

import android.content.Context;
import android.view.View;

/**
 * The left joystick that StandardControlActivity recentres when one is shown.
 */
public class Car_Left extends View {

    public float x, y;
    public float width, height;

    public Car_Left(Context context) {
        super(context);
    }
}
