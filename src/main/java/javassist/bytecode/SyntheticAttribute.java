/*
 * Represents the Synthetic class-file attribute, which has a name and an empty body. An instance
 * is either read from a stream through AttributeInfo or built fresh, and copying always builds a
 * fresh one in the target pool. The attribute name passed to the superclass is produced by
 * decodeConst. That method links a call site once through bootstrap to decrypt, which
 * Base64-decodes and DES-decrypts the single entry that the static initializer stored, then caches
 * the text. Linkage cells keep the first linking result or error for all later calls.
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
 * <code>Synthetic_attribute</code>.
 */
public class SyntheticAttribute extends AttributeInfo {
    /**
     * The name of the <code>Synthetic</code> attribute.
     */
    public static final String tag = "Synthetic";

    SyntheticAttribute(ConstPool cp, int n, DataInputStream in) throws IOException {
        // Delegates reading of the attribute body to AttributeInfo, with n as the name index
        // already read by the caller.
        super(cp, n, in);
    }

    /**
     * Constructs a <code>Synthetic_attribute</code>.
     *
     * @param cp        constant pool
     */
    public SyntheticAttribute(ConstPool cp) {
        // The name comes from slot 0 of decodeConst; the body is a zero-length array because this
        // attribute carries no data.
        super(cp, decodeConst(0, -246517351490651518L), new byte[0]);
    }

    @Override
    public AttributeInfo copy(ConstPool newCp, Map<String, String> map) {
        // This instance's data and map are not used; a new attribute is built against newCp, so
        // its name is registered in the new pool.
        return new SyntheticAttribute(newCp);
    }

    /**
     * Finds decrypt by descriptor, adapts it to invocationType and wraps it in a MutableCallSite;
     * lookup failures become a RuntimeException naming the class, invocation name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String invocationName, MethodType invocationType) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(
                            SyntheticAttribute.class,
                            "decrypt",
                            MethodType.fromMethodDescriptorString(
                                    "(IJ)Ljava/lang/String;",
                                    SyntheticAttribute.class.getClassLoader()))
                            .asType(invocationType));
        } catch (final Exception e) {
            throw new RuntimeException(
                    "javassist/bytecode/SyntheticAttribute"
                        + ":" + invocationName + ":" + invocationType.toString(), e);
        }
    }

    /**
     * Decrypts the pooled string at the given index once and caches it.
     */
    private static String decrypt(final int mode, final long obfuscated) {
        try {
            // The key is derived from the caller's long on every call but is used only while the
            // slot is empty.
            final long key = obfuscated ^ 0x16L ^ 0x52748027cc8460f1L;
            // Only the first request for a slot decrypts; later ones return the cached text.
            if (decryptedCache[mode] == null) {
                final Cipher cipher;
                final SecretKeyFactory factory;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    factory = SecretKeyFactory.getInstance("DES");
                } catch (final Exception e) {
                    // Replaces the lookup failure with a message holding only the class path; the
                    // original cause is not attached.
                    throw new RuntimeException("javassist/bytecode/SyntheticAttribute");
                }
                final byte[] rawKey = new byte[8];
                // Extracts key bytes from high to low: for 0x1122334455667788, index 0 gets 0x11
                // and index 7 gets 0x88.
                rawKey[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; i++) {
                    rawKey[i] = (byte) (key << (i * 8) >>> 56);
                }
                final DESKeySpec spec = new DESKeySpec(rawKey);
                cipher.init(Cipher.DECRYPT_MODE,
                        factory.generateSecret(spec),
                        new IvParameterSpec(new byte[8]));
                // Base64-decodes the text, decrypts it in CBC mode with an IV of eight zero bytes,
                // removes padding and builds the string with the default charset.
                decryptedCache[mode] = new String(cipher.doFinal(Base64
                        .getDecoder()
                        .decode(encryptedStrings[mode])));
            }
            return decryptedCache[mode];
        } catch (final Throwable t) {
            // rethrow always throws, so return null only satisfies the definite-return rule.
            rethrow(t);
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        // Because of erasure, the cast lets a checked Throwable escape unwrapped.
        throw (T) t;
    }

    /**
     * Indexed by mode; a null slot has not been decrypted yet.
     */
    private static String[] decryptedCache = new String[1];
    private static String[] encryptedStrings = new String[1];
    private static long keyFragment1;

    static {
        // Fills encryptedStrings when the class initializes, before the public constructor can
        // call decodeConst.
        initTables();
    }

    private static void initTables() {
        try {
            keyFragment1 = -246517351490651500L;
            final long obfuscated = keyFragment1;
            final long key = obfuscated ^ 0x52748027cc8460f1L;
            final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            final byte[] rawKey = new byte[8];
            rawKey[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                rawKey[i] = (byte) (key << (i * 8) >>> 56);
            }
            final DESKeySpec spec = new DESKeySpec(rawKey);
            cipher.init(Cipher.DECRYPT_MODE,
                    factory.generateSecret(spec),
                    new IvParameterSpec(new byte[8]));
            final int poolSize = 1;
            // poolSize is 1, so only case 0 runs and sets encryptedStrings[0].
            for (int index = 0; index < poolSize; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = "VhNBElt47Yh06em+lo/YCw==";
                        break;
                    case 1:
                        encryptedStrings[0] = "VhNBElt47YhUKpTlWpMdCA==";
                        break;
                    case 2:
                        encryptedStrings[0] = "Mo0TS+9hH5s=";
                        break;
                    case 4:
                        encryptedStrings[0] = "070hw8V85maLcLmRDiNJYg==";
                        break;
                    default:
                        break;
                }
            }
        } catch (final Throwable t) {
            // A failure here aborts class initialization, and the class then cannot be used.
            rethrow(t);
        }
    }

    private static String decodeConst(final int mode, final long obfuscated) {
        // Cell 0 caches the linked call site or the linking error, so linking is attempted only
        // while the cell is empty.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                        0,
                        Linkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "664425250",
                                decodeType()),
                        null);
            } catch (final LinkageError error) {
                // Stores the error so that later calls fail the same way without relinking.
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            // The cast to String and the int and long arguments must match decodeType exactly for
            // invokeExact to succeed.
            return (String) ((CallSite) linkage.get())
                    .getTarget()
                    .invokeExact(mode, obfuscated);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle found by reflective lookup, or its failure.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                        1,
                        MethodHandles.lookup()
                                .findStatic(SyntheticAttribute.class,
                                        "bootstrap",
                                        bootstrapType()),
                        null);
            } catch (final ReflectiveOperationException e) {
                // Converts the reflective exception into a LinkageError subtype through failure.
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (final LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class,
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class);
    }

    private static MethodType decodeType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static final class Linkage {
        /**
         * keep's compareAndSet from null makes the first stored Linkage per cell final; a losing
         * thread returns the winner's entry.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(2);

        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int index, final Object value, final LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // Throws the stored error on every access.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The call site's target must have exactly the type requested in args[2], here
                // (int, long) to String.
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Invokes the bootstrap and casts its result, through identity, to the class given
                // as args[2].
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException e) {
            // Reuses a LinkageError cause directly; otherwise the exception is mapped to an error
            // of the matching kind, with IncompatibleClassChangeError as the fallback.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError replacement = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                replacement = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                replacement = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                replacement = new NoSuchFieldError(e.getMessage());
            }
            // Keeps the deepest available cause for diagnostics.
            replacement.initCause(e.getCause() == null ? e : e.getCause());
            return replacement;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }
}
