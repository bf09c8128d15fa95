/*
 * Represents the class-file attribute that records the generic signatures of local variables. It
 * reuses all table handling from LocalVariableAttribute and changes only how entries are renamed
 * and how copies are built. The attribute name passed to the parent is not a literal: decodeFirst
 * or decodeSecond resolves a call site through bootstrap, and its target, decrypt, turns a Base64
 * DES ciphertext from encrypted into text cached in decrypted. Linkage keeps each resolved handle
 * or failure in a shared atomic array, so later calls reuse the first stored result.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * <code>LocalVariableTypeTable_attribute</code>.
 */
public class LocalVariableTypeAttribute extends LocalVariableAttribute {
  /**
   * The name of this attribute
   * <code>"LocalVariableTypeTable"</code>.
   */
  public static final String tag = "LocalVariableTypeTable";

  /**
   * Constructs a <code>LocalVariableTypeTable</code> attribute.
   * A newly allocated attribute does not contain any local variables.
   */
  public LocalVariableTypeAttribute(ConstPool cp) {
      // The XOR with 0x20 here is undone by the same XOR inside decrypt, so the effective key
      // source is 0x89aa0c0f98774ad9 XOR 0xf7ecffa93d2822fe. The two-byte info array holds only
      // the entry count.
      super(cp, decodeFirst(0, 0x89aa0c0f98774ad9L ^ 0x20L), new byte[2]);
      // Writes zero as the 16-bit table length, so the attribute starts with an empty table.
      ByteArray.write16bit(0, info, 0);
  }

  /**
   * Constructs from the given attribute (tag...attribute_length...).
   *
   * @param cp    constant pool.
   * @param n name index (name...).
   */
  LocalVariableTypeAttribute(ConstPool cp, int n, DataInputStream in) throws IOException {
    // Reading the length and the entries is left entirely to the parent.
    super(cp, n, in);
  }

  /**
   * This constructor is used by makeThisAttr().
   */
  private LocalVariableTypeAttribute(ConstPool cp, byte[] dest) {
    // Uses slot 1 through decodeSecond, but initStrings stores the same ciphertext in slots 0 and
    // 1, so both constructors pass the parent the same name.
    super(cp, decodeSecond(1, 0x89aa0c0f98774ad9L ^ 0x20L), dest);
  }

  /**
   * Entries in this table are generic signatures rather than plain descriptors, so renaming goes
   * through SignatureAttribute instead of descriptor renaming.
   */
  @Override
  String renameEntry(String desc, String oldname, String newname) {
    return SignatureAttribute.renameClass(desc, oldname, newname);
  }

  @Override
  String renameEntry(String desc, Map<String, String> classnames) {
    return SignatureAttribute.renameClass(desc, classnames);
  }

  /**
   * Lets the parent's copy logic build an instance of this subclass, so a copied table remains a
   * LocalVariableTypeAttribute.
   */
  @Override
  LocalVariableAttribute makeThisAttr(ConstPool cp, byte[] dest) {
    return new LocalVariableTypeAttribute(cp, dest);
  }

  static {
    // Must run before decrypt is reached, because decrypt indexes into the arrays allocated here;
    // class initialization runs it before any constructor.
    initStrings();
  }

  /**
   * Plaintext cache with the same indexes as encrypted; a null slot means that entry has not been
   * decrypted yet.
   */
  private static String[] decrypted;

  private static String[] encrypted;

  private static long serialNo;

  /**
   * Holds either a resolved target or the LinkageError that resolving it raised, one object per
   * slot of REF.
   */
  private static final class Linkage {

    /**
     * Slot 0 caches the call site for decodeFirst, slot 1 the bootstrap handle and slot 2 the call
     * site for decodeSecond.
     */
    static final AtomicReferenceArray<Linkage> REF = new AtomicReferenceArray<Linkage>(3);

    final Object target;

    final LinkageError error;

    Linkage(Object target, LinkageError error){
        this.target = target;
        this.error = error;
    }

    /**
     * compareAndSet stores only into an empty slot, so when threads race the first stored result
     * wins and every caller gets that same object back.
     */
    static Linkage keep(int idx, Object target, LinkageError error){
        REF.compareAndSet(idx, null, new Linkage(target, error));
        return REF.get(idx);
    }

