/*
 * Immutable holder of a stream row's strings, item id and style, filled through a Builder. Each
 * getter wraps its field with Optional.fromNullable, so unset values come back absent. A click
 * builds a navigation URI from the subcategory ids passed in plus the stored id, and starts it
 * from the view's context.
 */
package com.obdaro.android.mln.categoryviewer.articlestream.recyclerview;

import android.content.Context;
import android.view.View;

import com.obdaro.android.mln.categoryviewer.articlestream.StreamItem;
import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.uri.MlnNavUri;
import com.google.common.base.Optional;

/**
 * A stream row's values. A click opens the article named by the id, in the subcategory clicked.
 */
public class StreamItemContainer implements StreamItem {
    private final String title;
    private final String borderMessage;
    private final String imageUrl;
    private final String description;
    private final String debugText;
    private final String callToAction;
    private final String id;
    private final Article.Style style;

    /**
     * Values are copied from the builder once, so changing or reusing the builder after build
     * leaves items already built unchanged.
     */
    private StreamItemContainer(Builder b) {
        title = b.title;
        borderMessage = b.borderMessage;
        imageUrl = b.imageUrl;
        description = b.description;
        debugText = b.debugText;
        callToAction = b.callToAction;
        id = b.id;
        style = b.style;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Optional<String> getTitle() {
        // A field never set on the builder is null here and comes back as Optional.absent().
        return Optional.fromNullable(title);
    }

    @Override
    public Optional<String> getBorderMessage() {
        return Optional.fromNullable(borderMessage);
    }

    @Override
    public Optional<String> getImageUrl() {
        return Optional.fromNullable(imageUrl);
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.fromNullable(description);
    }

    @Override
    public Optional<String> getDebugText() {
        return Optional.fromNullable(debugText);
    }

    @Override
    public Optional<String> getCallToAction() {
        return Optional.fromNullable(callToAction);
    }

    @Override
    public Optional<Article.Style> getStyle() {
        return Optional.fromNullable(style);
    }

    @Override
    public void onClicked(View view, String categoryId, String subcategoryId, int position) {
        // A row built without an id ignores clicks.
        if (id != null) {
            Context context = view.getContext();
            // The ids come from the caller, not from the item, so the same item opens the article
            // within whichever subcategory shows it. The view's context starts the activity, so no
            // fragment reference is needed.
            context.startActivity(MlnUriIntents.forUri(context, new MlnNavUri(categoryId, subcategoryId, id)));
        }
    }

    /**
     * Every setter returns the same builder for chaining. Unset fields stay null, and a later call
     * for the same field replaces the earlier value.
     */
    public static class Builder {
        private String title;
        private String borderMessage;
        private String imageUrl;
        private String description;
        private String debugText;
        private String callToAction;
        private String id;
        private Article.Style style;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder borderMessage(String borderMessage) {
            this.borderMessage = borderMessage;
            return this;
        }

        /** The decoration (an article's media tag) is shown as the border message. */
        public Builder decorationMessage(String decorationMessage) {
            // Writes the same field as borderMessage, so whichever of the two is called last wins.
            return borderMessage(decorationMessage);
        }

        /** -1 for none; the stream row shows the tag's text only. */
        public Builder decorationIconId(int iconId) {
            return this;
        }

        public Builder imageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder debugText(String debugText) {
            this.debugText = debugText;
            return this;
        }

        public Builder callToAction(String callToAction) {
            this.callToAction = callToAction;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        /**
         * Null or unset leaves getStyle absent.
         */
        public Builder setStyle(Article.Style style) {
            this.style = style;
            return this;
        }

        public StreamItemContainer build() {
            return new StreamItemContainer(this);
        }
    }
}
