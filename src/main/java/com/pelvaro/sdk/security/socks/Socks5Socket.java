package com.pelvaro.sdk.security.socks;

import com.pelvaro.sdk.security.exceptions.Socks5Exception;
import com.pelvaro.sdk.security.exceptions.Socks5RedirectionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * Socks5 connected socket.
 */
public class Socks5Socket extends Socket {

    /**
     * Every overridden method delegates to this socket. The base Socket built by super() is never
     * connected, so methods not overridden here act on that unconnected socket.
     */
    protected Socket impl = null;

    private String destinationHost;

    private int destinationPort;

    private String boundHostName;

    private int boundPort;

    /**
     * Inhibit callers from using this constructor
     */
    protected Socks5Socket() {

    }

    /**
     * These constructors only open a direct connection and perform no SOCKS handshake.
     */
    public Socks5Socket(String host, int port) throws java.net.UnknownHostException, java.io.IOException {
        super();
        impl = new Socket(host, port);
    }

    public Socks5Socket(java.net.InetAddress address, int port) throws java.io.IOException {
        super();
        impl = new Socket(address, port);
    }

    public Socks5Socket(String host, int port, java.net.InetAddress localAddr, int localPort) throws java.io.IOException {
        super();
        impl = new java.net.Socket(host, port, localAddr, localPort);
    }

    public Socks5Socket(java.net.InetAddress address, int port, java.net.InetAddress localAddr, int localPort) throws java.io.IOException {
        super();
        impl = new java.net.Socket(address, port, localAddr, localPort);
    }

    public Socks5Socket(String host, int port, boolean stream) throws java.io.IOException {
        super();
        impl = new java.net.Socket(host, port, stream);
    }

    public Socks5Socket(java.net.InetAddress host, int port, boolean stream) throws java.io.IOException {
        super();
        impl = new java.net.Socket(host, port, stream);
    }

    @Override
    public InetAddress getInetAddress() {
        return impl.getInetAddress();
    }

    @Override
    public InetAddress getLocalAddress() {
        return impl.getLocalAddress();
    }

    @Override
    public int getPort() {
        return impl.getPort();
    }

    @Override
    public int getLocalPort() {
        return impl.getLocalPort();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return impl.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return impl.getOutputStream();
    }

    @Override
    public void setTcpNoDelay(boolean on) throws SocketException {
        impl.setTcpNoDelay(on);
    }

    @Override
    public boolean getTcpNoDelay() throws SocketException {
        return impl.getTcpNoDelay();
    }

    @Override
    public void setSoLinger(boolean on, int timeout) throws SocketException {
        impl.setSoLinger(on, timeout);
    }

    @Override
    public int getSoLinger() throws SocketException {
        return impl.getSoLinger();
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        impl.setSoTimeout(timeout);
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return impl.getSoTimeout();
    }

    @Override
    public void close() throws IOException {
        impl.close();
    }

    @Override
    public String toString() {
        return impl.toString();
    }

    /**
     * Create a new Socks5 socket using the supplied parameters to establish a connected socket channel via the specified
     * SOCKS5 proxy server.
     * 
     * @param socksProxy a host name or IP address string of the SOCKS server.
     * @param socksPort the port number at which the SOCKS server listens for SOCKS requests.
     * @param destinationHost the host name or IP address in string format of the final destination i.e. the server that
     *            the client wishes communicate with.
     * @param destinationPort the port number at the final destination of the server that the client wishes to communicate
     *            with.
     * @exception java.net.UnknownHostException if the proxy host name cannot be resolved.
     * @exception java.io.IOException if any I/O error occurs, including failure to establish a successful SOCKS handshake.
     * @exception com.pelvaro.sdk.security.exceptions.Socks5Exception if any SOCKS protocol error occurs.
     */
    public Socks5Socket(String socksProxy, int socksPort, String destinationHost, int destinationPort) throws java.net.UnknownHostException, java.io.IOException, Socks5Exception {
        super();

        impl = new Socket(socksProxy, socksPort);

        // The proxy connection must be open before the handshake, because connect() writes
        // straight to impl's streams.
        try {
            connect(destinationHost, destinationPort);
        } catch (IOException ex) {
            // The caller gets no object to close, so the proxy connection opened here is closed.
            impl.close();
            throw ex;
        }
    }

