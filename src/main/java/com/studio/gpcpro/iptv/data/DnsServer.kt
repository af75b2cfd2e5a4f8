package com.studio.gpcpro.iptv.data

/**
 * Servidor DNS inicial com nome padronizado: "host:porta"
 */
data class DnsServer(
    val id: Int,
    val dns: String // Formato: host:porta (ex: dns.example:8443)
) {
    /**
     * Body property: excluded from equals and hashCode, and copy() resets it to dns.
     */
    var name: String = dns // Nome padronizado = host:porta
        private set

    constructor(id: Int, dns: String, name: String) : this(id, dns) {
        this.name = name
    }
}
