package com.bririlin.appstudio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Issue cover image of a featured cell or of the left menu; filled by ImageDownloader.
 */
public class FeaturedItemImageView extends ImageView {

    public FeaturedItemImageView(Context context) {
        super(context);
    }

    public FeaturedItemImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeaturedItemImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
