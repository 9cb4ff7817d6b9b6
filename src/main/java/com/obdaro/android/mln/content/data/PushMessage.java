/*
 * Holds one received push and builds it from the data Bundle through fromData, which picks the
 * type and the target URI; the getters only read fields fixed at construction.
 */
package com.obdaro.android.mln.content.data;

import android.os.Bundle;

import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.uri.MlnJumpUri;
import com.obdaro.mlndata.uri.MlnUri;
import com.obdaro.mlndata.uri.MlnUris;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

/**
 * One push message. It opens its "uri" when given, else the article "guid" of the push
 * subcategory, else the push subcategory.
 */
public class PushMessage {
    private final PushType type;
    private final String title;
    private final String message;
    private final MlnUri uri;
    private final long timestamp;

    public PushMessage(PushType type, String title, String message, MlnUri uri, long timestamp) {
        this.type = type;
        this.title = title;
        this.message = message;
        this.uri = uri;
        this.timestamp = timestamp;
    }

    /**
     * Reads a push's data: "type" (news or weather; news when unknown), "title", "message",
     * "uri" or "guid".
     */
    public static PushMessage fromData(Bundle data, long timestamp) {
        // Compared case-insensitively with the constant first, so a missing (null) type also gives
        // NEWS.
        PushType type = "weather".equalsIgnoreCase(data.getString("type")) ? PushType.WEATHER : PushType.NEWS;
        // A missing uri becomes an empty string before parsing; when it doesn't parse, the guid
        // decides the target.
        Optional<MlnUri> uri = MlnUris.tryParseUri(Strings.nullToEmpty(data.getString("uri")));
        String guid = data.getString("guid");
        // With no usable uri, an empty or missing guid gives a jump to the push subcategory
        // itself, and a guid g gives a jump to article g in it.
        MlnUri target = uri.isPresent() ? uri.get()
                : Strings.isNullOrEmpty(guid) ? new MlnJumpUri(SubcategoryType.PUSH) : new MlnJumpUri(SubcategoryType.PUSH, guid);
        // Title and message are never null; missing ones become empty strings.
        return new PushMessage(type, Strings.nullToEmpty(data.getString("title")), Strings.nullToEmpty(data.getString("message")), target, timestamp);
    }

    public PushType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public MlnUri getUri() {
        return uri;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        // Leaves out the message and the timestamp.
        return MoreObjects.toStringHelper(this).add("type", type).add("title", title).add("uri", uri).toString();
    }
}
