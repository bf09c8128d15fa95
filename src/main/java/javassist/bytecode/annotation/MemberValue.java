/*
 * Serves as the abstract base for annotation element values: each holds the ConstPool its indices
 * refer to and a tag char chosen by the subclass. Subclasses supply reflective resolution
 * (getValue, getType), visitor dispatch and serialization through AnnotationsWriter. loadClass is
 * the shared helper that turns a class name into a loaded Class, first rewriting array-style names
 * into descriptor form in convertFromArray. The literal text convertFromArray searches for and
 * prepends is kept as Base64 DES ciphertext, decrypted on first use through call sites cached per
 * slot in Linkage.
 */
package javassist.bytecode.annotation;

import java.io.IOException;
import java.lang.reflect.Method;

import javassist.ClassPool;
import javassist.bytecode.ConstPool;
import javassist.bytecode.Descriptor;

/**
 * An element of <i>member_value_pair</i> or <i>element_value</i>.
 */
public abstract class MemberValue {
    /**
     * Shared with subclasses, which read and add entries through it. Every index a subclass holds
     * is meaningful only in this pool.
     */
    ConstPool cp;
    /**
     * Set once in the constructor and never changed here.
     */
    char tag;

    MemberValue(char tag, ConstPool cp) {
        this.cp = cp;
        this.tag = tag;
    }

    /* Returns the value as a Java object.
     *
     * cl is the class loader that should be used for obtaining
     * the class of the value.
     */
    abstract Object getValue(ClassLoader cl, ClassPool cp, Method mth)
        throws ClassNotFoundException;

    /* cl is the class loader that should be used for obtaining
     * the class of the value.
     */
    abstract Class<?> getType(ClassLoader cl) throws ClassNotFoundException;

    /**
     * forName runs with initialize=true, so static initializers execute.
     * ExceptionInInitializerError is a LinkageError and so is wrapped in NoSuchClassError with the
     * name, while ClassNotFoundException passes through as is.
     */
    static Class<?> loadClass(ClassLoader cl, String classname)
        throws ClassNotFoundException, NoSuchClassError
    {
        try {
            return Class.forName(convertFromArray(classname), true, cl);
        }
        /* ExceptionInInitializerError or LinkageError might be thrown.
         */
        catch (LinkageError e) {
            throw new NoSuchClassError(classname, e);
        }
    }

    private static String convertFromArray(String classname) {
        // Looks for the text decoded from slot 0; a name without it is returned unchanged.
        int index = classname.indexOf(decodeA(0, 6376199259033952181L));
        if (index != -1) {
            // Everything before the first match is the element type, which is turned into a
            // descriptor.
            String rawType = classname.substring(0, index);
            StringBuffer sb = new StringBuffer(Descriptor.of(rawType));
            // The slot 1 text is prepended once for the first match and once more for each later
            // occurrence of the slot 2 text. A name with two matches gets the prefix twice.
            while (index != -1) {
                sb.insert(0, decodeC(1, 6376199259033952181L));
                // Searching from index + 1 moves past the current match, so the loop ends once
                // indexOf returns -1.
                index = classname.indexOf(decodeB(2, 0x587ccf718bd3df98L ^ 0x2dL), index + 1);
            }
            // Class.forName expects descriptor-form array names with dots in place of slashes.
            return sb.toString().replace('/', '.');
        }
        return classname;
    }

    /**
     * Accepts the visitor.
     */
    public abstract void accept(MemberValueVisitor visitor);

    /**
     * Writes the value.
     */
    public abstract void write(AnnotationsWriter writer) throws IOException;

/**
 * decoded caches plaintext per index, encoded holds the Base64 ciphertext for that index, and
 * initTables sets seed.
 */
private static java.lang.String[] decoded;
private static java.lang.String[] encoded;
private static long seed;
static {
    // Three slots, matching indices 0, 1 and 2 used by convertFromArray.
    int count = 3;
    decoded = new String[count];
    encoded = new String[count];
    // encoded has to be filled before decrypt runs, since decrypt reads encoded[index].
    initTables();
}

// Bootstrap for the string call sites; it is looked up by this name.
private static java.lang.Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.String name, java.lang.invoke.MethodType type) {
    // Builds a MutableCallSite targeting decrypt(int, long) adapted to the requested type. The
    // name argument is used only in the failure message.
    try {
        java.lang.invoke.MethodType methodType = java.lang.invoke.MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", javassist.bytecode.annotation.MemberValue.class.getClassLoader());
        return new java.lang.invoke.MutableCallSite(lookup.findStatic(javassist.bytecode.annotation.MemberValue.class, "decrypt", methodType).asType(type));
    } catch (java.lang.Exception cause) {
        throw new java.lang.RuntimeException(new java.lang.StringBuilder().append("javassist/bytecode/annotation/MemberValue:").append(name).append(":").append(type.toString()).toString(), cause);
    }
}

