/*
 * Records one subroutine found during bytecode analysis: its start offset, the positions that call
 * it, and the indices of the local variables it or its callees touch. Callers and accesses only
 * grow; nothing is ever removed. toString builds text from fixed pieces that are stored encrypted.
 * On first use, each piece is resolved through a cached call site bound to decrypt. initStrings,
 * run during class initialization, fills encryptedStrings, so decrypt can rely on its table being
 * set.
 */
package javassist.bytecode.analysis;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Tracks subroutine access.
 */
public class Subroutine {
    /**
     * Caller positions in the order they were added; a list, so the same caller added twice
     * appears twice in toString.
     */
    private List<Integer> callers;
    /**
     * Accessed local variable indices; a set, so repeated access(5) calls leave a single 5.
     */
    private Set<Integer> access;
    private int start;

    /**
     * Plain text per string index, null until decrypt first fills that slot and reused on every
     * later call.
     */
    private static String[] decryptedCache = new String[2];

    /**
     * Base64 ciphertext per string index, assigned by initStrings during class initialization.
     */
    private static String[] encryptedStrings = new String[2];

    /**
     * Assigned in initStrings; decrypt's parameter of the same name shadows it, so decrypt derives
     * its key only from the argument it is passed.
     */
    private static long key;

    static {
        // Runs once when the class is initialized; any failure here makes class initialization
        // fail.
        initStrings();
    }

    /**
     * A subroutine.
     */
    public Subroutine(int start, int caller) {
        this.callers = new ArrayList<>();
        this.access = new HashSet<>();
        this.start = start;

        // The first caller is recorded at construction, so callers() is never empty for a
        // constructed subroutine.
        callers.add(caller);
    }

    /**
     * No duplicate check: a caller added again is stored again.
     */
    public void addCaller(int caller) {
        callers.add(caller);
    }

    public int start() {
        return start;
    }

    /**
     * Mark a local variable as being accessed by this subroutine
     * or one of it's callees.
     */
    public void access(int index) {
        // Callers use this to propagate accesses from callees, so an index may be added many
        // times; the set keeps one copy.
        access.add(index);
    }

    /**
     * Test if a local variable is accessed by this subroutine
     * or one of it's callees.
     */
    public boolean isAccessed(int index) {
        return access.contains(index);
    }

    /**
     * Returns the live set itself, so changes made through the result change this subroutine.
     */
    public Collection<Integer> accessed() {
        return access;
    }

    /**
     * Returns the live list, not a copy.
     */
    public Collection<Integer> callers() {
        return callers;
    }

    /**
     * Result is decrypted text for index 0, then the start offset, then decrypted text for index
     * 1, then the caller list's own toString, for example "[12, 40]".
     */
    @Override
    public String toString() {
        return linkedString0(0, 0xab55d021e395a8c4L ^ 2L) + this.start + linkedString1(1, -6100741276232734522L) + callers.toString();
    }

