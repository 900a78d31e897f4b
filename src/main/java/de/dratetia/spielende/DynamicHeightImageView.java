/*
 * Measures as an ImageView would. Once setRatio has given a positive ratio, it replaces the height
 * with the measured width times that ratio. setRatio asks for a new layout so the new height takes
 * effect.
 */
package de.dratetia.spielende;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose height follows its width: height = width * ratio, once a ratio is set.
 */
public class DynamicHeightImageView extends ImageView {

    private float mRatio;

    public DynamicHeightImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRatio(float ratio) {
        mRatio = ratio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (mRatio > 0) {
            int width = getMeasuredWidth();
            // Width 300 and ratio 0.75 give height 225; the int cast drops any fraction, so 0.7
            // would give 210.
            setMeasuredDimension(width, (int) (width * mRatio));
        }
    }
}
