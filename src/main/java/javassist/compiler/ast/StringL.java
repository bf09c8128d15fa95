/*
 * Represents a string literal node in the syntax tree: it keeps the literal text, hands itself to
 * a Visitor, and builds its toString result by wrapping the text between two strings recovered at
 * run time. The static initializer fills encryptedData before any other code in the class runs.
 * toString reaches decrypt through decryptFirst and decryptSecond, which lazily build a
 * MutableCallSite via the bootstrap method and memoize it in the Linkage cells array. decrypt
 * derives a DES key from its long argument, Base64-decodes and deciphers one entry, and caches the
 * plain string per index.
 */
package javassist.compiler.ast;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.compiler.CompileError;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringL extends ASTree {
   private static final long serialVersionUID = 1L;
   protected String text;
   /**
    * One slot per entry of encryptedData; a slot stays null until decrypt fills it, and is then
    * returned without deciphering again.
    */
   private static String[] decryptedCache = new String[2];
   /**
    * Holds Base64 ciphertext read by decrypt; the idx argument must be 0 or 1, or the array access
    * throws ArrayIndexOutOfBoundsException.
    */
   private static String[] encryptedData = new String[2];
   private static long keyValue;

   static {
      // Runs before any constructor or static method, so encryptedData is populated before decrypt
      // can read it.
      initData();
   }

   public StringL(String t) {
      this.text = t;
   }

   public String get() {
      return this.text;
   }

   @Override
   public String toString() {
      // The result is the first decrypted string, then the text, then the second; a null text
      // shows up as "null" through string concatenation. The XOR with 6 on each seed is cancelled
      // by the first XOR inside decrypt.
      return decryptFirst(0, 0x2933253ef2c7af8cL ^ 6L) + this.text + decryptSecond(1, 0x2933253ef2c7af8cL ^ 6L);
   }

   @Override
   public void accept(Visitor v) throws CompileError {
      // Double dispatch: the visitor chooses its handling through atStringL, and any CompileError
      // it throws passes straight through.
      v.atStringL(this);
   }

   /**
    * Looks up the static decrypt method by its (int, long) to String descriptor, adapts it to the
    * requested type with asType, and wraps it in a MutableCallSite; any lookup failure becomes a
    * RuntimeException whose message names the class, the requested name and the type.
    */
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(
               StringL.class, "decrypt", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", StringL.class.getClassLoader())
            )
            .asType(type));
      } catch (Exception e) {
         throw new RuntimeException("javassist/compiler/ast/StringL:" + name + ":" + type.toString(), e);
      }
   }

   // Decrypts the string at the given index on first use and caches it.
   private static String decrypt(int idx, long seed) {
      try {
         // The first XOR undoes the ^ 6 applied by toString, and the second produces the 64-bit
         // value whose bytes become the DES key.
         seed ^= 6L;
         seed ^= 0x14b80dc729b3e964L;
         // This check is not synchronized, so concurrent first calls may each decipher the entry;
         // since the input is the same, they store equal strings.
         if (decryptedCache[idx] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
               cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
               keyFactory = SecretKeyFactory.getInstance("DES");
            } catch (Exception e) {
               throw new RuntimeException("javassist/compiler/ast/StringL");
            }

            byte[] keyBytes = new byte[8];
            // Splits the seed big-endian: byte i is taken by shifting left i*8 bits and then
            // unsigned-right 56, so a seed of 0x0102030405060708 yields the bytes 01 through 08.
            keyBytes[0] = (byte)(seed >>> 56);

            for (int i = 1; i < 8; i++) {
               keyBytes[i] = (byte)(seed << i * 8 >>> 56);
            }

            // The IV is eight zero bytes, so the same key and input
            // always give the same output.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 decoding comes first, then doFinal deciphers and strips the PKCS5 padding;
            // the bytes become a String in the platform default charset.
            decryptedCache[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedData[idx])));
         }

         return decryptedCache[idx];
      } catch (Throwable thrown) {
         // Any checked exception from the crypto calls leaves this method unchanged, without being
         // declared.
         throw rethrow(thrown);
      }
   }

   private static void initData() {
      try {
         keyValue = 2968757531658661772L;
         long key = 2968757531658661772L;
         key ^= 0x14b80dc729b3e964L;
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(key >>> 56);

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)(key << i * 8 >>> 56);
         }

         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int count = 1;

         // count is 1, so the loop runs once with i equal to 0, and case 0 assigns both entries.
         for (int i = 0; i < count; i++) {
            switch (i) {
               case 0:
                  encryptedData[0] = "qoJAnvf6KkI=";
                  encryptedData[1] = "qoJAnvf6KkI=";
                  break;
               case 1:
                  encryptedData[0] = "v5Yvm9Ce/YI=";
                  encryptedData[1] = "gIOEEBLDd2w=";
                  break;
               case 2:
                  encryptedData[0] = "MireeEZ/ZUjx4XzMB6+Ymg==";
               case 3:
               default:
                  break;
               case 4:
                  encryptedData[0] = "HbSs+ZR9/BjWakNsQfmV5uSMj8lqCR6d";
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * T is inferred as RuntimeException at each call, so the compiler accepts rethrowing a checked
    * Throwable; the RuntimeException return type lets callers write "throw rethrow(...)" so flow
    * analysis sees the branch end.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Cell 0 memoizes the call site for this call path: the first call builds it from the bootstrap
    * handle, a lookup, a name string and the (int, long) to String type, and a LinkageError is
    * stored instead, so every later call rethrows it.
    */
   private static String decryptFirst(int idx, long seed) {
      StringL.Linkage linked = StringL.Linkage.cells.get(0);
      if (linked == null) {
         try {
            // keep stores through compareAndSet, so when threads race, the first stored Linkage
            // wins and all of them use it.
            linked = StringL.Linkage.keep(
               0, StringL.Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "-574175701", decryptType()), null
            );
         } catch (LinkageError error) {
            linked = StringL.Linkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact static signature (int, long) to String, which is why idx
         // and seed stay primitive and the result is cast to String.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(idx, seed);
      } catch (Throwable thrown) {
         throw StringL.Linkage.pass(thrown);
      }
   }

   /**
    * Cell 1 memoizes the handle to bootstrap; a ReflectiveOperationException is converted to the
    * matching LinkageError by failure before it is stored.
    */
   private static MethodHandle bootstrapHandle() {
      StringL.Linkage linked = StringL.Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = StringL.Linkage.keep(
               1, MethodHandles.lookup().findStatic(StringL.class, "bootstrap", bootstrapType()), null
            );
         } catch (ReflectiveOperationException error) {
            linked = StringL.Linkage.keep(1, null, StringL.Linkage.failure(error));
         } catch (LinkageError error) {
            linked = StringL.Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decryptType() {
      Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Follows the same path as decryptFirst, but memoizes its own call site in cell 2; both call
    * sites target the same decrypt method.
    */
   private static String decryptSecond(int idx, long seed) {
      StringL.Linkage linked = StringL.Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = StringL.Linkage.keep(
               2, StringL.Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "13409694", decryptType()), null
            );
         } catch (LinkageError error) {
            linked = StringL.Linkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(idx, seed);
      } catch (Throwable thrown) {
         throw StringL.Linkage.pass(thrown);
      }
   }

   /**
    * A write-once memo holding either a value or a LinkageError; the three cells are 0 and 2 for
    * call sites and 1 for the bootstrap handle.
    */
   private static final class Linkage {
      static final AtomicReferenceArray<StringL.Linkage> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static StringL.Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new StringL.Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            // A stored error is thrown again on every call, so a failed link is never retried.
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Calls the bootstrap with the lookup, name and type, then requires a CallSite whose target
       * type equals the requested type (parameterObjects[2]); Errors propagate as they are, and
       * any other Throwable is wrapped in BootstrapMethodError.
       */
      static Object makeCallSite(MethodHandle bootstrap, Object... parameterObjects) {
         try {
            Object made = bootstrap.invokeWithArguments(parameterObjects);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(parameterObjects[2])) {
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

      static Object constant(MethodHandle bootstrap, Object... parameterObjects) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               Object made = bootstrap.invokeWithArguments(parameterObjects);
               return MethodHandles.identity((Class<?>)parameterObjects[2]).invoke(made);
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Reuses a LinkageError found as the cause; otherwise it maps IllegalAccessException,
       * NoSuchMethodException and NoSuchFieldException to their matching Error types, falls back
       * to IncompatibleClassChangeError, and attaches the inner cause or, if there is none, the
       * exception itself.
       */
      static LinkageError failure(ReflectiveOperationException cause) {
         LinkageError error;
         if (cause.getCause() instanceof LinkageError) {
            error = (LinkageError)cause.getCause();
         } else {
            error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
               error = new IllegalAccessError(cause.getMessage());
            }

            if (cause instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(cause.getMessage());
            }

            if (cause instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(cause.getMessage());
            }

            error.initCause(cause.getCause() == null ? cause : cause.getCause());
         }

         return error;
      }

      /**
       * Lets a checked Throwable from invokeExact propagate without being declared, in the same
       * way as rethrow.
       */
      static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
         throw (T) ex;
      }
   }
}
