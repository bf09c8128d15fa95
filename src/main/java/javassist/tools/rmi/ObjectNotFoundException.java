/*
 * A checked exception whose message is the given name followed by a decrypted suffix; the
 * two-argument form appends a different decrypted text and the wrapped exception's toString. The
 * suffixes are kept as Base64 DES ciphertext, filled in by the static initializer and decrypted on
 * first use. decryptString and decryptMessage each link their own MutableCallSite to the shared
 * decrypt, in cells 0 and 2, through a bootstrap handle cached in cell 1. Both sites share one
 * cache array, so the index alone picks the text.
 */
package javassist.tools.rmi;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ObjectNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;
    /**
     * Two slots, one per message suffix; indexes 0 and 1 are the only valid ones, and a slot stays
     * null until decrypt succeeds for it.
     */
    private static String[] cache = new String[2];
    /**
     * Base64 ciphertext per index, written once by initData during class initialization.
     */
    private static String[] encrypted = new String[2];

    public ObjectNotFoundException(String name) {
        // String concatenation turns a null name into "null" rather than failing.
        super(name + decryptString(0, -2400138092869583063L));
    }

    public ObjectNotFoundException(String name, Exception e) {
        // Uses the separate call site in cell 2 with index 1; e.toString() throws
        // NullPointerException if e is null.
        super(name + decryptMessage(1, -2400138092869583063L) + e.toString());
    }

    // Bootstrap that binds a call site to the string decryption method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The handle is looked up by name and exact descriptor, then fitted to the requested
            // type with asType, and wrapped in a site whose target Linkage.site checks against
            // siteType().
            return new MutableCallSite(lookup.findStatic(ObjectNotFoundException.class, "decrypt",
                    MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;",
                    ObjectNotFoundException.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Lookup failures keep their cause and report class path, site name and type.
            throw new RuntimeException("javassist/tools/rmi/ObjectNotFoundException:" + name + ":" + type.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String decrypt(int index, long seed) {
        try {
            // The seed is folded into the key before the cache test, so a filled slot is returned
            // for any seed.
            long keyBits = seed ^ 0x1bL ^ 0x4ec61cb9634116c4L;
            if (ObjectNotFoundException.cache[index] == null) {
                Cipher cipher;
                SecretKeyFactory keyFactory;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    keyFactory = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    // Only the class path is reported; the provider exception is not chained.
                    throw new RuntimeException("javassist/tools/rmi/ObjectNotFoundException");
                }
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (keyBits >>> 56);
                // Each pass takes the next byte from the top: for keyBits 0x1122334455667788, i =
                // 3 shifts left 24 to 0x4455667788000000, and >>> 56 leaves 0x44.
                for (int i = 1; i < 8; i++)
                    keyBytes[i] = (byte) (keyBits << i * 8 >>> 56);
                // The all-zero IV with CBC and PKCS5 padding must match how the ciphertext was
                // produced, or doFinal throws.
                cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
                // The default platform charset decodes the bytes, and the slot is written only
                // after doFinal returns, so a failure leaves it null for a retry.
                ObjectNotFoundException.cache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(ObjectNotFoundException.encrypted[index])));
            }
            return ObjectNotFoundException.cache[index];
        } catch (Throwable thrown) {
            // Crypto failures leave unwrapped through rethrow, even the checked ones.
            throw rethrow(thrown);
        }
    }

    // Fills the table of encrypted strings.
    private static void initData() {
        try {
            ObjectNotFoundException.key = -2400138092869583054L;
            long keyBits = ObjectNotFoundException.key ^ 0x4ec61cb9634116c4L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte) (keyBits << i * 8 >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With parts fixed at 1, only case 0 runs, filling both slots 0 and 1.
            for (int part = 0, parts = 1; part < parts; part++) {
                switch (part) {
                    case 0:
                        ObjectNotFoundException.encrypted[0] = "E3FQZHEe1nv+hgbjna4WBgvUBQzXwDjI";
                        ObjectNotFoundException.encrypted[1] = "D+9FiAG9tRSz8zJyaTiRWg==";
                        break;
                    case 1:
                        ObjectNotFoundException.encrypted[0] = "E3FQZHEe1nv+hgbjna4WBsfFxYTMJsad";
                        ObjectNotFoundException.encrypted[1] = "D+9FiAG9tRQ94jCVhhYs4RTSeR6zRk0Q";
                        break;
                    case 2:
                        ObjectNotFoundException.encrypted[0] = "boGenWepKKE=";
                        break;
                    case 4:
                        ObjectNotFoundException.encrypted[0] = "pMkPuiMd2pGwIPNN32zhdg==";
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // During class initialization this surfaces as ExceptionInInitializerError for
            // non-Error throwables, making the class unusable afterwards.
            throw rethrow(thrown);
        }
    }

    /**
     * The erased cast lets a checked throwable escape without a throws clause, and the
     * RuntimeException result type allows throw rethrow(x) at call sites.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static long key;

    static {
        // Declared after cache and encrypted, so both arrays already exist when initData writes
        // into encrypted.
        initData();
    }

    private static String decryptString(int index, long seed) {
        // The first caller links the site; under a race keep keeps only the first stored cell, and
        // a stored LinkageError is rethrown on every later call.
        Linkage cs = Linkage.cells.get(0);
        if (cs == null)
            try {
                cs = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1896431984", siteType()),
                        null);
            } catch (LinkageError e) {
                cs = Linkage.keep(0, null, e);
            }
        try {
            // The exact (int, long) to String signature is needed for invokeExact to match the
            // site's type.
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 is shared by both call sites, so the bootstrap method is looked up at most once
        // per successful store.
        Linkage cs = Linkage.cells.get(1);
        if (cs == null)
            try {
                cs = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(
                                ObjectNotFoundException.class,
                                "bootstrap",
                                bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                cs = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                cs = Linkage.keep(1, null, e);
            }
        return (MethodHandle) cs.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class,
                new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType siteType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }


    // Lazily linked call sites and handles, one cell each.
    private static final class Linkage {
        /**
         * Three cells: 0 and 2 for the two decrypt call sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int id, Object value, LinkageError error) {
            // Only a null slot is replaced, so the earliest Linkage for an id sticks and the
            // stored one is returned to every caller.
            cells.compareAndSet(id, null, new Linkage(value, error));
            return cells.get(id);
        }

        Object get() {
            // A cell holding an error throws it each time instead of returning a value.
            if (error != null)
                throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args[0] is the lookup, args[1] the site name and args[2] the expected MethodType
                // checked below.
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                // Errors keep their type, and all other throwables are wrapped in
                // BootstrapMethodError.
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
            // NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, others to
            // IncompatibleClassChangeError; a LinkageError cause is returned directly.
            if (cause.getCause() instanceof LinkageError)
                return (LinkageError) cause.getCause();
            LinkageError err = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException)
                err = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException)
                err = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException)
                err = new NoSuchFieldError(cause.getMessage());
            err.initCause(cause.getCause() == null ? cause : cause.getCause());
            return err;
        }

        /**
         * Like rethrow, the unchecked cast throws the original throwable without wrapping.
         */
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T) cause;
        }
    }

    private static String decryptMessage(int index, long seed) {
        // Cell 2 is linked independently of cell 0, so a failure in one site does not poison the
        // other, though both need the bootstrap handle in cell 1.
        Linkage cs = Linkage.cells.get(2);
        if (cs == null)
            try {
                cs = Linkage.keep(2,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "154380245", siteType()),
                        null);
            } catch (LinkageError e) {
                cs = Linkage.keep(2, null, e);
            }
        try {
            // Index 1 selects the second cached suffix from the cache that decryptString also
            // uses.
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

}