    /**
     * Create a new Socks5 socket using the supplied parameters to establish a connected socket channel via the specified
     * SOCKS5 proxy server.
     * 
     * @param socksProxy an InetAddress representing the address of the SOCKS server.
     * @param socksPort the port number at which the SOCKS server listens for SOCKS requests.
     * @param destinationHost the host name or IP address in string format of the final destination.
     * @param destinationPort the port number at the final destination.
     * @exception java.io.IOException if any I/O error occurs, including failure to establish a successful SOCKS handshake.
     * @exception com.pelvaro.sdk.security.exceptions.Socks5Exception if any SOCKS protocol error occurs.
     */
    public Socks5Socket(InetAddress socksProxy, int socksPort, String destinationHost, int destinationPort) throws java.io.IOException, Socks5Exception {
        super();

        impl = new Socket(socksProxy, socksPort);

        try {
            connect(destinationHost, destinationPort);
        } catch (IOException ex) {
            // The caller gets no object to close, so the proxy connection opened here is closed.
            impl.close();
            throw ex;
        }
    }

    /**
     * Create a new Socks5 socket using the supplied parameters to establish a connected socket channel via the specified
     * SOCKS5 proxy server connection.
     * 
     * @param proxySocket an already connected socket to the SOCKS server.
     * @param destinationHost the host name or IP address in string format of the final destination i.e. the server that
     *            the client wishes communicate with.
     * @param destinationPort the port number at the final destination of the server that the client wishes to communicate
     *            with.
     * @exception java.io.IOException if any I/O error occurs, including failure to establish a successful SOCKS handshake.
     * @exception com.pelvaro.sdk.security.exceptions.Socks5Exception if any SOCKS protocol error occurs.
     */
    public Socks5Socket(Socket proxySocket, String destinationHost, int destinationPort) throws java.io.IOException, Socks5Exception {
        super();
        // The supplied socket is adopted, not copied, so close() on this object closes it.
        impl = proxySocket;

        connect(destinationHost, destinationPort);
    }

    /**
     * Create a Socks5 socket over the supplied proxy connection without performing the SOCKS handshake.
     */
    public Socks5Socket(Socket proxySocket) {
        // No handshake is done here. Callers can use setDestination to record the target used in
        // redirection exceptions.
        super();

        impl = proxySocket;
    }

    public void setDestination(String host, int port) {
        this.destinationHost = host;
        this.destinationPort = port;
    }

    public String getDestinationHost() {
        return destinationHost;
    }

    public int getDestinationPort() {
        return destinationPort;
    }

    public String getBoundHostName() {
        return boundHostName;
    }

    public int getBoundPort() {
        return boundPort;
    }

    /**
     * Initiates a SOCKS5 session with the configured SOCKS5 server and establishes a connected channel to the specified port
     * number at the supplied host.
     * 
     * @param destinationHost the host name or IP address in string format of the final destination i.e. the server that
     *            the client wishes communicate with.
     * @param destinationPort the port number at the final destination of the server that the client wishes to communicate
     *            with.
     * @exception java.io.IOException if any I/O error occurs, including failure to establish a successful SOCKS handshake.
     * @exception com.pelvaro.sdk.security.exceptions.Socks5Exception if any SOCKS protocol error occurs.
     */
    public void connect(String destinationHost, int destinationPort) throws IOException, Socks5Exception {
        this.destinationHost = destinationHost;
        this.destinationPort = destinationPort;

        // Each handshake step calls the next only after its own check passes, so any failure
        // leaves the stream part-way through the exchange.
        beginSocks5Handshake();
    }

    private void beginSocks5Handshake() throws java.io.IOException, Socks5Exception {
        byte[] methodSelection = new byte[4];
        // The SOCKS version 5 greeting is the version byte, a method count of 2, and then the
        // method bytes.
        methodSelection[0] = 0x05;
        methodSelection[1] = 0x02;
        methodSelection[2] = 0x00;
        methodSelection[3] = 0x00;

        impl.getOutputStream().write(methodSelection);
        impl.getOutputStream().flush();

        receiveMethodSelection();
    }

    private void receiveMethodSelection() throws IOException, Socks5Exception {
        byte[] methodResponse = new byte[2];
        // A stream that closes before the whole reply is read is reported as a redirection with
        // RULESET_PROHIBITS, not as PREMATURE_EOF.
        if (impl.getInputStream().readNBytes(methodResponse, 0, methodResponse.length) < methodResponse.length) {
            throw new Socks5RedirectionException(getDestinationHost(), getDestinationPort(), Socks5Exception.RULESET_PROHIBITS);
        }

        // The handshake continues only if the server picks method 0x00, no authentication. Any
        // other choice ends it with PROXY_UNABLE_TO_COMPLY.
        if (methodResponse[0] == 0x05 && methodResponse[1] == 0x00) {
            sendConnectRequest();
        } else {
            throw new Socks5Exception(Socks5Exception.PROXY_UNABLE_TO_COMPLY);
        }
    }

