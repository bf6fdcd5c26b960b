/*
 * Serves several roles picked by constructor and keeps their state in three untyped slots: lists,
 * matrices with orientation state, a wrapped extractor output with a track cache, a context with
 * handler and session, or a platform spatializer with handler and listener. Methods cast these
 * slots, so track, seekMap and endTracks work only after the ExtractorOutput constructor, and
 * setEnabled needs tertiary to be a MainThreadExecutor.
 */
package audio.spatial;

import android.content.Context;
import android.media.AudioManager;
import android.media.Spatializer;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Objects;

import app.compat.HandlerExecutor;

import orientation.OrientationState;

import track.CodePointAppender;
import track.SpatializedTrackOutput;

import extractor.ExtractorOutput;
import extractor.SeekMap;
import extractor.TrackOutput;

import playback.SpatializerSession;
import playback.SpatializerToggle;
import playback.SystemServices;

import threading.HandlerFactory;
import threading.MainThreadExecutor;

import options.SpatializerOptions;

public final class SpatializerController implements ExtractorOutput {

  public final Object primary;
  public final Object secondary;
  public final Object tertiary;

  public boolean enabled;

  /**
   * Kind 4 fills all three slots with empty lists; every other kind gives two 16-element float
   * arrays, the size of a 4x4 matrix, and a fresh OrientationState.
   */
  public SpatializerController(int kind) {
    switch (kind) {
      case 4:
        primary = new ArrayList<>();
        secondary = new ArrayList<>();
        tertiary = new ArrayList<>();
        return;
      default:
        primary = new float[16];
        secondary = new float[16];
        tertiary = new OrientationState();
        return;
    }
  }

  public SpatializerController(ExtractorOutput extractorOutput, CodePointAppender codePointAppender) {
    this.primary = extractorOutput;
    this.secondary = codePointAppender;
    this.tertiary = new SparseArray<>();
  }

  public SpatializerController(Context context, Looper looper, Looper sessionLooper,
      SpatializerOptions options, HandlerFactory handlerFactory) {
    this.primary = context.getApplicationContext();
    this.tertiary = handlerFactory.createHandler(looper, null);
    this.secondary = new SpatializerSession(this, handlerFactory.createHandler(sessionLooper, null), options);
  }

  public SpatializerController(Context context, Runnable callback, Boolean enabled) {
    AudioManager audioManager = context == null ? null : SystemServices.getAudioManager(context);
    // Registers with the spatializer only when an AudioManager is found and the flag is null or
    // false; otherwise every slot is null and enabled is false.
    if (audioManager != null && (enabled == null || !enabled)) {
      Spatializer spatializer = audioManager.getSpatializer();
      this.primary = spatializer;
      this.enabled = spatializer.getImmersiveAudioLevel() != Spatializer.SPATIALIZER_IMMERSIVE_LEVEL_NONE;
      // Needs a looper on the calling thread, since requireNonNull throws otherwise; listener
      // calls are delivered through this handler.
      Handler handler = new Handler(Objects.requireNonNull(Looper.myLooper()));
      this.secondary = handler;
      SpatializerStateListener listener = new SpatializerStateListener(callback);
      this.tertiary = listener;
      spatializer.addOnSpatializerStateChangedListener(new HandlerExecutor(0, handler), listener);
      return;
    }

    this.primary = null;
    this.enabled = false;
    this.secondary = null;
    this.tertiary = null;
  }

  /** Writes into rotationMatrix the rotation about the y axis given by forward[8] and forward[10]. */
  public static void setRotationMatrix(float[] rotationMatrix, float[] forward) {
    // Example: forward[8] = 3 and forward[10] = 4 give length 5, so entries 0 and 10 become 0.8,
    // entry 2 becomes 0.6 and entry 8 becomes -0.6; if both inputs are 0 the four entries are NaN.
    Matrix.setIdentityM(rotationMatrix, 0);
    float z = forward[10];
    float x = forward[8];
    float length = (float) Math.sqrt(x * x + z * z);
    float cos = rotationMatrix[0] = forward[10] / length;
    float forwardX = forward[8];
    rotationMatrix[2] = forwardX / length;
    rotationMatrix[8] = -forwardX / length;
    rotationMatrix[10] = cos;
  }

  public void setEnabled(boolean enabled) {
    MainThreadExecutor mainThreadExecutor = (MainThreadExecutor) this.tertiary;
    // A repeated value posts nothing; otherwise a SpatializerToggle with 0 to enable or 1 to
    // disable is posted before the flag changes.
    if (enabled == this.enabled) {
      return;
    }
    if (enabled) {
      mainThreadExecutor.post(new SpatializerToggle(this, 0));
      this.enabled = true;
    } else {
      mainThreadExecutor.post(new SpatializerToggle(this, 1));
      this.enabled = false;
    }
  }

  @Override
  public void endTracks() {
    SparseArray trackOutputs = (SparseArray) this.tertiary;
    int i = 0;
    ((ExtractorOutput) this.primary).endTracks();
    // In this role enabled is set only by track, for a type other than 3 or 5; only then are the
    // wrappers marked endPending, after the wrapped output has ended its tracks.
    if (this.enabled) {
      while (i < trackOutputs.size()) {
        SpatializedTrackOutput spatializedTrackOutput = (SpatializedTrackOutput) trackOutputs.valueAt(i);
        spatializedTrackOutput.endPending = true;
        i++;
      }
    }
  }

  @Override
  public void seekMap(SeekMap seekMap) {
    ((ExtractorOutput) this.primary).seekMap(seekMap);
  }

  @Override
  public TrackOutput track(int id, int type) {
    SparseArray trackOutputs = (SparseArray) this.tertiary;
    ExtractorOutput original = (ExtractorOutput) this.primary;
    if (type != 3 && type != 5) {
      this.enabled = true;
    }
    // Types other than 3 pass straight through; a repeated id for type 3 returns the same wrapper,
    // so the wrapped output is asked only once per id.
    if (type != 3) {
      return original.track(id, type);
    }
    SpatializedTrackOutput trackOutput = (SpatializedTrackOutput) trackOutputs.get(id);
    if (trackOutput != null) {
      return trackOutput;
    }
    SpatializedTrackOutput created =
        new SpatializedTrackOutput(original.track(id, type), (CodePointAppender) this.secondary);
    trackOutputs.put(id, created);
    return created;
  }
}
