/*
 * Loading this class loads the native library "x", which backs silkToMP3.
 */
package com.seldetor.trace;

public class JNI {

    static {
        System.loadLibrary("x");
    }

    public static native int silkToMP3(String srcPath, String startTime);
}
