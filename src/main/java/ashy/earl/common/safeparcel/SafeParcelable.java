package ashy.earl.common.safeparcel;

import android.os.Parcelable;

/**
 * A Parcelable written with {@link SafeParcelWriter} as id-tagged fields, so a reader skips the
 * fields it does not know.
 */
public interface SafeParcelable extends Parcelable {
}
