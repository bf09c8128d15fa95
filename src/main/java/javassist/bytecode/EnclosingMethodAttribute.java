/*
 * Builds and reads the class-file attribute that names an enclosing class and, when there is one,
 * an enclosing method. Its four-byte body holds a class_index and a method_index, each a
 * big-endian 16-bit value. The constructors fill the body by adding entries to the constant pool,
 * and the accessors read the entries back and resolve names through the same pool. The
 * constructors' attribute names, and the text methodName returns when method_index is zero, come
 * from linkedText0 through linkedText2. Each of these links a MutableCallSite to decrypt once per
 * cell and caches it in Linkage.cells, and decrypt caches each decoded entry of encryptedStrings
 * in decryptedStrings.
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
 * <code>EnclosingMethod_attribute</code>.
 */
public class EnclosingMethodAttribute extends AttributeInfo {
    /**
     * The constructors below do not use this constant; they pass decoded text entries to
     * AttributeInfo as the attribute name.
     */
    public static final String tag = "EnclosingMethod";

    /**
     * XORed with a fixed mask in the static initializer to give the value whose eight bytes form
     * the DES key.
     */
    private static long keySeed = -3699451697015175289L;
    /**
     * Cache slots for decoded texts, filled on first request by decrypt.
     */
    private static String[] decryptedStrings = new String[3];
    /**
     * Base64 ciphertexts stored once by the static initializer and indexed by decrypt's keyIndex.
     */
    private static String[] encryptedStrings = new String[3];

