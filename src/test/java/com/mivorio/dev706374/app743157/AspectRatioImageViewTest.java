package com.mivorio.dev706374.app743157;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private static AspectRatioImageView measured(String fixedRatio, int width, int height) {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fixedRatio, fixedRatio).build();
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
		BitmapDrawable drawable = new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		drawable.setTargetDensity(drawable.getBitmap().getDensity());
		view.setImageDrawable(drawable);
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
		return view;
	}

	@Test
	public void sizesToTheDrawablesRatioAsItsAttrsSay() {
		AspectRatioImageView both = measured("width|height", 300, 300);
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());

		AspectRatioImageView width = measured("width", 400, 1000);
		assertEquals(200, width.getMeasuredHeight());

		AspectRatioImageView height = measured("height", 1000, 50);
		assertEquals(100, height.getMeasuredWidth());
	}
}
