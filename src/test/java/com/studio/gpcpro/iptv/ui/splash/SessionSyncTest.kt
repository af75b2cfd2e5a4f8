/*
 * Exercises the steps that follow an accepted licence: GuimProfileSync turning playlists into
 * profiles, Xtream login and session storage, SplashActivity's playlist URL parsing, and startSync
 * opening HomeActivity with list counts. SplashActivity's private methods are invoked by
 * reflection. The Xtream server is the local one from Stub, and the expected statuses and counts
 * depend on its accounts.
 */
package com.studio.gpcpro.iptv.ui.splash

import androidx.lifecycle.lifecycleScope
import com.studio.gpcpro.Stub
import com.studio.gpcpro.iptv.data.GuimLicenseCheck
import com.studio.gpcpro.iptv.data.GuimUrl
import com.studio.gpcpro.iptv.data.ProfileManager
import com.studio.gpcpro.iptv.data.SessionManager
import com.studio.gpcpro.iptv.model.UserProfile
import com.studio.gpcpro.iptv.model.XtreamAuthResponse
import com.studio.gpcpro.iptv.ui.home.HomeActivity
import com.studio.gpcpro.iptv.util.GuimProfileSync
import com.studio.gpcpro.runMainLooperUntil
import com.studio.gpcpro.startedActivity
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Jobs 2 and 3 lie behind the licence check, which the stand-in always refuses: these tests start
 * behind it. The panel is unreachable here, so SplashActivity's own check ends as a connection
 * failure that leaves the stored session alone.
 */
@RunWith(RobolectricTestRunner::class)
class SessionSyncTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * No trailing slash, the same form GuimProfileSync produces, so profile.serverUrl compares
     * equal to it.
     */
    private val xtream = Stub.url.trimEnd('/')
    private lateinit var controller: ActivityController<SplashActivity>
    private lateinit var splash: SplashActivity

    @Before
    fun startSplash() {
        // Set before setup, so the splash's own check fails on connection instead of being
        // answered.
        Stub.usePanel(Stub.UNREACHABLE)
        controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        splash = controller.get()
    }

    private fun playlist(name: String, username: String, password: String) =
        GuimUrl(name, "$xtream/get.php?username=$username&password=$password&type=m3u_plus")

    /**
     * Positional arguments: active, not expired, no date, MAC not registered, not paid, no
     * returned MAC.
     */
    private fun activeCheck(vararg urls: GuimUrl) = GuimLicenseCheck(true, false, null, false, false, null, urls.toList())

    /**
     * Looks the method up by name with single, so an overload would make the lookup throw. Only
     * String arguments can be passed.
     */
    private fun callPrivate(name: String, vararg args: String): Any? =
        SplashActivity::class.java.declaredMethods.single { it.name == name }
            .apply { isAccessible = true }.invoke(splash, *args)

    @Test
    fun activePlaylistBecomesProfileAndXtreamSession() {
        // The playlist name becomes the profile name, and the server is the link's scheme, host
        // and port.
        GuimProfileSync.sync(app, activeCheck(playlist("Sala", "demo", "demo123")))
        val profile = ProfileManager(app).getProfiles().single()
        assertEquals(listOf("Sala", "demo", "demo123", xtream), listOf(profile.name, profile.username, profile.password, profile.serverUrl))
        val auth = splash.authenticateXtream(profile.serverUrl, profile.username, profile.password)
        assertEquals("Active", auth.userInfo?.status)
        val session = SessionManager(app)
        // saveSession makes isLoggedIn true, and clearSession makes it false again.
        session.saveSession(profile.serverUrl, profile.username, profile.password, "", auth)
        assertTrue(session.isLoggedIn)
        session.clearSession()
        assertFalse(session.isLoggedIn)
    }

    @Test
    fun resyncKeepsIdAndAvatarAndNewProfilesTakeAFreeAvatar() {
        val profiles = ProfileManager(app)
        // This profile on another server takes avatar 0, so demo is expected to get 1 and maria 2.
        profiles.saveProfile(UserProfile(name = "x", username = "x", password = "x", serverUrl = "http://other", avatarIndex = 0))
        GuimProfileSync.sync(app, activeCheck(playlist("Sala", "demo", "demo123")))
        val first = profiles.getProfiles().single { it.username == "demo" }
        GuimProfileSync.sync(app, activeCheck(playlist("Quarto", "demo", "demo123"), playlist("Maria", "maria", "s3nha")))
        val again = profiles.getProfiles().single { it.username == "demo" }
        // The second sync renames demo to Quarto but keeps its id and avatar. maria is added, for
        // three profiles in total.
        assertEquals(listOf(first.id, 1, "Quarto"), listOf(again.id, again.avatarIndex, again.name))
        assertEquals(2, profiles.getProfiles().single { it.username == "maria" }.avatarIndex)
        assertEquals(3, profiles.getProfileCount())
    }

    @Test
    fun wrongPasswordIsNotActive() {
        // A wrong password must not produce the Active status.
        assertNotEquals("Active", splash.authenticateXtream(xtream, "demo", "errada").userInfo?.status)
    }

    @Test
    fun playlistCredentialsAreDecodedKeepThePortAndDropThePath() {
        // Expects the spaces around the URL trimmed, percent and plus decoding (a%40b becomes a@b,
        // x+y becomes x y), the port kept and the path dropped. A password that decodes to a
        // single space is expected to be rejected with null.
        assertEquals(
            "ParsedPlaylistCredentials(serverUrl=http://tv.example:8080, username=a@b, password=x y)",
            callPrivate("parsePlaylistCredentials", " http://tv.example:8080/live/get.php?username=a%40b&password=x+y ").toString()
        )
        assertNull(callPrivate("parsePlaylistCredentials", "http://tv.example/get.php?username=a&password=%20"))
    }

    /**
     * Stores a session with an empty login reply and runs startSync. Returns the channel, movie
     * and series counts from the Home intent, with -1 for a missing extra.
     */
    private fun syncedHome(password: String): List<Int> {
        SessionManager(app).saveSession(xtream, "demo", password, "", XtreamAuthResponse(null))
        callPrivate("startSync")
        // stepMs 0 runs only tasks already due, without moving the looper clock forward.
        val home = startedActivity(splash, stepMs = 0)
        assertEquals(HomeActivity::class.java.name, home.component?.className)
        return listOf("channels_count", "movies_count", "series_count").map { home.getIntExtra(it, -1) }
    }

    @Test
    fun syncOpensHomeWithTheListCounts() {
        assertEquals(listOf(3, 2, 1), syncedHome("demo123"))
    }

    @Test
    fun failedListsCountZeroAndHomeStillOpens() {
        // With a wrong password every list fails and counts as 0, yet Home still opens.
        assertEquals(listOf(0, 0, 0), syncedHome("errada"))
    }

    @Test
    fun closingDuringTheSyncOpensNothing() {
        val gate = CountDownLatch(1)
        // This server holds every reply until the gate opens, so the sync is still waiting when
        // the activity is destroyed.
        SessionManager(app).saveSession(Stub.heldUntil(gate, "[]"), "demo", "demo123", "", XtreamAuthResponse(null))
        callPrivate("startSync")
        val job = splash.lifecycleScope.coroutineContext[Job]!!
        // Destroying cancels lifecycleScope before the gate opens. The job must then complete
        // without any activity being started.
        controller.pause().stop().destroy()
        gate.countDown()
        runMainLooperUntil(stepMs = 0) { job.isCompleted }
        assertNull(shadowOf(splash).nextStartedActivity)
    }
}
