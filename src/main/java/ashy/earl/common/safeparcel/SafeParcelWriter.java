/*
 * Writes objects as a length-prefixed block of id-tagged fields. Every sized region starts with
 * beginSized, which writes a zero placeholder and returns its position as the token, and ends with
 * endSized, which writes the real byte count there and moves back to the end. writeStart and
 * writeEnd wrap a whole object; each field writer wraps its own payload.
 */
package ashy.earl.common.safeparcel;

import android.os.IBinder;
import android.os.Parcel;

/**
 * Layout: an int with the byte length of the fields, then the fields. Each field is a header int
 * with its id, an int with the payload size and the payload.
 */
public final class SafeParcelWriter {
    private SafeParcelWriter() {
    }

    /**
     * @return the token to pass to {@link #writeEnd}
     */
    public static int writeStart(Parcel p) {
        return beginSized(p);
    }

    public static void writeEnd(Parcel p, int token) {
        endSized(p, token);
    }

    public static void writeBinder(Parcel p, int id, IBinder binder) {
        p.writeInt(id);
        int token = beginSized(p);
        p.writeStrongBinder(binder);
        endSized(p, token);
    }

    public static void writeString(Parcel p, int id, String value) {
        p.writeInt(id);
        int token = beginSized(p);
        p.writeString(value);
        endSized(p, token);
    }

    /** Writes a size placeholder and returns its position. */
    private static int beginSized(Parcel p) {
        int pos = p.dataPosition();
        p.writeInt(0);
        return pos;
    }

    /** Fills in the placeholder at token with the bytes written after it. */
    private static void endSized(Parcel p, int token) {
        int end = p.dataPosition();
        p.setDataPosition(token);
        // The count excludes the placeholder's own 4 bytes: token 12 and end 40 give 24.
        p.writeInt(end - token - 4);
        p.setDataPosition(end);
    }
}
