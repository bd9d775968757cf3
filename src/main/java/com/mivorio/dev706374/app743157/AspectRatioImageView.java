/*
 * An ImageView that sizes itself from its drawable's intrinsic proportions, following flags read
 * from the fixedRatio attribute. The constructor reads every setting once into final fields.
 * onMeasure first shrinks the available content area to a scaled size of an optional ancestor,
 * then turns that area into exact measure specs. With no drawable, no flags or no usable intrinsic
 * size, it falls back to plain ImageView measuring.
 */
package com.mivorio.dev706374.app743157;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	// target bit values
	private static final int WIDTH = 1;  // 00000001
	/**
	 * Both flags come from the fixedRatio attribute; the value 3 sets both bits and keeps the
	 * full aspect ratio.
	 */
	private static final int HEIGHT = 2; // 00000010
	
	/**
	 * When set alone, width follows the incoming spec and height is derived from it;
	 * keepHeightRatio is the mirror case.
	 */
	private final boolean keepWidthRatio;
	private final boolean keepHeightRatio;
	private final int targetViewId;
	/**
	 * Both default to 1.0; when both stay 1.0 the ancestor search is skipped even if targetViewId
	 * is set.
	 */
	private final double widthRatio, heightRatio;

	/**
	 * @see android.widget.ImageView#ImageView(Context, AttributeSet)
	 */
	public AspectRatioImageView(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	/**
	 * @see android.widget.ImageView#ImageView(Context, AttributeSet, int)
	 */
	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		// The attribute defaults to 0, which sets neither bit, so measuring then matches a plain
		// ImageView.
		this.keepWidthRatio = ((a.getInt(R.styleable.AspectRatioImageView_fixedRatio, 0) & WIDTH) == WIDTH);
		this.keepHeightRatio = ((a.getInt(R.styleable.AspectRatioImageView_fixedRatio, 0) & HEIGHT) == HEIGHT);
		// No target ancestor turns off the ancestor cap.
		this.targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetViewId, View.NO_ID);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		
		// The TypedArray must not be touched after recycle, so every value is copied into fields
		// first.
		a.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
		final int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
		
		// Content area without padding, kept as double so the ratio math keeps fractions; it goes
		// negative if padding exceeds the spec size.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		
		if (this.targetViewId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0))
		{
			ViewParent parent = this.getParent();
			// The climb stops at the first parent that is not a View, leaving the caps unchanged
			// when no ancestor has the id.
			while(parent instanceof View)
			{
				final View parentView = (View)parent;
				if (parentView.getId() == targetViewId)
				{
					final ViewGroup.LayoutParams lp = parentView.getLayoutParams();
					if (lp != null)
					{
						// An explicit positive layout size wins; otherwise the ancestor's last
						// measured size is used.
						final int width = (lp.width > 0 ? lp.width : parentView.getMeasuredWidth());
						final int height = (lp.height > 0 ? lp.height : parentView.getMeasuredHeight());
							
						final double ancestorMaxWidth = (width * this.widthRatio) - paddingWidth;
						final double ancestorMaxHeight = (height * this.heightRatio) - paddingHeight;
						
						// A cap can only lower the limit, never raise it. Example: width 400,
						// widthRatio 0.5, padding 20 gives 180, so a maxWidth of 300 becomes 180.
						if (ancestorMaxWidth > 0 && maxWidth > ancestorMaxWidth)
							maxWidth = ancestorMaxWidth;
						if (ancestorMaxHeight > 0 && maxHeight > ancestorMaxHeight)
							maxHeight = ancestorMaxHeight;
					}
					break;
				}
				parent = parentView.getParent();
			}
		}
		
		final Drawable d = this.getDrawable();
		if (d != null)
		{
			// Both flags fit the drawable inside the box with one uniform factor. Example:
			// intrinsic 200x100 in a 300x300 area gives scales 1.5 and 3, factor 1.5, so 300x150
			// plus padding.
			if (this.keepWidthRatio && this.keepHeightRatio)
			{
				final double intrinsicWidth = d.getIntrinsicWidth();
				final double intrinsicHeight = d.getIntrinsicHeight();
				// Drawables without an intrinsic size report a non-positive value and take the
				// default path.
				if (intrinsicWidth > 0 && intrinsicHeight > 0)
				{
					double scaleW = maxWidth / intrinsicWidth;
					double scaleH = maxHeight / intrinsicHeight;
					double factor = Math.min(Math.abs(scaleW), Math.abs(scaleH));
					int w = (int)((intrinsicWidth * factor) + 0.5) + paddingWidth;
					int h = (int)((intrinsicHeight * factor) + 0.5) + paddingHeight;
					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (this.keepWidthRatio)
			{
				final double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0)
				{
					final double intrinsicHeight = d.getIntrinsicHeight();
					// Adding 0.5 before the cast rounds to nearest for positive values. Example:
					// maxWidth 300 with intrinsic 200x100 gives height 150 plus padding.
					int h = (int)(((maxWidth * intrinsicHeight) / intrinsicWidth) + 0.5) + paddingHeight;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (this.keepHeightRatio)
			{
				final double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0)
				{
					final double intrinsicWidth = d.getIntrinsicWidth();
					int w = (int)(((maxHeight * intrinsicWidth) / intrinsicHeight) + 0.5) + paddingWidth;
					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
