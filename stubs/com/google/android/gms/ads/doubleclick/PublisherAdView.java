// Stand-in for Google Mobile Ads' PublisherAdView (play-services-ads, not served; ads are a
// service): a view that shows no ad, with the lifecycle calls the screens make.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.widget.FrameLayout;

public class PublisherAdView extends FrameLayout {

    public PublisherAdView(Context context) {
        super(context);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        removeAllViews();
    }
}
