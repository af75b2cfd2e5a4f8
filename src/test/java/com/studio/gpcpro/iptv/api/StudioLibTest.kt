/*
 * Checks that StudioLib.checkIntegrity returns true here. With gerencia.base.url cleared,
 * ApiClient's base URL must equal StudioLib.getBaseUrl(). Because of trimEnd plus "/", that holds
 * only if getBaseUrl ends in exactly one slash.
 */
package com.studio.gpcpro.iptv.api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StudioLibTest {

    @Test
    fun integrityPassesWithoutNativeLibraryAndPanelFallsBackToBaseUrl() {
        assertTrue(StudioLib.checkIntegrity())
        System.clearProperty("gerencia.base.url")
        assertEquals(StudioLib.getBaseUrl(), ApiClient.GERENCIA_BASE_URL)
    }
}
