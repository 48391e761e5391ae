package com.velrezo.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class Strings {

    /** The URL-decoded (UTF-8) text, as image URLs are handed to Ion. */
    public static String urlDecode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every JVM supports UTF-8, so this branch is not reached in practice.
            return text;
        }
    }
}
