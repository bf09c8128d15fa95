/*
 * Holds a two-byte attribute body whose only value is a constant-pool index, read by
 * hostClassIndex and re-mapped into another ConstPool by copy. The private constructor used by
 * copy gets its superclass string from decrypt. On first use, decrypt links a MutableCallSite
 * whose target is decryptString, caching the call site in Linkage.cells slot 0 and the bootstrap
 * handle in slot 1. decryptString turns its long argument into a DES key, decrypts a Base64 entry
 * of encryptedStrings and memoises the text in decryptedCache. The static initializer must fill
 * encryptedStrings before any decrypt call.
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

/**
 * {@code NestHost_attribute}.
 */
public class NestHostAttribute extends AttributeInfo {
    /**
     * The name of this attribute "NestHost".
     */
    public static final String tag = "NestHost";

    /**
     * Parsing constructor for an attribute read from a class-file stream; all reading is delegated
     * to the superclass.
     */
    NestHostAttribute(ConstPool cp, int n, DataInputStream in) throws IOException {
        super(cp, n, in);
    }

    /**
     * Allocates a fresh two-byte body and writes hostClass into it big-endian at offset 0, where
     * hostClassIndex reads it back. The superclass string comes from decrypt slot 0, which links
     * the call site on the first construction.
     */
    private NestHostAttribute(ConstPool cp, int hostClass) {
        super(cp, decrypt(0, (0 & ~0) | (0x4d02b63c68b04f38L ^ 0X31L)), new byte[2]);
        ByteArray.write16bit(hostClass, get(), 0);
    }

    /**
     * Creates a copy attribute. This method is used
     * for creating a copy of this attribute and substituting class names
     * by the given map {@code newClassnames}.
     */
    @Override
    public AttributeInfo copy(ConstPool newCp, Map<String, String> newClassnames) {
        int c = ByteArray.readU16bit(get(), 0);
        // ConstPool.copy brings the entry at index c into newCp, applying newClassnames, and
        // returns its index there; that index becomes the new body.
        int new_c = getConstPool().copy(c, newCp, newClassnames);
        return new NestHostAttribute(newCp, new_c);
    }

    /**
     * Returns {@code host_class_index}, which
     * represents the host of the nest to which this class belongs.
     */
    public int hostClassIndex() {
        // Read as unsigned 16 bits, so the result is always in 0..65535.
        return ByteArray.readU16bit(info, 0);
    }

    /**
     * Indexed by the int passed to decryptString; a slot stays null until its first decryption and
     * is then reused for every later call.
     */
    private static String[] decryptedCache = new String[1];

    /**
     * Base64 ciphertext filled by initEncryptedStrings; decryptString reads from it, so it must be
     * populated before the first decrypt.
     */
    private static String[] encryptedStrings = new String[1];

    private static long keySeed;

    static {
        // Class initialization finishes before any constructor of this class runs, so the private
        // constructor's decrypt call always sees a filled encryptedStrings.
        initEncryptedStrings();
    }

