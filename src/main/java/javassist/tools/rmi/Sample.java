/*
 * Forwards instance calls to an ObjectImporter by object id and method index; forwardStatic
 * instead always throws a RemoteException whose message is stored as Base64 DES ciphertext. Class
 * initialization runs initStrings, which stores that ciphertext and a seed. forwardStatic then
 * reaches decrypt through callSite. On first use, callSite caches a handle to bootstrap and the
 * MutableCallSite that bootstrap creates around decrypt in Linkage's two slots. decrypt caches the
 * plaintext, so later throws skip the cipher work.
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

public class Sample {
    /**
     * Receives every forwarded instance call, together with objectId.
     */
    private ObjectImporter importer;
    private int objectId;
    /**
     * Plaintext cache indexed like encrypted; null means not yet decrypted.
     */
    private static String[] decrypted = new String[1];
    /**
     * Ciphertexts set by initStrings; only index 0 exists, so decrypt needs n = 0.
     */
    private static String[] encrypted = new String[1];
    /**
     * Seed written by initStrings and masked there to form the DES key.
     */
    private static long key;

    static {
        // Runs during class initialization, so the ciphertext is in place before forwardStatic can
        // reach decrypt.
        initStrings();
    }

    public Object forward(Object[] args, int method) {
        // Passes objectId, the method index and args unchanged to importer.call and returns its
        // result; a null importer raises a NullPointerException here.
        return this.importer.call(this.objectId, method, args);
    }

    public static Object forwardStatic(Object[] args, int method) throws RemoteException {
        // Ignores args and method. The argument XOR 1 in decrypt gives 5331009314571282073, the
        // seed stored by initStrings, so decrypt masks the same value that initStrings uses.
        throw new RemoteException(Sample.callSite(0, 5331009314571282072L));
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        try {
            // Adapts a static (int,long)String handle on decrypt to the requested type;
            // Linkage.site rejects the call site unless that type equals callSiteType.
            return new MutableCallSite(lookup.findStatic(Sample.class, "decrypt", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", Sample.class.getClassLoader())).asType(methodType));
        }
        catch (Exception e) {
            // The method name only labels this error.
            throw new RuntimeException("javassist/tools/rmi/Sample" + ':' + methodName + ':' + methodType.toString(), e);
        }
    }

    // Decrypts the string at index n once and caches the result.
    private static String decrypt(int n, long key) {
        try {
            // Undoes the caller's XOR with 1, then applies the same fixed mask as initStrings.
            key = key ^ 1L ^ 0x2637E7AC6159A29FL;
            // Unsynchronized check; racing first calls may each decrypt, but they store identical
            // plaintext.
            if (decrypted[n] == null) {
                Cipher cipher;
                SecretKeyFactory factory;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    factory = SecretKeyFactory.getInstance("DES");
                }
                catch (Exception e) {
                    // Provider lookup failures lose their original cause here.
                    throw new RuntimeException("javassist/tools/rmi/Sample");
                }
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte)(key >>> 56);
                int b;
                for (b = 1; b < 8; ++b) {
                    // Takes byte b in big-endian order; for example, 0x0102030405060708 yields the
                    // bytes 01 through 08.
                    keyBytes[b] = (byte)(key << b * 8 >>> 56);
                }
                cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
                // Base64-decodes, decrypts, strips the PKCS5 padding and decodes the bytes with
                // the platform default charset; BadPaddingException and other failures are
                // rethrown below.
                Sample.decrypted[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[n])));
            }
            return decrypted[n];
        }
        catch (Throwable thrown) {
            // Crypto checked exceptions escape unwrapped because rethrow never returns normally.
            throw Sample.rethrow(thrown);
        }
    }

    private static void initStrings() {
        try {
            // This seed, XORed with the mask, gives the DES key.
            key = 5331009314571282073L;
            long key = Sample.key ^ 0x2637E7AC6159A29FL;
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
                        // Ciphertext for slot 0, read later by decrypt.
                        Sample.encrypted[0] = "NMk2Q9GadopAs4Asfg86UtIQQBsXcIFKLdgc+DSXWEg=";
                        break;
                    }
                    case 1: {
                        Sample.encrypted[0] = "NMk2Q9GadopAs4Asfg86UtIQQBsXcIFKP0IpANsHIbY=";
                        break;
                    }
                    case 2: {
                        Sample.encrypted[0] = "/yqnkDKPYGVT1FBvwtQzxg==";
                        break;
                    }
                    case 4: {
                        Sample.encrypted[0] = "wTHVWKxlij0=";
                        break;
                    }
                }
                ++b;
            }
        }
        catch (Throwable thrown) {
            throw Sample.rethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // The erased cast lets a checked throwable propagate without being declared.
        throw (T)t;
    }

    private static String callSite(int n, long l) {
        // Slot 0 holds the linked call site, or the error from linking it.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // Calls the bootstrap handle with a lookup, a name used only in error text, and
                // the (int,long)String type.
                linkage = Linkage.keep(0, Linkage.site(Sample.bootstrapHandle(), MethodHandles.lookup(), "-1396473209", Sample.callSiteType()), null);
            }
            catch (LinkageError error) {
                // Caching the error makes each later call rethrow it rather than relink.
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs these exact static types (int, long, returning String), which site
            // verified during linking.
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the handle to bootstrap, or the error from finding it.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(Sample.class, "bootstrap", Sample.bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                // Converts the reflective failure into a LinkageError, which get() can throw
                // unchecked.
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
         * Two lazily filled slots: 0 for the call site and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int n, Object value, LinkageError error) {
            // compareAndSet keeps the first stored Linkage, so racing threads all get the same
            // result.
            Linkage.cells.compareAndSet(n, null, new Linkage(value, error));
            return Linkage.cells.get(n);
        }

        Object get() {
            // Rethrows the stored error on each access.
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
                // Compares the target type with the requested MethodType at lookupAndArgs[2] so
                // that invokeExact cannot fail later on a type mismatch.
                if (!((CallSite)callSite).getTarget().type().equals(lookupAndArgs[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            }
            catch (Error error) {
                // Errors pass through unchanged; other throwables are wrapped in
                // BootstrapMethodError.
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
            // A LinkageError carried as the cause is returned directly.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            // Fallback for other reflective failures, replaced below for access, method and field
            // failures.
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
            // Uses the exception's own cause if it has one, otherwise the exception itself.
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }

}
