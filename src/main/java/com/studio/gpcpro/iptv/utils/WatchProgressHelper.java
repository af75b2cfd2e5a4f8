/*
 * Saves and reads playback positions in a private SharedPreferences file and turns them into a
 * watched percentage that drives a "CONTINUAR" label and a card progress bar. `save` writes the
 * position, an optional duration and, for series, a pointer to the last episode. The readers
 * rebuild the same keys through `durationKey` and `seriesMetaKey`, so writer and readers must keep
 * those formats in step. Series progress is found by following the stored last key to that
 * episode's own position entry.
 */
package com.studio.gpcpro.iptv.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.studio.gpcpro.R;
import com.studio.gpcpro.iptv.model.SeriesEpisodeInfo;

import java.util.List;
import java.util.Map;

/**
 * Helper centralizado para persistencia de posicao de reproducao (VOD) e para a
 * UI de "Continuar assistindo" (botao + barra de progresso).
 *
 * Chaves em SharedPreferences "vod_progress":
 *  - [key]                  -> posicao em ms (long)
 *  - [key]_duration         -> duracao total em ms (long)
 *  - series_[id]_last_key   -> chave do ultimo episodio assistido da serie
 *  - series_[id]_last_season / _last_episode -> temporada/episodio do ultimo
 *
 * A barra de progresso so aparece a partir de 10 s assistidos e abaixo de 95% do
 * conteudo (ignora quem so abriu por segundos e quem praticamente terminou).
 */
public final class WatchProgressHelper {

    /**
     * Renaming this file name would make all earlier saved progress unreachable.
     */
    private static final String PREFS = "vod_progress";

    // ---------- leitura ----------

    public static int moviePercent(Context context, int streamId) {
        return percentForKey(context, String.valueOf(streamId));
    }

    /**
     * No stored last key, for example a series never saved or only saved with `nearEnd` set, gives
     * 0.
     */
    public static int seriesPercent(Context context, int seriesId) {
        if (context == null) return 0;
        SharedPreferences prefs = prefs(context);
        String lastKey = prefs.getString(seriesMetaKey(String.valueOf(seriesId), "last_key"), null);
        return lastKey == null ? 0 : percentForKey(context, lastKey);
    }

    /**
     * Returns 0 for "nothing to show", and every caller treats any value above 0 as progress.
     */
    public static int percentForKey(Context context, String key) {
        if (context == null || key == null) return 0;
        SharedPreferences prefs = prefs(context);
        long position = prefs.getLong(key, 0L);
        // Same 10 s threshold as `save`, so a missing key (default 0) and a too-short position
        // both give 0.
        if (position < 10000L) return 0;
        long duration = prefs.getLong(durationKey(key), 0L);
        // A fixed 10 makes the bar and button appear even when no duration was ever stored.
        if (duration <= 0) return 10; // posicao conhecida, duracao desconhecida -> barra neutra
        // The product is computed in long arithmetic. Example: 30000 ms of 600000 ms gives 5,
        // while 580000 of 600000 gives 96 and is dropped below.
        int percent = (int) (position * 100L / duration);
        if (percent >= 95) return 0; // quase terminou -> sem barra
        // Example: 10000 ms of 2000000 ms truncates to 0 and is raised to 1 so the bar still
        // shows.
        if (percent <= 0) percent = 1;
        return Math.min(percent, 100);
    }

    /** Ultimo episodio assistido da serie (objeto da lista ja carregada) ou null. */
    public static SeriesEpisodeInfo findLastSeriesEpisode(Context context, int seriesId,
                                                          Map<?, ?> bySeason) {
        if (context == null || bySeason == null) return null;
        SharedPreferences prefs = prefs(context);
        String id = String.valueOf(seriesId);
        int lastSeason = prefs.getInt(seriesMetaKey(id, "last_season"), -1);
        // A default of -1 or a stored value of 0 or less means no usable pointer.
        if (lastSeason <= 0) return null;
        int lastEpisode = prefs.getInt(seriesMetaKey(id, "last_episode"), -1);
        if (lastEpisode <= 0) return null;
        // The map is looked up by the season number as a String, so Integer-keyed maps never
        // match.
        Object list = bySeason.get(String.valueOf(lastSeason));
        if (!(list instanceof List)) return null;
        for (Object o : (List<?>) list) {
            if (o instanceof SeriesEpisodeInfo) {
                SeriesEpisodeInfo ep = (SeriesEpisodeInfo) o;
                Integer epNum = ep.getEpisodeNum();
                if (epNum != null && epNum == lastEpisode) return ep;
            }
        }
        return null;
    }

    // ---------- UI ----------

    public static void applyMovieContinueButton(TextView button, Context context, int streamId) {
        if (button == null || context == null) return;
        // The text is only set when there is progress; otherwise the button keeps whatever text it
        // had.
        if (moviePercent(context, streamId) > 0) button.setText("CONTINUAR");
    }

    public static void applySeriesContinueButton(TextView button, Context context, int seriesId) {
        if (button == null || context == null) return;
        if (seriesPercent(context, seriesId) > 0) button.setText("CONTINUAR");
    }

    public static void setMovieProgressBar(View card, Integer streamId) {
        if (card == null) return;
        // A null id hides the bar instead of leaving a previous value visible.
        setProgressBar(card, streamId != null ? moviePercent(card.getContext(), streamId) : 0);
    }

    public static void setSeriesProgressBar(View card, Integer seriesId) {
        if (card == null) return;
        setProgressBar(card, seriesId != null ? seriesPercent(card.getContext(), seriesId) : 0);
    }

    private static void setProgressBar(View card, int percent) {
        if (card == null) return;
        View bar = card.findViewById(R.id.progress_watched);
        // Cards without a `ProgressBar` under this id are left unchanged.
        if (!(bar instanceof ProgressBar)) return;
        ProgressBar pb = (ProgressBar) bar;
        if (percent > 0) {
            pb.setMax(100);
            pb.setProgress(Math.min(percent, 100));
            pb.setVisibility(View.VISIBLE);
        } else {
            pb.setVisibility(View.GONE);
        }
    }

    // ---------- escrita ----------

    public static void save(Context context, String streamKey, long positionMs, long durationMs,
                            String seriesId, int season, int episode, boolean nearEnd) {
        if (context == null || streamKey == null) return;
        // Positions under 10 s are not written, so any earlier saved position for this key stays.
        if (positionMs < 10000L) return;
        SharedPreferences.Editor editor = prefs(context).edit()
                .putLong(streamKey, positionMs);
        if (durationMs > 0) editor.putLong(durationKey(streamKey), durationMs);
        // When `nearEnd` is set, the position is still stored but the series keeps pointing at its
        // previous last episode.
        if (!nearEnd && seriesId != null) {
            editor.putString(seriesMetaKey(seriesId, "last_key"), streamKey)
                  .putInt(seriesMetaKey(seriesId, "last_season"), season)
                  .putInt(seriesMetaKey(seriesId, "last_episode"), episode);
        }
        // `apply` commits asynchronously, so an immediate read in the same process already sees
        // the new values in memory.
        editor.apply();
    }

    // ---------- chaves ----------

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String durationKey(String streamKey) {
        // Example: key "123" stores its duration under "123_duration".
        return streamKey + "_duration";
    }

    private static String seriesMetaKey(String seriesId, String suffix) {
        // Example: series "7" with suffix "last_key" gives "series_7_last_key".
        return "series_" + seriesId + "_" + suffix;
    }
}
