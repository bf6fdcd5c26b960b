/*
 * Decodes segmented bitmap subtitles into cues, and also wraps a SimpleArrayMap with indexed key
 * and value access. j reads each segment's type and length and gathers a palette, a
 * run-length-encoded bitmap and a position into the decoder held in state. On an
 * end-of-display-set segment it turns these into a bitmap cue sized and placed as fractions of d
 * by e. All cues from one call go to the output together, and since the map helpers and j share
 * the same four Object fields, an instance serves only one of these roles.
 */
package app.compat;

import android.graphics.Bitmap;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.zip.Inflater;

import androidx.collection.SimpleArrayMap;

import com.google.common.collect.ImmutableList;

/**
 * The four fields change role by constructor. With a map, data holds a SimpleArrayMap. The four-argument
 * constructor fills buffer, scratch, state and data. j() expects data to be an Inflater and
 * creates one when it is null.
 */
public final class SubtitleDecoder implements o1.l_2 {
    public Object data;
    public Object buffer;
    public Object scratch;
    public Object state;

    public SubtitleDecoder(SimpleArrayMap map) {
        this.data = map;
    }

    /**
     * Returns true for the same reference, or for a Set of equal size that contains every element.
     * A non-Set, or a containsAll that throws NullPointerException or ClassCastException, gives
     * false.
     */
    public static boolean setEquals(Set set, Object obj) {
        if (set == obj) {
            return true;
        }
        if (obj instanceof Set) {
            try {
                Set set2 = (Set) obj;
                return set.size() == set2.size() && set.containsAll(set2);
            } catch (NullPointerException | ClassCastException ignored) {

            }
        }
        return false;
    }

    public final Object getEntry(int index, int offset) {
        // An offset of 0 selects the key at index, and any other offset selects the value.
        return offset == 0 ? ((SimpleArrayMap)this.data).keyAt(index) : ((SimpleArrayMap)this.data).valueAt(index);
    }

    /**
     * Removes the entry at index from the map held in data.
     */
    public final void seek(int index) {
        ((SimpleArrayMap)this.data).removeAt(index);
    }

    /**
     * Follows the Collection.toArray(T[]) contract: index picks keys (0) or values, a too-short
     * array is replaced by a new one of the same component type, and a longer array gets null
     * right after the last entry. E.g. a 3-entry map copied into a 5-slot array fills slots 0 to
     * 2, nulls slot 3 and leaves slot 4 as it was.
     */
    public final Object[] copyRow(int index, Object[] array) {
        int len = ((SimpleArrayMap)this.data).size();
        if (array.length < len) {
            array = (Object[]) Array.newInstance(
                    array.getClass().getComponentType(), len);
        }

        for(int i = 0; i < len; ++i) {
            array[i] = this.getEntry(i, index);
        }

        if (array.length > len) {
            array[len] = null;
        }

        return array;
    }

