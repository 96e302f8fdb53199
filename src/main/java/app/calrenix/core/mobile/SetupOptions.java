/*
 * Holds setup settings in a native object and reaches every property through native getters and
 * setters, keeping only the object's reference number in Java. The public constructor allocates a
 * new native object, while the package-private one wraps a number the native side already has;
 * both register that number with Seq. equals, hashCode and toString read all eight properties live
 * on each call, so their results follow any later setter call.
 */
package app.calrenix.core.mobile;

import go.Seq;

public final class SetupOptions implements Seq.Proxy {
            static { Mobile.touch(); }

            /**
             * Reference number of the native object; it is set once in a constructor and is the
             * only state held on the Java side.
             */
            public final int refnum;

            /**
             * Wraps a native object that already has this number; trackGoRef ties the number to
             * this proxy.
             */
            SetupOptions(int refnum) {
                this.refnum = refnum;
                Seq.trackGoRef(refnum, this);
            }

            /**
             * Adds a Seq reference for this number and returns the same number unchanged.
             */
            @Override public final int incRefnum() {
                Seq.incGoRef(refnum, this);
                return refnum;
            }

            /**
             * Allocates a new native object through __New and tracks the number it returns.
             */
            public SetupOptions() {
                this.refnum = __New();
                Seq.trackGoRef(refnum, this);
            }

            static private native int __New();

            /**
             * Equality is by property value, not by refnum: the eight properties are compared in
             * order and the first mismatch returns false. Strings compare null-safely, so two null
             * base paths count as equal, and two proxies with different refnums but the same eight
             * values are equal.
             */
            @Override public boolean equals(Object o) {
                if (o == null || !(o instanceof SetupOptions)) {
                    return false;
                }
                SetupOptions that = (SetupOptions)o;
                boolean eq = true;
                String thisBasePath =    this.getBasePath();
                String thatBasePath =    that.getBasePath();
                eq = thisBasePath == null ? thatBasePath == null : thisBasePath.equals(thatBasePath);
                if (!eq) { return false; }
                String thisWorkingDir =    this.getWorkingDir();
                String thatWorkingDir =    that.getWorkingDir();
                eq = thisWorkingDir == null ? thatWorkingDir == null : thisWorkingDir.equals(thatWorkingDir);
                if (!eq) { return false; }
                String thisTempDir =    this.getTempDir();
                String thatTempDir =    that.getTempDir();
                eq = thisTempDir == null ? thatTempDir == null : thisTempDir.equals(thatTempDir);
                if (!eq) { return false; }
                String thisListen =    this.getListen();
                String thatListen =    that.getListen();
                eq = thisListen == null ? thatListen == null : thisListen.equals(thatListen);
                if (!eq) { return false; }
                String thisSecret =    this.getSecret();
                String thatSecret =    that.getSecret();
                eq = thisSecret == null ? thatSecret == null : thisSecret.equals(thatSecret);
                if (!eq) { return false; }
                boolean thisDebug =    this.getDebug();
                boolean thatDebug =    that.getDebug();
                eq = thisDebug == thatDebug;
                if (!eq) { return false; }
                long thisMode =    this.getMode();
                long thatMode =    that.getMode();
                eq = thisMode == thatMode;
                if (!eq) { return false; }
                boolean thisFixAndroidStack =    this.getFixAndroidStack();
                boolean thatFixAndroidStack =    that.getFixAndroidStack();
                eq = thisFixAndroidStack == thatFixAndroidStack;
                if (!eq) { return false; }
                return true;
            }

            /**
             * Hashes the same eight values that equals compares, so equal objects hash alike; the
             * booleans and the long are boxed, and a null string counts as zero.
             */
            @Override public int hashCode() {
                return java.util.Arrays.hashCode(new Object[] {this.getBasePath(),
                                            this.getWorkingDir(),
                                            this.getTempDir(),
                                            this.getListen(),
                                            this.getSecret(),
                                            this.getDebug(),
                                            this.getMode(),
                                            this.getFixAndroidStack() });
            }

            /**
             * Output looks like SetupOptions{BasePath:null,...,FixAndroidStack:false,}. Every
             * entry, the last included, ends with a comma, and null strings print as null.
             */
            @Override public String toString() {
                StringBuilder b = new StringBuilder();
                b.append("SetupOptions").append("{");
                b.append("BasePath:").append(this.getBasePath()).append(",");
            b.append("WorkingDir:").append(this.getWorkingDir()).append(",");
            b.append("TempDir:").append(this.getTempDir()).append(",");
            b.append("Listen:").append(this.getListen()).append(",");
            b.append("Secret:").append(this.getSecret()).append(",");
            b.append("Debug:").append(this.getDebug()).append(",");
            b.append("Mode:").append(this.getMode()).append(",");
            b.append("FixAndroidStack:").append(this.getFixAndroidStack()).append(",");
                return b.append("}").toString();
            }

            /**
             * Each getter and setter below reads or writes the native object directly; nothing is
             * cached on the Java side.
             */
            public final native String getBasePath();
            public final native void setBasePath(String v);

            public final native String getWorkingDir();
            public final native void setWorkingDir(String v);

            public final native String getTempDir();
            public final native void setTempDir(String v);

            public final native String getListen();
            public final native void setListen(String v);

            public final native String getSecret();
            public final native void setSecret(String v);

            public final native boolean getDebug();
            public final native void setDebug(boolean v);

            public final native long getMode();
            public final native void setMode(long v);

            public final native boolean getFixAndroidStack();
            public final native void setFixAndroidStack(boolean v);

        }
