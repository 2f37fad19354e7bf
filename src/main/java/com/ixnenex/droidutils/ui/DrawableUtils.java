package com.ixnenex.droidutils.ui;

import android.graphics.drawable.Drawable;

import com.ixnenex.droidutils.AppDelegateBase;

public class DrawableUtils {

    /**
     * A copy of the drawable whose shape is painted in the given colour; the shared drawable stays
     * as it is.
     */
    public static Drawable getTintedDrawable(int drawableResId, int color) {
        Drawable drawable = AppDelegateBase.getInstance().getDrawable(drawableResId).mutate();
        drawable.setTint(color);
        return drawable;
    }
}
