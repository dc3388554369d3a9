/*
 * Runs IFJoystickPi whole over loopback. The test sends UDP announcements to port 15000, accepts
 * the program's TCP link on port 10112 and drives it through the web server on port 7000. The
 * thread started by simulate answers the link: it records each set value in sets and answers each
 * read with the next number from answers. The test checks the status page, set and get for each
 * value type, joystick events given to the program's callback, the WebSocket replies, and a second
 * connection after the link drops.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the program as main does and plays the simulator's part on loopback.
 */
class IFJoystickPiTest {
    /**
     * Lines of id, type and name, with types 0 to 5 for boolean, int, float, double, string and
     * long; both joystick states are ints.
     */
    static final String MANIFEST = "1,0,test/bool\n2,1,test/int\n3,2,test/float\n4,3,test/double\n5,4,test/string\n6,5,test/long\n"
            + "7,1,api_joystick/axes/1/value\n8,1,api_joystick/buttons/2/value\n";
    /** value bytes of each id above; -1 for the length-prefixed string */
    static final int[] SIZES = {0, 1, 4, 4, 8, -1, 8, 4, 4};

    final HttpClient http = HttpClient.newHttpClient();
    /**
     * Each value the program sets, as id plus received bytes, such as "2 [42, 0, 0, 0]" for int
     * 42.
     */
    final BlockingQueue<String> sets = new LinkedBlockingQueue<>();
    /**
     * One number per read the program makes; simulate waits here until the test adds one.
     */
    final BlockingQueue<Integer> answers = new LinkedBlockingQueue<>();

