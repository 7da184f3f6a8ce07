// Stand-in for the Psiphon tunnel library (ca.psiphon.PsiphonTunnel, not served by any registry).
// Like the real tunnel it opens a local SOCKS proxy and reports it through its HostService
// (connecting, listening port, connected, exiting); this stand-in's proxy (SOCKS5, CONNECT, no
// authentication) connects straight to the requested host instead of through the Psiphon network.
package ca.psiphon;

import android.content.Context;

import org.json.JSONObject;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PsiphonTunnel {

    /** What the app provides to the tunnel and hears back from it. */
    public interface HostService {
        String getAppName();

        Context getContext();

        Object getVpnService();

        Object newVpnServiceBuilder();

        String getPsiphonConfig();

        void onDiagnosticMessage(String message);

        void onAvailableEgressRegions(List<String> regions);

        void onSocksProxyPortInUse(int port);

        void onHttpProxyPortInUse(int port);

        void onListeningSocksProxyPort(int port);

        void onListeningHttpProxyPort(int port);

        void onUpstreamProxyError(String message);

        void onConnecting();

        void onConnected();

        void onHomepage(String url);

        void onClientRegion(String region);

        void onClientUpgradeDownloaded(String filename);

        void onClientIsLatestVersion();

        void onSplitTunnelRegion(String region);

        void onUntunneledAddress(String address);

        void onBytesTransferred(long sent, long received);

        void onStartedWaitingForNetworkConnectivity();

        void onActiveAuthorizationIDs(List<String> authorizations);

        void onExiting();
    }

    private static final String CONFIG_FIELD_ENABLE_DIAGNOSTICS = "EmitDiagnosticNotices";

    private final HostService mHostService;
    private final Set<Closeable> mOpen = ConcurrentHashMap.newKeySet();
    private ServerSocket mServerSocket;
    private boolean mDiagnostics;

    private PsiphonTunnel(HostService hostService) {
        mHostService = hostService;
    }

    public static PsiphonTunnel newPsiphonTunnel(HostService hostService) {
        return new PsiphonTunnel(hostService);
    }

    /**
     * Starts the tunnel: reads the host's config, opens the local SOCKS proxy on a free loopback
     * port and reports it. A running tunnel is stopped first.
     */
    public synchronized void startTunneling(String embeddedServerEntries) throws Exception {
        // The embeddedServerEntries argument is ignored here, while the real library uses it as
        // the server entries it may connect through.
        stop();
        mDiagnostics = readDiagnosticsFlag(mHostService.getPsiphonConfig());
        mHostService.onConnecting();
        ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        mServerSocket = serverSocket;
        int port = serverSocket.getLocalPort();
        diagnostic("SOCKS proxy listening on " + serverSocket.getInetAddress().getHostAddress() + ":" + port);
        // Only a SOCKS port is opened and reported: unlike the real library, this stub runs no
        // local HTTP proxy, so onListeningHttpProxyPort is never called.
        mHostService.onListeningSocksProxyPort(port);
        Thread acceptThread = new Thread(() -> acceptLoop(serverSocket), "psiphon-socks-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        // Here onConnected follows straight after the port opens, since there is no tunnel to
        // establish; the real library reports it only once a connection through the Psiphon
        // network is up.
        mHostService.onConnected();
    }

    /** Closes the proxy and every connection through it. Does nothing when not running. */
    public synchronized void stop() {
        ServerSocket serverSocket = mServerSocket;
        if (serverSocket == null) {
            return;
        }
        mServerSocket = null;
        closeQuietly(serverSocket);
        for (Closeable open : mOpen) {
            closeQuietly(open);
        }
        mOpen.clear();
        mHostService.onExiting();
    }

    private static boolean readDiagnosticsFlag(String config) {
        try {
            return new JSONObject(config).optBoolean(CONFIG_FIELD_ENABLE_DIAGNOSTICS, false);
        } catch (Exception e) {
            return false;
        }
    }

    private void diagnostic(String message) {
        if (mDiagnostics) {
            mHostService.onDiagnosticMessage(message);
        }
    }

    private void acceptLoop(ServerSocket serverSocket) {
        while (!serverSocket.isClosed()) {
            Socket client;
            try {
                client = serverSocket.accept();
            } catch (IOException e) {
                break;
            }
            mOpen.add(client);
            Thread thread = new Thread(() -> serve(client), "psiphon-socks-client");
            thread.setDaemon(true);
            thread.start();
        }
    }

    // SOCKS5 (RFC 1928), CONNECT only, no authentication.
    private void serve(Socket client) {
        Socket upstream = null;
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();

            if (in.readUnsignedByte() != 5) {
                throw new IOException("Not a SOCKS5 client");
            }
            int methodCount = in.readUnsignedByte();
            boolean noAuthOffered = false;
            for (int i = 0; i < methodCount; i++) {
                noAuthOffered |= in.readUnsignedByte() == 0;
            }
            if (!noAuthOffered) {
                out.write(new byte[]{5, (byte) 0xFF});
                out.flush();
                throw new IOException("Client offers no method without authentication");
            }
            out.write(new byte[]{5, 0});
            out.flush();

            if (in.readUnsignedByte() != 5) {
                throw new IOException("Bad SOCKS5 request");
            }
            int command = in.readUnsignedByte();
            in.readUnsignedByte(); // reserved
            int addressType = in.readUnsignedByte();
            InetSocketAddress target;
            switch (addressType) {
                case 1: {
                    byte[] address = new byte[4];
                    in.readFully(address);
                    target = new InetSocketAddress(InetAddress.getByAddress(address), in.readUnsignedShort());
                    break;
                }
                case 3: {
                    byte[] name = new byte[in.readUnsignedByte()];
                    in.readFully(name);
                    String host = new String(name, StandardCharsets.US_ASCII);
                    target = new InetSocketAddress(host, in.readUnsignedShort());
                    break;
                }
                case 4: {
                    byte[] address = new byte[16];
                    in.readFully(address);
                    target = new InetSocketAddress(InetAddress.getByAddress(address), in.readUnsignedShort());
                    break;
                }
                default:
                    reply(out, 8);
                    throw new IOException("Unsupported address type " + addressType);
            }
            if (command != 1) {
                reply(out, 7);
                throw new IOException("Unsupported command " + command);
            }

            upstream = new Socket();
            try {
                upstream.connect(target);
            } catch (IOException e) {
                reply(out, 5);
                throw e;
            }
            mOpen.add(upstream);
            reply(out, 0);
            diagnostic("Relaying to " + target);

            Socket upstreamSocket = upstream;
            Thread toUpstream = new Thread(() -> relay(client, upstreamSocket), "psiphon-socks-relay");
            toUpstream.setDaemon(true);
            toUpstream.start();
            relay(upstreamSocket, client);
        } catch (IOException e) {
            diagnostic("SOCKS connection ended: " + e.getMessage());
            closeQuietly(client);
            mOpen.remove(client);
            if (upstream != null) {
                closeQuietly(upstream);
                mOpen.remove(upstream);
            }
        }
    }

    private static void reply(OutputStream out, int status) throws IOException {
        // Bound address 0.0.0.0:0: clients of CONNECT do not use it.
        out.write(new byte[]{5, (byte) status, 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();
    }

    /** Copies from one socket to the other until either ends, then closes both. */
    private void relay(Socket from, Socket to) {
        byte[] buffer = new byte[16 * 1024];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                out.flush();
            }
        } catch (IOException e) {
            // One side closed: the connection is over.
        } finally {
            closeQuietly(from);
            closeQuietly(to);
            mOpen.remove(from);
            mOpen.remove(to);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // Closing anyway.
        }
    }
}
