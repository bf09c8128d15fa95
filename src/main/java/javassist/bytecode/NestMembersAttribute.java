/*
 * Holds an attribute body made of a 16-bit count followed by that many 16-bit constant-pool
 * indexes, read by numberOfClasses and memberClass. copy rebuilds the body with every index
 * re-mapped into another ConstPool. The private constructor's superclass string comes from
 * decrypt, which on first use links a MutableCallSite to decryptString through a bootstrap handle,
 * caching both in Linkage.cells. decryptString derives a DES key from its long argument, decrypts
 * a Base64 entry of encryptedStrings and memoises the result. The static initializer fills
 * encryptedStrings before any constructor can call decrypt.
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
 * {@code NestMembers_attribute}.
 */
public class NestMembersAttribute extends AttributeInfo {
    /**
     * The name of this attribute "NestMembers".
     */
    public static final String tag = "NestMembers";

    /**
     * Parsing constructor for an attribute read from a class-file stream; the superclass does all
     * the reading.
     */
    NestMembersAttribute(ConstPool cp, int n, DataInputStream in) throws IOException {
        super(cp, n, in);
    }

    private NestMembersAttribute(ConstPool cp, byte[] classesInfo) {
        // Takes classesInfo as the body without changing it; the first argument to decrypt
        // evaluates to 0, so it uses cache slot 0.
        super(cp, decrypt(0 & ~0, 250942499601240292L), classesInfo);
    }

    /**
     * Creates a copy attribute. This method is used
     * for creating a copy of this attribute and substituting class names
     * by the given map {@code newClassnames}.
     */
    @Override
    public AttributeInfo copy(ConstPool newCp, Map<String, String> newClassnames) {
        // The new body has the same length as the old one; anything past the last entry stays
        // zero.
        byte[] cinfo = get(), new_cinfo = new byte[cinfo.length];
        ConstPool srcCp = getConstPool();
        int num = ByteArray.readU16bit(cinfo, 0);
        // The count is copied unchanged, since only the indexes after it depend on the pool.
        ByteArray.write16bit(num, new_cinfo, 0);
        // i counts entries and j is the byte offset of entry i. For num 2 the entries sit at
        // offsets 2 and 4, so the body is six bytes long.
        int i = 0, j = 2;
        while (i < num) {
            int clazz = ByteArray.readU16bit(cinfo, j);
            // Copies the referenced entry into newCp under the newClassnames renaming and yields
            // its index there.
            int new_clazz = srcCp.copy(clazz, newCp, newClassnames);
            ByteArray.write16bit(new_clazz, new_cinfo, j);
            ++i;
            j += 2;
        }
        return new NestMembersAttribute(newCp, new_cinfo);
    }

    /**
     * Returns {@code number_of_classes}.
     */
    public int numberOfClasses() {
        // Unsigned 16-bit count at offset 0, in the range 0..65535.
        return ByteArray.readU16bit(info, 0);
    }

    /**
     * Returns a member of {@code classes}.
     */
    public int memberClass(int nth) {
        // Entry nth starts after the two-byte count: nth 0 reads offset 2, and nth 3 reads offset
        // 8.
        return ByteArray.readU16bit(info, nth * 2 + 2);
    }

    /**
     * Indexed by decryptString's int argument; a slot stays null until its first decryption.
     */
    private static String[] decryptedCache = new String[1];

    /**
     * Filled during class initialization and read by decryptString as Base64 ciphertext.
     */
    private static String[] encryptedStrings = new String[1];

    private static long keySeed;

    static {
        // This runs before any constructor of this class, so decrypt in the private constructor
        // finds the table filled.
        initEncryptedStrings();
    }

