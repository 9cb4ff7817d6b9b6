/*
 * Passes the push-message stream handed to it at construction straight through to the front page,
 * adding no threading or filtering.
 */
package com.obdaro.android.mln.app.interactor;

import com.obdaro.android.mln.content.data.PushMessage;

import rx.Observable;

/**
 * The push messages the front page shows as they arrive.
 */
public interface PushNotificationInteractor {

    Observable<PushMessage> getPushMessages();

    class Impl implements PushNotificationInteractor {
        private final Observable<PushMessage> pushObservable;

        public Impl(Observable<PushMessage> pushObservable) {
            this.pushObservable = pushObservable;
        }

        @Override
        public Observable<PushMessage> getPushMessages() {
            // Every call returns the same observable instance.
            return pushObservable;
        }
    }
}