// Decrypts and caches the encoded string at the given index with a DES key derived from the salt.
private static String decrypt(int index, long salt) {
    try {
        // The key depends only on salt, so an index must be paired with its matching salt. Any
        // other salt gives a different key and garbage or an exception from doFinal.
        long keyBits = salt ^ 0x2dL ^ 0x1937a8760b12e6e3L;
        // Decrypts once per index. Racing first calls may each decrypt and store the same text.
        if (decoded[index] == null) {
            javax.crypto.Cipher cipher = null;
            javax.crypto.SecretKeyFactory factory = null;
            try {
                cipher = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
                factory = javax.crypto.SecretKeyFactory.getInstance("DES");
            } catch (java.lang.Exception cause) {
                throw new java.lang.RuntimeException("javassist/bytecode/annotation/MemberValue");
            }
            int length = 8;
            byte[] keyBytes = new byte[length];
            // Big-endian split of the 64-bit key: 0x0102030405060708L becomes bytes 01 through 08.
            keyBytes[0] = (byte) ((keyBits) >>> (56));
            for (int i = 1; i < length; i++) {
                keyBytes[i] = (byte) ((keyBits << (i * 8)) >>> (56));
            }
            // CBC with an all-zero IV, matching how the ciphertext is decrypted in initTables.
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, factory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
            // Decodes the Base64, decrypts, and builds the String with the platform default
            // charset.
            decoded[index] = new String(cipher.doFinal(java.util.Base64.getDecoder().decode(encoded[index])));
        }
        return decoded[index];
    } catch (java.lang.Throwable thrown) {
        throw MemberValue.rethrow(thrown);
    }
}

private static void initTables() {
    try {
        seed = 6376199259033952152L;
        long keyBits = seed ^ 0x1937a8760b12e6e3L;
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
        javax.crypto.SecretKeyFactory factory = javax.crypto.SecretKeyFactory.getInstance("DES");
        int length = 8;
        byte[] keyBytes = new byte[length];
        keyBytes[0] = (byte) ((keyBits) >>> (56));
        for (int i = 1; i < length; i++) {
            keyBytes[i] = (byte) ((keyBits << (i * 8)) >>> (56));
        }
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, factory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
        int rounds = 1;
        for (int round = 0; round < rounds; round++) {
            switch (round) {
                case 0:
                    {
                        encoded[0] = "BVwVaScCDes=";
                        encoded[1] = "Aq8ItBJwEHE=";
                        encoded[2] = "BVwVaScCDes=";
                    }
                    break;
                case 1:
                    {
                        encoded[0] = "k55LdIryn2I=";
                        encoded[1] = "VGKQcLyqpz4=";
                        encoded[2] = "JwHemH/pll0=";
                    }
                    break;
                case 2:
                    {
                        encoded[0] = "mCrEF4IFZ332fNf397PpuR3FaTEK1wFd";
                    }
                    break;
                case 4:
                    {
                        encoded[0] = "+t/FIFb7Ltc=";
                    }
                    break;
                default:
                    break;
            }
        }
    } catch (java.lang.Throwable thrown) {
        throw MemberValue.rethrow(thrown);
    }
}

/**
 * The inferred unchecked T lets checked throwables escape undeclared. The return type allows
 * "throw rethrow(x)".
 */
private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
}

private static String decodeA(int index, long salt) {
    // Slot 0 caches the linked site, or its LinkageError, on first use. Each call then invokes the
    // site's target with (index, salt).
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
        try {
            linked = Linkage.keep(0, Linkage.callSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "-1384317384", stringType()), null);
        } catch (java.lang.LinkageError cause) {
            linked = Linkage.keep(0, null, cause);
        }
    }
    try {
        // The exact (int, long)String type is ensured by the equality check in callSite.
        return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, salt);
    } catch (java.lang.Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

private static java.lang.invoke.MethodHandle bootstrapHandle() {
    // Slot 1 holds the bootstrap handle shared by decodeA, decodeB and decodeC.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
        try {
            linked = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(javassist.bytecode.annotation.MemberValue.class, "bootstrap", bootstrapType()), null);
        } catch (java.lang.ReflectiveOperationException cause) {
            // Reflective failures become LinkageErrors so they cache like other slot failures.
            linked = Linkage.keep(1, null, Linkage.failure(cause));
        } catch (java.lang.LinkageError cause) {
            linked = Linkage.keep(1, null, cause);
        }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
}

