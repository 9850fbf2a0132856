/*
 * Keeps a frame layout at a fixed width-to-height ratio, read from XML attributes in init or set
 * through the setters, which trigger a new layout only when their value changes. onMeasure first
 * measures normally, then either remeasures with exact specs sized to the ratio or, when padding
 * is managed, pads the content to the ratio and remeasures with the original specs. mPadding holds
 * the padding last computed, so it can be re-applied before each measure.
 */
package com.norvenia.neuro.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.norvenia.neuro.R;
import com.norvenia.neuro.utils.Utils;

public class ProportionalFrameLayout extends FrameLayout {

	public static final String TAG = Utils.getTag(ProportionalFrameLayout.class);

	/**
	 * Chooses which measured side stays fixed when resizing to the ratio; BASIC_DISABLED keeps
	 * whichever side lets the result fit inside the first measurement.
	 */
	public static final int BASIC_DISABLED = 0;
	public static final int BASIC_WIDTH = 1;
	public static final int BASIC_HEIGHT = 2;

	/**
	 * Width divided by height; 0 turns off all ratio handling in onMeasure.
	 */
	private float mRatio = 0;
	private int mBasicSide = BASIC_DISABLED;

	/**
	 * Padding last computed by onMeasure in padding mode; while padding is managed it overrides
	 * any padding set from outside.
	 */
	private final Rect mPadding = new Rect();
	private boolean mManagePadding = false;

	public ProportionalFrameLayout(Context context) {
        super(context);
		init(context, null, 0, 0);
    }

	public ProportionalFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
		init(context, attrs, 0, 0);
    }

	public ProportionalFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		init(context, attrs, defStyle, 0);
    }

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ProportionalFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs, defStyleAttr, defStyleRes);
	}

	@SuppressWarnings("UnusedParameters")
	private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
		// Without attributes the defaults stay: no basic side, ratio 0 and unmanaged padding.
		if(attrs !=null) {
			final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProportionalFrameLayout, defStyleAttr, defStyleRes);
			setBasicSide(a.getInt(R.styleable.ProportionalFrameLayout_basicSide, BASIC_DISABLED));
			setRatio(a.getFloat(R.styleable.ProportionalFrameLayout_ratio, 0));
			managePadding(a.getBoolean(R.styleable.ProportionalFrameLayout_managePadding, false));
			a.recycle();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Restores the computed padding if it was changed since, so the first measure sees the
		// padding the ratio was worked out for.
		if(mManagePadding){
			if(getPaddingLeft() != mPadding.left || getPaddingTop() != mPadding.top
					|| getPaddingRight() != mPadding.right || getPaddingBottom() != mPadding.bottom){
				setPadding(mPadding.left, mPadding.top, mPadding.right, mPadding.bottom);
			}
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if(mRatio == 0){
			return;
		}

		final int wrapContentWidth = getMeasuredWidth();
		final int wrapContentHeight = getMeasuredHeight();

		// Nothing is adjusted when both sides measured as 0.
		if(wrapContentWidth > 0 || wrapContentHeight > 0){
			if(mManagePadding){
				// Compares the content area inside the current padding against the ratio, so
				// padding that already gives the ratio skips the rework.
				if(Math.abs((wrapContentWidth - mPadding.left - mPadding.right)
						- (wrapContentHeight - mPadding.top - mPadding.bottom) * mRatio) > 0.01){
					// Example: measured 400x200 with ratio 1 gives 2 > 1, so 400 - 200 = 200 extra
					// pixels split 100 left and 100 right; with 201 extra, rounding gives 101 left
					// and 100 right, so an odd pixel goes left or top.
					if(1f * wrapContentWidth / wrapContentHeight > mRatio){
						float extraPadding = wrapContentWidth - wrapContentHeight * mRatio;
						mPadding.left = Math.round(extraPadding / 2);
						mPadding.right = Math.round(extraPadding - mPadding.left);
						mPadding.top = mPadding.bottom = 0;
					}else{
						mPadding.left = mPadding.right = 0;
						float extraPadding = wrapContentHeight - wrapContentWidth / mRatio;
						mPadding.top = Math.round(extraPadding / 2);
						mPadding.bottom = Math.round(extraPadding - mPadding.top);
					}
					setPadding(mPadding.left, mPadding.top, mPadding.right, mPadding.bottom);

					// Measures again with the original specs so children lay out inside the new
					// padding.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				if(Math.abs(wrapContentWidth - wrapContentHeight * mRatio) > 0.01){
					int newWidth, newHeight;
					switch(mBasicSide){
						case BASIC_WIDTH:
							newWidth = wrapContentWidth;
							// Truncates: width 300 with ratio 1.5 gives height 200, and width 301
							// also gives 200.
							newHeight = (int) (wrapContentWidth / mRatio);
							break;
						case BASIC_HEIGHT:
							newHeight = wrapContentHeight;
							newWidth = (int) (wrapContentHeight * mRatio);
							break;
						case BASIC_DISABLED:
						default: {
							// Shrinks the side that is too long so the result fits inside the
							// first measurement: 400x200 with ratio 1.5 has 2 > 1.5, so height
							// stays 200 and width becomes 300.
							if (1f * wrapContentWidth / wrapContentHeight > mRatio) {
								newHeight = wrapContentHeight;
								newWidth = Math.round(wrapContentHeight * mRatio);
							} else {
								newHeight = Math.round(wrapContentWidth / mRatio);
								newWidth = wrapContentWidth;
							}
						}
						break;
					}

					// Exact specs force the frame and its children to the computed size, whatever
					// the parent's specs allowed.
					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
				}
			}
		}
	}

	public float getBasicSide(){
		return mBasicSide;
	}

	public void setBasicSide(int basicSide){

		// Any value other than the three constants falls back to BASIC_DISABLED.
		if(basicSide != BASIC_WIDTH && basicSide != BASIC_HEIGHT && basicSide != BASIC_DISABLED){
			basicSide = BASIC_DISABLED;
		}

		// Layout is requested only on a real change, as in the other setters.
		if(mBasicSide != basicSide) {
			this.mBasicSide = basicSide;
			requestLayout();
			invalidate();
		}
	}

	public float getRatio(){
		return mRatio;
	}

	public void setRatio(float ratio){

		if(mRatio != ratio) {
			this.mRatio = ratio;
			requestLayout();
			invalidate();
		}
	}

	public boolean hasManagePadding(){
		return mManagePadding;
	}

	/**
	 * When enabled, the ratio is kept by padding the content instead of resizing the view.
	 * @param managePadding whether padding is managed by this layout
	 */
	public void managePadding(boolean managePadding){
		if(mManagePadding != managePadding) {
			mManagePadding = managePadding;
			requestLayout();
			invalidate();
		}
	}
}
