/*
 * Holds a string annotation member as an index into a constant pool's CONSTANT_Utf8 entries:
 * setValue adds the text to cp and keeps the returned index, and getValue and write read the text
 * back through that index. The no-text constructor and toString take fixed text from three Base64,
 * DES-encrypted slots. They reach it through call sites that are bound once each and cached in
 * Linkage.cells. The static initializer must fill encryptedStrings before any site runs;
 * mappingString then decrypts a slot on first use and keeps the result in decryptedStrings.
 */
package javassist.bytecode.annotation;

import java.io.IOException;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.Base64;

import javassist.ClassPool;
import javassist.bytecode.ConstPool;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * The <code>string</code> type annotation value.  It is
 * represented by the <code>const_value_index</code> field and a
 * CONSTANT_Utf8_info entry.
 */
public class StringMemberValue extends MemberValue {
    /**
     * Index into cp rather than the text itself, so it means nothing against any other ConstPool.
     */
    int valueIndex;
    
    /**
     * Base64 ciphertexts for ordinals 0 to 2, written only by initEncrypted.
     */
    private static String[] encryptedStrings = new String[3];
    
    /**
     * Plaintext cache indexed like encryptedStrings; a null slot means that ordinal has not been
     * decrypted yet.
     */
    private static String[] decryptedStrings = new String[3];
    
    /**
     * The call sites pass keySeed XOR 0x4a as their seed: 1935455670004277382 XOR 0x4a is
     * 1935455670004277452, the literal used in toString. mappingString XORs the 0x4a back out.
     */
    private static long keySeed;

    /**
     * One resolution outcome, either a value or the LinkageError hit while resolving it, so a
     * failure is stored and rethrown on every later use rather than retried.
     */
    private static final class Linkage {

        /**
         * Cell 1 holds the bootstrap MethodHandle; cells 0, 2 and 3 hold the call sites of
         * siteDefault, sitePrefix and siteSuffix.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(4);

        final Object value;

        final java.lang.LinkageError error;

        Linkage(Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value,
                java.lang.LinkageError error) {
            // compareAndSet installs only into an empty cell, so when threads race the first
            // result wins and every caller gets that same object back from the get below.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap,
                Object... arguments) {
            try {
                // Callers pass lookup, name and MethodType in that order, so arguments[2] is the
                // exact type the site's target must have.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!(((java.lang.invoke.CallSite) made).getTarget().type().equals(arguments[2]))) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap,
                Object... arguments) {
            try {
                // The bootstrap must take at least two parameters, the first a Lookup. Its result
                // is then passed through identity on the Class in arguments[2], which converts it
                // to that type or fails.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles
                        .identity((Class) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static java.lang.LinkageError failure(
                java.lang.ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as is. Otherwise the exception
            // type picks the error, defaulting to IncompatibleClassChangeError; a
            // NoSuchMethodException from findStatic, for example, becomes a NoSuchMethodError with
            // the same message.
            if (thrown.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) thrown.getCause();
            }
            java.lang.LinkageError fresh = new IncompatibleClassChangeError(
                    thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                fresh = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                fresh = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                fresh = new NoSuchFieldError(thrown.getMessage());
            }
            // The new error's cause is the original cause when there is one, else the reflective
            // exception itself.
            fresh.initCause(thrown.getCause() == null ? thrown
                    : thrown.getCause());
            return fresh;
        }

        static <T extends Throwable> RuntimeException pass(
                Throwable thrown) throws T {
            // The cast to T is erased, so any Throwable, checked or not, leaves here unchanged;
            // callers write throw pass(...) only to satisfy the compiler, since this never
            // returns.
            throw (T) thrown;
        }
    }
    
    static {
        // This must run before any call site resolves, because mappingString reads encryptedStrings,
        // which is filled here.
        initEncrypted();
    }
    
    /**
     * Constructs a string-type annotation.
     *
     * @param index             constant_value_index
     * @param cp                constant pool table
     */
    public StringMemberValue(int index, ConstPool cp) {
        // Stores the index as given; nothing here checks it against cp.
        super('s', cp);
        valueIndex = index;
    }

