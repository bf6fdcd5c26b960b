/*
 * Keeps a list of guest peers as a JSON array in the app's private preferences and derives tunnel
 * configuration from it. Reads go through a cached unmodifiable list, which saveGuests invalidates
 * by bumping a version counter. Writers take guestLock, reload, copy, modify and save, then run
 * changeListener after releasing the lock. addGuest ensures a stored host key pair exists, creates
 * guest keys with a bundled native binary, and assigns the lowest free host id and a fresh token.
 * The server JSON and client text configs place the host and each guest in 10.231.0.x, and
 * encodeQr turns text into a QR matrix.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.compat.SortComparator;
import qr.code.BitBuffer;
import qr.code.DataRangeException;
import qr.code.QrMatrix;
import qr.code.QrMode;
import qr.code.QrSegment;

public abstract class WireGuardPeers {
    /**
     * guestLock guards the cache fields and every read-modify-write of the guest list; prefsLock
     * only serializes creation of the host key pair.
     */
    public static final Object guestLock = new Object();
    public static final Object prefsLock = new Object();
    /**
     * Runs after each saved change, outside guestLock; null means nothing is listening.
     */
    public static final AtomicReference<Runnable> changeListener = new AtomicReference<>();

    public static final Pattern endpointPattern = Pattern.compile("[0-9]{1,3}(\\.[0-9]{1,3}){3}:[0-9]{1,5}");
    /**
     * 43 base64 characters plus one '=' is the 44-character encoding of 32 bytes; isValidKey also
     * decodes the key to confirm that length.
     */
    public static final Pattern keyPattern = Pattern.compile("[A-Za-z0-9+/]{43}=");
    /**
     * Matches the 10-character tokens that addGuest generates.
     */
    public static final Pattern tokenPattern = Pattern.compile("[a-z0-9]{10}");

    /**
     * Applies transformer to the guest whose n equals the given id. Returning null removes the
     * guest, returning the same object leaves the list unsaved, and any other object replaces the
     * entry.
     */
    public static void updateGuest(Context context, int n, Transformer transformer) {
        synchronized (guestLock) {
            List<PeerConfig> current = loadGuests(context);
            ArrayList<PeerConfig> next = new ArrayList<>();
            boolean changed = false;
            for (PeerConfig g : current) {
                PeerConfig updated = (g.n == n) ? transformer.transform(g) : g;
                // The comparison is by identity, so a transformer must return a new object for its
                // change to be saved.
                changed |= updated != g;
                if (updated != null) {
                    next.add(updated);
                }
            }
            if (!changed) {
                return;
            }
            saveGuests(context, next);
        }
        // The listener runs after guestLock is released, and only when a save happened.
        Runnable notify = changeListener.get();
        if (notify != null) {
            notify.run();
        }
    }

    public static PeerConfig addGuest(Context context, String nameInput)
            throws IOException, InterruptedException, JSONException {
        // Checks early so a full list fails before key generation is spawned; the check is
        // repeated under the lock because a concurrent add may take the last slot in between.
        if (findFreeSlot(loadGuests(context)) < 0) {
            throw new TransferException();
        }
        synchronized (prefsLock) {
            SharedPreferences prefs = getPreferences(context);
            String existingPrivate = prefs.getString("wg_private", "");
            String existingPublic = prefs.getString("wg_public", "");
            // The host pair is replaced only when either stored key fails validation; commit
            // writes synchronously, and a failed write aborts with IOException.
            if (!isValidKey(existingPrivate) || !isValidKey(existingPublic)) {
                String[] keyPair = generateKeyPair(context);
                if (!prefs.edit().putString("wg_private", keyPair[0]).putString("wg_public", keyPair[1]).commit()) {
                    throw new IOException();
                }
            }
        }
        // Generated outside guestLock so the key process, which may run up to 10 seconds, does not
        // block other guest reads and updates.
        String[] guestKeys = generateKeyPair(context);
        PeerConfig guest;
        synchronized (guestLock) {
            List<PeerConfig> existing = loadGuests(context);
            // Copied because loadGuests returns an unmodifiable cached list.
            ArrayList<PeerConfig> next = new ArrayList<>(existing);
            int hostId = findFreeSlot(next);
            if (hostId < 0) {
                throw new TransferException();
            }
            HashSet<String> usedTokens = new HashSet<>();
            for (PeerConfig g : next) {
                usedTokens.add(g.token);
            }
            String name = sanitizeName(nameInput, hostId);
            String privateKey = guestKeys[0];
            String publicKey = guestKeys[1];
            SecureRandom rng = new SecureRandom();
            String token;
            // Draws 10 characters from the 36 and redraws until the token is not already used by
            // another guest.
            do {
                StringBuilder sb = new StringBuilder(10);
                for (int i = 0; i < 10; i++) {
                    sb.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(rng.nextInt(36)));
                }
                token = sb.toString();
            } while (usedTokens.contains(token));
            // Creation time is stored in seconds, and the endpoint starts empty.
            long created = System.currentTimeMillis() / 1000L;
            guest = new PeerConfig(hostId, name, privateKey, publicKey, token, "", created);
            next.add(guest);
            saveGuests(context, next);
        }
        Runnable notify = changeListener.get();
        if (notify != null) {
            notify.run();
        }
        return guest;
    }

    /**
     * Returns the lowest unused id from 2 to 65, a pool of 64, or -1 when all are taken; for
     * example, ids 2, 3 and 5 give 4. Ids outside that range are ignored.
     */
    public static int findFreeSlot(List<PeerConfig> guests) {
        boolean[] used = new boolean[66];
        for (PeerConfig g : guests) {
            if (g.n >= 2 && g.n <= 65) {
                used[g.n] = true;
            }
        }
        for (int hostId = 2; hostId <= 65; hostId++) {
            if (!used[hostId]) {
                return hostId;
            }
        }
        return -1;
    }

    /**
     * Collapses each run of whitespace into one space and drops control, format, surrogate,
     * private-use and unassigned code points. It stops at 32 UTF-16 units and then trims; for
     * example, two leading spaces, Ana, two tabs, Phone and a trailing space become "Ana Phone".
     * An empty result falls back to "Device N" or "Appareil N".
     */
    public static String sanitizeName(String raw, int hostId) {
        StringBuilder sb = new StringBuilder();
        if (raw != null) {
            int i = 0;
            while (i < raw.length()) {
                int cp = raw.codePointAt(i);
                i += Character.charCount(cp);
                if (Character.isWhitespace(cp) || Character.isSpaceChar(cp)) {
                    if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ') {
                        sb.append(' ');
                    }
                    continue;
                }
                int type = Character.getType(cp);
                if (type == Character.CONTROL || type == Character.FORMAT || type == Character.SURROGATE
                        || type == Character.PRIVATE_USE || type == Character.UNASSIGNED) {
                    continue;
                }
                // A code point that would pass 32 ends the name instead of being skipped, so the
                // result is a prefix; a surrogate pair counts as 2.
                if (sb.length() + Character.charCount(cp) > 32) {
                    break;
                }
                sb.appendCodePoint(cp);
            }
        }
        String n = sb.toString().trim();
        if (n.isEmpty()) {
            n = TunnelHelper.useEnglish ? "Device " : "Appareil ";
            n = n + hostId;
        }
        return n;
    }

    /**
     * Strips accents by decomposing and removing marks, turns each non-alphanumeric run into '-',
     * and trims dashes. It then cuts the base so base plus suffix fit in 10 characters, keeping at
     * least 1 base character. For example, "Café Phone" with id 12 gets suffix "-12" and limit 7,
     * so "Cafe-Phone" is cut to "Cafe-Ph", giving Geny-Cafe-Ph-12.conf. A non-positive id adds no
     * suffix, and an empty base gives Geny plus the suffix.
     */
    public static String buildConfigFileName(String name, int hostId) {
        String suffix = hostId > 0 ? "-" + hostId : "";
        String base = name == null ? "" : name;
        base = Normalizer.normalize(base, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .replaceAll("[^A-Za-z0-9]+", "-")
                .replaceAll("^-+|-+$", "");
        int maxBase = Math.max(1, 10 - suffix.length());
        if (base.length() > maxBase) {
            // Trailing dashes left by the cut are removed again.
            base = base.substring(0, maxBase).replaceAll("-+$", "");
        }
        return (base.isEmpty() ? "Geny" : ("Geny-" + base)) + suffix + ".conf";
    }

    /**
     * Returns null when there are no guests or no valid host private key. Otherwise it throws
     * IllegalArgumentException on a bad endpoint, more than 64 guests, an id outside 2..65, or an
     * invalid or duplicate id or public key. The JSON is built by concatenation, which relies on
     * every inserted value having matched a pattern without quote or backslash characters.
     */
    public static String buildServerConfig(Context context, String endpoint) {
        List<PeerConfig> guests = loadGuests(context);
        String serverPrivate = getPreferences(context).getString("wg_private", "");
        if (guests.isEmpty() || !isValidKey(serverPrivate)) {
            return null;
        }
        if (endpoint == null || !endpointPattern.matcher(endpoint).matches()
                || !isValidKey(serverPrivate) || guests.isEmpty() || guests.size() > 64) {
            throw new IllegalArgumentException();
        }
        StringBuilder server = new StringBuilder();
        server.append("{\"listen\":\"").append(endpoint)
                .append("\",\"private_key\":\"").append(serverPrivate)
                .append("\",\"address\":\"10.231.0.1/24\",\"peers\":[");
        HashSet<Integer> ids = new HashSet<>();
        HashSet<String> keys = new HashSet<>();
        for (PeerConfig guest : guests) {
            int hostId = guest.n;
            String publicKey = guest.publicKey;
            if (hostId < 2 || hostId > 65 || !ids.add(hostId) || !isValidKey(publicKey)
                    || !keys.add(publicKey)) {
                throw new IllegalArgumentException();
            }
            // ids holds one entry after the first peer, so a comma precedes every peer except the
            // first.
            if (ids.size() > 1) {
                server.append(',');
            }
            server.append("{\"public_key\":\"").append(publicKey)
                    .append("\",\"address\":\"10.231.0.").append(hostId).append("\"}");
        }
        server.append("]}");
        return server.toString();
    }

    /**
     * Builds the guest's config text from its private key and a /32 address from its host id. DNS
     * points at the host, the endpoint is the one given and MTU is 1280. All IPv4 traffic is
     * routed through the tunnel with a 25-second keepalive.
     */
    public static String buildClientConfig(PeerConfig guest, String serverPublic, String endpoint) {
        return "[Interface]\nPrivateKey = " + guest.privateKey
                + "\nAddress = 10.231.0." + guest.n + "/32\nDNS = 10.231.0.1\nMTU = 1280"
                + "\n\n[PeerConfig]\nPublicKey = " + serverPublic
                + "\nEndpoint = " + endpoint
                + "\nAllowedIPs = 0.0.0.0/0\nPersistentKeepalive = 25\n";
    }

    /**
     * Runs the bundled binary from the native library directory with -keygen and discards stderr.
     * It waits up to 10 seconds, killing the process and throwing on timeout, and reads at most
     * 1024 bytes of stdout. It throws on a non-zero exit and expects JSON whose private_key and
     * public_key both pass isValidKey. Returns {private, public}.
     */
    public static String[] generateKeyPair(Context context) throws IOException, InterruptedException, JSONException {
        File binary = new File(context.getApplicationInfo().nativeLibraryDir, "libgenywireguard.so");
        Process process = new ProcessBuilder(binary.getAbsolutePath(), "-keygen")
                .redirectError(new File("/dev/null"))
                .start();
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IOException();
        }
        byte[] output;
        try (InputStream s = process.getInputStream()) {
            output = TunnelHelper.readLimited(1024, s);
        }
        if (process.exitValue() != 0) {
            throw new IOException();
        }
        JSONObject json = new JSONObject(new String(output, StandardCharsets.UTF_8));
        // Clears the raw bytes that held the private key once they are parsed; the parsed Strings
        // still hold it.
        Arrays.fill(output, (byte) 0);
        String privateKey = json.getString("private_key");
        String publicKey = json.getString("public_key");
        if (!isValidKey(privateKey) || !isValidKey(publicKey)) {
            throw new IOException();
        }
        return new String[]{privateKey, publicKey};
    }

    /**
     * True when stats has an entry for the guest's public key whose first value is positive, and
     * the guest's stored endpoint differs from serverEndpoint.
     */
    public static boolean isItemMapped(PeerConfig guest, HashMap<String, long[]> stats, String serverEndpoint) {
        long[] item = stats.get(guest.publicKey);
        return item != null && item[0] > 0 && !serverEndpoint.equals(guest.endpoint);
    }

    public static boolean isValidKey(String key) {
        return key != null && keyPattern.matcher(key).matches() && Base64.getDecoder().decode(key).length == 32;
    }

    /**
     * saveGuests bumps storeVersion, so a mismatch with cacheVersion makes the next loadGuests
     * reparse; the -1 start forces the first read.
     */
    public static long cacheVersion = -1;
    public static long storeVersion = 0;
    public static List<PeerConfig> cachedGuests;

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("geny_share", Context.MODE_PRIVATE);
    }

    /**
     * Returns the shared unmodifiable cached list, so callers that change it must copy it first,
     * as addGuest does.
     */
    public static List<PeerConfig> loadGuests(Context context) {
        synchronized (guestLock) {
            if (cachedGuests == null || cacheVersion != storeVersion) {
                String value = getPreferences(context).getString("wg_guests", "[]");
                cachedGuests = Collections.unmodifiableList(parseGuests(value));
                cacheVersion = storeVersion;
            }
            return cachedGuests;
        }
    }

    /**
     * Every caller in this class holds guestLock. apply updates the in-memory preferences at once
     * and writes to disk in the background, so the next loadGuests already sees the new array once
     * storeVersion is bumped.
     */
    public static void saveGuests(Context context, ArrayList<PeerConfig> guests) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        JSONArray array = new JSONArray();
        try {
            for (PeerConfig g : guests) {
                array.put(new JSONObject()
                        .put("n", g.n)
                        .put("name", g.name)
                        .put("private_key", g.privateKey)
                        .put("public_key", g.publicKey)
                        .put("token", g.token)
                        .put("endpoint", g.endpoint)
                        .put("created", g.created));
            }
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
        editor.putString("wg_guests", array.toString()).apply();
        storeVersion++;
    }

    /**
     * Keeps at most 64 valid entries in array order. It skips non-objects, ids outside 2..65,
     * invalid keys, malformed tokens and repeated ids or tokens, so the first occurrence wins, and
     * it re-sanitizes each name. Any parse failure returns what was accepted so far, and the
     * result is sorted with SortComparator(20).
     */
    public static ArrayList<PeerConfig> parseGuests(String value) {
        ArrayList<PeerConfig> result = new ArrayList<>();
        HashSet<Integer> ids = new HashSet<>();
        HashSet<String> tokens = new HashSet<>();
        try {
            JSONArray array = new JSONArray(value);
            for (int i = 0; i < array.length() && result.size() < 64; i++) {
                JSONObject obj = array.optJSONObject(i);
                if (obj == null) {
                    continue;
                }
                int hostId = obj.optInt("n", -1);
                PeerConfig g = new PeerConfig(hostId, sanitizeName(obj.optString("name"), hostId),
                        obj.optString("private_key"), obj.optString("public_key"),
                        obj.optString("token"), obj.optString("endpoint"),
                        obj.optLong("created"));
                if (hostId < 2 || hostId > 65 || !isValidKey(g.privateKey) || !isValidKey(g.publicKey)
                        || g.token == null || !tokenPattern.matcher(g.token).matches()
                        || !ids.add(hostId) || !tokens.add(g.token)) {
                    continue;
                }
                result.add(g);
            }
        } catch (Exception ex) {
            // Malformed stored data yields the entries parsed so far
        }
        result.sort(new SortComparator(20));
        return result;
    }

    // Splits the text into a single segment and picks the smallest version (1..40) that fits it
    public static QrMatrix encodeQr(String text) {
        Pattern numericPattern = QrSegment.NUMERIC_REGEX;
        ArrayList<QrSegment> segments = new ArrayList<>();
        // Empty text yields no segments, so version 1 holds only the terminator and padding.
        if (!text.equals("")) {
            // Numeric mode packs digits in groups of three into 10 bits, with a final group of two
            // or one taking 7 or 4 bits; for example, 12345 becomes 123 in 10 bits then 45 in 7,
            // 17 bits in total.
            if (numericPattern.matcher(text).matches()) {
                if (!numericPattern.matcher(text).matches()) {
                    throw new IllegalArgumentException("String contains non-numeric characters");
                }
                BitBuffer bitBuffer = new BitBuffer();
                int index = 0;
                while (index < text.length()) {
                    int groupLength = Math.min(text.length() - index, 3);
                    int end = index + groupLength;
                    int value = Integer.parseInt(text.subSequence(index, end).toString());
                    bitBuffer.append(value, groupLength * 3 + 1);
                    index = end;
                }
                segments.add(new QrSegment(QrMode.NUMERIC, text.length(), bitBuffer));
            } else {
                Pattern alphanumericPattern = QrSegment.ALPHANUMERIC_REGEX;
                if (alphanumericPattern.matcher(text).matches()) {
                    if (!alphanumericPattern.matcher(text).matches()) {
                        throw new IllegalArgumentException("String contains unencodable characters in alphanumeric mode");
                    }
                    BitBuffer bitBuffer = new BitBuffer();
                    int index;
                    // Alphanumeric mode packs each pair as first index * 45 + second index in 11
                    // bits, and a lone final character in 6 bits; for example, AB gives 10 * 45 +
                    // 11 = 461.
                    for (index = 0; index <= text.length() - 2; index += 2) {
                        int high = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:".indexOf(text.charAt(index)) * 45;
                        bitBuffer.append("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:".indexOf(text.charAt(index + 1)) + high, 11);
                    }
                    if (index < text.length()) {
                        bitBuffer.append("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:".indexOf(text.charAt(index)), 6);
                    }
                    segments.add(new QrSegment(QrMode.ALPHANUMERIC, text.length(), bitBuffer));
                } else {
                    // Any other text is encoded as UTF-8 bytes of 8 bits each, with the count in
                    // bytes rather than characters.
                    byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
                    Objects.requireNonNull(bytes);
                    BitBuffer bitBuffer = new BitBuffer();
                    for (byte bv : bytes) {
                        bitBuffer.append(bv & 255, 8);
                    }
                    segments.add(new QrSegment(QrMode.BYTE, bytes.length, bitBuffer));
                }
            }
        }
        // Tries versions upward from 1 with error-correction argument 2 and stops at the first
        // version whose data capacity holds every segment.
        for (int version = 1; ; version++) {
            int dataCapacityBits = QrMatrix.getNumDataCodewords(version, 2) * 8;
            Pattern pattern = QrSegment.NUMERIC_REGEX;
            long result = 0L;
            boolean fits = true;
            for (QrSegment seg : segments) {
                Objects.requireNonNull(seg);
                // (version + 7) / 17 picks the count-field width: index 0 for versions 1 to 9, 1
                // for 10 to 26, and 2 for 27 to 40.
                int charCountBits = seg.mode.numBitsCharCount[(version + 7) / 17];
                // A count that does not fit its field rules out this version.
                if (seg.charCount >= 1 << charCountBits) {
                    fits = false;
                    break;
                }
                // Each segment costs 4 mode bits, the count field and its data bits; the long sum
                // guards against int overflow.
                result += charCountBits + 4L + seg.bits.length;
                if (result > Integer.MAX_VALUE) {
                    fits = false;
                    break;
                }
            }
            int dataUsedBits = fits ? (int) result : -1;
            if (dataUsedBits != -1 && dataUsedBits <= dataCapacityBits) {
                int[] eccLevels = new int[4];
                for (int level : eccLevels) {
                }
                BitBuffer bitBuffer = new BitBuffer();
                for (QrSegment seg : segments) {
                    bitBuffer.append(seg.mode.modeBits, 4);
                    bitBuffer.append(seg.charCount, seg.mode.numBitsCharCount[(version + 7) / 17]);
                    BitBuffer bb2 = seg.bits;
                    Objects.requireNonNull(bb2);
                    if (Integer.MAX_VALUE - bitBuffer.length < bb2.length) {
                        throw new IllegalStateException("Maximum length reached");
                    }
                    for (int i = 0; i < bb2.length; i++) {
                        bitBuffer.bits.set(bitBuffer.length, bb2.bits.get(i));
                        bitBuffer.length++;
                    }
                }
                int dataCapacityBits2 = QrMatrix.getNumDataCodewords(version, 2) * 8;
                // Adds a terminator of up to four zero bits, fewer when capacity is nearly
                // reached, then zero bits up to the next byte boundary.
                bitBuffer.append(0, Math.min(4, dataCapacityBits2 - bitBuffer.length));
                bitBuffer.append(0, (8 - bitBuffer.length % 8) % 8);
                // Alternating pad bytes 0xEC / 0x11
                int padByte = 236;
                while (bitBuffer.length < dataCapacityBits2) {
                    bitBuffer.append(padByte, 8);
                    // XOR with 0xfd flips 236 to 17 and back.
                    padByte ^= 0xfd;
                }
                // Packs bits most significant first, so bit i lands in byte i / 8 at position 7 -
                // i % 8.
                byte[] dataCodewords = new byte[bitBuffer.length / 8];
                for (int i = 0; i < bitBuffer.length; i++) {
                    int bitPos = i & 7;
                    int byteIdx = i >>> 3;
                    if (i < 0 || i >= bitBuffer.length) {
                        throw new IndexOutOfBoundsException();
                    }
                    dataCodewords[byteIdx] = (byte) ((bitBuffer.bits.get(i) ? 1 : 0) << (7 - bitPos) | dataCodewords[byteIdx]);
                }
                return new QrMatrix(dataCodewords, version, 2);
            }
            // Past version 40 the message gives used versus available bits, or "Segment too long"
            // when a count did not fit or the sum overflowed.
            if (version >= 40) {
                throw new DataRangeException(dataUsedBits != -1
                        ? String.format("Data length = %d bits, Max capacity = %d bits", dataUsedBits, dataCapacityBits)
                        : "Segment too long");
            }
        }
    }
}