    /**
     * A stored failure is rethrown on every later call, so a failed resolution is never retried.
     */
    Object get(){
        if(error != null){
            throw error;
        }
        return target;
    }

    /**
     * The parameters arrive as lookup, name and type, and index 2 is the expected MethodType. The
     * site is rejected unless its target has exactly that type, because the callers' invokeExact
     * needs an exact match. Errors pass through unchanged, and other throwables are wrapped in
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... parameters) {
        try {
            Object ret = bootstrap.invokeWithArguments(parameters);
            if(!(ret instanceof CallSite)) {
                throw new ClassCastException();
            }
            if(!(((CallSite)ret).getTarget().type().equals(parameters[2]))) {
                throw new WrongMethodTypeException();
            }
            return ret;
        } catch (Error e) {
            throw e;
        } catch (Throwable e) {
            throw new BootstrapMethodError(e);
        }
    }

    static Object constant(MethodHandle bootstrap, Object... parameters) {
        try {
            if((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>)parameters[2]).invoke(bootstrap.invokeWithArguments(parameters));
        } catch (Error e) {
            throw e;
        } catch (Throwable e) {
            throw new BootstrapMethodError(e);
        }
    }

    /**
     * Maps a reflective failure to the matching LinkageError subclass, defaulting to
     * IncompatibleClassChangeError. For example, a NoSuchMethodException becomes a
     * NoSuchMethodError with the same message. A cause that is already a LinkageError is returned
     * as is.
     */
    static LinkageError failure(ReflectiveOperationException e) {
        LinkageError ret;
        if(e.getCause() instanceof LinkageError){
            return (LinkageError)e.getCause();
        }
        ret = new IncompatibleClassChangeError(e.getMessage());
        if(e instanceof IllegalAccessException){
            ret = new IllegalAccessError(e.getMessage());
        }
        if(e instanceof NoSuchMethodException){
            ret = new NoSuchMethodError(e.getMessage());
        }
        if(e instanceof NoSuchFieldException){
            ret = new NoSuchFieldError(e.getMessage());
        }
        ret.initCause(e.getCause() == null ? e : e.getCause());
        return ret;
    }

    /**
     * Throws t unchecked: the cast to T is erased, so checked exceptions escape without being
     * declared or wrapped.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
        throw (T)t;
    }
}

  /**
   * Linkage.site calls this with the lookup, the name and the expected type; the name is used only
   * in the error message. asType adapts decrypt's (int, long) to String handle to the requested
   * type.
   */
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type){
          try {
            return new MutableCallSite(lookup.findStatic(LocalVariableTypeAttribute.class, "decrypt", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", LocalVariableTypeAttribute.class.getClassLoader())).asType(type));
          } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("javassist/bytecode/LocalVariableTypeAttribute:").append(name).append(":").append(type.toString()).toString(), e);
          }
  }

