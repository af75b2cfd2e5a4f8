package com.studio.gpcpro.iptv.model

import com.google.gson.annotations.SerializedName

/** Resposta de autenticação do player_api.php (Xtream). */
data class XtreamAuthResponse(
    @SerializedName("user_info") val userInfo: UserInfo?
) {
    /**
     * status is null when user_info lacks it; the tests compare it with "Active".
     */
    data class UserInfo(
        val status: String?
    )
}
