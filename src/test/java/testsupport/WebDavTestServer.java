package testsupport;

import java.io.File;

import app.model2.ProtocolType;
import app.model2.ServerConnection;

/**
 * Debian's `rclone serve webdav` on a free 127.0.0.1 port, serving the given folder to user
 * "test" with password "test", under baseUrl (e.g. "/remote.php/webdav") or at "/". Close it
 * after the test.
 */
public final class WebDavTestServer implements AutoCloseable {
    public final File home;
    public final int port;
    private final Process process;

    public WebDavTestServer(File home, String baseUrl) throws Exception {
        this.home = home;
        home.mkdirs();
        port = Ports.free();
        process = new ProcessBuilder("rclone", "serve", "webdav", home.getAbsolutePath(),
                "--addr", "127.0.0.1:" + port, "--user", "test", "--pass", "test",
                "--baseurl", baseUrl, "--config", "/dev/null")
                .redirectErrorStream(true).redirectOutput(new File(home.getParentFile(), "rclone-" + port + ".log"))
                .start();
        Ports.await(port, process);
    }

    /** A connection to this server as the add-connection form fills it; url is the server URL. */
    public ServerConnection connection(ProtocolType type, String name, String url, String password) {
        ServerConnection c = Robo.connection(type, name);
        c.getOptions().put("SERVER_URL", url);
        c.getOptions().put("SMB_USER_NAME_KEY", "test");
        c.getOptions().put("SMB_PASSWORD_KEY", password);
        return c;
    }

    @Override
    public void close() {
        process.destroy();
    }
}
