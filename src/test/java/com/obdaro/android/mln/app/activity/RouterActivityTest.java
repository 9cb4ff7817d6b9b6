package com.obdaro.android.mln.app.activity;

import android.app.Application;
import android.content.Intent;

import com.obdaro.android.mln.SampleApp;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.loading.AppLoadingActivity;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.mlndata.uri.MlnNavUri;
import com.obdaro.mlndata.uri.MlnUri;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RouterActivityTest {
    private static StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    /** Before the application is created: it reads mln.server when it builds its HTTP client. */
    @BeforeClass
    public static void startServer() {
        server = SampleApp.startServer();
    }

    @AfterClass
    public static void stopServer() {
        SampleApp.stopServer(server);
    }

    @Test
    public void aUriOpensItsScreen() {
        MobileLocalNews.setContent(SampleApp.content(MobileLocalNews.getNetworkService()));
        MobileLocalNews.setLoaded();
        MlnUri uri = new MlnNavUri(MobileLocalNews.getContentRetriever().getCategories().get(0).getId());

        Robolectric.buildActivity(RouterActivity.class, new RouterActivity.IntentBuilder(1L).setUri(uri, "test").createIntent(app)).setup();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ViewCategoryActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(uri, started.getSerializableExtra(ViewCategoryActivity.EXTRA_TARGET_URI));
    }

    @Test
    public void anAppNotLoadedIsLoadedFirstWithTheSameIntent() {
        MobileLocalNews.unload();
        Intent route = new RouterActivity.IntentBuilder(1L).resumeApp(true).createIntent(app);

        Robolectric.buildActivity(RouterActivity.class, route).setup();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AppLoadingActivity.class.getName(), started.getComponent().getClassName());
        Intent next = started.getParcelableExtra("AppLoadingActivity.EXTRA_NEXT");
        assertEquals(route.getComponent(), next.getComponent());
    }
}
