/*
 * Stores the Xtream server, username, password, user agent and the serialized login reply in the
 * iptv_session preferences, together with a device ID. Every getter reads the preferences on each
 * access, so nothing is cached in the instance. isLoggedIn requires server, username and password
 * all to be non-blank.
 */
package com.studio.gpcpro.iptv.data

import android.content.Context
import com.google.gson.Gson
import com.studio.gpcpro.iptv.model.XtreamAuthResponse

/** Sessão Xtream atual (servidor, credenciais) e ID do dispositivo, em SharedPreferences. */
class SessionManager(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val PREFS_NAME = "iptv_session"
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_USERNAME = "username"
        private const val KEY_PASSWORD = "password"
        private const val KEY_USER_AGENT = "user_agent"
        private const val KEY_AUTH_RESPONSE = "auth_response"
        private const val KEY_DEVICE_ID = "device_id"
    }

    val serverUrl: String? get() = prefs.getString(KEY_SERVER_URL, null)
    val username: String? get() = prefs.getString(KEY_USERNAME, null)
    val password: String? get() = prefs.getString(KEY_PASSWORD, null)

    val isLoggedIn: Boolean
        get() = !serverUrl.isNullOrBlank() && !username.isNullOrBlank() && !password.isNullOrBlank()

    /**
     * Returns an empty string when the ID was never set. saveSession does not write it.
     */
    var deviceId: String
        get() = prefs.getString(KEY_DEVICE_ID, null).orEmpty()
        set(value) = prefs.edit().putString(KEY_DEVICE_ID, value).apply()

    fun saveSession(
        serverUrl: String,
        username: String,
        password: String,
        userAgent: String,
        authResponse: XtreamAuthResponse
    ) {
        // All five keys go through one editor and are applied together. The login reply is stored
        // as Gson JSON text.
        prefs.edit()
            .putString(KEY_SERVER_URL, serverUrl)
            .putString(KEY_USERNAME, username)
            .putString(KEY_PASSWORD, password)
            .putString(KEY_USER_AGENT, userAgent)
            .putString(KEY_AUTH_RESPONSE, Gson().toJson(authResponse))
            .apply()
    }

    /**
     * Clears every key in the file, including deviceId, not only the session fields.
     */
    fun clearSession() {
        prefs.edit().clear().apply()
    }
}