    @Test
    void servesThePageAndForwardsTheApiAndJoysticksToTheSimulator(@TempDir Path dir) throws Exception {
        Constructor<IFJoystickPi> constructor = IFJoystickPi.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        // Built on a pool thread so the test can query the web server and play the simulator
        // meanwhile; program.get later waits up to 5 seconds for the instance.
        CompletableFuture<IFJoystickPi> program = CompletableFuture.supplyAsync(() -> {
            try {
                return constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue(poll("/api/getStatusMessage", "Scanning for Infinite Flight instance"));
        assertTrue(get("/").contains("/api/getJoystickList"));

        try (ServerSocket server = new ServerSocket(10112, 50, InetAddress.getLoopbackAddress());
             DatagramSocket udp = new DatagramSocket()) {
            // Each accept waits 200 ms, so the announcement is resent about every 200 ms, up to 50
            // times, because a datagram sent before the program listens on port 15000 is lost.
            server.setSoTimeout(200);
            Socket socket = null;
            for (int i = 0; i < 50 && socket == null; i++) {
                udp.send(new DatagramPacket(new byte[]{1}, 1, InetAddress.getLoopbackAddress(), 15000));
                try {
                    socket = server.accept();
                } catch (SocketTimeoutException e) {
                    // the program is not listening for the announcement yet
                }
            }
            simulate(socket);
            assertTrue(poll("/api/getStatusMessage", "\"connected\":true"));

            // Bytes are little-endian: float 1.5 is 0x3FC00000, sent as 00 00 C0 3F and printed
            // signed as [0, 0, -64, 63]; a string goes as its 4-byte length 3, then the bytes of
            // abc.
            String[][] cases = {{"bool/true", "1 [1]"}, {"int/42", "2 [42, 0, 0, 0]"}, {"float/1.5", "3 [0, 0, -64, 63]"},
                    {"double/2.5", "4 [0, 0, 0, 0, 0, 0, 4, 64]"}, {"string/abc", "5 [3, 0, 0, 0, 97, 98, 99]"},
                    {"long/258", "6 [2, 1, 0, 0, 0, 0, 0, 0]"}};
            for (String[] c : cases) {
                assertTrue(get("/api/set/test/" + c[0]).contains("OK!"));
                assertEquals(c[1], sets.poll(5, SECONDS));
            }
            // Queued before the request, since simulate takes it only when the program's read
            // arrives; the page shows it between > and <.
            answers.add(1234);
            assertTrue(get("/api/get/test/int").contains(">1234<"));
            answers.add(500);
            assertTrue(get("/api/get/test/int").contains(">500<"));
            assertEquals("{}", get("/api/get/no/such"));
            assertEquals("404", get("/api/nothing"));

            // a joystick's events, on a reader joined to the program's callback; axis 9 and
            // button 3 are not in the manifest
            ByteBuffer events = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
            // Each event is 8 bytes: 4-byte time, 2-byte value, type (2 axis, 1 button) and
            // number.
            events.putInt(0).putShort((short) 100).put((byte) 2).put((byte) 9);
            events.putInt(0).putShort((short) 1).put((byte) 1).put((byte) 3);
            events.putInt(0).putShort((short) 16384).put((byte) 2).put((byte) 1);
            events.putInt(0).putShort((short) 1).put((byte) 1).put((byte) 2);
            // The private callback is taken by reflection so that a JoystickReader for joystick 0
            // can feed it from a plain file.
            Field callback = IFJoystickPi.class.getDeclaredField("callback");
            callback.setAccessible(true);
            new JoystickReader((JoystickReader.Callback) callback.get(program.get(5, SECONDS)),
                    Files.write(dir.resolve("js0"), events.array()).toString(), 0).start();
            // Axis 9 and button 3 give no set before this one; axis 1 at 16384 arrives as the int
            // 500, bytes F4 01, printed as -12, 1.
            assertEquals("7 [-12, 1, 0, 0]", sets.poll(5, SECONDS));
            assertEquals("8 [1, 0, 0, 0]", sets.poll(5, SECONDS));

            BlockingQueue<String> messages = new LinkedBlockingQueue<>();
            // The listener asks for each next message with request(1), since the JDK WebSocket
            // delivers no more until asked.
            WebSocket ws = http.newWebSocketBuilder().buildAsync(URI.create("ws://localhost:7000/websocket"), new WebSocket.Listener() {
                @Override
                public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                    messages.add(data.toString());
                    webSocket.request(1);
                    return null;
                }
            }).join();
            ws.sendText("hi", true).join();
            assertEquals("{\"message\":\"hi\"}", messages.poll(5, SECONDS));
            get("/api/calibrateHatSwitch/0");
            // Calibrating joystick 0's hat switch is expected to push a JSON array over the
            // WebSocket.
            assertTrue(messages.poll(5, SECONDS).startsWith("["));

            // the link drops: the program connects again
            socket.close();
            // Closing the socket ends the simulate thread through its IOException; the program
            // must connect again within 10 seconds.
            server.setSoTimeout(10000);
            simulate(server.accept());
            answers.add(7);
            assertTrue(poll("/api/get/test/int", ">7<"));
        }
    }

    /**
     * Serves one connection: each request is a 4-byte little-endian id and a set flag byte; id -1
     * asks for the manifest, a set carries SIZES[id] value bytes, and any other request is a read.
     */
    void simulate(Socket socket) {
        new Thread(() -> {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                while (true) {
                    // DataInputStream reads big-endian, so reverseBytes yields the little-endian
                    // id.
                    int id = Integer.reverseBytes(in.readInt());
                    boolean set = in.readByte() == 1;
                    if (id == -1) {
                        byte[] text = MANIFEST.getBytes(UTF_8);
                        out.write(message(-1, ByteBuffer.allocate(4 + text.length).order(ByteOrder.LITTLE_ENDIAN).putInt(text.length).put(text).array()));
                    } else if (set) {
                        ByteArrayOutputStream value = new ByteArrayOutputStream();
                        int size = SIZES[id];
                        if (size < 0) {
                            // A string's 4-byte length is read first and kept in the recorded
                            // bytes, as in "5 [3, 0, 0, 0, 97, 98, 99]".
                            byte[] length = in.readNBytes(4);
                            value.write(length);
                            size = ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt();
                        }
                        value.write(in.readNBytes(size));
                        sets.add(id + " " + Arrays.toString(value.toByteArray()));
                    } else {
                        // Each read is answered with a 4-byte int, whatever the state's type.
                        out.write(message(id, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(answers.take()).array()));
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the link was closed
            }
        }).start();
    }

    /**
     * Frames a reply as id, value length and value, all little-endian; a 4-byte value makes a
     * 12-byte frame.
     */
    static byte[] message(int id, byte[] value) {
        return ByteBuffer.allocate(8 + value.length).order(ByteOrder.LITTLE_ENDIAN).putInt(id).putInt(value.length).put(value).array();
    }

    String get(String path) throws IOException, InterruptedException {
        return http.send(HttpRequest.newBuilder(URI.create("http://localhost:7000" + path)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * Up to 100 tries 100 ms apart, about 10 seconds; a refused connection before the server is up
     * counts as a miss.
     */
    boolean poll(String path, String expected) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            try {
                if (get(path).contains(expected)) {
                    return true;
                }
            } catch (IOException e) {
                // not up yet
            }
            Thread.sleep(100);
        }
        return false;
    }
}
