package audio.spatial;

import android.media.AudioAttributes;

/** Spatialization settings for {@link AudioAttributes.Builder}. */
public abstract class AudioAttributesHelper {

  /** See {@link AudioAttributes.Builder#setSpatializationBehavior(int)}. */
  public static void setSpatializationAuto(AudioAttributes.Builder builder) {
    // 0 is AudioAttributes.SPATIALIZATION_BEHAVIOR_AUTO.
    builder.setSpatializationBehavior(0);
  }

  /** See {@link AudioAttributes.Builder#setIsContentSpatialized(boolean)}. */
  public static void disableContentSpatialization(AudioAttributes.Builder builder) {
    // Declares that the content has not already been spatialized.
    builder.setIsContentSpatialized(false);
  }
}
