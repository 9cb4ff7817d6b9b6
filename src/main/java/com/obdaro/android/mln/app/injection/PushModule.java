/*
 * Decides once, from the loaded categories, whether the app has push, and relays push messages to
 * any subscribers. create scans every subcategory for the PUSH type, and onPushMessage feeds a
 * subject whose observable getNotificationObservable hands out.
 */
package com.obdaro.android.mln.app.injection;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.android.mln.content.data.PushMessage;

import java.util.List;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * Push for one loaded app: the app sends pushes when its content has a push subcategory. Messages
 * received while the app is loaded are emitted on the main thread.
 */
public class PushModule {
    private final boolean supportsPush;
    /**
     * A PublishSubject buffers nothing, so a subscriber sees only the messages pushed after it
     * subscribed.
     */
    private final PublishSubject<PushMessage> notifications = PublishSubject.create();

    private PushModule(boolean supportsPush) {
        this.supportsPush = supportsPush;
    }

    /**
     * Stops at the first PUSH subcategory; an empty list, or one with no such subcategory, gives a
     * module without push.
     */
    public static PushModule create(List<Category> categories) {
        for (Category category : categories) {
            for (Subcategory subcategory : category.getSubcategories()) {
                if (subcategory.getSubcategoryType() == SubcategoryType.PUSH) {
                    return new PushModule(true);
                }
            }
        }
        return new PushModule(false);
    }

    public boolean doesAppSupportPush() {
        return supportsPush;
    }

    public Observable<PushMessage> getNotificationObservable() {
        return notifications.asObservable();
    }

    /** Called on the main thread by the push listener. */
    public void onPushMessage(PushMessage message) {
        notifications.onNext(message);
    }
}
