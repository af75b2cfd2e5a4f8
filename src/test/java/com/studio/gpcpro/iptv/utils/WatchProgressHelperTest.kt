/*
 * Pins WatchProgressHelper's rules through its save, percent, last-episode lookup and view
 * helpers.
 */
package com.studio.gpcpro.iptv.utils

import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.studio.gpcpro.R
import com.studio.gpcpro.iptv.model.SeriesEpisodeInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WatchProgressHelperTest {

    private val context = RuntimeEnvironment.getApplication()

    private fun saveMovie(id: Int, position: Long, duration: Long) =
        WatchProgressHelper.save(context, id.toString(), position, duration, null, 0, 0, false)

    @Test
    fun percentFollowsTheTenSecondAndNinetyFivePercentRules() {
        // A position under 10 s is expected to count as 0%.
        saveMovie(1, 9_999, 100_000)
        assertEquals(0, WatchProgressHelper.moviePercent(context, 1))
        // Then 50 s is saved. The later 5 s save must not replace it, so the percent stays 50.
        saveMovie(1, 50_000, 100_000)
        saveMovie(1, 5_000, 100_000)
        assertEquals(50, WatchProgressHelper.moviePercent(context, 1))
        saveMovie(2, 94_999, 100_000)
        saveMovie(3, 95_000, 100_000)
        saveMovie(4, 20_000, 0)
        saveMovie(5, 10_000, 2_000_000)
        // Expected values: 94,999 of 100,000 gives 94, not a rounded 95. 95,000 gives 0, the 95%
        // rule. A zero duration with 20 s gives 10. 10 s of 2,000 s (0.5%) gives 1, not 0.
        assertEquals(listOf(94, 0, 10, 1), (2..5).map { WatchProgressHelper.moviePercent(context, it) })
    }

    @Test
    fun seriesKeepsItsLastEpisodeNotNearTheEnd() {
        // ep2 at 99% is near the end, so series 7 keeps ep1, at 30%, as its last episode.
        WatchProgressHelper.save(context, "ep1", 30_000, 100_000, "7", 1, 1, false)
        WatchProgressHelper.save(context, "ep2", 99_000, 100_000, "7", 1, 2, true)
        assertEquals(30, WatchProgressHelper.seriesPercent(context, 7))
        val episode = SeriesEpisodeInfo(1)
        val bySeason = mapOf("1" to listOf(SeriesEpisodeInfo(2), episode))
        // The episode is found under the String season key "1" with number 1. A map keyed by the
        // Int 1 is expected to find nothing.
        assertSame(episode, WatchProgressHelper.findLastSeriesEpisode(context, 7, bySeason))
        assertNull(WatchProgressHelper.findLastSeriesEpisode(context, 7, mapOf(1 to listOf(episode))))
    }

    @Test
    fun cardBarAndContinueLabelShowOnlyWithProgress() {
        saveMovie(9, 40_000, 100_000)
        val card = LayoutInflater.from(context).inflate(R.layout.item_watch_card, null)
        val bar = card.findViewById<ProgressBar>(R.id.progress_watched)
        // 40 s of 100 s shows the bar at 40. The series helper for id 9 finds no series progress
        // and hides the bar.
        WatchProgressHelper.setMovieProgressBar(card, 9)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(40, bar.progress)
        WatchProgressHelper.setSeriesProgressBar(card, 9)
        assertEquals(View.GONE, bar.visibility)
        val button = TextView(context).apply { text = "ASSISTIR" }
        // Movie 10 has no progress, so the label stays. Movie 9 switches it to CONTINUAR.
        WatchProgressHelper.applyMovieContinueButton(button, context, 10)
        assertEquals("ASSISTIR", button.text.toString())
        WatchProgressHelper.applyMovieContinueButton(button, context, 9)
        assertEquals("CONTINUAR", button.text.toString())
    }
}
