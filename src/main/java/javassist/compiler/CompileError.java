/*
 * A compiler error that carries a reason string and, optionally, the Lex it came from. getMessage
 * returns the reason unchanged, while toString and the NotFoundException constructor put a fixed
 * prefix in front, taken from a two-cell string table. Each prefix is fetched through invokeSite0
 * or invokeSite1; on first use these run bootstrap through Linkage.site to build a MutableCallSite
 * aimed at decrypt, and store it in Linkage.cells. decrypt builds a DES key from its seed, decodes
 * the Base64 entry that the static initializer put in encryptedStrings, and caches the plain text.
 * Linkage failures are cached too, so later calls rethrow the same error instead of linking again.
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

import javassist.CannotCompileException;
import javassist.NotFoundException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CompileError extends Exception {
  private static final long serialVersionUID = 1L;
  
  /**
   * Left null when the error is built from a plain reason or from another exception.
   */
  private Lex lex;
  
  /**
   * getMessage returns this as given, with no prefix.
   */
  private String reason;
  
  /**
   * Holds plain text at the same index as encryptedStrings; a null cell means that entry has not
   * been decoded yet.
   */
  private static String[] decryptedStrings = new String[2];
  
  private static String[] encryptedStrings = new String[2];
  
  private static long keyBits;
  
  static {
    // Runs before any constructor or toString can reach decrypt, so the table is already filled
    // when decrypt reads it.
    initEncryptedStrings();
  }
  
  public CompileError(String reason, Lex lex) {
    this.reason = reason;
    this.lex = lex;
  }
  
  public CompileError(String reason) {
    this.reason = reason;
    this.lex = null;
  }
  
  /**
   * Only the cause's reason text is kept; the cause is not chained.
   */
  public CompileError(CannotCompileException cause) {
    this(cause.getReason());
  }
  
  public CompileError(NotFoundException cause) {
    // The prefix comes from cell 0 of the string table. The seed constant is XORed here and undone
    // by the matching XOR inside decrypt.
    this(invokeSite0(0, 0x4282d40eeae9ecd8L ^ 0x5bL) + cause.getMessage());
  }
  
  public Lex getLex() {
    return this.lex;
  }
  
  @Override
  public String getMessage() {
    return this.reason;
  }
  
  @Override
  public String toString() {
    // Cell 1 of the table supplies the prefix, so the result is that prefix followed by the
    // reason, whereas getMessage gives the reason alone.
    return invokeSite1(1, 4792626114011458691L) + this.reason;
  }
  
  /**
   * Linkage.site calls this with a lookup, a name and stringType. It adapts decrypt's
   * (int,long)String handle to the requested type, so the type check in Linkage.site passes when
   * that type is stringType. A failed lookup is rethrown with the class, name and type in the
   * message.
   */
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      return new MutableCallSite(lookup.findStatic(CompileError.class, "decrypt", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", CompileError.class.getClassLoader())).asType(type));
    } catch (Exception exception) {
      throw new RuntimeException("javassist/compiler/CompileError:" + name + ":" + type.toString(), exception);
    } 
  }
  
  /**
   * The key is the seed XORed with 0x5b and with a fixed constant, and the seed's own 0x5b
   * cancels. Decoding happens only while the cache cell is null; after that the cached string is
   * returned whatever seed is passed. Without locking, two threads may both decode the same cell
   * and store equal strings.
   */
  private static String decrypt(int index, long seed) {
    try {
      long key = seed ^ 0x5bL ^ 0x6ae4397009bcf59eL;
      if (decryptedStrings[index] == null) {
        Cipher cipher;
        SecretKeyFactory secretKeyFactory;
        try {
          cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
          secretKeyFactory = SecretKeyFactory.getInstance("DES");
        } catch (Exception exception) {
          throw new RuntimeException("javassist/compiler/CompileError");
        }
        // Spread the 64-bit key over eight bytes, most significant first
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte)(key >>> 56);
        // Shifting left by 8*b and then unsigned right by 56 isolates byte b of the key; for b=1
        // that is bits 55 to 48.
        for (int b = 1; b < 8; b++)
          keyBytes[b] = (byte)(key << b * 8 >>> 56); 
        // The all-zero IV means the first block is decoded with the
        // key alone.
        cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])));
      }
      return decryptedStrings[index];
    } catch (Throwable throwable) {
      // Rethrows any failure, checked or not, without declaring it; with PKCS5 padding a wrong key
      // usually shows up as a BadPaddingException from doFinal.
      throw sneakyThrow(throwable);
    }
  }
  
  /**
   * Fills encryptedStrings with the Base64 entries decrypt reads. count is 1, so the loop runs
   * only step 0, and that step sets both cells.
   */
  private static void initEncryptedStrings() {
    try {
      keyBits = 4792626114011458776L;
      long l = keyBits ^ 0x6ae4397009bcf59eL;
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
            encryptedStrings[0] = "pdpTif5+J6zpja/MyyFNeg==";
            encryptedStrings[1] = "I+6Fbc4+49rFHTAsy0zT4g==";
            break;
          case 1:
            encryptedStrings[0] = "pdpTif5+J6x4BhtJ6SuuaDC8O6DFeC0q";
            encryptedStrings[1] = "I+6Fbc4+49pJplWCw4HPR79f4pDE98CI";
            break;
          case 2:
            encryptedStrings[0] = "B9zA7O3RmShNRPjtff9DUw==";
            break;
          case 4:
            encryptedStrings[0] = "WhjGo4PRwBlP0BNXb0dWN8Ec6BwhWL4S";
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
   * The cast to the type variable lets a checked Throwable leave without a throws clause; the
   * RuntimeException return type exists only so callers can write throw sneakyThrow(...).
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
  
  /**
   * Cell 0 holds either this call site or the LinkageError from building it. Once a value is
   * stored, later calls reuse it and bootstrap is not run again for this cell.
   */
  private static String invokeSite0(int index, long seed) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // bootstrap uses this name string only in its failure message.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-382105778", stringType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the target type to be exactly (int,long)String, which Linkage.site has
      // already checked against stringType.
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    } 
  }
  
  /**
   * A ReflectiveOperationException is turned into the matching LinkageError by Linkage.failure, so
   * it can be cached and rethrown like any other linkage failure.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(CompileError.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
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
  
  /**
   * Works like invokeSite0 but uses cell 2, so the two call sites are linked and cached separately
   * while sharing the bootstrap handle in cell 1.
   */
  private static String invokeSite1(int index, long seed) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-806299999", stringType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    } 
  }
  
  // Lazily linked call sites and handles, each kept once per cell
  private static final class Linkage {
    /**
     * Cells 0 and 2 hold the two call sites and cell 1 holds the bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
    
    final Object value;
    
    final LinkageError error;
    
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    /**
     * compareAndSet keeps only the first Linkage stored in a cell; a thread that loses the race
     * gets the winner's entry back, so every caller sees one outcome per cell.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }
    
    /**
     * A cached failure is thrown again on every access, never retried.
     */
    Object get() {
      if (this.error != null)
        throw this.error; 
      return this.value;
    }
    
    /**
     * The arguments are lookup, name and type, and the result must be a CallSite whose target type
     * equals that type. Otherwise a ClassCastException or WrongMethodTypeException is wrapped in
     * BootstrapMethodError; Errors pass through unwrapped.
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
     * A LinkageError cause is returned as it is. Otherwise the exception is mapped to
     * IllegalAccessError, NoSuchMethodError or NoSuchFieldError by its type, with
     * IncompatibleClassChangeError as the default, and the cause is set to the original cause or
     * to the exception itself.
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
     * Uses the same unchecked-cast rethrow as sneakyThrow.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
