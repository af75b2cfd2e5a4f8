package com.studio.gpcpro.iptv.data

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.studio.gpcpro.R
import com.studio.gpcpro.iptv.model.UserProfile

class ProfileManager(context: Context) {
    
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()
    
    companion object {
        private const val PREFS_NAME = "webplayer_profiles"
        private const val KEY_PROFILES = "profiles_list"
        private const val KEY_ACTIVE_PROFILE_ID = "active_profile_id"
        
        // Lista de drawables disponíveis para avatares
        val AVATAR_DRAWABLES = intArrayOf(
            R.drawable.perfil0,
            R.drawable.perfil1,
            R.drawable.perfil2,
            R.drawable.perfil3,
            R.drawable.perfil4,
            R.drawable.perfil5,
            R.drawable.perfil8
        )
        
        fun getAvatarResource(avatarIndex: Int): Int {
            // Negative or too-large indices fall back to the first avatar.
            return if (avatarIndex in AVATAR_DRAWABLES.indices) {
                AVATAR_DRAWABLES[avatarIndex]
            } else {
                AVATAR_DRAWABLES[0]
            }
        }
    }
    
    fun getProfiles(): List<UserProfile> {
        val profilesJson = prefs.getString(KEY_PROFILES, null)
        
        if (profilesJson == null) {
            return emptyList()
        }
        
        try {
            val type = object : TypeToken<MutableList<UserProfile>>() {}.type
            val dataList: List<UserProfile> = gson.fromJson(profilesJson, type)
            
            // Remover duplicados baseado em username E serverUrl
            val uniqueProfiles = mutableListOf<UserProfile>()
            
            // Later entries win: a repeated username and serverUrl pair replaces the earlier entry
            // in the earlier entry's position.
            for (profile in dataList) {
                // Entries without id or username are dropped before deduplication.
                if (profile.id == null || profile.username == null) continue
                
                // Verificar se já existe perfil com mesmo username E serverUrl
                val duplicateIndex = uniqueProfiles.indexOfFirst { 
                    it.username == profile.username && it.serverUrl == profile.serverUrl 
                }
                
                if (duplicateIndex >= 0) {
                    // Duplicata detectada - substituir pelo mais recente
                    uniqueProfiles[duplicateIndex] = profile
                } else {
                    uniqueProfiles.add(profile)
                }
            }
            
            return uniqueProfiles
        } catch (e: Exception) {
            return emptyList()
        }
    }
    
    fun saveProfile(profile: UserProfile) {
        val profiles = getProfiles().toMutableList()
        
        // Verificar duplicata por ID ou username E serverUrl
        val existingIndex = profiles.indexOfFirst { 
            // Only the first entry with the same id, or with the same username and serverUrl, is
            // replaced, so a login saved under a new id replaces the old entry.
            it.id == profile.id || (it.username == profile.username && it.serverUrl == profile.serverUrl)
        }
        
        if (existingIndex >= 0) {
            // Atualizar perfil existente
            profiles[existingIndex] = profile
        } else {
            // Adicionar novo perfil
            profiles.add(profile)
        }
        
        // apply() writes to disk asynchronously, but the in-memory preferences update at once, so
        // the next getProfiles() sees the change.
        prefs.edit().putString(KEY_PROFILES, gson.toJson(profiles)).apply()
    }
    
    fun deleteProfile(profileId: String) {
        val profiles = getProfiles().toMutableList()
        
        profiles.removeAll { it.id == profileId }
        
        prefs.edit().putString(KEY_PROFILES, gson.toJson(profiles)).apply()
        
        // Se o perfil deletado era o ativo, limpar ID ativo
        if (getActiveProfileId() == profileId) {
            setActiveProfileId(null)
        }
    }
    
    // === ACTIVE PROFILE ===
    
    fun getActiveProfileId(): String? {
        return prefs.getString(KEY_ACTIVE_PROFILE_ID, null)
    }
    
    fun setActiveProfileId(profileId: String?) {
        // A null value removes the key, so getActiveProfileId() then returns null.
        prefs.edit().putString(KEY_ACTIVE_PROFILE_ID, profileId).apply()
    }
    
    fun getActiveProfile(): UserProfile? {
        val activeId = getActiveProfileId()
        return if (activeId != null) {
            getProfiles().find { it.id == activeId }
        } else {
            null
        }
    }
    
    fun hasProfiles(): Boolean {
        return getProfiles().isNotEmpty()
    }
    
    fun getProfileCount(): Int {
        return getProfiles().size
    }
    
    // === HELPERS ===
    
    /**
     * Retorna o índice do próximo avatar disponível
     * Verifica quais avatares já estão em uso e retorna o primeiro livre
     */
    fun getNextAvailableAvatarIndex(): Int {
        val existingAvatars = getProfiles().map { it.avatarIndex }.toSet()
        
        // Procurar o primeiro avatar não usado
        for (i in AVATAR_DRAWABLES.indices) {
            // Indices outside AVATAR_DRAWABLES never block a slot; with all seven in use this
            // falls through to 0.
            if (i !in existingAvatars) {
                return i
            }
        }
        
        // Se todos foram usados, retornar 0 (primeiro avatar)
        return 0
    }
    
    /**
     * Deleta todos os perfis e limpa o estado ativo
     */
    fun deleteAllProfiles() {
        prefs.edit()
            .remove(KEY_PROFILES)
            .remove(KEY_ACTIVE_PROFILE_ID)
            .apply()
    }
}
