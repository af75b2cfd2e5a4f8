package com.studio.gpcpro

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.robolectric.Shadows.shadowOf

/** The stand-in panel and Xtream server of stubs/, started once and pointed at by gerencia.base.url. */
object Stub {
    /**
     * Started lazily on a free port, once per JVM.
     */
    private val server: HttpServer by lazy { StubServer.start(0) }

    val url: String
        get() = "http://127.0.0.1:${server.address.port}/"

    /** A panel address where nothing listens. */
    const val UNREACHABLE = "http://127.0.0.1:1/"

    fun usePanel(base: String = url) {
        // ApiClient reads this property on every access, so it applies immediately.
        System.setProperty("gerencia.base.url", base)
    }

    /** A server that answers every request with [body], but only once [gate] opens; its base URL. */
    fun heldUntil(gate: CountDownLatch, body: String): String {
        // Port 0 picks a free loopback port.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Each request blocks on gate, so tests can close an activity mid-request. Length 0 sends
        // a chunked body.
        server.createContext("/") { gate.await(); it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write(body.toByteArray()) } }
        server.start()
        return "http://127.0.0.1:${server.address.port}/"
    }
}

/**
 * Runs the paused main looper, advancing its clock stepMs a round (0: due tasks only), while real
 * threads (AsyncTask, Dispatchers.IO, Glide) finish, until done() holds; 30 s at most.
 */
fun runMainLooperUntil(stepMs: Long = 100, done: () -> Boolean) {
    val looper = shadowOf(Looper.getMainLooper())
    val deadline = System.currentTimeMillis() + 30_000
    while (!done()) {
        // Fails with IllegalStateException after 30 s of wall time.
        check(System.currentTimeMillis() < deadline) { "timed out waiting on the main looper" }
        if (stepMs > 0) looper.idleFor(Duration.ofMillis(stepMs)) else looper.idle()
        Thread.sleep(10)
    }
}

/** The next activity that [from] starts, waiting for it on the main looper. */
fun startedActivity(from: Activity, stepMs: Long = 100): Intent {
    // Peek first, so the intent is still there for nextStartedActivity to take.
    runMainLooperUntil(stepMs) { shadowOf(from).peekNextStartedActivity() != null }
    return shadowOf(from).nextStartedActivity
}
