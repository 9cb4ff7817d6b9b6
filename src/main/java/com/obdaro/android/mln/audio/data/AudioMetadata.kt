/*
 * Converts a media session's MediaMetadataCompat into a plain AudioMetadata value. Text and the
 * icon come from its description, while the duration and the navigation link are read from keyed
 * fields.
 */
package com.obdaro.android.mln.audio.data

import android.support.v4.media.MediaMetadataCompat

import com.obdaro.android.mln.audio.SimpleMediaSession
import com.obdaro.mlndata.uri.MlnNavUri
import com.obdaro.mlndata.uri.MlnUri

data class AudioMetadata(
    val url: String,
    val title: String?,
    val description: String?,
    val iconUrl: String?,
    val navUri: MlnUri?,
    val duration: Long
) {
    companion object {
        @JvmStatic
        fun from(metadata: MediaMetadataCompat?): AudioMetadata? {
            // A null input gives null. A missing title, subtitle or icon becomes a null field, and
            // a missing navigation string leaves navUri null without calling the parser.
            return metadata?.run {
                AudioMetadata(
                    url = "${description.mediaUri}",
                    title = description.title?.toString(),
                    description = description.subtitle?.toString(),
                    iconUrl = description.iconUri?.toString(),
                    duration = getLong(MediaMetadataCompat.METADATA_KEY_DURATION),
                    navUri = getString(SimpleMediaSession.METADATA_AUDIO_NAV_URL)?.let { MlnNavUri.parseUri(it) }
                )
            }
        }
    }
}
