/*
 * Decodes frames read from the socket stream. Each frame starts with a little-endian 4-byte id and
 * a 4-byte length. Id -1 carries the manifest, which resets the Cache and adds one APIEntry per
 * non-empty line of comma-separated id, type and name. Any other id is looked up in the Cache, and
 * its payload is decoded by the entry's data-type code and stored as the current value. Frames
 * with an unknown id are skipped by their length. End of stream is always reported as an
 * IOException with the message "closed", which the caller uses to trigger a reconnect.
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class IFNetworkCommunicator {
    public interface Cache {
        APIEntry getEntry(int id);

        void putEntry(int id, APIEntry entry);

        void putCurrentValue(int id, Object value);

        void reset();
    }

    private final Cache cache;

    IFNetworkCommunicator(Cache cache) {
        this.cache = cache;
    }

    /**
     * Both header ints are read first, so the stream stays aligned on frame boundaries whichever
     * branch runs.
     */
    void readCommand(BufferedInputStream networkStream) throws IOException {
        int id = readInt(networkStream);
        int length = readInt(networkStream);
        if (id == -1) {
            readManifest(networkStream);
        } else {
            APIEntry apiEntry = cache.getEntry(id);
            if (apiEntry == null) {
                System.out.println("entry unknown for id " + id);
                if (length < 0) {
                    throw new IOException("invalid length " + length);
                }
                // skip may return 0 without reaching the end, so one byte is read to tell a stall
                // from end of stream and is counted as skipped.
                long remaining = length;
                while (remaining > 0) {
                    long skipped = networkStream.skip(remaining);
                    if (skipped <= 0) {
                        if (networkStream.read() == -1) {
                            throw new IOException("closed");
                        }
                        skipped = 1;
                    }
                    remaining -= skipped;
                }
            } else {
                cache.putCurrentValue(apiEntry.id, readFromType(apiEntry.dataType, length, networkStream));
            }
        }
    }

    /**
     * Length mismatches are only logged; the value is still read with the type's fixed size.
     * Strings ignore totalLength and use their own length prefix.
     */
    Object readFromType(int dataType, int totalLength, BufferedInputStream networkStream) throws IOException {
        switch (dataType) {
            case 0: //boolean
                if (totalLength != 1) {
                    System.out.println("wrong length for " + dataType);
                }
                // True only when the byte is 1; at end of stream read returns -1, which gives
                // false.
                return networkStream.read() == 1;
            case 1: //int
                if (totalLength != 4) {
                    System.out.println("wrong length for " + dataType);
                }
                return readInt(networkStream);
            case 2: //float
                if (totalLength != 4) {
                    System.out.println("wrong length for " + dataType);
                }
                return readFloat(networkStream);
            case 3: //double
                if (totalLength != 8) {
                    System.out.println("wrong length for " + dataType);
                }
                return readDouble(networkStream);
            case 4: //string
                return readString(networkStream);
            case 5: //long
                if (totalLength != 8) {
                    System.out.println("wrong length for " + dataType);
                }
                return readLong(networkStream);
            default:
                throw new IOException("unexpected data type " + dataType);
        }
    }

    Long readLong(BufferedInputStream networkStream) throws IOException {
        byte[] buffer = new byte[8];
        // readNBytes blocks until all bytes arrive or the stream ends, so a short count means the
        // end was reached.
        int read = networkStream.readNBytes(buffer, 0, buffer.length);
        if (read < buffer.length) {
            throw new IOException("closed");
        }
        ByteBuffer b = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
        return b.getLong();
    }

    Double readDouble(BufferedInputStream networkStream) throws IOException {
        byte[] buffer = new byte[8];
        int read = networkStream.readNBytes(buffer, 0, buffer.length);
        if (read < buffer.length) {
            throw new IOException("closed");
        }
        ByteBuffer b = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
        return b.getDouble();
    }

    Float readFloat(BufferedInputStream networkStream) throws IOException {
        byte[] buffer = new byte[4];
        int read = networkStream.readNBytes(buffer, 0, buffer.length);
        if (read < buffer.length) {
            throw new IOException("closed");
        }
        ByteBuffer b = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
        return b.getFloat();
    }

    /**
     * The frame length read by readCommand is not used here; the manifest text carries its own
     * 4-byte length, read by readString.
     */
    void readManifest(BufferedInputStream networkStream) throws IOException {
        cache.reset();
        String manifest = readString(networkStream);
        String[] lines = manifest.split("\n");
        Arrays.stream(lines)
                .filter(s -> !s.isEmpty())
                .map(s -> new APIEntry(s.split(",")))
                .forEach(e -> cache.putEntry(e.id, e));
    }

    @NotNull
    String readString(BufferedInputStream networkStream) throws IOException {
        int size = readInt(networkStream);
        if (size < 0) {
            throw new IOException("invalid string length " + size);
        }
        byte[] chunk = new byte[8192];
        // Initial capacity is capped at one chunk so a large declared size does not allocate all
        // at once; the buffer grows as data arrives.
        ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(size, chunk.length));
        int sizeToRead = size;
        while (sizeToRead > 0) {
            // Reads at most one chunk or the bytes still owed, so no bytes of the next frame are
            // consumed. A size of 0 skips the loop and gives an empty string.
            int read = networkStream.read(chunk, 0, Math.min(chunk.length, sizeToRead));
            if (read == -1) {
                throw new IOException("closed");
            }
            data.write(chunk, 0, read);
            sizeToRead -= read;
        }
        // Decodes the collected bytes as UTF-8.
        return new String(data.toByteArray(), Charset.forName("utf8"));
    }

    int readInt(BufferedInputStream networkStream) throws IOException {
        byte[] buffer = new byte[4];
        int read = networkStream.readNBytes(buffer, 0, buffer.length);
        if (read < buffer.length) {
            throw new IOException("closed");
        }
        ByteBuffer b = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
        return b.getInt();
    }

}
