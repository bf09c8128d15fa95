/*
 * Represents an annotation element value naming an enum constant by two constant-pool indices: one
 * for a UTF-8 type descriptor and one for a UTF-8 constant name. The setters add entries to the
 * shared ConstPool and keep the returned indices, and the getters read those entries back.
 * getValue(ClassLoader, ...) loads the enum class through MemberValue.loadClass and reads the
 * named public static field reflectively, reporting lookup failures as ClassNotFoundException. The
 * literal text joined into error messages and toString is kept as Base64 DES ciphertext and
 * decrypted on first use. Each decrypting call site is linked once and cached in a Linkage slot.
 */
package javassist.bytecode.annotation;

import java.io.IOException;
import java.lang.reflect.Method;

import javassist.ClassPool;
import javassist.bytecode.ConstPool;
import javassist.bytecode.Descriptor;

/**
 * member_value for enum constant.
 */
public class EnumMemberValue extends MemberValue {
    /**
     * typeIndex refers to a UTF-8 entry holding a field descriptor (setType stores
     * Descriptor.of(typename)). valueIndex refers to a UTF-8 entry holding the constant's name.
     * Both index into cp.
     */
    int typeIndex, valueIndex;

    /**
     * Constructs an enum constant.
     *
     * @param t type index.
     * @param s value index.
     * @param cp constant pool table.
     */
    public EnumMemberValue(int t, int s, ConstPool cp) {
        // 'e' is the element_value tag for enum constants; MemberValue keeps it with the pool.
        super('e', cp);
        typeIndex = t;
        valueIndex = s;
    }

    /**
     * Constructs an enum constant.
     *
     * @param cp    constant pool table.
     */
    public EnumMemberValue(ConstPool cp) {
        super('e', cp);
        // Index 0 means unset. Call setType and setValue before getType, getValue, write or
        // toString, because those all read cp at these indices.
        typeIndex = valueIndex = 0;  // UNSPECIFIED
    }

    /**
     * Loads the enum class with cl, finds the public field named by getValue(), and reads it with
     * a null receiver because enum constants are static fields. The ClassPool and Method arguments
     * play no part here.
     */
    Object getValue(ClassLoader cl, ClassPool cp, Method m)
        throws ClassNotFoundException
    {
        try {
            Class<?> clazz = getType(cl);
            // getField sees only public fields, inherited ones included; an unknown name raises
            // NoSuchFieldException.
            java.lang.reflect.Field f = clazz.getField(getValue());
            return f.get(null);
        }
        catch (NoSuchFieldException e) {
            // Both reflective failures surface as ClassNotFoundException. Its message is the type
            // name, then decoded text, then the constant name.
            throw new ClassNotFoundException(getType() + decodeC(0, 0x9724f23ac72ce823L ^ 0x11L) + getValue());
        }
        catch (IllegalAccessException e) {
            throw new ClassNotFoundException(getType() + decodeB(1, -7555647940557215694L) + getValue());
        }
    }

    /**
     * Delegates to MemberValue.loadClass, which initializes the class and turns a LinkageError
     * into NoSuchClassError.
     */
    Class<?> getType(ClassLoader cl) throws ClassNotFoundException {
        return loadClass(cl, getType());
    }

    /**
     * Returns the type name of the enum constant.
     */
    public String getType() {
        // Converts the stored descriptor back to a class name, the reverse of what setType stores.
        return Descriptor.toClassName(cp.getUtf8Info(typeIndex));
    }

    /**
     * Sets the type name of the enum constant.
     */
    public void setType(String typename) {
        // typeIndex is replaced by the index addUtf8Info returns; this method does not remove the
        // entry it pointed to before.
        typeIndex = cp.addUtf8Info(Descriptor.of(typename));
    }

    /**
     * Returns the constant value represented by this object.
     */
    public String getValue() {
        return cp.getUtf8Info(valueIndex);
    }

    /**
     * Sets the constant value represented by this object.
     */
    public void setValue(String name) {
        // As with setType, only valueIndex changes; nothing is removed from the pool here.
        valueIndex = cp.addUtf8Info(name);
    }

    public String toString() {
        // Type name, then decoded text from slot 2 of the string table, then the constant name.
        return getType() + decodeD(2, -7555647940557215694L) + getValue();
    }

