/*
 * Robolectric checks of three helpers: MeasureUtils.clampToSpec sizing against a measure spec,
 * AppColorUtils keeping the tint both in memory and in the app_color preferences, and
 * StringUtils.compressWhitespace.
 */
package com.obdaro.android.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.obdaro.android.tools.data.AppColorUtils;
import com.obdaro.android.tools.data.StringUtils;
import com.obdaro.android.tools.view.MeasureUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ToolsTest {

    @Test
    public void clampToSpecFollowsTheSpecMode() {
        // AT_MOST caps 120 at 80 but leaves 50 as it is; EXACTLY gives 80 whatever is asked;
        // UNSPECIFIED returns the asked 120 unchanged.
        assertEquals(80, MeasureUtils.clampToSpec(120, View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.AT_MOST)));
        assertEquals(50, MeasureUtils.clampToSpec(50, View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.AT_MOST)));
        assertEquals(80, MeasureUtils.clampToSpec(50, View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY)));
        assertEquals(120, MeasureUtils.clampToSpec(120, View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.UNSPECIFIED)));
    }

    @Test
    public void tintIsPersisted() {
        // Before any tint is set, isInverted is false.
        assertFalse(AppColorUtils.isInverted());
        AppColorUtils.setDefaultTint(new AppColorUtils.Tint(Color.RED, true));
        assertTrue(AppColorUtils.isInverted());
        assertEquals(Color.RED, AppColorUtils.tintColor());
        // setDefaultTint also persists the color under tint_color in the private app_color
        // preferences, not only in memory.
        assertEquals(Color.RED, RuntimeEnvironment.getApplication()
                .getSharedPreferences("app_color", Context.MODE_PRIVATE).getInt("tint_color", 0));
    }

    @Test
    public void compressWhitespaceJoinsRuns() {
        // Leading and trailing whitespace is dropped, and each inner run, including newlines, tabs
        // and no-break spaces, becomes a single space.
        assertEquals("a b c", StringUtils.compressWhitespace("  a \n\t b\u00A0 c "));
    }
}
