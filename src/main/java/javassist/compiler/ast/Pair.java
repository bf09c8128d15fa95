/*
 * A binary syntax-tree node that holds a left and a right subtree, dispatches to a visitor through
 * atPair, and renders itself as text. toString builds its output from four strings that are looked
 * up lazily: each textN method links a call site, once, to decryptString. decryptString then
 * DES-decodes and caches the matching Base64 entry from encryptedStrings. The static initializer
 * must fill encryptedStrings before any textN call. The Linkage$ cells, the string cache and the
 * seed are static state shared by every instance.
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

public class Pair extends ASTree
{
  private static final long serialVersionUID = 1L;
  /**
   * Either subtree may be null; toString prints a looked-up placeholder string in its place.
   */
  protected ASTree          left;
  protected ASTree          right;
  
  /**
   * Stores the given references directly, null included, with no checks.
   */
  public Pair(ASTree _left, ASTree _right)
  {
    this.left  = _left;
    this.right = _right; 
  }
  
  /**
   * Double dispatch: the visitor decides what a pair means, and this node only passes itself
   * along.
   */
  public void accept(Visitor v) throws CompileError { v.atPair(this); }
  
  public String toString()
  {
    // Output order is text0, left (or text1 when null), text2, right (or text3 when null), then a
    // closing ')'.
    StringBuffer sbuf = new StringBuffer();
    
    // The key argument is the seed XOR 0x1f, and decryptString XORs 0x1f again, so (s ^ 0x1f) ^
    // 0x1f = s. The key built there therefore matches the one initStrings derives from the same
    // seed.
    sbuf.append(text0(0,0x679c2141ca33697bL^0x1fL));
    sbuf.append(left == null ? text1(1,0x679c2141ca33697bL^0x1fL) : left.toString());
    sbuf.append(text2(2,0x679c2141ca33697bL^0x1fL));
    sbuf.append(right == null ? text3(3,0x679c2141ca33697bL^0x1fL) : right.toString());
    sbuf.append(')');
    
    return sbuf.toString();
  }
  
  public ASTree getLeft()              { return left; }
  public ASTree getRight()             { return right; }
  public void setLeft (ASTree _left)   { this.left  = _left;  }
  public void setRight(ASTree _right)  { this.right = _right; }
  /**
   * Resolves decryptString as an (int,long)String handle and wraps it in a MutableCallSite adapted
   * to the requested type. Any lookup failure becomes a RuntimeException that names the class, the
   * requested name and the type.
   */
  private static Object bootstrap(MethodHandles.Lookup lkp, String methodName, MethodType type) {
    try {
      final MethodHandle mh;
      mh = lkp.findStatic(Pair.class, "decryptString", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", Pair.class.getClassLoader()));
      return new MutableCallSite(mh.asType(type));
    }
    catch (Exception e) {
      throw new RuntimeException("javassist/compiler/ast/Pair" + ":" + methodName + ":" + type.toString(), e);
    }
  }
  
  /**
   * Cache indexed like encryptedStrings; an entry stays null until its first successful decode.
   */
  private static String[] decryptedStrings;
  
  private static String decryptString(int indexDecrypt, long seedDecrypt) {
try {
	long seedLocal = seedDecrypt ^ 0x1fL ^ 0x498d1eda005456d0L;
        // Only the first request for an index decodes; later calls return the cached String.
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
            throw new RuntimeException("javassist/compil" + "er/ast/Pair");
          }
          // The key bytes are seedLocal in big-endian order. For i = 1 the shift left by 8 drops
          // the top byte, and the unsigned shift right by 56 leaves bits 55..48 as the low byte.
          keyBytes[0] = (byte)(seedLocal >>> (7 << 3));
          for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)(seedLocal << (i << 3) >>> (7 << 3));
          }
          aps = new javax.crypto.spec.IvParameterSpec(new byte[8]);
          cipher.init(javax.crypto.Cipher.DECRYPT_MODE, skf.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)), aps);
          // Base64-decodes the entry, then DES/CBC-decrypts it, which also strips PKCS5 padding.
          // The bytes become a String in the platform default charset.
          decryptedStrings[indexDecrypt] = new String(cipher.doFinal(java.util.Base64.getDecoder().decode(encryptedStrings[indexDecrypt])));
        }
        return decryptedStrings[indexDecrypt];
}catch(Throwable t){throw rethrow(t);}
  }
  
  private static String[] encryptedStrings;
  private static long seed;
  
  static {
    // Both arrays have four slots, matching the index arguments 0 through 3 passed by
    // text0..text3.
    decryptedStrings = new String[4];
    encryptedStrings = new String[4];
    initStrings();
  }
  
  /**
   * Fills encryptedStrings for later on-demand decoding. With indexDecrypt set to 1 the loop runs
   * only step 0, so the case 0 values are the ones decryptString reads.
   */
  private static void initStrings() {
try {
      seed = 0x679c2141ca33697bL;
      long seedLocal = seed ^ 0x498d1eda005456d0L;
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
      int indexDecrypt = 1;
      
      for (int step = 0; step < indexDecrypt; step++) {
        switch (step) {
          case 0:
            encryptedStrings[0] = "+YAjkdL58H9XyGn9IuKqMw==";
            encryptedStrings[1] = "lW70vhln7mA=";
            encryptedStrings[2] = "MXDAbU7b9yg=";
            encryptedStrings[3] = "lW70vhln7mA=";
            break;
            
          case 1:
            encryptedStrings[0] = "+YAjkdL58H9WJMx+6dAJzg==";
            encryptedStrings[1] = "Th+xAjlGs5uLv6KNu5ZfmQ==";
            encryptedStrings[2] = "otddfeXK7UU=";
            encryptedStrings[3] = "tF2ZYNnenapscjWuUzghzw==";
            break;
            
          case 2:
            encryptedStrings[0] = "Q5KMorqX5Ds=";
            break;
            
          case 4:
            encryptedStrings[0] = "88R5+/zfRNtB1VSymwdpiQ==";
            break;
        }
      }
}catch(Throwable t){throw rethrow(t);}
  }
  
  /**
   * Unchecked generic throw: erasure turns the cast into a no-op, so any Throwable, checked ones
   * included, leaves without being declared. The return type lets callers write throw rethrow(t).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T)t;
  }
  // Links call site 0 on first use, then returns the string it resolves.
  private static String text0(int index, long keyPart) {
    Linkage$ linkage = Linkage$.linkages.get(0);
    if (linkage == null) {
      try {
        // The name string reaches bootstrap only as methodName, where it appears in error
        // messages. site rejects a target whose type differs from callSiteType.
        linkage = Linkage$.keep(0, Linkage$.site(Pair.bootstrapHandle(), MethodHandles.lookup(), "1824344582", Pair.callSiteType()), null);
      }
      catch (LinkageError ex) {
        linkage = Linkage$.keep(0, null, ex);
      }
    }
    try {
      // invokeExact needs the exact (int,long)String signature, which the argument types and the
      // String cast supply.
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, keyPart);
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }
  /**
   * The bootstrap handle lives in cell 1 and is shared by all four textN methods. A reflective
   * failure is turned into a LinkageError and stored, so later calls rethrow the same error
   * instead of retrying.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage$ linkage = Linkage$.linkages.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(1, MethodHandles.lookup().findStatic(Pair.class, "bootstrap", Pair.bootstrapType()), null);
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
   * Same linking pattern as text0, using cell 2.
   */
  private static String text1(int index, long keyPart) {
    Linkage$ linkage = Linkage$.linkages.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(2, Linkage$.site(Pair.bootstrapHandle(), MethodHandles.lookup(), "-525042034", Pair.callSiteType()), null);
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
  /**
   * Same linking pattern, using cell 3.
   */
  private static String text2(int index, long keyPart) {
    Linkage$ linkage = Linkage$.linkages.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(3, Linkage$.site(Pair.bootstrapHandle(), MethodHandles.lookup(), "1688471665", Pair.callSiteType()), null);
      }
      catch (LinkageError ex) {
        linkage = Linkage$.keep(3, null, ex);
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
   * Same linking pattern, using cell 4.
   */
  private static String text3(int index, long keyPart) {
    Linkage$ linkage = Linkage$.linkages.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(4, Linkage$.site(Pair.bootstrapHandle(), MethodHandles.lookup(), "158938954", Pair.callSiteType()), null);
      }
      catch (LinkageError ex) {
        linkage = Linkage$.keep(4, null, ex);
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
     * Calls the bootstrap with (lookup, name, type). A non-CallSite result or a target whose type
     * differs from args[2] is rejected. Errors pass through unchanged, and any other Throwable is
     * wrapped in BootstrapMethodError.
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
     * Requires a bootstrap with at least two parameters whose first is Lookup. It then passes the
     * result through an identity handle of class args[2], which checks or converts it to that
     * type.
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
     * Five cells: 0, 2, 3 and 4 hold the text call sites, and 1 holds the bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage$> linkages = new AtomicReferenceArray<>(5);
    // Stores the result unless another thread linked the cell first, and returns the cell's result.
    static Linkage$ keep(int index, Object site, LinkageError error) {
      linkages.compareAndSet(index, null, new Linkage$(site, error));
      return linkages.get(index);
    }
    
    /**
     * An existing LinkageError cause is returned as is. Otherwise the exception maps to the
     * matching Error subtype, with IncompatibleClassChangeError as the default. For example, a
     * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
     * exception.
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
     * A stored error is thrown on every call, so a failed link stays failed.
     */
    Object get() {
      if (this.error != null)
        throw this.error;
      return this.value;
    }
  }
}
