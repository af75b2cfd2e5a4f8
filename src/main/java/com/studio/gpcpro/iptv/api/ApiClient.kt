package com.studio.gpcpro.iptv.api

/**
 * Read on every access, so a later change to gerencia.base.url applies to the next request.
 */
object ApiClient {

    /** URL base do painel (termina em '/'); a propriedade gerencia.base.url aponta para outro painel. */
    val GERENCIA_BASE_URL: String
        get() = (System.getProperty("gerencia.base.url") ?: StudioLib.getBaseUrl()).trimEnd('/') + "/"
}
