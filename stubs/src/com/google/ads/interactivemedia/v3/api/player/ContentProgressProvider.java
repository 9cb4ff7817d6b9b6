// Stand-in for Google IMA SDK v3 (not available here): the content's progress. The stand-in plays
// only a preroll, so it needs no member of it.
package com.google.ads.interactivemedia.v3.api.player;

public interface ContentProgressProvider {}
