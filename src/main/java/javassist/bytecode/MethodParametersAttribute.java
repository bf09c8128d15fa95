/*
 * Encodes and decodes a method-parameters attribute whose info array holds a one-byte count
 * followed by four bytes per parameter: a two-byte constant-pool index of the parameter's UTF-8
 * name, then two-byte access flags. The public constructor builds that array from parallel name
 * and flag arrays and registers each name in the given pool, and the accessors read entries back
 * by position. The attribute's name string comes from callSite, which links a MutableCallSite
 * whose target is decrypt once per class. decrypt turns a Base64 DES ciphertext, stored by the
 * static initializer, into a string cached in decryptedStrings. Link results and link failures are
 * kept in Linkage cells, so later calls reuse the first outcome.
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

public class MethodParametersAttribute extends AttributeInfo {
   public static final String tag = "MethodParameters";
   // Decrypted strings, filled on first use
   private static String[] decryptedStrings = new String[1];
   // Base64-encoded DES ciphertexts of the strings
   private static String[] encryptedStrings = new String[1];
   /**
    * Set by initEncryptedStrings and XORed there with a fixed mask to form the DES key it
    * initializes.
    */
   private static long keySeed;

   static {
      // Runs before any constructor, so encryptedStrings[0] already holds its ciphertext when the
      // constructor's callSite call reaches decrypt.
      initEncryptedStrings();
   }

   /**
    * Reads an existing attribute from a class-file stream; n is passed unchanged to AttributeInfo,
    * which fills info.
    */
   MethodParametersAttribute(ConstPool cp, int n, DataInputStream in) throws IOException {
      super(cp, n, in);
   }

   public MethodParametersAttribute(ConstPool cp, String[] names, int[] flags) {
      // The attribute name is the string decrypt yields for index 0.
      super(cp, callSite(0, -5057819644589437982L));
      // One count byte plus four bytes per parameter; with 2 names the array is 9 bytes, name
      // indices at offsets 1 and 5 and flags at 3 and 7.
      byte[] data = new byte[names.length * 4 + 1];
      // Only the low 8 bits of the count survive the byte cast, so 256 names would record a count
      // of 0.
      data[0] = (byte)names.length;

      // flags must be at least as long as names, or this loop throws
      // ArrayIndexOutOfBoundsException.
      for(int i = 0; i < names.length; ++i) {
         ByteArray.write16bit(cp.addUtf8Info(names[i]), data, i * 4 + 1);
         ByteArray.write16bit(flags[i], data, i * 4 + 3);
      }

      this.set(data);
   }

   public int size() {
      // Masking with 255 reads the count byte as unsigned, giving 0 to 255.
      return this.info[0] & 255;
   }

   public int name(int i) {
      // Entry i starts at offset 4*i+1. i is not checked against size(), and an index past the
      // array throws.
      return ByteArray.readU16bit(this.info, i * 4 + 1);
   }

   public String parameterName(int i) {
      // The stored value is only an index, so it is resolved through this attribute's own constant
      // pool.
      return this.getConstPool().getUtf8Info(this.name(i));
   }

   public int accessFlags(int i) {
      // Flags sit two bytes after the name index, at offset 4*i+3.
      return ByteArray.readU16bit(this.info, i * 4 + 3);
   }

   @Override
   public AttributeInfo copy(ConstPool newCp, Map<String, String> classnames) {
      // Names are turned back into strings because the new constructor adds them to newCp,
      // producing indices valid in that pool rather than in the source pool.
      int s = this.size();
      ConstPool cp = this.getConstPool();
      String[] names = new String[s];
      int[] flags = new int[s];

      for(int i = 0; i < s; ++i) {
         names[i] = cp.getUtf8Info(this.name(i));
         flags[i] = this.accessFlags(i);
      }

      return new MethodParametersAttribute(newCp, names, flags);
   }

   // Bootstrap: binds a call site to the string decryption method
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // Finds decrypt by its (int, long) to String descriptor and adapts it to the requested
         // type. The name argument is used only in the error message.
         return new MutableCallSite(lookup.findStatic(MethodParametersAttribute.class, "decrypt", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", MethodParametersAttribute.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException("javassist/bytecode/MethodParametersAttribute:" + name + ":" + type.toString(), e);
      }
   }

   // Decrypts the string at the given index with a DES key derived from the long, caching the result
   private static String decrypt(int index, long key) {
      try {
         // The caller's key is XORed with two fixed values before key bytes are taken from it.
         long mixedKey = key ^ 0x6dL ^ 0x4551b4d178740ab5L;
         // Each index is decrypted at most once per successful run; later calls return the cached
         // string.
         if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
               cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
               keyFactory = SecretKeyFactory.getInstance("DES");
            } catch (Exception e) {
               throw new RuntimeException("javassist/bytecode/MethodParametersAttribute");
            }

            byte[] keyBytes = new byte[8];
            // The key bytes are taken big-endian: byte 0 is bits 63 to 56.
            keyBytes[0] = (byte)(mixedKey >>> 56 & 255L);

            for(int b = 1; b < 8; ++b) {
               // Shifting left by 8*b and then right by 56 isolates byte b; for b = 1 this yields
               // bits 55 to 48.
               keyBytes[b] = (byte)(mixedKey << b * 8 >>> 56 & 255L);
            }

            // CBC mode with an all-zero IV; DESKeySpec uses the eight bytes just built.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The Base64 text is decoded, decrypted, and unpadded by PKCS5, and the bytes become a
            // String in the platform default charset.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])));
         }

         return decryptedStrings[index];
      } catch (Throwable thrown) {
         // Any failure, checked or not, propagates unwrapped through rethrow.
         throw rethrow(thrown);
      }
   }

   private static void initEncryptedStrings() {
      try {
         keySeed = -5057819644589438065L;
         long key = keySeed ^ 0x4551b4d178740ab5L;
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(key >>> 56 & 255L);

         for(int b = 1; b < 8; ++b) {
            keyBytes[b] = (byte)(key << b * 8 >>> 56 & 255L);
         }

         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With count 1 the loop runs once, for slot 0, which stores encryptedStrings[0] and
         // breaks.
         int count = 1;

         for(int slot = 0; slot < count; ++slot) {
            switch (slot) {
               case 0:
                  encryptedStrings[0] = "BNSGGJdWXdZjeUkelqayROlyuvla/keI";
                  break;
               case 1:
                  encryptedStrings[0] = "BNSGGJdWXdZjeUkelqayRBIEHx9LA0K4";
                  break;
               case 2:
                  encryptedStrings[0] = "9Rdw2KnpjYPuvAVNnDP/cg==";
               case 3:
               default:
                  break;
               case 4:
                  encryptedStrings[0] = "2Ww1QfU12FLuCcdgu6omZTulPHogwVcW";
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // T is inferred as an unchecked type at each call, so checked throwables leave without being
      // declared. The return type lets callers write throw rethrow(x) so the compiler sees the
      // path end.
      throw (T)thrown;
   }

   // Links the call site once, then invokes its target
   private static String callSite(int index, long key) {
      // Cell 0 holds the linked call site or the error from linking it. Threads that race here
      // both link, and keep lets only the first result be stored.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            // The string argument reaches bootstrap as its name parameter.
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1586220380", siteType()), null);
         } catch (LinkageError error) {
            // The failure is stored, so later calls rethrow the same error instead of linking
            // again.
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact requires the exact (int, long) to String type that siteType gives and site
         // has checked.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 1 caches the bootstrap handle in the same way. A reflective failure is converted by
    * failure into a LinkageError before it is stored.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage bsm = Linkage.cells.get(1);
      if (bsm == null) {
         try {
            bsm = Linkage.keep(1, MethodHandles.lookup().findStatic(MethodParametersAttribute.class, "bootstrap", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            bsm = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            bsm = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)bsm.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      // Matches bootstrap's signature, so findStatic can resolve the private method.
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType siteType() {
      Class<?>[] parameters = new Class<?>[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   // Holds a linked value or the error raised while linking it
   private static final class Linkage {
      /**
       * Shared by all callers: index 0 holds the call site, index 1 the bootstrap handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet stores only into an empty cell; the method returns whichever Linkage the
         // cell holds, so losers of a race adopt the winner's.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            // A stored error is thrown again on every access.
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            // arguments are lookup, name and requested type, in the order bootstrap declares them.
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            // Errors pass through as they are; any other throwable is wrapped in
            // BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Requires at least two parameters with a Lookup first. The bootstrap result is then
            // passed through an identity handle of class arguments[2], which converts it to that
            // type or throws.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as it is. Otherwise IllegalAccessException maps to
         // IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         // NoSuchFieldError, and anything else to IncompatibleClassChangeError.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            // The new error's cause is the original cause if there is one, else the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // Rethrows unchanged by the same generic-cast technique as rethrow.
         throw (T)thrown;
      }
   }
}
