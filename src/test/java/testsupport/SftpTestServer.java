package testsupport;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.util.security.SecurityUtils;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import app.model2.ProtocolType;
import app.model2.ServerConnection;

/**
 * An in-process SFTP server (Apache MINA sshd) on a free 127.0.0.1 port: user "test" with password
 * "test", or with the private key in {@link #keyFile} (OpenSSH format, made here). The user's
 * root is the given folder. Close it after the test.
 */
public final class SftpTestServer implements AutoCloseable {
    public final File home;
    public final File keyFile;
    public final int port;
    private final SshServer sshd;

    public SftpTestServer(File home, File keyDir) throws Exception {
        this.home = home;
        home.mkdirs();
        keyDir.mkdirs();
        keyFile = new File(keyDir, "id_rsa");
        KeyPair key = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        key.writePrivateKey(keyFile.getPath());
        File authorized = new File(keyDir, "authorized_keys");
        key.writePublicKey(authorized.getPath(), "test");
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        KeyPairProvider hostKey = KeyPairProvider.wrap(SecurityUtils.getKeyPairGenerator("RSA").generateKeyPair());
        sshd.setKeyPairProvider(hostKey);
        sshd.setPasswordAuthenticator((user, password, session) -> "test".equals(user) && "test".equals(password));
        sshd.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(authorized.toPath()));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
        sshd.start();
        port = sshd.getPort();
    }

    /** A saved SFTP connection as the form would fill it (password logon). */
    public ServerConnection connection(String name) {
        return Robo.connection(ProtocolType.ProtocolTypeSFTP, name, port, "test", "test");
    }

    @Override
    public void close() throws IOException {
        sshd.stop(true);
    }
}
