package testsupport;

import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import app.model2.ProtocolType;
import app.model2.ServerConnection;

/**
 * An in-process FTP server (Apache FtpServer) on a free 127.0.0.1 port. User "test", password
 * "test", home = the given folder, write access. Close it after the test.
 */
public final class FtpTestServer implements AutoCloseable {
    public final File home;
    public final int port;
    private final FtpServer server;

    public FtpTestServer(File home) throws Exception {
        this(home, 0, null);
    }

    /**
     * On {@code port} (0: a free one); {@code tls} "explicit" (AUTH TLS) or "implicit" adds FTPS
     * with a self-signed certificate that keytool makes for this run.
     */
    public FtpTestServer(File home, int port, String tls) throws Exception {
        this.home = home;
        home.mkdirs();
        // Port 0 is resolved here, before the listener is built, so the public field holds the
        // actual port that connection() hands out.
        this.port = port == 0 ? Ports.free() : port;
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(this.port);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        // Passive data connections are announced on loopback too, so clients open data channels to
        // the same address as the control channel.
        data.setPassiveAddress("127.0.0.1");
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        if (tls != null) {
            File store = File.createTempFile("ftps", ".p12");
            // createTempFile only reserves a unique name; the empty file is removed so keytool
            // creates the keystore there itself instead of trying to open an empty file as one.
            store.delete();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keyalg", "RSA", "-alias", "ftps", "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype",
                    "PKCS12", "-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret")
                    .redirectErrorStream(true).start();
            // The merged output is read to the end before waiting, so keytool cannot stall writing
            // to a full pipe.
            keytool.getInputStream().readAllBytes();
            keytool.waitFor();
            SslConfigurationFactory ssl = new SslConfigurationFactory();
            ssl.setKeystoreFile(store);
            ssl.setKeystorePassword("secret");
            listener.setSslConfiguration(ssl.createSslConfiguration());
            // Any non-null value other than "implicit", such as "explicit", gives explicit FTPS,
            // where the client upgrades the plain connection with AUTH TLS.
            listener.setImplicitSsl("implicit".equals(tls));
        }
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("test");
        user.setPassword("test");
        user.setHomeDirectory(home.getAbsolutePath());
        // Without WritePermission the user could only list and download; this lets tests upload,
        // rename and delete under the home folder.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        users.save(user);
        factory.setUserManager(users);
        server = factory.createServer();
        // Starting inside the constructor means any constructed instance is already serving;
        // close() is the matching stop.
        server.start();
    }

    /** A connection to this server as the add-connection form would fill it. */
    public ServerConnection connection(String name) {
        return Robo.connection(ProtocolType.ProtocolTypeFTP, name, port, "test", "test");
    }

    @Override
    public void close() {
        server.stop();
    }
}
