package org.lansator.mobile;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.function.Consumer;

/**
 * A Consumer that passes its argument, cast to Boolean, to the activity method along with the
 * layouts, buttons and scroll view given at construction.
 */
public final class AdvertisedSettingsCallback implements Consumer {
    public final MainActivity activity;
    public final LinearLayout topLayout;
    public final LinearLayout bottomLayout;
    public final Button firstButton;
    public final Button secondButton;
    public final ScrollView scrollView;

    public AdvertisedSettingsCallback(MainActivity activity,
                                      LinearLayout topLayout,
                                      LinearLayout bottomLayout,
                                      Button firstButton,
                                      Button secondButton,
                                      ScrollView scrollView) {
        this.activity = activity;
        this.topLayout = topLayout;
        this.bottomLayout = bottomLayout;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.scrollView = scrollView;
    }

    @Override
    public final void accept(Object arg0) {
        activity.showTab(
                this.topLayout, this.bottomLayout, this.firstButton, this.secondButton,
                this.scrollView, (Boolean) arg0);
    }

}