    private void sendConnectRequest() throws IOException, Socks5Exception {
        // The name is encoded with the platform default charset.
        byte[] destinationHost = this.destinationHost.getBytes();

        byte[] connectRequest = new byte[5];
        connectRequest[0] = 0x05;
        // The request bytes are CONNECT (0x01), a reserved zero byte, and address type 0x03, a
        // length-prefixed domain name, even for a dotted IP string.
        connectRequest[1] = 0x01;
        connectRequest[2] = 0x00;
        connectRequest[3] = 0x03;
        // The length travels in one octet, and the cast keeps only its low 8 bits.
        connectRequest[4] = (byte) destinationHost.length;

        byte[] portNumber = new byte[2];
        // The port goes out big-endian. For example, 1080 is sent as 0x04 0x38.
        portNumber[0] = (byte) ((destinationPort >> 8) & 0xFF);
        portNumber[1] = (byte) (destinationPort & 0xFF);

        impl.getOutputStream().write(connectRequest);
        impl.getOutputStream().write(destinationHost);
        impl.getOutputStream().write(portNumber);

        impl.getOutputStream().flush();

        receiveConnectReply();
    }

    private void receiveConnectReply() throws java.io.IOException, Socks5Exception {
        // This reads version, reply code, reserved byte and address type. The bound address and
        // port follow and are read below.
        byte[] connectReply = new byte[4];
        if (impl.getInputStream().readNBytes(connectReply, 0, connectReply.length) < connectReply.length) {
            throw new Socks5RedirectionException(getDestinationHost(), getDestinationPort(), Socks5Exception.PREMATURE_EOF);
        }

        if (connectReply[0] != 0x05) {
            throw new Socks5Exception(Socks5Exception.PROXY_UNABLE_TO_COMPLY);
        }

        if (connectReply[1] != 0x00) {
            // Codes 0x02 to 0x06 mean the proxy could not reach the destination, so they become
            // redirection exceptions that carry the destination. Codes 0x07, 0x08 and unknown
            // codes become plain Socks5Exceptions.
            switch (connectReply[1]) {
            case 0x02:
                throw new Socks5RedirectionException(getDestinationHost(), getDestinationPort(), Socks5Exception.RULESET_PROHIBITS);

            case 0x03:
                throw new Socks5RedirectionException(getDestinationHost(), getDestinationPort(), Socks5Exception.NETWORK_UNREACHABLE);

            case 0x04:
                throw new Socks5RedirectionException(getDestinationHost(), getDestinationPort(), Socks5Exception.HOST_UNREACHABLE);

            case 0x05:
                throw new Socks5RedirectionException(getDestinationHost(), getDestinationPort(), Socks5Exception.CONNECTION_REFUSED);

            case 0x06:
                throw new Socks5RedirectionException(getDestinationHost(), getDestinationPort(), Socks5Exception.TTL_EXPIRED);

            case 0x07:
                throw new Socks5Exception(Socks5Exception.UNSUPPORTED_COMMAND);

            case 0x08:
                throw new Socks5Exception(Socks5Exception.UNSUPPORTED_ADDRESS_TYPE);

            default:
                throw new Socks5Exception(Socks5Exception.GENERAL_SERVER_FAILURE);
            }
        }

        byte[] boundAddress = null;

        // Only IPv4 (0x01) and domain (0x03) bound addresses are parsed. Anything else, including
        // IPv6, throws UNSUPPORTED_ADDRESS_TYPE.
        switch (connectReply[3]) {
        case 0x01:
            boundAddress = new byte[4];
            if (impl.getInputStream().readNBytes(boundAddress, 0, boundAddress.length) < boundAddress.length) {
                throw new Socks5Exception(Socks5Exception.PREMATURE_EOF);
            }

            boundHostName = "";
            for (int i = 0; i < boundAddress.length; i++) {
                boundHostName += String.valueOf(boundAddress[i] & 0xFF) + ((i < (boundAddress.length - 1)) ? "." : "");
            }

            break;

        case 0x03:
            // A single read() returns the length as an unsigned value from 0 to 255, or -1 at end
            // of stream.
            int hostLength = impl.getInputStream().read();
            if (hostLength == -1) {
                throw new Socks5Exception(Socks5Exception.PREMATURE_EOF);
            }

            boundAddress = new byte[hostLength];
            if (impl.getInputStream().readNBytes(boundAddress, 0, boundAddress.length) < boundAddress.length) {
                throw new Socks5Exception(Socks5Exception.PREMATURE_EOF);
            }

            boundHostName = new String(boundAddress);
            break;

        default:
            throw new Socks5Exception(Socks5Exception.UNSUPPORTED_ADDRESS_TYPE);
        }

        byte[] portNumber = new byte[2];
        if (impl.getInputStream().readNBytes(portNumber, 0, portNumber.length) < portNumber.length) {
            throw new Socks5Exception(Socks5Exception.PREMATURE_EOF);
        }

        // The bound port is read big-endian. For example, 0x1F 0x90 gives 31 × 256 + 144 = 8080.
        boundPort = ((portNumber[0] & 0xFF) << 8) + (portNumber[1] & 0xFF);

    }

}
