/*
 * Reads primitive values from a wrapped stream in a chosen byte order while counting in position
 * the bytes consumed. readInt, readLong, readShort and readUnsignedShort assemble values from
 * single-byte reads, and readFloat and readDouble reuse them, so all of these honour byteOrder.
 * readChar, readUTF and readBoolean defer to DataInputStream, which is big-endian. length holds
 * the total size when known, from a byte array or another instance of this class, and is -1
 * otherwise. mark, reset, skipBytes and readLine are unsupported; skipFully is the way to skip.
 */
package unnamed;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

/**
 * `DataInputStream`을 감싸 `ByteOrder`에 따라 값을 읽고, 알고 있는 경우 `InputStream`의 길이를 보관합니다.
 */
public class EndianDataInputStream extends InputStream implements DataInput {

    public final DataInputStream dataInput;
    /**
     * Allocated by skipFully the first time skip makes no progress, then reused.
     */
    public byte[] skipBuffer;
    /**
     * The read methods add their width before reading, so after an EOFException the count already
     * includes the attempted bytes.
     */
    public int position;
    public ByteOrder byteOrder;
    public int length;

    public EndianDataInputStream(InputStream in) {
        this(in, ByteOrder.BIG_ENDIAN);
    }

    public EndianDataInputStream(byte[] bytes) {
        this(new ByteArrayInputStream(bytes), ByteOrder.BIG_ENDIAN);
        // Set after the delegating constructor, which leaves length at -1 because a
        // ByteArrayInputStream is not an instance of this class.
        length = bytes.length;
    }

    public EndianDataInputStream(InputStream in, ByteOrder byteOrder) {
        dataInput = new DataInputStream(in);
        dataInput.mark(0);
        position = 0;
        this.byteOrder = byteOrder;
        // Only another EndianDataInputStream passes on its length; for example, wrapping one built
        // from a 100-byte array gives 100.
        length = in instanceof EndianDataInputStream ? ((EndianDataInputStream) in).length : -1;
    }

    /**
     * Skips exactly byteCount bytes or throws EOFException. When skip returns 0 or less, up to
     * 8192 bytes are read into skipBuffer instead, which both advances and detects end of stream.
     * For example, 10000 bytes with skip never advancing takes a read of up to 8192 and then the
     * rest.
     */
    public final void skipFully(int byteCount) throws IOException {
        int skipped = 0;
        while (skipped < byteCount) {
            int remaining = byteCount - skipped;
            int nRead = (int) dataInput.skip(remaining);
            if (nRead <= 0) {
                if (skipBuffer == null) {
                    skipBuffer = new byte[8192];
                }
                if ((nRead = dataInput.read(skipBuffer, 0, Math.min(8192, remaining))) == -1) {
                    throw new EOFException("Reached EOF while skipping " + byteCount + " bytes.");
                }
            }
            skipped += nRead;
        }
        position += skipped;
    }

    @Override
    public final int available() throws IOException {
        return dataInput.available();
    }

    @Override
    public final void mark(int readLimit) {
        throw new UnsupportedOperationException("Mark is currently unsupported");
    }

    @Override
    public final int read() throws IOException {
        position += 1;
        return dataInput.read();
    }

    @Override
    public final boolean readBoolean() throws IOException {
        position += 1;
        return dataInput.readBoolean();
    }

    @Override
    public final byte readByte() throws IOException {
        position += 1;
        int ch = dataInput.read();
        if (ch >= 0) {
            return (byte) ch;
        }
        throw new EOFException();
    }

    @Override
    public final char readChar() throws IOException {
        position += 2;
        // Delegates to DataInputStream, so both bytes are combined big-endian whatever byteOrder
        // is.
        return dataInput.readChar();
    }

    @Override
    public final double readDouble() throws IOException {
        // Built on readLong, so byteOrder applies and position grows by 8.
        return Double.longBitsToDouble(readLong());
    }

    @Override
    public final float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    @Override
    public final void readFully(byte[] buffer) throws IOException {
        position += buffer.length;
        dataInput.readFully(buffer);
    }

