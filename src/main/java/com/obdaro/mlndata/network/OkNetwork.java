/*
 * Wraps one shared OkHttpClient for callers that need to make requests. The static builder step
 * can reroute every request to the single server named by a system property. The property is read
 * once, when the builder is prepared, so it must be set before the client is built.
 */
package com.obdaro.mlndata.network;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's one HTTP client, handed to everything that talks to a server.
 */
public class OkNetwork {

    /** System property naming a server that answers for every host, e.g. http://127.0.0.1:8080. */
    public static final String SERVER_PROPERTY = "mln.server";

    private final OkHttpClient client;

    public OkNetwork(OkHttpClient client) {
        this.client = client;
    }

    public OkHttpClient getClient() {
        return client;
    }

    /**
     * When the mln.server property is set, rewrites every request scheme://host[:port]/path?query
     * to ${mln.server}/host/path?query; otherwise leaves the builder as it is.
     */
    public static OkHttpClient.Builder applyServerOverride(OkHttpClient.Builder builder) {
        // Read here, not inside the interceptor, so a client keeps the server it was built with
        // even if the property changes later.
        final String server = System.getProperty(SERVER_PROPERTY);
        // HttpUrl.parse returns null for text it cannot parse, so a malformed property leaves the
        // builder unchanged, just as an unset one does.
        final HttpUrl base = server == null ? null : HttpUrl.parse(server);
        if (base != null) {
            builder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    final Request request = chain.request();
                    final HttpUrl original = request.url();
                    // A request to host h with path /a/b and query x=1 goes to the base URL plus
                    // /h/a/b?x=1. The original scheme and port are dropped, so only the host tells
                    // the server which service was meant.
                    final HttpUrl rewritten = base.newBuilder()
                            .addPathSegment(original.host())
                            .addEncodedPathSegments(original.encodedPath().substring(1))
                            .encodedQuery(original.encodedQuery())
                            .build();
                    // Only the URL changes; the method, headers and body of the request are
                    // carried over by newBuilder.
                    return chain.proceed(request.newBuilder().url(rewritten).build());
                }
            });
        }
        return builder;
    }
}