    static {
        // Runs once when the class initializes, and any failure is rethrown unchanged, so this
        // class cannot initialize if the cipher setup fails.
        try {
            long keyBits = keySeed ^ 0x28191ce12ba4018dL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(keyBits >>> 56);
            for (int j = 1; j < 8; j++) {
                // Extracts byte j from the most significant end; for 0x1122334455667788 and j = 5
                // the shifts yield 0x66, giving big-endian key bytes.
                keyBytes[j] = (byte)(keyBits << (j * 8) >>> 56);
            }
            SecretKey secretKey = skf.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            // Only i = 0 occurs, so the case 0 strings are the ones kept.
            for (int i = 0; i < 1; i++) {
                switch (i) {
                case 0: {
                    encryptedStrings[0] = "Ftd8c1ADwj1NeU9Z5huLTw==";
                    encryptedStrings[1] = "Ftd8c1ADwj1NeU9Z5huLTw==";
                    encryptedStrings[2] = "3Io/ApEACng4PX5YvCHV7g==";
                    break;
                }
                case 4: {
                    encryptedStrings[0] = "J2q1tKoZlLtAagMECXurG4EmbrSJ9NDz";
                    break;
                }
                case 2: {
                    encryptedStrings[0] = "SqDHOc7WybXrO83KEFaaFQ==";
                    break;
                }
                case 1: {
                    encryptedStrings[0] = "Ftd8c1ADwj11UsOvZxPC6zPXUiDtXlXO";
                    encryptedStrings[1] = "Ftd8c1ADwj2hw9iT/XlSt/tmweXi5KDe";
                    encryptedStrings[2] = "3Io/ApEACnjMAj/s+MA2hA==";
                    break;
                }
                default: {
                    break;
                }
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
EnclosingMethodAttribute(ConstPool cp, int n, DataInputStream in)
    throws IOException
{
    super(cp, n, in);
}

/**
 * Constructs an <code>EnclosingMethod_attribute</code>.
 *
 * @param cp        a constant pool table
 * @param className     the name of the enclosing class
 * @param methodName    the name of the enclosing method/constructor if any
 * @param methodDesc    the descriptor of the enclosing method/constructor if any
 */
public EnclosingMethodAttribute(ConstPool cp, String className,
                    String methodName, String methodDesc) {
    // The attribute name is decoded text entry 0, and the second argument is the seed decrypt
    // needs for that entry.
    super(cp, linkedText0(0, 0xcca8e84837b1c787L ^ 1L));
    // Both indices come from adding entries to cp, so building the attribute changes the constant
    // pool as a side effect.
    int ci = cp.addClassInfo(className);
    int ni = cp.addNameAndTypeInfo(methodName, methodDesc);
    byte[] bvalue = new byte[4];
    // Each index is stored big-endian in two bytes: a class index of 0x0123 becomes 0x01 and 0x23
    // in bytes 0 and 1, and the NameAndType index fills bytes 2 and 3 the same way.
    bvalue[0] = (byte)(ci >>> 8);
    bvalue[1] = (byte)ci;
    bvalue[2] = (byte)(ni >>> 8);
    bvalue[3] = (byte)ni;
    set(bvalue);
}

/**
 * Constructs an <code>EnclosingMethod_attribute</code>.
 *
 * @param cp        a constant pool table
 * @param className     the name of the enclosing class
 */
public EnclosingMethodAttribute(ConstPool cp, String className) {
    // Unlike the other constructor, this one takes its name from text entry 1.
    super(cp, linkedText1(1, 0xcca8e84837b1c787L ^ 1L));
    int ci = cp.addClassInfo(className);
    // A method_index of zero marks that no enclosing method is recorded; methodIndex, methodName
    // and copy all test for it.
    int ni = 0;
    byte[] bvalue = new byte[4];
    bvalue[0] = (byte)(ci >>> 8);
    bvalue[1] = (byte)ci;
    bvalue[2] = (byte)(ni >>> 8);
    bvalue[3] = (byte)ni;
    set(bvalue);
}

/**
 * Returns the <code>class_index</code> of this attribute.
 * The <code>class_index</code> specifies the enclosing class.
 *
 * @see #className()
 */
public int classIndex() {
    // Reads bytes 0 and 1 of the body as an unsigned big-endian value, the class index written by
    // the constructors.
    return ByteArray.readU16bit(get(), 0);
}

/**
 * Returns the <code>method_index</code> of this attribute.
 * If the enclosing class does not have an enclosing method, then the returned
 * method_index is zero.  Otherwise, the returned in index points to
 * a <code>NameAndType_info</code> structure.
 *
 * @see #methodName()
 * @see #methodDescriptor()
 */
public int methodIndex() {
    // Bytes 2 and 3 of the body hold the method index, zero when no method is recorded.
    return ByteArray.readU16bit(get(), 2);
}

/**
 * Returns the name of enclosing class.
 *
 * @see #classIndex()
 */
public String className() {
    return getConstPool().getClassInfo(classIndex());
}

/**
 * Returns the name of the enclosing method.
 * 
 * @see #methodIndex()
 */
public String methodName() {
    ConstPool cp = getConstPool();
    int mi = methodIndex();
    // When no method is recorded, the result is decoded text entry 2 instead of a pool lookup.
    if (mi == 0)
        return linkedText2(2, 0xcca8e84837b1c787L ^ 1L);
    else {
        // The NameAndType entry gives a name index, which is then resolved as a UTF-8 constant.
        int ni = cp.getNameAndTypeName(mi);
        return cp.getUtf8Info(ni);
    }
}

/**
 * Returns the type descriptor of the enclosing method.
 * 
 * @see #methodIndex()
 */
public String methodDescriptor() {
    ConstPool cp = getConstPool();
    int mi = methodIndex();
    // Takes the descriptor half of the NameAndType entry and resolves it as UTF-8 text.
    int ti = cp.getNameAndTypeDescriptor(mi);
    return cp.getUtf8Info(ti);
}

/**
 * Makes a copy.
 *
 * @param newCp     the constant pool table used by the new copy.
 * @param map       not used.
 */
public AttributeInfo copy(ConstPool newCp, Map<String, String> map) {
    // The copy is rebuilt from resolved names rather than raw indices, so every entry is added
    // again in newCp. A zero method index selects the class-only constructor, so the copy also
    // records no method.
    if (methodIndex() == 0)
        return new EnclosingMethodAttribute(newCp, className());
    else
        return new EnclosingMethodAttribute(newCp, className(), methodName(),
                                            methodDescriptor());
}

    /*
     * Bootstrap that binds a call site to the string decoder.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String methodName,
        MethodType type) {
        try {
            // Finds the private static decrypt with descriptor (int, long) String and adapts it
            // with asType to the requested type; methodName only appears in the failure message.
            MethodHandle handle = lookup.findStatic(EnclosingMethodAttribute.class, "decrypt", MethodType
                .fromMethodDescriptorString(
                "(IJ)Ljava/lang/String;",
                EnclosingMethodAttribute.class.getClassLoader()));
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            throw new RuntimeException("javassist/bytecode/EnclosingMethodAttribute:" + methodName + ":" + type.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String decrypt(int keyIndex, long auxiliarySeed) {
        try {
            // The key comes from the caller's seed, so decoding depends on each call site passing
            // the seed for its own entry.
            long keyBits = auxiliarySeed ^ 1L ^ 0x28191ce12ba4018dL;
            // The cipher is built and run only on the first request for an index; later requests
            // return the cached text.
            if (decryptedStrings[keyIndex] == null) {
                Cipher cipher;
                SecretKeyFactory skf;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    skf = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    throw new RuntimeException("javassist/bytecode/EnclosingMethodAttribute");
                }
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (keyBits >>> 56);
                for (int j = 1; j < 8; j++) {
                    keyBytes[j] = (byte) (keyBits << j * 8 >>> 56);
                }
                SecretKey secretKey = skf.generateSecret(new DESKeySpec(keyBytes));
                IvParameterSpec iv = new IvParameterSpec(new byte[8]);
                cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
                // Decodes Base64 to bytes, decrypts them with DES/CBC/PKCS5Padding, and builds the
                // String with the platform default charset.
                decryptedStrings[keyIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[keyIndex])));
            }
            return decryptedStrings[keyIndex];
        } catch (Throwable t) {
            // On failure the slot stays null and the throwable is rethrown unchanged, so a later
            // call repeats the attempt.
            throw rethrow(t);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // The unchecked generic cast lets any Throwable, checked or not, leave unwrapped; the
        // return type only allows callers to write throw rethrow(t).
        throw (T) t;
    }

    // Lazily linked call sites and handles, one cell each.
    private static final class Linkage {
        /**
         * Four cells: 0, 2 and 3 hold the call sites for linkedText0, linkedText1 and linkedText2,
         * and cell 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(4);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        
        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps only the first entry in a cell; a losing thread gets the stored
            // entry back, so every caller sees the same value or error.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }
        
        /**
         * A stored LinkageError is rethrown on each access, so a failed link is never retried.
         */
        Object get() { if (error != null) { throw error; } return value; }
        
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object callSite = bootstrap.invokeWithArguments(arguments);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The linked target must have exactly the type given as the third argument,
                // otherwise linking fails with a BootstrapMethodError wrapping
                // WrongMethodTypeException.
                if (!((CallSite) callSite).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                }
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static LinkageError failure(ReflectiveOperationException failure) {
            // An existing LinkageError cause is reused as it is. Otherwise IllegalAccessException,
            // NoSuchMethodException and NoSuchFieldException map to the matching error, and any
            // other type becomes IncompatibleClassChangeError.
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }
            // Chains the original cause when present, and otherwise the reflective exception.
            error.initCause((failure.getCause() == null) ? failure : failure.getCause());
            return error;
        }
        
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

// Returns a decoded string through a lazily linked call site.
private static String linkedText0(int index, long auxiliarySeed) {
  // Links cell 0 on first use via bootstrapHandle and site, and caches any LinkageError in the
  // cell so every later call rethrows it.
  Linkage linkage = Linkage.cells.get(0);
  if (linkage == null) {
    MethodHandle bootstrap;
    try {
      bootstrap = bootstrapHandle();
      linkage = Linkage.keep(0, Linkage.site(bootstrap, 
              MethodHandles.lookup(), "-1227908028", textType()
              ), null);
    } catch (LinkageError e) {
      linkage = Linkage.keep(0, null, e);
    }
  }
  try {
    // invokeExact requires the exact static type (int, long) String, hence the int and long
    // arguments and the String cast.
    return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, auxiliarySeed);
  } catch (Throwable fail) {
    throw Linkage.pass(fail);
  }
}

private static MethodHandle bootstrapHandle() {
  Linkage linkage = Linkage.cells.get(1);
  if (linkage == null) {
    try {
      // The lookup created here has private access to this class, which the private bootstrap
      // requires; reflective failures become the matching LinkageError.
      linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(EnclosingMethodAttribute.class, "bootstrap",
              bootstrapType()), null);
    } catch (ReflectiveOperationException failure) {
      linkage = Linkage.keep(1, null, Linkage.failure(failure));
    } catch (LinkageError error) {
      linkage = Linkage.keep(1, null, error);
    }
  }
  return (MethodHandle) linkage.get();
}

private static MethodType bootstrapType() {
  Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
  return MethodType.methodType(Object.class, parameters);
}

private static MethodType textType() {
  Class<?>[] parameters = { int.class, long.class };
  return MethodType.methodType(String.class, parameters);
}

private static String linkedText1(int index, long auxiliarySeed) {
  // Same scheme as linkedText0, but using cell 2.
  Linkage linkage = Linkage.cells.get(2);
  if (linkage == null) {
    MethodHandle bootstrap;
    try {
      bootstrap = bootstrapHandle();
      linkage = Linkage.keep(2, Linkage.site(bootstrap, 
              MethodHandles.lookup(), "-35646274", textType()
              ), null);
    } catch (LinkageError e) {
      linkage = Linkage.keep(2, null, e);
    }
  }
  try {
    return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, auxiliarySeed);
  } catch (Throwable fail) {
    throw Linkage.pass(fail);
  }
}

private static String linkedText2(int index, long auxiliarySeed) {
  // Same scheme again, using cell 3 for the text methodName returns when no method is recorded.
  Linkage linkage = Linkage.cells.get(3);
  if (linkage == null) {
    MethodHandle bootstrap;
    try {
      bootstrap = bootstrapHandle();
      linkage = Linkage.keep(3, Linkage.site(bootstrap, 
              MethodHandles.lookup(), "825014224", textType()
              ), null);
    } catch (LinkageError e) {
      linkage = Linkage.keep(3, null, e);
    }
  }
  try {
    return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, auxiliarySeed);
  } catch (Throwable fail) {
    throw Linkage.pass(fail);
  }
}

}
