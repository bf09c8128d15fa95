/*
 * Holds an attribute whose two-byte value is the constant-pool index of a UTF-8 entry holding a
 * source file name. The stream constructor leaves parsing to AttributeInfo. The public constructor
 * adds the file name to the pool, stores its index big-endian and takes the attribute name from
 * invokeSite(0, ...). getFileName resolves the stored index, and copy rebuilds the attribute in
 * another pool from the name text. invokeSite links a MutableCallSite once to decrypt, which
 * DES-decodes and caches encoded[0]; the static blocks allocate the arrays before initKeys fills
 * them.
 */
package javassist.bytecode;

import java.io.DataInputStream;
import java.io.IOException;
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
 * An attribute recording the source file name.
 */
public class SourceFileAttribute extends AttributeInfo {
    /**
     * The name of this attribute <code>"SourceFile"</code>.
     */
    public static final String tag = "SourceFile";

    /**
     * Passes the pool, n and the stream to AttributeInfo unchanged.
     */
    SourceFileAttribute(ConstPool cp, int n, DataInputStream in)
            throws IOException {
        super(cp, n, in);
    }

    /**
     * Constructs a SourceFile attribute.
     *
     * @param cp       constant pool
     * @param filename file name
     */
    public SourceFileAttribute(ConstPool cp, String filename) {
        // The attribute name comes from invokeSite. The seed's 0x77 XOR is undone in decrypt.
        super(cp, invokeSite(0, 0xf3f0379f71907403L ^ 0x77L));
        // Adds the file name to the pool and keeps the index the pool returns.
        int index = cp.addUtf8Info(filename);
        byte[] bvalue = new byte[2];
        // Stores the index big-endian: index 300 (0x012C) gives bytes 0x01, 0x2C. Only the low 16
        // bits survive the byte casts.
        bvalue[0] = (byte) (index >>> 8);
        bvalue[1] = (byte) index;
        set(bvalue);
    }

    /**
     * Returns the file name.
     */
    public String getFileName() {
        // Reads back the two bytes the constructor stored at offset 0 and resolves them as a UTF-8
        // entry of this attribute's pool.
        return getConstPool().getUtf8Info(ByteArray.readU16bit(get(), 0));
    }

    /**
     * Returns a copy of this attribute.
     */
    public AttributeInfo copy(ConstPool newCp, Map<String, String> classnames) {
        // Copies by text: the name is re-added to newCp, so its index may change, and classnames
        // is not used.
        return new SourceFileAttribute(newCp, getFileName());
    }

    /**
     * Finds decrypt with descriptor (int, long) -> String, adapts it to the requested type and
     * wraps it in a MutableCallSite; lookup failures become a RuntimeException naming the class
     * path, site name and type.
     */
    private static Object bootstrap(
            MethodHandles.Lookup lookup, String name, MethodType bootstrapType) {
        try {
            return new MutableCallSite(lookup
                    .findStatic(SourceFileAttribute.class,
                            "decrypt",
                            MethodType.fromMethodDescriptorString(
                                    "(IJ)Ljava/lang/String;",
                                    SourceFileAttribute.class.getClassLoader()))
                    .asType(bootstrapType));
        } catch (Exception exception) {
            throw new RuntimeException(
                    "javassist/bytecode/SourceFileAttribute" + ":" + name + ":" +
                            bootstrapType.toString(),
                    exception);
        }
    }