    /**
     * @param value     the value.
     */
    public StringMemberValue(String value, ConstPool cp) {
        super('s', cp);
        // valueIndex comes from cp.addUtf8Info, so it refers to this same pool.
        setValue(value);
    }

    /**
     * Constructs a string-type annotation.
     *
     * @param cp        constant pool table
     */
    public StringMemberValue(ConstPool cp) {
        super('s', cp);
        // The default text is slot 0 of encryptedStrings, resolved through call site cell 0; the
        // seed expression equals keySeed XOR 0x4a.
        setValue(StringMemberValue.siteDefault(0, 0x1adc1ead691ee086L ^ (0L ^ 0x4aL)));
    }

    Object getValue(ClassLoader cl, ClassPool cp, Method m)
    {
        // The arguments play no part: the value is the pool string, whatever the class loader.
        return getValue();
    }

    Class<?> getType(ClassLoader cl)
    {
        return String.class;
    }

    /**
     * Obtains the value of the member.
     */
    public String getValue() {
        return cp.getUtf8Info(valueIndex);
    }

    /**
     * @param newValue     the value.
     */
    public void setValue(String newValue) {
        valueIndex = cp.addUtf8Info(newValue);
    }

    /**
     * Places the pool text between slot 1 and slot 2 of encryptedStrings, decrypted through cells
     * 2 and 3; 2 & ~0 is simply 2.
     */
    public String toString() {
        // Ordinals 1 and 2 select slots of encryptedStrings, so they must stay below its length of 3.
        return StringMemberValue.sitePrefix(1, 0x1adc1ead691ee086L ^ (0L ^ 0x4aL)) + getValue() + StringMemberValue.siteSuffix(2 & ~0 , 1935455670004277452L);
    }

    public void write(AnnotationsWriter writer) throws IOException {
        // Hands the writer the text rather than valueIndex.
        writer.constValueIndex(getValue());
    }

    public void accept(MemberValueVisitor visitor) {
        visitor.visitStringMemberValue(this);
    }

    // Bootstrap for the string call sites; binds them to mappingString.
    private static java.lang.Object bootstrap(java.lang.invoke.MethodHandles.Lookup l, java.lang.String n, java.lang.invoke.MethodType t) {
        try {
            // The name n plays no part in binding: every site gets mappingString adapted by asType
            // to its type t, and n and t appear only in the failure message.
            return new java.lang.invoke.MutableCallSite(l.findStatic(StringMemberValue.class, "mappingString", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", (StringMemberValue.class).getClassLoader())).asType(t));
        } catch (Exception e) {
            throw new RuntimeException("javassist/bytecode/annotation/StringMemberValue:" + n + ":" + t.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static java.lang.String mappingString(int ordinal, long seed) {
        try {
            // Removes the 0x4a the callers add, so for the seeds in this class the key matches the
            // one initEncrypted builds from keySeed.
            long mixedKey = seed ^ 0x4aL ^ 0x45e5518d0a021849L;
            if (decryptedStrings[ordinal] == null) {
                Cipher cipher;
                SecretKeyFactory factory;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    factory = SecretKeyFactory.getInstance("DES");
                } catch (Exception ignored) {
                    // The message carries only the class path; the caught exception is not
                    // attached as the cause.
                    throw new RuntimeException("javassist/bytecode/annotation/StringMemberValue");
                }
                byte[] keyBytes = new byte[8];
                // The eight key bytes are mixedKey in big-endian order, for example 0x0102030405060708
                // gives bytes 01 through 08. DES uses only seven bits of each byte, so the lowest
                // bit of every byte does not affect the key.
                keyBytes[0] = (byte) (mixedKey >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (mixedKey << i * 8 >>> 56);
                }
                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                // Uses the same eight-byte IV as initEncrypted.
                IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
                cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(keySpec), ivSpec);
                // An ordinal outside 0 to 2 throws ArrayIndexOutOfBoundsException at the cache
                // check above, and that is rethrown unchanged below. The decrypted bytes become a
                // String in the platform default charset.
                decryptedStrings[ordinal] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[ordinal])));
            }
            return decryptedStrings[ordinal];
        } catch (Throwable invocationBridgeError) {
            // rethrow lets the exception leave unwrapped, checked or not.
            throw rethrow(invocationBridgeError);
        }
    }

