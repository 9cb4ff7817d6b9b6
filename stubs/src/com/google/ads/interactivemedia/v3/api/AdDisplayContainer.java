// Stand-in for Google IMA SDK v3 (not available here): where the ad is shown.
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

public class AdDisplayContainer {
    ViewGroup adContainer;

    /**
     * The player is ignored here; IMA plays ads through it.
     */
    public void setPlayer(VideoAdPlayer player) {}
    public void setAdContainer(ViewGroup container) { adContainer = container; }
}
