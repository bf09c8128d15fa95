/*
 * Produces a snippet of source text around a caller-supplied string, registers each instance in a
 * shared static map under a random UUID, and offers static helpers that insert that text into a
 * Javassist CtBehavior. The fixed pieces around the id and the source come from three stringSite
 * methods. Each one lazily links a MutableCallSite through bootstrap, whose target is
 * decryptString, and then invokes it with an index and a long. decryptString derives a DES key
 * from the long, decrypts the Base64 entry at that index, and caches the plain text. Linkage keeps
 * each resolved site, or the error from resolving it, in a four-slot array shared by these
 * methods.
 */
package javassist.tools;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.CannotCompileException;
import javassist.CtBehavior;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Subclasses supply result; the rest of the behaviour, including registration in callbacks,
 * happens in this constructor and the static helpers.
 */
public abstract class Callback {
  private final String sourceCode;
  /**
   * Every constructed instance is stored here, keyed by its UUID string; nothing in this class
   * removes entries.
   */
  public static Map<String, Callback> callbacks = new HashMap<>();

  public Callback(String src) {
    // A fresh random UUID gives each instance its own key, and the same string is spliced into
    // sourceCode between the first two fixed pieces.
    String id = UUID.randomUUID().toString();
    // Registration happens before the string sites run, so the instance stays in the map even if a
    // site throws and the constructor fails.
    callbacks.put(id, this);
    // The text is piece 0, then id, then piece 1, then src, then piece 2; the pieces come from
    // indexes 0, 1 and 2 (2 & ~0 is 2, because ~0 has every bit set).
    sourceCode =
        (stringSite0(0, 2838121362345621141L)
            + id
            + stringSite1(1, 0x27630857900ef6b8L ^ 0x2dL)
            + src
            + stringSite2(2 & ~0, 2838121362345621141L));
  }

  /**
   * Nothing in this class calls this method; the arguments it receives are decided by whatever
   * invokes it.
   */
  public abstract void result(Object[] args);

  /**
   * Returns the stored text unchanged, which is what every insert helper below passes to
   * Javassist.
   */
  public String toString() {
    return sourceCode();
  }

  public String sourceCode() {
    return sourceCode;
  }

  /**
   * Javassist compiles the text into the start of the behaviour and throws CannotCompileException
   * if it does not compile there.
   */
  public static void insertBefore(CtBehavior behavior, Callback callback)
      throws CannotCompileException {
    behavior.insertBefore(callback.toString());
  }

  /**
   * Passing false means the inserted code runs only when the behaviour returns normally, not when
   * it throws.
   */
  public static void insertAfter(CtBehavior behavior, Callback callback)
      throws CannotCompileException {
    behavior.insertAfter(callback.toString(), false);
  }

  /**
   * With asFinally true, Javassist also runs the code when the behaviour exits by an exception.
   */
  public static void insertAfter(
      CtBehavior behavior, Callback callback, boolean asFinally) throws CannotCompileException {
    behavior.insertAfter(callback.toString(), asFinally);
  }

  /**
   * Returns the line number Javassist reports for where the code was actually inserted, which can
   * differ from lineNum.
   */
  public static int insertAt(CtBehavior behavior, Callback callback, int lineNum)
      throws CannotCompileException {
    return behavior.insertAt(lineNum, callback.toString());
  }

