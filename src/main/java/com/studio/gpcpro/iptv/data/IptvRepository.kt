/*
 * Fetches the live, VOD and series lists of the current Xtream account. Each getter passes its
 * action to list. list reads the server and credentials from SessionManager at call time and
 * parses the reply as a JSON array of objects. playerApi is the shared blocking GET, and the login
 * also uses it.
 */
package com.studio.gpcpro.iptv.data

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Listas do servidor Xtream da sessão atual (player_api.php). */
class IptvRepository(private val sessionManager: SessionManager) {

    suspend fun getLiveStreams(): List<JsonObject> = list("get_live_streams")

    suspend fun getVodStreams(): List<JsonObject> = list("get_vod_streams")

    suspend fun getSeries(): List<JsonObject> = list("get_series")

    /**
     * Missing session values become empty strings, so a call made while logged out still sends a
     * request.
     */
    private suspend fun list(action: String): List<JsonObject> = withContext(Dispatchers.IO) {
        val body = playerApi(
            sessionManager.serverUrl.orEmpty(),
            sessionManager.username.orEmpty(),
            sessionManager.password.orEmpty(),
            action
        )
        // A reply that is not a JSON array, such as an error object, makes asJsonArray throw.
        JsonParser.parseString(body).asJsonArray.map { it.asJsonObject }
    }

    companion object {
        /** GET em <servidor>/player_api.php; sem action é a autenticação. Bloqueante. */
        fun playerApi(serverUrl: String, username: String, password: String, action: String? = null): String {
            // Only username and password are URL-encoded, and action is appended as given. For
            // example, the user "a b" becomes username=a+b.
            val query = "username=${URLEncoder.encode(username, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}" +
                (action?.let { "&action=$it" } ?: "")
            return URL("${serverUrl.trimEnd('/')}/player_api.php?$query").readText()
        }
    }
}
