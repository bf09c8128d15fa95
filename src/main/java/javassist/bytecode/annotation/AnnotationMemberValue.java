/*
 * A member value whose value is a nested annotation; it is tagged '@' and held as an Annotation.
 * getValue resolves the annotation's type through getType and hands it to AnnotationImpl.make to
 * build the runtime object. When no annotation is set, getType fails with a message that is stored
 * encrypted and resolved through a call site bound to decrypt. initStrings fills the ciphertext
 * table during class initialization, before any decrypt call.
 */
package javassist.bytecode.annotation;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Method;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.ClassPool;
import javassist.bytecode.ConstPool;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Nested annotation.
 *
 * @see MemberValueVisitor
 * @see MemberValue#accept(MemberValueVisitor)
 */
public class AnnotationMemberValue extends MemberValue {
    /**
     * The nested annotation; null when built through the one-argument constructor until setValue
     * is called.
     */
    Annotation value;

    /**
     * Single-slot cache of the decrypted message, filled on first use.
     */
    private static String[] decryptedCache = new String[1];

    /**
     * Base64 ciphertext for the single message, assigned by initStrings.
     */
    private static String[] encryptedStrings = new String[1];

    /**
     * Set during initialization; decrypt's parameter of the same name shadows it.
     */
    private static long key;

    static {
        // Runs at class initialization; if it throws, the class cannot be initialized.
        initStrings();
    }

    /**
     * Constructs an annotation-type member.
     * The initial value of this member is unknown.
     *
     * @param cp        constant pool
     */
    public AnnotationMemberValue(ConstPool cp) {
        // Delegates with a null annotation, so getType and getValue fail until a value is set.
        this(null, cp);
    }

    /**
     * Constructs an annotation-type member.
     *
     * @param a        the initial value.
     * @param cp       constant pool
     */
    public AnnotationMemberValue(Annotation a, ConstPool cp) {
        // '@' is the tag that marks this kind of member value.
        super('@', cp);
        value = a;
    }

    @Override
    Object getValue(ClassLoader cl, ClassPool cp, Method m)
        throws ClassNotFoundException
    {
        // getType runs first, so a null value fails here with ClassNotFoundException before
        // AnnotationImpl.make is reached.
        return AnnotationImpl.make(cl, getType(cl), cp, value);
    }

    @Override
    Class<?> getType(ClassLoader cl) throws ClassNotFoundException {
        if (value == null) {
            // The message is decrypted string 0, resolved through linkedString0.
            throw new ClassNotFoundException(linkedString0(0, 0x75b1054743200ac7L ^ 0x6dL));
        }
        else {
            // Loads the class named by the nested annotation's type name through the given loader.
            return loadClass(cl, value.getTypeName());
        }
    }

    /**
     * Returns the value of the member.
     */
    public Annotation getValue() { return value; }

    /**
     * Sets a new value of the member.
     */
    public void setValue(Annotation newValue) { value = newValue; }

    /**
     * Precondition: a value must be set, because value.toString() is called directly.
     */
    @Override
    public String toString() { return value.toString(); }

    /**
     * Writes the value of this member.
     */
    @Override
    public void write(AnnotationsWriter writer) throws IOException {
        // Writes this member's header through the writer before the nested annotation writes its
        // own body; swapping the two calls changes the output order.
        writer.annotationValue();
        value.write(writer);
    }

    /**
     * Accepts a visitor.
     *
     * @see MemberValueVisitor
     */
    @Override
    public void accept(MemberValueVisitor visitor) {
        // Double dispatch: the visitor's annotation-specific method receives this object.
        visitor.visitAnnotationMemberValue(this);
    }

