/*
 * Robolectric tests of MultiDnsActivity against two panel URLs set through Stub.usePanel. With the
 * default URL the activity toasts a success naming the device id, starts SplashActivity in sync
 * mode as a new, cleared task, and finishes. With a URL one path segment below it, the activity
 * toasts the generic unknown-error text, finishes and starts nothing.
 */
package com.talvilor.activity

import android.content.Intent
import com.studio.gpcpro.Stub
import com.studio.gpcpro.iptv.data.GerenciaAppRepository
import com.studio.gpcpro.iptv.ui.splash.SplashActivity
import com.studio.gpcpro.runMainLooperUntil
import com.studio.gpcpro.startedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MultiDnsActivityTest {

    @Test
    fun successIsToastedAndOpensSplashInSyncMode() {
        Stub.usePanel()
        val multiDns = Robolectric.buildActivity(MultiDnsActivity::class.java).setup().get()
        val next = startedActivity(multiDns)
        assertEquals(SplashActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("sync_mode", false))
        // The flags are compared for equality, so any further flag on the intent would fail the
        // test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, next.flags)
        // The device id comes from a fresh repository on the same application rather than a fixed
        // value.
        val deviceId = GerenciaAppRepository(RuntimeEnvironment.getApplication()).getMacHeaderDeviceId()
        assertEquals("Servidores extras sincronizados para $deviceId", ShadowToast.getTextOfLatestToast())
        assertTrue(multiDns.isFinishing)
    }

    @Test
    fun httpErrorIsToastedAsUnknownAndCloses() {
        // The expected toast here is the generic text, not a message taken from any reply.
        Stub.usePanel(Stub.url + "sem-painel/")
        val multiDns = Robolectric.buildActivity(MultiDnsActivity::class.java).setup().get()
        // The looper is run until finish() is called before the toast and the started activities
        // are checked.
        runMainLooperUntil { multiDns.isFinishing }
        assertEquals("Erro desconhecido", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(multiDns).nextStartedActivity)
    }
}
