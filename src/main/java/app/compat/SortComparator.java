/*
 * Comparator whose ordering rule is chosen by the kind given to the constructor. Each kind casts
 * both arguments to the type it expects, so any other type throws ClassCastException. Kinds 10 and
 * 11 compare single Tracks. Kind 7 builds new comparators of those two kinds to find the best
 * Track in each list. Several kinds break ties on a name, key or title.
 */
package app.compat;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;

import app.counters.Counter;
import app.entries.NamedEntry;
import app.ranking.RankedEntry;
import app.render.SizedItem;
import app.stamps.Stamped;
import app.stamps.Wrapper;
import app.tracks.Lane;
import app.tracks.Segment;
import app.tracks.Step;
import app.tracks.Track;
import app.ui.LinkEntry;
import app.ui.PeerConfig;
import app.ui.PosterImage;
import app.ui.ResolutionParser;
import app.ui.WeightedItem;
import app.weights.Weighted;

public final class SortComparator
        implements Comparator
{
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object a, Object b) {
        switch (kind) {
            case 0:
                // Descending by set-bit count: 7 (three bits) sorts before 8 (one bit).
                return Integer.bitCount((Integer) b) - Integer.bitCount((Integer) a);
            case 1:
                RankedEntry ra = (RankedEntry) a;
                RankedEntry rb = (RankedEntry) b;
                // Highest weight first, then ascending name, then ascending label.
                int cr = Integer.compare(rb.weight, ra.weight);
                if (cr == 0) {
                    cr = ra.name.compareTo(rb.name);
                    if (cr == 0) {
                        cr = ra.label.compareTo(rb.label);
                    }
                }
                return cr;
            case 2:
                RankedEntry r1 = (RankedEntry) a;
                RankedEntry r2 = (RankedEntry) b;
                // Highest rank first; ties fall back to name and then label, both in descending
                // order because r2 is compared against r1.
                int d = Integer.compare(r2.rank, r1.rank);
                if (d == 0) {
                    d = r2.name.compareTo(r1.name);
                    if (d == 0) {
                        d = r2.label.compareTo(r1.label);
                    }
                }
                return d;
            case 3:
                NamedEntry na = (NamedEntry) a;
                NamedEntry nb = (NamedEntry) b;
                return na.name.compareTo(nb.name);
            case 4:
                SizedItem sa = (SizedItem) a;
                SizedItem sb = (SizedItem) b;
                // Largest size first.
                return Integer.compare(sb.size, sa.size);
            case 5:
                Integer x = (Integer) a;
                Integer y = (Integer) b;
                // -1 sorts before every other value
                if (x == -1) {
                    return y == -1 ? 0 : -1;
                }
                // Other values are ordered ascending by subtraction, so [3, -1, 1] sorts as [-1,
                // 1, 3].
                return y == -1 ? 1 : x - y;
            case 6:
                List<Step> pa = (List<Step>) a;
                List<Step> pb = (List<Step>) b;
                // Compares lists by the cost of their first Step, lowest first; get(0) on an empty
                // list throws IndexOutOfBoundsException.
                Step sa2 = (Step) pa.get(0);
                Step sb2 = (Step) pb.get(0);
                return Integer.compare(sa2.cost, sb2.cost);
            case 7:
                List<Track> ca = (List<Track>) a;
                List<Track> cb = (List<Track>) b;
                Track ma = (Track) Collections.max(ca,
                        new SortComparator(10));
                Track mb = (Track) Collections.max(cb,
                        new SortComparator(10));
                // Orders lists by their best Track under kind 10, then by list size, then by their
                // best Track under kind 11; each later step counts only when the earlier ones tie.
                return
                        ComparisonChain.start().compare(ma, mb, new SortComparator(10))
                                .compare(ca.size(), cb.size())
                                .compare((Track) Collections.max(ca,
                                        new SortComparator(11)),
                                        (Track) Collections.max(cb,
                                                new SortComparator(11)),
                                        new SortComparator(11))
                                .result();
            case 8:
                List<Lane> sa3 = (List<Lane>) a;
                List<Lane> sb3 = (List<Lane>) b;
                // Collections.max uses Lane's natural ordering, and the two maxima are then
                // compared with compareWith.
                return ((Lane) Collections.max(sa3))
                        .compareWith((Lane) Collections.max(sb3));
            case 9:
                List<Segment> ra2 = (List<Segment>) a;
                List<Segment> rb2 = (List<Segment>) b;
                Segment ra3 = (Segment) ra2.get(0);
                Segment rb3 = (Segment) rb2.get(0);
                // Only the first Segment of each list is compared; an empty list throws.
                return ra3.compareWith(rb3);
            case 10:
                Track va = (Track) a;
                Track vb = (Track) b;
                return Track.compareByQuality(va, vb);
            case 11:
                Track va2 = (Track) a;
                Track vb2 = (Track) b;
                // The title direction is taken from the first argument alone: natural order when
                // it is desc and isReady, reversed otherwise. The same direction is later applied
                // to modCount.
                boolean ready = va2.desc && va2.isReady;
                int rankA = va2.modCount;
                int rankB = vb2.modCount;
                Ordering titleOrder =
                        ready ? Ordering.natural() : Ordering.natural().reverse();
                // Throws NullPointerException when the first Track has no owner.
                va2.owner.getClass();
                ComparisonChain chain = ComparisonChain.start()
                        .compareFalseFirst(va2.primary, vb2.primary)
                        .compare(va2.title, vb2.title, titleOrder);
                // altValue is compared only when the first Track has both hasExtra and hasAlt;
                // compareFalseFirst puts false before true for primary and sortKey.
                return
                        (va2.hasExtra && va2.hasAlt
                                ? chain.compare(va2.altValue, vb2.altValue)
                                : chain)
                                .compareFalseFirst(va2.sortKey, vb2.sortKey)
                                .compare(rankA, rankB, titleOrder)
                                .result();
            case 12:
                Weighted wa12 = (Weighted) a;
                Weighted wb12 = (Weighted) b;
                // Ascending priority by subtraction.
                return wa12.priority - wb12.priority;
            case 13:
                Weighted wa13 = (Weighted) a;
                Weighted wb13 = (Weighted) b;
                return Float.compare(wa13.score, wb13.score);
            case 14:
                Counter pa4 = (Counter) a;
                Counter pb4 = (Counter) b;
                // Highest count first.
                return Integer.compare(pb4.count, pa4.count);
            case 15:
                PosterImage pa5 = (PosterImage) a;
                PosterImage pb5 = (PosterImage) b;
                // Newest updatedAtMs first.
                return Long.compare(pb5.updatedAtMs, pa5.updatedAtMs);
            case 16:
                Map.Entry<String, Double> ea = (Map.Entry<String, Double>) a;
                Map.Entry<String, Double> eb = (Map.Entry<String, Double>) b;
                // Highest value first; for equal values, e.g. two entries at 0.5, the key breaks
                // the tie in ascending order.
                if (!ea.getValue().equals(eb.getValue())) {
                    return Double.compare(eb.getValue(), ea.getValue());
                }
                return ea.getKey().compareTo(eb.getKey());
            case 17:
                WeightedItem wia = (WeightedItem) a;
                WeightedItem wib = (WeightedItem) b;
                if (wia.weight != wib.weight) {
                    // Heaviest first; equal weights fall back to the owner's title, ascending.
                    return Double.compare(wib.weight, wia.weight);
                }
                return wia.node.owner.title.compareTo(wib.node.owner.title);
            case 18:
                PosterImage pa6 = (PosterImage) a;
                PosterImage pb6 = (PosterImage) b;
                return Long.compare(pb6.updatedAtMs, pa6.updatedAtMs);
            case 19:
                LinkEntry ea2 = (LinkEntry) a;
                LinkEntry eb2 = (LinkEntry) b;
                // The operands are swapped, so labels that parse to a larger value from
                // ResolutionParser sort first.
                int ra4 = ResolutionParser.parseResolution(eb2.label);
                int rb4 = ResolutionParser.parseResolution(ea2.label);
                return Integer.compare(ra4, rb4);
            case 20:
                PeerConfig pca = (PeerConfig) a;
                PeerConfig pcb = (PeerConfig) b;
                return Integer.compare(pca.n, pcb.n);
            case 21:
                Wrapper wa21 = (Wrapper) a;
                Wrapper wb21 = (Wrapper) b;
                // Ascending by the wrapped item's position.
                return Integer.compare(wa21.inner.position, wb21.inner.position);
            default:
                Stamped sx = (Stamped) a;
                Stamped sy = (Stamped) b;
                // Every kind above 21 orders Stamped values by ascending timestamp.
                return Long.compare(sx.timestamp, sy.timestamp);
        }
    }
}