    // Bootstrap for the string call sites; binds them to the decrypting method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType mt) {
        try {
            // Resolves decrypt as (int, long) → String and adapts it to mt; Linkage.site then
            // requires the resulting target type to equal the requested type.
            return new MutableCallSite(lookup.findStatic(AnnotationMemberValue.class, "decrypt", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", AnnotationMemberValue.class.getClassLoader())).asType(mt));
        } catch (Exception c) {
            throw new RuntimeException("javassist/bytecode/annotation/AnnotationMemberValue:" + methodName + ":" + mt.toString(), c);
        }
    }

    // Decrypts the string with the given index once and caches it.
    @SuppressWarnings("unused")
    private static String decrypt(int stringNumber, long key) {
        try {
            // The argument is XORed with 0x6d and then with a fixed constant to form the 64-bit
            // key material.
            key ^= 0x6dL;
            key ^= 0x39385b61d1e19a73L;
            // Only a cache miss decrypts; later calls return the cached string whatever key they
            // pass.
            if (decryptedCache[stringNumber] == null) {
                Cipher cipher;
                SecretKeyFactory keyFactory;
                try {
                    // If DES or its transformation is unavailable, this fails with a
                    // RuntimeException naming the class.
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    keyFactory = SecretKeyFactory.getInstance("DES");
                }
                catch (Exception e) {
                    throw new RuntimeException("javassist/bytecode/annotation/AnnotationMemberValue");
                }
                // Takes the eight bytes of the 64-bit value from high to low; for example,
                // 0xAABBCCDD00112233 gives AA, BB, CC, DD, 00, 11, 22, 33.
                byte[] bytes = new byte[8];
                bytes[0] = (byte) (key >>> 56);
                bytes[1] = (byte) ((key << (1 * 8)) >>> 56);
                bytes[2] = (byte) ((key << (2 * 8)) >>> 56);
                bytes[3] = (byte) ((key << (3 * 8)) >>> 56);
                bytes[4] = (byte) ((key << (4 * 8)) >>> 56);
                bytes[5] = (byte) ((key << (5 * 8)) >>> 56);
                bytes[6] = (byte) ((key << (6 * 8)) >>> 56);
                bytes[7] = (byte) ((key << (7 * 8)) >>> 56);
                DESKeySpec dks = new DESKeySpec(bytes);
                SecretKey key2 = keyFactory.generateSecret(dks);
                // CBC decryption here uses an IV of eight zero bytes.
                IvParameterSpec ivps = new IvParameterSpec(new byte[8]);
                cipher.init(Cipher.DECRYPT_MODE, key2, ivps);
                // Decodes the Base64 text, decrypts it and strips the padding, then decodes the
                // bytes with the platform default charset and caches the result.
                decryptedCache[stringNumber] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[stringNumber])));
            }
            return decryptedCache[stringNumber];
        } catch (Throwable e) {
            // Throws the caught Throwable itself, checked or not, without wrapping.
            throw rethrow(e);
        }
    }

    private static void initStrings() {
        try {
            // Builds a key and cipher in the same way as decrypt, then fills encryptedStrings
            // inside the loop.
            key = 8480565376942344903L;
            long keyBits = key ^ 0x39385b61d1e19a73L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (keyBits >>> 56);
            bytes[1] = (byte) ((keyBits << (1 * 8)) >>> 56);
            bytes[2] = (byte) ((keyBits << (2 * 8)) >>> 56);
            bytes[3] = (byte) ((keyBits << (3 * 8)) >>> 56);
            bytes[4] = (byte) ((keyBits << (4 * 8)) >>> 56);
            bytes[5] = (byte) ((keyBits << (5 * 8)) >>> 56);
            bytes[6] = (byte) ((keyBits << (6 * 8)) >>> 56);
            bytes[7] = (byte) ((keyBits << (7 * 8)) >>> 56);
            DESKeySpec dks = new DESKeySpec(bytes);
            SecretKey key2 = keyFactory.generateSecret(dks);
            IvParameterSpec ivps = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, key2, ivps);
            // dummy loop
            int s = 0 | 1;
            for(int i = 0; i < s; i++) {
                switch(i) {
                    case 0:
                        encryptedStrings[0] = "hOwUXYbOfhhtZN6LaoQd/y7K3HWVUh+w";
                        break;
                    case 1:
                        encryptedStrings[0] = "hOwUXYbOfhhtZN6LaoQd/3hE1Q48zRF6";
                        break;
                    case 2:
                        encryptedStrings[0] = "9KyEkomzB1e8/0y9Kz/Z6Q==";
                        break;
                    case 4:
                        encryptedStrings[0] = "MR4ZkHQay/1hGsuC+uX1uA==";
                        break;
                }
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * The unchecked cast to T lets any Throwable escape undeclared; the return type only lets
     * callers write throw rethrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }

    private static String linkedString0(final int index, final long keyPart) {
        // Cell 0 holds this method's call site once it is linked.
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
            Object boot = null;
            LinkageError failure = null;
            try {
                // Calls the bootstrap with a lookup, a name string and the (int, long) → String
                // type.
                boot = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-712005995", stringIntLongType());
            } catch (LinkageError e) {
                failure = e;
            }
            // The first outcome stored, whether site or error, is the one every caller then uses.
            cell = Linkage.keep(0, boot, failure);
        }
        try {
            // The call shape (int, long) → String must match the target exactly, which
            // Linkage.site checked.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, keyPart);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to bootstrap.
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            Object boot = null;
            LinkageError failure = null;
            try {
                boot = MethodHandles.lookup().findStatic(AnnotationMemberValue.class, "bootstrap", bootstrapType());
            } catch (ReflectiveOperationException e) {
                // Maps the reflective exception to the LinkageError the JVM would report for the
                // same failure.
                failure = Linkage.failure(e);
            } catch (LinkageError e) {
                failure = e;
            }
            cell = Linkage.keep(1, boot, failure);
        }
        // Rethrows the cached lookup failure on every call.
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        // Must match bootstrap's declared parameters (Lookup, String, MethodType) and its Object
        // return type, or findStatic fails.
        Class<?>[] stringBuilderParameters = new Class<?>[3];
        stringBuilderParameters[0] = MethodHandles.Lookup.class;
        stringBuilderParameters[1] = String.class;
        stringBuilderParameters[2] = MethodType.class;

        return MethodType.methodType(Object.class, stringBuilderParameters);
    }

    private static MethodType stringIntLongType() {
        // Same shape as decrypt: (int, long) → String.
        Class<?>[] stringBuilderParameters = new Class<?>[2];
        stringBuilderParameters[0] = int.class;
        stringBuilderParameters[1] = long.class;

        return MethodType.methodType(String.class, stringBuilderParameters);
    }

    @SuppressWarnings("unused")
    private static final class Linkage {
        /**
         * Two slots: 0 for the string call site and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int i, Object value, LinkageError error) {
            // Only fills an empty slot, so concurrent first calls all agree on the stored outcome.
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        Object get() {
            // A cached failure is thrown again on every access.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle mh, Object... args) {
            try {
                // args are the lookup, the name and the expected type, in that order.
                Object o = mh.invokeWithArguments(args);
                if (!(o instanceof CallSite)) throw new ClassCastException();
                // Requires the site's target type to equal the requested type in args[2].
                if (! ((CallSite) o).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return o;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle mh, Object... args) {
            try {
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException err) {
            // An existing LinkageError cause is returned directly.
            if (err.getCause() instanceof LinkageError) return (LinkageError) err.getCause();
            // Starts from IncompatibleClassChangeError, and the checks below narrow it by
            // exception type.
            LinkageError cause = new IncompatibleClassChangeError(err.getMessage());
            if (err instanceof IllegalAccessException) cause = new IllegalAccessError(err.getMessage());
            if (err instanceof NoSuchMethodException) cause = new NoSuchMethodError(err.getMessage());
            if (err instanceof NoSuchFieldException) cause = new NoSuchFieldError(err.getMessage());
            // Keeps the underlying cause when there is one, and otherwise the reflective exception
            // itself.
            cause.initCause(err.getCause() == null ? err : err.getCause());
            return cause;
        }

        /**
         * Rethrows without wrapping, so the target's exceptions reach the callers of linkedString0
         * unchanged.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}
