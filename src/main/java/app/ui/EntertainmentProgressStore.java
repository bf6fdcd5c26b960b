/*
 * Stores watch progress for each series as one AES-GCM encrypted JSON string in private
 * SharedPreferences, using an Android Keystore key. The constructor decrypts the stored string and
 * parses it into recordsByKey, and get hands out copies of those records. persist runs on the
 * single-thread executor through the debounced SaveTask: it snapshots the map under the lock and
 * encrypts outside it. Both directions validate: parseRecords drops bad records and keeps the
 * newest per series, toJson skips invalid ones, and both cap at MAX_RECORDS. close cancels any
 * scheduled save, runs it at once and then shuts the executor down.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import app.compat.DebouncedSaver;
import app.compat.SaveTask;
import app.compat.SortComparator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EntertainmentProgressStore implements AutoCloseable {
  /**
   * Private preferences file; the whole store lives under PROGRESS_KEY inside it.
   */
  private static final String PREFS_NAME = "entertainment_progress_v1";

  private static final String PROGRESS_KEY = "encrypted";

  /**
   * Format tag in the first colon-separated field; on load, a stored string with any other tag is
   * ignored.
   */
  private static final String ENCRYPTED_PREFIX = "1";

  private static final String KEYSTORE_ALIAS = "geny.entertainment.progress.v1";

  /**
   * Associated data bound into every encryption and decryption; ciphertext made with different AAD
   * fails the tag check and loads as empty.
   */
  public static final byte[] AAD =

      "geny.entertainment.progress.v1".getBytes(StandardCharsets.UTF_8);

  /**
   * A 128-bit tag is 16 bytes appended to the ciphertext, which is why the load limit allows
   * MAX_DECRYPTED_BYTES + 16.
   */
  private static final int GCM_TAG_BITS = 128;

  /**
   * Written into the JSON root; parseRecords rejects any root whose version is not 1.
   */
  private static final int VERSION = 1;

  /**
   * Cap on records read or written; a stored array longer than this is discarded whole, not
   * truncated.
   */
  static final int MAX_RECORDS = 1_000;

  /**
   * Compared against the stored string's length in chars, before any decoding.
   */
  private static final int MAX_PREFS_BYTES = 16 * 1024 * 1024;

  /**
   * Bounds the ciphertext size before decryption and the decrypted text's length in parseRecords.
   */
  private static final int MAX_DECRYPTED_BYTES = 8 * 1024 * 1024;

  /**
   * Title limit: buildRecord truncates titles to it, and isValid rejects longer ones.
   */
  private static final int MAX_STRING_CHARS = 512;

  /**
   * URL limit: buildRecord blanks longer poster URLs, and any longer URL fails isValid.
   */
  private static final int MAX_URL_CHARS = 2048;

  static final int MAX_EPISODE_NUMBER = 10_000;

  /**
   * A bookId must be 1 to 100 ASCII letters, digits, underscores or hyphens; otherwise
   * applyDerivedFields blanks it.
   */
  public static final Pattern KEY_PATTERN = Pattern.compile("[a-zA-Z0-9_-]{1,100}");
  /**
   * A genre starts with a lowercase letter or digit, followed by up to 80 lowercase letters,
   * digits or hyphens, so 1 to 81 chars in total.
   */
  public static final Pattern GENRE_PATTERN = Pattern.compile("[a-z0-9][a-z0-9-]{0,80}");

  /**
   * Null when getSharedPreferences threw; persist then does nothing.
   */
  public final SharedPreferences prefs;

  /**
   * A single worker thread, so saves run one at a time.
   */
  public final ScheduledThreadPoolExecutor executor;

  public final DebouncedSaver saver;

  /**
   * Maps series page URL to PosterImage, in the sorted order produced on load. Guarded by this.
   */
  public final LinkedHashMap recordsByKey = new LinkedHashMap<>();

  /**
   * Volatile so a key loaded on the save thread is seen by other threads without taking the lock.
   */
  public volatile SecretKey cachedKey;

  public boolean loaded;

  public boolean closed;

  /**
   * Set when recordsByKey changed since the last write; persist clears it.
   */
  public boolean dirty;

  /**
   * Any failure while reading, decoding, decrypting or parsing is swallowed and leaves the map
   * empty, so an unreadable stored value is simply overwritten by a later save.
   */
  public EntertainmentProgressStore(Context context) {
    executor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("geny-progress", Thread.NORM_PRIORITY));
    // Lets cancelled debounce saves leave the queue instead of waiting there until their delay
    // ends.
    executor.setRemoveOnCancelPolicy(true);
    saver = new DebouncedSaver(executor, new SaveTask(20, this));
    SharedPreferences preferences = null;
    try {
      preferences =

          context
              .getApplicationContext()
              .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      String encoded = preferences.getString(PROGRESS_KEY, "");
      // Stored as "1:<base64 iv>:<base64 ciphertext>".
      if (encoded != null && !encoded.isEmpty() && encoded.length() <= MAX_PREFS_BYTES) {
        // Limit -1 keeps trailing empty fields, so a value like 1:iv: still splits into three
        // fields and is rejected later rather than at the field count.
        String[] fields = encoded.split(":", -1);
        if (fields.length == 3 && ENCRYPTED_PREFIX.equals(fields[0])) {
          byte[] iv = Base64.decode(fields[1], Base64.NO_WRAP);
          byte[] encrypted = Base64.decode(fields[2], Base64.NO_WRAP);

          // The IV must be 12 bytes, and the ciphertext may be at most the plaintext cap plus the
          // 16-byte tag.
          if (iv.length == 12 && encrypted.length <= MAX_DECRYPTED_BYTES + 16) {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Decryption also verifies the tag; a tampered string or a lost key throws, and the
            // catch leaves the map empty.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(GCM_TAG_BITS, iv));
            cipher.updateAAD(AAD);
            ArrayList records =
                parseRecords(new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8));
            for (int i = 0, size = records.size(); i < size; i++) {
              PosterImage record = (PosterImage) records.get(i);
              // parseRecords already keeps only one record per URL, so no put here overwrites
              // another.
              recordsByKey.put(record.seriesPageUrl, record);
            }
          }
        }
      }
    } catch (Exception ignored) {

    }
    prefs = preferences;
  }

  /**
   * Returns a copy so callers cannot change a stored record behind the lock; returns null for an
   * unknown URL.
   */
  public final synchronized PosterImage get(String seriesPageUrl) {
    PosterImage record = (PosterImage) recordsByKey.get(seriesPageUrl);
    return record == null ? null : copyRecord(record);
  }

  @Override
  public final synchronized void close() {
    // Repeat calls return at once; the flag is set under the lock.
    if (closed) return;
    closed = true;
    DebouncedSaver saver = this.saver;
    synchronized (saver) {
      // Drop the scheduled save and run it immediately instead.
      Future pending = (ScheduledFuture) saver.pending;
      if (pending != null) {
        // cancel(false) does not interrupt a save that has already started.
        pending.cancel(false);
        saver.pending = null;
      }
      // The flush goes through the executor, so it runs after any save already in progress. If the
      // executor has already been shut down it rejects the task, and the flush is skipped.
      try {
        ((ScheduledThreadPoolExecutor) saver.executor).execute((SaveTask) saver.task);
      } catch (RejectedExecutionException ignored) {
      }
    }
    // shutdown lets the queued flush finish but accepts no new tasks.
    executor.shutdown();
  }

  /**
   * Writes the records, in snapshot order, as "1:<base64 iv>:<base64 ciphertext>". Runs on the
   * save executor through SaveTask 20. Nothing is written when nothing changed; a failed write
   * leaves the store dirty for the next save.
   */
  public final void persist() {
    ArrayList records;
    synchronized (this) {
      // dirty is cleared under the lock before encrypting, so a change made during the write sets
      // it again for the next save.
      if (!dirty || prefs == null) return;
      dirty = false;
      records = snapshot();
    }
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // No IV is passed, so the cipher picks a fresh one for each encryption; getIV below reads it
      // back for storage.
      cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
      cipher.updateAAD(AAD);
      byte[] encrypted = cipher.doFinal(toJson(records).getBytes(StandardCharsets.UTF_8));
      // apply writes asynchronously; only exceptions thrown before it reach the catch.
      prefs.edit().putString(PROGRESS_KEY, ENCRYPTED_PREFIX + ":"
          + Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
          + Base64.encodeToString(encrypted, Base64.NO_WRAP)).apply();
    } catch (Exception e) {
      synchronized (this) {
        dirty = true;
      }
    }
  }

  /**
   * Returns an empty list, never throws, for oversize text, a wrong version, too many records or
   * malformed JSON. The inner catch skips one bad record without affecting the rest.
   */
  public static ArrayList parseRecords(String text) {
    LinkedHashMap newestByUrl = new LinkedHashMap<>();
    if (text.length() > MAX_DECRYPTED_BYTES) return new ArrayList<>();
    try {
      JSONObject root = new JSONObject(text);
      if (root.getInt("version") != 1) return new ArrayList<>();
      JSONArray json = root.getJSONArray("records");
      if (json.length() > MAX_RECORDS) return new ArrayList<>();
      for (int i = 0; i < json.length(); i++) {
        try {
          JSONObject object = json.getJSONObject(i);
          PosterImage record = new PosterImage();
          record.seriesPageUrl = object.getString("seriesPageUrl");
          record.seriesTitle = object.getString("seriesTitle");
          record.posterUrl = object.getString("posterUrl");
          record.episodePageUrl = object.getString("episodePageUrl");
          record.episodeTitle = object.getString("episodeTitle");
          // readBoundedInt throws for a missing, non-integer, negative or above-int value, which
          // drops this record.
          record.episodeNumber = readBoundedInt(object, "episodeNumber");
          record.positionMs = readBoundedInt(object, "positionMs");
          record.durationMs = readBoundedInt(object, "durationMs");
          Object updatedAtMs = object.get("updatedAtMs");
          Object completed = object.get("completed");
          // The timestamp must be an integral JSON number and completed a real boolean; a value of
          // 1.5 or the string true skips the record.
          if (!(updatedAtMs instanceof Long) && !(updatedAtMs instanceof Integer)
              || !(completed instanceof Boolean)) continue;
          record.updatedAtMs = ((Number) updatedAtMs).longValue();
          record.completed = (Boolean) completed;
          Object bookId = object.opt("bookId");
          Object firstSerial = object.opt("firstSerial");
          Object episodeCount = object.opt("episodeCount");
          // Optional fields fall back to an empty string, -1 and 0 when absent or of the wrong
          // type; applyDerivedFields then enforces the ranges.
          applyDerivedFields(
              record,
              bookId instanceof String ? (String) bookId : "",
              !(firstSerial instanceof Integer) && !(firstSerial instanceof Long)
                  ? -1L
                  : ((Number) firstSerial).longValue(),
              !(episodeCount instanceof Integer) && !(episodeCount instanceof Long)
                  ? 0L
                  : ((Number) episodeCount).longValue());
          Object genreObject = object.opt("genre");
          String genre = "";
          if (genreObject instanceof String) {
            String candidate = (String) genreObject;
            // A genre is kept only when it passes both the pattern and SearchUtils.isValidTag;
            // otherwise it stays empty.
            if (GENRE_PATTERN.matcher(candidate).matches()
                && SearchUtils.isValidTag(candidate)) genre = candidate;
          }
          record.genre = genre;
          // Only a JSON true sets dubbed; a missing or any other value gives false.
          record.dubbed = Boolean.TRUE.equals(object.opt("dubbed"));
          // Keep only the newest valid record per series.
          PosterImage existing = (PosterImage) newestByUrl.get(record.seriesPageUrl);
          // A strictly newer record wins, so on equal timestamps the earlier entry stays. For one
          // URL with timestamps 200 and 100, the 200 record is kept in either order.
          if (isValid(record) && (existing == null || record.updatedAtMs > existing.updatedAtMs)) {
            newestByUrl.put(record.seriesPageUrl, record);
          }
        } catch (Exception ignored) {
        }
      }
      return sortedList(newestByUrl.values());
    } catch (Exception e) {
      return new ArrayList<>();
    }
  }

  /**
   * Loads the key once per instance and caches it. If the alias does not exist yet, it creates an
   * AES key limited to GCM, no padding, and encryption plus decryption.
   */
  public final SecretKey getOrCreateKey()
      throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
          NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
          CertificateException {
    SecretKey key = cachedKey;
    if (key != null) return key;
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    if (keyStore.containsAlias(KEYSTORE_ALIAS)) {
      key = (SecretKey) keyStore.getKey(KEYSTORE_ALIAS, null);
      // An alias that exists without a key counts as failure; the constructor then loads nothing,
      // and persist stays dirty.
      if (key == null) throw new IllegalStateException("Progress key unavailable");
    } else {
      KeyGenerator generator =
          KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      generator.init(
          new KeyGenParameterSpec.Builder(
                  KEYSTORE_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
              .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
              .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
              .build());
      key = generator.generateKey();
    }
    cachedKey = key;
    return key;
  }

  /**
   * Sorts, skips invalid records and stops after MAX_RECORDS valid ones, so the count always
   * passes parseRecords' limit.
   */
  public static String toJson(ArrayList records) throws JSONException {
    JSONArray json = new JSONArray();
    ArrayList ordered = sortedList(records);
    for (int i = 0, size = ordered.size(); i < size; i++) {
      PosterImage r = (PosterImage) ordered.get(i);
      if (!isValid(r)) continue;
      JSONObject object =
          new JSONObject()
              .put("seriesPageUrl", r.seriesPageUrl)
              .put("seriesTitle", r.seriesTitle)
              .put("posterUrl", r.posterUrl)
              .put("episodePageUrl", r.episodePageUrl)
              .put("episodeTitle", r.episodeTitle)
              .put("episodeNumber", r.episodeNumber)
              .put("positionMs", r.positionMs)
              .put("durationMs", r.durationMs)
              .put("updatedAtMs", r.updatedAtMs)
              .put("completed", r.completed)
              .put("bookId", r.bookId)
              .put("firstSerial", r.firstSerial)
              .put("episodeCount", r.episodeCount)
              .put("genre", r.genre)
              .put("dubbed", r.dubbed);
      json.put(object);
      if (json.length() == MAX_RECORDS) break;
    }
    JSONObject root = new JSONObject().put("version", VERSION).put("records", json);
    return root.toString();
  }

  /**
   * Sorted copies, at most MAX_RECORDS, taken under the lock so persist can serialize them after
   * releasing it.
   */
  public final synchronized ArrayList snapshot() {
    ArrayList snapshot = new ArrayList<>();
    ArrayList sorted =

        sortedList(recordsByKey.values());
    for (int i = 0, size = sorted.size(); i < size; i++) {
      PosterImage record = (PosterImage) sorted.get(i);
      snapshot.add(copyRecord(record));
      if (snapshot.size() == Math.min(MAX_RECORDS, MAX_RECORDS)) break;
    }
    return snapshot;
  }

  /**
   * Field-by-field copy of string, number and boolean values.
   */
  public static PosterImage copyRecord(PosterImage source) {
    PosterImage copy = new PosterImage();
    copy.seriesPageUrl = source.seriesPageUrl;
    copy.seriesTitle = source.seriesTitle;
    copy.posterUrl = source.posterUrl;
    copy.episodePageUrl = source.episodePageUrl;
    copy.episodeTitle = source.episodeTitle;
    copy.episodeNumber = source.episodeNumber;
    copy.positionMs = source.positionMs;
    copy.durationMs = source.durationMs;
    copy.updatedAtMs = source.updatedAtMs;
    copy.completed = source.completed;
    copy.bookId = source.bookId;
    copy.firstSerial = source.firstSerial;
    copy.episodeCount = source.episodeCount;
    copy.genre = source.genre;
    copy.dubbed = source.dubbed;
    return copy;
  }

  /**
   * Copies into a new list before sorting, so the given collection, such as the map's values view,
   * is not reordered.
   */
  public static ArrayList sortedList(Collection records) {
    ArrayList sortedList =

        new ArrayList<>(records);
    Collections.sort(sortedList, new SortComparator(15));
    return sortedList;
  }

  /**
   * Every check must pass, and the withinLength calls run first so later calls never see null. The
   * episode URL must be the series URL plus /folge- and the number: series .../serie/abc with
   * episode 3 needs .../serie/abc/folge-3. A duration of 0 allows any non-negative position, and
   * an empty poster URL is accepted.
   */
  public static boolean isValid(PosterImage r) {
    return r != null
        && withinLength(r.seriesTitle, MAX_STRING_CHARS)
        && withinLength(r.episodeTitle, MAX_STRING_CHARS)
        && withinLength(r.seriesPageUrl, MAX_URL_CHARS)
        && withinLength(r.episodePageUrl, MAX_URL_CHARS)
        && withinLength(r.posterUrl, MAX_URL_CHARS)
        && UrlGuard.isAllowedSitePath(r.seriesPageUrl)
        && r.seriesPageUrl.matches(

            "https://(?:www\\.)?dramenia\\.com/(?:(?:fr|it)/)?serie/[a-z0-9][a-z0-9._~-]{0,240}")
        && UrlGuard.isAllowedSitePath(r.episodePageUrl)
        && r.episodePageUrl.equals(r.seriesPageUrl + "/folge-" + r.episodeNumber)
        && (r.posterUrl.isEmpty() || UrlGuard.isAllowedUrl(r.posterUrl))
        && r.episodeNumber > 0
        && r.episodeNumber <= MAX_EPISODE_NUMBER
        && r.positionMs >= 0
        && r.durationMs >= 0
        && (r.durationMs == 0 || r.positionMs <= r.durationMs)
        && r.updatedAtMs > 0;
  }

  public static boolean withinLength(String value, int maxLength) {
    return value != null
        && value.length() <= maxLength;
  }

  /**
   * Accepts only Integer or Long values in 0..Integer.MAX_VALUE; for example, 3000000000 or -1
   * throws IllegalArgumentException.
   */
  public static int readBoundedInt(JSONObject object, String name)
      throws JSONException {
    Object raw =
        object.get(name);
    if (!(raw instanceof Integer)
        && !(raw instanceof Long)) throw new IllegalArgumentException();
    long value = ((Number) raw).longValue();
    if (value < 0 || value > Integer.MAX_VALUE) throw new IllegalArgumentException();
    return (int) value;
  }

  /**
   * Builds a record from live data without validating it; toJson's isValid check decides whether
   * it is written.
   */
  public static PosterImage buildRecord(

      HighlightSpec series,
      ListItem episode,
      int positionMs,
      int durationMs,
      boolean completed,
      long updatedAtMs,
      PosterImage previous) {
    PosterImage record = new PosterImage();
    record.seriesPageUrl = series.url;
    // Null becomes empty and titles are cut to 512 chars, so they never fail the length check.
    record.seriesTitle =
        series.title == null
            ? ""
            : series.title.substring(
                0, Math.min(MAX_STRING_CHARS, series.title.length()));
    record.posterUrl =
        series.posterUrl == null ? "" : series.posterUrl;
    // A disallowed or overlong poster URL is blanked instead of invalidating the whole record.
    if (!record.posterUrl.isEmpty()
        && (!UrlGuard.isAllowedUrl(record.posterUrl)
            || (record.posterUrl.length() > MAX_URL_CHARS))) {
      record.posterUrl = "";
    }
    record.episodePageUrl = episode.subtitle;
    record.episodeTitle =
        episode.title == null
            ? ""
            : episode.title.substring(
                0, Math.min(MAX_STRING_CHARS, episode.title.length()));
    record.episodeNumber = episode.sortOrder;
    record.positionMs = positionMs;
    record.durationMs = durationMs;
    record.completed = completed;
    record.updatedAtMs = updatedAtMs;
    applyDerivedFields(
        record,
        series.sourceId,
        series.episodeOffset,
        Math.max(
            series.episodeCount,
            series.episodes == null ? 0 : series.episodes.size()));
    String genre = "";
    if (series.category != null
        && GENRE_PATTERN.matcher(series.category).matches()
        && SearchUtils.isValidTag(series.category)) {
      genre = series.category;
    }
    record.genre = genre;
    record.dubbed = series.dubbed;
    // Carry over what the previous record already knew.
    if (previous != null) {
      // An empty genre falls back to the previous one, and dubbed stays true once either record
      // had it.
      if (genre.isEmpty()) record.genre = previous.genre;
      record.dubbed |= previous.dubbed;
    }
    return record;
  }

  /**
   * firstSerial is kept only with a valid bookId and a value in 0..999999, else -1; episodeCount
   * only in 1..10000, else 0. With bookId ab-1, firstSerial 5 and episodeCount 20000, the result
   * is 5 and 0. The range checks make the int casts lossless.
   */
  public static void applyDerivedFields(

      PosterImage record,
      String bookId,
      long firstSerial,
      long episodeCount) {
    if (bookId == null
        || !KEY_PATTERN.matcher(bookId).matches()) {
      bookId = "";
    }
    record.bookId = bookId;
    record.firstSerial =
        !bookId.isEmpty()
                && firstSerial >= 0
                && firstSerial <= 999_999
            ? (int) firstSerial
            : -1;
    record.episodeCount =
        episodeCount > 0 && episodeCount <= 10_000
            ? (int) episodeCount
            : 0;
  }
}
