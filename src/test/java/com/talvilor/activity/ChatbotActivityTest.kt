/*
 * Robolectric tests of ChatbotActivity, each preceded by Stub.usePanel() in the @Before method.
 * One test runs the full lifecycle and expects the progress bar to move past its starting value of
 * 5, then the screen to close with a toast naming the device id. The other two use the reply
 * helper to inject a JSON text through reflection. They then check which activity is started next,
 * or that an unreadable reply closes the screen at once.
 */
package com.talvilor.activity

import android.widget.ProgressBar
import com.studio.gpcpro.R
import com.studio.gpcpro.Stub
import com.studio.gpcpro.iptv.data.GerenciaAppRepository
import com.studio.gpcpro.iptv.ui.login.LoginActivity
import com.studio.gpcpro.iptv.ui.splash.SplashActivity
import com.studio.gpcpro.runMainLooperUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatbotActivityTest {

    @Before
    fun usePanel() = Stub.usePanel()

    @Test
    fun progressTicksThenTheRefusalIsToastedAndTheScreenCloses() {
        // setup() runs create, start and resume, so the bar already shows its starting value
        // before the main looper is advanced.
        val chatbot = Robolectric.buildActivity(ChatbotActivity::class.java).setup().get()
        val bar = chatbot.findViewById<ProgressBar>(R.id.pm_progress_bar)
        assertEquals(5, bar.progress)
        // The looper is run in two phases: first until the bar moves past 5, proving it ticks,
        // then until finish() has been called.
        runMainLooperUntil { bar.progress > 5 }
        runMainLooperUntil { chatbot.isFinishing }
        // A fresh repository on the same application gives the device id, so the expected toast
        // does not hard-code one.
        val deviceId = GerenciaAppRepository(RuntimeEnvironment.getApplication()).getMacHeaderDeviceId()
        assertEquals("Teste não liberado para o dispositivo $deviceId", ShadowToast.getTextOfLatestToast())
    }

    /** Behind the stand-in's refusal: the reply is set on the real activity once its own request ended. */
    private fun reply(json: String): ChatbotActivity {
        // Only create() is run here, and the wait below relies on responseString leaving its empty
        // value afterwards.
        val chatbot = Robolectric.buildActivity(ChatbotActivity::class.java).create().get()
        val response = ChatbotActivity::class.java.getDeclaredField("responseString").apply { isAccessible = true }
        // Polling stops once responseString is no longer empty; setting the JSON earlier would let
        // the activity's own reply overwrite it.
        runMainLooperUntil(stepMs = 0) { response.get(chatbot) != "" }
        response.set(chatbot, json)
        // processResponse is private, so it is invoked reflectively to handle the injected text.
        ChatbotActivity::class.java.getDeclaredMethod("processResponse").apply { isAccessible = true }.invoke(chatbot)
        return chatbot
    }

    @Test
    fun successGoesToAutoLoginWithExtraDnsElseToSplashSync() {
        val login = shadowOf(reply("""{"success":true,"message":"ok","extra_dns_enabled":true,"username":"u","password":"p"}""")).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        val extras = login.extras!!
        // The reseller extra is expected as the string "11" although this JSON carries no such
        // field, so it does not come from the reply.
        assertEquals(listOf(true, "u", "p", "11", true), listOf("auto_login", "auto_login_username", "auto_login_password", "auto_login_reseller", "sync_mode").map { extras.get(it) })
        // Without extra_dns_enabled the same successful reply leads to SplashActivity instead.
        val splash = shadowOf(reply("""{"success":true,"message":"ok"}""")).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, splash.component?.className)
        assertTrue(splash.getBooleanExtra("sync_mode", false))
    }

    @Test
    fun unparsableReplyClosesAtOnce() {
        // isFinishing is checked right after processResponse returns, with no looper run, so the
        // parse failure closes the screen synchronously.
        assertTrue(reply("<html>").isFinishing)
        assertEquals("Erro ao processar resposta", ShadowToast.getTextOfLatestToast())
    }
}
