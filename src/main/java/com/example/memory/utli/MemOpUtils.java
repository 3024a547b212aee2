/*
 * Java entry points for native malloc and free in the MemFillTool library, which is loaded when
 * the class initializes.
 */
package com.example.memory.utli;

public class MemOpUtils {

    static {
        System.loadLibrary("MemFillTool");
    }
    public static native int malloc(int size);

    public static native int free();

}
