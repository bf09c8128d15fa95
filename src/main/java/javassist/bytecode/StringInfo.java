/*
 * Models a constant-pool string entry that stores only the index of its UTF-8 text entry. The
 * entry is built from an index or read from a class-file stream, hashed and compared by that
 * index, written back as a tag byte plus a two-byte index, and copied by resolving its text
 * through the source pool. The label printed by print comes from decodeConst. That method links a
 * call site once; its target is decrypt, which Base64-decodes and DES-decrypts the single stored
 * entry that the static initializer filled in, then caches the result. Linkage cells keep the
 * first linking outcome, either a value or an error, for reuse by later calls.
 */
package javassist.bytecode;

import java.io.DataInputStream;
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * <code>CONSTANT_String_info</code>.
 *
 * <p>Javassist allows a programmer to use <code>CONSTANT_String_info</code>
 * to represent a constant-pool entry for a <code>String</code> object.
 *
 * @see javassist.bytecode.ConstPool
 * @see javassist.bytecode.StringInfo
 */
class StringInfo extends ConstInfo {
    /**
     * Written before the index by write and returned by getTag; 8 is the class-file tag for string
     * entries.
     */
    static final int tag = 8;

    /**
     * string_index.
     */
    int string;

    /**
     * Constructs an <code>CONSTANT_String_info</code>.
     *
     * @param stringIndex       a constant pool index of
     *                          a <code>CONSTANT_Utf8_info</code>
     *                          structure.
     * @param thisIndex         the index into the constant pool
     *                          table.
     */
    public StringInfo(int stringIndex, int thisIndex) {
        super(thisIndex);
        string = stringIndex;
    }

    public StringInfo(DataInputStream in, int thisIndex) throws IOException {
        super(thisIndex);
        // Reads an unsigned two-byte index, so the value ranges from 0 to 65535; the tag byte is
        // not read here and must already have been consumed by the caller.
        string = in.readUnsignedShort();
    }

