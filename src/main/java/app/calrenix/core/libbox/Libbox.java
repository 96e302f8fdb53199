/*
 * Holds no state. Loading the class first loads the native library through Seq, then runs the
 * native _init, and touch lets callers force that loading at a chosen moment.
 */
package app.calrenix.core.libbox;

import go.Seq;

/**
 * Static entry points of the core's second binding package; there are no instances.
 */
public abstract class Libbox {

    private Libbox() {}

    /**
     * Empty on purpose: calling it only forces this class's static initializer below to run.
     */
    public static void touch() {}

    private static native void _init();


    static {
        // Seq is initialized before _init so the native library is loaded when native code is
        // first entered.
        Seq.touch();
        _init();
    }
}
