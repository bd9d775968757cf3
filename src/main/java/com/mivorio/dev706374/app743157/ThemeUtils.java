/*
 * Reads colours from the current theme or a given theme and derives contrast and dimmed colours
 * from them. resolveColor is the common step: it reads one attribute through
 * obtainStyledAttributes, so every getter built on it yields 0 when the attribute holds no colour.
 */
package com.mivorio.dev706374.app743157;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours and themes read from theme attributes.
 */
public class ThemeUtils {
	/** The resource id a theme attribute points at, or 0 when it does not resolve to one. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows attribute references to their final value, so an attribute that
		// points at another attribute still gives that resource's id.
		if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
		return value.resourceId;
	}

	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	public static int getPrimaryTextColor(Context context) {
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	/** The colour with the alpha of the theme's secondary text colour. */
	public static int getSecondaryTextColor(Context context, int color) {
		int alpha = Color.alpha(resolveColor(context, android.R.attr.textColorSecondary));
		// Example: a theme secondary text colour with alpha 0x8A and color 0xFF2196F3 give
		// 0x8A2196F3; the passed colour's own alpha is dropped.
		return (alpha << 24) | (color & 0x00ffffff);
	}

	/** The colorPrimary of the given theme. */
	public static int getPrimaryColor(Context context, int themeResId) {
		return resolveColor(getThemedContext(context, themeResId), R.attr.colorPrimary);
	}

	/** Black or white, whichever reads better on the colour. */
	public static int getContrastColor(int color) {
		// Weighted brightness from 0 to 1; for example, yellow (255, 255, 0) gives 0.886 and so
		// black, while pure blue gives 0.114 and so white.
		double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
		return luminance > 0.5 ? Color.BLACK : Color.WHITE;
	}

	/** The colour halfway between the two, as a dimmed version of color on background. */
	public static int getSecondaryColor(int background, int color) {
		// Each channel is the integer mean, so a white background and black color give 127 per
		// channel; alpha is taken from color alone.
		return Color.argb(Color.alpha(color),
				(Color.red(background) + Color.red(color)) / 2,
				(Color.green(background) + Color.green(color)) / 2,
				(Color.blue(background) + Color.blue(color)) / 2);
	}

	// A colour attribute may hold a plain colour or a colour state list; its default colour counts.
	public static int resolveColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		try {
			ColorStateList list = a.getColorStateList(0);
			return list != null ? list.getDefaultColor() : 0;
		} finally {
			a.recycle();
		}
	}
}
