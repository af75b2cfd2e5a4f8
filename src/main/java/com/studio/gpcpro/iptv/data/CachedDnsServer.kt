package com.studio.gpcpro.iptv.data

/**
 * Servidor DNS cacheado com nome padronizado: "host:porta"
 * Formato: host:porta (ex: dns.example:8443)
 */
data class CachedDnsServer(
    val id: Int,
    val dns: String // Formato: host:porta (ex: dns.example:8443)
) {
    /**
     * Declared in the body, so equals, hashCode and copy() ignore it, and copy() resets it to dns.
     */
    private var name: String? = dns // Inicializar com o host:porta por padrão

    constructor(id: Int, dns: String, name: String) : this(id, dns) {
        this.name = name
    }

    /**
     * Retorna o nome padronizado: host:porta
     * Se name estiver vazio, usa dns como fallback
     */
    fun getName(): String {
        return name?.takeIf { it.isNotEmpty() } ?: dns
    }
}
