// Stand-in for the Infinite Flight simulator, a host program that this machine lacks; not the real
// thing. It keeps a table of states, announces itself every second with a UDP datagram to port
// 15000 on 127.0.0.1, and answers the program's requests on TCP port 10112 of loopback, in the
// little-endian protocol that IFJoystickPi writes and IFNetworkCommunicator reads.
// Run: java stubs/SimulatorStandIn.java
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Fills a table of states, starts a daemon thread that sends the announcement once a second, then
 * serves one TCP connection at a time; a second client waits until the first one ends. Each
 * request is a little-endian int id plus a flag byte that is 1 for a set. Id -1 gets a string
 * listing each state as "id,type,name" on its own line. Any other id gets its value back as id,
 * length and encoded bytes, or on a set has a value read from the stream, stored and printed, with
 * no reply. Values set over one connection persist into later ones.
 */
public class SimulatorStandIn {

    /**
     * A state's id is its place in this list. Types: 0 boolean, 1 int, 2 float, 3 double, 4 string,
     * 5 long.
     */
    static final List<Object[]> states = new ArrayList<>();

    static void add(String name, int type, Object value) {
        states.add(new Object[]{name, type, value});
    }

    public static void main(String[] args) throws Exception {
        add("aircraft/0/systems/parking_brake/state", 0, false);
        add("aircraft/0/systems/flaps/state", 1, 0);
        add("aircraft/0/altitude_agl", 2, 0f);
        add("aircraft/0/latitude", 3, 52.3086);
        add("aircraft/0/name", 4, "Stand-in aircraft");
        add("environment/time", 5, System.currentTimeMillis());
        for (int n = 0; n < 32; n++) {
            add("api_joystick/axes/" + n + "/value", 1, 0);
        }
        for (int n = 0; n < 96; n++) {
            add("api_joystick/buttons/" + n + "/value", 1, 0);
        }

        Thread announcer = new Thread(() -> {
            byte[] announcement = "Infinite Flight stand-in, port 10112".getBytes(StandardCharsets.UTF_8);
            try (DatagramSocket udp = new DatagramSocket()) {
                while (true) {
                    udp.send(new DatagramPacket(announcement, announcement.length, InetAddress.getLoopbackAddress(), 15000));
                    Thread.sleep(1000);
                }
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
        });
        announcer.setDaemon(true);
        announcer.start();

        try (ServerSocket server = new ServerSocket(10112, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("announcing on UDP port 15000, listening on TCP port 10112");
            while (true) {
                try (Socket socket = server.accept()) {
                    System.out.println("connection from " + socket.getInetAddress().getHostAddress());
                    serve(new DataInputStream(new BufferedInputStream(socket.getInputStream())), socket.getOutputStream());
                } catch (EOFException e) {
                    System.out.println("connection closed");
                } catch (IOException | RuntimeException e) {
                    System.out.println("connection dropped: " + e);
                }
            }
        }
    }

    static void serve(DataInputStream in, OutputStream out) throws IOException {
        while (true) {
            int id = Integer.reverseBytes(in.readInt());
            boolean set = in.readByte() == 1;
            if (id == -1) {
                StringBuilder manifest = new StringBuilder();
                for (int i = 0; i < states.size(); i++) {
                    manifest.append(i).append(',').append(states.get(i)[1]).append(',').append(states.get(i)[0]).append('\n');
                }
                reply(out, -1, encode(4, manifest.toString()));
            } else {
                Object[] state = states.get(id);
                int type = (Integer) state[1];
                if (set) {
                    state[2] = decode(type, in);
                    System.out.println(state[0] + " = " + state[2]);
                } else {
                    reply(out, id, encode(type, state[2]));
                }
            }
        }
    }

    static void reply(OutputStream out, int id, byte[] value) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(8 + value.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(id).putInt(value.length).put(value);
        out.write(b.array());
        out.flush();
    }

    static byte[] encode(int type, Object value) {
        switch (type) {
            case 0:
                return new byte[]{(byte) ((Boolean) value ? 1 : 0)};
            case 1:
                return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((Integer) value).array();
            case 2:
                return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat((Float) value).array();
            case 3:
                return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble((Double) value).array();
            case 4:
                byte[] text = ((String) value).getBytes(StandardCharsets.UTF_8);
                return ByteBuffer.allocate(4 + text.length).order(ByteOrder.LITTLE_ENDIAN).putInt(text.length).put(text).array();
            default:
                return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong((Long) value).array();
        }
    }

    static Object decode(int type, DataInputStream in) throws IOException {
        switch (type) {
            case 0:
                return in.readByte() == 1;
            case 1:
                return Integer.reverseBytes(in.readInt());
            case 2:
                return Float.intBitsToFloat(Integer.reverseBytes(in.readInt()));
            case 3:
                return Double.longBitsToDouble(Long.reverseBytes(in.readLong()));
            case 4:
                byte[] text = new byte[Integer.reverseBytes(in.readInt())];
                in.readFully(text);
                return new String(text, StandardCharsets.UTF_8);
            default:
                return Long.reverseBytes(in.readLong());
        }
    }
}
