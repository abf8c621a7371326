package com.pelvaro.sdk.security.exceptions;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Carries an int error code and, optionally, a wrapped throwable. Its message text comes from the
 * "ssl_strings" resource bundle rather than from the constructor.
 */
public class Socks5Exception extends IOException {

    /**
     * Resource bundle name constant for error messages to be resolved from.
     */
    protected static final String LOCALIZED_STRINGS = "ssl_strings";

    private static final String CAUSE_PREFIX = "Caused by: ";

    /**
     * This is kept apart from the standard cause chain, so the printStackTrace overrides print it
     * by hand.
     */
    private Throwable wrappedException = null;

    /**
     * SOCKS Unknown error identifier.
     */
    public static final int UNKNOWN_ERROR = 0;

    /**
     * SOCKS General server failure identifier.
     */
    public static final int GENERAL_SERVER_FAILURE = 1;

    /**
     * SOCKS server ruleset prohibits connection identifier.
     */
    public static final int RULESET_PROHIBITS = 2;

    /**
     * SOCKS network unreachable identifier.
     */
    public static final int NETWORK_UNREACHABLE = 3;

    /**
     * SOCKS host unreachable identifier.
     */
    public static final int HOST_UNREACHABLE = 4;

    /**
     * SOCKS connection refused identifier.
     */
    public static final int CONNECTION_REFUSED = 5;

    /**
     * SOCKS TTL expired identifier.
     */
    public static final int TTL_EXPIRED = 6;

    /**
     * SOCKS Command not supported identifier.
     */
    public static final int UNSUPPORTED_COMMAND = 7;

    /**
     * SOCKS Unsupported address type identifier.
     */
    public static final int UNSUPPORTED_ADDRESS_TYPE = 8;

    /**
     * Bad SOCKS socket supplied identifier.
     */
    public static final int BAD_SOCKET_SUPPLIED = 9;

    /**
     * SOCKS proxy unable to comply to connection identifier.
     */
    public static final int PROXY_UNABLE_TO_COMPLY = 10;

    public static final int PREMATURE_EOF = 11;

    /**
     * Storage for the error identifier value.
     */
    private int error;

    /**
     * Set the wrapped exception causing this exception.
     * 
     * @param wrappedException the wrapped exception.
     */
    public void setWrappedException(Throwable wrappedException) {
        this.wrappedException = wrappedException;
    }

    /**
     * Get a string containing the message code for this exception.
     * 
     * @return the message code identifier.
     */
    public String getErrorMessageCode() {
        // This is the same key for every error value. The error number or wrapped message reaches
        // the text only through the inserts.
        return "socks5Exception.failed";
    }

    /**
     * Get the array of message inserts for this exception. Each object in the
     * array is passed to {@link java.text.MessageFormat} to resolve the error
     * message.
     * 
     * @return array of objects to use as inserts/parameters when building the
     *         error message.
     */
    public Object[] getErrorMessageInserts() {
        // With no wrapped exception the numeric error code fills {0}. Once one is set, its
        // localized message replaces the code in the text.
        if (wrappedException == null) {
            return new Object[]{error};
        } else {
            return new Object[]{wrappedException.getLocalizedMessage()};
        }
    }

    /**
     * Return the localised error message optionally inserting the data parts of
     * the message.
     * 
     * @param locale the locale to return the localised message for.
     * @return the error message.
     */
    public String getLocalizedMessage(Locale locale) {
        String errorMessage = null;
        try {
            ResourceBundle resourceBundle = ResourceBundle.getBundle(LOCALIZED_STRINGS, locale);
            try {
                // A missing bundle or key throws MissingResourceException, and these two nested
                // catches turn that into a fallback message instead.
                errorMessage = MessageFormat.format(resourceBundle.getString(getErrorMessageCode()), getErrorMessageInserts());
            } catch (MissingResourceException ex) {
                // If "internal.noLocalisedMessage" is also missing, this throws again. The outer
                // catch then produces the hard-coded English text.
                errorMessage = MessageFormat.format(resourceBundle.getString("internal.noLocalisedMessage"), getErrorMessageCode());
            }
        } catch (MissingResourceException ex) {
            errorMessage = "Could not load localized error message for \"" + getErrorMessageCode() + "\""; //$NON-NLS-1$ //$NON-NLS-2$
        }

        return errorMessage;
    }

    @Override
    public String toString() {
        // This returns only the localized text, with no class name, unlike the default
        // Throwable.toString.
        return getLocalizedMessage();
    }

    @Override
    public String getLocalizedMessage() {
        return this.getLocalizedMessage(Locale.getDefault());
    }

    @Override
    public String getMessage() {
        return getLocalizedMessage();
    }

    @Override
    public void printStackTrace() {
        // The wrapped exception is printed after this trace under a "Caused by: " line. The cause
        // is never set through initCause, so super would not print it. The stream variant of super
        // is called directly, as the inherited no-argument one would call the override below.
        super.printStackTrace(System.err);
        if (wrappedException != null) {
            System.err.print(CAUSE_PREFIX);
            wrappedException.printStackTrace();
        }
    }

    @Override
    public void printStackTrace(PrintStream s) {
        super.printStackTrace(s);
        if (wrappedException != null) {
            s.print(CAUSE_PREFIX);
            wrappedException.printStackTrace(s);
        }
    }

    @Override
    public void printStackTrace(PrintWriter s) {
        super.printStackTrace(s);
        if (wrappedException != null) {
            s.print(CAUSE_PREFIX);
            wrappedException.printStackTrace(s);
        }
    }

    /**
     * Returns the error value for this exception.
     * 
     * @return an int, the error.
     */
    public int getError() {
        return error;
    }

    /**
     * Create a new <code>Socks5Exception</code> for the given error value.
     * 
     * @param error an int representing the error.
     */
    public Socks5Exception(int error) {
        super();
        this.error = error;
    }

}