    public void write(AnnotationsWriter writer) throws IOException {
        // Passes the raw descriptor from the pool, not the dotted name getType returns, together
        // with the constant name.
        writer.enumConstValue(cp.getUtf8Info(typeIndex),
                              getValue());
    }

    public void accept(MemberValueVisitor visitor) {
        visitor.visitEnumMemberValue(this);
    }

/**
 * decoded caches plaintext per index, encoded holds the Base64 ciphertext for the same index, and
 * initTables sets seed.
 */
private static java.lang.String[] decoded;
private static java.lang.String[] encoded;
private static long seed;
static {
    // Three slots, matching the indices 0, 1 and 2 passed by the decodeC, decodeB and decodeD
    // calls above.
    int count = 3;
    decoded = new String[count];
    encoded = new String[count];
    // encoded must be filled before any decrypt call, because decrypt reads encoded[index].
    initTables();
}

// Bootstrap for the string call sites; it is looked up by this name.
private static java.lang.Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.String name, java.lang.invoke.MethodType type) {
    // Returns a MutableCallSite whose target is decrypt(int, long) adapted to the requested type.
    // The name argument appears only in the failure message.
    try {
        java.lang.invoke.MethodType methodType = java.lang.invoke.MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", javassist.bytecode.annotation.EnumMemberValue.class.getClassLoader());
        return new java.lang.invoke.MutableCallSite(lookup.findStatic(javassist.bytecode.annotation.EnumMemberValue.class, "decrypt", methodType).asType(type));
    } catch (java.lang.Exception cause) {
        throw new java.lang.RuntimeException(new java.lang.StringBuilder().append("javassist/bytecode/annotation/EnumMemberValue:").append(name).append(":").append(type.toString()).toString(), cause);
    }
}

// Decrypts and caches the encoded string at the given index with a DES key derived from the salt.
private static String decrypt(int index, long salt) {
    try {
        // The key depends only on salt, so each caller must pair an index with its matching salt.
        // A wrong salt gives a different DES key, and doFinal then yields garbage or throws.
        long keyBits = salt ^ 0x11L ^ 0x62b07dc3f341837dL;
        // The null check makes decryption happen once per index. Two threads racing on a first
        // call may both decrypt and store the same text.
        if (decoded[index] == null) {
            javax.crypto.Cipher cipher = null;
            javax.crypto.SecretKeyFactory factory = null;
            try {
                cipher = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
                factory = javax.crypto.SecretKeyFactory.getInstance("DES");
            } catch (java.lang.Exception cause) {
                throw new java.lang.RuntimeException("javassist/bytecode/annotation/EnumMemberValue");
            }
            int length = 8;
            byte[] keyBytes = new byte[length];
            // Splits the 64-bit key big-endian into 8 bytes. For example, 0x0102030405060708L
            // gives bytes 01, 02, … 08, since byte i is (keyBits << 8i) >>> 56.
            keyBytes[0] = (byte) ((keyBits) >>> (56));
            for (int i = 1; i < length; i++) {
                keyBytes[i] = (byte) ((keyBits << (i * 8)) >>> (56));
            }
            // CBC with an all-zero IV. DESKeySpec takes the first 8 bytes as the key.
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, factory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
            // Base64-decodes, decrypts and removes PKCS5 padding, then builds the String with the
            // platform default charset.
            decoded[index] = new String(cipher.doFinal(java.util.Base64.getDecoder().decode(encoded[index])));
        }
        return decoded[index];
    } catch (java.lang.Throwable thrown) {
        // rethrow passes checked exceptions through unchanged without declaring them.
        throw EnumMemberValue.rethrow(thrown);
    }
}

private static void initTables() {
    try {
        seed = -7555647940557215709L;
        long keyBits = seed ^ 0x62b07dc3f341837dL;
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
                        encoded[0] = "PUCDRaCyMjE=";
                        encoded[1] = "PUCDRaCyMjE=";
                        encoded[2] = "PUCDRaCyMjE=";
                    }
                    break;
                case 1:
                    {
                        encoded[0] = "0Fo7p2UWNho=";
                        encoded[1] = "HuOLW/R2oVQ=";
                        encoded[2] = "gtOp2P12vNg=";
                    }
                    break;
                case 2:
                    {
                        encoded[0] = "2CMwLxay5QaC6/SOqqxTVg==";
                    }
                    break;
                case 4:
                    {
                        encoded[0] = "Km7s3o6yB+jHXjOU3RiBfb9HtMBD6D1j";
                    }
                    break;
                default:
                    break;
            }
        }
    } catch (java.lang.Throwable thrown) {
        throw EnumMemberValue.rethrow(thrown);
    }
}

