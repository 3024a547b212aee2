/*
 * Moves a started process's handles across binder. CREATOR rebuilds one through the protected
 * Parcel constructor, while the public no-argument constructor lets the sender fill the fields
 * directly.
 */
package ashy.earl.magicshell.module;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

/**
 * A process started by the service's runtime module: its token for later calls, its pid, and the
 * client's ends of its stdout (input), stdin (output) and stderr (error). A missing stream is null.
 */
public class ProcessInfo implements Parcelable {
    public static final Creator<ProcessInfo> CREATOR = new Creator<ProcessInfo>() {
        @Override
        public ProcessInfo createFromParcel(Parcel in) {
            return new ProcessInfo(in);
        }

        @Override
        public ProcessInfo[] newArray(int size) {
            return new ProcessInfo[size];
        }
    };
    public int token;
    public int pid;
    public ParcelFileDescriptor input;
    public ParcelFileDescriptor output;
    public ParcelFileDescriptor error;

    public ProcessInfo() {
    }

    protected ProcessInfo(Parcel in) {
        token = in.readInt();
        pid = in.readInt();
        // readParcelable reads back writeParcelable's null marker, so each stream may be null on
        // its own; the class loader lets it rebuild ParcelFileDescriptor.
        input = in.readParcelable(ParcelFileDescriptor.class.getClassLoader());
        output = in.readParcelable(ParcelFileDescriptor.class.getClassLoader());
        error = in.readParcelable(ParcelFileDescriptor.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // Always reports file descriptors, even when all three streams are null.
        return CONTENTS_FILE_DESCRIPTOR;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor.
        dest.writeInt(token);
        dest.writeInt(pid);
        dest.writeParcelable(input, flags);
        dest.writeParcelable(output, flags);
        dest.writeParcelable(error, flags);
    }
}
