/*
 * Turns the playlist links of an active licence into saved profiles. Each URL is parsed for
 * username, password, scheme, host and port. A profile with the same username on the same server
 * is updated in place; otherwise a new profile gets the next free avatar. An inactive licence
 * changes nothing.
 */
package com.studio.gpcpro.iptv.util

import android.content.Context
import android.net.Uri
import com.studio.gpcpro.iptv.data.GuimLicenseCheck
import com.studio.gpcpro.iptv.data.ProfileManager
import com.studio.gpcpro.iptv.model.UserProfile

/** Cria ou atualiza um perfil para cada playlist de uma licença ativa. */
object GuimProfileSync {

    fun sync(context: Context, check: GuimLicenseCheck) {
        if (!check.isActive) return
        val profileManager = ProfileManager(context)
        for (link in check.urls) {
            val uri = Uri.parse(link.url.trim())
            val username = uri.getQueryParameter("username")?.trim().orEmpty()
            val password = uri.getQueryParameter("password")?.trim().orEmpty()
            // Links without credentials, or without scheme or host, are skipped silently.
            if (username.isBlank() || password.isBlank() || uri.scheme == null || uri.host == null) continue
            val port = if (uri.port > 0) ":${uri.port}" else ""
            val serverUrl = "${uri.scheme}://${uri.host}$port"
            val name = link.name.takeIf { it.isNotBlank() } ?: username
            val existing = profileManager.getProfiles().find {
                it.username == username && it.serverUrl == serverUrl
            }
            // copy keeps the existing id and avatar and refreshes only the name and password.
            profileManager.saveProfile(
                existing?.copy(name = name, password = password) ?: UserProfile(
                    name = name,
                    username = username,
                    password = password,
                    serverUrl = serverUrl,
                    avatarIndex = profileManager.getNextAvailableAvatarIndex()
                )
            )
        }
    }
}
