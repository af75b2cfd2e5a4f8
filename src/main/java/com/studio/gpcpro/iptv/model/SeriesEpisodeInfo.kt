/*
 * Holds only an optional episode number, and instances compare by value.
 */
package com.studio.gpcpro.iptv.model

data class SeriesEpisodeInfo(
    val episodeNum: Int?
)