    private static void initEncrypted() {
        try {
            // The cipher initialised below is never used afterwards; this method only sets keySeed
            // and fills encryptedStrings.
            StringMemberValue.keySeed = 1935455670004277382L;
            // Same key derivation as mappingString, without the 0x4a step.
            long mixedKey = StringMemberValue.keySeed ^ 0x45e5518d0a021849L;
            Cipher cipher=Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (mixedKey << i * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(keySpec), ivSpec);
            // With param 1 the loop runs once, with i = 0, so case 0 fills all three slots.
            int param = 1;
            for (int i = 0; i < param; i++) {
                switch (i) {
                    case 0:
                        StringMemberValue.encryptedStrings[0] = "yERv5iEs9KQ=";
                        StringMemberValue.encryptedStrings[1] = "DjpgdYcpaC0=";
                        StringMemberValue.encryptedStrings[2] = "DjpgdYcpaC0=";
                        break;
                    case 1:
                        StringMemberValue.encryptedStrings[0] = "BkgSyEpEna8=";
                        StringMemberValue.encryptedStrings[1] = "tRakuH62bJM=";
                        StringMemberValue.encryptedStrings[2] = "8eTqmriFCu8=";
                        break;
                    case 2:
                        StringMemberValue.encryptedStrings[0] = "2HX6EdSM7Q4=";
                        break;
                    case 4:
                        StringMemberValue.encryptedStrings[0] = "DVFWPY6B9CjxdosKpIQbYQ==";
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(
            Throwable throwable) throws T {
        // Same erased-cast rethrow as Linkage.pass, used by mappingString and initEncrypted.
        throw (T) throwable;
    }

    private static java.lang.String siteDefault(int param, long seed) {
        // Resolves cell 0 once: the first call binds through Linkage.site and later calls reuse
        // the stored site. A LinkageError from binding is stored and rethrown on each call.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(),
                        java.lang.invoke.MethodHandles.lookup(), "1964563342",
                        siteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String shape that siteType gives and
            // Linkage.site checked; the String cast is part of that shape.
            return (String) ((java.lang.invoke.CallSite) linkage.get())
                    .getTarget().invokeExact(param, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to bootstrap; reflective failures are turned into LinkageErrors
        // by failure so they can be stored like the others.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage
                        .keep(1,
                                java.lang.invoke.MethodHandles
                                        .lookup()
                                        .findStatic(StringMemberValue.class,
                                                "bootstrap", bootstrapType()),
                                null);
            } catch (java.lang.ReflectiveOperationException error) {
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            } catch (java.lang.LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        // This type must match the signature of bootstrap exactly, or findStatic throws
        // NoSuchMethodException.
        Class[] parameter = new Class[] {
                java.lang.invoke.MethodHandles.Lookup.class, String.class,
                java.lang.invoke.MethodType.class };
        return java.lang.invoke.MethodType.methodType(Object.class, parameter);
    }

    private static java.lang.invoke.MethodType siteType() {
        // (int, long)String is the shape of mappingString and of every invokeExact in the site
        // methods.
        Class[] parameter = new Class[] { int.class, long.class };
        return java.lang.invoke.MethodType.methodType(String.class, parameter);
    }

    private static java.lang.String sitePrefix(int param, long seed) {
        // Same pattern as siteDefault, using cell 2 and its own site name.
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(),
                        java.lang.invoke.MethodHandles.lookup(), "1951020695",
                        siteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get())
                    .getTarget().invokeExact(param, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.String siteSuffix(int param, long seed) {
        // Same pattern as siteDefault, using cell 3 and its own site name.
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(),
                        java.lang.invoke.MethodHandles.lookup(), "1902644897",
                        siteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get())
                    .getTarget().invokeExact(param, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
}
