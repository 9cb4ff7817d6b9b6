/*
 * Turns a page's open request into an Intent and starts it. getIntent uses the target when it is
 * non-empty; otherwise it builds a navigation URI from the ids, and with neither it gives an
 * absent Optional. handleIntent starts whatever intent the caller passes.
 */
package com.obdaro.android.mln.web.signals;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.mlndata.uri.MlnNavUri;
import com.obdaro.mlndata.uri.MlnUri;
import com.obdaro.mlndata.uri.MlnUris;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import timber.log.Timber;

/**
 * The page asks the app to open a target: an app URI (mln://local/...) opens its screen, any other
 * address opens in the app that handles it. A signal without a target opens the content named by
 * the ids given to getIntent, if any.
 */
public class OpenSignal {
    @Nullable
    private final String target;

    public OpenSignal(@Nullable String target) {
        this.target = target;
    }

    public Optional<Intent> getIntent(Context context, @Nullable String categoryId, @Nullable String subcategoryId, @Nullable String articleId) {
        Intent intent = null;
        if (!Strings.isNullOrEmpty(target)) {
            Optional<MlnUri> uri = MlnUris.tryParseUri(target);
            // Anything MlnUris.tryParseUri rejects becomes a plain ACTION_VIEW of the target.
            intent = uri.isPresent() ? MlnUriIntents.forUri(context, uri.get()) : new Intent(Intent.ACTION_VIEW, Uri.parse(target));
        } else if (!Strings.isNullOrEmpty(categoryId)) {
            // Only categoryId must be non-empty; subcategoryId and articleId pass through even
            // when null.
            intent = MlnUriIntents.forUri(context, new MlnNavUri(categoryId, subcategoryId, articleId));
        }
        return Optional.fromNullable(intent);
    }

    public void handleIntent(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-Activity context needs a new task. The flag is added
            // to the caller's own intent.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Timber.w("Nothing opens %s", intent);
        }
    }
}
