/*
 * Loads the native studiolib library once, when the object is first referenced, and uses its
 * integrity code to decide whether the APK passes a check. It also supplies a fixed server base
 * URL. checkIntegrity reads the nativeLoaded flag set by the init block. It returns true without
 * calling native code on a probable emulator or when loading failed; otherwise it maps the native
 * result code to a boolean.
 */
package com.studio.gpcpro.iptv.api

import android.os.Build
import android.util.Log

/**
 * Carrega o studiolib.so, verifica a integridade do APK e expõe a URL base.
 */
object StudioLib {

    /**
     * Set only by the init block; false means verifyIntegrity must not be called, because its
     * native implementation was never bound.
     */
    private var nativeLoaded: Boolean

    init {
        // Carrega a lib nativa quando a classe é referenciada pela primeira vez.
        // Se a lib não existir (ex.: build sem native), marca como indisponível para evitar crash.
        nativeLoaded = try {
            // Catching Throwable rather than Exception is what covers UnsatisfiedLinkError, which
            // is an Error and not an Exception.
            System.loadLibrary("studiolib")
            true
        } catch (t: Throwable) {
            Log.w("StudioLib", "Nao foi possivel carregar studiolib: ${t.message}")
            false
        }
    }

    // Códigos de resultado retornados por verifyIntegrity()
    private const val INTEGRITY_OK = 0
    private const val INTEGRITY_PACKAGE_MISMATCH = 1
    private const val INTEGRITY_SIGNATURE_MISMATCH = 2
    private const val INTEGRITY_APPNAME_MISMATCH = 3

    // Verificação nativa de integridade do APK
    external fun verifyIntegrity(): Int

    /**
     * Only codes 1 and 3, or any code not listed, give false; codes 0 and 2, and any Throwable
     * thrown by the native call, all give true.
     */
    fun checkIntegrity(): Boolean {
        if (isProbablyEmulator()) {
            Log.i("StudioLib", "Emulador detectado; ignorando check de integridade nativo")
            return true
        }

        if (!nativeLoaded) {
            Log.w("StudioLib", "studiolib indisponivel; pulando check de integridade")
            return true
        }

        return try {
            val result = verifyIntegrity()
            when (result) {
                INTEGRITY_OK -> {
                    Log.d("StudioLib", "✓ APK integrity OK")
                    true
                }
                INTEGRITY_PACKAGE_MISMATCH -> {
                    Log.w("StudioLib", "⚠ Package name mismatch")
                    false
                }
                INTEGRITY_SIGNATURE_MISMATCH -> {
                    Log.w("StudioLib", "⚠ Signature mismatch (esperado durante encriptação)")
                    true
                }
                INTEGRITY_APPNAME_MISMATCH -> {
                    Log.w("StudioLib", "⚠ App name mismatch")
                    false
                }
                else -> {
                    Log.e("StudioLib", "✗ Unknown integrity check result: $result")
                    false
                }
            }
        } catch (t: Throwable) {
            Log.e("StudioLib", "✗ Erro ao verificar integridade", t)
            true
        }
    }

    /**
     * Each Build field is lowercased before matching, so a model of "Android SDK built for x86"
     * becomes "android sdk built for x86" and matches; any single hit counts as an emulator.
     */
    private fun isProbablyEmulator(): Boolean {
        val fp = Build.FINGERPRINT.lowercase()
        val model = Build.MODEL.lowercase()
        val product = Build.PRODUCT.lowercase()
        val manufacturer = Build.MANUFACTURER.lowercase()
        val brand = Build.BRAND.lowercase()
        val device = Build.DEVICE.lowercase()
        return fp.contains("generic") ||
            fp.contains("emulator") ||
            model.contains("emulator") ||
            model.contains("android sdk") ||
            model.contains("ldplayer") ||
            manufacturer.contains("genymotion") ||
            product.contains("sdk") ||
            product.contains("emulator") ||
            product.contains("simulator") ||
            brand.startsWith("generic") ||
            device.startsWith("generic")
    }

    // URL base fixa do servidor
    fun getBaseUrl(): String = "https://iptv-base.example/"
}
