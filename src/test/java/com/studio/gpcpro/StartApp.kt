/*
 * Robolectric entry point that launches the activity named by the start property and prints what a
 * user would see. It logs visible texts and progress bars, new toasts, started activities with
 * their extras and flags, and when the activity finishes. Each round advances the main looper by
 * 50 ms and sleeps 20 ms of real time so background threads can progress. It stops when the
 * activity finishes or after 90 s of wall time.
 */
package com.studio.gpcpro

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.studio.gpcpro.iptv.ui.splash.SplashActivity
import com.talvilor.activity.ChatbotActivity
import com.talvilor.activity.MultiDnsActivity
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Host launcher, not a test (plain test runs leave it out): starts one start class in Robolectric,
 * `mvn -B test -Dtest=StartApp -Dstart=splash|chatbot|multidns`, with the stand-in of stubs/ as
 * the panel unless -Dgerencia.base.url is given, and prints what a user would see.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        // When no panel address is given, the local server from Stub is used.
        if (System.getProperty("gerencia.base.url").isNullOrBlank()) Stub.usePanel()
        println("[painel] ${System.getProperty("gerencia.base.url")}")
        val start = when (System.getProperty("start", "splash")) {
            "chatbot" -> ChatbotActivity::class.java
            "multidns" -> MultiDnsActivity::class.java
            else -> SplashActivity::class.java
        }
        println("[inicia] ${start.name}")
        val activity: Activity = Robolectric.buildActivity(start).setup().get()
        var screen = ""
        var toasts = 0
        val deadline = System.currentTimeMillis() + 90_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
            // Prints the screen only when its description changes, so a steady screen is logged
            // once.
            describe(activity.window.decorView).joinToString(" | ").takeIf { it != screen }?.let {
                screen = it
                println("[tela] $it")
            }
            // Compares against the last count seen, so each new toast is printed once.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount()
                println("[toast] ${ShadowToast.getTextOfLatestToast()}")
            }
            // nextStartedActivity removes the intent it returns, so each start is printed once.
            shadowOf(activity).nextStartedActivity?.let { next ->
                val extras = next.extras?.let { b -> b.keySet().sorted().joinToString { "$it=${b.get(it)}" } }
                println("[abre] ${next.component?.className} {${extras.orEmpty()}} flags=0x${Integer.toHexString(next.flags)}")
            }
            if (activity.isFinishing) {
                println("[fecha] ${start.simpleName}")
                return
            }
        }
        println("[aberta] ${start.simpleName} (90 s)")
    }

    private fun describe(view: View): List<String> = when {
        // A hidden view drops its whole subtree. An indeterminate bar prints as "carregando", any
        // other bar as progress/max.
        !view.isShown -> emptyList()
        view is TextView -> listOf("texto \"${view.text}\"")
        view is ProgressBar && view.isIndeterminate -> listOf("carregando")
        view is ProgressBar -> listOf("progresso ${view.progress}/${view.max}")
        view is ViewGroup -> (0 until view.childCount).flatMap { describe(view.getChildAt(it)) }
        else -> emptyList()
    }
}