    // Bootstrap that binds the string call site to the decrypting method.
    private static Object bootstrapDecrypt(MethodHandles.Lookup caller, String dn, MethodType dt) {
        try {
            // Finds decryptString by its (int, long) to String descriptor and adapts it to dt with
            // asType, so Linkage.site's exact type check passes when dt matches. Any lookup
            // failure is wrapped with the class path, dn and dt in the message.
            return new MutableCallSite(caller.findStatic(NestHostAttribute.class, "decryptString", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", NestHostAttribute.class.getClassLoader())).asType(dt));
        } catch (Exception e) {
            throw new RuntimeException("javassist/bytecode/NestHostAttribute:" + dn + ":" + dt.toString(), e);
        }
    }

    private static String decryptString(int i, long l) {
        try {
            // The key depends only on l, so the same arguments always yield the same key.
            long mixedKey = (l ^ 0X31L) ^ 0X542ad100747058ccL;
            // The cipher is only built when the slot is empty; cached text is returned directly.
            if (decryptedCache[i] == null) {
                javax.crypto.Cipher c;
                javax.crypto.SecretKeyFactory skf;
                try {
                    // DES in CBC mode with PKCS5 padding; a missing algorithm is reported as a
                    // RuntimeException carrying only the class path.
                    c = javax.crypto.Cipher.getInstance("DES/".concat("CBC/P").concat("KCS5Padding"));
                    skf = javax.crypto.SecretKeyFactory.getInstance("DES");
                } catch (Exception ex) {
                    throw new RuntimeException("javassist/bytecode/NestHostAttribute");
                }
                // Splits mixedKey into eight bytes, most significant first: byte 0 is bits 63..56,
                // and for idx 1 the left shift by 8 followed by an unsigned right shift by 56
                // leaves bits 55..48, down to idx 7 giving bits 7..0.
                byte[] dkb = new byte[8];
                dkb[0] = (byte) (mixedKey >>> 56);
                for (int idx = 1; idx < 8; idx++)
                    dkb[idx] = (byte) (mixedKey << idx * 8 >>> 56);
                // The IV is all zero bytes.
                c.init(javax.crypto.Cipher.DECRYPT_MODE, skf.generateSecret(new javax.crypto.spec.DESKeySpec(dkb)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
                // doFinal decrypts and strips the padding, and the bytes become a String in the
                // platform default charset.
                decryptedCache[i] = new String(c.doFinal(Base64.getDecoder().decode(encryptedStrings[i])));
            }
            return decryptedCache[i];
        } catch (Throwable undeclared) {
            // Rethrows checked failures such as bad padding without wrapping them, so callers see
            // the original type.
            throw rethrow(undeclared);
        }
    }

    private static void initEncryptedStrings() {
        try {
            keySeed = 5549198061444550456L;
            long mixedKey = keySeed ^ 0X542ad100747058ccL;
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("DES/".concat("CBC/P".concat("KCS5Padding")));
            javax.crypto.SecretKeyFactory skf = javax.crypto.SecretKeyFactory.getInstance("DES");
            byte[] dkb = new byte[8];
            dkb[0] = (byte) (mixedKey >>> 56);
            for (int idx = 1; idx < 8; idx++) dkb[idx] = (byte) (mixedKey << idx * 8 >>> 56);
            c.init(javax.crypto.Cipher.DECRYPT_MODE, skf.generateSecret(new javax.crypto.spec.DESKeySpec(dkb)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
            {
                // With cnt set to 1 the loop body runs once, for idx 0, so encryptedStrings[0]
                // receives the case 0 text.
                int idx = 0, cnt = 1;
                do {
                    switch (idx) {
                        case 0:
                            encryptedStrings[0] = "ONADPKRwrJl628fzCbw6Ug==";
                            break;
                        case 1:
                            encryptedStrings[0] = "ONADPKRwrJkaoCwQrmc3dA==";
                            break;
                        case 2:
                            encryptedStrings[0] = "fvguDIzow3izc+z14B++/Q==";
                            break;
                        case 4:
                            encryptedStrings[0] = "qa1bqBCqTlQ=";
                            break;
                    }
                } while (++idx < cnt);
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * The generic throws clause lets a checked Throwable leave a method that declares none. The
     * return type allows call sites to write throw rethrow(t), so the compiler sees that control
     * ends there.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // Links the call site on first use and invokes its target.
    private static String decrypt(int i, long l) {
        // Slot 0 holds either the linked call site or the LinkageError from linking it.
        NestHostAttribute.Linkage.Cell linked = NestHostAttribute.Linkage.cells.get(0);
        if (linked == null)
            try {
                // site calls the bootstrap with a lookup, a name and the (int, long) to String
                // type, and accepts only a CallSite whose target has exactly that type. keep uses
                // compareAndSet, so if threads race the first stored cell wins and every thread
                // uses it.
                linked = NestHostAttribute.Linkage.keep(0, NestHostAttribute.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1694718302", decryptType()), null);
            } catch (LinkageError le) {
                // Caching the failure makes later calls rethrow the same error instead of
                // relinking.
                linked = NestHostAttribute.Linkage.keep(0, null, le);
            }
        try {
            // invokeExact requires the call's static types to match the target exactly: int and
            // long in, String out, which the cast supplies.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw NestHostAttribute.Linkage.pass(t);
        }
    }

    /**
     * Slot 1 caches the handle to bootstrapDecrypt; failure turns reflective exceptions into the
     * matching LinkageError before they are cached.
     */
    private static MethodHandle bootstrapHandle() {
        NestHostAttribute.Linkage.Cell linked = NestHostAttribute.Linkage.cells.get(1);
        if (linked == null)
            try {
                linked = NestHostAttribute.Linkage.keep(1, MethodHandles.lookup().findStatic(NestHostAttribute.class, "bootstrapDecrypt", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                linked = NestHostAttribute.Linkage.keep(1, null, NestHostAttribute.Linkage.failure(ex));
            } catch (LinkageError le) {
                linked = NestHostAttribute.Linkage.keep(1, null, le);
            }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] b = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, b);
    }

    private static MethodType decryptType() {
        Class<?>[] t = {int.class, long.class};
        return MethodType.methodType(String.class, t);
    }

    private static final class Linkage {
        /**
         * Two slots, 0 for the call site and 1 for the bootstrap handle, each set at most once
         * through keep.
         */
        static final AtomicReferenceArray<Cell> cells = new AtomicReferenceArray(2);

        static final class Cell {
            final Object value;

            final LinkageError error;

            Cell(Object value, LinkageError error) {
                this.value = value;
                this.error = error;
            }

            /**
             * A cached error is thrown again on every call; otherwise the stored value is
             * returned.
             */
            Object get() {
                if (this.error != null)
                    throw this.error;
                return this.value;
            }
        }

        static Cell keep(int label, Object value, LinkageError error) {
            // Returns whatever the slot holds after the attempt, which may be another thread's
            // cell.
            cells.compareAndSet(label, null, new Cell(value, error));
            return cells.get(label);
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object temp = bootstrap.invokeWithArguments(args);
                if (!(temp instanceof CallSite))
                    throw new ClassCastException();
                // args[2] is the requested MethodType; a mismatch raises WrongMethodTypeException,
                // which the catch below wraps in BootstrapMethodError.
                if (!((CallSite) temp).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return temp;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Rejects bootstraps with fewer than two parameters or whose first parameter is
                // not Lookup. Otherwise it passes the bootstrap's result through an identity
                // handle of type args[2], which converts it to that type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            // A cause that is already a LinkageError is returned as it is. Otherwise
            // IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
            // NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
            // IncompatibleClassChangeError.
            if (ex.getCause() instanceof LinkageError)
                return (LinkageError) ex.getCause();
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException)
                error = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException)
                error = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException)
                error = new NoSuchFieldError(ex.getMessage());
            // The cause is the exception's own cause when present, else the exception itself.
            error.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
