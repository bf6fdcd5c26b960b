package app.ui;

import app.catalog.CatalogIndex;
import app.compat.SortComparator;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public abstract class SearchUtils {
    public static final Pattern stripPattern = Pattern.compile("");
    public static final Pattern spacingPattern = Pattern.compile("");

    public static boolean isBlank(String value) { return value == null || value.trim().isEmpty(); }

    // Picks the highest-weighted candidate whose tags are below the per-tag limit, penalising tags already chosen.
    public static WeightedItem pickBest(ArrayList<WeightedItem> rankedPool, HashMap<String, Integer> selectedTagCounts, int maxEpisodesPerTag) {
        int size = rankedPool.size();
        WeightedItem best = null; double bestAdjustedWeight = Double.NEGATIVE_INFINITY;
        for (int index = 0; index < size; index++) {
            WeightedItem candidate = rankedPool.get(index); int maxCount = 0;
            for (String tagId : (Iterable<String>) candidate.node.tags) { Integer count = selectedTagCounts.get(tagId); if (count != null) maxCount = Math.max(maxCount, count); }
            if (maxCount >= maxEpisodesPerTag) continue;
            double adjustedWeight = candidate.weight - maxCount * 0.90d;
            if (adjustedWeight > bestAdjustedWeight) { bestAdjustedWeight = adjustedWeight; best = candidate; }
        }
        return best;
    }

    public static boolean isSatisfied(PosterImage item) { return item.finished || (item.requiredPlays > 0 && item.playCount >= item.requiredPlays); }

    public static ArrayList<PosterImage> filterAndSort(ArrayList<PosterImage> episodes) {
        ArrayList<PosterImage> result = new ArrayList<>();
        int size = episodes.size();
        for (int index = 0; index < size; index++) { PosterImage item = episodes.get(index); if (item != null && item.id != null) result.add(item); }
        Collections.sort(result, new SortComparator(18));
        return result;
    }

    // SplitMix64 finalizer.
    public static long mix64(long x) {
        x += 0x9e3779b97f4a7c15L; x = (x ^ (x >>> 30)) * 0xbf58476d1ce4e5b9L;
        x = (x ^ (x >>> 27)) * 0x94d049bb133111ebL; return x ^ (x >>> 31);
    }

    public static boolean isValidTag(String id) { return id != null && !"populer".equals(id) && !"newly-added".equals(id) && CatalogStore.findCategory(id) != null; }

    // Scores tags from the first 60 sorted episodes, weighted by progress and decayed with a 21-day half-life, then scaled to a maximum of 1.
    public static Accumulator computeScores(ArrayList<PosterImage> episodes, CatalogIndex catalog, long now) {
        Accumulator out = new Accumulator();
        ArrayList<PosterImage> sorted = filterAndSort(episodes);
        int episodeIndex = 0;
        for (PosterImage episode : sorted) {
            if (episodeIndex++ >= 60) break;
            double ageDays = Math.max(0, now - episode.lastSeenAt) / 86_400_000d;
            double progress = isSatisfied(episode) && episode.length > 0 && episode.progress >= episode.length ? 1d
                : episode.length > 0 ? Math.min(1d, episode.progress / (double) episode.length) : Math.min(1d, episode.progress / 10d);
            double recency = Math.pow(0.5d, ageDays / 21d);
            double weightedScore = (0.25d + 0.75d * progress) * recency;
            CatalogEpisode catalogEpisode = episode.id == null ? null : (CatalogEpisode) catalog.episodes.get(episode.id);
            Set<String> tags = new LinkedHashSet<>();
            if (isValidTag(episode.categoryId)) tags.add(episode.categoryId);
            if (catalogEpisode != null) tags.addAll(catalogEpisode.tags);
            for (String tagId : tags) out.entries.merge(tagId, weightedScore / tags.size(), new SumOperator(1));
            out.total += weightedScore;
            if (episode.marked || catalogEpisode != null && catalogEpisode.entry.marked) out.average += weightedScore;
        }
        double maxTagScore = 0; for (double value : out.entries.values()) maxTagScore = Math.max(maxTagScore, value);
        if (maxTagScore > 0) for (Map.Entry<String, Double> entry : out.entries.entrySet()) entry.setValue(entry.getValue() / maxTagScore);
        return out;
    }

    public static String normalizeText(String value) {
        if (value == null) return "";
        return spacingPattern.matcher(stripPattern.matcher(Normalizer.normalize(value, Normalizer.Form.NFD)).replaceAll("").toLowerCase(Locale.ROOT)).replaceAll(" ").trim();
    }
}
