/*
 * Runs the app's launch screen: it fades in a logo fetched with device headers, checks the
 * device's license with the panel repository, turns the first playlist URL into server
 * credentials, validates them against the Xtream server, and saves both the session and a matching
 * profile. The boolean from that check decides the route: the login screen, the profile selector,
 * or a sequential channel, movie and series sync that opens HomeActivity with their counts.
 * SessionManager, ProfileManager and the webplayer_profiles preferences hold the shared state.
 * onCreate must assign sessionManager and gerenciaRepo before loadLogo or the coroutine, because
 * getDeviceIdShort reads both.
 */
package com.studio.gpcpro.iptv.ui.splash

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.google.gson.Gson
import com.studio.gpcpro.R
import com.studio.gpcpro.iptv.api.StudioLib
import com.studio.gpcpro.iptv.data.GerenciaAppRepository
import com.studio.gpcpro.iptv.data.IptvRepository
import com.studio.gpcpro.iptv.data.ProfileManager
import com.studio.gpcpro.iptv.data.RemoteLanguageCache
import com.studio.gpcpro.iptv.data.SessionManager
import com.studio.gpcpro.iptv.model.UserProfile
import com.studio.gpcpro.iptv.ui.BaseActivity
import com.studio.gpcpro.iptv.ui.home.HomeActivity
import com.studio.gpcpro.iptv.ui.login.LoginActivity
import com.studio.gpcpro.iptv.ui.profile.ProfileSelectorActivity
import com.studio.gpcpro.iptv.util.GuimProfileSync
import java.net.URI
import java.net.URLDecoder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Tela de abertura / Splash Screen
 *
 * Fluxo:
 * 1. Mostra logo com animação de fade-in
 * 2. Verifica a licença no painel e configura a sessão a partir da playlist
 * 3a. Sem acesso válido → ProfileSelectorActivity ou LoginActivity
 * 3b. Com acesso → sincroniza canais, filmes e séries → HomeActivity
 *     (ou seletor de perfis, se houver mais de um)
 */
class SplashActivity : BaseActivity() {

    /**
     * The views are nullable, so every later access goes through ?. and a missing view just skips
     * that UI update.
     */
    private var ivLogoView: ImageView? = null
    private var progressBarView: ProgressBar? = null
    private var syncStatusView: TextView? = null

