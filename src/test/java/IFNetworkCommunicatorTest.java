/*
 * Builds little-endian frames of id, length and payload in data and passes them to
 * IFNetworkCommunicator.readCommand. A Cache backed by two maps collects the manifest entries and
 * the decoded values by id. The first test reads a manifest, one value of each type and a frame
 * with an unknown id, whole and then a byte at a time; the second checks the errors for a negative
 * string length and an empty stream.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class IFNetworkCommunicatorTest {
    final Map<Integer, APIEntry> entries = new HashMap<>();
    final Map<Integer, Object> values = new HashMap<>();
    /**
     * reset clears only entries, so decoded values stay in values.
     */
    final IFNetworkCommunicator communicator = new IFNetworkCommunicator(new IFNetworkCommunicator.Cache() {
        @Override
        public APIEntry getEntry(int id) {
            return entries.get(id);
        }

        @Override
        public void putEntry(int id, APIEntry entry) {
            entries.put(id, entry);
        }

        @Override
        public void putCurrentValue(int id, Object value) {
            values.put(id, value);
        }

        @Override
        public void reset() {
            entries.clear();
        }
    });
    final ByteBuffer data = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);

    BufferedInputStream stream() {
        // Copies only the bytes written so far, up to data's position.
        return new BufferedInputStream(new ByteArrayInputStream(Arrays.copyOf(data.array(), data.position())));
    }

    @Test
    void readsTheManifestAndAValueOfEachTypeAndSkipsUnknownIdsEvenAByteAtATime() throws IOException {
        byte[] manifest = "0,0,b\n1,1,i\n2,2,f\n3,3,d\n4,4,s\n5,5,l\n".getBytes(UTF_8);
        // The manifest payload is a length-prefixed string, hence the frame length of 4 plus the
        // text.
        data.putInt(-1).putInt(4 + manifest.length).putInt(manifest.length).put(manifest);
        data.putInt(0).putInt(1).put((byte) 1);
        data.putInt(1).putInt(4).putInt(-7);
        data.putInt(2).putInt(4).putFloat(1.5f);
        data.putInt(3).putInt(8).putDouble(2.25);
        // Id 99 is not in the manifest; its 3 bytes must be skipped and give no value.
        data.putInt(99).putInt(3).put(new byte[]{9, 9, 9});
        // hé is 3 UTF-8 bytes, é taking two, so the string length is 3 and the frame length 7.
        data.putInt(4).putInt(7).putInt(3).put("hé".getBytes(UTF_8));
        data.putInt(5).putInt(8).putLong(1L << 40);
        Map<Integer, Object> expected = Map.of(0, true, 1, -7, 2, 1.5f, 3, 2.25, 4, "hé", 5, 1L << 40);
        BufferedInputStream in = stream();
        for (int i = 0; i < 8; i++) {
            communicator.readCommand(in);
        }
        assertEquals(expected, values);

        // the same, as a slow network hands it over: one byte a read
        values.clear();
        in = new BufferedInputStream(new ByteArrayInputStream(Arrays.copyOf(data.array(), data.position())) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }

            @Override
            public synchronized int available() {
                return 0;
            }
        });
        for (int i = 0; i < 8; i++) {
            communicator.readCommand(in);
        }
        assertEquals(expected, values);
    }

    @Test
    void refusesANegativeStringLengthAndAClosedStream() {
        entries.put(4, new APIEntry(new String[]{"4", "4", "s"}));
        data.putInt(4).putInt(4).putInt(-1);
        assertEquals("invalid string length -1", assertThrows(IOException.class, () -> communicator.readCommand(stream())).getMessage());
        // clear puts the position back to 0, so the stream is empty.
        data.clear();
        assertEquals("closed", assertThrows(IOException.class, () -> communicator.readCommand(stream())).getMessage());
    }
}
