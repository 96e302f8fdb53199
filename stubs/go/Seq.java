// Stand-in for gomobile's Java runtime (go.Seq), which no registry serves: it loads the stand-in
// native core (libgojni, built from stubs/gojni.c) and ties native records to their Java proxies.
package go;

import java.lang.ref.Cleaner;

public class Seq {

    private static final Cleaner CLEANER = Cleaner.create();

    static {
        System.loadLibrary("gojni");
    }

    private Seq() {}

    /**
     * Empty on purpose: calling it only forces the library to load.
     */
    public static void touch() {}

    /**
     * A Java object that stands for a native record named by its refnum.
     */
    public interface Proxy {
        int incRefnum();
    }

    /**
     * The proxy holds its record until the proxy is collected.
     */
    public static void trackGoRef(int refnum, Proxy proxy) {
        CLEANER.register(proxy, () -> decGoRef(refnum));
    }

    /**
     * Raises the record's count, so that it outlives its proxy.
     */
    public static native void incGoRef(int refnum, Proxy proxy);

    private static native void decGoRef(int refnum);
}
