/*
 * Reads SafeParcelWriter's size-prefixed fields. The caller reads each header with readSingleInt;
 * readStart then turns the following length into an absolute end, and every field reader jumps to
 * that end after reading, so a payload shorter than its size still leaves the parcel at the next
 * field, and skip passes an unknown field the same way.
 */
package ashy.earl.common.safeparcel;

import android.os.IBinder;
import android.os.Parcel;

/**
 * Reads what {@link SafeParcelWriter} writes. Each field read ends at its recorded size.
 */
public final class SafeParcelReader {
    private SafeParcelReader() {
    }

    public static class ReadException extends RuntimeException {
        public ReadException(int end, Parcel p) {
            super("Read to position " + p.dataPosition() + ", expected end " + end
                    + ", parcel size " + p.dataSize());
        }
    }

    /**
     * @return the position where the object's fields end
     */
    public static int readStart(Parcel p) {
        int size = p.readInt();
        int end = p.dataPosition() + size;
        // Example: size 8 read leaving the position at 20 gives end 28, which must not exceed
        // dataSize; a negative size throws too.
        if (size < 0 || end > p.dataSize()) {
            throw new ReadException(end, p);
        }
        return end;
    }

    public static int readSingleInt(Parcel p) {
        return p.readInt();
    }

    /** The field id of a header. */
    public static int getFieldId(int header) {
        // Keeps the low 16 bits of the header.
        return header & 0xFFFF;
    }

    public static IBinder readBinder(Parcel p, int header) {
        int end = readStart(p);
        IBinder binder = p.readStrongBinder();
        p.setDataPosition(end);
        return binder;
    }

    public static String readString(Parcel p, int header) {
        int end = readStart(p);
        String value = p.readString();
        p.setDataPosition(end);
        return value;
    }

    public static void skip(Parcel p, int header) {
        p.setDataPosition(readStart(p));
    }
}
