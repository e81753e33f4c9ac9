package testsupport;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;

import app.model2.ProtocolType;
import app.model2.ServerConnection;

/**
 * Debian's `rclone serve webdav` on a free 127.0.0.1 port, serving the given folder to user
 * "test" with password "test", under baseUrl (e.g. "/remote.php/webdav") or at "/". Call stop()
 * after the test.
 */
public final class WebDavTestServer {
    public final File home;
    public final int port;
    private final Process process;

    public WebDavTestServer(File home, String baseUrl) throws Exception {
        this.home = home;
        home.mkdirs();
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        process = new ProcessBuilder("rclone", "serve", "webdav", home.getAbsolutePath(),
                "--addr", "127.0.0.1:" + port, "--user", "test", "--pass", "test",
                "--baseurl", baseUrl, "--config", "/dev/null")
                .redirectErrorStream(true).redirectOutput(new File(home.getParentFile(), "rclone-" + port + ".log"))
                .start();
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    stop();
                    throw new IllegalStateException("rclone serve webdav did not start", e);
                }
                Thread.sleep(100);
            }
        }
    }

    /** A connection to this server as the add-connection form fills it; url is the server URL. */
    public ServerConnection connection(ProtocolType type, String name, String url, String password) {
        ServerConnection c = new ServerConnection();
        c.setUuid(UUID.randomUUID().toString());
        c.setName(name);
        c.setProtocolType(type);
        c.getOptions().put("SERVER_URL", url);
        c.getOptions().put("SMB_USER_NAME_KEY", "test");
        c.getOptions().put("SMB_PASSWORD_KEY", password);
        return c;
    }

    public void stop() {
        process.destroy();
    }
}