  // Decrypts the string at the given index once and caches it.
  private static String decrypt(int index, long seed){
         try {
           // XORing the seed with 0x20 cancels the 0x20 the callers applied, and the class
           // constant then gives the 64-bit key source.
           long key = ((seed^0x20L)^0xf7ecffa93d2822feL);
            // Only the first call for an index builds a cipher. The cache is written without
            // locking, so concurrent first calls may each decrypt and store equal strings.
            if(null == decrypted[index]) {
                 Cipher cipher;SecretKeyFactory factory;try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    factory = SecretKeyFactory.getInstance("DES");
               } catch (Exception e) {
                    throw new RuntimeException("javassist/bytecode/LocalVariableTypeAttribute");
               }
                   byte[] keyBytes = new byte[8];
                   // Splits the key big-endian: byte 0 takes bits 63 to 56, and for i = 3 a left
                   // shift by 24 followed by an unsigned right shift by 56 leaves bits 39 to 32.
                   keyBytes[0] = (byte)(key>>>56);
                   
                   for (int i = 1; i < 8; i++){
                      keyBytes[i] = (byte)((key<<(8*i))>>>56);
                   }
                
                   // Uses CBC with an eight-byte zero IV and PKCS5 padding, so encrypted[index]
                   // must be Base64 text of a whole number of eight-byte blocks.
                   cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
               // new String converts the decrypted bytes with the platform default charset.
               decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])));

            }
            return decrypted[index];
         } catch (Throwable t) {
             // Any failure, such as a bad index or a padding error, propagates unchecked through
             // rethrow.
             throw rethrow(t);
         }
  }

  private static void initStrings(){
        try
        {
          decrypted = new String[2];
          encrypted = new String[2];
          serialNo = -8526989683350615335L;
            long key = (serialNo^0xf7ecffa93d2822feL);
           Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
           SecretKeyFactory f = SecretKeyFactory.getInstance("DES");
               byte[] keyBytes = new byte[8];
                   keyBytes[0] = (byte)(key>>>56);
                   
                   for (int j = 1; j < 8; j++){
                      keyBytes[j] = (byte)((key<<(8*j))>>>56);
                   }
             c.init(Cipher.DECRYPT_MODE, f.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
          // With limit 1 the loop body runs only for count 0, which fills both slots with the same
          // ciphertext.
          int limit = 1;
           int count = 0;
            while(count < limit){
              switch(count){
                case 0:
                  encrypted[0]="7KnJKtQPdm2fPdPCKljy/dCO9uXeZt80";
                  encrypted[1]="7KnJKtQPdm2fPdPCKljy/dCO9uXeZt80";
                break;
                case 1:
                  encrypted[0]="7KnJKtQPdm2fPdPCKljy/XTI0yijiLL9A5roIyP6sAk=";
                  encrypted[1]="7KnJKtQPdm2fPdPCKljy/TYkOqaqJQ9iYxUiknlfoiw=";
                break;
                case 2:
                  encrypted[0]="v+KLGFozcLMj1kax9QLNkQ==";
                break;
                case 4:
                  encrypted[0]="Pt6dXMKOMw3D3L8CxeQavg==";
                break;
                default:
                break;
              }
              ++count;
            }
        }catch(Throwable t)
         {throw rethrow(t);}}

  /**
   * Uses the same erased-cast approach as Linkage.pass, so checked exceptions from the cipher
   * calls escape undeclared.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T{
        throw (T) t;
  }

/**
 * Resolves slot 0 on the first call through bootstrapHandle and Linkage.site, passing the quoted
 * number as the bootstrap name. It then invokes the site's target with (i, key), which reaches
 * decrypt. A LinkageError raised during resolution is cached and rethrown on each later call.
 */
private static String decodeFirst(int i,long key){
   Linkage res = Linkage.REF.get(0);if(res == null){try{res=Linkage.keep(0,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"1396772155",decodeType()),null);}catch(LinkageError e2){res=Linkage.keep(0,null,e2);}}try{return(String)((CallSite)res.get()).getTarget().invokeExact(i,key);}catch(Throwable t){throw Linkage.pass(t);}
}
/**
 * Caches the handle to bootstrap in slot 1 and converts reflective lookup failures to
 * LinkageErrors through Linkage.failure.
 */
private static MethodHandle bootstrapHandle(){
  Linkage res = Linkage.REF.get(1);if(res == null){try{res=Linkage.keep(1,MethodHandles.lookup().findStatic(LocalVariableTypeAttribute.class,"bootstrap",bootstrapType()),null);}catch(ReflectiveOperationException e1){res=Linkage.keep(1,null,Linkage.failure(e1));}catch(LinkageError e2){res=Linkage.keep(1,null,e2);}}return(MethodHandle)res.get();
}
private static MethodType bootstrapType(){
  return MethodType.methodType(Object.class,new Class<?>[]{MethodHandles.Lookup.class,String.class,MethodType.class});
}
/**
 * Must match decrypt's (int, long) to String signature, since Linkage.site compares this type with
 * the site target's type.
 */
private static MethodType decodeType(){
   return MethodType.methodType(String.class,new Class<?>[]{int.class,long.class});
}
/**
 * Works like decodeFirst but caches its own call site in slot 2.
 */
private static String decodeSecond(int i,long key){
   Linkage res = Linkage.REF.get(2);if(res == null){try{res=Linkage.keep(2,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"-702242674",decodeType()),null);}catch(LinkageError e2){res=Linkage.keep(2,null,e2);}}try{return(String)((CallSite)res.get()).getTarget().invokeExact(i,key);}catch(Throwable t){throw Linkage.pass(t);}
}
}
