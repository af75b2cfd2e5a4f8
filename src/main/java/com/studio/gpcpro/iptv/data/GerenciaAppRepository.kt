/*
 * Handles the management panel at ApiClient.GERENCIA_BASE_URL. checkLicense sends the device ID to
 * api/guim.php through post and maps the JSON reply into a GuimLicenseCheck. getLogoUrl only
 * builds a GET URL and makes no request. The device ID is the MAC from getCurrentMac with the
 * colons removed. When no interface gives a usable MAC, a random one is generated on first use and
 * kept in the gerencia_app preferences, so the ID stays the same across launches. checkLicense
 * must run in a coroutine, and it throws when the request or the JSON parsing fails.
 */
package com.studio.gpcpro.iptv.data

import android.content.Context
import com.studio.gpcpro.iptv.api.ApiClient
import java.net.HttpURLConnection
import java.net.NetworkInterface
import java.net.URL
import java.net.URLEncoder
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * One playlist entry of the licence reply. Both fields are read with optString, so a missing key
 * gives an empty string, not null.
 */
data class GuimUrl(val name: String, val url: String)

/** Resposta do guim.php: estado da licença do dispositivo e suas playlists. */
data class GuimLicenseCheck(
    val isActive: Boolean,
    val isExpired: Boolean,
    val expireDate: String?,
    val macRegistered: Boolean,
    val isGooglePaid: Boolean,
    val returnedMacAddress: String?,
    val urls: List<GuimUrl>
)

/** Acesso ao painel de gerência: licença, logo e ID do dispositivo (derivado do MAC). */
class GerenciaAppRepository(context: Context) {

    /**
     * Holds only the fallback MAC, under KEY_FALLBACK_MAC.
     */
    private val prefs = context.getSharedPreferences("gerencia_app", Context.MODE_PRIVATE)

    /** Consulta a licença no painel; lança exceção se o painel não responder. */
    suspend fun checkLicense(deviceId: String): GuimLicenseCheck = withContext(Dispatchers.IO) {
        val json = JSONObject(post("api/guim.php", deviceId))
        // isNull is true both for a missing key and for a JSON null, so expireDate and
        // returnedMacAddress come out as Kotlin null in either case.
        fun text(key: String) = if (json.isNull(key)) null else json.getString(key)
        val urls = json.optJSONArray("urls")
        GuimLicenseCheck(
            isActive = json.optBoolean("active"),
            isExpired = json.optBoolean("expired"),
            expireDate = text("expire_date"),
            macRegistered = json.optBoolean("mac_registered"),
            isGooglePaid = json.optBoolean("google_paid"),
            returnedMacAddress = text("mac_address"),
            urls = (0 until (urls?.length() ?: 0)).map {
                // The !! cannot fail here: when urls is null the range is 0 until 0 and this
                // lambda never runs.
                val item = urls!!.getJSONObject(it)
                GuimUrl(item.optString("name"), item.optString("url"))
            }
        )
    }

    fun getLogoUrl(deviceId: String): String =
        ApiClient.GERENCIA_BASE_URL + "api/logo.php?device_id=" + URLEncoder.encode(deviceId, "UTF-8")

    /** MAC da interface de rede (wlan0/eth0 primeiro); sem acesso a ele, um MAC aleatório fixado no aparelho. */
    fun getCurrentMac(): String {
        // wlan0 and eth0 sort first because their key is false, and false sorts before true. The
        // first address that is 6 bytes long and not all zero wins. If enumerating the interfaces
        // throws, control falls through to the stored fallback.
        val address = try {
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .sortedBy { it.name !in listOf("wlan0", "eth0") }
                .firstNotNullOfOrNull { nif -> nif.hardwareAddress?.takeIf { it.size == 6 && it.any { b -> b != 0.toByte() } } }
        } catch (_: Exception) {
            null
        }
        // Each byte is printed as two uppercase hex digits. A negative byte is formatted unsigned,
        // so -1 prints as FF and 10 prints as 0A.
        if (address != null) return address.joinToString(":") { "%02X".format(it) }
        // The random MAC is stored on first use. Later calls, and so getMacHeaderDeviceId, return
        // the same value until the app data is cleared.
        return prefs.getString(KEY_FALLBACK_MAC, null)
            ?: Random.nextBytes(6).joinToString(":") { "%02X".format(it) }
                .also { prefs.edit().putString(KEY_FALLBACK_MAC, it).apply() }
    }

    /** ID enviado como device-id / device_id / mac_address: o MAC sem separadores. */
    fun getMacHeaderDeviceId(): String = getCurrentMac().replace(":", "")

    /**
     * Sends the same ID four times: in the device-id header and in the device_id, app_device_id
     * and mac_address form fields. An error status makes inputStream throw, and the exception
     * reaches checkLicense's caller.
     */
    private fun post(path: String, deviceId: String): String {
        val conn = URL(ApiClient.GERENCIA_BASE_URL + path).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        // Connecting and reading are each capped at 15 s, so an unreachable panel fails in bounded
        // time instead of holding the IO thread.
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
        conn.setRequestProperty("device-id", deviceId)
        // Encoded once because the same value fills all three form fields.
        val id = URLEncoder.encode(deviceId, "UTF-8")
        conn.outputStream.use { it.write("device_id=$id&app_device_id=$id&mac_address=$id".toByteArray()) }
        return conn.inputStream.bufferedReader().use { it.readText() }
    }

    private companion object {
        const val KEY_FALLBACK_MAC = "fallback_mac"
    }
}
