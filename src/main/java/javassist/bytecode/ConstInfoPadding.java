/*
 * Models a constant pool entry that carries no data: it reports tag 0, writes no bytes, and copies
 * itself by returning the index from dest.addConstInfoPadding. Only print produces text, and that
 * text is made at run time. invokeSite resolves, once, a call site whose target is decrypt, going
 * through bootstrapHandle and bootstrap, and keeps both results in the nested Linkage cells.
 * decrypt builds a DES key from its long argument, decrypts the Base64 text the static initializer
 * placed in encodedValues, and caches the plain string per index. A failed resolution is stored,
 * so later calls rethrow the same error.
 */
package javassist.bytecode;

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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class ConstInfoPadding extends ConstInfo {
    public ConstInfoPadding(int thisIndex) {
        super(thisIndex);
    }

    @Override
    public int getTag() {
        return 0;
    }

    @Override
    public int copy(ConstPool src, ConstPool dest, Map<String, String> classnames) {
        // src and classnames go unused because there is nothing to translate; the returned index
        // is whatever dest assigns to its new padding entry.
        return dest.addConstInfoPadding();
    }

    /**
     * Writing nothing means this entry adds no bytes to the serialized pool.
     */
    @Override
    public void write(DataOutputStream out) throws IOException {
    }

    @Override
    public void print(PrintWriter out) {
        // An int and a long literal are passed so the argument types match siteType exactly, as
        // invokeExact in invokeSite requires; the printed text is decrypt's cached result for slot
        // 0.
        out.println(invokeSite(0x0, 6597179775246325731L));
    }

    private static String decrypt(int i, long j) {
        try {
            // The long argument is only half of the key: it is XORed with two fixed masks, so
            // callers must pass the exact value paired with this slot, or doFinal will usually
            // reject the padding and the error is rethrown unchecked.
            long key = j ^ 0x50L ^ 0x2a4712ec86fff90aL;

            // decode the string once and cache it
            if (decodedCache[i] == null) {
                Cipher decryptCipher = null;
                SecretKeyFactory skf = null;
                try {
                    decryptCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    skf = SecretKeyFactory.getInstance("DES");

                } catch (Exception e) {
                    throw new RuntimeException("javassist/bytecode/ConstInfoPadding");
                }
                // convert long to byte array
                byte[] encryptionKeyBits = new byte[8];
                // Big-endian split: key >>> 56 takes the top byte and (key << 8b) >>> 56 takes
                // byte b, so 0x0102030405060708L becomes {1, 2, 3, 4, 5, 6, 7, 8}.
                encryptionKeyBits[0] = (byte) (key >>> 56);
                for (int b = 1; b < 8; b++) {
                    encryptionKeyBits[b] = (byte) (key << (b * 8)  >>> 56);
                }

                SecretKey secretKey = skf.generateSecret(new DESKeySpec(encryptionKeyBits));
                // A zero IV is used, so decryption works only for text encrypted in CBC mode with
                // the same zero IV.
                decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
                // The decrypted bytes become text through the platform default charset.
                String decodedString = new String(decryptCipher.doFinal(Base64.getDecoder().decode(encodedValues[i])));
                decodedCache[i] = decodedString;
            }

            return decodedCache[i];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static void initEncodedValues() {
        try {
            // keyBits keeps the seed in a static field; the key built below is that seed XORed
            // with the same mask decrypt uses.
            keyBits = 6597179775246325683L;
            long key = keyBits ^ 0x2a4712ec86fff90aL;
            Cipher decryptCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            byte[] encryptionKeyBits = new byte[8];
            encryptionKeyBits[0] = (byte) (key >>> 56);
            for (int b = 1; b < 8; b++) {
                encryptionKeyBits[b] = (byte) (key << (b * 8)  >>> 56);
            }
            SecretKey secretKey = skf.generateSecret(new DESKeySpec(encryptionKeyBits));
            decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            final int encodedStringsCount = 1;
            // With a count of one the loop visits only stringNo 0, so case 0 fills the single slot
            // that decrypt later reads.
            for (int stringNo = 0; stringNo < encodedStringsCount; stringNo++) {
                switch (stringNo) {
                        case 0: encodedValues[0] = "juxs4xMBpRE="; break;
                        case 1: encodedValues[0] = "8wAr8v4y86fvbSh0xXG07A=="; break;
                        case 2: encodedValues[0] = "nwDVKTswo8s57iZkXM7M/w=="; break;
                        case 4: encodedValues[0] = "b4BryZTVly7qtBzOCXNuQfV9BqtZsPhi"; break;
                        default: break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * These initializers run before the static block below because static initialization follows
     * source order; moving the block above them would make initEncodedValues write into a null
     * array.
     */
    private static String[] decodedCache = new String[1];
    private static String[] encodedValues = new String[1];
    private static long keyBits;

    static {
        initEncodedValues();
    }

    private static MethodType siteType() {
        return MethodType.methodType(String.class,
                new Class<?>[]{int.class, long.class});
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class,
                new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Builds the call site by looking up decrypt in this class and adapting it with asType to the
     * requested type; name appears only in the failure message.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ConstInfoPadding.class,
                    "decrypt",
                    MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", ConstInfoPadding.class.getClassLoader()
                    )).asType(type));
        } catch (Exception e) {
            throw new RuntimeException("javassist/bytecode/ConstInfoPadding:" + name + ":" + type.toString(), e);
        }
    }

    private static String invokeSite(int m, long m2) {
        // Cell 0 caches the call site, so lookup and bootstrapping happen on the first call only;
        // a LinkageError from that first attempt is cached as well.
        Linkage bootstraps = Linkage.cells.get(0);
        if (bootstraps == null) {
            try {
                bootstraps = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1971979996", siteType()), null);
            } catch (LinkageError error) {
                bootstraps = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types (int, long) -> String here to match the target
            // exactly, which the cast and parameter types ensure.
            return (String) ((CallSite) bootstraps.value()).getTarget().invokeExact(m, m2);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to bootstrap; reflective failures are turned into linkage
        // errors by failure before being stored.
        Linkage bootstraps = Linkage.cells.get(1);
        if (bootstraps == null) {
            try {
                bootstraps = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstInfoPadding.class, "bootstrap",
                        bootstrapType()), null);
            } catch (
                    ReflectiveOperationException error) {
                bootstraps = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                bootstraps = Linkage.keep(1, null, error);
            }
        }
        return ((MethodHandle) bootstraps.value());
    }

    // throws any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so checked throwables pass through;
        // the RuntimeException return type only lets callers write throw rethrow(t).
        throw (T) thrown;
    }

    // caches the resolved call site (cell 0) and bootstrap handle (cell 1), or the error raised resolving them
    private static final class Linkage {

        /**
         * One slot per cached item; a slot stays null until the first keep for it.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * A stored error is rethrown on every access, so a failed resolution is never retried.
         */
        Object value() {
            if (error != null) throw error;
            return value;
        }

        static Linkage keep(int pos, Object value, LinkageError error) {
            // Only the first Linkage stored in a slot survives; a thread that loses the race gets
            // the winner's entry back.
            cells.compareAndSet(pos, null, new Linkage(value, error));
            return cells.get(pos);
        }

        /**
         * Maps IllegalAccessException, NoSuchMethodException and NoSuchFieldException to the
         * matching Error and anything else to IncompatibleClassChangeError; a cause that is
         * already a LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException rootCause) {
            if (rootCause.getCause() instanceof LinkageError) return (LinkageError) rootCause.getCause();
            LinkageError error = new IncompatibleClassChangeError(rootCause.getMessage());
            if (rootCause instanceof IllegalAccessException) error = new IllegalAccessError(rootCause.getMessage());
            if (rootCause instanceof NoSuchMethodException) error = new NoSuchMethodError(rootCause.getMessage());
            if (rootCause instanceof NoSuchFieldException) error = new NoSuchFieldError(rootCause.getMessage());
            error.initCause(rootCause.getCause() == null ? rootCause : rootCause.getCause());
            return error;
        }

        /**
         * arguments are the lookup, name and expected type, in that order; the result must be a
         * CallSite whose target type equals arguments[2]. Errors propagate unchanged, other
         * throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object created = bootstrap.invokeWithArguments(arguments);
                if (!(created instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!(((CallSite) created).getTarget().type().equals(arguments[2]))) {
                    throw new WrongMethodTypeException();
                }
                return created;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first a Lookup, and passes its
         * result through an identity handle for the class in arguments[2], which casts it to that
         * class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || !bootstrap.type().parameterType(0).equals(MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)
                        arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
