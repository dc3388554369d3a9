/*
 * Writes joystick events to a file and checks the order of calls made by a JoystickReader for
 * joystick 1 that begins hat switch calibration before it starts reading.
 */
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JoystickReaderTest {

    @Test
    void numbersAxesAndButtonsByJoystickAndTurnsACalibratedHatSwitchIntoButtons(@TempDir Path dir) throws Exception {
        // type, number, value; calibration is begun before the first event is read; 0x82 is an
        // axis's start-up event
        int[][] events = {{2, 4, 0}, {2, 5, -32767}, {2, 4, 32767}, {2, 3, 100}, {1, 5, 1},
                {2, 5, -32767}, {2, 5, 0}, {2, 5, 100}, {2, 4, -32767}, {2, 4, 32767}, {0x82, 3, 200}};
        // Each event is 8 little-endian bytes: time, value, type and number.
        ByteBuffer data = ByteBuffer.allocate(events.length * 8).order(ByteOrder.LITTLE_ENDIAN);
        for (int[] e : events) {
            data.putInt(0).putShort((short) e[2]).put((byte) e[0]).put((byte) e[1]);
        }
        Path file = Files.write(dir.resolve("js1"), data.array());
        BlockingQueue<String> calls = new LinkedBlockingQueue<>();
        JoystickReader reader = new JoystickReader(new JoystickReader.Callback() {
            @Override
            public void axisMoved(int axis, int value) {
                calls.add("axis " + axis + " " + value);
            }

            @Override
            public void buttonPressed(int button, int pressed) {
                calls.add("button " + button + " " + pressed);
            }

            @Override
            public void changedHatSwitchState(int settingState) {
                calls.add("state " + settingState);
            }
        }, file.toString(), 1);
        reader.beginHatSwitchCalibration();
        reader.start();

        // The first three events give calibration states 1 to 3; state 0 ends the list, after the
        // start-up axis event.
        List<String> expected = List.of("state 1", "state 2", "state 3", "axis 11 100", "button 29 1",
                "button 44 1", "button 44 0", "button 45 0", "button 47 1", "button 46 1", "axis 11 200", "state 0");
        List<String> seen = new ArrayList<>();
        // Waits up to 3 seconds per call and collects one beyond the expected count, so an extra
        // call fails the comparison.
        for (String call; seen.size() < expected.size() + 1 && (call = calls.poll(3, SECONDS)) != null; ) {
            seen.add(call);
        }
        assertEquals(expected, seen);
    }
}