    @Override
    public final int readInt() throws IOException {
        position += 4;
        InputStream in = dataInput;
        int ch1 = in.read();
        int ch2 = in.read();
        int ch3 = in.read();
        int ch4 = in.read();
        // The OR of the four values is negative only when some read returned -1. For example,
        // bytes 01 02 03 04 give 0x01020304 in BIG_ENDIAN and 0x04030201 in LITTLE_ENDIAN.
        if ((ch1 | ch2 | ch3 | ch4) >= 0) {
            if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
                return ((ch4 << 24) + (ch3 << 16) + (ch2 << 8) + ch1);
            }
            if (byteOrder == ByteOrder.BIG_ENDIAN) {
                return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + ch4);
            }
            // Any ByteOrder other than the two handled goes to Guards.throwIoException; the return
            // after it only satisfies the compiler.
            Guards.throwIoException(byteOrder, "Invalid byte order: ");
            return 0;
        }
        throw new EOFException();
    }

    @Override
    public final String readLine() {
        // Logs and returns null rather than reading.
        Log.d("ExifInterface", "Currently unsupported");
        return null;
    }

    @Override
    public final long readLong() throws IOException {
        position += 8;
        InputStream in = dataInput;
        int ch1 = in.read();
        int ch2 = in.read();
        int ch3 = in.read();
        int ch4 = in.read();
        int ch5 = in.read();
        int ch6 = in.read();
        int ch7 = in.read();
        int ch8 = in.read();
        if ((ch1 | ch2 | ch3 | ch4 | ch5 | ch6 | ch7 | ch8) >= 0) {
            if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
                return (((long) ch8 << 56) + ((long) ch7 << 48) + ((long) ch6 << 40) + ((long) ch5 << 32)
                        + ((long) ch4 << 24) + ((long) ch3 << 16) + ((long) ch2 << 8) + (long) ch1);
            }
            if (byteOrder == ByteOrder.BIG_ENDIAN) {
                return (((long) ch1 << 56) + ((long) ch2 << 48) + ((long) ch3 << 40) + ((long) ch4 << 32)
                        + ((long) ch5 << 24) + ((long) ch6 << 16) + ((long) ch7 << 8) + (long) ch8);
            }
            Guards.throwIoException(byteOrder, "Invalid byte order: ");
            return 0;
        }
        throw new EOFException();
    }

    @Override
    public final short readShort() throws IOException {
        position += 2;
        InputStream in = dataInput;
        int ch1 = in.read();
        int ch2 = in.read();
        if ((ch1 | ch2) >= 0) {
            if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
                // The cast keeps the low 16 bits as signed, so bytes FF FE read big-endian give
                // -2.
                return (short) ((ch2 << 8) + ch1);
            }
            if (byteOrder == ByteOrder.BIG_ENDIAN) {
                return (short) ((ch1 << 8) + ch2);
            }
            Guards.throwIoException(byteOrder, "Invalid byte order: ");
            return 0;
        }
        throw new EOFException();
    }

    @Override
    public final String readUTF() throws IOException {
        position += 2;
        return dataInput.readUTF();
    }

    @Override
    public final int readUnsignedByte() throws IOException {
        position += 1;
        return dataInput.readUnsignedByte();
    }

    @Override
    public final int readUnsignedShort() throws IOException {
        position += 2;
        InputStream in = dataInput;
        int ch1 = in.read();
        int ch2 = in.read();
        if ((ch1 | ch2) >= 0) {
            if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
                // Same assembly as readShort without the cast, so FF FE read big-endian gives
                // 65534.
                return (ch2 << 8) + ch1;
            }
            if (byteOrder == ByteOrder.BIG_ENDIAN) {
                return (ch1 << 8) + ch2;
            }
            Guards.throwIoException(byteOrder, "Invalid byte order: ");
            return 0;
        }
        throw new EOFException();
    }

    @Override
    public final void reset() {
        throw new UnsupportedOperationException("Reset is currently unsupported");
    }

    @Override
    public final int skipBytes(int n) {
        throw new UnsupportedOperationException("skipBytes is currently unsupported");
    }

    @Override
    public final void readFully(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        position += byteCount;
        dataInput.readFully(buffer, byteOffset, byteCount);
    }

    @Override
    public final int read(byte[] b, int off, int len) throws IOException {
        int bytesRead = dataInput.read(b, off, len);
        // Only a positive count advances position, so the -1 returned at end of stream leaves it
        // unchanged.
        if (bytesRead > 0) position += bytesRead;
        return bytesRead;
    }
}