    // Bootstrap that binds the string call site to the decrypting method.
    private static Object bootstrapDecrypt(MethodHandles.Lookup caller, String dn, MethodType dt) {
        try {
            // Resolves decryptString by its (int, long) to String descriptor and adapts it to dt,
            // so the target type matches what Linkage.site checks. Failures are wrapped with the
            // class path, dn and dt.
            return new MutableCallSite(caller.findStatic(NestMembersAttribute.class, "decryptString", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", NestMembersAttribute.class.getClassLoader())).asType(dt));
        } catch (Exception e) {
            throw new RuntimeException("javassist/bytecode/NestMembersAttribute:" + dn + ":" + dt.toString(), e);
        }
    }

    private static String decryptString(int i, long l) {
        try {
            // The key depends only on l, so the same arguments always decrypt the same way.
            long mixedKey = (l ^ 0x5eL) ^ 0Xbc6250d493f9a8b7L;
            // The cipher is built only on the first request for a slot; later calls return the
            // cached String.
            if (decryptedCache[i] == null) {
                javax.crypto.Cipher c;
                javax.crypto.SecretKeyFactory skf;
                try {
                    // DES, CBC mode, PKCS5 padding; an unavailable algorithm is reported with only
                    // the class path.
                    c = javax.crypto.Cipher.getInstance("DES/".concat("CBC/PK").concat("CS5Padding"));
                    skf = javax.crypto.SecretKeyFactory.getInstance("DES");
                } catch (Exception ex) {
                    throw new RuntimeException("javassist/bytecode/NestMembersAttribute");
                }
                // Unpacks the 64-bit mixedKey into eight bytes, high byte first. For idx 2, the
                // left shift by 16 then the unsigned right shift by 56 yields bits 47..40.
                byte[] dkb = new byte[8];
                dkb[0] = (byte) (mixedKey >>> 56);
                for (int idx = 1; idx < 8; idx++)
                    dkb[idx] = (byte) (mixedKey << idx * 8 >>> 56);
                // The IV is all zero bytes.
                c.init(javax.crypto.Cipher.DECRYPT_MODE, skf.generateSecret(new javax.crypto.spec.DESKeySpec(dkb)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
                // doFinal decrypts and removes the padding, and the bytes are turned into text
                // with the platform default charset.
                decryptedCache[i] = new String(c.doFinal(Base64.getDecoder().decode(encryptedStrings[i])));
            }
            return decryptedCache[i];
        } catch (Throwable undeclared) {
            // Rethrows any checked failure from the cipher unchanged rather than wrapping it.
            throw rethrow(undeclared);
        }
    }

    private static void initEncryptedStrings() {
        try {
            keySeed = 250942499601240250L;
            long mixedKey = keySeed ^ 0Xbc6250d493f9a8b7L;
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("DES/".concat("CBC/PKCS5Padding"));
            javax.crypto.SecretKeyFactory skf = javax.crypto.SecretKeyFactory.getInstance("DES");
            byte[] dkb = new byte[8];
            dkb[0] = (byte) (mixedKey >>> 56);
            for (int idx = 1; idx < 8; idx++) dkb[idx] = (byte) (mixedKey << idx * 8 >>> 56);
            c.init(javax.crypto.Cipher.DECRYPT_MODE, skf.generateSecret(new javax.crypto.spec.DESKeySpec(dkb)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
            {
                // cnt is 1, so the do-while body runs only for idx 0 and stores the case 0 text.
                int idx = 0, cnt = 1;
                do {
                    switch (idx) {
                        case 0:
                            encryptedStrings[0] = "bI7/ET7Sik/lRmH7dSHbHA==";
                            break;
                        case 1:
                            encryptedStrings[0] = "bI7/ET7Sik/SDVkZA7Qggw==";
                            break;
                        case 2:
                            encryptedStrings[0] = "wce9ZPc9qJgEahV3tAHx5q89xsUf3CiB";
                            break;
                        case 4:
                            encryptedStrings[0] = "sNRjRxKCWPhneJA8PbkRWw==";
                            break;
                    }
                } while (++idx < cnt);
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Declaring throws T lets a checked Throwable escape unchecked; callers write throw rethrow(t)
     * so the compiler treats the path as ending.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // Links the call site on first use and invokes its target.
    private static String decrypt(int i, long l) {
        // Slot 0 caches the linked call site, or the LinkageError raised while linking it.
        Linkage.Cell linked = Linkage.cells.get(0);
        if (linked == null)
            try {
                // site invokes the bootstrap and insists on a CallSite whose target type equals
                // (int, long) to String. keep's compareAndSet means that when threads race, all of
                // them end up with the first stored cell.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1157651988", decryptType()), null);
            } catch (LinkageError le) {
                // The failure is cached so every later call rethrows it without relinking.
                linked = Linkage.keep(0, null, le);
            }
        try {
            // invokeExact demands an exact type match, so the arguments stay int and long and the
            // result is cast to String.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 1 caches the handle to bootstrapDecrypt, or the LinkageError that failure derived from
     * a reflective exception.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage.Cell linked = Linkage.cells.get(1);
        if (linked == null)
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(NestMembersAttribute.class, "bootstrapDecrypt", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (LinkageError le) {
                linked = Linkage.keep(1, null, le);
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
         * Slot 0 is the call site and slot 1 the bootstrap handle; keep only ever fills an empty
         * slot.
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
             * A stored error is thrown on every call; otherwise the stored value is returned.
             */
            Object get() {
                if (this.error != null)
                    throw this.error;
                return this.value;
            }
        }

        static Cell keep(int label, Object value, LinkageError error) {
            // If another thread filled the slot first, this cell is discarded and that thread's
            // cell is returned.
            cells.compareAndSet(label, null, new Cell(value, error));
            return cells.get(label);
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object temp = bootstrap.invokeWithArguments(args);
                if (!(temp instanceof CallSite))
                    throw new ClassCastException();
                // args[2] is the requested MethodType; a mismatch becomes
                // WrongMethodTypeException, which the catch below wraps in BootstrapMethodError.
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
                // Requires at least two parameters with Lookup first, then converts the
                // bootstrap's result through an identity handle typed by args[2].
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
            // A LinkageError cause is returned directly. Otherwise each reflective exception maps
            // to its error counterpart, defaulting to IncompatibleClassChangeError, with the cause
            // chained from the exception's cause or the exception itself.
            if (ex.getCause() instanceof LinkageError)
                return (LinkageError) ex.getCause();
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException)
                error = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException)
                error = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException)
                error = new NoSuchFieldError(ex.getMessage());
            error.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, used for call-site failures in decrypt.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
