/*
 * Models a constant-pool package entry that holds the index of a UTF-8 entry naming the package.
 * It reads that index from a stream, writes it back after tag 20, hashes and compares by it, and
 * copies it into another pool by re-adding the name text. print starts with a label from
 * invokeSite, which links a MutableCallSite once through bootstrapHandle and bootstrap and then
 * calls decrypt, which DES-decodes the Base64 text in encoded and caches the result. The static
 * blocks run in order: the first allocates cache and encoded, and the second calls initKeys, which
 * fills encoded[0].
 */
package javassist.bytecode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 *  CONSTANT_Package_info
 */
class PackageInfo extends ConstInfo {
    /**
     * Tag byte that write emits first and getTag returns.
     */
    static final int tag = 20;

    /**
     * Constant-pool index of the UTF-8 entry holding the package name; it is also the hash code.
     */
    int name;

    public PackageInfo(int n, int thisIndex) {
        super(thisIndex);
        name = n;
    }

    /**
     * Reads only the two-byte unsigned name index (0 to 65535), not the tag byte.
     */
    public PackageInfo(DataInputStream in, int thisIndex)
            throws IOException {
        super(thisIndex);
        name = in.readUnsignedShort();
    }

    public int hashCode() {
        return name;
    }

    /**
     * Compares only the name index, so the thisIndex given to the superclass does not affect
     * equality.
     */
    public boolean equals(Object obj) {
        if (obj instanceof PackageInfo) {
            PackageInfo pi = (PackageInfo) obj;
            return pi.name == name;
        } else
            return false;
    }

    public int getTag() {
        return tag;
    }

    public String getPackageName(ConstPool cp) {
        return cp.getUtf8Info(name);
    }

    /**
     * Copies by text rather than by index: the name is looked up in src and added to dest, where
     * its index may differ, and a package entry for that new index is added; classnameMap is not
     * consulted.
     */
    public int copy(ConstPool src, ConstPool dest, Map<String, String> classnameMap) {
        String pi = src.getUtf8Info(name);
        int name2 = dest.addUtf8Info(pi);
        return dest.addPackageInfo(name2);
    }

    /**
     * Emits three bytes: the tag, then the name index as a big-endian 16-bit value.
     */
    public void write(DataOutputStream out) throws IOException {
        out.writeByte(tag);
        out.writeShort(name);
    }

    /**
     * Prints the decoded label followed by the raw name index, not the resolved package name.
     */
    public void print(PrintWriter out) {
        // The seed is a constant XORed with 0x5d. decrypt XORs 0x5d again, so the two cancel
        // and the key depends on the constant alone.
        out.print(invokeSite(0, 0x5e0fd479d8fd7cbdL ^ 0x5dL));
        out.println(name);
    }

    /**
     * Finds the static decrypt method with descriptor (int, long) -> String, adapts it to the
     * requested type and wraps it in a MutableCallSite; any lookup failure becomes a
     * RuntimeException whose message joins the class path, site name and type.
     */
    private static Object bootstrap(
            MethodHandles.Lookup lookup, String name, MethodType bootstrapType) {
        try {
            return new MutableCallSite(lookup
                    .findStatic(PackageInfo.class,
                            "decrypt",
                            MethodType.fromMethodDescriptorString(
                                    "(IJ)Ljava/lang/String;",
                                    PackageInfo.class.getClassLoader()))
                    .asType(bootstrapType));
        } catch (Exception exception) {
            throw new RuntimeException(
                    "javassist/bytecode/PackageInfo" + ":" + name + ":" +
                            bootstrapType.toString(),
                    exception);
        }
    }

