/*
 * Represents a variable reference node that pairs a symbol name with its Declarator and dispatches
 * itself to a Visitor. toString joins the identifier and the declarator's type with a separator
 * string that is deciphered once at run time. The static initializer loads a single Base64 entry,
 * and decryptFirst links to decrypt lazily through a MutableCallSite built by the bootstrap method
 * and memoized in the two Linkage cells. decrypt turns its long argument into a DES key and caches
 * the result.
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

public class Variable extends Symbol {
   private static final long serialVersionUID = 1L;
   protected Declarator declarator;
   /**
    * Holds a single cached entry, so decrypt only accepts index 0.
    */
   private static String[] decryptedCache = new String[1];
   private static String[] encryptedData = new String[1];
   private static long keyValue;

   static {
      // Populates encryptedData before decrypt can run.
      initData();
   }

   public Variable(String sym, Declarator d) {
      super(sym);
      this.declarator = d;
   }

   public Declarator getDeclarator() {
      return this.declarator;
   }

   @Override
   public String toString() {
      // A null declarator makes this throw NullPointerException; the seed is passed as it is, and
      // decrypt adjusts it with two XORs.
      return this.identifier + decryptFirst(0, 5860410188715050913L) + this.declarator.getType();
   }

   @Override
   public void accept(Visitor v) throws CompileError {
      v.atVariable(this);
   }

   /**
    * Resolves decrypt by its descriptor, adapts it to the caller's MethodType, and wraps it in a
    * MutableCallSite; lookup failures become a RuntimeException that names the class, the call
    * name and the type.
    */
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(
               Variable.class, "decrypt", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", Variable.class.getClassLoader())
            )
            .asType(type));
      } catch (Exception e) {
         throw new RuntimeException("javassist/compiler/ast/Variable:" + name + ":" + type.toString(), e);
      }
   }

   // Decrypts the string at the given index on first use and caches it.
   private static String decrypt(int idx, long seed) {
      try {
         // Both XORs turn the caller's seed into the 64-bit value whose eight big-endian bytes
         // form the DES key.
         seed ^= 75L;
         seed ^= 0x16ed9a6ab4c44289L;
         // Concurrent first calls may each decipher index 0 because nothing locks here; they store
         // equal strings.
         if (decryptedCache[idx] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
               cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
               keyFactory = SecretKeyFactory.getInstance("DES");
            } catch (Exception e) {
               throw new RuntimeException("javassist/compiler/ast/Variable");
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(seed >>> 56);

            for (int i = 1; i < 8; i++) {
               keyBytes[i] = (byte)(seed << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Decodes the Base64 text, deciphers it and removes the PKCS5 padding, then builds the
            // String in the platform default charset.
            decryptedCache[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedData[idx])));
         }

         return decryptedCache[idx];
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static void initData() {
      try {
         keyValue = 5860410188715050986L;
         long key = 5860410188715050986L;
         key ^= 0x16ed9a6ab4c44289L;
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(key >>> 56);

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)(key << i * 8 >>> 56);
         }

         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int count = 1;

         // The loop runs only for i equal to 0, so case 0 is the only assignment that happens.
         for (int i = 0; i < count; i++) {
            switch (i) {
               case 0:
                  encryptedData[0] = "JzhFA8Izey4=";
                  break;
               case 1:
                  encryptedData[0] = "BB9v+8ErJRI=";
                  break;
               case 2:
                  encryptedData[0] = "0BUMx3q07bf70Bwd5k45cQ==";
               case 3:
               default:
                  break;
               case 4:
                  encryptedData[0] = "X0Y+ScDMGP8xUAW8OipxmA==";
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * The inferred RuntimeException type lets checked exceptions escape undeclared; callers write
    * "throw rethrow(...)" to end the branch.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Cell 0 keeps the linked call site, or the LinkageError from building it, so linking is
    * attempted once; the exact (int, long) to String invocation then runs decrypt.
    */
   private static String decryptFirst(int idx, long seed) {
      Variable.Linkage linked = Variable.Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Variable.Linkage.keep(
               0, Variable.Linkage.makeCallSite(bootstrapHandle(), MethodHandles.lookup(), "-778983625", decryptType()), null
            );
         } catch (LinkageError error) {
            linked = Variable.Linkage.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(idx, seed);
      } catch (Throwable thrown) {
         throw Variable.Linkage.pass(thrown);
      }
   }

   /**
    * Cell 1 keeps the bootstrap handle or the error from finding it, with reflective failures
    * turned into a LinkageError first.
    */
   private static MethodHandle bootstrapHandle() {
      Variable.Linkage linked = Variable.Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Variable.Linkage.keep(
               1, MethodHandles.lookup().findStatic(Variable.class, "bootstrap", bootstrapType()), null
            );
         } catch (ReflectiveOperationException error) {
            linked = Variable.Linkage.keep(1, null, Variable.Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Variable.Linkage.keep(1, null, error);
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

   private static final class Linkage {
      /**
       * Two cells: index 0 for the call site and index 1 for the bootstrap handle.
       */
      static final AtomicReferenceArray<Variable.Linkage> cells = new AtomicReferenceArray<>(2);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Variable.Linkage keep(int cell, Object value, LinkageError error) {
         // The compareAndSet keeps the first stored result, and the value returned is whatever the
         // cell then holds, even if another thread stored it.
         cells.compareAndSet(cell, null, new Variable.Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Checks that the bootstrap produced a CallSite whose target type equals the requested type;
       * any non-Error failure is rethrown as BootstrapMethodError.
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
       * Chooses the specific linkage Error for the reflective failure and keeps the underlying
       * cause attached for diagnosis.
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

      static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
         throw (T) ex;
      }
   }
}
