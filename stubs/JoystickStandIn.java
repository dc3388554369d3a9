// Stand-in for a USB joystick, a device that this machine lacks; not a driver. It makes a named
// pipe at the given path (default /dev/input/js0), and writes 8-byte Linux joystick events to it:
// 4-byte time, 2-byte value, 1-byte type, 1-byte number, little-endian. First the start-up events
// that a driver sends to a reader that opens the device, then one event for each line typed on
// standard input: "axis <n> <value>" or "button <n> <value>".
// Run: java stubs/JoystickStandIn.java [/dev/input/jsN]
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class JoystickStandIn {
    static final int AXES = 6;
    static final int BUTTONS = 12;
    static final long START = System.currentTimeMillis();

    public static void main(String[] args) throws Exception {
        Path path = Paths.get(args.length > 0 ? args[0] : "/dev/input/js0");
        Files.createDirectories(path.getParent());
        if (!Files.exists(path) && new ProcessBuilder("mkfifo", path.toString()).inheritIO().start().waitFor() != 0) {
            throw new IOException("mkfifo failed for " + path);
        }
        System.out.println("waiting for a reader of " + path);
        // opening a named pipe for writing blocks until a reader opens it
        try (FileOutputStream out = new FileOutputStream(path.toFile())) {
            // spread over the first seconds, so that jstest, which shares the pipe for a second,
            // reads some of them too
            for (int n = 0; n < AXES; n++) {
                write(out, 0x82, n, 0);
                Thread.sleep(150);
            }
            for (int n = 0; n < BUTTONS; n++) {
                write(out, 0x81, n, 0);
                Thread.sleep(150);
            }
            System.out.println("ready: type \"axis <n> <value>\" or \"button <n> <value>\"");
            BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = stdin.readLine()) != null) {
                String[] words = line.trim().split("\\s+");
                if (words.length == 3 && (words[0].equals("axis") || words[0].equals("button"))) {
                    write(out, words[0].equals("axis") ? 2 : 1, Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                } else if (!line.isBlank()) {
                    System.out.println("type \"axis <n> <value>\" or \"button <n> <value>\"");
                }
            }
        }
    }

    static void write(FileOutputStream out, int type, int number, int value) throws IOException {
        ByteBuffer event = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        event.putInt((int) (System.currentTimeMillis() - START)).putShort((short) value).put((byte) type).put((byte) number);
        out.write(event.array());
    }
}
