/*
 * Declares the native engine's entry points as static methods, so callers need no instance. The
 * static initializer loads the RFJNI library when the class is first used, and every call below
 * depends on it.
 */
package com.FenviRen;

/**
 * The JNI boundary: the native engine's entry points that the Java side calls.
 */
public class RFJNI {
    static {
        System.loadLibrary("RFJNI");
    }

    public static native void Init();
    public static native void Clean();
    public static native void MessageLoop();
    public static native void onResize();
    public static native void onKeyboard(int iHeight);
    public static native void onScan(String sText);
    public static native void onKeyDown(int iIndex, int iCode);
    public static native void onKeyUp(int iIndex, int iCode);
    public static native void onChar(int iIndex, char iChar);
    /**
     * This is the only entry point that returns a result to the Java side.
     */
    public static native boolean onTouch(int iIndex, float iX, float iY, int iAction);
    public static native void onTimer(int iIndex, int iEvent);
}