    @Override
    public int hashCode() {
        // Hashing by the index alone keeps hashCode consistent with equals, which also compares
        // only the index.
        return string;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof StringInfo)
               && ((StringInfo)obj).string == string;
    }

    @Override
    public int getTag() {
        return tag;
    }

    @Override
    public int copy(ConstPool src, ConstPool dest, Map<String, String> map) {
        // The index is only meaningful in src, so the text is looked up there and re-added to
        // dest, whose own index is returned; map is not consulted, so the text is never renamed.
        return dest.addStringInfo(src.getUtf8Info(string));
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        out.writeByte(tag);
        // writeShort keeps the low 16 bits, mirroring the unsigned short read by the stream
        // constructor.
        out.writeShort(string);
    }

    @Override
    public void print(PrintWriter out) {
        // Slot 0 selects the cached entry; the long is combined with fixed constants inside
        // decrypt to form the DES key.
        out.print(decodeConst(0, 0x95c6208fdd7765c9L ^ 0x12L));
        out.println(string);
    }

    /**
     * Builds the call site for decodeConst: it finds decrypt by descriptor, adapts it with asType
     * to invocationType and wraps it in a MutableCallSite; any lookup failure becomes a
     * RuntimeException naming the class, name and type, which Linkage.site then wraps in
     * BootstrapMethodError.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String invocationName, MethodType invocationType) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(
                            StringInfo.class,
                            "decrypt",
                            MethodType.fromMethodDescriptorString(
                                    "(IJ)Ljava/lang/String;",
                                    StringInfo.class.getClassLoader()))
                            .asType(invocationType));
        } catch (final Exception e) {
            throw new RuntimeException(
                    "javassist/bytecode/StringInfo"
                        + ":" + invocationName + ":" + invocationType.toString(), e);
        }
    }

    /**
     * Decrypts the pooled string at the given index once and caches it.
     */
    private static String decrypt(final int mode, final long obfuscated) {
        try {
            // The key is derived on every call but used only while slot mode is still empty.
            final long key = obfuscated ^ 0x12L ^ 0xe0f9458c26019609L;
            // Decryption runs only on the first request for a slot; later calls return the stored
            // string.
            if (decryptedCache[mode] == null) {
                final Cipher cipher;
                final SecretKeyFactory factory;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    factory = SecretKeyFactory.getInstance("DES");
                } catch (final Exception e) {
                    // Failure to obtain the cipher or key factory is replaced by a
                    // RuntimeException holding only the class path, without the original cause.
                    throw new RuntimeException("javassist/bytecode/StringInfo");
                }
                final byte[] rawKey = new byte[8];
                // Splits the 64-bit key into bytes, most significant first: shifting left by i*8
                // and then unsigned right by 56 isolates byte i, so 0x0102030405060708 gives 01,
                // 02, ..., 08.
                rawKey[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; i++) {
                    rawKey[i] = (byte) (key << (i * 8) >>> 56);
                }
                final DESKeySpec spec = new DESKeySpec(rawKey);
                // CBC mode here uses an IV of eight zero bytes, so the first block depends only on
                // the key and ciphertext.
                cipher.init(Cipher.DECRYPT_MODE,
                        factory.generateSecret(spec),
                        new IvParameterSpec(new byte[8]));
                // Decodes the Base64 text, decrypts it and removes PKCS5 padding; new String uses
                // the platform default charset, and a wrong key usually surfaces as
                // BadPaddingException from doFinal.
                decryptedCache[mode] = new String(cipher.doFinal(Base64
                        .getDecoder()
                        .decode(encryptedStrings[mode])));
            }
            return decryptedCache[mode];
        } catch (final Throwable t) {
            // rethrow throws t unchanged, checked or not, so the return null line is never reached
            // and exists only to satisfy Java's definite-return rule.
            rethrow(t);
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        // The cast to T is erased, so any Throwable leaves without being wrapped or declared.
        throw (T) t;
    }

    /**
     * One slot per stored entry, indexed by mode; null means not yet decrypted.
     */
    private static String[] decryptedCache = new String[1];
    private static String[] encryptedStrings = new String[1];
    private static long keyFragment1;

    static {
        // Runs during class initialization, so encryptedStrings is filled before print can reach
        // decodeConst.
        initTables();
    }

    private static void initTables() {
        try {
            keyFragment1 = 0x95c6208fdd7765c9L;
            final long obfuscated = keyFragment1;
            final long key = obfuscated ^ 0xe0f9458c26019609L;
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
            // With poolSize 1 the loop visits index 0, and case 0 supplies encryptedStrings[0].
            for (int index = 0; index < poolSize; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = "kuEf4s/FOeKaatKEitew3g==";
                        break;
                    case 1:
                        encryptedStrings[0] = "kuEf4s/FOeJW5TXU9kPJRA==";
                        break;
                    case 2:
                        encryptedStrings[0] = "SLl8nWSnFezVimgwWd/ihA==";
                        break;
                    case 4:
                        encryptedStrings[0] = "mIXMCUdvDm0LF6XOy0AACg==";
                        break;
                    default:
                        break;
                }
            }
        } catch (final Throwable t) {
            // An exception here escapes class initialization; for anything other than an Error,
            // the JVM reports it as ExceptionInInitializerError.
            rethrow(t);
        }
    }

    private static String decodeConst(final int mode, final long obfuscated) {
        // Cell 0 holds the linked call site, or the error from linking it; once it is filled,
        // later calls skip linking.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // Linking passes the bootstrap handle, a lookup on this class, a name and the
                // (int, long) to String type; site checks that the result is a CallSite of exactly
                // that type.
                linkage = Linkage.keep(
                        0,
                        Linkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "-1377182519",
                                decodeType()),
                        null);
            } catch (final LinkageError error) {
                // A linking failure is stored as well, so every later call rethrows the same error
                // instead of retrying.
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the exact static types int, long and String, matching
            // decodeType, or it throws WrongMethodTypeException.
            return (String) ((CallSite) linkage.get())
                    .getTarget()
                    .invokeExact(mode, obfuscated);
        } catch (final Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to bootstrap, or the LinkageError from finding it.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                        1,
                        MethodHandles.lookup()
                                .findStatic(StringInfo.class,
                                        "bootstrap",
                                        bootstrapType()),
                        null);
            } catch (final ReflectiveOperationException e) {
                // Reflective failures are mapped by failure to the matching LinkageError subtype
                // before being stored.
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
         * Cell 0 holds the call site and cell 1 the bootstrap handle; keep sets a cell only from
         * null, so the first stored outcome wins and racing threads adopt it.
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
            // A stored error is rethrown on each access, so a failed link fails the same way each
            // time.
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
                // args[2] is the requested MethodType, and the target must match it exactly.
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

        /**
         * Requires the bootstrap to take at least two parameters with a Lookup first, invokes it,
         * and passes the result through identity on the class in args[2], which casts it to that
         * type.
         */
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException e) {
            // A LinkageError cause is returned as is; otherwise IllegalAccessException maps to
            // IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException
            // to NoSuchFieldError, and anything else to IncompatibleClassChangeError.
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
            // Attaches the original cause when there is one, otherwise the exception itself, so
            // the stack trace is kept.
            replacement.initCause(e.getCause() == null ? e : e.getCause());
            return replacement;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }
}
