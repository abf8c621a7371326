/*
 * Unit tests pinning down how Socks5Exception turns its error code, a wrapped cause, or a message
 * key into text.
 */
package com.pelvaro.sdk.security.exceptions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class Socks5ExceptionTest {

    @Test
    void messageCarriesTheErrorCode() {
        Socks5Exception exception = new Socks5Exception(Socks5Exception.CONNECTION_REFUSED);
        // toString returns the bare message with no class name, and the German locale yields the
        // same English text.
        assertEquals("SOCKS5 connection failed: 5", exception.getMessage());
        assertEquals("SOCKS5 connection failed: 5", exception.toString());
        assertEquals("SOCKS5 connection failed: 5", exception.getLocalizedMessage(Locale.GERMAN));
    }

    @Test
    void wrappedExceptionReplacesTheCodeAndIsPrinted() {
        Socks5Exception exception = new Socks5Exception(Socks5Exception.GENERAL_SERVER_FAILURE);
        exception.setWrappedException(new IOException("proxy closed the stream"));
        // Once a wrapped exception is set, its message replaces the numeric code in the text, and
        // the stack trace prints it as the cause.
        assertEquals("SOCKS5 connection failed: proxy closed the stream", exception.getMessage());

        StringWriter trace = new StringWriter();
        exception.printStackTrace(new PrintWriter(trace));
        assertTrue(trace.toString().contains("Caused by: java.io.IOException: proxy closed the stream"), trace.toString());
    }

    @Test
    void missingMessageCodeFallsBack() {
        // The anonymous subclass points the lookup at a key with no text, so getMessage falls back
        // to a sentence quoting that key.
        Socks5Exception exception = new Socks5Exception(Socks5Exception.UNKNOWN_ERROR) {
            @Override
            public String getErrorMessageCode() {
                return "socks5Exception.unknownKey";
            }
        };
        assertEquals("No localized message found for \"socks5Exception.unknownKey\"", exception.getMessage());
    }
}