    /**
     * Decodes the string for index once and caches it. Unsynchronized first calls may each
     * decode, but they all store the same text.
     */
    private static String decrypt(final int index, final long seed) {
        try {
            // Undoes the 0x77 mask and mixes the result with the same constant initKeys uses.
            long mixedKey = seed ^ 0x77L ^ 0x92280aab6df530edL;
            if (cache[index] == null) {
                Cipher cipher;
                SecretKeyFactory secretKeyFac;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    secretKeyFac = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    // A missing cipher or key-factory provider becomes a RuntimeException carrying
                    // only the class path.
                    throw new RuntimeException("javassist/bytecode/SourceFileAttribute");
                }
                byte[] keyBytes = new byte[8];
                // Big-endian key bytes: byte i is bits 63-8i down to 56-8i of mixedKey.
                keyBytes[0] = (byte) (mixedKey >>> 56);
                for (int i = 1; i < 8; ++i)
                    keyBytes[i] = (byte) (mixedKey << (i * 8) >>> 56);
                // The IV is a freshly zeroed eight-byte array, the same for every decode.
                cipher.init(Cipher.DECRYPT_MODE,
                        secretKeyFac.generateSecret(new DESKeySpec(keyBytes)),
                        new IvParameterSpec(new byte[8]));
                // doFinal strips PKCS5 padding, and the bytes are turned into a String with the
                // platform default charset.
                cache[index] = new String(cipher.doFinal(Base64.getDecoder()
                        .decode(encoded[index])));
            }
            return cache[index];
        } catch (Throwable t) {
            // Checked exceptions escape unwrapped through rethrow.
            throw rethrow(t);
        }
    }

    /**
     * Sets key, derives a DES key and cipher as decrypt does, and stores the Base64 text for index
     * 0.
     */
    private static void initKeys() {
        try {
            key = -869133570137885693L;
            long mixedKey = key ^ 0x92280aab6df530edL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory secretKeyFac = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixedKey >>> 56);
            for (int i = 1; i < 8; ++i)
                keyBytes[i] = (byte) (mixedKey << (i * 8) >>> 56);
            cipher.init(Cipher.DECRYPT_MODE,
                    secretKeyFac.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // With i only 0, case 0 supplies encoded[0].
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        encoded[0] = "oYDpP3m/7CzgiVOtSXcRHA==";
                        break;
                    case 1:
                        encoded[0] = "oYDpP3m/7CxU7Kn/3C8hfw==";
                        break;
                    case 2:
                        encoded[0] = "8paPG9SzwSzoFGYzYDFDDg==";
                        break;
                    case 4:
                        encoded[0] = "s7rksYOBYLnO1WFkYHxQfg==";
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
     * Caches the result or LinkageError of each linking step: slot 0 holds the call site and slot
     * 1 holds the bootstrap handle.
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
         * The first compareAndSet into an empty slot wins and the current slot content is
         * returned, so concurrent linkers share one outcome.
         */
        static Linkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        /**
         * Throws the stored error on each call rather than retrying the link.
         */
        Object get() {
            if (error != null)
                throw error;
            else
                return value;
        }

        /**
         * Rejects a bootstrap result that is not a CallSite or whose target type differs from
         * argument 2; Errors pass through and other throwables become BootstrapMethodError.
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
         * Requires at least two bootstrap parameters with Lookup first, and casts the result
         * through an identity handle of the class in argument 2.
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
         * A LinkageError cause is returned as it is. Other exceptions map to IllegalAccessError,
         * NoSuchMethodError, NoSuchFieldError or IncompatibleClassChangeError, with the cause, or
         * the exception itself, attached.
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
         * The unchecked cast throws any Throwable without declaring it; callers write throw
         * pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Matches decrypt's (int, long) -> String descriptor, which invokeExact relies on.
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
     * Resolves bootstrap once into slot 1; a reflective failure is converted and kept so that
     * later calls throw it too.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null)
            try {
                linkage =
                        Linkage.keep(
                                1,
                                MethodHandles.lookup().findStatic(
                                        SourceFileAttribute.class,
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
     * Links slot 0 on first use, then calls the target with exact int and long arguments and a
     * String result; anything thrown propagates through pass.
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
                                        "221268899",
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
     * Assigned only by initKeys.
     */
    private static long key;

    /**
     * Decoded text per index; null until decrypt first fills it.
     */
    private static String[] cache;

    /**
     * Base64 ciphertext per index, written by initKeys.
     */
    private static String[] encoded;

    static {
        // The arrays must exist before the following static block calls initKeys, which writes
        // encoded[0].
        cache = new String[1];
        encoded = new String[1];
    }

    static {
        initKeys();
    }

    /**
     * Unchecked rethrow shared by decrypt and initKeys.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

}
