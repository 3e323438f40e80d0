/*
 * Stand-in for the embedded OpenVPN engine's management thread, which drives the native openvpn
 * process over its management socket, because the native engine can't run here.
 * It takes the connection request and reports the states the engine reports through VpnStatus: it
 * resolves the server's host name and, if that works, goes through the states up to CONNECTED;
 * otherwise it gives up (EXITING, DISCONNECTED). No tunnel is set up and no account is checked.
 */
package de.blinkt.openvpn;

import android.content.Context;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class OpenVpnManagementThread {

    private final Context context;
    private final String host;
    private boolean running;

    /** The connection request: the server, and the account the engine logs in with. */
    public OpenVpnManagementThread(Context context, String host, String user, String password) {
        this.context = context;
        this.host = host;
    }

    /** Starts the connection. */
    public synchronized void start() {
        running = true;
        connect();
    }

    /** Stops the connection (SIGTERM). */
    public synchronized void stop() {
        if (running) {
            running = false;
            VpnStatus.updateState(context, OpenVpnState.EXITING);
            VpnStatus.updateState(context, OpenVpnState.DISCONNECTED);
        }
    }

    /** No network: the engine holds the connection until a network comes back (SIGUSR1). */
    public synchronized void pause() {
        if (running) {
            VpnStatus.updateState(context, OpenVpnState.RECONNECTING);
        }
    }

    /** A network of another type is up: the engine connects again over it. */
    public synchronized void reconnect() {
        if (running) {
            VpnStatus.updateState(context, OpenVpnState.RECONNECTING);
            connect();
        }
    }

    private void connect() {
        VpnStatus.updateState(context, OpenVpnState.RESOLVE);
        try {
            InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            VpnStatus.logError("Cannot resolve " + host, e);
            stop();
            return;
        }
        OpenVpnState[] states = {OpenVpnState.WAIT, OpenVpnState.AUTH, OpenVpnState.GET_CONFIG,
                OpenVpnState.ASSIGN_IP, OpenVpnState.ADD_ROUTES, OpenVpnState.CONNECTED};
        for (OpenVpnState state : states) {
            VpnStatus.updateState(context, state);
        }
    }
}
