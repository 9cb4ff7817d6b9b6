/*
 * Holds the process-wide session: a random id created once, an EventFactory that builds named
 * events with string attributes, and a bounded newest-first buffer of recorded events. The first
 * call to getExistingInstance creates the singleton. recordEvent and getRecentEvents share the
 * deque under the instance lock, and readers get a copy.
 */
package com.obdaro.android.mln.session;

import android.content.Context;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import timber.log.Timber;

/**
 * One run of the app (its process). Recorded events go to the log and the latest ones are kept
 * for the tester's developer settings.
 */
public class MLNSession {
    /**
     * Cap on the buffer. Once 50 events are held, each new event evicts the oldest one.
     */
    private static final int KEPT_EVENTS = 50;
    private static MLNSession instance;

    /**
     * A new random UUID at each process start, so the id differs between runs.
     */
    private final String sessionId = UUID.randomUUID().toString();
    private final EventFactory eventFactory = new EventFactory();
    private final Deque<Event> recentEvents = new ArrayDeque<>();

    private MLNSession() {
    }

    /** The session of this run; the application starts it. */
    public static synchronized MLNSession getExistingInstance(Context context) {
        // Synchronized on the class, so two concurrent first callers can't create two sessions.
        if (instance == null) {
            instance = new MLNSession();
            Timber.i("Session %s started", instance.sessionId);
        }
        return instance;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean inDebugMode() {
        // Taken from the build configuration, not from any runtime setting.
        return BuildConfig.TEST_MODE;
    }

    public EventFactory getEventFactory() {
        return eventFactory;
    }

    public synchronized void recordEvent(Event event) {
        Timber.i("Event %s", event);
        // At the cap the oldest event (the last) is dropped before the new one goes first, so the
        // size never exceeds 50. For example, the 51st event pushes out the 1st. ArrayDeque
        // rejects null, so a null event throws after it has been logged.
        if (recentEvents.size() == KEPT_EVENTS) {
            recentEvents.removeLast();
        }
        recentEvents.addFirst(event);
    }

    /** The latest events, newest first. */
    public synchronized List<Event> getRecentEvents() {
        // A snapshot: events recorded later don't change the list the caller holds.
        return ImmutableList.copyOf(recentEvents);
    }

    /**
     * Stateless. Each method builds an Event stamped with the app clock's current time.
     */
    public static class EventFactory {

        public Event createFrontPageViewEvent() {
            return event("front_page_view");
        }

        public Event createArticleViewEvent(Category category, Subcategory subcategory, Article article) {
            // All three arguments are dereferenced, so none may be null. Null names or titles
            // become empty strings.
            return event("article_view", "category", category.getName(), "subcategory", subcategory.getName(),
                    "article", article.getGuid(), "title", article.getTitle());
        }

        public Event createContentShareEvent(String shareLink) {
            return event("content_share", "link", shareLink);
        }

        public Event createWebPageViewedEvent(String url) {
            return event("web_page_view", "url", url);
        }

        public Event createSubcategoryViewEvent(Category category, Subcategory subcategory) {
            return event("subcategory_view", "category", category.getName(), "subcategory", subcategory.getName());
        }

        public Event createVideoViewEvent(Category category, Subcategory subcategory, Article article) {
            return event("video_view", "category", category.getName(), "subcategory", subcategory.getName(),
                    "article", article.getGuid(), "title", article.getTitle());
        }

        /**
         * Uses the same event name as the article overload, so the two kinds of video view differ
         * only in their attribute keys.
         */
        public Event createVideoViewEvent(Category category, Subcategory subcategory, String path) {
            return event("video_view", "category", category.getName(), "subcategory", subcategory.getName(), "path", path);
        }

        public Event createMediaOpen(String categoryName, String subcategoryName, MediaItem.MediaType type, String media) {
            // type is dereferenced for its name(), so it must not be null.
            return event("media_open", "category", categoryName, "subcategory", subcategoryName,
                    "type", type.name(), "media", media);
        }

        /** keysAndValues alternate: key, value, key, value... */
        private static Event event(String name, String... keysAndValues) {
            // Insertion-ordered, so attributes print in the order given. A repeated key keeps its
            // first position and takes the last value.
            Map<String, String> attributes = new LinkedHashMap<>();
            // Needs an even number of strings. With an odd count, i + 1 runs past the end on the
            // last key and throws.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                // Needed because Event copies the map into an ImmutableMap, which rejects null
                // values. Keys are used as given.
                attributes.put(keysAndValues[i], Strings.nullToEmpty(keysAndValues[i + 1]));
            }
            return new Event(name, MobileLocalNews.getClock().timestamp(), attributes);
        }
    }
}
