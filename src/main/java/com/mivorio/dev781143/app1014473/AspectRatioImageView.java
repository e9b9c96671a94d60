package com.mivorio.dev781143.app1014473;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image View that maintains a fixed aspect ratio, based on either the width or the height or both.
 */

public class AspectRatioImageView extends ImageView {

    /**
     * Flag that the width aspect ratio is fixed.
     */
    private final boolean fixWidthRatio;
    /**
     * Flag that the height aspect ratio is fixed.
     */
    private final boolean fixHeightRatio;

    /**
     * The view that serves as reference for the size of the image view.
     */
    private final int referenceViewId;

    /**
     * The ratio for part of the width of the image view compared to the reference view.
     */
    private final double widthRatio;
    /**
     * The ratio for part of the height of the image view compared to the reference view.
     */
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * fixRatio is a bit mask: bit 0x1 fixes the width ratio and bit 0x2 fixes the
     * height ratio, so a value of 3 sets both. A reference id of -1 means no reference view, and
     * both ratios default to 1.0.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        this.fixWidthRatio = (array.getInt(R.styleable.AspectRatioImageView_fixRatio, 0) & 0x1) == 0x1;
        this.fixHeightRatio = (array.getInt(R.styleable.AspectRatioImageView_fixRatio, 0) & 0x2) == 0x2;
        this.referenceViewId = array.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);

        this.widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // All values are copied into final fields before the array is recycled, so nothing reads
        // it afterwards.
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // This is the spec size minus padding. It can go negative when the padding is larger than
        // the spec.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // Get available dimensions based on an outer view
        if (referenceViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // A value of -1 means no limit. Only a positive limit that is smaller than the current
            // size shrinks it, so the reference view never enlarges the image.
            double maxWidth = -1.0;
            double maxHeight = -1.0;

            // Scan up the hierarchy, up to its top view (whose parent, in a window, is no View)
            ViewParent p = this.getParent();
            while (p instanceof View) {
                View parentView = (View) p;
                if (parentView.getId() == referenceViewId) {
                    ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
                    if (layoutParams != null) {
                        // An explicit layout size takes priority over the measured size. For
                        // example, a reference width of 400 with widthRatio 0.5 and 20 of
                        // horizontal padding gives a maxWidth of 180.
                        maxWidth = (layoutParams.width > 0 ? layoutParams.width : parentView.getMeasuredWidth()) * widthRatio - horizontalPadding;
                        if (layoutParams.height > 0) {
                            maxHeight = layoutParams.height * heightRatio - verticalPadding;
                        }
                        else {
                            maxHeight = parentView.getMeasuredHeight() * heightRatio - verticalPadding;
                        }
                        if (maxWidth > 0 && availableWidth > maxWidth) {
                            availableWidth = maxWidth;
                        }
                        if (maxHeight > 0 && availableHeight > maxHeight) {
                            availableHeight = maxHeight;
                        }
                    }
                    // The scan stops at the first ancestor with the id, even when that ancestor
                    // has no layout params.
                    break;
                }
                p = parentView.getParent();
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (fixWidthRatio && fixHeightRatio) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // The smaller scale makes the drawable fit both ways. For example, 300x300
                    // available with a 600x400 drawable gives min(0.5, 0.75) = 0.5, so the result
                    // is 300x200 plus padding. Math.abs turns negative available sizes into a
                    // positive scale.
                    double scale = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
                    widthSize = (int) (intrinsicWidth * scale + 0.5) + horizontalPadding;
                    widthMode = MeasureSpec.EXACTLY;
                    heightSize = (int) (intrinsicHeight * scale + 0.5) + verticalPadding;
                    heightMode = MeasureSpec.EXACTLY;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    // Drawables without an intrinsic size report -1, so they fall back to the
                    // normal measure.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (fixWidthRatio) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    // The width spec is kept and the height is derived from it, with +0.5
                    // rounding. For example, 300 available with a 600x400 drawable gives a height
                    // of 200 plus vertical padding.
                    heightSize = (int) (0.5 + drawable.getIntrinsicHeight() * availableWidth / intrinsicWidth) + verticalPadding;
                    heightMode = MeasureSpec.EXACTLY;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (fixHeightRatio) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // The height spec is kept and the width is derived from it. For example, 200
                    // available with a 600x400 drawable gives a width of 300 plus horizontal
                    // padding.
                    widthSize = (int) (0.5 + drawable.getIntrinsicWidth() * availableHeight / intrinsicHeight) + horizontalPadding;
                    widthMode = MeasureSpec.EXACTLY;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // don't have a drawable yet
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
