/*
 * Robolectric tests that measure AspectRatioImageView around a 200×100 bitmap. The first measured
 * helper builds the view from a fixedRatio attribute, and the second sets the drawable and
 * measures under AT_MOST limits, so each assertion reads how the view fits a 2:1 image into a
 * given box. The second test places the view beside the view its targetViewId names rather than
 * inside it.
 */
package com.mivorio.dev706374.app743157;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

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
		return measured(new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs), width, height);
	}

	private static AspectRatioImageView measured(AspectRatioImageView view, int width, int height) {
		BitmapDrawable drawable = new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		// Targeting the bitmap's own density keeps the drawable's intrinsic size at exactly
		// 200×100, whatever the test screen density.
		drawable.setTargetDensity(drawable.getBitmap().getDensity());
		view.setImageDrawable(drawable);
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
		return view;
	}

	@Test
	public void sizesToTheDrawablesRatioAsItsAttrsSay() {
		// With both flags, the 300 width limit decides, and the 2:1 ratio makes the height 150.
		AspectRatioImageView both = measured("width|height", 300, 300);
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());

		// With width only, the 400 limit gives a height of 400 / 2 = 200, which is under the 1000
		// limit.
		AspectRatioImageView width = measured("width", 400, 1000);
		assertEquals(200, width.getMeasuredHeight());

		// With height only, the 50 limit gives a width of 50 × 2 = 100.
		AspectRatioImageView height = measured("height", 1000, 50);
		assertEquals(100, height.getMeasuredWidth());
	}

	@Test
	public void aTargetThatIsNoAncestorLeavesTheBoundsAsTheyAre() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fixedRatio, "width|height")
				.addAttribute(R.attr.targetViewId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		FrameLayout frame = new FrameLayout(activity);
		View sibling = new View(activity);
		sibling.setId(R.id.recycler);
		frame.addView(sibling);
		frame.addView(view);
		activity.setContentView(frame);
		// widthRatio 0.5 would scale a width taken from the target, but the target is a sibling,
		// not an ancestor, so the width stays at the 300 limit.
		assertEquals(300, measured(view, 300, 300).getMeasuredWidth());
	}
}
