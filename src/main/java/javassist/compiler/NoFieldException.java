/*
 * An error that records a field name and an expression tree; its message is a fixed prefix
 * followed by that name. The prefix is cell 0 of a one-entry string table, reached through
 * invokeSite0. On first use, invokeSite0 links a MutableCallSite to decrypt through bootstrap and
 * caches it in Linkage.cells. decrypt derives a DES key from its seed, decodes the Base64 entry
 * placed by the static initializer, and caches the result for later calls.
 */
package javassist.compiler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.compiler.ast.ASTree;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class NoFieldException extends CompileError {
  private static final long serialVersionUID = 1L;
  
  /**
   * The bare name, without the prefix the constructor adds to the message.
   */
  private String fieldName;
  
  /**
   * getExpr returns this as given.
   */
  private ASTree expr;
  
  /**
   * A single cell, filled on the first decrypt of index 0 and reused after that.
   */
  private static String[] decryptedStrings = new String[1];
  
  private static String[] encryptedStrings = new String[1];
  
  private static long keyBits;
  
  static {
    initEncryptedStrings();
  }
  
  /**
   * The constant is XORed with 0x2b, and decrypt applies 0x2b again, so the two cancel.
   */
  public NoFieldException(String name, ASTree expr) {
    // invokeSite0 is static, so it can run inside the super call, before this object's fields are
    // set.
    super(invokeSite0(0, 0x867c5913b24e89aL ^ 0x2bL) + name);
    this.fieldName = name;
    this.expr = expr;
  }
  
  public String getField() {
    return this.fieldName;
  }
  
  public ASTree getExpr() {
    return this.expr;
  }
  
  /**
   * Adapts decrypt's handle to the requested type, so Linkage.site accepts it when that type is
   * stringType. Failures carry the class, name and type in the message.
   */
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      return new MutableCallSite(lookup.findStatic(NoFieldException.class, "decrypt", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", NoFieldException.class.getClassLoader())).asType(type));
    } catch (Exception exception) {
      throw new RuntimeException("javassist/compiler/NoFieldException:" + name + ":" + type.toString(), exception);
    } 
  }
  
  /**
   * Only index 0 exists here; any other index throws ArrayIndexOutOfBoundsException, which the
   * catch rethrows unchanged.
   */
  private static String decrypt(int index, long seed) {
    try {
      // The seed's 0x2b cancels here, leaving the constructor's constant XORed with
      // 0x4f571f40b917e31f.
      long key = seed ^ 0x2bL ^ 0x4f571f40b917e31fL;
      if (decryptedStrings[index] == null) {
        Cipher cipher;
        SecretKeyFactory secretKeyFactory;
        try {
          cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
          secretKeyFactory = SecretKeyFactory.getInstance("DES");
        } catch (Exception exception) {
          throw new RuntimeException("javassist/compiler/NoFieldException");
        }
        // Spread the 64-bit key over eight bytes, most significant first
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte)(key >>> 56);
        // Each step isolates byte b of the key through a left shift of 8*b followed by an unsigned
        // right shift of 56.
        for (int b = 1; b < 8; b++)
          keyBytes[b] = (byte)(key << b * 8 >>> 56); 
        // The IV is all zero bytes. The key must match the one used to produce the
        // table text, or doFinal throws.
        cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])));
      }
      return decryptedStrings[index];
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }
  }
  
  /**
   * count is 1, so only step 0 runs, and it stores the single entry decrypt decodes.
   */
  private static void initEncryptedStrings() {
    try {
      keyBits = 605669902457825434L;
      long l = keyBits ^ 0x4f571f40b917e31fL;
      Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte)(l >>> 56);
      for (int b = 1; b < 8; b++)
        keyBytes[b] = (byte)(l << b * 8 >>> 56); 
      cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      int count = 1;
      for (int step = 0; step < count; step++) {
        switch (step) {
          case 0:
            encryptedStrings[0] = "Iaq34rY2BeB8v3ryuI+SvA==";
            break;
          case 1:
            encryptedStrings[0] = "Iaq34rY2BeC87J/uZP6Wg6QJyXPogS1C";
            break;
          case 2:
            encryptedStrings[0] = "iVJA2B7JYrkgUXySac6tsw==";
            break;
          case 4:
            encryptedStrings[0] = "d74LFWB7pjI=";
            break;
          default:
            break;
        } 
      } 
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    } 
  }
  
  /**
   * Lets a checked Throwable leave without a throws clause; the return type only lets callers
   * write throw.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
  
  /**
   * Cell 0 caches the call site or its linking error, so a failed link fails the same way on every
   * later construction.
   */
  private static String invokeSite0(int index, long seed) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "89580865", stringType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    } 
  }
  
  /**
   * Cell 1 caches the handle to bootstrap or the error from looking it up.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(NoFieldException.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // The reflective exception is converted to a LinkageError first, because a cell stores
        // only LinkageErrors.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType bootstrapType() {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(Object.class, parameters);
  }
  
  private static MethodType stringType() {
    Class<?>[] parameters = { int.class, long.class };
    return MethodType.methodType(String.class, parameters);
  }
  
  // Lazily linked call sites and handles, each kept once per cell
  private static final class Linkage {
    /**
     * Cell 0 holds the call site and cell 1 holds the bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
    
    final Object value;
    
    final LinkageError error;
    
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    /**
     * The first value stored wins, and all callers receive that one entry.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }
    
    Object get() {
      if (this.error != null)
        throw this.error; 
      return this.value;
    }
    
    /**
     * The result must be a CallSite whose target type matches arguments[2]; other Throwables are
     * wrapped in BootstrapMethodError, while Errors pass through.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite))
          throw new ClassCastException(); 
        if (!((CallSite)made).getTarget().type().equals(arguments[2]))
          throw new WrongMethodTypeException(); 
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      } 
    }
    
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError(); 
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      } 
    }
    
    /**
     * Returns a LinkageError cause as it is; otherwise maps the exception type to the matching
     * Error, defaulting to IncompatibleClassChangeError, with the cause attached.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError)
        return (LinkageError)thrown.getCause(); 
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException)
        error = new IllegalAccessError(thrown.getMessage()); 
      if (thrown instanceof NoSuchMethodException)
        error = new NoSuchMethodError(thrown.getMessage()); 
      if (thrown instanceof NoSuchFieldException)
        error = new NoSuchFieldError(thrown.getMessage()); 
      error.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());
      return error;
    }
    
    /**
     * Same unchecked-cast rethrow as sneakyThrow.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
