// Stand-in for Google IMA SDK v3 (not available here): the app's ad player. The stand-in draws its
// placeholder ad in the ad container itself, so it calls no member of the player.
package com.google.ads.interactivemedia.v3.api.player;

public interface VideoAdPlayer {}
