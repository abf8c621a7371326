/*
 * Exception variant that records which destination a refused SOCKS5 request named, on top of the
 * error code held by the base class. The constructor stores the host and port once, and only the
 * two getters read them back. The socket tests expect them to equal the host and port passed when
 * connecting.
 */
package com.pelvaro.sdk.security.exceptions;

/**
 * A <code>Socks5Exception</code> raised when the SOCKS5 proxy could not reach the requested
 * destination. It carries that destination so the caller can try to reach it another way.
 */
public class Socks5RedirectionException extends Socks5Exception {

    /**
     * The host name or IP address in string format of the destination that was requested.
     */
    private String destinationHost;

    /**
     * The port number at the destination that was requested.
     */
    private int destinationPort;

    /**
     * Create a new <code>Socks5RedirectionException</code> for the given destination and error value.
     * 
     * @param destinationHost the host name or IP address in string format of the requested destination.
     * @param destinationPort the port number at the requested destination.
     * @param error an int representing the error.
     */
    public Socks5RedirectionException(String destinationHost, int destinationPort, int error) {
        // The error code goes to the base class, which builds the message from it, so getMessage
        // reads the same as for a plain Socks5Exception with this code, e.g. "SOCKS5 connection
        // failed: 5".
        super(error);
        this.destinationHost = destinationHost;
        this.destinationPort = destinationPort;
    }

    /**
     * Returns the destination host that the proxy could not reach.
     * 
     * @return the host name or IP address in string format.
     */
    public String getDestinationHost() {
        return destinationHost;
    }

    /**
     * Returns the destination port that the proxy could not reach.
     * 
     * @return the port number.
     */
    public int getDestinationPort() {
        return destinationPort;
    }

}
