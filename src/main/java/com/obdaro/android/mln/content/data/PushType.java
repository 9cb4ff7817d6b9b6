/*
 * The push kinds; the push service derives each kind's notification id and request code from its
 * ordinal.
 */
package com.obdaro.android.mln.content.data;

/**
 * The kinds of push message; each has its own notification and its own unread titles.
 */
public enum PushType {
    NEWS,
    WEATHER
}
