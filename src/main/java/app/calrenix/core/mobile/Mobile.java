/*
 * Static native entry points that set up, start, pause, wake, test and stop a native core, plus
 * calls to close a handle and exchange gRPC keys. The class has no instances and loads its native
 * side once, in the static block.
 */
package app.calrenix.core.mobile;

import app.calrenix.core.libbox.Libbox;
import app.calrenix.core.libbox.PlatformInterface;

import go.Seq;

public abstract class Mobile {

    private Mobile() {}

    /**
     * The body is empty, so a call does nothing but force this class's static block to run.
     */
    public static void touch() {}

    private static native void _init();

    public static native void wake();

    public static native void pause();

    public static native void setup(SetupOptions options, PlatformInterface platform) throws Exception;

    public static native void start(String configContent, String eventJson) throws Exception;

    public static native String test();

    public static native void stop() throws Exception;

    public static native void close(long commandHandle);

    public static native byte[] getServerPublicKey();

    public static native void addGrpcClientPublicKey(byte[] b) throws Exception;


    static {
        Seq.touch();
        // touch() forces the static initialization of Libbox
        Libbox.touch();
        _init();
    }
}
