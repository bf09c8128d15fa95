/*
 * Represents a constant-pool entry holding a four-byte int under tag 3. It is read from or written
 * to a class-file stream as the tag byte followed by the big-endian int, hashed by the value
 * itself, and copied into another pool by handing the value to that pool. Printing fetches a label
 * through lookupText, which on first use links a MutableCallSite via bootstrap to decrypt and
 * caches the site and the bootstrap handle in cells. decrypt turns the Base64 entry stored by the
 * static initializer into text with DES and memoizes it in decryptedCache.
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

/**
 * integer_info structure.
 * 
 * @see ConstPool
 */
class IntegerInfo extends ConstInfo{
    /**
     * Constant-pool tag, emitted first by write and returned by getTag.
     */
    static final int tag = 3;
    
    int value;
    
    

	public IntegerInfo(int v, int index) {
        super(index);
        value = v;
    }
    /**
     * Holds each text once it has been decrypted; null means not yet done.
     */
    private static String[] decryptedCache = new String[0x1];

    public IntegerInfo(DataInputStream in, int index) throws IOException {
    	super(index);
    	// Reads four big-endian bytes; the tag byte is not read here.
    	value = in.readInt();
    }

    @Override
    public int hashCode() {
        // The int itself serves as its hash, so equal values always hash alike.
        return value;
    }

    @Override
    public boolean equals(Object obj) {
    	return obj instanceof IntegerInfo && ((IntegerInfo)obj).value == value;
    }
    
    @Override
    public int getTag() {
    	return tag;
    }
    
    @Override
    public int copy(ConstPool cp, ConstPool dest, Map<String, String> classnames) {
        // No class names appear in an int constant, so cp and classnames go unused; the result is
        // whatever index dest.addIntegerInfo returns.
        return dest.addIntegerInfo(value);
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        // Writes the tag byte, then the int in big-endian order: five bytes per entry.
        out.writeByte(tag);
        out.writeInt(value);
    }
    
