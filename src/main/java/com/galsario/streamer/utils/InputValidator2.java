package com.galsario.streamer.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Validation methods for user inputs such as names and passwords.
 */
public class InputValidator2 {

    public static final Pattern PASSWORD_PATTERN = Pattern.compile("^(?=.*\\d)(?=.*[a-zA-Z]).{8,20}$");
    public static final Pattern NAME_PATTERN = Pattern.compile("^[^<>,;:\"*+=|?\\\\]{1,64}+$");

    public static boolean isValidName(String name) {
        Matcher matcher = NAME_PATTERN.matcher(name);

        return matcher.matches();
    }

    public static boolean isValidPassword(String password) {
        Matcher matcher = PASSWORD_PATTERN.matcher(password);

        return matcher.matches();
    }
}
