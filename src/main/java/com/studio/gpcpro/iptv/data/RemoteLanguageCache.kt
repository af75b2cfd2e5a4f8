/*
 * Downloads api/language.php from the panel on a new background thread. The raw reply text is
 * stored under language_json in the remote_language preferences, replacing any earlier copy. A
 * failed download only logs a warning and keeps the last stored text. The application context is
 * used, so the thread does not hold the caller's context.
 */
package com.studio.gpcpro.iptv.data

import android.content.Context
import android.util.Log
import com.studio.gpcpro.iptv.api.ApiClient
import java.net.URL

/** Baixa em segundo plano os textos de idioma do painel e guarda em SharedPreferences. */
object RemoteLanguageCache {

    private const val PREFS_NAME = "remote_language"
    private const val KEY_DATA = "language_json"

    fun prefetch(context: Context) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        Thread {
            try {
                val data = URL(ApiClient.GERENCIA_BASE_URL + "api/language.php").readText()
                prefs.edit().putString(KEY_DATA, data).apply()
            } catch (e: Exception) {
                Log.w("RemoteLanguageCache", "Falha ao baixar idioma: ${e.message}")
            }
        }.start()
    }
}
