/*
 * Exercises Socks5Socket against a scripted peer on a loopback port that plays the proxy. Each
 * test builds a script of byte counts to read and replies to write and lets the socket talk to it.
 * It then checks the bytes the peer recorded, the bound address parsed from the reply, or the
 * Socks5Exception raised. The proxy and refusal helpers build the common scripts, and the assert
 * helpers do the checking.
 */
package com.pelvaro.sdk.security.socks;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelvaro.sdk.security.exceptions.Socks5Exception;
import com.pelvaro.sdk.security.exceptions.Socks5RedirectionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class Socks5SocketTest {

    private static final String LOOPBACK = "127.0.0.1";

    /**
     * The greeting the socket is expected to send first; its length also tells the peer how many
     * bytes to read before replying.
     */
    private static final byte[] GREETING = {0x05, 0x02, 0x00, 0x00};

    /** CONNECT to example.org port 1080 (0x04 0x38), the host sent as a length-prefixed name. */
    private static final byte[] REQUEST = concat(new byte[]{0x05, 0x01, 0x00, 0x03, 11}, ascii("example.org"), new byte[]{0x04, 0x38});

    /**
     * The reply every successful script gives after reading the greeting.
     */
    private static final byte[] NO_AUTHENTICATION = {0x05, 0x00};

    /** Success, bound to 10.1.2.3 port 8080. */
    private static final byte[] SUCCEEDED = {0x05, 0x00, 0x00, 0x01, 10, 1, 2, 3, 0x1F, (byte) 0x90};

    /**
     * An empty reply: the peer reads its bytes and then closes without answering, which the socket
     * sees as end of stream.
     */
    private static final byte[] NOTHING = {};

    /**
     * Plays the proxy's side of one connection on loopback: for each step it reads exactly that many
     * bytes, records them and writes the step's reply; then it closes the connection.
     */
    private static final class ScriptedPeer implements AutoCloseable {

        /**
         * Created in a field initializer, so it is already listening on an ephemeral port before
         * the constructor body starts the thread and the test connects; a backlog of 1 suits the
         * single connection accepted.
         */
        private final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(LOOPBACK));

        private final ByteArrayOutputStream received = new ByteArrayOutputStream();

        private final Thread thread;

        /** @param steps pairs of a byte count to read and a byte[] reply to write. */
        ScriptedPeer(Object... steps) throws IOException {
            // Accepts exactly one connection. readNBytes waits until the count arrives or the
            // stream ends, so a client that sends too few bytes shows up as a short record rather
            // than an error. When the steps run out or an IOException occurs, the accepted socket
            // closes, and the client sees end of stream.
            thread = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    for (int i = 0; i < steps.length; i += 2) {
                        received.write(socket.getInputStream().readNBytes((Integer) steps[i]));
                        socket.getOutputStream().write((byte[]) steps[i + 1]);
                        socket.getOutputStream().flush();
                    }
                } catch (IOException ex) {
                    // The test sees the missing bytes in received().
                }
            });
            thread.start();
        }

        int port() {
            return server.getLocalPort();
        }

        /** Waits for the script to end and returns every byte the client sent. */
        byte[] received() throws InterruptedException {
            // The 5000 ms cap keeps a stuck script from hanging the test; after a timeout the
            // bytes recorded so far are returned.
            thread.join(5000);
            return received.toByteArray();
        }

        @Override
        public void close() throws IOException {
            server.close();
        }
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    /** Sends "ping", expects "pong" back, and checks the peer saw the given handshake bytes then "ping". */
    private static void assertPassesData(ScriptedPeer peer, Socket socket, byte[]... handshake) throws Exception {
        // The expected record is the handshake bytes in order followed by "ping", so an empty
        // handshake means the socket must have sent nothing of its own.
        try (socket) {
            socket.getOutputStream().write(ascii("ping"));
            assertArrayEquals(ascii("pong"), socket.getInputStream().readNBytes(4));
        }
        assertArrayEquals(concat(concat(handshake), ascii("ping")), peer.received());
    }

    private static void assertProxied(ScriptedPeer peer, Socket socket) throws Exception {
        assertPassesData(peer, socket, GREETING, REQUEST);
    }

    private static ScriptedPeer proxy() throws IOException {
        // Script for a successful proxy: accept the greeting, answer the request with SUCCEEDED,
        // then trade four bytes of data for "pong".
        return new ScriptedPeer(GREETING.length, NO_AUTHENTICATION, REQUEST.length, SUCCEEDED, 4, ascii("pong"));
    }

    @Test
    void connectsThroughProxyByNameAndPassesData() throws Exception {
        try (ScriptedPeer peer = proxy()) {
            assertProxied(peer, new Socks5Socket(LOOPBACK, peer.port(), "example.org", 1080));
        }
    }

    @Test
    void connectsThroughProxyByInetAddress() throws Exception {
        try (ScriptedPeer peer = proxy()) {
            assertProxied(peer, new Socks5Socket(InetAddress.getByName(LOOPBACK), peer.port(), "example.org", 1080));
        }
    }

    @Test
    void handshakesOverAnOpenSocket() throws Exception {
        try (ScriptedPeer peer = proxy()) {
            // Here the handshake runs over an already connected plain socket.
            assertProxied(peer, new Socks5Socket(new Socket(LOOPBACK, peer.port()), "example.org", 1080));
        }
    }

    @Test
    void wrapsThenConnectsLater() throws Exception {
        try (ScriptedPeer peer = proxy()) {
            // Wrapping alone sends nothing; the handshake starts at connect, and the peer still
            // records greeting then request.
            Socks5Socket socket = new Socks5Socket(new Socket(LOOPBACK, peer.port()));
            socket.connect("example.org", 1080);
            assertProxied(peer, socket);
        }
    }

    @Test
    void directConstructorSendsNoHandshake() throws Exception {
        // The two-argument constructor acts as a plain connection: the script has no handshake
        // steps and the peer must see only "ping".
        try (ScriptedPeer peer = new ScriptedPeer(4, ascii("pong"))) {
            assertPassesData(peer, new Socks5Socket(LOOPBACK, peer.port()));
        }
    }

    @Test
    void handsOnTheBoundAddress() throws Exception {
        // No data steps here, so the peer closes after the reply and only the parsed bound address
        // is checked; 0x1F 0x90 is 8080.
        try (ScriptedPeer peer = new ScriptedPeer(GREETING.length, NO_AUTHENTICATION, REQUEST.length, SUCCEEDED);
                Socks5Socket socket = new Socks5Socket(LOOPBACK, peer.port(), "example.org", 1080)) {
            assertEquals("10.1.2.3", socket.getBoundHostName());
            assertEquals(8080, socket.getBoundPort());
        }
        // A reply naming the bound host by a 14-byte name instead of four address bytes; 0x00 0x50
        // gives port 80.
        byte[] domainReply = concat(new byte[]{0x05, 0x00, 0x00, 0x03, 14}, ascii("proxy.internal"), new byte[]{0x00, 0x50});
        try (ScriptedPeer peer = new ScriptedPeer(GREETING.length, NO_AUTHENTICATION, REQUEST.length, domainReply);
                Socks5Socket socket = new Socks5Socket(LOOPBACK, peer.port(), "example.org", 1080)) {
            assertEquals("proxy.internal", socket.getBoundHostName());
            assertEquals(80, socket.getBoundPort());
        }
    }

    /** Runs the handshake against a peer that answers the greeting, then the request, with the given replies. */
    private static Socks5Exception refusal(byte[]... replies) throws IOException {
        // Steps come in pairs: the first reply answers a greeting-sized read and every later one a
        // request-sized read, so refusal(a, b) scripts 4 bytes then a, and REQUEST.length bytes
        // then b.
        Object[] steps = new Object[replies.length * 2];
        for (int i = 0; i < replies.length; i++) {
            steps[2 * i] = i == 0 ? GREETING.length : REQUEST.length;
            steps[2 * i + 1] = replies[i];
        }
        try (ScriptedPeer peer = new ScriptedPeer(steps)) {
            return assertThrows(Socks5Exception.class, () -> new Socks5Socket(LOOPBACK, peer.port(), "example.org", 1080));
        }
    }

    private static void assertRedirection(int error, Socks5Exception exception) {
        // A redirection must carry the code and also the host and port the test asked for.
        Socks5RedirectionException redirection = assertInstanceOf(Socks5RedirectionException.class, exception);
        assertEquals(error, redirection.getError());
        assertEquals("example.org", redirection.getDestinationHost());
        assertEquals(1080, redirection.getDestinationPort());
    }

    private static void assertPlain(int error, Socks5Exception exception) {
        assertFalse(exception instanceof Socks5RedirectionException);
        assertEquals(error, exception.getError());
    }

    @Test
    void proxyRefusalsGiveTheirErrorCodes() throws Exception {
        // A 0xFF reply to the greeting and a request reply whose first byte is 0x04 both count as
        // the proxy being unable to comply.
        assertPlain(Socks5Exception.PROXY_UNABLE_TO_COMPLY, refusal(new byte[]{0x05, (byte) 0xFF}));
        assertPlain(Socks5Exception.PROXY_UNABLE_TO_COMPLY, refusal(NO_AUTHENTICATION, new byte[]{0x04, 0x00, 0x00, 0x01}));
        // Status bytes 0x02 through 0x06 come back as redirections whose error equals the status
        // byte itself; 0x07 to 0x09 map to plain errors.
        for (int code = 0x02; code <= 0x06; code++) {
            assertRedirection(code, refusal(NO_AUTHENTICATION, new byte[]{0x05, (byte) code, 0x00, 0x01}));
        }
        assertPlain(Socks5Exception.UNSUPPORTED_COMMAND, refusal(NO_AUTHENTICATION, new byte[]{0x05, 0x07, 0x00, 0x01}));
        assertPlain(Socks5Exception.UNSUPPORTED_ADDRESS_TYPE, refusal(NO_AUTHENTICATION, new byte[]{0x05, 0x08, 0x00, 0x01}));
        assertPlain(Socks5Exception.GENERAL_SERVER_FAILURE, refusal(NO_AUTHENTICATION, new byte[]{0x05, 0x09, 0x00, 0x01}));
        // Even with a zero status, a fourth byte of 0x04 is rejected as an unsupported address
        // type.
        assertPlain(Socks5Exception.UNSUPPORTED_ADDRESS_TYPE, refusal(NO_AUTHENTICATION, new byte[]{0x05, 0x00, 0x00, 0x04}));
        assertEquals("SOCKS5 connection failed: 5", refusal(NO_AUTHENTICATION, new byte[]{0x05, 0x05, 0x00, 0x01}).getMessage());
    }

    @Test
    void streamEndingBeforeAReplyIsReported() throws Exception {
        // A peer that closes before answering the greeting yields a redirection with
        // RULESET_PROHIBITS, and one that closes before answering the request yields a redirection
        // with PREMATURE_EOF.
        assertRedirection(Socks5Exception.RULESET_PROHIBITS, refusal(NOTHING));
        assertRedirection(Socks5Exception.PREMATURE_EOF, refusal(NO_AUTHENTICATION, NOTHING));
        // Success replies cut off after the address type, after the name length, before the name
        // bytes, or before the port give a plain PREMATURE_EOF instead.
        assertPlain(Socks5Exception.PREMATURE_EOF, refusal(NO_AUTHENTICATION, new byte[]{0x05, 0x00, 0x00, 0x01}));
        assertPlain(Socks5Exception.PREMATURE_EOF, refusal(NO_AUTHENTICATION, new byte[]{0x05, 0x00, 0x00, 0x03}));
        assertPlain(Socks5Exception.PREMATURE_EOF, refusal(NO_AUTHENTICATION, new byte[]{0x05, 0x00, 0x00, 0x03, 4}));
        assertPlain(Socks5Exception.PREMATURE_EOF, refusal(NO_AUTHENTICATION, new byte[]{0x05, 0x00, 0x00, 0x01, 10, 1, 2, 3}));
    }
}
