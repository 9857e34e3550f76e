/*
 * Checks user input against fixed patterns and returns booleans, except validateHost, which throws
 * IllegalArgumentException on bad input.
 */
package com.galsario.streamer.utils;

import android.util.Patterns;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Validation methods for user inputs such as names, passwords, e-mail addresses and hosts.
 */
public class InputValidator2 {

    /**
     * 8 to 20 characters with at least one digit and one letter: "abc12345" passes, "abcdefgh"
     * fails.
     */
    public static final Pattern PASSWORD_PATTERN = Pattern.compile("^(?=.*\\d)(?=.*[a-zA-Z]).{8,20}$");
    /**
     * 1 to 64 characters, none of them < > , ; : " * + = | ? or backslash.
     */
    public static final Pattern NAME_PATTERN = Pattern.compile("^[^<>,;:\"*+=|?\\\\]{1,64}+$");

    public static boolean isValidName(String name) {
        Matcher matcher = NAME_PATTERN.matcher(name);

        return matcher.matches();
    }

    public static boolean isValidPassword(String password) {
        Matcher matcher = PASSWORD_PATTERN.matcher(password);

        return matcher.matches();
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Throws IllegalArgumentException unless the text is a host name or address.
     */
    public static void validateHost(String host) {
        if (host == null || host.isEmpty()) {
            throw new IllegalArgumentException("empty host");
        }
        try {
            // An IPv6 literal is compared in brackets because the URI constructor adds them: "::1"
            // is expected back as "[::1]". A name the URI cannot take as a server host comes back
            // as a different or null host and is rejected.
            String expected = host.indexOf(':') >= 0 && host.charAt(0) != '[' ? "[" + host + "]" : host;
            if (!expected.equals(new URI("http", null, host, -1, null, null, null).getHost())) {
                throw new IllegalArgumentException("invalid host: " + host);
            }
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("invalid host: " + host, e);
        }
    }
}
