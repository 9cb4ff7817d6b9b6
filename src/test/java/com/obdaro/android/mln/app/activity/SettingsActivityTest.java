/*
 * Opens SettingsActivity on a screen 1000dp high and reads back every visible TextView, checking
 * what the general, alerts and developer screens show. The push module is set to one with no
 * providers, which decides whether the alerts entry and the no-alerts message appear. A second
 * test unloads the app and checks that the screen finishes at once and forwards itself through
 * AppLoadingActivity. shownText walks the whole view tree from the window's decor view, so only
 * views that have been created are seen.
 */
package com.obdaro.android.mln.app.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.loading.AppLoadingActivity;
import com.obdaro.android.mln.session.MLNSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theSettingsScreensOpen() {
        // An empty provider list gives an app that does not push; the assertions on the general
        // and alerts screens depend on this.
        MobileLocalNews.setPushModule(PushModule.create(Collections.emptyList()));
        MobileLocalNews.setLoaded();
        MLNSession session = MLNSession.getExistingInstance(app);
        session.recordEvent(session.getEventFactory().createWebPageViewedEvent("https://example.test/page"));

        // The boolean picks the screen: false gives the general settings and true gives the alerts
        // settings.
        List<String> general = shownText(open(SettingsActivity.getLaunchIntent(app, false)));
        assertTrue(general.contains("Use my location"));
        assertFalse("alerts are offered only by apps that push", general.contains("Choose the alerts you receive"));

        List<String> alerts = shownText(open(SettingsActivity.getLaunchIntent(app, true)));
        assertTrue(alerts.contains("News alerts"));
        assertTrue(alerts.contains("This app sends no alerts"));

        List<String> developer = shownText(open(SettingsActivity.settingsIntent(app, SettingsActivity.SettingType.TEST_APP)));
        assertTrue(developer.contains("Show hidden content"));
        // The developer screen must show the current session's id verbatim.
        assertTrue(developer.contains(session.getSessionId()));
        // The whole collected list is the failure message, so a miss shows everything that was on
        // screen.
        assertTrue(developer.toString(), developer.toString().contains("web_page_view"));
    }

    @Test
    public void aScreenOpenedBeforeLoadingLoadsFirstThenComesBack() {
        MobileLocalNews.unload();
        Intent settings = SettingsActivity.getLaunchIntent(app, false);

        // Built while unloaded; the activity must not show itself but redirect.
        Activity activity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();

        assertTrue(activity.isFinishing());
        Intent loading = shadowOf(app).getNextStartedActivity();
        assertEquals(AppLoadingActivity.class.getName(), loading.getComponent().getClassName());
        // The forwarded intent is read under its literal extra key, and it must target this same
        // settings screen.
        Intent next = loading.getParcelableExtra("AppLoadingActivity.EXTRA_NEXT");
        assertEquals(settings.getComponent(), next.getComponent());
    }

    private static Activity open(Intent intent) {
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /**
     * Texts are collected depth first in view-tree order.
     */
    private static List<String> shownText(Activity activity) {
        List<String> text = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), text);
        return text;
    }

    private static void collect(View view, List<String> text) {
        // isShown is true only when the view and all its ancestors are visible and attached, so
        // text inside hidden groups is skipped even though the walk still descends into them.
        if (view.isShown() && view instanceof TextView) {
            text.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
