/*
 * Binds a tab switch for the settings screen. The two panels, two tab buttons and scroll view are
 * fixed when the callback is built, so whoever calls it supplies only the flag, and each call goes
 * straight to MainActivity.showTab.
 */
package org.lansator.mobile;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.function.Consumer;

/**
 * A Consumer that passes its argument to the activity method along with the layouts, buttons and
 * scroll view given at construction.
 */
public final class AdvertisedSettingsCallback implements Consumer<Boolean> {
    /**
     * Set once in the constructor and never changed, so every accept call passes the same views.
     * One instance can be invoked any number of times.
     */
    public final MainActivity activity;
    public final LinearLayout strengthPanel;
    public final LinearLayout uciPanel;
    public final Button strengthTab;
    public final Button uciTab;
    public final ScrollView scroll;

    public AdvertisedSettingsCallback(MainActivity activity,
                                      LinearLayout strengthPanel,
                                      LinearLayout uciPanel,
                                      Button strengthTab,
                                      Button uciTab,
                                      ScrollView scroll) {
        this.activity = activity;
        this.strengthPanel = strengthPanel;
        this.uciPanel = uciPanel;
        this.strengthTab = strengthTab;
        this.uciTab = uciTab;
        this.scroll = scroll;
    }

    @Override
    public final void accept(Boolean show) {
        // Arguments follow showTab's order: the two panels, then the two buttons, then the scroll
        // view, with the flag last.
        activity.showTab(
                this.strengthPanel, this.uciPanel, this.strengthTab, this.uciTab,
                this.scroll, show);
    }

}
