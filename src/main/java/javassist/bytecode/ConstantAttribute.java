/*
 * Represents a ConstantValue attribute whose data is two bytes holding a constant pool index. The
 * public constructor gets the attribute name from invokeSite and stores the index big-endian,
 * getConstantValue reads it back, and copy moves the referenced constant into another pool and
 * builds a fresh attribute around the new index. invokeSite resolves and caches, in Linkage cell
 * 0, a call site targeting decrypt, which derives a DES key from its long argument, decrypts the
 * Base64 text set by the static initializer, and memoizes the string in decodedCache. Cell 1 holds
 * the bootstrap handle, and any resolution error is cached and rethrown.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * ConstantValue_attribute.
 */
public class ConstantAttribute extends AttributeInfo {
    /**
     * The name of the {@code ConstantValue} attribute.
     */
    public static final String tag = "ConstantValue";

    /**
     * Constructs a {@code ConstantValue} attribute.
     */
    ConstantAttribute(ConstPool cp, int n, DataInputStream in)
            throws IOException {
        super(cp, n, in);
    }

    /**
     * Constructs a {@code ConstantValue} attribute.
     *
     * @param cp            a constant pool table
     * @param index         the index into the constant pool
     *                      table.
     */
    public ConstantAttribute(ConstPool cp, int index) {
        // The name is computed at run time: the second argument is XORed with 0x20 here and again
        // with 0x20 inside decrypt, so the two XORs cancel and the key rests on the literal and
        // the other mask alone.
        super(cp, invokeSite(0x0, 0x83f7718bfb3c270cL ^ 0x20L));
        byte[] bvalue = new byte[2];
        // Stored big-endian in two bytes: index 0x1234 becomes {0x12, 0x34}; bits above 16 are
        // dropped, so an index of 0x10005 would store 5.
        bvalue[0] = (byte)(index >>> 8);
        bvalue[1] = (byte)index;
        set(bvalue);
    }

    /**
     * Returns the index into the constant pool table.
     */
    public int getConstantValue() {
        return ByteArray.readU16bit(get(), 0);
    }

    @Override
    public AttributeInfo copy(ConstPool newCp,
                              Map<String, String> classnames)
    {
        // The constant is copied first because the new attribute must point at its index in newCp,
        // not at the old one in this pool.
        int index = getConstPool().copy(getConstantValue(), newCp, classnames);
        return new ConstantAttribute(newCp, index);
    }

