package com.telvirix.imam;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that scales one or both of its measured sides to keep the drawable's aspect ratio. An
 * ancestor view picked by id can cap the available space.
 */
public class AspectRatioImageView extends ImageView
{
	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int targetViewId;
	private final double widthRatio;
	private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fitSides is a bit mask: bit 1 turns on fitWidth and bit 2 turns on fitHeight, so a
        // value of 3 sets both.
        fitWidth = ((typedArray.getInt(R.styleable.AspectRatioImageView_fitSides, 0) & 1) == 1);
        fitHeight = ((typedArray.getInt(R.styleable.AspectRatioImageView_fitSides, 0) & 2) == 2);
        // NO_ID means no target view, which turns the ancestor cap off.
        targetViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_targetAncestor, View.NO_ID);
        // Both ratios default to 1.0. When both stay at 1.0, the ancestor cap is skipped even if a
        // target id is set.
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.f);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.f);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The first thing we need to calculate is the available width and height
        // for the drawable. This depends on the size specification we get in the
        // measure spec, as well as the padding we will apply.

        // What are the upper bounds on our size?
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // What is the size we should report? This might be the specified size,
        // or a calculated size based on a limit.
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();

        // Space left for the drawable once padding is removed. It can be negative when the padding
        // is larger than the measured size.
        double availableWidth = widthSize - hPadding;
        double availableHeight = heightSize - vPadding;

        // The cap only applies when at least one ratio differs from 1.0.
        if (targetViewId != View.NO_ID && (widthRatio != 1.f || heightRatio != 1.f))
        {
			View targetView;
			// Walks up the parent views until the first one whose id matches. If no ancestor
			// matches before the window root, which is not a view, the available size is left
			// unchanged.
			for (ViewParent p = this.getParent(); p instanceof View; p = targetView.getParent())
			{
				targetView = (View) p;
				if (targetView.getId() == targetViewId)
				{
					final ViewGroup.LayoutParams lp = targetView.getLayoutParams();
					if (lp != null)
					{
						// A positive layout size wins. Otherwise (MATCH_PARENT, WRAP_CONTENT or 0)
						// the ancestor's last measured size is used, which may come from an
						// earlier pass. Example: lp.width 400, widthRatio 0.5 and 20 px of padding
						// give 180.
						final int baseWidth = (lp.width > 0 ? lp.width : targetView.getMeasuredWidth());
						final double currWidth = baseWidth * widthRatio - hPadding;
						final int baseHeight = (lp.height > 0 ? lp.height : targetView.getMeasuredHeight());
						final double currHeight = baseHeight * heightRatio - vPadding;
						// The cap only shrinks the available space and never grows it. A
						// non-positive result is ignored.
						if (currWidth > 0.0 && availableWidth > currWidth) availableWidth = currWidth;
						if (currHeight > 0.0 && availableHeight > currHeight) availableHeight = currHeight;
					}
					break;
				}
			}
		}

        final Drawable drawable = getDrawable();
        if (drawable != null) {
            if (fitWidth && fitHeight)
            {
                // We have to change both the width and the height
                final double iw = drawable.getIntrinsicWidth();
                final double ih = drawable.getIntrinsicHeight();

                if (iw > 0 && ih > 0)
                {
                    // Taking the smaller scale makes the drawable fit inside both sides. Example:
                    // 300x200 available and a 100x100 drawable give ratios 3 and 2, so the size is
                    // 200x200. Math.abs keeps the ratio non-negative when the available space is
                    // negative.
                    final double wRatio = Math.abs(availableWidth / iw);
                    final double hRatio = Math.abs(availableHeight / ih);
                    final double ratio = Math.min(wRatio, hRatio);

                    // We calculate the new desired dimensions by applying the ratio
                    final int desiredWidth = (int) ((iw * ratio) + 0.5);
                    final int desiredHeight = (int) ((ih * ratio) + 0.5);

                    // Both sides are forced exact, with the padding added back.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(desiredWidth + hPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(desiredHeight + vPadding, MeasureSpec.EXACTLY));
                }
                else
                {
					// We can't use the intrinsic dimensions to scale the bounds since they were not positive.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (fitWidth)
            {
                // Fit the height to the available space according to the aspect ratio as defined by the width
                final double iw = drawable.getIntrinsicWidth();
	            final double ih = drawable.getIntrinsicHeight();

                // Example: 300 available width and a 200x100 drawable give a height of 150.
                if (iw > 0)
                {
                    // We calculate the new desired dimensions by applying the ratio
                    final int desiredHeight = (int) (0.5 + availableWidth * ih / iw);

                    // The incoming width spec is passed on unchanged; only the height is forced.
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(desiredHeight + vPadding, MeasureSpec.EXACTLY));
                }
                else
                {
					// We can't use the intrinsic dimensions to scale the bounds since they were not positive
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (fitHeight)
            {
                // Fit the width to the available space according to the aspect ratio as defined by the height
	            final double iw = drawable.getIntrinsicWidth();
                final double ih = drawable.getIntrinsicHeight();

                if (ih > 0)
                {
                    // We calculate the new desired dimensions by applying the ratio
                    final int desiredWidth = (int) (0.5 + availableHeight * iw / ih);

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(desiredWidth + hPadding, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                }
                else
                {
					// We can't use the intrinsic dimensions to scale the bounds since they were not positive
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                // We are free to do whatever we like since the dimensions are not scaled based on the drawable.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            // We can't use the intrinsic dimensions to scale the bounds since there is no drawable.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