    @Override
    public void j(byte[] dataBytes, int offset, int length, o1.k_2 outputOptions, u.g_2 output) {
        r1.a_2 decoder = (r1.a_2) this.state;
        u.u_2 decodedData = (u.u_2) this.scratch;
        u.u_2 parsableBuffer = (u.u_2) this.buffer;
        parsableBuffer.K(offset + length, dataBytes);
        parsableBuffer.M(offset);

        Inflater inflater = (Inflater)this.data;
        // The Inflater is created once and kept in data, so later calls reuse it.
        if (inflater == null) {
            inflater = new Inflater();
            this.data = inflater;
        }

        String str = u.k0_2.a;
        // Payloads starting with 0x78 are zlib-compressed and get inflated first.
        if (parsableBuffer.a() > 0 && parsableBuffer.j() == 120) {
            // parsableBuffer is reloaded from decodedData only when u.k0_2.G returns true;
            // otherwise the original bytes are parsed as they are.
            if (u.k0_2.G(parsableBuffer, decodedData, inflater)) {
                byte[] inflated = decodedData.a;
                parsableBuffer.K(decodedData.c, inflated);
            }
        }

        // Every call starts from an empty decoder state, so a display set split across two calls
        // is not joined.
        decoder.d = 0;
        int[] colorsOut = decoder.b;
        u.u_2 colorBuffer = decoder.a;
        decoder.e = 0;
        decoder.f = 0;
        decoder.g = 0;
        decoder.h = 0;
        decoder.i = 0;
        colorBuffer.J(0);
        decoder.c = false;
        ArrayList subtitles = new ArrayList();
        while(parsableBuffer.a() >= 3) {
            t.b_2 subtitle2 = null;
            int limit = parsableBuffer.c;
            int segmentType = parsableBuffer.z();
            int segmentLength = parsableBuffer.G();
            int nextPosition = parsableBuffer.b + segmentLength;
            // A segment whose declared length runs past the buffer limit c is not decoded.
            if (nextPosition > limit) {
                parsableBuffer.M(limit);
            } else {
                switch(segmentType) {
                    case 20: {
                        // Palette: entries of index, Y, Cr, Cb and alpha.
                        if (segmentLength % 5 != 2) {
                            break;
                        }

                        parsableBuffer.N(2);
                        Arrays.fill(colorsOut, 0);
                        int entryCount = segmentLength / 5;

                        for(int entry = 0; entry < entryCount; ++entry) {
                            int paletteIndex = parsableBuffer.z();
                            int luma = parsableBuffer.z();
                            int cr = parsableBuffer.z();
                            int cb = parsableBuffer.z();
                            int alpha = parsableBuffer.z();
                            // E.g. Y 100, Cr 228 and Cb 128 give the values 240, 28 and 100, which
                            // are then passed to u.k0_2.i with bounds 0 and 255.
                            double lumaValue = luma;
                            double crOffset = cr - 128;
                            double cbOffset = cb - 128;
                            // YCrCb to ARGB.
                            colorsOut[paletteIndex] = alpha << 24
                                    | u.k0_2.i((int)(lumaValue + 1.402 * crOffset), 0, 255) << 16
                                    | u.k0_2.i((int)(lumaValue - 0.34414 * cbOffset - 0.71414 * crOffset), 0, 255) << 8
                                    | u.k0_2.i((int)(lumaValue + 1.772 * cbOffset), 0, 255);
                        }

                        // Records that a palette has arrived, which the end-of-set segment
                        // requires.
                        decoder.c = true;
                        break;
                    }
                    case 21: {
                        // Bitmap data, which may continue over several segments.
                        if (segmentLength < 4) {
                            break;
                        }

                        parsableBuffer.N(3);
                        // Bit 128 marks a first fragment, which carries dataLength and the bitmap
                        // size in h and i; later fragments only append data.
                        boolean hasFragment = (parsableBuffer.z() & 128) != 0;
                        // The count drops by 4 here and by 7 more for a first fragment, so a
                        // 20-byte first fragment leaves 9 bytes to copy.
                        segmentLength -= 4;
                        if (hasFragment) {
                            if (segmentLength < 7) {
                                break;
                            }

                            int dataLength = parsableBuffer.C();
                            if (dataLength < 4) {
                                break;
                            }

                            decoder.h = parsableBuffer.G();
                            decoder.i = parsableBuffer.G();
                            colorBuffer.J(dataLength - 4);
                            segmentLength -= 7;
                        }

                        int position = colorBuffer.b;
                        int end = colorBuffer.c;
                        if (position < end && segmentLength > 0) {
                            // At most the remaining room, end - position, is copied. Surplus bytes
                            // in a segment are therefore dropped, and a short segment leaves room
                            // for the next fragment.
                            int count = Math.min(segmentLength, end - position);
                            parsableBuffer.k(colorBuffer.a, position, count);
                            colorBuffer.M(position + count);
                        }
                        break;
                    }
                    case 22:
                        if (segmentLength < 19) {
                            break;
                        }

                        // d and e are the divisors for every position and size in the cue, and f
                        // and g are its offsets.
                        decoder.d = parsableBuffer.G();
                        decoder.e = parsableBuffer.G();
                        parsableBuffer.N(11);
                        decoder.f = parsableBuffer.G();
                        decoder.g = parsableBuffer.G();
                        break;
                    case 128: {
                        // End of display set: build the cue once all parts are present, then reset.
                        int end;
                        // A cue needs nonzero d, e, h and i, a nonempty bitmap buffer whose
                        // position equals its end, and a palette. Otherwise the set is discarded,
                        // but the state is still reset.
                        if (decoder.d != 0 && decoder.e != 0 && decoder.h != 0 && decoder.i != 0
                                && (end = colorBuffer.c) != 0 && colorBuffer.b == end && decoder.c) {
                            colorBuffer.M(0);
                            int pixelCount = decoder.h * decoder.i;
                            int[] pixels = new int[pixelCount];
                            int pixel = 0;

                            int next;
                            while(pixel < pixelCount) {
                                int code = colorBuffer.z();
                                // A nonzero code is a single pixel of that palette colour.
                                if (code != 0) {
                                    next = pixel + 1;
                                    pixels[pixel] = colorsOut[code];
                                    pixel = next;
                                } else {
                                    code = colorBuffer.z();
                                    // A zero after a zero writes nothing. Otherwise bit 64 chooses
                                    // between the low 6 bits alone and those bits shifted left by
                                    // 8 and combined with the next value, and bit 128 takes the
                                    // colour from the next value instead of palette entry 0. E.g.
                                    // 0, 0x85, 0x07 gives 5 pixels of colour 7, and 0, 0x41, 0x00
                                    // gives 256 pixels of colour 0.
                                    if (code != 0) {
                                        int runLength;
                                        if ((code & 64) == 0) {
                                            runLength = code & 63;
                                        } else {
                                            runLength = (code & 63) << 8 | colorBuffer.z();
                                        }

                                        int color = (code & 128) == 0 ? colorsOut[0] : colorsOut[colorBuffer.z()];
                                        next = pixel + runLength;
                                        Arrays.fill(pixels, pixel, next, color);
                                        pixel = next;
                                    }
                                }
                            }

                            Bitmap bitmap = Bitmap.createBitmap(pixels, decoder.h, decoder.i, Bitmap.Config.ARGB_8888);
                            // Positions and sizes are fractions of d by e. E.g. d 1920, e 1080, f
                            // 480, g 900, h 960 and i 120 give x 0.25, y about 0.83, width 0.5 and
                            // height about 0.11.
                            float horizontalLocation = (float)decoder.f / (float)decoder.d;
                            float verticalLocation = (float)decoder.g / (float)decoder.e;
                            subtitle2 = new t.b_2(
                                null,
                                null,
                                null,
                                bitmap,
                                verticalLocation,
                                0,
                                0,
                                horizontalLocation,
                                0,
                                Integer.MIN_VALUE,
                                -3.4028235E38F,
                                (float)decoder.h / (float)decoder.d,
                                (float)decoder.i / (float)decoder.e,
                                false,
                                -16777216,
                                Integer.MIN_VALUE,
                                0.0F,
                                0
                            );
                        }

                        // Reset after every end-of-set segment, whether or not a cue was built.
                        decoder.d = 0;
                        decoder.e = 0;
                        decoder.f = 0;
                        decoder.g = 0;
                        decoder.h = 0;
                        decoder.i = 0;
                        colorBuffer.J(0);
                        decoder.c = false;
                        break;
                    }
                    default:
                        break;
                }

                parsableBuffer.M(nextPosition);
            }

            if (subtitle2 != null) {
                subtitles.add(subtitle2);
            }
        }

        // Start and duration are both unset.
        o1.a_2 subtitle = new o1.a_2(-9223372036854775807L, -9223372036854775807L, subtitles);
        // Exactly one result is passed to output per call, even when no cue was built.
        output.accept(subtitle);
    }

    /**
     * A null list falls back to the empty list. CacheKey reads buffer, scratch, state and data in this
     * layout.
     */
    public SubtitleDecoder(ImmutableList list, v.j first, v.j second, v.j third) {
        // copyOf keeps later changes to the caller's list from reaching buffer.
        Object items;
        if (list != null) {
            items = ImmutableList.copyOf(list);
        } else {
            items = ImmutableList.of();
        }

        this.buffer = items;
        this.scratch = first;
        this.state = second;
        this.data = third;
    }

    /**
     * Leaves all four fields null, so j needs state, scratch and buffer to be set first.
     */
    public SubtitleDecoder() {}
}
