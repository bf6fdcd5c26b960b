package view.state;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.SavedStateCreator;

/**
 * Base class for saved states that wrap the state of a parent.
 */
public abstract class BaseSavedState implements Parcelable {
  /**
   * Empty state
   */
  public static final EmptyState EMPTY_STATE = new EmptyState();

  public static final Creator<BaseSavedState> CREATOR = new SavedStateCreator(1);

  public final Parcelable superState;

  /**
   * Wraps the given super state; {@link #EMPTY_STATE} is stored as null.
   *
   * @param superState the state to wrap
   *
   * @throws IllegalArgumentException if superState is null
   */
  public BaseSavedState(Parcelable superState) {
    if (superState == null)
      throw new IllegalArgumentException("superState must not be null");

    // EMPTY_STATE is kept as null, so writeToParcel writes null for it.
    this.superState = superState != EMPTY_STATE ? superState : null;
  }

  /**
   * Constructor used when unmarshaling
   *
   * @param source the parcel to marshal from
   * @param loader the class loader to use
   */
  public BaseSavedState(Parcel source, ClassLoader loader) {
    Parcelable superState = source.readParcelable(loader);
    // A null read back becomes EMPTY_STATE, mirroring the constructor above. Because of that,
    // superState is never null after unmarshaling.
    this.superState = superState != null ? superState : EMPTY_STATE;
  }

  /**
   * Creates a state without a super state, as used for {@link #EMPTY_STATE}.
   */
  public BaseSavedState() {
    this.superState = null;
  }

  @Override
  public final int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // Writes null for EMPTY_STATE or a state-less instance. The parcel constructor restores that
    // as EMPTY_STATE.
    out.writeParcelable(superState, flags);
  }
}
