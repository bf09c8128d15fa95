/*
 * Represents a method-reference constant-pool entry, keeping its indices in MemberrefInfo and
 * reporting tag 10. copy2 re-creates the entry in a destination pool through addMethodrefInfo.
 * getTagName's string is produced at runtime: callSite links, once per class, a MutableCallSite
 * whose target is decrypt, which decodes a Base64 DES ciphertext stored by the static initializer
 * and caches the result. Link outcomes, successful or failed, are kept in Linkage cells and reused
 * by later calls.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class MethodrefInfo extends MemberrefInfo {
   /**
    * The class-file constant-pool tag value 10, which the JVM specification assigns to
    * CONSTANT_Methodref.
    */
   static final int tag = 10;
   // Decrypted strings, filled on first use
   private static String[] decryptedStrings = new String[1];
   // Base64-encoded DES ciphertexts of the strings
   private static String[] encryptedStrings = new String[1];
   /**
    * Set by initEncryptedStrings and XORed there with a fixed mask to form its DES key.
    */
   private static long keySeed;

   static {
      // Fills encryptedStrings[0] before getTagName can ask decrypt for it.
      initEncryptedStrings();
   }

   public MethodrefInfo(int cindex, int ntindex, int thisIndex) {
      super(cindex, ntindex, thisIndex);
   }

   /**
    * Reads the entry's fields from a class-file stream through MemberrefInfo.
    */
   public MethodrefInfo(DataInputStream in, int thisIndex) throws IOException {
      super(in, thisIndex);
   }

   @Override
   public int getTag() {
      return tag;
   }

   @Override
   public String getTagName() {
      // The first call links and decrypts; later calls return the cached string.
      return callSite(0, -1007858132249701098L);
   }

   @Override
   protected int copy2(ConstPool dest, int cindex, int ntindex) {
      // Returns the index that dest assigns to the new entry.
      return dest.addMethodrefInfo(cindex, ntindex);
   }

   // Bootstrap: binds a call site to the string decryption method
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // Binds decrypt, adapted to the requested (int, long) to String type; the name argument
         // appears only in the error message.
         return new MutableCallSite(lookup.findStatic(MethodrefInfo.class, "decrypt", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", MethodrefInfo.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException("javassist/bytecode/MethodrefInfo:" + name + ":" + type.toString(), e);
      }
   }

   // Decrypts the string at the given index with a DES key derived from the long, caching the result
   private static String decrypt(int index, long key) {
      try {
         // The key is XORed with two fixed values before its bytes are extracted.
         long mixedKey = key ^ 0x42L ^ 0x13d9aad02a9d476bL;
         // Decryption happens only while the slot is still null.
         if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
               cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
               keyFactory = SecretKeyFactory.getInstance("DES");
            } catch (Exception e) {
               throw new RuntimeException("javassist/bytecode/MethodrefInfo");
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(mixedKey >>> 56 & 255L);

            for(int b = 1; b < 8; ++b) {
               // Byte b is bits 63-8b down to 56-8b of mixedKey; for b = 2 that is bits 47 to 40.
               keyBytes[b] = (byte)(mixedKey << b * 8 >>> 56 & 255L);
            }

            // CBC with an all-zero IV; the padding is removed by PKCS5 on doFinal.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The decrypted bytes are read with the platform default charset.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])));
         }

         return decryptedStrings[index];
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static void initEncryptedStrings() {
      try {
         keySeed = -1007858132249701036L;
         long key = keySeed ^ 0x13d9aad02a9d476bL;
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(key >>> 56 & 255L);

         for(int b = 1; b < 8; ++b) {
            keyBytes[b] = (byte)(key << b * 8 >>> 56 & 255L);
         }

         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With count 1 the loop runs once, and slot 0 stores encryptedStrings[0].
         int count = 1;

         for(int slot = 0; slot < count; ++slot) {
            switch (slot) {
               case 0:
                  encryptedStrings[0] = "yN5LFJpgbhk=";
                  break;
               case 1:
                  encryptedStrings[0] = "L2vUqXwaiHxSwQIBf84CLQ==";
                  break;
               case 2:
                  encryptedStrings[0] = "IjNnQHB1pqQP0CMKdKHGOg==";
               case 3:
               default:
                  break;
               case 4:
                  encryptedStrings[0] = "bU65UgZ/kFNUXW14yIUC6Q==";
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // Lets checked throwables escape unwrapped; callers throw its result so the compiler treats
      // the path as ending.
      throw (T)thrown;
   }

   // Links the call site once, then invokes its target
   private static String callSite(int index, long key) {
      // Cell 0 caches the call site or its link error; keep lets only the first stored result
      // stand if threads race.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "46901173", siteType()), null);
         } catch (LinkageError error) {
            // A link failure is stored and rethrown on later calls without relinking.
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long) to String type, which site verified against
         // siteType.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 caches the bootstrap handle; reflective failures are converted to LinkageError
      // before storage.
      Linkage bsm = Linkage.cells.get(1);
      if (bsm == null) {
         try {
            bsm = Linkage.keep(1, MethodHandles.lookup().findStatic(MethodrefInfo.class, "bootstrap", bootstrapType()), null);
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
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType siteType() {
      Class<?>[] parameters = new Class<?>[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   // Holds a linked value or the error raised while linking it
   private static final class Linkage {
      /**
       * Index 0 holds the call site and index 1 the bootstrap handle, shared by all callers.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // Only an empty cell is written, and the stored value is returned, so every caller sees
         // the same Linkage.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Rejects a bootstrap handle with fewer than two parameters or without a Lookup first,
            // then converts its result to class arguments[2].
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
         // A LinkageError cause is reused; otherwise the exception maps to a matching LinkageError
         // subclass, defaulting to IncompatibleClassChangeError.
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

            // The cause becomes the original cause when one exists, else the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
