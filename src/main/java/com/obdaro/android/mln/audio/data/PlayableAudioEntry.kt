/*
 * Holds what is needed to start and display one audio item. It travels as a Serializable extra in
 * AudioService's play intent and in StreamingAudioFragment's arguments.
 */
package com.obdaro.android.mln.audio.data

import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.uri.MlnNavUri
import java.io.Serializable

/**
 * One playable audio source with what the session shows for it. Only the subcategory's and its
 * parent's names are kept, so the entry stays Serializable.
 */
class PlayableAudioEntry(
    val audioUrl: String,
    val imageUrl: String?,
    val author: String?,
    val title: String?,
    subcategory: Subcategory,
    val locationUri: MlnNavUri
) : Serializable {
    /**
     * Read once from subcategory at construction; a subcategory without a parent gives a null
     * categoryName.
     */
    val categoryName: String? = subcategory.parent?.name
    val subCatName: String? = subcategory.name

    override fun toString() = "PlayableAudioEntry($title, $audioUrl)"
}
