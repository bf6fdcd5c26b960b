// Stand-in for AndroidX customview AbsSavedState's CREATOR (library not served): only a parcel
// holding a null superState can be read back, as EMPTY_STATE.
package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import view.state.BaseSavedState;

public final class SavedStateCreator implements Parcelable.ClassLoaderCreator<BaseSavedState> {
    public final int kind;

    public SavedStateCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public BaseSavedState createFromParcel(Parcel in, ClassLoader loader) {
        if (in.readParcelable(loader) != null) {
            throw new IllegalStateException("superState must be null");
        }
        return BaseSavedState.EMPTY_STATE;
    }

    @Override
    public BaseSavedState createFromParcel(Parcel in) {
        return createFromParcel(in, null);
    }

    @Override
    public BaseSavedState[] newArray(int size) {
        return new BaseSavedState[size];
    }
}
