/*
 * Logs a tester in by fetching that tester's record from the tester service and checking the given
 * password against it, then returns the apps the record lists. login builds a deferred call that
 * runs on the IO scheduler, so nothing is sent until a subscriber arrives and the blocking request
 * stays off the caller's thread.
 */
package com.obdaro.android.mln.app.interactor;

import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.utils.RxDataUtils;
import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * The tester's login to the publisher's tester service, which tells which apps the tester may
 * load.
 */
public interface AppListLoginInteractor {

    /**
     * Emits the tester's apps once; fails with a LoginException when the service knows no such
     * tester or the password is not the tester's, with an IOException when it can't be asked.
     */
    Observable<List<TesterApp>> login(String user, String password);

    /**
     * The fields are filled from the record's JSON and have no setters; toString joins id and
     * name, so id a1 with name News gives "a1 · News".
     */
    class TesterApp {
        private String id;
        private String name;

        public String getId() {
            return id;
        }

        @Override
        public String toString() {
            return id + " · " + name;
        }
    }

    /**
     * Extends IOException, so a handler for IOException also receives a rejected login.
     */
    class LoginException extends IOException {
        LoginException(String user) {
            super("Wrong user or password for " + user);
        }
    }

    /**
     * Reads the tester's record (https://tester-api.publisher.example/testers/USER: the SHA-256 of
     * the password, hex, and the apps) and checks the password against it.
     */
    class Impl implements AppListLoginInteractor {
        public static final String BASE_URL = "https://tester-api.publisher.example/testers/";

        private static class TesterRecord {
            String passwordSha256;
            List<TesterApp> apps;
        }

        private final OkNetwork network;

        public Impl(OkNetwork network) {
            this.network = network;
        }

        @Override
        public Observable<List<TesterApp>> login(final String user, final String password) {
            return Observable.fromCallable(() -> {
                // The user goes in as one path segment, which addPathSegment percent-encodes, so a
                // '/' in the name stays inside that segment.
                HttpUrl url = HttpUrl.parse(BASE_URL).newBuilder().addPathSegment(user).build();
                // try-with-resources closes the response on every path, including the thrown login
                // errors.
                try (Response response = network.getClient().newCall(new Request.Builder().url(url).build()).execute()) {
                    if (response.code() == 404) {
                        throw new LoginException(user);
                    }
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " for " + url);
                    }
                    TesterRecord record = RxDataUtils.gson().fromJson(response.body().charStream(), TesterRecord.class);
                    String hash = Hashing.sha256().hashString(password, Charsets.UTF_8).toString();
                    // A body that parses to null counts as an unknown tester; the hex comparison
                    // ignores case.
                    if (record == null || !hash.equalsIgnoreCase(record.passwordSha256)) {
                        throw new LoginException(user);
                    }
                    // A record without an apps field yields an empty list rather than null.
                    return record.apps == null ? Collections.<TesterApp>emptyList() : record.apps;
                }
            }).subscribeOn(Schedulers.io());
        }
    }
}