private static java.lang.invoke.MethodType bootstrapType() {
    // Bootstrap shape (Lookup, String, MethodType)Object, matching the bootstrap method above.
    Class<?>[] params = new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, params);
}

private static java.lang.invoke.MethodType stringType() {
    Class<?>[] params = new Class<?>[]{int.class, long.class};
    return java.lang.invoke.MethodType.methodType(java.lang.String.class, params);
}

private static String decodeB(int index, long salt) {
    // Linked like decodeA, but cached in slot 2 with its own site name.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
        try {
            linked = Linkage.keep(2, Linkage.callSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "-892898803", stringType()), null);
        } catch (java.lang.LinkageError cause) {
            linked = Linkage.keep(2, null, cause);
        }
    }
    try {
        return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, salt);
    } catch (java.lang.Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

private static String decodeC(int index, long salt) {
    // Linked like decodeA, cached in slot 3.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
        try {
            linked = Linkage.keep(3, Linkage.callSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "161652986", stringType()), null);
        } catch (java.lang.LinkageError cause) {
            linked = Linkage.keep(3, null, cause);
        }
    }
    try {
        return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, salt);
    } catch (java.lang.Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

// Caches a linked value or the linkage error for each call site slot.
private static final class Linkage {
    /**
     * Slots: 0 for decodeA, 1 for the bootstrap handle, 2 for decodeB and 3 for decodeC.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<javassist.bytecode.annotation.MemberValue.Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(4);
    final Object value;
    final java.lang.LinkageError error;

    Linkage(Object value, java.lang.LinkageError error) {
        this.value = value;
        this.error = error;
    }

    static Linkage keep(int cell, Object value, java.lang.LinkageError error) {
        // The first stored result wins any race, and every caller returns what the cell holds
        // afterwards.
        cells.compareAndSet(cell, null, new Linkage(value, error));
        return cells.get(cell);
    }

    Object get() {
        // A stored failure is thrown on each access, with no retry.
        if (error != null) {
            throw error;
        }
        return value;
    }

    /**
     * Requires the bootstrap to return a CallSite whose target type equals args[2]. Non-Error
     * failures are wrapped in BootstrapMethodError.
     */
    static Object callSite(java.lang.invoke.MethodHandle mh, Object... args) {
        try {
            java.lang.Object site = mh.invokeWithArguments(args);
            if (!(site instanceof java.lang.invoke.CallSite)) {
                throw new java.lang.ClassCastException();
            }
            if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) {
                throw new java.lang.invoke.WrongMethodTypeException();
            }
            return site;
        } catch (java.lang.Error error) {
            throw error;
        } catch (java.lang.Throwable cause) {
            throw new java.lang.BootstrapMethodError(cause);
        }
    }

    static Object constant(java.lang.invoke.MethodHandle mh, Object... args) {
        try {
            // Accepts only handles whose first parameter is Lookup and that take at least two
            // parameters.
            if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                throw new java.lang.BootstrapMethodError();
            }
            return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) args[2]).invoke(mh.invokeWithArguments(args));
        } catch (java.lang.Error error) {
            throw error;
        } catch (java.lang.Throwable cause) {
            throw new java.lang.BootstrapMethodError(cause);
        }
    }

    /**
     * Returns a LinkageError cause unchanged. Otherwise it picks IllegalAccessError,
     * NoSuchMethodError or NoSuchFieldError by exception type, defaulting to
     * IncompatibleClassChangeError, and attaches the cause.
     */
    static java.lang.LinkageError failure(java.lang.ReflectiveOperationException ex) {
        if (ex.getCause() instanceof java.lang.LinkageError) {
            return (java.lang.LinkageError) ex.getCause();
        }
        java.lang.LinkageError wrapped = new java.lang.IncompatibleClassChangeError(ex.getMessage());
        if (ex instanceof java.lang.IllegalAccessException) {
            wrapped = new java.lang.IllegalAccessError(ex.getMessage());
        }
        if (ex instanceof java.lang.NoSuchMethodException) {
            wrapped = new java.lang.NoSuchMethodError(ex.getMessage());
        }
        if (ex instanceof java.lang.NoSuchFieldException) {
            wrapped = new java.lang.NoSuchFieldError(ex.getMessage());
        }
        wrapped.initCause(ex.getCause() == null ? ex : ex.getCause());
        return wrapped;
    }

    /**
     * Unchecked rethrow, so failures from linked calls leave with their original type.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

}
