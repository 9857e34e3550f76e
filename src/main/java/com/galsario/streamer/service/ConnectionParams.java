/*
 * Immutable set of a peer socket address, a username, a password and a separate port. Each
 * with-method returns a new instance that swaps either the port or the address with both
 * credentials, and keeps the other part from the source object.
 */
package com.galsario.streamer.service;

import java.net.InetSocketAddress;

public class ConnectionParams
{
    public final InetSocketAddress address;
    public final String username;
    public final String password;
    public final int port;

    /**
     * Empty parameters, with every reference null and port zero, used as a starting point for the
     * with-methods.
     */
    public ConnectionParams()
    {
        address = null;
        username = null;
        password = null;
        port = 0;
    }

    public ConnectionParams(ConnectionParams other, int newPort)
    {
        address = other.address;
        username = other.username;
        password = other.password;
        port = newPort;
    }

    /**
     * Only the port is taken from other; the address and both credentials come from the arguments.
     */
    public ConnectionParams(ConnectionParams other, InetSocketAddress peerAddr,
            String peerUsername, String peerPassword)
    {
        address = peerAddr;
        username = peerUsername;
        password = peerPassword;
        port = other.port;
    }

    public ConnectionParams withPort(int newPort)
    {
        return new ConnectionParams(this, newPort);
    }

    public ConnectionParams withAddress(InetSocketAddress peerAddr,
            String peerUsername, String peerPassword)
    {
        return new ConnectionParams(this, peerAddr, peerUsername, peerPassword);
    }
}
