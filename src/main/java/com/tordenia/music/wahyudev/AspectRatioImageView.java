package com.tordenia.music.wahyudev;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Resizes to keep the drawable's aspect ratio, optionally capped by a fraction of an ancestor
 * view's size.
 */
public class AspectRatioImageView extends ImageView {

		private final boolean widthBased;
		private final boolean heightBased;
		private final double widthRatio;
		private final double heightRatio;
		private final int relativeViewId;

		/**
		 * Create with default xml attributes
		 * 
		 * @param c
		 *            Context
		 * @param attrs
		 *            Attributes
		 */
		public AspectRatioImageView(Context c, AttributeSet attrs) {
			this(c, attrs, 0);
		}

		/**
		 * Create
		 * 
		 * @param c
		 *            Context
		 * @param attrs
		 *            Attributes
		 * @param defStyle
		 *            Style
		 */
		public AspectRatioImageView(Context c, AttributeSet attrs, int defStyle) {
			super(c, attrs, defStyle);

			TypedArray a = c.obtainStyledAttributes(attrs,
					R.styleable.AspectRatioImageView, defStyle, 0);

			// basedOn is a bit mask: bit 1 derives height from width, bit 2 derives width from
			// height, and both together fit the drawable inside both sizes.
			widthBased = (a.getInt(R.styleable.AspectRatioImageView_basedOn, 0) & 1) == 1;
			heightBased = (a.getInt(R.styleable.AspectRatioImageView_basedOn, 0) & 2) == 2;
			// NO_ID means no relative view, which turns off the cap below.
			relativeViewId = a.getResourceId(R.styleable.AspectRatioImageView_relativeView, View.NO_ID);
			widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
			heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

			a.recycle();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			final int rawWidth = MeasureSpec.getSize(widthMeasureSpec);
			final int rawHeight = MeasureSpec.getSize(heightMeasureSpec);

			// Calculate desired width and height
			final int pH = getPaddingLeft() + getPaddingRight();
			final int pV = getPaddingTop() + getPaddingBottom();
			double desiredWidth = rawWidth - pH;
			double desiredHeight = rawHeight - pV;

			// The cap runs only when a ratio differs from 1 and a view id was given.
			if (((widthRatio != 1f || heightRatio != 1f)) &&
                    relativeViewId != View.NO_ID) {

				// Traverse view tree to find relative view
				View rv = null;
				ViewParent p = getParent();

				// Only ancestors are searched, nearest first, so siblings never match.
				while (p != null) {
					if (p instanceof View) {
						View pv = (View) p;
						if (pv.getId() == relativeViewId) {
							rv = pv;
							break;
						}
					}
					p = p.getParent();
				}

				if (rv != null) {
					// Get layout parameters
					ViewGroup.LayoutParams lp = rv.getLayoutParams();
					if (lp != null) {
						// Get relative view size
						int rW;
						int rH;

						// Width
						if (lp.width > 0) {
							rW = lp.width;
						} else {
							rW = rv.getMeasuredWidth();
						}

						// Height
						if (lp.height > 0) {
							rH = lp.height;
						} else {
							rH = rv.getMeasuredHeight();
						}

						// Calculate desired size from layout parameters
						final double dW = rW * widthRatio - pH;
						final double dH = rH * heightRatio - pV;
						// The cap can only shrink the size, and a result of 0 or less is ignored.
						// Example: ancestor width 400, ratio 0.5 and padding 20 give 180, so a
						// desired 300 becomes 180.
						if (dW > 0 && desiredWidth > dW)
							desiredWidth = dW;
						if (dH > 0 && desiredHeight > dH)
							desiredHeight = dH;
					}
				}
			}

			// Adjust desired size to relative view size and Apply calculated
			// size as constraints
			Drawable d = getDrawable();
			if (d != null) {
				if (widthBased && heightBased) {
					final double iW = d.getIntrinsicWidth();
					final double iH = d.getIntrinsicHeight();
					// Drawables with no intrinsic size report -1, so measure normally.
					if (iW <= 0 || iH <= 0) {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					} else {
						// Taking the smaller scale keeps both sides within bounds. Example: space
						// 300x200 and drawable 100x50 give factors 3 and 4, so 3 is used and the
						// result is 300x150 plus padding.
						double factor = Math.min(
								Math.abs(desiredWidth / iW),
								Math.abs(desiredHeight / iH));
						int finalWidth = (int) (iW * factor + .5) + pH;
						int finalHeight = (int) (iH * factor + .5) + pV;

						super.onMeasure(
								MeasureSpec.makeMeasureSpec(finalWidth,
										MeasureSpec.EXACTLY),
								MeasureSpec.makeMeasureSpec(finalHeight,
										MeasureSpec.EXACTLY));
					}
				} else if (widthBased) {
					final double iW = d.getIntrinsicWidth();
					if (iW <= 0) {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					} else {
						// The width spec passes through unchanged; only the height is forced.
						int finalHeight = (int) (0.5 + desiredWidth
								* d.getIntrinsicHeight() / iW)
								+ pV;
						super.onMeasure(
								widthMeasureSpec,
								MeasureSpec.makeMeasureSpec(finalHeight,
										MeasureSpec.EXACTLY));
					}
				} else if (heightBased) {
					final double iH = d.getIntrinsicHeight();
					if (iH <= 0) {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					} else {
						int finalWidth = (int) (0.5 + desiredHeight
								* d.getIntrinsicWidth() / iH) + pH;
						super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth,
								MeasureSpec.EXACTLY), heightMeasureSpec);
					}
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
	}
