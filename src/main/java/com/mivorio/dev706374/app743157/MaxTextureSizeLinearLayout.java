/*
 * A LinearLayout that, on its first draw, reads the hardware canvas's maximum bitmap width and
 * height and stores them in the static TextureSize fields.
 */
package com.mivorio.dev706374.app743157;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * This layout will attempt to obtain the max texture size from the hardware canvas
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Layouts skip onDraw by default; clearing that flag lets the first draw reach onDraw.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Only a hardware canvas reports the GPU texture limit, and getMaximumBitmapWidth needs
        // API 14.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            TextureSize.maxWidth = canvas.getMaximumBitmapWidth();
            TextureSize.maxHeight = canvas.getMaximumBitmapHeight();
        }
        // Turned off after the first pass, even on a software canvas, so later draws skip onDraw.
        setWillNotDraw(true);
    }
}
