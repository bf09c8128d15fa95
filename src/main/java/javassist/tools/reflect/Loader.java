/*
 * A class loader built on javassist.Loader that passes every class it loads through a Reflection
 * translator on the default ClassPool, so classes registered with makeReflective come out
 * reflective. One class name is kept as Base64 DES ciphertext and decrypted when a loader is
 * built. The static initializer must fill the ciphertext table before any constructor runs.
 * decryptString links a MutableCallSite to decrypt on first use and keeps it in a Linkage cell.
 * decrypt then caches the plain text per index.
 */
package javassist.tools.reflect;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.NotFoundException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class Loader extends javassist.Loader {
    /**
     * Set by the constructor and registered as the translator there, so makeReflective can rely on
     * it being non-null on any constructed loader.
     */
    protected Reflection reflection;
    /**
     * One slot per encrypted string, null until decrypt fills it; with length 1, any index other
     * than 0 throws ArrayIndexOutOfBoundsException, which decrypt rethrows.
     */
    private static String[] cache = new String[1];
    /**
     * Base64 ciphertext read by decrypt; a slot still null here would make the Base64 decoder
     * throw NullPointerException.
     */
    private static String[] encrypted = new String[1];

    static {
        // Runs after cache and encrypted are created, because they are declared above this block,
        // and before any constructor calls decryptString.
        initData();
    }

    public static void main(String[] args) throws Throwable {
        // All arguments go unchanged to the run method inherited from javassist.Loader.
        Loader cl = new Loader();
        cl.run(args);
    }

    public Loader() throws CannotCompileException, NotFoundException {
        super();
        // The decrypted name is registered for delegation before the translator is added, so that
        // class is loaded by the parent loader and never reaches the Reflection translator.
        delegateLoadingOf(decryptString(0, -4664996263207947709L));

        reflection = new Reflection();
        ClassPool pool = ClassPool.getDefault();
        // From here on, classes this loader defines from the default pool pass through reflection,
        // including classes made reflective after construction.
        addTranslator(pool, reflection);
    }

    /**
     * Make a class reflective.
     *
     * @param clazz             the name of the class made reflective.
     * @param metaobject        the class of the metaobject.
     * @param metaclass         the class of the metaclass.
     */
    public boolean makeReflective(String clazz,
        String metaobject, String metaclass)
            throws CannotCompileException, NotFoundException {
        // Only records the request in the shared Reflection; it takes effect when the loader later
        // loads that class, and exceptions pass through unchanged.
        return reflection.makeReflective(clazz, metaobject, metaclass);
    }

    // Bootstrap that binds a call site to the string decryption method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The descriptor (IJ)Ljava/lang/String; must match decrypt exactly; asType adapts the
            // handle to the requested type, and Linkage.site then rejects the site unless its type
            // equals siteType().
            return new MutableCallSite(lookup.findStatic(Loader.class, "decrypt",
                    MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", Loader.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // The message carries the class path, the site name and the requested type, and the
            // lookup failure is kept as the cause.
            throw new RuntimeException("javassist/tools/reflect/Loader:" + name + ":" + type.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String decrypt(int index, long seed) {
        try {
            // The key comes from the caller's seed by XOR with two constants, but the cache check
            // follows, so once a slot is filled every later call returns that text whatever seed
            // it passes.
            long keyBits = seed ^ 0x7bL ^ 0x313b8d683580f2a4L;
            if (Loader.cache[index] == null) {
                Cipher cipher;
                SecretKeyFactory keyFactory;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    keyFactory = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    // The message holds only the class path and the provider exception is not
                    // attached, so that cause is lost.
                    throw new RuntimeException("javassist/tools/reflect/Loader");
                }
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (keyBits >>> 56);
                // i * 8 binds before the shifts, so byte i is the i-th byte from the top: for
                // 0x0102030405060708, i = 1 shifts left 8 to 0x0203040506070800, then >>> 56 gives
                // 0x02, giving bytes 01 to 08.
                for (int i = 1; i < 8; i++)
                    keyBytes[i] = (byte) (keyBits << i * 8 >>> 56);
                // DES in CBC mode with an all-zero IV and PKCS5 padding; encrypt and decrypt must
                // agree on all three or doFinal fails.
                cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
                // new String(byte[]) uses the platform default charset, and the slot is filled
                // only after doFinal succeeds, so a failed decryption leaves it null and the next
                // call tries again.
                Loader.cache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(Loader.encrypted[index])));
            }
            return Loader.cache[index];
        } catch (Throwable thrown) {
            // Any Throwable, including checked crypto exceptions, leaves unwrapped through
            // rethrow.
            throw rethrow(thrown);
        }
    }

    // Fills the table of encrypted strings.
    private static void initData() {
        try {
            Loader.key = -4664996263207947720L;
            long keyBits = Loader.key ^ 0x313b8d683580f2a4L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte) (keyBits << i * 8 >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // parts is 1, so the loop runs once with part 0 and stores slot 0's ciphertext.
            for (int part = 0, parts = 1; part < parts; part++) {
                switch (part) {
                    case 0:
                        Loader.encrypted[0] = "ogTa5ONm1XuYaAWgTJ2Yz+WkvK6kBlpFG4YFQYEUH0o=";
                        break;
                    case 1:
                        Loader.encrypted[0] = "ogTa5ONm1XuYaAWgTJ2Yz+WkvK6kBlpFeUvqrc7zHhLHV/emRpC4pQ==";
                        break;
                    case 2:
                        Loader.encrypted[0] = "txTJ4pq49gR1CkNYhcsU+g==";
                        break;
                    case 4:
                        Loader.encrypted[0] = "Li7nuD1jeKzR0h7XyzEYi9JOFjJPwk8v";
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Thrown from class initialization, a non-Error throwable reaches callers as
            // ExceptionInInitializerError, and later uses of the class then fail with
            // NoClassDefFoundError.
            throw rethrow(thrown);
        }
    }

    /**
     * T is inferred at each call, so checked exceptions need no throws clause; the erased cast
     * throws the original object as is, and the RuntimeException return type lets callers write
     * throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static long key;

    private static String decryptString(int index, long seed) {
        // Cell 0 holds the linked call site; a first call that races another keeps whichever
        // Linkage keep stored first, so all threads share one site or one error.
        Linkage cs = Linkage.cells.get(0);
        if (cs == null)
            try {
                cs = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1415352956", siteType()),
                        null);
            } catch (LinkageError e) {
                // A linkage failure is stored too, so every later call rethrows that same error
                // instead of linking again.
                cs = Linkage.keep(0, null, e);
            }
        try {
            // invokeExact needs the exact type (int, long) returning String, which the cast and
            // the primitive arguments supply.
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to bootstrap; a ReflectiveOperationException is turned into a
        // LinkageError by failure, because a cell can hold only that error type.
        Linkage cs = Linkage.cells.get(1);
        if (cs == null)
            try {
                cs = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(
                                Loader.class,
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
         * Slot 0 holds the decrypt call site and slot 1 the bootstrap handle; each slot is written
         * at most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int id, Object value, LinkageError error) {
            // compareAndSet only replaces null, so the first Linkage stored for an id wins and
            // later ones are discarded; returning the stored cell gives losing callers the winner.
            cells.compareAndSet(id, null, new Linkage(value, error));
            return cells.get(id);
        }

        Object get() {
            // A failed cell throws the same error object on every get.
            if (error != null)
                throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args are lookup, name and expected type, so args[2] is the MethodType the target
                // must equal exactly.
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                // Errors pass unchanged; any other throwable, including the ClassCastException and
                // WrongMethodTypeException above, becomes a BootstrapMethodError.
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
            // A LinkageError cause is returned as is; otherwise the most specific error is chosen,
            // e.g. a NoSuchMethodException with no cause becomes a NoSuchMethodError with the same
            // message and the exception itself as its cause.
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

        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T) cause;
        }
    }
}