/**
 * T is inferred as an unchecked type at the call site, so any Throwable can be thrown without a
 * throws clause. The return type lets callers write "throw rethrow(x)".
 */
private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
}

private static String decodeC(int index, long salt) {
    // Slot 0 holds the linked call site for this method. The first call links it through
    // bootstrapHandle and caches either the site or the LinkageError, and later calls reuse that
    // result.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
        try {
            linked = Linkage.keep(0, Linkage.callSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "-245460704", stringType()), null);
        } catch (java.lang.LinkageError cause) {
            linked = Linkage.keep(0, null, cause);
        }
    }
    try {
        // invokeExact needs exactly (int, long)String. callSite has already checked that the
        // target type equals stringType().
        return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, salt);
    } catch (java.lang.Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

private static java.lang.invoke.MethodHandle bootstrapHandle() {
    // Slot 1 caches the handle to bootstrap; decodeC, decodeB and decodeD all share it.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
        try {
            linked = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(javassist.bytecode.annotation.EnumMemberValue.class, "bootstrap", bootstrapType()), null);
        } catch (java.lang.ReflectiveOperationException cause) {
            // A reflective failure is mapped to a LinkageError so it can be cached and rethrown
            // like the other slot errors.
            linked = Linkage.keep(1, null, Linkage.failure(cause));
        } catch (java.lang.LinkageError cause) {
            linked = Linkage.keep(1, null, cause);
        }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
}

private static java.lang.invoke.MethodType bootstrapType() {
    // (Lookup, String, MethodType)Object is the shape of an invokedynamic bootstrap method, and
    // the bootstrap method above has this shape.
    Class<?>[] params = new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, params);
}

private static java.lang.invoke.MethodType stringType() {
    Class<?>[] params = new Class<?>[]{int.class, long.class};
    return java.lang.invoke.MethodType.methodType(java.lang.String.class, params);
}

private static String decodeB(int index, long salt) {
    // Same linking scheme as decodeC, but cached in slot 2 and given its own site name.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
        try {
            linked = Linkage.keep(2, Linkage.callSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "639942535", stringType()), null);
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

private static String decodeD(int index, long salt) {
    // Same linking scheme as decodeC, cached in slot 3.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
        try {
            linked = Linkage.keep(3, Linkage.callSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "-271200390", stringType()), null);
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
     * Four slots: 0 for decodeC, 1 for the bootstrap handle, 2 for decodeB and 3 for decodeD.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<javassist.bytecode.annotation.EnumMemberValue.Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(4);
    final Object value;
    final java.lang.LinkageError error;

    Linkage(Object value, java.lang.LinkageError error) {
        this.value = value;
        this.error = error;
    }

    static Linkage keep(int cell, Object value, java.lang.LinkageError error) {
        // compareAndSet keeps the first result stored when threads race. Reading the cell back
        // makes every caller use that winner, even one whose own result lost.
        cells.compareAndSet(cell, null, new Linkage(value, error));
        return cells.get(cell);
    }

    Object get() {
        // A cached failure is rethrown on every access, so a slot that failed to link never
        // retries.
        if (error != null) {
            throw error;
        }
        return value;
    }

    /**
     * Calls the bootstrap with (lookup, name, type), then requires a CallSite whose target type
     * equals args[2]. Errors pass through unchanged, and any other throwable is wrapped in
     * BootstrapMethodError.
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
            // Requires a handle that takes a Lookup first and at least two parameters. It invokes
            // the handle and passes the result through identity for the class in args[2], which
            // checks its type.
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
     * Returns the cause if it is already a LinkageError. Otherwise it maps IllegalAccessException,
     * NoSuchMethodException and NoSuchFieldException to their Error counterparts, and anything
     * else to IncompatibleClassChangeError, with the original cause, or ex itself, attached.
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
     * Same unchecked rethrow as the outer rethrow; it lets a linked call's checked exceptions
     * leave unchanged.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

}
