/*
 * A saved Xtream login. id defaults to a new random UUID, so copy keeps the id while a new
 * instance gets a fresh one.
 */
package com.studio.gpcpro.iptv.model

import java.util.UUID

data class UserProfile(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val username: String,
    val password: String,
    val userAgent: String = "",
    val serverUrl: String,
    val responseJson: String? = null,
    val avatarIndex: Int = 0
)
