/*
 * A value key built from the four slots of a SubtitleDecoder, each cast to its concrete type, with
 * equality and hashing over all four. session and source must be non-null for equals and hashCode
 * to work, while filter and trackInfo may be null.
 */
package app.compat;

import java.util.Objects;

public final class CacheKey {
    public CacheKey(SubtitleDecoder parts) {
        // Each cast throws ClassCastException if the slot holds another type; null slots pass
        // through the cast.
        this.session = (r.s_2)parts.buffer;
        this.filter = (l2.a_2)parts.scratch;
        this.source = (r.z0_2)parts.state;
        this.trackInfo = (i0.d0_2)parts.data;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof CacheKey)) {
            return false;
        } else {
            CacheKey other = (CacheKey)o;
            return this.session.equals(other.session) && Objects.equals(this.filter, other.filter) && this.source.equals(other.source) && Objects.equals(this.trackInfo, other.trackInfo);
        }
    }

    @Override
    public final int hashCode() {
        int partHash = this.session.hashCode() * 961;
        Object part = this.filter;
        int trackHash = 0;
        int result;
        if (part == null) {
            result = 0;
        } else {
            result = part.hashCode();
        }

        result = (partHash + result) * 31;
        partHash = this.source.hashCode();
        part = this.trackInfo;
        if (part != null) {
            trackHash = part.hashCode();
        }

        // Expands to session*923521 + filter*961 + source*31 + trackInfo, with null parts counted
        // as 0; e.g. four parts that each hash to 1 give 924514.
        return (result + partHash) * 31 + trackHash;
    }

    public final r.s_2 session;
    public final l2.a_2 filter;
    public final r.z0_2 source;
    public final i0.d0_2 trackInfo;
}
