/*
 * Reads and writes a fixed 24-byte header: two ints and then two longs, big-endian as the Data
 * streams use, so read must take the fields in the order write puts them. equals and hashCode
 * cover all four fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

public final class FileHeader {
    public final int magic;
    public final int version;
    public final long createdAt;
    public final long sizeBytes;

    public FileHeader(int magic, int version, long createdAt, long sizeBytes) {
        this.magic = magic;
        this.version = version;
        this.createdAt = createdAt;
        this.sizeBytes = sizeBytes;
    }

    /**
     * A file under 24 bytes makes DataInputStream throw EOFException; bytes past the header are
     * ignored.
     */
    public static FileHeader read(File file) throws IOException {
        try (DataInputStream dataInputStream = new DataInputStream(new FileInputStream(file))) {
            return new FileHeader(dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readLong(),
                dataInputStream.readLong());
        }
    }

    public void write(File file) throws IOException {
        // The old file is removed before writing, so the result holds just these 24 bytes.
        file.delete();
        try (DataOutputStream dataOutputStream = new DataOutputStream(new FileOutputStream(file))) {
            dataOutputStream.writeInt(magic);
            dataOutputStream.writeInt(version);
            dataOutputStream.writeLong(createdAt);
            dataOutputStream.writeLong(sizeBytes);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || !(obj instanceof FileHeader)) return false;
        FileHeader fileHeader = (FileHeader) obj;
        return version == fileHeader.version && createdAt == fileHeader.createdAt && magic == fileHeader.magic
            && sizeBytes == fileHeader.sizeBytes;
    }

    @Override
    public int hashCode() {
        return Objects.hash(version, createdAt, magic, sizeBytes);
    }
}