  // Decrypts the string at the given index once and caches the result.
  private static String decryptString(int i, long key) {
    try {
      // The cache below ignores key, so once an index has been decrypted, later calls return the
      // cached text whatever long they pass.
      key = key ^ 0x2dL ^ 0x2675159a46cd9214L;
      if (decryptedStrings[i] == null) {
        Cipher cipher;
        SecretKeyFactory secretKeyFactory;
        try {
          // If either lookup fails, the replacement exception carries only the class name, and the
          // original cause is not attached.
          cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
          secretKeyFactory = SecretKeyFactory.getInstance("DES");
        } catch (Exception e) {
          throw new RuntimeException("javassist/tools/Callback");
        }
        // The key bytes are the big-endian bytes of the derived long.
        byte[] keyBytes = new byte[8];
        // For example, the long 0x0102030405060708 gives the bytes 01 through 08; shifting left by
        // j*8 and then right by 56 isolates byte j.
        keyBytes[0] = (byte) (key >>> 56);
        for (int j = 1; j < 8; j++) {
          keyBytes[j] = (byte) (key << j * 8 >>> 56);
        }
        // The IV is eight zero bytes, so the same ciphertext and
        // key always give the same plain text.
        cipher.init(
            2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        // The text is Base64-decoded, decrypted, and stripped of PKCS5 padding, then built with
        // the platform default charset; a wrong key surfaces here as a padding or cipher
        // exception.
        decryptedStrings[i] =
            new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])));
      }
      return decryptedStrings[i];
    } catch (Throwable t) {
      // rethrow lets checked exceptions escape unchanged without being declared.
      throw rethrow(t);
    }
  }

  private static void initEncryptedStrings() {
    try {
      // The static field is set first, and the local key declared next shadows it for the rest of
      // the method.
      key = 2838121362345621176L;
      long key = Callback.key;
      key ^= 0x2675159a46cd9214L;
      Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (key << i * 8 >>> 56);
      }
      cipher.init(
          2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // The loop body runs once, with i equal to 0, so the entries set under case 0 are the ones
      // decryptString reads at indexes 0 to 2.
      for (int i = 0; i < 1; i++) {
        switch (i) {
          case 0:
            encryptedStrings[0] =
                "GyMKj0AzndSXO0EorWOeabG2TiltM18YunnBrMp4YHOeED5M4zMcHlPCcCmeitlr17x7kjAbSRDx33EWlKbvijkcdiIjr8MJ";
            encryptedStrings[1] = "8c/7f4q8WCqJxXvhjOV6GfLtXE3jGacs8Qmq6c58+Wk=";
            encryptedStrings[2] = "Z6+Ohq3cJg0=";
            break;
          case 1:
            encryptedStrings[0] = "GyMKj0AzndSXO0EorWOeabG2TiltM18YunnBrMp4YHOeED5M4zMcHlPCcCmeitlr17x7kjAbSRDx33EWlKbvitCLNLUq5IEjBnX9sIg83hI=";
            encryptedStrings[1] = "8c/7f4q8WCqJxXvhjOV6GfLtXE3jGacsCKwQ8D/WqC8=";
            encryptedStrings[2] = "BVQlawiUGDw=";
            break;
          case 2:
            encryptedStrings[0] = "0IVKlKpPF5ULTLA0LRCC4jdZVQ7g/6LD";
            break;
          case 4:
            encryptedStrings[0] = "NQrEP3vKwlONA6DCkLHanKmK0eNKiREZ";
        }
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Holds one slot per string index; null marks an index not yet decrypted.
   */
  private static String[] decryptedStrings = new String[3];

  /**
   * Holds Base64 ciphertexts, filled by the static initializer before any string site can run.
   */
  private static String[] encryptedStrings = new String[3];

  private static long key;

  static {
    // This block must stay below the array declarations, because static initializers run in
    // textual order: placed earlier, it would write into null arrays.
    initEncryptedStrings();
  }

  /**
   * The name argument is used only in the error message; the returned site targets decryptString
   * adapted to methodType, so that Linkage.site's type check passes.
   */
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
    try {
      return new MutableCallSite(
          lookup
              .findStatic(
                  Callback.class,
                  "decryptString",
                  MethodType.fromMethodDescriptorString(
                      "(IJ)Ljava/lang/String;", Callback.class.getClassLoader()))
              .asType(methodType));
    } catch (Exception e) {
      throw new RuntimeException("javassist/tools/Callback:" + name + ":" + methodType.toString(), e);
    }
  }

  /**
   * The unchecked cast is erased, so t is thrown as is, even when it is a checked exception.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }

  /**
   * Cell 0 caches either the linked site or the LinkageError from linking it, so a failed link is
   * rethrown on every later call instead of being retried.
   */
  private static String stringSite0(int num, long decoderIndex) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
    	try {
    		// The numeric name string reaches bootstrap only as its name argument, which appears
    		// solely in its error message.
    		Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-2080636691", stringSiteType());
    		linkage = Linkage.keep(0, site, null);
    	}
    	catch (LinkageError error) {
    		linkage = Linkage.keep(0, null, error);
    	}
    }

    try {
    	// invokeExact requires the exact (int, long) String type, which Linkage.site has already
    	// verified against stringSiteType.
    	return (String) ((CallSite) linkage.get()).getTarget().invokeExact(num, decoderIndex);
    } catch (Throwable t) {
      throw Linkage.<BootstrapMethodError> pass(t);
    }
  }

  /**
   * Cell 1 is shared by all three string sites, so the bootstrap method is looked up at most once
   * successfully; reflective failures are first converted to matching LinkageErrors.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
    	try {
    		MethodHandle handle = MethodHandles.lookup().findStatic(Callback.class, "bootstrap", bootstrapType()); 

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
   * Must match bootstrap's parameters exactly, or findStatic throws NoSuchMethodException.
   */
  private static MethodType bootstrapType() {
    Class<?>[] types = new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, types);
  }

  /**
   * The string sites invoke their targets with invokeExact, which needs this type exactly.
   */
  private static MethodType stringSiteType() {
    Class<?>[] types = new Class[] {int.class, long.class};
    return MethodType.methodType(String.class, types);
  }

  /**
   * Works like stringSite0, using cell 2.
   */
  private static String stringSite1(int num, long decoderIndex) {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1063695302", stringSiteType());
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
   * Works like stringSite0, using cell 3.
   */
  private static String stringSite2(int num, long decoderIndex) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "322025991", stringSiteType());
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


  // Holds a lazily resolved call site or handle, or the error raised while resolving it.
  private static final class Linkage {
    /**
     * Slots 0, 2 and 3 belong to the string sites and slot 1 to the bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps the first stored result, so threads racing to link the same slot all end
     * up sharing one Linkage.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      if (error != null) {
        throw error;
      }

      return value;
    }

    /**
     * args are the lookup, the name and the expected type. An Error passes through unchanged,
     * while any other throwable becomes a BootstrapMethodError.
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
     * Requires a bootstrap whose first parameter is Lookup, and passes the result through an
     * identity handle of class args[2], so a result of the wrong type fails there.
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
     * A cause that is already a LinkageError is returned directly. Otherwise, for example, a
     * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
     * exception.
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
     * Throws t unchanged; the declared return type only lets callers write throw before the call.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
