/*
 * Command-line tool that reads the class file named by its single argument, parses it with
 * Javassist's ClassFile, and prints the constant pool and then the whole class file to standard
 * output. The three fixed messages it prints come from stringSite methods, which lazily link
 * MutableCallSites through bootstrap to decryptString. decryptString turns a long into a DES key
 * and decrypts the Base64 entry at the given index, caching the result. The static initializer
 * must fill encryptedStrings before main runs, and Linkage keeps each linked site, or its linking
 * error, in a shared four-slot array.
 */
package javassist.tools;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.bytecode.ClassFile;
import javassist.bytecode.ClassFilePrinter;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class Dump {
  /**
   * Holds one plain-text slot per string index; null means the index has not been decrypted yet.
   */
  private static String[] decryptedStrings = new String[3];

  /**
   * Holds Base64 ciphertexts, set by the static initializer.
   */
  private static String[] encryptedStrings = new String[3];

  private static long key;

  /**
   * Builds a mutable site whose target is decryptString cast to the requested type. The name
   * appears only in the error message when lookup fails.
   */
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
    try {
      return new MutableCallSite(
          lookup
              .findStatic(
                  Dump.class,
                  "decryptString",
                  MethodType.fromMethodDescriptorString(
                      "(IJ)Ljava/lang/String;", Dump.class.getClassLoader()))
              .asType(methodType));
    } catch (Exception e) {
      throw new RuntimeException("javassist/tools/Dump:" + name + ":" + methodType.toString(), e);
    }
  }

  // Decrypts the string at the given index once and caches the result.
  private static String decryptString(int i, long key) {
    try {
      // Once an index is cached, the key argument no longer matters, because later calls skip
      // decryption entirely.
      key = key ^ 0x69L ^ 0x1573f6a9e2b57cd3L;
      if (decryptedStrings[i] == null) {
        Cipher cipher;
        SecretKeyFactory secretKeyFactory;
        try {
          cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
          secretKeyFactory = SecretKeyFactory.getInstance("DES");
        } catch (Exception e) {
          // The replacement exception names only the class and drops the original cause.
          throw new RuntimeException("javassist/tools/Dump");
        }
        // The key bytes are the big-endian bytes of the derived long.
        byte[] keyBytes = new byte[8];
        // Byte j of the array is byte j of the long, counting from the most significant end.
        keyBytes[0] = (byte) (key >>> 56);
        for (int j = 1; j < 8; j++) {
          keyBytes[j] = (byte) (key << j * 8 >>> 56);
        }
        // The IV is all zero bytes. The plain text is cached per index, so
        // repeated prints of one string decrypt only once.
        cipher.init(
            2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        // Bad Base64 or a wrong key makes this step throw, and rethrow passes the exception up
        // unchanged.
        decryptedStrings[i] =
            new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])));
      }
      return decryptedStrings[i];
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  private static void initEncryptedStrings() {
    try {
      // The field is assigned first; the local declared on the next line shadows it.
      key = -9053252042614949198L;
      long key = Dump.key;
      key ^= 0x1573f6a9e2b57cd3L;
      Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (key << i * 8 >>> 56);
      }
      cipher.init(
          2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // i takes only the value 0, so the case 0 entries fill all three slots.
      for (int i = 0; i < 1; i++) {
        switch (i) {
          case 0:
            encryptedStrings[0] =
                "HPZ35sIoIq2UMinsa6Tx3qvG/rKyQ4y30JCRyoAzHsc/IVkMyjQx3Q==";
            encryptedStrings[1] = "kO+YQB+wWk8QA6gu4tdzVPCvwBumgb5I";
            encryptedStrings[2] = "B8atD0NB/SSlI2DrbVFkoA==";
            break;
          case 1:
            encryptedStrings[0] =
                "HPZ35sIoIq2UMinsa6Tx3qvG/rKyQ4y30JCRyoAzHsf/1b8cp/AQDQ==";
            encryptedStrings[1] = "kO+YQB+wWk8QA6gu4tdzVJL/ca1T6cuyskuAlwHoCoI=";
            encryptedStrings[2] = "B8atD0NB/SQm9h1ltbF3D32xxNtrOsOm";
            break;
          case 2:
            encryptedStrings[0] =
                "+2iVSbCajU3Gdkd3euFrHw==";
            break;
          case 4:
            encryptedStrings[0] =
                "l9NxSkmjyk8h0G0Qoea7sA==";
            break;
        }
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  static {
    // This must stay after the array field declarations, since static initializers run in source
    // order.
    initEncryptedStrings();
  }

  /**
   * Generic erasure lets this throw checked exceptions without declaring them.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }

  /**
   * Cell 0 stores the linked site or its LinkageError, so a link failure repeats on every call
   * rather than being retried.
   */
  private static String stringSite0(int num, long decoderIndex) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
    	try {
    		Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-780034922", stringSiteType());
    		linkage = Linkage.keep(0, site, null);
    	}
    	catch (LinkageError error) {
    		linkage = Linkage.keep(0, null, error);
    	}
    }

    try {
    	// invokeExact needs exactly (int, long) String, the type Linkage.site has already checked.
    	return (String) ((CallSite) linkage.get()).getTarget().invokeExact(num, decoderIndex);
    } catch (Throwable t) {
      throw Linkage.<BootstrapMethodError> pass(t);
    }
  }

  /**
   * Cell 1 holds the bootstrap handle for all three sites; reflective lookup failures are
   * converted to LinkageErrors before being stored.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
    	try {
    		MethodHandle handle = MethodHandles.lookup().findStatic(Dump.class, "bootstrap", bootstrapType()); 

    		linkage = Linkage.keep(1, handle, null);
    	}
    	catch (ReflectiveOperationException error) {
    		linkage = Linkage.keep(1, null, Linkage.failure(error));
    	}
    	catch (LinkageError error) {
    		linkage = Linkage.keep(1, null, error);
    	}
    }

    return (MethodHandle) linkage.get();
  }
  
  /**
   * Must match bootstrap's signature, or the lookup fails with NoSuchMethodException.
   */
  private static MethodType bootstrapType() {
    Class<?>[] types = new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, types);
  }

  /**
   * Fixed to (int, long) String because the string sites call their targets with invokeExact.
   */
  private static MethodType stringSiteType() {
    Class<?>[] types = new Class[] {int.class, long.class};
    return MethodType.methodType(String.class, types);
  }

  /**
   * Same steps as stringSite0, but in cell 2.
   */
  private static String stringSite1(int num, long decoderIndex) {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-980087745", stringSiteType());
        linkage = Linkage.keep(2, site, null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(2, null, e);
      }
    }

    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(num, decoderIndex);
    } catch (Throwable t) {
      throw Linkage.<BootstrapMethodError> pass(t);
    }
  }

  /**
   * Same steps as stringSite0, but in cell 3.
   */
  private static String stringSite2(int num, long decoderIndex) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-2105973629", stringSiteType());
        linkage = Linkage.keep(3, site, null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(3, null, e);
      }
    }

    try {
      return (String) ((CallSite) linkage.get()).getTarget().invokeExact(num, decoderIndex);
    } catch (Throwable t) {
      throw Linkage.<BootstrapMethodError> pass(t);
    }
  }

  /**
   * A private constructor prevents instances; only main is used.
   */
  private Dump() {}

  public static void main(String[] args) throws Exception {
    // Any argument count other than one prints a message to standard error and returns without
    // reading a file.
    if (args.length != 1) {
      System.err.println(
          stringSite0((0 & ~0), -9053252042614949157L));
      return;
    }
    DataInputStream fin = new DataInputStream(new FileInputStream(args[0]));
    // A malformed or unreadable file makes this throw, and main lets the exception propagate.
    ClassFile cf = new ClassFile(fin);
    // Auto-flush is on, so each println reaches standard output immediately.
    PrintWriter out = new PrintWriter(System.out, true);
    out.println(
        stringSite1(1, -9053252042614949157L));
    cf.getConstPool().print(out);
    out.println();
    // The long is the constant XOR 0x69; decryptString applies 0x69 again, cancelling this step.
    out.println(
        stringSite2(2, 0x825c633bc1db3ab2L ^ 0x69L));
    // Prints the rest of the class file after the constant pool section.
    ClassFilePrinter.print(cf, out);
  }


  // Holds a lazily resolved call site or handle, or the error raised while resolving it.
  private static final class Linkage {
    /**
     * Slots 0, 2 and 3 serve the string sites, and slot 1 serves the bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only the first Linkage stored in a slot is kept, and every caller gets that one back.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * A stored error is thrown on every call, never cleared.
     */
    Object get() {
      if (error != null) {
        throw error;
      }

      return value;
    }

    /**
     * Rejects results that are not a CallSite or whose target type differs from args[2]; non-Error
     * failures are wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }

        if (!((CallSite) site).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }

        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Checks that the bootstrap takes a Lookup first and at least two parameters, then casts its
     * result through an identity handle of class args[2].
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }

        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Maps IllegalAccessException, NoSuchMethodException and NoSuchFieldException to their Error
     * counterparts, and anything else to IncompatibleClassChangeError, keeping the original cause.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }

      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        error = new IllegalAccessError(e.getMessage());
      }

      if (e instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(e.getMessage());
      }

      if (e instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(e.getMessage());
      }

      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    /**
     * Rethrows t as is; the return type exists only so callers can write throw.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
