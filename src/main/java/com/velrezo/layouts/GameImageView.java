/*
 * Forces the image view to be square. After the normal measure pass it reuses the measured width
 * as the height, so a view 300 pixels wide becomes 300 by 300.
 */
package com.velrezo.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GameImageView extends ImageView {

    public GameImageView(Context context) {
        super(context);
    }

    public GameImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GameImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();

        setMeasuredDimension(width, width);
    }
}
