/*
 * Represents a dynamically computed constant pool entry that holds a bootstrap method index and a
 * NameAndType index, and reads, writes, compares, copies and prints it. The print output gets its
 * two label strings from linkedText0 and linkedText1. On first use, each of these links a
 * MutableCallSite through bootstrapHandle and bootstrap to the static decrypt method, caches the
 * call site or the LinkageError in Linkage.cells, and then invokes it. decrypt Base64-decodes and
 * DES-decrypts an entry that the static initializer placed in encryptedStrings, and caches the
 * text in decryptedStrings.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class DynamicInfo extends ConstInfo {
    /**
     * write emits this value as the first byte and getTag returns it; 17 is the class-file
     * constant pool tag for a dynamically computed constant.
     */
    static final int tag = 17;
    /**
     * Bootstrap method index, read and written as an unsigned 16-bit value; copy carries it into
     * the target pool unchanged.
     */
    int bootstrap;
    /**
     * Constant pool index of the NameAndType entry; copy re-creates that entry in the target pool
     * and uses the new index.
     */
    int nameAndType;

    /**
     * XORed with a fixed mask in the static initializer to give the 64-bit value that is split
     * into the eight DES key bytes.
     */
    private static long keySeed = -7915881255187544265L;
    /**
     * Decoded texts, filled lazily by decrypt, one slot for each slot of encryptedStrings.
     */
    private static String[] decryptedStrings = new String[2];
    /**
     * Base64 ciphertexts set once by the static initializer; decrypt reads the slot named by its
     * keyIndex.
     */
    private static String[] encryptedStrings = new String[2];

    static {
        // Runs once at class initialization, and any failure is rethrown unchanged, so a missing
        // cipher or a bad key makes initialization of the class fail.
        try {
            long keyBits = keySeed ^ 0xafdb67196d721b0fL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(keyBits >>> 56);
            for (int j = 1; j < 8; j++) {
                // Shifting left by j*8 and then unsigned right by 56 isolates byte j counted from
                // the most significant. For 0x1122334455667788 and j = 2 this gives 0x33, so
                // keyBytes holds the value in big-endian order.
                keyBytes[j] = (byte)(keyBits << (j * 8) >>> 56);
            }
            SecretKey secretKey = skf.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            // The body runs only with i = 0, so the case 0 strings are the ones stored.
            for (int i = 0; i < 1; i++) {
                switch (i) {
                case 0: {
                    encryptedStrings[0] = "wqbSUiphMNqo0r8gw05Tfg==";
                    encryptedStrings[1] = "IAd/C4UgpV20Adilj1TfkQ==";
                    break;
                }
                case 4: {
                    encryptedStrings[0] = "3MYXjBn7gSMAhIn9nvRWCN5taiy4Vyd1";
                    break;
                }
                case 2: {
                    encryptedStrings[0] = "OATWxFfma1DRqDzdpWOSToJyJlRrOjkb";
                    break;
                }
                case 1: {
                    encryptedStrings[0] = "wqbSUiphMNqtK+2zwH0vaA==";
                    encryptedStrings[1] = "IAd/C4UgpV1F5TXTkPlVmONpp9vNhksc";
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
/**
 * Constructs a constant pool entry.
 *
 * @param bootstrapMethod   index of the bootstrap method
 * @param ntIndex           index of the name and type
 * @param index index of this item in the constant pool table.
 */
public DynamicInfo(int bootstrapMethod, int ntIndex, int index) {
    super(index);
    bootstrap = bootstrapMethod;
    nameAndType = ntIndex;
}

/**
 * Constructs a constant pool entry. The tag has already been read.
 *
 * @param in    the source of constant pool entry.
 * @param index index of this item in the constant pool table.
 */
public DynamicInfo(DataInputStream in, int index) throws IOException {
    // The caller has already consumed the tag byte, and these two reads must stay in the same
    // order as the writes in write.
    super(index); 
    bootstrap = in.readUnsignedShort();
    nameAndType = in.readUnsignedShort();
}

public int hashCode() {
    // Both indices are unsigned 16-bit values when read from a stream, so shifting bootstrap into
    // the high half keeps the two apart: bootstrap 2 and nameAndType 5 give 0x20005 = 131077.
    return (bootstrap << 16) ^ nameAndType;
}

public boolean equals(Object obj) {
    if (obj instanceof DynamicInfo) {
	DynamicInfo iv = (DynamicInfo)obj;
	// Compares only the two indices, the same fields hashCode uses, so equal entries hash alike.
	return iv.bootstrap == bootstrap && iv.nameAndType == nameAndType;
    }
    else
	return false;
}

public int getTag() { return tag; }

public int copy(ConstPool src, ConstPool dest, Map<String, String> map) {
    // The NameAndType entry is copied first, with map applied by its own copy, because the new
    // entry must refer to its index in dest rather than in src.
    int typeIndex = src.getItem(nameAndType).copy(src, dest, map);
    return dest.addDynamicInfo(bootstrap, typeIndex);
}

public void write(DataOutputStream out) throws IOException {
    // Layout is one tag byte followed by two 16-bit indices; writeShort keeps only the low 16 bits
    // of each int.
    out.writeByte(tag);
    out.writeShort(bootstrap);
    out.writeShort(nameAndType);
}

public void print(PrintWriter out) {
    // Prints a label from text entry 0, the bootstrap index, a label from text entry 1, then the
    // NameAndType index and a line end; the argument 0 & ~0 evaluates to 0.
    out.print(linkedText0(0 & ~0, -7915881255187544290L));
    out.print(bootstrap);
    out.print(linkedText1(1, 0x922523f0445f8737L ^ 0x29L));
    out.println(nameAndType);
}

    /*
     * Bootstrap that binds a call site to the string decoder.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String methodName,
        MethodType type) {
        try {
            // Resolves the private static decrypt with type (int, long) String, and asType adapts
            // it to the requested type. The name argument is used only in the error message.
            MethodHandle handle = lookup.findStatic(DynamicInfo.class, "decrypt", MethodType
                .fromMethodDescriptorString(
                "(IJ)Ljava/lang/String;",
                DynamicInfo.class.getClassLoader()));
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            throw new RuntimeException("javassist/bytecode/DynamicInfo:" + methodName + ":" + type.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String decrypt(int keyIndex, long auxiliarySeed) {
        try {
            // The key is derived from the seed the caller passes, so whether decoding succeeds
            // depends on each call site passing its own seed.
            long keyBits = auxiliarySeed ^ 41L ^ 0xafdb67196d721b0fL;
            // Decoding happens only on the first request for an index; later calls return the
            // cached string.
            if (decryptedStrings[keyIndex] == null) {
                Cipher cipher;
                SecretKeyFactory skf;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    skf = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    throw new RuntimeException("javassist/bytecode/DynamicInfo");
                }
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (keyBits >>> 56);
                for (int j = 1; j < 8; j++) {
                    keyBytes[j] = (byte) (keyBits << j * 8 >>> 56);
                }
                SecretKey secretKey = skf.generateSecret(new DESKeySpec(keyBytes));
                IvParameterSpec iv = new IvParameterSpec(new byte[8]);
                cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
                // The Base64 text is decoded to bytes, decrypted with DES in CBC mode with PKCS5
                // padding, and turned into a String using the platform default charset.
                decryptedStrings[keyIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[keyIndex])));
            }
            return decryptedStrings[keyIndex];
        } catch (Throwable t) {
            // A failure such as bad padding leaves the slot null and is rethrown unchanged, so the
            // next call tries again.
            throw rethrow(t);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // The unchecked cast lets a checked Throwable escape with no wrapping and no throws
        // clause; the return type exists only so callers can write throw rethrow(t).
        throw (T) t;
    }

    // Lazily linked call sites and handles, one cell each.
    private static final class Linkage {
        /**
         * One cell for each lazily resolved value: cell 0 serves linkedText0, cell 1 the bootstrap
         * handle, and cell 2 linkedText1.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(3);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        
        static Linkage keep(int index, Object value, LinkageError error) {
            // Only the first entry stored in a cell is kept, and a thread that loses the race gets
            // the winner's entry back, so all callers see one outcome.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }
        
        /**
         * A cached failure is thrown again on every access instead of retrying the link.
         */
        Object get() { if (error != null) { throw error; } return value; }
        
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object callSite = bootstrap.invokeWithArguments(arguments);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The call site's target type must equal the requested type passed as the third
                // argument; otherwise the WrongMethodTypeException is wrapped in
                // BootstrapMethodError below.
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
            // A LinkageError already present as the cause is returned directly. Otherwise the
            // exception type picks the error, for example NoSuchMethodException becomes
            // NoSuchMethodError, and other types fall back to IncompatibleClassChangeError.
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
            // The cause is the original cause when there is one, and otherwise the reflective
            // exception itself.
            error.initCause((failure.getCause() == null) ? failure : failure.getCause());
            return error;
        }
        
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

// Returns a decoded string through a lazily linked call site.
private static String linkedText0(int index, long auxiliarySeed) {
  // On first use, links cell 0 through the bootstrap handle with the (int, long) String type. A
  // LinkageError from either step is cached in cell 0, so later calls fail the same way.
  Linkage linkage = Linkage.cells.get(0);
  if (linkage == null) {
    MethodHandle bootstrap;
    try {
      bootstrap = bootstrapHandle();
      linkage = Linkage.keep(0, Linkage.site(bootstrap, 
              MethodHandles.lookup(), "-2054522856", textType()
              ), null);
    } catch (LinkageError e) {
      linkage = Linkage.keep(0, null, e);
    }
  }
  try {
    // invokeExact needs the call's static types to match the target exactly, which is why the
    // arguments are int and long and the result is cast to String.
    return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, auxiliarySeed);
  } catch (Throwable fail) {
    throw Linkage.pass(fail);
  }
}

private static MethodHandle bootstrapHandle() {
  Linkage linkage = Linkage.cells.get(1);
  if (linkage == null) {
    try {
      // A lookup made inside this class can reach the private bootstrap method; a reflective
      // failure is stored as the matching LinkageError.
      linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(DynamicInfo.class, "bootstrap",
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
              MethodHandles.lookup(), "1430255719", textType()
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

}