    /**
     * These are lateinit and are assigned in onCreate before anything reads them; touching them
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var sessionManager: SessionManager
    private lateinit var gerenciaRepo: GerenciaAppRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        ivLogoView = findViewById(R.id.ivLogo)
        progressBarView = findViewById(R.id.progressBar)
        syncStatusView = findViewById(R.id.tvSyncStatus)
        // Both managers must exist before loadLogo below, which reads them through
        // getDeviceIdShort.
        sessionManager = SessionManager(this)
        gerenciaRepo = GerenciaAppRepository(this)
        RemoteLanguageCache.prefetch(this)

        // Verificação de integridade do StudioLib
        StudioLib.checkIntegrity()

        // Carregar logo do servidor
        loadLogo()

        // Animação de entrada do logo
        val fadeIn = AlphaAnimation(0f, 1f).apply { duration = 1000 }
        // The one-second fade runs in parallel with the startup coroutine and does not delay
        // routing.
        ivLogoView?.startAnimation(fadeIn)

        // lifecycleScope cancels this work if the activity is destroyed, so routing never runs on
        // a dead activity.
        lifecycleScope.launch {
            val deviceId = getDeviceIdShort()
            val hasValidAccess = ensureSessionFromGuim(deviceId)
            routeAfterStartupChecks(hasValidAccess)
        }
    }

    /**
     * Verifica a licença do dispositivo no painel (guim.php) e configura sessão e perfil
     * a partir da primeira playlist válida. Retorna true se o acesso for válido.
     */
    private suspend fun ensureSessionFromGuim(deviceId: String): Boolean {
        // Every path returns a Boolean meaning "usable access". Failures clear local data only
        // when the panel or the Xtream server gives a definite negative answer.
        return try {
            val check = withContext(Dispatchers.IO) {
                gerenciaRepo.checkLicense(deviceId)
            }
            android.util.Log.d(
                "GUIM_STARTUP",
                "paid=${check.isGooglePaid} mac_registered=${check.macRegistered} urls=${check.urls.size} returned_mac=${check.returnedMacAddress.orEmpty()}"
            )
            // An inactive license has three cases. Expired clears everything and returns false. A
            // manual MAC registration keeps whatever session is already stored and returns true,
            // without saving anything new. Any other case counts as removed access and returns
            // false.
            if (!check.isActive) {
                if (check.isExpired) {
                    clearSessionAndProfilesForRemovedAccess("Licença expirada em ${check.expireDate ?: "data inválida"}")
                    false
                } else if (check.macRegistered) {
                    android.util.Log.w("GUIM_STARTUP", "Acesso manual registrado; mantendo sessao local")
                    true
                } else {
                    clearSessionAndProfilesForRemovedAccess("Acesso removido no painel")
                    false
                }
            } else {
                GuimProfileSync.sync(this, check)
                // Only the first entry with a non-blank URL is used; later playlists are ignored
                // here.
                val link = check.urls.firstOrNull { it.url.isNotBlank() }
                    ?: run {
                        clearSessionAndProfilesForRemovedAccess("Acesso sem playlist no painel")
                        // This is a non-local return from the inline run, so it exits
                        // ensureSessionFromGuim itself, not just the elvis expression.
                        return false
                    }
                val creds = parsePlaylistCredentials(link.url)
                    ?: run {
                        clearSessionAndProfilesForRemovedAccess("Playlist inválida na licença")
                        return false
                    }
                val authResponse = withContext(Dispatchers.IO) {
                    authenticateXtream(creds.serverUrl, creds.username, creds.password)
                }
                val userStatus = authResponse.userInfo?.status
                // The comparison is exact and case-sensitive, so a null userInfo, a null status,
                // or any value other than "Active" wipes the session and profiles.
                if (userStatus != "Active") {
                    android.util.Log.w("GUIM_STARTUP", "Credenciais da URL inválidas para Xtream: status=$userStatus")
                    clearSessionAndProfilesForRemovedAccess("Xtream status inválido: $userStatus")
                    return false
                }
                sessionManager.saveSession(
                    serverUrl = creds.serverUrl,
                    username = creds.username,
                    password = creds.password,
                    userAgent = "",
                    authResponse = authResponse
                )
                // Once this is stored, getDeviceIdShort returns this value instead of deriving one
                // from the MAC.
                sessionManager.deviceId = deviceId

                val profileManager = ProfileManager(this)
                // A profile is matched by the username and server pair. Matching updates it in
                // place, which keeps its id, instead of adding a duplicate.
                val existingProfile = profileManager.getProfiles().find {
                    it.username == creds.username && it.serverUrl == creds.serverUrl
                }
                val profile = existingProfile?.copy(
                    name = link.name.takeIf { it.isNotBlank() } ?: creds.username,
                    password = creds.password,
                    responseJson = Gson().toJson(authResponse)
                ) ?: UserProfile(
                    name = link.name.takeIf { it.isNotBlank() } ?: creds.username,
                    username = creds.username,
                    password = creds.password,
                    userAgent = "",
                    serverUrl = creds.serverUrl,
                    responseJson = Gson().toJson(authResponse)
                )
                profileManager.saveProfile(profile)
                profileManager.setActiveProfileId(profile.id)
                // A successful login drops any stale invalid-access message shown by other
                // screens.
                getSharedPreferences("webplayer_profiles", MODE_PRIVATE)
                    .edit()
                    .remove("last_access_invalid_message")
                    .apply()
                android.util.Log.d("GUIM_STARTUP", "Sessão configurada automaticamente via guim.php")
                true
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a destroyed activity is not treated as a failed
            // license check.
            throw e
        } catch (e: Exception) {
            android.util.Log.w("GUIM_STARTUP", "Falha no check inicial: ${e.message}")
            android.util.Log.w("GUIM_STARTUP", "Falha de conexao com o painel; mantendo cache local")
            // Network or parsing errors return false without clearing anything. The user is
            // therefore sent to the profile selector if profiles remain, or to login otherwise.
            false
        }
    }

    /**
     * This stores a user-facing message, clears the session and unsets the active profile. Saved
     * profiles are left in place. In this file it is called only from
     * clearSessionAndProfilesForRemovedAccess.
     */
    private fun clearSessionForInvalidLicense(reason: String) {
        android.util.Log.w("GUIM_STARTUP", "Sessão invalidada: $reason")
        getSharedPreferences("webplayer_profiles", MODE_PRIVATE)
            .edit()
            .putString(
                "last_access_invalid_message",
                "Servidor inválido ou expirado. Sua lista pode estar vencida ou o servidor em manutenção."
            )
            .apply()
        sessionManager.clearSession()
        ProfileManager(this).setActiveProfileId(null)
    }

    private fun routeAfterStartupChecks(hasValidAccess: Boolean) {
        // The sync_mode extra forces a sync whenever access is valid, even with several profiles.
        val forceSync = intent.getBooleanExtra("sync_mode", false)
        if (!hasValidAccess) {
            val profileManager = ProfileManager(this)
            val nextActivity = if (profileManager.hasProfiles()) {
                Runnable {
                    startActivity(Intent(this@SplashActivity, ProfileSelectorActivity::class.java))
                    finish()
                }
            } else {
                Runnable {
                    startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
                    finish()
                }
            }
            // Invalid access waits 1.2 s, shorter than the 2 s used on the valid-access paths
            // below.
            Handler(Looper.getMainLooper()).postDelayed(nextActivity, 1_200)
            return
        }
        if (forceSync) {
            startSync()
        } else if (sessionManager.isLoggedIn) {
            val profileManager = ProfileManager(this)
            if (profileManager.getProfileCount() > 1) {
                // Múltiplos perfis → mostra seletor de perfil
                Handler(Looper.getMainLooper()).postDelayed({
                    startActivity(Intent(this@SplashActivity, ProfileSelectorActivity::class.java))
                    finish()
                }, 2_000)
            } else {
                // Já logado com 1 perfil → sincroniza e abre HomeActivity
                startSync()
            }
        } else {
            // Sem sessão → LoginActivity
            Handler(Looper.getMainLooper()).postDelayed({
                startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
                finish()
            }, 2_000)
        }
    }

    /**
     * This holds the normalized server base URL plus the decoded, trimmed username and password
     * taken from a playlist URL.
     */
    private data class ParsedPlaylistCredentials(
        val serverUrl: String,
        val username: String,
        val password: String
    )

    private fun parsePlaylistCredentials(playlistUrl: String): ParsedPlaylistCredentials? {
        return try {
            val url = playlistUrl.trim()
            val username = extractFirstQueryParam(url, "username")
            val password = extractFirstQueryParam(url, "password")
            // Both credentials must be present and non-blank. For example, a URL with only
            // username=u returns null.
            if (username.isBlank() || password.isBlank()) return null
            val serverUrl = extractServerBaseUrl(url) ?: return null
            ParsedPlaylistCredentials(serverUrl, username, password)
        } catch (_: Exception) {
            null
        }
    }

    private fun extractFirstQueryParam(url: String, key: String): String {
        // The key must follow ? or & and its value runs to the next &. For example,
        // ?username=&username=bob skips the blank first match and returns bob, and a plus sign
        // decodes to a space. The key is inserted into the pattern unescaped.
        val regex = Regex("""(?:[?&])$key=([^&]*)""")
        return regex.findAll(url)
            .map { URLDecoder.decode(it.groupValues[1], "UTF-8").trim() }
            .firstOrNull { it.isNotBlank() }
            .orEmpty()
    }

    private fun extractServerBaseUrl(url: String): String? {
        return try {
            val raw = Regex("""^(https?://[^/]+)""", RegexOption.IGNORE_CASE)
                .find(url)
                ?.groupValues
                ?.getOrNull(1)
                ?.trim()
                .orEmpty()
            if (raw.isBlank()) return null
            val uri = URI(raw)
            val port = if (uri.port > 0) ":${uri.port}" else ""
            "${uri.scheme}://${uri.host}$port"
        } catch (_: Exception) {
            null
        }
    }

    private fun loadLogo() {
        val deviceId = getDeviceIdShort()
        val logoUrl = gerenciaRepo.getLogoUrl(deviceId)
        try {
            val glideUrl = GlideUrl(
                logoUrl,
                LazyHeaders.Builder()
                    .addHeader("User-Agent", "Dalvik/2.1.0 (Linux; U; Android 9; SM-S9180 Build/PQ3A.190705.01301014 release-keys)")
                    .addHeader("device-id", deviceId)
                    .build()
            )
            Glide.with(this)
                .load(glideUrl)
                .into(ivLogoView ?: return)
        } catch (_: Exception) {
            // Logo opcional, ignora falha
        }
    }

    /**
     * ID do dispositivo: o salvo na sessão ou, se vazio, o derivado do MAC do repositório.
     */
    private fun getDeviceIdShort(): String {
        val savedDeviceId = sessionManager.deviceId
        // The saved ID wins; the MAC-based ID is only a fallback while no session has stored one.
        if (savedDeviceId.isNotBlank()) return savedDeviceId
        return gerenciaRepo.getMacHeaderDeviceId()
    }

    private fun startSync() {
        progressBarView?.visibility = View.VISIBLE
        syncStatusView?.visibility = View.VISIBLE

        // Each call builds a fresh repository from the current session, so a retry picks up any
        // session changes.
        val repository = IptvRepository(sessionManager)
        val deviceId = getDeviceIdShort()

        lifecycleScope.launch {
            try {
                // Verifica a licença antes de sincronizar; falha apenas é registrada
                try {
                    android.util.Log.d("BannerDebug", "checkLicense mac=${gerenciaRepo.getCurrentMac()} deviceId=$deviceId")
                    // The result is discarded, and a failure here is only logged, so sync
                    // continues regardless.
                    gerenciaRepo.checkLicense(deviceId)
                } catch (e: Exception) {
                    android.util.Log.w("BannerDebug", "checkLicense falhou: ${e.message}")
                }

                syncStatusView?.text = getString(R.string.splash_sync_channels)

                // Cada etapa usa lista vazia se falhar
                val channels = try { repository.getLiveStreams() } catch (e: CancellationException) { throw e } catch (_: Exception) { emptyList() }
                syncStatusView?.text = getString(R.string.splash_sync_movies)

                val movies = try { repository.getVodStreams() } catch (e: CancellationException) { throw e } catch (_: Exception) { emptyList() }
                syncStatusView?.text = getString(R.string.splash_sync_series)

                val series = try { repository.getSeries() } catch (e: CancellationException) { throw e } catch (_: Exception) { emptyList() }

                Intent(this@SplashActivity, HomeActivity::class.java).apply {
                    // Passa contagens para HomeActivity
                    putExtra("channels_count", channels.size)
                    putExtra("movies_count", movies.size)
                    putExtra("series_count", series.size)
                    startActivity(this)
                }
                finish()

            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // This is reached only by failures outside the per-step catches. It retries by
                // launching a new sync coroutine after 3 s, with no limit on attempts.
                syncStatusView?.text = "Erro ao sincronizar. Tentando novamente..."
                Handler(Looper.getMainLooper()).postDelayed({ startSync() }, 3_000)
            }
        }
    }

    private fun clearSessionAndProfilesForRemovedAccess(reason: String) {
        clearSessionForInvalidLicense(reason)
        // Unlike clearSessionForInvalidLicense alone, this also deletes every stored profile, so
        // routing then falls back to LoginActivity.
        ProfileManager(this).deleteAllProfiles()
        getSharedPreferences("webplayer_profiles", MODE_PRIVATE)
            .edit()
            .remove("last_access_invalid_message")
            .apply()
        android.util.Log.w("GUIM_STARTUP", "Perfis locais limpos porque o acesso foi removido no painel")
    }
}
