/*
 * Covers SplashActivity's licence check against three panels: the local one from Stub, which
 * refuses the licence; an address where nothing listens; and a server that holds its reply. Each
 * test starts with a stored session and one profile, so the result shows whether they were
 * cleared.
 */
package com.studio.gpcpro.iptv.ui.splash

import android.os.Looper
import androidx.lifecycle.lifecycleScope
import com.studio.gpcpro.Stub
import com.studio.gpcpro.iptv.data.GerenciaAppRepository
import com.studio.gpcpro.iptv.data.ProfileManager
import com.studio.gpcpro.iptv.data.SessionManager
import com.studio.gpcpro.iptv.model.UserProfile
import com.studio.gpcpro.iptv.model.XtreamAuthResponse
import com.studio.gpcpro.iptv.ui.login.LoginActivity
import com.studio.gpcpro.iptv.ui.profile.ProfileSelectorActivity
import com.studio.gpcpro.runMainLooperUntil
import com.studio.gpcpro.startedActivity
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun storeSessionAndProfile() {
        SessionManager(app).saveSession("http://iptv.local", "ana", "p", "", XtreamAuthResponse(null))
        ProfileManager(app).saveProfile(UserProfile(name = "ana", username = "ana", password = "p", serverUrl = "http://iptv.local"))
    }

    @Test
    fun refusedLicenceClearsSessionAndProfilesAndOpensLogin() {
        Stub.usePanel()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // A refusal must clear the session and the profiles and open LoginActivity.
        val next = startedActivity(splash)
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertFalse(SessionManager(app).isLoggedIn)
        assertFalse(ProfileManager(app).hasProfiles())
        // Computed the same way the activity computes it, so it matches the header the server
        // recorded.
        val deviceId = GerenciaAppRepository(app).getMacHeaderDeviceId()
        val language = app.getSharedPreferences("remote_language", 0)
        // The logo request and the language download run in the background. The test waits until
        // the server has logged the logo GET for this device ID and the language text has been
        // stored.
        runMainLooperUntil {
            "GET /api/logo.php device-id=$deviceId" in StubServer.REQUESTS && language.contains("language_json")
        }
        // The licence POST must carry the same MAC-derived ID in its device-id header.
        assertTrue(StubServer.REQUESTS.contains("POST /api/guim.php device-id=$deviceId"))
    }

    @Test
    fun unreachablePanelKeepsProfilesAndOpensProfileSelector() {
        Stub.usePanel(Stub.UNREACHABLE)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // A connection failure keeps the stored profile and opens the profile selector.
        assertEquals(ProfileSelectorActivity::class.java.name, startedActivity(splash).component?.className)
        assertTrue(ProfileManager(app).hasProfiles())
    }

    @Test
    fun closingDuringTheCheckOpensNothing() {
        val gate = CountDownLatch(1)
        Stub.usePanel(Stub.heldUntil(gate, "{}"))
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // The job is captured before destroy, and the reply is released only after it. The extra 3
        // s of looper time lets any delayed start show up before asserting that none happened.
        val job = controller.get().lifecycleScope.coroutineContext[Job]!!
        controller.pause().stop().destroy()
        gate.countDown()
        runMainLooperUntil { job.isCompleted }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }
}
