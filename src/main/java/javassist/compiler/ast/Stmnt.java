/*
 * A statement node: an ASTList whose head and tail are the operands, tagged with an integer
 * operator id, with visitor dispatch through atStmnt. The make helpers build two- and
 * three-operand forms as linked lists. getTag prefixes one of two looked-up strings to the
 * operator: the operator is shown as a character below 128 and as a number otherwise. Those
 * strings come through the same lazy call-site path as in Pair, which needs the static initializer
 * to have filled encryptedStrings. Cell 0 holds text0, cell 1 the bootstrap handle and cell 2
 * text1.
 */
package javassist.compiler.ast;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.compiler.CompileError;
import javassist.compiler.TokenId;

public class Stmnt extends ASTList implements TokenId
{
  private static final long serialVersionUID = 1L;
  /**
   * Set once by the constructor and only read after that.
   */
  protected int             operatorId;
  
  public Stmnt(int op, ASTree _head, ASTList _tail)
  {
    super(_head, _tail);
    this.operatorId = op;
  }
  
  public Stmnt(int op, ASTree _head)
  {
    super(_head);
    this.operatorId = op;
  }
  
  /**
   * Passes a null head to the single-operand constructor.
   */
  public Stmnt(int op) { this(op, null); }
  
  /**
   * Shape: head is oprand1, and the tail is a one-element list holding oprand2.
   */
  public static Stmnt make(int op, ASTree oprand1, ASTree oprand2)
  {
    return new Stmnt(op, oprand1, new ASTList(oprand2));
  }
  
  /**
   * Shape: head is op1, and the tail list chains op2 and then op3.
   */
  public static Stmnt make(int op, ASTree op1, ASTree op2, ASTree op3)
  {
    return new Stmnt(op, op1, new ASTList(op2, new ASTList(op3)));
  }
  
  public void accept(Visitor v) throws CompileError { v.atStmnt(this); }
  
  public int getOperator() { return this.operatorId; }
  
