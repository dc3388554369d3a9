import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class IFDetector {

    /**
     * Blocks until Infinite Flight announces itself with a UDP datagram on port 15000, and returns
     * the address that sent it.
     */
    static InetAddress start() throws IOException {
        try (DatagramSocket socket = new DatagramSocket(15000)) {
            DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
            System.out.println("waiting for Infinite Flight on port 15000...");
            socket.receive(packet);
            System.out.println("found Infinite Flight @ " + packet.getAddress().getHostAddress());
            return packet.getAddress();
        }
    }
}