    /**
     * Results are memoized per index, so the DES work runs once per slot; i must be a valid slot
     * of both arrays, which here means only 0.
     */
    private static String decrypt(int i, long j) {
        try {
            long key = j ^ 0x20L ^ 0x2db79971fe89346fL;

            // decode the string once and cache it
            if (decodedCache[i] == null) {
                Cipher decryptCipher = null;
                SecretKeyFactory skf = null;
                try {
                    // If either JCE lookup fails, a RuntimeException naming this class is thrown
                    // instead.
                    decryptCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    skf = SecretKeyFactory.getInstance("DES");

                } catch (Exception e) {
                    throw new RuntimeException("javassist/bytecode/ConstantAttribute");
                }
                // convert long to byte array
                byte[] encryptionKeyBits = new byte[8];
                // Byte b of the key is bits 63-8b down to 56-8b; for example, key
                // 0xA1B2C3D4E5F60718L yields 0xA1, 0xB2, and so on through 0x18.
                encryptionKeyBits[0] = (byte) (key >>> 56);
                for (int b = 1; b < 8; b++) {
                    encryptionKeyBits[b] = (byte) (key << (b * 8)  >>> 56);
                }

                SecretKey secretKey = skf.generateSecret(new DESKeySpec(encryptionKeyBits));
                decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
                // Base64 decoding happens before decryption; invalid Base64 throws
                // IllegalArgumentException and a wrong key usually fails the padding check in
                // doFinal, both rethrown by the catch below.
                String decodedString = new String(decryptCipher.doFinal(Base64.getDecoder().decode(encodedValues[i])));
                decodedCache[i] = decodedString;
            }

            return decodedCache[i];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Runs once from the static block, builds the same kind of key decrypt does from keyBits, and
     * fills encodedValues.
     */
    private static void initEncodedValues() {
        try {
            keyBits = -8937550089464043764L;
            long key = keyBits ^ 0x2db79971fe89346fL;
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
            // Only index 0 is visited, so the case 0 text is the one stored.
            for (int stringNo = 0; stringNo < encodedStringsCount; stringNo++) {
                switch (stringNo) {
                        case 0: encodedValues[0] = "AF3PLxlIfpByvCB8mOpyPg=="; break;
                        case 1: encodedValues[0] = "AF3PLxlIfpDLlOCFUIitSTTPAPUuEl8Y"; break;
                        case 2: encodedValues[0] = "nmpxG4RS99LiT8cvJZYTRg=="; break;
                        case 4: encodedValues[0] = "xmSWoFnzyHOkfWmBuPi3tw=="; break;
                        default: break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Each array has one slot and is created before the static block runs, since static
     * initializers execute in source order.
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

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts decrypt's (int, long) -> String type to the type the caller asked for
            // before it becomes the site's target.
            return new MutableCallSite(lookup.findStatic(ConstantAttribute.class,
                    "decrypt",
                    MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", ConstantAttribute.class.getClassLoader()
                    )).asType(type));
        } catch (Exception e) {
            // Lookup or adaptation failures carry name and type in the message, the only place
            // name is used.
            throw new RuntimeException("javassist/bytecode/ConstantAttribute:" + name + ":" + type.toString(), e);
        }
    }

    private static String invokeSite(int i, long k) {
        // The first call builds the site from bootstrapHandle with the fixed name string and
        // siteType; later calls reuse cell 0.
        Linkage bootstraps = Linkage.cells.get(0);
        if (bootstraps == null) {
            try {
                bootstraps = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1982793842", siteType()), null);
            } catch (LinkageError error) {
                bootstraps = Linkage.keep(0, null, error);
            }
        }
        try {
            // A stored error makes value throw here, and any throwable from decrypt leaves through
            // pass without wrapping.
            return (String) ((CallSite) bootstraps.value()).getTarget().invokeExact(i, k);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Resolved once: a ReflectiveOperationException is converted by failure, a LinkageError is
        // stored as is, and either is thrown on each later call through value.
        Linkage bootstraps = Linkage.cells.get(1);
        if (bootstraps == null) {
            try {
                bootstraps = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantAttribute.class, "bootstrap",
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
        // Callers write throw rethrow(t) so the compiler sees the path end, while the throwable
        // itself escapes unwrapped.
        throw (T) thrown;
    }

    // caches the resolved call site (cell 0) and bootstrap handle (cell 1), or the error raised resolving them
    private static final class Linkage {

        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        Object value() {
            if (error != null) throw error;
            return value;
        }

        static Linkage keep(int pos, Object value, LinkageError error) {
            // compareAndSet against null means a slot is written at most once; the final get
            // returns whichever entry won.
            cells.compareAndSet(pos, null, new Linkage(value, error));
            return cells.get(pos);
        }

        static LinkageError failure(ReflectiveOperationException rootCause) {
            // If the reflective exception already wraps a LinkageError, that error is reused;
            // otherwise a NoSuchMethodException, for example, becomes a NoSuchMethodError with the
            // same message.
            if (rootCause.getCause() instanceof LinkageError) return (LinkageError) rootCause.getCause();
            LinkageError error = new IncompatibleClassChangeError(rootCause.getMessage());
            if (rootCause instanceof IllegalAccessException) error = new IllegalAccessError(rootCause.getMessage());
            if (rootCause instanceof NoSuchMethodException) error = new NoSuchMethodError(rootCause.getMessage());
            if (rootCause instanceof NoSuchFieldException) error = new NoSuchFieldError(rootCause.getMessage());
            error.initCause(rootCause.getCause() == null ? rootCause : rootCause.getCause());
            return error;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments here are lookup, name and type, so arguments[2] is the MethodType
                // the site must have.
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Rejects a bootstrap that takes fewer than two parameters or whose first
                // parameter is not a Lookup.
                if (bootstrap.type().parameterCount() < 2 || !bootstrap.type().parameterType(0).equals(MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                // The identity handle typed by the class in arguments[2] casts the bootstrap's
                // result to that class on invoke.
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
