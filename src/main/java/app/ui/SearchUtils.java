/*
 * Static helpers for text normalization and tag-based recommendation. computeScores turns a list
 * of episode records into per-tag scores: it filters and sorts the episodes, weights each by
 * progress and recency, spreads that weight evenly over the episode's valid genre and catalogue
 * categories, then scales tags so the top one is 1. pickBest chooses from a weighted pool while
 * capping how many picks share a tag, and mix64 scrambles a 64-bit value.
 */
package app.ui;

import app.index.IndexEntry;
import app.index.TitleIndex;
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
            // Only the tag with the highest selected count matters; tags with counts 1 and 2 give
            // maxCount 2.
            WeightedItem candidate = rankedPool.get(index); int maxCount = 0;
            for (String tagId : (Iterable<String>) candidate.node.entries) { Integer count = selectedTagCounts.get(tagId); if (count != null) maxCount = Math.max(maxCount, count); }
            // A candidate any of whose tags has reached maxEpisodesPerTag is skipped; null is
            // returned when every candidate is skipped or the pool is empty.
            if (maxCount >= maxEpisodesPerTag) continue;
            // Example: weight 3.0 with maxCount 2 scores 3.0 - 1.8 = 1.2; the strict greater-than
            // keeps the earliest candidate on ties.
            double adjustedWeight = candidate.weight - maxCount * 0.90d;
            if (adjustedWeight > bestAdjustedWeight) { bestAdjustedWeight = adjustedWeight; best = candidate; }
        }
        return best;
    }

    /**
     * True when completed, or when the episode number has reached a positive episode count.
     */
    public static boolean isSatisfied(PosterImage item) { return item.completed || (item.episodeCount > 0 && item.episodeNumber >= item.episodeCount); }

    public static ArrayList<PosterImage> filterAndSort(ArrayList<PosterImage> episodes) {
        ArrayList<PosterImage> result = new ArrayList<>();
        int size = episodes.size();
        // Null items and items without seriesPageUrl are dropped before sorting; SortComparator in
        // mode 18 sets the order.
        for (int index = 0; index < size; index++) { PosterImage item = episodes.get(index); if (item != null && item.seriesPageUrl != null) result.add(item); }
        Collections.sort(result, new SortComparator(18));
        return result;
    }

    // SplitMix64 finalizer.
    public static long mix64(long x) {
        x += 0x9e3779b97f4a7c15L; x = (x ^ (x >>> 30)) * 0xbf58476d1ce4e5b9L;
        x = (x ^ (x >>> 27)) * 0x94d049bb133111ebL; return x ^ (x >>> 31);
    }

    /**
     * Rejects null, two fixed ids, and any id that CatalogStore.findCategory does not find.
     */
    public static boolean isValidTag(String id) { return id != null && !"populer".equals(id) && !"newly-added".equals(id) && CatalogStore.findCategory(id) != null; }

    // Scores tags from the first 60 sorted episodes, weighted by progress and decayed with a 21-day half-life, then scaled to a maximum of 1.
    public static Accumulator computeScores(ArrayList<PosterImage> episodes, TitleIndex catalog, long now) {
        Accumulator out = new Accumulator();
        ArrayList<PosterImage> sorted = filterAndSort(episodes);
        int episodeIndex = 0;
        for (PosterImage episode : sorted) {
            // Only the first 60 episodes in sorted order are scored.
            if (episodeIndex++ >= 60) break;
            // Timestamps after now clamp to age 0; 86,400,000 ms is one day.
            double ageDays = Math.max(0, now - episode.updatedAtMs) / 86_400_000d;
            // Progress is 1 at or past a positive count, else number over count capped at 1, or
            // number over 10 capped at 1 when the count is 0 or less; 3 of 12 gives 0.25, and the
            // completed flag alone does not give 1.
            double progress = isSatisfied(episode) && episode.episodeCount > 0 && episode.episodeNumber >= episode.episodeCount ? 1d
                : episode.episodeCount > 0 ? Math.min(1d, episode.episodeNumber / (double) episode.episodeCount) : Math.min(1d, episode.episodeNumber / 10d);
            double recency = Math.pow(0.5d, ageDays / 21d);
            // Example: progress 0.25 at 21 days old gives (0.25 + 0.1875) × 0.5 = 0.21875.
            double weightedScore = (0.25d + 0.75d * progress) * recency;
            IndexEntry catalogEpisode = episode.seriesPageUrl == null ? null : (IndexEntry) catalog.entries.get(episode.seriesPageUrl);
            // The set drops a genre also listed among the catalogue categories, so each tag gets
            // its share once.
            Set<String> tags = new LinkedHashSet<>();
            if (isValidTag(episode.genre)) tags.add(episode.genre);
            if (catalogEpisode != null) tags.addAll(catalogEpisode.categories);
            // The score is split evenly over the tags, so 0.4 over two tags gives 0.2 each, merged
            // with any existing value through SumOperator(1); with no tags nothing is added.
            for (String tagId : tags) out.entries.merge(tagId, weightedScore / tags.size(), new SumOperator(1));
            // total takes the full score even for episodes with no tags, while average collects
            // only the scores of dubbed episodes.
            out.total += weightedScore;
            if (episode.dubbed || catalogEpisode != null && catalogEpisode.item.dubbed) out.average += weightedScore;
        }
        double maxTagScore = 0; for (Object value : out.entries.values()) maxTagScore = Math.max(maxTagScore, (Double) value);
        // Scores are divided by the largest one, which then becomes 1; with no tags the maximum
        // stays 0 and no division happens.
        if (maxTagScore > 0) for (Map.Entry<String, Double> entry : (Iterable<Map.Entry<String, Double>>) out.entries.entrySet()) entry.setValue(entry.getValue() / maxTagScore);
        return out;
    }

    public static String normalizeText(String value) {
        if (value == null) return "";
        // Decomposes with NFD, removes stripPattern matches, lowercases in Locale.ROOT, replaces
        // spacingPattern matches with one space, then trims; null gives an empty string.
        return spacingPattern.matcher(stripPattern.matcher(Normalizer.normalize(value, Normalizer.Form.NFD)).replaceAll("").toLowerCase(Locale.ROOT)).replaceAll(" ").trim();
    }
}
