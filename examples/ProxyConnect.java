/*
 * Command-line client that reaches a destination through a SOCKS5 proxy, sends one HTTP HEAD
 * request and prints the first line of the response. The four arguments are read by position. With
 * fewer than four, an index exception escapes main, and a non-numeric port escapes as a
 * NumberFormatException. Proxy refusals are caught and reported, and any other I/O failure
 * propagates.
 */
import com.pelvaro.sdk.security.exceptions.Socks5Exception;
import com.pelvaro.sdk.security.exceptions.Socks5RedirectionException;
import com.pelvaro.sdk.security.socks.Socks5Socket;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Connects to a destination through a SOCKS5 proxy, sends an HTTP HEAD request and prints the first line of
 * the answer. Run against the built classes:
 * <code>java -cp target/classes examples/ProxyConnect.java PROXY_HOST PROXY_PORT DESTINATION_HOST DESTINATION_PORT</code>
 */
public class ProxyConnect {

    public static void main(String[] args) throws Exception {
        String destinationHost = args[2];
        int destinationPort = Integer.parseInt(args[3]);

        // The constructor performs the proxy handshake before returning, so a refusal surfaces
        // here as a Socks5Exception, and the resource block closes the socket on every path.
        try (Socks5Socket socket = new Socks5Socket(args[0], Integer.parseInt(args[1]), destinationHost, destinationPort)) {
            System.out.println("Bound address: " + socket.getBoundHostName() + " port " + socket.getBoundPort());

            OutputStream out = socket.getOutputStream();
            // The blank line after the Host header ends the request, and the Host value repeats
            // the destination port, e.g. "example.org:1080".
            out.write(("HEAD / HTTP/1.0\r\nHost: " + destinationHost + ":" + destinationPort + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();

            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            System.out.println(in.readLine());
        } catch (Socks5Exception ex) {
            System.out.println("Refused: " + ex.getMessage() + " (error " + ex.getError() + ")");
            // Only the redirection subtype carries a destination, so the extra line is printed
            // just for it.
            if (ex instanceof Socks5RedirectionException redirection) {
                System.out.println("Destination: " + redirection.getDestinationHost() + " port " + redirection.getDestinationPort());
            }
        }
    }
}