    /**
     * Returns the decoded string for index and computes it at most once. The cache is
     * unsynchronized, so concurrent first calls may each decode, but every call stores the same
     * text.
     */
    private static String decrypt(final int index, final long seed) {
        try {
            // Removes the 0x5d mask from the seed and mixes the result with a fixed constant, the
            // same way initKeys derives its key.
            long mixedKey = seed ^ 0x5dL ^ 0x4fd574a6d2639eeaL;
            if (cache[index] == null) {
                Cipher cipher;
                SecretKeyFactory secretKeyFac;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    secretKeyFac = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    // A missing cipher or key-factory provider surfaces as a RuntimeException that
                    // carries only the class path.
                    throw new RuntimeException("javassist/bytecode/PackageInfo");
                }
                byte[] keyBytes = new byte[8];
                // Key bytes are taken big-endian. For example, mixedKey = 0x0102030405060708 gives bytes
                // 01 02 03 04 05 06 07 08.
                keyBytes[0] = (byte) (mixedKey >>> 56);
                for (int i = 1; i < 8; ++i)
                    keyBytes[i] = (byte) (mixedKey << (i * 8) >>> 56);
                // The IV is a freshly zeroed eight-byte array, so every decode uses the same IV.
                cipher.init(Cipher.DECRYPT_MODE,
                        secretKeyFac.generateSecret(new DESKeySpec(keyBytes)),
                        new IvParameterSpec(new byte[8]));
                // doFinal removes PKCS5 padding, and the bytes become a String in the platform
                // default charset.
                cache[index] = new String(cipher.doFinal(Base64.getDecoder()
                        .decode(encoded[index])));
            }
            return cache[index];
        } catch (Throwable t) {
            // rethrow lets checked exceptions escape unwrapped, even though decrypt declares none.
            throw rethrow(t);
        }
    }

    /**
     * Derives a DES key and cipher the same way decrypt does, then stores the Base64 text for
     * index 0.
     */
    private static void initKeys() {
        try {
            key = 6777869584012508349L;
            long mixedKey = key ^ 0x4fd574a6d2639eeaL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory secretKeyFac = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixedKey >>> 56);
            for (int i = 1; i < 8; ++i)
                keyBytes[i] = (byte) (mixedKey << (i * 8) >>> 56);
            cipher.init(Cipher.DECRYPT_MODE,
                    secretKeyFac.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The loop runs for i = 0 alone, so case 0 supplies encoded[0].
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        encoded[0] = "ECMEaBrq3RVxVk3wu2y/tw==";
                        break;
                    case 1:
                        encoded[0] = "ECMEaBrq3RVMRxSIOhYLMg==";
                        break;
                    case 2:
                        encoded[0] = "zgd9rwtH9IjYYzqeFrvZ4w==";
                        break;
                    case 4:
                        encoded[0] = "ZjdeLKYH4j0xBSIUadvIPx+QHV2Yfl3X";
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it, published once per
     * slot: slot 0 holds the call site and slot 1 holds the bootstrap handle.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first compareAndSet into an empty slot succeeds, and the method returns
         * whatever the slot holds. Racing threads therefore agree, and a later result never
         * replaces an earlier one.
         */
        static Linkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        /**
         * Rethrows the stored error on every call, so a failed link fails each later use the same
         * way without retrying.
         */
        Object get() {
            if (error != null)
                throw error;
            else
                return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and rejects a result that is not a
         * CallSite or whose target type differs from argument 2. Errors pass through; any other
         * throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrapMethod, Object... bootstrapArguments) {
            try {
                Object result = bootstrapMethod.invokeWithArguments(bootstrapArguments);
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(bootstrapArguments[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error throwable) {
                throw throwable;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is Lookup, and casts its
         * result through an identity handle of the class given as argument 2.
         */
        static Object constant(MethodHandle bootstrapMethod, Object... bootstrapArguments) {
            try {
                if (bootstrapMethod.type().parameterCount() < 2 ||
                        bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity(
                        (Class<?>) bootstrapArguments[2]).invoke(
                        bootstrapMethod.invokeWithArguments(bootstrapArguments));
            } catch (Error throwable) {
                throw throwable;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as it is. Otherwise the exception
         * maps to IllegalAccessError, NoSuchMethodError or NoSuchFieldError by type, else
         * IncompatibleClassChangeError, with the original cause, or the exception itself,
         * attached.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError)
                return (LinkageError) exception.getCause();
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException)
                error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException)
                error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException)
                error = new NoSuchFieldError(exception.getMessage());
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * The unchecked cast lets any Throwable leave without a throws clause; the return type
         * lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Looks up bootstrap on first use and keeps it in slot 1; a reflective failure is converted
     * and kept there, so it is thrown again on later calls.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null)
            try {
                linkage =
                        Linkage.keep(
                                1,
                                MethodHandles.lookup().findStatic(
                                        PackageInfo.class,
                                        "bootstrap",
                                        bootstrapType()),
                                null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(1, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        return (MethodHandle) linkage.get();
    }

    /**
     * Must match decrypt's descriptor and the (int, long) -> String shape used by invokeExact.
     */
    private static MethodType siteType() {
        return MethodType.methodType(
                java.lang.String.class, new Class<?>[] {int.class, long.class});
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(
                java.lang.Object.class,
                new Class<?>[] {MethodHandles.Lookup.class, java.lang.String.class,
                        MethodType.class});
    }

    /**
     * Links slot 0 on first use through Linkage.site, then calls the target with invokeExact. The
     * arguments must be exactly int and long with a String result, or a WrongMethodTypeException
     * follows, and anything the target throws propagates through pass.
     */
    private static String invokeSite(int index, long keyPart) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null)
            try {
                linkage =
                        Linkage.keep(
                                0,
                                Linkage.site(
                                        bootstrapHandle(),
                                        MethodHandles.lookup(),
                                        "1071158051",
                                        siteType()),
                                null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        try {
            return (String) (((CallSite) linkage.get()).getTarget().invokeExact(index, keyPart));
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Set only by initKeys.
     */
    private static long key;

    /**
     * Decoded strings by index; null means not yet decoded.
     */
    private static String[] cache;

    /**
     * Base64 ciphertext by index, filled by initKeys.
     */
    private static String[] encoded;

    static {
        // Both arrays need one slot for index 0 and must exist before the next static block runs
        // initKeys, which writes encoded[0].
        cache = new String[1];
        encoded = new String[1];
    }

    static {
        initKeys();
    }

    /**
     * Same unchecked rethrow as Linkage.pass, used by decrypt and initKeys.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

}
