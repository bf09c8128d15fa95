/*
 * Provides an unchecked exception whose Exception-wrapping constructor builds its message from a
 * prefix stored as Base64 DES ciphertext plus the wrapped exception's toString. Class
 * initialization runs initStrings, which stores the ciphertext and a seed before any constructor
 * can run. The constructor calls callSite. On first use, callSite resolves a handle to bootstrap,
 * lets bootstrap wrap decrypt in a MutableCallSite, and caches both results in Linkage's two
 * slots. Later calls reuse the cached call site, and decrypt caches the plaintext, so the cipher
 * work is normally done once.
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

public class RemoteException
extends RuntimeException {
    private static final long serialVersionUID = 1L;
    /**
     * Plaintext cache, indexed like encrypted; a null slot means that entry has not been decrypted
     * yet.
     */
    private static String[] decrypted = new String[1];
    /**
     * Base64 ciphertexts filled by initStrings; with length 1, index 0 is the only n that decrypt
     * accepts without an ArrayIndexOutOfBoundsException.
     */
    private static String[] encrypted = new String[1];
    /**
     * Seed written by initStrings, which XORs it with a fixed mask to form the DES key bytes.
     */
    private static long key;

    static {
        // Runs during class initialization, so encrypted[0] is set before the constructor can
        // reach decrypt.
        initStrings();
    }

    public RemoteException(String message) {
        super(message);
    }

    public RemoteException(Exception e) {
        // The XOR with 3 here is undone by decrypt's own XOR with 3, so decrypt starts from
        // 0xD3A524E95AC8487L before applying its mask. The plaintext is joined to e.toString()
        // with no separator.
        super(RemoteException.callSite(0, 0xD3A524E95AC8487L ^ 3L) + e.toString());
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        try {
            // Looks up decrypt as a static (int,long)String handle and adapts it with asType;
            // Linkage.site then rejects the call site unless its target type equals callSiteType
            // exactly.
            return new MutableCallSite(lookup.findStatic(RemoteException.class, "decrypt", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", RemoteException.class.getClassLoader())).asType(methodType));
        }
        catch (Exception e) {
            // The method name is used only to label this error.
            throw new RuntimeException("javassist/tools/rmi/RemoteException" + ':' + methodName + ':' + methodType.toString(), e);
        }
    }

    // Decrypts the string at index n once and caches the result.
    private static String decrypt(int n, long key) {
        try {
            // Reverses the caller's encoding: for the constructor's argument the two XORs with 3
            // cancel, so only the fixed mask changes the value.
            key = key ^ 3L ^ 0x4F7E923F6EC4B8BL;
            // The cache check is unsynchronized; concurrent first calls may each decrypt, but they
            // store the same plaintext for the same index.
            if (decrypted[n] == null) {
                Cipher cipher;
                SecretKeyFactory factory;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    factory = SecretKeyFactory.getInstance("DES");
                }
                catch (Exception e) {
                    // A missing DES or CBC provider is reported here without its original cause.
                    throw new RuntimeException("javassist/tools/rmi/RemoteException");
                }
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte)(key >>> 56);
                int b;
                for (b = 1; b < 8; ++b) {
                    // Each pass takes byte b in big-endian order: with key 0x0102030405060708 and
                    // b = 1, the left shift gives 0x0203040506070800 and >>> 56 yields 0x02, so
                    // the array ends up 01 through 08.
                    keyBytes[b] = (byte)(key << b * 8 >>> 56);
                }
                cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
                // Decodes the Base64, decrypts, strips the PKCS5 padding and builds the String
                // with the platform default charset; a padding mismatch raises
                // BadPaddingException, which the catch below rethrows.
                RemoteException.decrypted[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[n])));
            }
            return decrypted[n];
        }
        catch (Throwable thrown) {
            // Checked crypto exceptions pass through unwrapped; the throw keyword only satisfies
            // the compiler, because rethrow never returns.
            throw RemoteException.rethrow(thrown);
        }
    }

    private static void initStrings() {
        try {
            // This seed, masked with the same constant as in decrypt, gives the DES key.
            key = 953164768614319239L;
            long key = RemoteException.key ^ 0x4F7E923F6EC4B8BL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            int b = 1;
            while (b < 8) {
                keyBytes[b] = (byte)(key << b * 8 >>> 56);
                ++b;
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            b = 0;
            while (b < count) {
                switch (b) {
                    case 0: {
                        // Ciphertext for slot 0, which decrypt later reads on a call with n = 0.
                        RemoteException.encrypted[0] = "lxfz4cxmUtE=";
                        break;
                    }
                    case 1: {
                        RemoteException.encrypted[0] = "vP4XOAr7mpA=";
                        break;
                    }
                    case 2: {
                        RemoteException.encrypted[0] = "KmM6L9PoPoLt804ytKDs7w==";
                        break;
                    }
                    case 4: {
                        RemoteException.encrypted[0] = "ygF/AM30g9E=";
                        break;
                    }
                }
                ++b;
            }
        }
        catch (Throwable thrown) {
            throw RemoteException.rethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // The cast to T is erased at run time, so the original throwable, checked or not,
        // propagates unchanged.
        throw (T)t;
    }

    private static String callSite(int n, long l) {
        // Slot 0 caches the linked call site, or the LinkageError raised while linking it.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // Calls the bootstrap handle with a lookup, a name that bootstrap uses only in
                // error text, and the (int,long)String type.
                linkage = Linkage.keep(0, Linkage.site(RemoteException.bootstrapHandle(), MethodHandles.lookup(), "-499747490", RemoteException.callSiteType()), null);
            }
            catch (LinkageError error) {
                // The failure is cached, so each later call rethrows the same LinkageError instead
                // of relinking.
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the static types at this call (int, long, returning String) to
            // match the target exactly, which site checked during linking.
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to bootstrap, or the error raised while finding it.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(RemoteException.class, "bootstrap", RemoteException.bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                // Reflective lookup failures become the matching LinkageError, so get() can throw
                // them without a checked declaration.
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static MethodType callSiteType() {
        Class<?>[] parameterTypes = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameterTypes);
    }

    private static final class Linkage {
        /**
         * Two slots, filled lazily: 0 holds the call site and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int n, Object value, LinkageError error) {
            // The first writer wins; if another thread already stored a Linkage, the new one is
            // dropped and the stored one is returned, so all callers see the same outcome.
            Linkage.cells.compareAndSet(n, null, new Linkage(value, error));
            return Linkage.cells.get(n);
        }

        Object get() {
            // A stored error is thrown on every access, so a failed link stays failed.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... lookupAndArgs) {
            try {
                Object callSite = bootstrap.invokeWithArguments(lookupAndArgs);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // lookupAndArgs[2] is the requested MethodType; a target of any other type would
                // make invokeExact fail later, so it is rejected here.
                if (!((CallSite)callSite).getTarget().type().equals(lookupAndArgs[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            }
            catch (Error error) {
                // Errors, including LinkageError, pass through unchanged; any other throwable is
                // wrapped, so callers only need to handle errors.
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... lookupAndArgs) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)lookupAndArgs[2]).invoke(bootstrap.invokeWithArguments(lookupAndArgs));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError carried as the cause is returned as it is.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            // Default for other reflective failures; the checks below replace it for access,
            // method and field failures.
            IncompatibleClassChangeError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                err = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(e.getMessage());
            }
            // Uses the exception's own cause when there is one, otherwise the exception itself.
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }

}