  protected String getTag()
  {
    // Example: operatorId 59 is appended as the character ';', while 128 and above, say 300, is
    // appended as the decimal text "300".
    if (this.operatorId < 128) {
      return text0(0,0x727975f2b1c47618L^0x1cL) + (char) this.operatorId;
    }
    else return text1(1,0x727975f2b1c47618L^0x1cL) + this.operatorId;
  }
  /**
   * Adapts decryptString, as an (int,long)String handle, into a MutableCallSite of the requested
   * type. A lookup failure becomes a RuntimeException naming the class, the name and the type.
   */
  private static Object bootstrap(MethodHandles.Lookup lkp, String methodName, MethodType type) {
    try {
      final MethodHandle mh;
      mh = lkp.findStatic(Stmnt.class, "decryptString", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", Stmnt.class.getClassLoader()));
      return new MutableCallSite(mh.asType(type));
    }
    catch (Exception e) {
      throw new RuntimeException("javassist/compiler/ast/Stmnt" + ":" + methodName + ":" + type.toString(), e);
    }
  }
  
  private static String[] decryptedStrings;
  
  private static String decryptString(int indexDecrypt, long seedDecrypt) {
try {
	// XORing with 0x1c undoes the 0x1c that getTag applied, so seedLocal equals seed ^
	// 0x8b832a4465f8abbbL, just as in initStrings.
	long seedLocal = seedDecrypt ^ 0x1cL ^ 0x8b832a4465f8abbbL;
        // Each index is decoded once; after that the cached String is returned.
        if (decryptedStrings[indexDecrypt] == null) {
          final javax.crypto.Cipher cipher;
          final byte[] keyBytes = new byte[8];
          final javax.crypto.spec.IvParameterSpec aps;
          final javax.crypto.SecretKeyFactory skf;
          try {
            cipher = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
            skf = javax.crypto.SecretKeyFactory.getInstance("DES");
          }
          catch (Exception e) {
            throw new RuntimeException("javassist/compil" + "er/ast/Stmnt");
          }
          // The big-endian bytes of seedLocal form the 8-byte DES key. For i = 2 the shifts keep
          // bits 47..40.
          keyBytes[0] = (byte)(seedLocal >>> (7 << 3));
          for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)(seedLocal << (i << 3) >>> (7 << 3));
          }
          aps = new javax.crypto.spec.IvParameterSpec(new byte[8]);
          cipher.init(javax.crypto.Cipher.DECRYPT_MODE, skf.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)), aps);
          // Base64 decode, then DES/CBC with PKCS5 unpadding, then a String in the default
          // charset.
          decryptedStrings[indexDecrypt] = new String(cipher.doFinal(java.util.Base64.getDecoder().decode(encryptedStrings[indexDecrypt])));
        }
        return decryptedStrings[indexDecrypt];
}catch(Throwable t){throw rethrow(t);}
  }
  
  private static String[] encryptedStrings;
  private static long seed;
  
  static {
    // Two slots, one for each looked-up string that getTag uses.
    decryptedStrings = new String[2];
    encryptedStrings = new String[2];
    initStrings();
  }
  
  private static void initStrings() {
try {
      seed = 0x727975f2b1c47618L;
      long seedLocal = seed ^ 0x8b832a4465f8abbbL;
      final javax.crypto.Cipher cipher;
      final byte[] keyBytes = new byte[8];
      final javax.crypto.spec.IvParameterSpec aps;
      final javax.crypto.SecretKeyFactory skf;
      cipher = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
      skf = javax.crypto.SecretKeyFactory.getInstance("DES");
      keyBytes[0] = (byte)(seedLocal >>> (7 << 3));
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte)(seedLocal << (i << 3) >>> (7 << 3));
      }
      aps = new javax.crypto.spec.IvParameterSpec(new byte[8]);
      cipher.init(javax.crypto.Cipher.DECRYPT_MODE, skf.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)), aps);
      // indexDecrypt is 1, so only step 0 runs and the case 0 entries are the ones in effect.
      int indexDecrypt = 1;
      
      for (int step = 0; step < indexDecrypt; step++) {
        switch (step) {
          case 0:
            encryptedStrings[0] = "VJoC7vwhBy4=";
            encryptedStrings[1] = "VJoC7vwhBy4=";
            break;
            
          case 1:
            encryptedStrings[0] = "jABtAX/PBehNnDUjY5c/Rw==";
            encryptedStrings[1] = "2n+14F/gZ7+/LPkl/ye00w==";
            break;
            
          case 2:
            encryptedStrings[0] = "zlpFChUJhrLXx1fmSh4OSA==";
            break;
            
          case 4:
            encryptedStrings[0] = "9nfXhgzH1A/rs3GGmSKI3A==";
            break;
        }
      }
}catch(Throwable t){throw rethrow(t);}
  }
  
  /**
   * Generic cast erased at runtime, so checked throwables pass out undeclared. The return type
   * allows throw rethrow(t).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T)t;
  }
  // Links call site 0 on first use, then returns the string it resolves.
  private static String text0(int index, long keyPart) {
    Linkage$ linkage = Linkage$.linkages.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(0, Linkage$.site(Stmnt.bootstrapHandle(), MethodHandles.lookup(), "573225510", Stmnt.callSiteType()), null);
      }
      catch (LinkageError ex) {
        linkage = Linkage$.keep(0, null, ex);
      }
    }
    try {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, keyPart);
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }
  /**
   * Caches the bootstrap handle, or the error from resolving it, in cell 1 for text0 and text1.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage$ linkage = Linkage$.linkages.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(1, MethodHandles.lookup().findStatic(Stmnt.class, "bootstrap", Stmnt.bootstrapType()), null);
      }
      catch (ReflectiveOperationException ex) {
        linkage = Linkage$.keep(1, null, Linkage$.failure(ex));
      }
      catch (LinkageError ex) {
        linkage = Linkage$.keep(1, null, ex);
      }
    }
    return (MethodHandle)linkage.get();
  }
  private static MethodType bootstrapType() {
    Class<?>[] parms = { 
      MethodHandles.Lookup.class, 
      String.class, 
      MethodType.class };
    return MethodType.methodType(
      Object.class, 
      parms);
  }
  private static MethodType callSiteType() {
    Class<?>[] parms = { 
      int.class, 
      long.class };
    return MethodType.methodType(
      String.class, 
      parms);
  }
  /**
   * Same pattern as text0, using cell 2 and index 1.
   */
  private static String text1(int index, long keyPart) {
    Linkage$ linkage = Linkage$.linkages.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(2, Linkage$.site(Stmnt.bootstrapHandle(), MethodHandles.lookup(), "-745532304", Stmnt.callSiteType()), null);
      }
      catch (LinkageError ex) {
        linkage = Linkage$.keep(2, null, ex);
      }
    }
    try {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, keyPart);
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }
  // Result of linking one call site: the linked value or the error it failed with.
  private static final class Linkage$ {
    /**
     * Checks that the bootstrap returns a CallSite whose target type equals args[2]. Other
     * non-Error throwables become BootstrapMethodError.
     */
    static Object site(final MethodHandle bootMH, final Object... args) {
      final Object value;
      try {
        value = bootMH.invokeWithArguments(args);
        if (!(value instanceof CallSite))
          throw new ClassCastException();
        if (!(((CallSite)value).getTarget().type().equals(args[2])))
          throw new WrongMethodTypeException();
      }
      catch (Error linkage) {
        throw linkage;
      }
      catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
      return value;
    }
    
    /**
     * Validates the bootstrap's leading Lookup parameter, then passes the result through an
     * identity handle of class args[2].
     */
    static Object constant(final MethodHandle bootMH, final Object... args) {
      final MethodType type;
      final Object value;
      try {
        type = bootMH.type();
        if ((type.parameterCount() < 2) || (!(type.parameterType(0).equals(MethodHandles.Lookup.class)))) {
          throw new BootstrapMethodError();
        }
        value = bootMH.invokeWithArguments(args);
        return MethodHandles.identity((Class<?>)(args[2])).invoke(value);
      }
      catch (Error linkage) {
        throw linkage;
      }
      catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }
    
    /**
     * Three cells: text0, the bootstrap handle, text1.
     */
    static final AtomicReferenceArray<Linkage$> linkages = new AtomicReferenceArray<>(3);
    // Stores the result unless another thread linked the cell first, and returns the cell's result.
    static Linkage$ keep(int index, Object site, LinkageError error) {
      linkages.compareAndSet(index, null, new Linkage$(site, error));
      return linkages.get(index);
    }
    
    /**
     * Maps a reflective exception to the matching LinkageError, or returns an existing
     * LinkageError cause unchanged.
     */
    static LinkageError failure(ReflectiveOperationException cause) {
      if ((cause.getCause() instanceof LinkageError))
        return (LinkageError)cause.getCause();
      LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
      
      if (cause instanceof IllegalAccessException)
        error = new IllegalAccessError(cause.getMessage());
        
      if (cause instanceof NoSuchMethodException)
        error = new NoSuchMethodError(cause.getMessage());
      
      if (cause instanceof NoSuchFieldException)
        error = new NoSuchFieldError(cause.getMessage());
      
      error.initCause(cause.getCause() == null ? cause : cause.getCause());
      return error;
    }
    
    final Object value;
    final LinkageError error;
    
    Linkage$(Object site, LinkageError error) {
      this.value = site;
      this.error = error;
    }
    
    /**
     * Rethrows the stored error on each access instead of linking again.
     */
    Object get() {
      if (this.error != null)
        throw this.error;
      return this.value;
    }
  }
}
