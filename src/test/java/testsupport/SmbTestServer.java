package testsupport;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.model2.ProtocolType;
import app.model2.ServerConnection;

/**
 * Debian's smbd as a subprocess on a free 127.0.0.1 port, with its own configuration and state in
 * a temp folder: one share "share" (the folder {@link #share}), user "root" with password "secret"
 * in the server's own password file (smbpasswd -c). Needs root, as CI runs. Close it after.
 */
public final class SmbTestServer implements AutoCloseable {
    public final File share;
    public final int port;
    private final Process smbd;

    public SmbTestServer(File dir) throws Exception {
        share = new File(dir, "share");
        for (String d : new String[] {"share", "private", "lock", "state", "cache", "pid", "ncalrpc"}) {
            new File(dir, d).mkdirs();
        }
        port = Ports.free();
        String p = dir.getAbsolutePath();
        File conf = new File(dir, "smb.conf");
        Files.write(conf.toPath(), ("[global]\n server role = standalone server\n interfaces = lo\n"
                + " bind interfaces only = yes\n disable netbios = yes\n server min protocol = SMB2\n"
                + " smb ports = " + port + "\n passdb backend = tdbsam:" + p + "/private/passdb.tdb\n"
                + " private dir = " + p + "/private\n lock directory = " + p + "/lock\n"
                + " state directory = " + p + "/state\n cache directory = " + p + "/cache\n"
                + " pid directory = " + p + "/pid\n ncalrpc dir = " + p + "/ncalrpc\n"
                + " log file = " + p + "/log.%m\n"
                + "[share]\n path = " + share.getAbsolutePath() + "\n read only = no\n force user = root\n")
                .getBytes(StandardCharsets.UTF_8));
        Process add = new ProcessBuilder("smbpasswd", "-c", conf.getPath(), "-a", "-s", "root")
                .redirectErrorStream(true).redirectOutput(new File(dir, "smbpasswd.out")).start();
        try (OutputStream in = add.getOutputStream()) {
            in.write("secret\nsecret\n".getBytes(StandardCharsets.UTF_8));
        }
        if (add.waitFor() != 0) {
            throw new IllegalStateException("smbpasswd failed");
        }
        smbd = new ProcessBuilder("smbd", "-F", "-s", conf.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "smbd.out")).start();
        Ports.await(port, smbd);
    }

    /** A saved connection to the share as the SMB form would fill it. */
    public ServerConnection connection(String name, String password) {
        ServerConnection c = Robo.connection(ProtocolType.ProtocolTypeSamba, name, port, "root", password);
        c.getOptions().put("PATH", "share");
        return c;
    }

    @Override
    public void close() {
        smbd.descendants().forEach(ProcessHandle::destroy);
        smbd.destroy();
    }
}