    // Bootstrap for the string call sites; binds them to the decrypting method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType mt) {
        try {
            // Looks up decrypt as a (int, long) → String handle and adapts it to the requested
            // type mt; Linkage.site later checks that the target type equals the type it asked
            // for.
            return new MutableCallSite(lookup.findStatic(Subroutine.class, "decrypt", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", Subroutine.class.getClassLoader())).asType(mt));
        } catch (Exception c) {
            throw new RuntimeException("javassist/bytecode/analysis/Subroutine:" + methodName + ":" + mt.toString(), c);
        }
    }

    // Decrypts the string with the given index once and caches it.
    @SuppressWarnings("unused")
    private static String decrypt(int stringNumber, long key) {
        try {
            // The key argument is XORed with 2 and then with a fixed constant; only the resulting
            // 64-bit value is used as key material below.
            key ^= 2;
            key ^= 0x1c7c74d17054b17eL;
            // Decryption runs only on a cache miss; a later call with the same index returns the
            // stored string and ignores its key argument.
            if (decryptedCache[stringNumber] == null) {
                Cipher cipher;
                SecretKeyFactory keyFactory;
                try {
                    // Both lookups are plain JCA calls; if either algorithm is unavailable, the
                    // call fails with a RuntimeException naming this class.
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    keyFactory = SecretKeyFactory.getInstance("DES");
                }
                catch (Exception e) {
                    throw new RuntimeException("javassist/bytecode/analysis/Subroutine");
                }
                // Splits the 64-bit value into eight bytes, most significant first; for example,
                // 0x0102030405060708 gives bytes 01 through 08.
                byte[] bytes = new byte[8];
                bytes[0] = (byte) (key >>> 56);
                bytes[1] = (byte) ((key << (1 * 8)) >>> 56);
                bytes[2] = (byte) ((key << (2 * 8)) >>> 56);
                bytes[3] = (byte) ((key << (3 * 8)) >>> 56);
                bytes[4] = (byte) ((key << (4 * 8)) >>> 56);
                bytes[5] = (byte) ((key << (5 * 8)) >>> 56);
                bytes[6] = (byte) ((key << (6 * 8)) >>> 56);
                bytes[7] = (byte) ((key << (7 * 8)) >>> 56);
                // DESKeySpec takes these eight bytes as the DES key.
                DESKeySpec dks = new DESKeySpec(bytes);
                SecretKey key2 = keyFactory.generateSecret(dks);
                // CBC mode needs an IV, and this one is eight zero bytes.
                IvParameterSpec ivps = new IvParameterSpec(new byte[8]);
                cipher.init(Cipher.DECRYPT_MODE, key2, ivps);
                // Base64-decodes the stored text, decrypts it and removes the PKCS5 padding, then
                // builds a String with the platform default charset.
                decryptedCache[stringNumber] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[stringNumber])));
            }
            return decryptedCache[stringNumber];
        } catch (Throwable e) {
            // Throws the original exception unchanged, including checked ones, instead of wrapping
            // it.
            throw rethrow(e);
        }
    }

    private static void initStrings() {
        try {
            // Sets the key field and builds a cipher the same way decrypt does, then assigns
            // encryptedStrings inside the loop.
            key = -6100741276232734524L;
            long keyBits = key ^ 0x1c7c74d17054b17eL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (keyBits >>> 56);
            bytes[1] = (byte) ((keyBits << (1 * 8)) >>> 56);
            bytes[2] = (byte) ((keyBits << (2 * 8)) >>> 56);
            bytes[3] = (byte) ((keyBits << (3 * 8)) >>> 56);
            bytes[4] = (byte) ((keyBits << (4 * 8)) >>> 56);
            bytes[5] = (byte) ((keyBits << (5 * 8)) >>> 56);
            bytes[6] = (byte) ((keyBits << (6 * 8)) >>> 56);
            bytes[7] = (byte) ((keyBits << (7 * 8)) >>> 56);
            DESKeySpec dks = new DESKeySpec(bytes);
            SecretKey key2 = keyFactory.generateSecret(dks);
            IvParameterSpec ivps = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, key2, ivps);
            // dummy loop
            int s = 0 | 1;
            for(int i = 0; i < s; i++) {
                switch(i) {
                    case 0:
                        encryptedStrings[0] = "2aR1mUUjKioDMZ6HWNSa+A==";
                        encryptedStrings[1] = "bmJu91i3RUnnp7io1H1A9Q==";
                        break;
                    case 1:
                        encryptedStrings[0] = "2aR1mUUjKipMRl4U/FBgcg==";
                        encryptedStrings[1] = "bmJu91i3RUmGpDA8Mp/IHA==";
                        break;
                    case 2:
                        encryptedStrings[0] = "iY5xPDVtfwMSvxZh6iGjXg==";
                        break;
                    case 4:
                        encryptedStrings[0] = "GgFqXfzGVe6Ps+lXHi/ORg==";
                        break;
                }
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Casting to the type variable T is unchecked, so any Throwable, checked or not, leaves here
     * undeclared. The RuntimeException return type exists only so callers can write throw
     * rethrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }

    private static String linkedString0(final int index, final long keyPart) {
        // Cell 0 caches the call site for this method; it is null until the first call links it.
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
            Object boot = null;
            LinkageError failure = null;
            try {
                // Calls the bootstrap with a lookup, a name string and the (int, long) → String
                // type, as a JVM bootstrap call would.
                boot = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1955778175", stringIntLongType());
            } catch (LinkageError e) {
                failure = e;
            }
            // Stores either the site or the linkage error; if another thread stored first, its
            // cell is used instead, so all threads see one outcome.
            cell = Linkage.keep(0, boot, failure);
        }
        try {
            // invokeExact needs the call shape to match the target type exactly: (int, long)
            // returning String. Linkage.site verified that type.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, keyPart);
        } catch (Throwable e) {
            // Rethrows whatever the target threw without wrapping it.
            throw Linkage.pass(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to bootstrap, shared by both linkedString methods.
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            Object boot = null;
            LinkageError failure = null;
            try {
                boot = MethodHandles.lookup().findStatic(Subroutine.class, "bootstrap", bootstrapType());
            } catch (ReflectiveOperationException e) {
                // Converts a reflective lookup failure into the matching LinkageError so it can be
                // cached and rethrown the way the JVM reports it.
                failure = Linkage.failure(e);
            } catch (LinkageError e) {
                failure = e;
            }
            cell = Linkage.keep(1, boot, failure);
        }
        // Throws the cached error on every call if the lookup failed, rather than retrying.
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        // Builds the bootstrap signature (Lookup, String, MethodType) → Object, which must match
        // bootstrap's declaration for findStatic to succeed.
        Class<?>[] stringBuilderParameters = new Class<?>[3];
        stringBuilderParameters[0] = MethodHandles.Lookup.class;
        stringBuilderParameters[1] = String.class;
        stringBuilderParameters[2] = MethodType.class;

        return MethodType.methodType(Object.class, stringBuilderParameters);
    }

    private static MethodType stringIntLongType() {
        // The type (int, long) → String, the same shape as decrypt.
        Class<?>[] stringBuilderParameters = new Class<?>[2];
        stringBuilderParameters[0] = int.class;
        stringBuilderParameters[1] = long.class;

        return MethodType.methodType(String.class, stringBuilderParameters);
    }

    private static String linkedString1(final int index, final long keyPart) {
        // Same linking as linkedString0, but cached in cell 2, so each method links its own call
        // site once.
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
            Object boot = null;
            LinkageError failure = null;
            try {
                boot = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1297926794", stringIntLongType());
            } catch (LinkageError e) {
                failure = e;
            }
            cell = Linkage.keep(2, boot, failure);
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, keyPart);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    @SuppressWarnings("unused")
    private static final class Linkage {
        /**
         * Three slots: 0 and 2 for the two string sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);

        /**
         * Exactly one of value and error is meaningful: either the linked object or the failure to
         * report.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int i, Object value, LinkageError error) {
            // compareAndSet only succeeds on an empty slot, so the first stored outcome wins and
            // later ones are dropped.
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        Object get() {
            // Replays a cached failure on each call, so a failed link keeps failing the same way.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle mh, Object... args) {
            try {
                // args holds the lookup, the name and the expected type, in that order.
                Object o = mh.invokeWithArguments(args);
                if (!(o instanceof CallSite)) throw new ClassCastException();
                // The call site's target type must equal args[2], the requested type, so a later
                // invokeExact with that shape cannot mismatch.
                if (! ((CallSite) o).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return o;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle mh, Object... args) {
            try {
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException err) {
            // If the reflective exception already carries a LinkageError cause, that cause is
            // returned as is.
            if (err.getCause() instanceof LinkageError) return (LinkageError) err.getCause();
            // The default is IncompatibleClassChangeError. The three checks then pick a more
            // specific error, and the last match wins.
            LinkageError cause = new IncompatibleClassChangeError(err.getMessage());
            if (err instanceof IllegalAccessException) cause = new IllegalAccessError(err.getMessage());
            if (err instanceof NoSuchMethodException) cause = new NoSuchMethodError(err.getMessage());
            if (err instanceof NoSuchFieldException) cause = new NoSuchFieldError(err.getMessage());
            // The cause is the original exception's cause if it has one, and otherwise the
            // exception itself.
            cause.initCause(err.getCause() == null ? err : err.getCause());
            return cause;
        }

        /**
         * Same unchecked-cast rethrow as the outer class's rethrow, so invoked code can throw
         * checked exceptions through linkedString0 and linkedString1.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}
