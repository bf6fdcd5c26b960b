/*
 * Describes an audio format together with its channel capability, either as a bare maximum channel
 * count or as a set of channel masks from which that maximum is derived. Instances are immutable,
 * and equality and hashing cover the format, the count and the mask set. The static DEFAULT is
 * built once at class load: from masks on SDK 33 and above, and from a fixed count of 10 below
 * that.
 */
package app.compat;

import android.os.Build;

import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import com.google.common.collect.ImmutableSet;

public final class AudioProfile {
    public final int format;
    public final int maxChannelCount;
    public final ImmutableSet<Integer> channelMasks;

    public static final AudioProfile DEFAULT;

    public AudioProfile(int format, int maxChannelCount) {
        this.format = format;
        this.maxChannelCount = maxChannelCount;
        // Count-only profiles keep channelMasks null, and equals() and hashCode() handle that null
        // explicitly.
        this.channelMasks = null;
    }

    public AudioProfile(int format, Set<Integer> channelMasks) {
        this.format = format;
        this.channelMasks = ImmutableSet.copyOf(channelMasks);
        // The maximum count is the largest bit count of any mask, e.g. masks 0b11 and 0b111111
        // give 6; an empty set gives 0.
        int maxChannelCount = 0;
        Iterator<Integer> iterator = this.channelMasks.iterator();
        while (iterator.hasNext()) {
            maxChannelCount = Math.max(maxChannelCount, Integer.bitCount(iterator.next()));
        }
        this.maxChannelCount = maxChannelCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioProfile)) {
            return false;
        }
        AudioProfile that = (AudioProfile) o;
        return format == that.format
                && maxChannelCount == that.maxChannelCount
                && Objects.equals(channelMasks, that.channelMasks);
    }

    @Override
    public int hashCode() {
        int result = 31 * format + maxChannelCount;
        result = 31 * result + (channelMasks == null ? 0 : channelMasks.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "AudioProfile[" +
                "format=" +
                format +
                ", " +
                "maxChannelCount=" +
                maxChannelCount +
                ", " +
                "channelMasks=" +
                channelMasks +
                "]";
    }

    static {
        if (Build.VERSION.SDK_INT >= 33) {
            ImmutableSet.Builder<Integer> channelMasks = ImmutableSet.builderWithExpectedSize(4);
            // The values produced for i from 1 to 10 are collected, and ImmutableSet drops any
            // duplicates among them.
            for (int i = 1; i <= 10; i++) {
                channelMasks.add(u.k0_2.p(i));
            }
            DEFAULT = new AudioProfile(2, channelMasks.build());
        } else {
            DEFAULT = new AudioProfile(2, 10);
        }
    }
}
