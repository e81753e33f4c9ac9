package app.ftp;

import app.util.MediaTypes;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.util.ArrayList;
import java.util.List;

/**
 * The one FTP server of the app (Tools, "FTP server"), an Apache FtpServer that shares one
 * folder. With an empty user name anyone may log in as "anonymous"; otherwise only that user with
 * that password.
 */
public class FtpServerManager {

    private static FtpServerManager instance;

    private FtpServer server;
    private Listener listener;

    private FtpServerManager() {
    }

    public static synchronized FtpServerManager getInstance() {
        if (instance == null) {
            instance = new FtpServerManager();
        }
        return instance;
    }

    /**
     * Starts the server on the port, sharing rootPath read and write. A server that is already
     * running is stopped first.
     *
     * @return true when the server runs
     */
    public synchronized boolean start(int port, String rootPath, String user, String password) throws FtpException {
        stop();

        boolean anonymous = MediaTypes.isEmpty(user);

        FtpServerFactory serverFactory = new FtpServerFactory();

        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setPort(port);
        Listener newListener = listenerFactory.createListener();
        serverFactory.addListener("default", newListener);

        UserManager userManager = new PropertiesUserManagerFactory().createUserManager();
        BaseUser account = new BaseUser();
        account.setName(anonymous ? "anonymous" : user);
        account.setPassword(anonymous ? "" : password);
        account.setHomeDirectory(rootPath);
        account.setEnabled(true);
        List<Authority> authorities = new ArrayList<Authority>();
        authorities.add(new WritePermission());
        authorities.add(new ConcurrentLoginPermission(0, 0));
        authorities.add(new TransferRatePermission(0, 0));
        account.setAuthorities(authorities);
        userManager.save(account);
        serverFactory.setUserManager(userManager);

        ConnectionConfigFactory connectionConfig = new ConnectionConfigFactory();
        connectionConfig.setAnonymousLoginEnabled(anonymous);
        serverFactory.setConnectionConfig(connectionConfig.createConnectionConfig());

        FtpServer newServer = serverFactory.createServer();
        newServer.start();

        server = newServer;
        listener = newListener;
        MediaTypes.logDebug("FTP server started on port " + getPort() + " sharing " + rootPath);
        return !newServer.isStopped();
    }

    /**
     * The port the server listens on (the one chosen by the system when started with port 0).
     */
    public synchronized int getPort() {
        return listener != null ? listener.getPort() : 0;
    }

    public synchronized void stop() {
        if (server != null) {
            if (!server.isStopped()) {
                server.stop();
            }
            MediaTypes.logDebug("FTP server stopped");
        }
        server = null;
        listener = null;
    }
}
