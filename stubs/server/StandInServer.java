// Stand-in for the computer-side server, which is a host and not rebuilt: a small TCP server on
// 127.0.0.1 that reads the app's packets (16-byte little-endian header: DEADC0DE, DEADC0DE, type,
// payload length; then the payload), prints each packet's type and size, answers the first
// keep-alive with the start-streaming command and counts the video packets.
// Run on its own: java -cp target/classes server.StandInServer [port]
package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StandInServer implements AutoCloseable {
    public static final int PORT = 5055;
    public static final int KEEP_ALIVE = 0x20005;
    public static final int START_STREAMING = 0x20003;
    public static final int VIDEO_FRAME = 0x20006;

    /** Every packet received, header included. */
    public final List<byte[]> packets = Collections.synchronizedList(new ArrayList<byte[]>());
    public volatile int videoPackets = 0;
    public volatile int closedLinks = 0;

    private final ServerSocket serverSocket;
    private boolean answered = false;

    public StandInServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptThread = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket)).start();
                }
            } catch (IOException e) {
                // closed
            }
        });
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /** The little-endian int at index, as the packets carry them. */
    public static int intAt(byte[] buf, int index) {
        return ByteBuffer.wrap(buf, index, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private void serve(Socket socket) {
        System.out.println("server: link from " + socket.getInetAddress().getHostAddress());
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                byte[] header = new byte[16];
                in.readFully(header);
                int type = intAt(header, 8);
                byte[] packet = new byte[16 + intAt(header, 12)];
                System.arraycopy(header, 0, packet, 0, 16);
                in.readFully(packet, 16, packet.length - 16);
                packets.add(packet);
                System.out.printf("server: packet type 0x%X, %d bytes%n", type, packet.length);
                if (type == VIDEO_FRAME) {
                    videoPackets++;
                }
                if (type == KEEP_ALIVE && takeFirstKeepAlive()) {
                    byte[] command = new byte[16];
                    ByteBuffer.wrap(command).order(ByteOrder.LITTLE_ENDIAN)
                            .putInt(0xDEADC0DE).putInt(0xDEADC0DE).putInt(START_STREAMING).putInt(0);
                    s.getOutputStream().write(command);
                    System.out.println("server: start streaming sent");
                }
            }
        } catch (IOException e) {
            closedLinks++;
            System.out.println("server: link closed");
        }
    }

    private synchronized boolean takeFirstKeepAlive() {
        boolean first = !answered;
        answered = true;
        return first;
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    public static void main(String[] args) throws Exception {
        new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("server: listening on 127.0.0.1");
        Thread.currentThread().join();
    }
}
