/*
 * Stand-in for the embedded OpenVPN engine's management thread (ProGuard name c), which drives the
 * native openvpn process over its management socket, because the native engine can't run here.
 * It takes the connection request and reports the states the engine reports through b: it
 * resolves the server's host name and, if that works, goes through the states up to CONNECTED;
 * otherwise it gives up (EXITING, DISCONNECTED). No tunnel is set up and no account is checked.
 */
package de.blinkt.openvpn;

import android.content.Context;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class c {

    private final Context context;
    private final String host;
    private boolean running;

    /** The connection request: the server, and the account the engine logs in with. */
    public c(Context context, String host, String user, String password) {
        this.context = context;
        this.host = host;
    }

    /** Starts the connection. */
    public synchronized void a() {
        running = true;
        connect();
    }

    /** Stops the connection (SIGTERM). */
    public synchronized void b() {
        if (running) {
            running = false;
            b.a(context, OpenVpnState.EXITING);
            b.a(context, OpenVpnState.DISCONNECTED);
        }
    }

    /** No network: the engine holds the connection until a network comes back (SIGUSR1). */
    public synchronized void c() {
        if (running) {
            b.a(context, OpenVpnState.RECONNECTING);
        }
    }

    /** A network of another type is up: the engine connects again over it. */
    public synchronized void d() {
        if (running) {
            b.a(context, OpenVpnState.RECONNECTING);
            connect();
        }
    }

    private void connect() {
        b.a(context, OpenVpnState.RESOLVE);
        try {
            InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            b.a("Cannot resolve " + host, e);
            b();
            return;
        }
        OpenVpnState[] states = {OpenVpnState.WAIT, OpenVpnState.AUTH, OpenVpnState.GET_CONFIG,
                OpenVpnState.ASSIGN_IP, OpenVpnState.ADD_ROUTES, OpenVpnState.CONNECTED};
        for (OpenVpnState state : states) {
            b.a(context, state);
        }
    }
}
