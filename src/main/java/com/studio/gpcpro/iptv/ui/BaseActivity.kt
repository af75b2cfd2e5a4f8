/*
 * Base for the screens: a plain Activity that is its own LifecycleOwner. It forwards each platform
 * callback to a LifecycleRegistry, which is what lets lifecycleScope work. It also offers a
 * blocking Xtream login that parses the player_api.php reply into XtreamAuthResponse.
 */
package com.studio.gpcpro.iptv.ui

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.google.gson.Gson
import com.studio.gpcpro.iptv.data.IptvRepository
import com.studio.gpcpro.iptv.model.XtreamAuthResponse

/** Base das telas: ciclo de vida para lifecycleScope e autenticação Xtream. */
open class BaseActivity : Activity(), LifecycleOwner {

    private val lifecycleRegistry = LifecycleRegistry(this)

    override val lifecycle: Lifecycle
        get() = lifecycleRegistry

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Upward events (create, start, resume) are sent after super, once the platform has moved
        // the activity into the new state.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        // Downward events (pause, stop, destroy) are sent before super.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        // Reaching DESTROYED cancels lifecycleScope. Coroutines still running then stop, and a
        // start that was pending never happens.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }

    /** Autentica no player_api.php do servidor Xtream (chamada bloqueante: use fora da main). */
    fun authenticateXtream(serverUrl: String, username: String, password: String): XtreamAuthResponse =
        Gson().fromJson(IptvRepository.playerApi(serverUrl, username, password), XtreamAuthResponse::class.java)
}
