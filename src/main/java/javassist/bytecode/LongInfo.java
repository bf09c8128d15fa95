/*
 * Holds one 64-bit constant-pool entry with tag 5. It reads and writes the entry as eight
 * big-endian bytes after the tag, and it compares and hashes entries by value alone. print writes
 * a label before the value; the label comes from a DES ciphertext that decrypt decodes, reached
 * through a call site that bootstrap builds and Linkage.REF caches. The static block's initStrings
 * must fill the ciphertext array before print's first call.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class LongInfo extends ConstInfo {
    static final int tag = 5;
    /**
     * Equality, hashing, copying and output all use only this field.
     */
    long value;

    public LongInfo(long l, int i) {
        super(i);
        this.value = l;
    }

    /**
     * The tag byte is not read here, so the stream must be positioned just after it.
     */
    public LongInfo(DataInputStream in, int i) throws IOException {
        super(i);
        this.value = in.readLong();
    }

    @Override
    public int hashCode() {
        // Folds the high and low 32-bit halves together; for value 1L << 32 the XOR gives (1L <<
        // 32) ^ 1, and the int cast keeps 1.
        return (int)(value ^ (value >>> 32));
    }

    @Override
    public boolean equals(Object obj) {
        // The constructor's index is ignored, so equal numbers compare equal wherever they sit in
        // the pool, which matches hashCode.
        return  obj instanceof LongInfo
                && ((LongInfo)obj).value == this.value;
    }

    @Override
    public int getTag() {
        return LongInfo.tag;
    }
    
    @Override
    public int copy(ConstPool cp, ConstPool newcp, Map<String, String> classnames) {
      // A long constant carries no class references, so classnames is unused and the value goes
      // straight into newcp; the result is the index that addLongInfo returns.
      return newcp.addLongInfo(this.value);
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        // Writes the tag first and then the value in big-endian order, mirroring what the stream
        // constructor reads.
        out.writeByte(tag);
        out.writeLong(value);
    }

    @Override
    public void print(PrintWriter out) {
        // The index expression reduces to 0, because x & ~x is 0 for any x. decrypt XORs the seed
        // with 0x3a before applying its own constant.
        out.print(decodeFirst((60&~60)|(0&~0), 1079780880859577151L));
        out.println(value);
    }

  static {
    // Must run before print's first call, because decrypt reads the arrays this allocates.
    initStrings();
  }

  /**
   * Plaintext cache; a null entry means it has not been decrypted yet.
   */
  private static String[] decrypted;

  private static String[] encrypted;

  private static long serialNo;

  private static final class Linkage {

    /**
     * Slot 0 caches the call site used by print, and slot 1 caches the bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> REF = new AtomicReferenceArray<Linkage>(2);

    final Object target;

    final LinkageError error;

    Linkage(Object target, LinkageError error){
        this.target = target;
        this.error = error;
    }

    static Linkage keep(int idx, Object target, LinkageError error){
        // Only an empty slot is filled, so racing threads all end up with the first stored result.
        REF.compareAndSet(idx, null, new Linkage(target, error));
        return REF.get(idx);
    }

    Object get(){
        // A cached failure is rethrown on every call instead of being retried.
        if(error != null){
            throw error;
        }
        return target;
    }

    static Object site(MethodHandle bootstrap, Object... parameters) {
        try {
            Object ret = bootstrap.invokeWithArguments(parameters);
            if(!(ret instanceof CallSite)) {
                throw new ClassCastException();
            }
            // Rejects a site whose target type differs from the requested type in parameters[2],
            // because decodeFirst calls it with invokeExact.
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
     * Converts a reflective failure into the matching LinkageError subclass, or returns a
     * LinkageError cause unchanged.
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
     * Throws t unchecked through an erased generic cast.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
        throw (T)t;
    }
}

  private static Object bootstrap(MethodHandles.Lookup lookup,String name,MethodType type){
          try {
           // Looks up decrypt by its (IJ)Ljava/lang/String; descriptor and adapts it to the
           // requested type inside a MutableCallSite.
           return new MutableCallSite(lookup.findStatic(LongInfo.class, "decrypt", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", LongInfo.class.getClassLoader())).asType(type));
          }
          catch (Exception e)
        {
      throw new RuntimeException(new StringBuilder().append("javassist/bytecode/LongInfo:").append(name).append(":").append(type.toString()).toString(), e);
        }
  }

  // Decrypts the string at the given index once and caches it.
  private static String decrypt(int index,long seed){
         try {
            // The seed is XORed with 0x3a and then with the class constant to form the 64-bit key
            // source.
            long key = ((seed^0x3aL)^0x78a0246042f5db7cL);

            // Decrypts only on first use; later calls return the cached string directly.
            if(null == decrypted[index]) {
               Cipher cipher;SecretKeyFactory factory;try {
                   cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                   factory = SecretKeyFactory.getInstance("DES");
               } catch (Exception e) {
                   throw new RuntimeException("javassist/bytecode/LongInfo");
               }
           byte[] keyBytes = new byte[8];
         // Each key byte is one big-endian byte of key, with byte 0 taken from the top eight bits.
         keyBytes[0] = (byte)(key>>>56);
           for (int i = 1; i < 8; i++){
               keyBytes[i] = (byte)((key<<(8*i))>>>56);

            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The Base64 text is decoded, DES-CBC decrypted and converted with the default
            // charset.
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])));
            }
          return decrypted[index];
         } catch (Throwable t) {
             throw rethrow(t);
         }
  }

  private static void initStrings(){
            try {
            decrypted = new String[1];
           encrypted = new String[1];

            serialNo = 1079780880859577093L;
       long key = (serialNo^0x78a0246042f5db7cL);
                Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
                SecretKeyFactory f = SecretKeyFactory.getInstance("DES");
                   byte[] keyBytes = new byte[8];
           keyBytes[0] = (byte)(key>>>56);
               for (int j = 1; j < 8; j++){
                   keyBytes[j] = (byte)((key<<(8*j))>>>56);

                }
                 c.init(Cipher.DECRYPT_MODE, f.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
       // The loop therefore runs once, with count 0, filling the single slot.
       final int limit = 1;
            int count = 0;
            while(count < limit){
              switch(count){
                 case 0:
                  encrypted[0]="RzfoqYW/jrs=";
                  break;
                 case 1:
                  encrypted[0]="Hwy5dUi7QNMvzcuaR8L96Q==";
                  break;
                 case 2:
                  encrypted[0]="9ezCW+D8q8nyL9vcS8X8vA==";
                  break;
                 case 4:
                  encrypted[0]="S6yQJa8TeUJBTk7f9kHqlqMtyW7WHCJw";
                  break;
                 default: 
                  break;
              }
                 ++count;
            }
            }catch(Throwable t)
           {throw rethrow(t);}}

           /**
            * Lets checked exceptions from the cipher setup escape initStrings and decrypt
            * undeclared.
            */
           private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T{
             throw (T) t;
           }

           private static String decodeFirst(int i,long key){
             // Resolves the call site once into slot 0 and then invokes its target with (i, key),
             // which reaches decrypt; a failure stored during resolution is rethrown on each call.
             Linkage res = Linkage.REF.get(0);if(res == null){try{res=Linkage.keep(0,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"1990878274",decodeType()),null);}catch(LinkageError e2){res=Linkage.keep(0,null,e2);}}try{return(String)((CallSite)res.get()).getTarget().invokeExact(i,key);}catch(Throwable t){throw Linkage.pass(t);}

           }
private static MethodHandle bootstrapHandle(){
  // Caches the bootstrap handle in slot 1 and maps lookup failures to LinkageErrors.
  Linkage res = Linkage.REF.get(1);if(res == null){try{res=Linkage.keep(1,MethodHandles.lookup().findStatic(LongInfo.class,"bootstrap",bootstrapType()),null);}catch(ReflectiveOperationException e1){res=Linkage.keep(1,null,Linkage.failure(e1));}catch(LinkageError e2){res=Linkage.keep(1,null,e2);}}return(MethodHandle)res.get();
}
private static MethodType bootstrapType(){
  return MethodType.methodType(Object.class,new Class<?>[]{MethodHandles.Lookup.class,String.class,MethodType.class});
}
private static MethodType decodeType(){
  // Must equal decrypt's (int, long) to String type, or Linkage.site rejects the call site.
  return MethodType.methodType(String.class,new Class<?>[]{int.class,long.class});
}
}
