package app.files;

import android.text.TextUtils;

import com.alrinex.fileexplorer.nbt.FoundNewServersHandler;
import com.alrinex.fileexplorer.nbt.NbtInfo;
import com.alrinex.fileexplorer.nbt.NbtScanner;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.util.MediaTypes;

/**
 * Probes every host sharing the first three octets with a local IPv4 address and reports each one
 * that accepts a TCP connection on a listed port. Every hit becomes its own NbtInfo, with the IP
 * also used as the computer name.
 */
public class PortScanner
{
    private FoundNewServersHandler handler = null;
    private ExecutorService executor = null;

    private void probeHosts(List<String> hosts, final int[] ports)
    {
        final FoundNewServersHandler scanHandler = handler;
        for(int i = 0; i < hosts.size(); i++)
        {
            final String host = hosts.get(i);
            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // With null ports, every task ends without probing.
                        if(ports == null)
                            return;

                        for (int port : ports)
                        {
                            if (probePort(host, port))
                            {
                                MediaTypes.logDebug("Found: " + host + ":" + port);
                                final NbtInfo info = new NbtInfo();
                                info.ip = host;
                                info.port = port;
                                info.computerName = info.ip;
                                TaskRunner.executeSimple(new TaskRunner.Listener()
                                {
                                    @Override
                                    public void onDone()
                                    {
                                        // The handler is taken when the probes are queued, so a
                                        // later startScan does not receive these hits.
                                        scanHandler.updateKnownServers(new NbtInfo[]{info});
                                    }
                                });
                            }
                        }
                    }
                    catch(Exception ex)
                    {
                    }
                }

                // Uses a 1000 ms connect timeout. The socket is always closed straight away, so a
                // hit only means the port accepted a connection.
                private boolean probePort(String host, int port)
                {
                    boolean result = false;
                    Socket socket = null;
                    try
                    {
                        socket = new Socket();
                        socket.setTcpNoDelay(true);
                        socket.setSoTimeout(1000);
                        socket.connect(new InetSocketAddress(host, port),1000);
                        result = true;
                    }
                    catch (Exception ex)
                    {
                        result = false;
                    }
                    finally
                    {
                        if(socket != null)
                        {
                            try{
                                socket.close();
                                socket = null;
                            } catch(Exception ignore){}
                        }
                    }

                    return result;
                }
            });
        }
    }

    public void startScan(final int[] ports, final FoundNewServersHandler handler)
    {
        this.handler = handler;
        // shutdownNow interrupts the previous scan's probes that are still running.
        if(executor != null)
            executor.shutdownNow();

        // One thread per last octet of a single local address; probes for further addresses wait
        // in the queue.
        final ExecutorService scanExecutor = Executors.newFixedThreadPool(254);
        executor = scanExecutor;

        TaskRunner.execute(new TaskRunner.Task()
        {
            @Override
            public void run()
            {
                List<String> hosts = new ArrayList<String>();
                List<String> localAddresses = MediaTypes.getLocalIpAddressList();
                // The scan setting replaces the local /24 ranges by the one host it names.
                String scanHost = System.getProperty(NbtScanner.SCAN_HOST_PROPERTY, "");
                if (!MediaTypes.isEmpty(scanHost)) {
                    hosts.add(scanHost);
                    localAddresses = new ArrayList<String>();
                }
                for(String ipAddress : localAddresses)
                {
                    // Entries that do not split into four parts, such as IPv6 text, are skipped.
                    String[] ipGroup = ipAddress.split("\\.");
                    if(ipGroup.length == 4)
                    {
                        for(int i = 1; i < 255; i++)
                        {
                            ipGroup[3] = String.valueOf(i);
                            hosts.add(TextUtils.join(".",ipGroup));
                        }
                    }
                }
                probeHosts(hosts,ports);
                scanExecutor.shutdown();
            }
        });
    }
}
