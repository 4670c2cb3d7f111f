/*
 * Resource lookup passes straight on to the class's own.
 */
package com.me4android.me4android;

import java.io.InputStream;

/**
 * Stand-in for the port library's resource lookup, which no registry serves: it hands on to the
 * class's own resource lookup.
 */
public final class Me4Android {

    private Me4Android() {
    }

    public static InputStream getResourceAsStream(Class type, String path) {
        return type.getResourceAsStream(path);
    }
}
