/*
 * Activity that routes notification and link intents and never stays on screen. IntentBuilder puts
 * a creation timestamp, a label and an optional MlnUri into the intent. onCreate first sends the
 * intent through app loading when needed. It then takes the URI from the serialized extra, or else
 * by parsing the intent data. It opens that URI's screen, or the home screen when the router is
 * the task's only activity, and finishes in every case.
 */
package com.obdaro.android.mln.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.loading.AppLoadingActivity;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.mlndata.uri.MlnUri;
import com.obdaro.mlndata.uri.MlnUris;
import com.google.common.base.Optional;

import timber.log.Timber;

/**
 * Entry from notifications and mln:// links: opens the screen of an MlnUri, or resumes the app.
 * An app that is not loaded is loaded first, then the same intent comes back here.
 */
public class RouterActivity extends Activity {
    /**
     * The timestamp and label are only logged when routing.
     */
    private static final String EXTRA_TIMESTAMP = "RouterActivity.EXTRA_TIMESTAMP";
    private static final String EXTRA_LABEL = "RouterActivity.EXTRA_LABEL";
    private static final String EXTRA_URI = "RouterActivity.EXTRA_URI";

    /**
     * When no URI is set, the intent carries no data and no EXTRA_URI, and onCreate resumes the
     * app instead of opening a screen.
     */
    public static class IntentBuilder {
        private final long timestamp;
        private MlnUri uri;
        private String label;

        public IntentBuilder(long timestamp) {
            this.timestamp = timestamp;
        }

        /** Without a URI the app is resumed where it was, so this only clears a URI set before. */
        public IntentBuilder resumeApp(boolean resume) {
            if (resume) {
                uri = null;
                label = null;
            }
            return this;
        }

        public IntentBuilder setUri(MlnUri uri, String label) {
            this.uri = uri;
            this.label = label;
            return this;
        }

        public Intent createIntent(Context context) {
            Intent intent = new Intent(context, RouterActivity.class)
                    .putExtra(EXTRA_TIMESTAMP, timestamp)
                    .putExtra(EXTRA_LABEL, label);
            if (uri != null) {
                // The extra keeps a wrapped URI's overrides; the data tells the intents apart.
                intent.putExtra(EXTRA_URI, uri).setData(Uri.parse(uri.asStringUrl()));
            }
            return intent;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The whole original intent is handed over, so loading can start this activity again with
        // the same extras. This instance still finishes below.
        if (!MobileLocalNews.isLoaded()) {
            startActivity(AppLoadingActivity.newIntent(this, getIntent()));
        } else {
            Uri data = getIntent().getData();
            // The serialized extra takes precedence over the data URI; the data is parsed only for
            // intents built without this builder, such as external links.
            Optional<MlnUri> uri = getIntent().hasExtra(EXTRA_URI)
                    ? Optional.of((MlnUri) getIntent().getSerializableExtra(EXTRA_URI))
                    : data == null ? Optional.<MlnUri>absent() : MlnUris.tryParseUri(data.toString());
            Timber.d("Routing %s (%s, created at %d)", data, getIntent().getStringExtra(EXTRA_LABEL),
                    getIntent().getLongExtra(EXTRA_TIMESTAMP, -1));
            if (uri.isPresent()) {
                startActivity(MlnUriIntents.forUri(this, uri.get()));
            } else if (isTaskRoot()) {
                // nothing of the app is open under this screen: the loaded app opens at the front page
                startActivity(HomeScreenActivity.newIntent(this));
            }
        }
        // Runs on every path, including the loading hand-off, so the router is never left on the
        // back stack.
        finish();
    }
}
