package testsupport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** Ports on 127.0.0.1 for the test servers. */
final class Ports {
    private Ports() {
    }

    /** A port nothing listens on now. */
    static int free() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    /** Waits until the server process listens on the port; ends it and fails after 20 s or when it stops. */
    static void await(int port, Process server) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (!server.isAlive() || System.currentTimeMillis() > end) {
                    server.descendants().forEach(ProcessHandle::destroy);
                    server.destroy();
                    throw new IllegalStateException(server.info().command().orElse("server") + " did not start", e);
                }
                Thread.sleep(100);
            }
        }
    }
}