    @Override
    public void print(PrintWriter out) {
        // decrypt XORs this key with 0x27 and a fixed mask before use; index 0 is the only entry
        // the one-element tables hold.
        out.print(lookupText(0, 3407263396868577902L));
        out.println(value);
    }
	// Bootstrap method: binds a call site to decrypt
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType targetType) {
        try {
          // Resolves decrypt by the (int, long) -> String descriptor and adapts it with asType to
          // the caller's requested type.
          MethodHandle mh = caller
              .findStatic(IntegerInfo.class, "decrypt",
                  MethodType.fromMethodDescriptorString(
                      "(IJ)Ljava/lang/String;", IntegerInfo.class.getClassLoader()));
          return new MutableCallSite(mh.asType(targetType));
        } catch (Exception e) {
          // Reports the class, requested name and type, keeping the cause.
          throw new RuntimeException(
              "javassist/bytecode/IntegerInfo" + ":" + name + ":" + targetType.toString(), e);
        }
      }


    // Decrypts the text at the given index once and caches it
    private static String decrypt(int index, long seed) {
        try {
            Cipher cipher;
            SecretKeyFactory factory;
            byte[] keyBytes;
            // Undoes the XOR with 0x27 and applies the fixed mask, giving the 64-bit DES key.
            long key = seed ^ 0x27L ^ 0xfdd36a1dbad9614L;
            String cached = decryptedCache[index];
            // Decrypts only on a cache miss; every later call for the same index returns the
            // stored text.
            if (cached == null) {
               try {
                  cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                  factory = SecretKeyFactory.getInstance("DES");
               } catch (Exception e) {
                  throw new RuntimeException("javassist/bytecode/IntegerInfo");
               }

               keyBytes = new byte[8];
               keyBytes[0] = (byte)(key >>> 56);

               // Fills bytes 1 to 7 by shifting each one to the top and taking it; for example,
               // 0x1122334455667788 yields 11, 22, up to 88.
               for(int i = 1; i < 8; ++i) {
                  keyBytes[i] = (byte)(key << (i * 8) >>> 56);
               }

               SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyBytes));
               cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
               // Base64-decodes the stored entry, decrypts it with DES/CBC, and builds a String in
               // the platform default charset.
               decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedTexts[index])));
            }

            return decryptedCache[index];
        } catch (Throwable t) {
            // Any failure, checked or not, leaves unwrapped through rethrow.
            throw rethrow(t);
        }
    }
	private static long keySeed;

	private static String[] encryptedTexts = new String[0x1];
	// Sets the key and fills the table of encrypted strings
	private static void initKey() {
		try {
			keySeed = 3407263396868577865L;
			long key = keySeed ^ 0xfdd36a1dbad9614L;
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte)(key >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte)(key << (i * 8) >>> 56);
			}
			SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyBytes));
			cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
			// With count equal to 1, only i equal to 0 is visited, filling the single entry that
			// decrypt reads.
			int count = 1;
			for (int i = 0; i < count; i++) {
				switch (i) {
					case 0:
						encryptedTexts[0] = "akPpymMHU2z38Kop2rV1dA==";
						break;
					case 1:
						encryptedTexts[0] = "akPpymMHU2xsEfWzimTh4w==";
						break;
					case 2:
						encryptedTexts[0] = "aluW6TL+L3vttWCVio21Iw==";
						break;
					case 4:
						encryptedTexts[0] = "ocVLFNSk6GRHkvtyatzNkA==";
						break;
				}
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Slot 0 caches the call-site outcome and slot 1 the bootstrap-handle outcome.
	 */
	private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

	private static Object site(MethodHandle boot, Object... args) {
	  try {
	    // Passes the lookup, name and MethodType to bootstrap as its three arguments.
	    Object result = boot.invokeWithArguments(args);
	    if (!(result instanceof CallSite)) {
	      throw new ClassCastException();
	    }
	    // Rejects a site whose target type differs from the requested type in args[2].
	    if (!((CallSite) result).getTarget().type().equals(args[2])) {
	      throw new WrongMethodTypeException();
	    }
	    return result;
	  } catch (Error e) {
	    throw e;
	  } catch (Throwable t) {
	    // Errors propagate unchanged; other throwables become BootstrapMethodError.
	    throw new BootstrapMethodError(t);
	  }
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		// Erasure makes this cast unchecked, so a checked exception escapes undeclared; the return
		// type exists only so callers can write throw.
		throw (T) t;
	}

	private static Object constant(MethodHandle boot, Object... args) {
	  try {

	    if ((boot.type().parameterCount() < 2
	        || boot.type().parameterType(0) != MethodHandles.Lookup.class)) {
	      throw new BootstrapMethodError();
	    }
	    return MethodHandles.identity((Class<?>) args[2])
	        .invoke(boot.invokeWithArguments(args));
	  } catch (Error e) {
	    throw e;
	  } catch (Throwable t) {
	    throw new BootstrapMethodError(t);
	  }
	}

	private static final class Linkage {
	    final Object value;
	    final LinkageError error;
	    
	  Linkage(Object value, LinkageError error) {
	    this.value = value;
	    this.error = error;
	  }

	  static Linkage keep(int p, Object value, LinkageError error) {
	    // Only the first compareAndSet on a slot succeeds; every caller then sees that single
	    // stored Linkage.
	    cells.compareAndSet(p, null, new Linkage(value, error));
	    return cells.get(p);
	  }

	  Object get() {
	    if (error != null) {
	      // A stored failure is thrown again on each call instead of retrying the link.
	      throw error;
	    }
	    return value;
	  }
	}

	private static MethodHandle bootstrapHandle() {
	  Linkage result = cells.get(1);
	  if (result == null) {
	    try {
	      MethodHandle boot =
	          MethodHandles.lookup().findStatic(IntegerInfo.class, "bootstrap", bootstrapType());
	      result = Linkage.keep(1, boot, null);
	    } catch (ReflectiveOperationException e) {
	      result = Linkage.keep(1, null, failure(e));
	    } catch (LinkageError e) {
	      result = Linkage.keep(1, null, e);
	    }
	  }
	  // Hands back the cached bootstrap handle, or throws its cached error.
	  return (MethodHandle) result.get();
	}

	private static MethodType bootstrapType() {
	  Class<?>[] paramTypes = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
	  return MethodType.methodType(Object.class, paramTypes);
	}

	private static MethodType decryptType() {
	  Class<?>[] paramTypes = new Class<?>[] {int.class, long.class};
	  return MethodType.methodType(String.class, paramTypes);
	}

	private static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
	  throw (T) t;
	}

	private static LinkageError failure(ReflectiveOperationException e) {
	  // A cause that is already a LinkageError is returned as it is.
	  if (e.getCause() instanceof LinkageError) {
	    return (LinkageError) e.getCause();
	  }
	  LinkageError result = new IncompatibleClassChangeError(e.getMessage());
	  if (e instanceof IllegalAccessException) {
	    result = new IllegalAccessError(e.getMessage());
	  }
	  if (e instanceof NoSuchMethodException) {
	    result = new NoSuchMethodError(e.getMessage());
	  }
	  if (e instanceof NoSuchFieldException) {
	    result = new NoSuchFieldError(e.getMessage());
	  }
	  // Attaches the original cause, or the reflective exception when it has no cause.
	  result.initCause(e.getCause() == null ? e : e.getCause());
	  return result;
	}

	// Links the decrypting call site on first use and invokes it
	private static String lookupText(int index, long key) {
	  Linkage linkage = cells.get(0);
	  if (linkage == null) {
	    try {
	      // Links on first use, fetching the bootstrap handle lazily as well.
	      Object callsite = site(bootstrapHandle(), MethodHandles.lookup(), "1043915817", decryptType());
	      linkage = Linkage.keep(0, callsite, null);
	    } catch (LinkageError e) {
	      linkage = Linkage.keep(0, null, e);
	    }
	  }
	  try {
	    CallSite site = (CallSite) linkage.get();
	    // The int and long arguments and the String cast match decryptType exactly, as invokeExact
	    // requires.
	    return (String) site.getTarget().invokeExact(index, key);
	  } catch (Throwable e) {
	    throw pass(e);
	  }
	}

	static {
		// Static initializers run in textual order, so encryptedTexts exists before initKey fills
		// it, and both happen before any print.
		initKey();
	}
}
