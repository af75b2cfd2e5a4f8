/*
 * Pins ProfileManager's rules. Saving replaces a profile with the same id, or with the same
 * username on the same server. Deleting the active profile clears the active id, and
 * deleteAllProfiles clears both profiles and active id. The next avatar is the lowest unused
 * index.
 */
package com.studio.gpcpro.iptv.data

import com.studio.gpcpro.iptv.model.UserProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProfileManagerTest {

    private val profiles = ProfileManager(RuntimeEnvironment.getApplication())

    private fun profile(id: String, username: String, server: String = "http://a", avatar: Int = 0) =
        UserProfile(id = id, name = username, username = username, password = "p", serverUrl = server, avatarIndex = avatar)

    @Test
    fun saveReplacesSameIdOrSameUserOnSameServer() {
        profiles.saveProfile(profile("1", "ana"))
        profiles.saveProfile(profile("2", "bia"))
        profiles.saveProfile(profile("1", "carla"))
        profiles.saveProfile(profile("3", "bia"))
        profiles.saveProfile(profile("4", "bia", server = "http://b"))
        assertEquals(listOf("1:carla", "3:bia", "4:bia"), profiles.getProfiles().map { "${it.id}:${it.username}" })
    }

    @Test
    fun deletingTheActiveProfileClearsTheActiveIdAndDeleteAllClearsEverything() {
        profiles.saveProfile(profile("1", "ana"))
        profiles.saveProfile(profile("2", "bia"))
        profiles.setActiveProfileId("1")
        // Deleting a profile that is not active leaves the active one in place.
        profiles.deleteProfile("2")
        assertEquals("ana", profiles.getActiveProfile()?.username)
        profiles.deleteProfile("1")
        assertNull(profiles.getActiveProfileId())
        profiles.saveProfile(profile("3", "carla"))
        profiles.setActiveProfileId("3")
        profiles.deleteAllProfiles()
        assertFalse(profiles.hasProfiles())
        assertNull(profiles.getActiveProfileId())
    }

    @Test
    fun nextAvatarIsTheFirstUnused() {
        // With no profiles the answer is 0. With 0, 1 and 3 taken it is 2, the first gap.
        assertEquals(0, profiles.getNextAvailableAvatarIndex())
        profiles.saveProfile(profile("1", "ana", avatar = 0))
        profiles.saveProfile(profile("2", "bia", avatar = 1))
        profiles.saveProfile(profile("3", "carla", avatar = 3))
        assertEquals(2, profiles.getNextAvailableAvatarIndex())
    }
}
