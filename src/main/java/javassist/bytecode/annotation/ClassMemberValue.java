/*
 * Represents an annotation member whose value is a class, stored as a constant-pool index of a
 * UTF-8 entry that holds a type descriptor. The setters turn a class name into a descriptor and
 * add it to the pool, and the getters turn that descriptor back into a JVM type name.
 * getValue(ClassLoader, ...) maps the name to a primitive Class or loads it. The string literals
 * it compares against come from a Base64 table that is DES-decrypted on first use. Each use goes
 * through a lazily linked MutableCallSite, and Linkage caches that site, or the linkage failure,
 * in an atomic array so later calls reuse it.
 */
package javassist.bytecode.annotation;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Method;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.ClassPool;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.ConstPool;
import javassist.bytecode.Descriptor;
import javassist.bytecode.SignatureAttribute;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ClassMemberValue extends MemberValue {
   /**
    * Pool index of a CONSTANT_Utf8 entry holding a descriptor, not a plain class name. The first
    * constructor sets it directly; otherwise it is set through setValue.
    */
   int valueIndex;
   /**
    * Per-index cache filled by decrypt, where a null slot means not yet decrypted. Its 12 slots
    * cover indices 0 to 11, the ones passed by siteString0 to siteString11.
    */
   private static String[] decryptedStrings = new String[12];
   /**
    * Base64 ciphertexts, filled once by initEncryptedStrings during class initialization, before
    * any decrypt call can read them.
    */
   private static String[] encryptedStrings = new String[12];
   private static long keySeed;

   static {
      // Must run before any siteString call, because decrypt reads encryptedStrings without
      // checking whether it is filled. A failure here escapes class initialization.
      initEncryptedStrings();
   }

   /**
    * Wraps an existing pool entry without checking it. The index must name a UTF-8 entry holding a
    * descriptor, or getValue fails later with a wrapped BadBytecode.
    */
   public ClassMemberValue(int index, ConstPool cp) {
      super('c', cp);
      this.valueIndex = index;
   }

   public ClassMemberValue(String className, ConstPool cp) {
      super('c', cp);
      this.setValue(className);
   }

   public ClassMemberValue(ConstPool cp) {
      super('c', cp);
      // The default class name is table entry 0, since 0 & -1 is 0.
      this.setValue(siteString0(0 & -1, -6737343873402259988L));
   }

   @Override
   Object getValue(ClassLoader cl, ClassPool cp, Method m) throws ClassNotFoundException {
      // Branches compare against table entries 1 to 9 in order and the first match wins. Any name
      // matching none of them is loaded through loadClass with the given loader.
      String className = this.getValue();
      if (className.equals(siteString1(1 & -1, -6737343873402259988L))) {
         return void.class;
      } else if (className.equals(siteString2(2, -6737343873402259988L))) {
         return int.class;
      } else if (className.equals(siteString3(3, -6737343873402259988L))) {
         return byte.class;
      } else if (className.equals(siteString4(4, -6737343873402259988L))) {
         return long.class;
      } else if (className.equals(siteString5(5 & -1, -6737343873402259988L))) {
         return double.class;
      } else if (className.equals(siteString6(6, -6737343873402259988L))) {
         return float.class;
      } else if (className.equals(siteString7(7, -6737343873402259988L))) {
         return char.class;
      } else if (className.equals(siteString8(8, -6737343873402259988L))) {
         return short.class;
      } else {
         return className.equals(siteString9(9 & -1, -6737343873402259988L))
            ? boolean.class
            : this.loadClass(cl, className);
      }
   }

   @Override
   Class<?> getType(ClassLoader cl) throws ClassNotFoundException {
      // The reported type is always the class named by table entry 10, whatever value is stored.
      return this.loadClass(cl, siteString10(10, -6737343873402259988L));
   }

   public String getValue() {
      String v = this.cp.getUtf8Info(this.valueIndex);

      try {
         // Converts the stored descriptor to a JVM type name. A malformed descriptor raises
         // BadBytecode, which is rethrown unchecked so callers need not declare it.
         return SignatureAttribute.toTypeSignature(v).jvmTypeName();
      } catch (BadBytecode e) {
         throw new RuntimeException(e);
      }
   }

   public void setValue(String newClassName) {
      // The descriptor form is stored, not the name. The entry the old index pointed to stays in
      // the pool; only valueIndex moves.
      String setTo = Descriptor.of(newClassName);
      this.valueIndex = this.cp.addUtf8Info(setTo);
   }

   @Override
   public String toString() {
      // '$' becomes '.' so nested class names read with dots, and then table entry 11 is appended.
      return this.getValue().replace('$', '.') + siteString11(11, -6737343873402259988L);
   }

   @Override
   public void write(AnnotationsWriter writer) throws IOException {
      // Writes the raw descriptor from the pool, not the converted name that getValue returns.
      writer.classInfoIndex(this.cp.getUtf8Info(this.valueIndex));
   }

   @Override
   public void accept(MemberValueVisitor visitor) {
      // Double dispatch: the visitor receives this object through its class-specific method.
      visitor.visitClassMemberValue(this);
   }

   // Bootstrap: binds a call site to the string decryption method.
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // Targets decrypt, with asType adapting it to the type the call site asks for. An
         // incompatible type, or a failed lookup, is rewrapped with the site's name and type so
         // the failing site can be identified.
         return new MutableCallSite(
            lookup.findStatic(
               ClassMemberValue.class,
               "decrypt",
               MethodType.fromMethodDescriptorString(
                  "(IJ)Ljava/lang/String;", ClassMemberValue.class.getClassLoader()
               )
            )
               .asType(type)
         );
      } catch (Exception e) {
         throw new RuntimeException("javassist/bytecode/annotation/ClassMemberValue:" + name + ":" + type.toString(), e);
      }
   }

   // Decrypts the string at the given index once and caches it.
   private static String decrypt(int index, long salt) {
      try {
         // All siteString callers pass the same salt, so every table entry is decrypted with the
         // same derived key.
         long key = salt ^ 0x5aL ^ 0x4ee087f1e7d61a36L;
         // The check is not synchronized, so two threads may decrypt the same entry at once. Both
         // compute the same string from the same inputs, and the last write stands.
         if (decryptedStrings[index] == null) {
            Cipher invoker;
            SecretKeyFactory skf;
            try {
               invoker = Cipher.getInstance("DES/CBC/PKCS5Padding");
               skf = SecretKeyFactory.getInstance("DES");
            } catch (Exception e) {
               throw new RuntimeException("javassist/bytecode/annotation/ClassMemberValue");
            }

            // Unpacks the key big-endian: byte i takes bits 63-8i down to 56-8i. For example, the
            // key 0x0102030405060708 gives the bytes {1,2,3,4,5,6,7,8}.
            byte[] desKey = new byte[8];
            desKey[0] = (byte)(key >>> 56);

            for (int i = 1; i < 8; i++) {
               desKey[i] = (byte)(key << i * 8 >>> 56);
            }

            // The IV is eight zero bytes, so the stored text must
            // have been produced with the same IV.
            invoker.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(desKey)), new IvParameterSpec(new byte[8]));
            // Base64-decodes and then decrypts. A bad key or bad padding throws, and that
            // exception passes up unchanged through rethrow. The bytes become a String in the
            // platform default charset.
            decryptedStrings[index] = new String(invoker.doFinal(Base64.getDecoder().decode(encryptedStrings[index])));
         }

         return decryptedStrings[index];
      } catch (Throwable t) {
         // Lets checked crypto exceptions leave a method that declares none, without wrapping
         // them.
         throw rethrow(t);
      }
   }

   private static void initEncryptedStrings() {
      try {
         keySeed = -6737343873402260042L;
         // Derives the key the same way as decrypt, but from keySeed and without the salt.
         long key = keySeed ^ 0x4ee087f1e7d61a36L;

         // Getting the cipher and key factory here makes a missing DES provider fail class
         // initialization, not the first lookup.
         Cipher invoker = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");

         byte[] desKey = new byte[8];
         desKey[0] = (byte)(key >>> 56);

         for (int i = 1; i < 8; i++) {
            desKey[i] = (byte)(key << i * 8 >>> 56);
         }

         invoker.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(desKey)), new IvParameterSpec(new byte[8]));
         int index = 1;

         // With index set to 1, only i = 0 runs, so the case 0 assignments fill the table.
         for (int i = 0; i < index; i++) {
            switch (i) {
               case 0:
                  encryptedStrings[0] = "ppboeQI7jnb7cs6F6bRG2g==";
                  encryptedStrings[1] = "dv75YqhH2PY=";
                  encryptedStrings[2] = "uu+H0LUdwIE=";
                  encryptedStrings[3] = "5OErnHxbBS8=";
                  encryptedStrings[4] = "zCHIIjIPftg=";
                  encryptedStrings[5] = "r8A7Wq14MtY=";
                  encryptedStrings[6] = "OZI34xVfBvQ=";
                  encryptedStrings[7] = "+LiVYn0TDag=";
                  encryptedStrings[8] = "PgVQnACsxD8=";
                  encryptedStrings[9] = "d2wFj3Kotn0=";
                  encryptedStrings[10] = "ppboeQI7jnb7cs6F6bRG2g==";
                  encryptedStrings[11] = "plIaD/jCWb4=";
                  break;
               case 1:
                  encryptedStrings[0] = "ppboeQI7jnZIe0hz7EK02EgWbPjy8iz1";
                  encryptedStrings[1] = "Av21Z+sugMk=";
                  encryptedStrings[2] = "+34Kq3d4rNY=";
                  encryptedStrings[3] = "bMvbANpOPE9zWiBrD/+8KA==";
                  encryptedStrings[4] = "oikteWhkecs=";
                  encryptedStrings[5] = "AeGVE9xX+HsVjVQHqNPBFQ==";
                  encryptedStrings[6] = "DrxrTdgUT2s=";
                  encryptedStrings[7] = "w5WiRw3wLMo=";
                  encryptedStrings[8] = "Z+3lrm9NsAc=";
                  encryptedStrings[9] = "qhYc1dTQwYNNh2rwgm2FSA==";
                  encryptedStrings[10] = "ppboeQI7jnZ9j5qkzeSEF3Ct6dgWib2m";
                  encryptedStrings[11] = "1pMUHylhuHS3/sVIMUHvlA==";
                  break;
               case 2:
                  encryptedStrings[0] = "c3kuobU4je0=";
                  break;
               case 4:
                  encryptedStrings[0] = "tzsWdOCkOVEyWZM3YZmSCA==";
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Generic sneaky throw: T is erased, so the cast is unchecked and any Throwable propagates
    * unchanged. The return type lets callers write throw rethrow(t), which satisfies the compiler
    * that the method ends.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T)t;
   }

   /**
    * Uses cell 0. On the first call it links a call site through the bootstrap handle, which is
    * cached in cell 1, and stores it. Later calls skip straight to invocation.
    */
   private static String siteString0(int index, long salt) {
      Linkage l = Linkage.cells.get(0);
      if (l == null) {
         try {
            // The numeric name string only labels the site in bootstrap's error message; it does
            // not affect which index is decrypted.
            l = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1007792503", siteType()), null);
         } catch (LinkageError error) {
            // A linkage failure is cached too, so every later call rethrows the same error without
            // retrying the bootstrap.
            l = Linkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact type (int,long)String. Linkage.site has already checked
         // that the target has the type built by siteType, so the call does not throw
         // WrongMethodTypeException.
         return (String)((CallSite)l.get()).getTarget().invokeExact(index, salt);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 1 holds the handle for bootstrap, looked up once and shared by every siteString method.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage l = Linkage.cells.get(1);
      if (l == null) {
         try {
            l = Linkage.keep(
               1, MethodHandles.lookup().findStatic(ClassMemberValue.class, "bootstrap", bootstrapType()), null
            );
         } catch (ReflectiveOperationException error) {
            // Reflective exceptions are turned into the matching LinkageError so they can be
            // cached like the other failures.
            l = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            l = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)l.get();
   }

   private static MethodType bootstrapType() {
      // Matches bootstrap's parameters (Lookup, String, MethodType), with an Object return.
      Class<?>[] plist = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, plist);
   }

   private static MethodType siteType() {
      // Matches decrypt's parameters (int, long), with a String return.
      Class<?>[] plist = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, plist);
   }

   /**
    * Same pattern as siteString0 using cell 2. It supplies the name that maps to void.class.
    */
   private static String siteString1(int index, long salt) {
      Linkage l = Linkage.cells.get(2);
      if (l == null) {
         try {
            l = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1810183193", siteType()), null);
         } catch (LinkageError error) {
            l = Linkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)l.get()).getTarget().invokeExact(index, salt);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 3. Cells 3 to 10 back the remaining primitive-name checks in getValue.
    */
   private static String siteString2(int index, long salt) {
      Linkage l = Linkage.cells.get(3);
      if (l == null) {
         try {
            l = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "306277038", siteType()), null);
         } catch (LinkageError error) {
            l = Linkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)l.get()).getTarget().invokeExact(index, salt);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String siteString3(int index, long salt) {
      Linkage l = Linkage.cells.get(4);
      if (l == null) {
         try {
            l = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "11635019", siteType()), null);
         } catch (LinkageError error) {
            l = Linkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)l.get()).getTarget().invokeExact(index, salt);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String siteString4(int index, long salt) {
      Linkage l = Linkage.cells.get(5);
      if (l == null) {
         try {
            l = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-426258721", siteType()), null);
         } catch (LinkageError error) {
            l = Linkage.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)l.get()).getTarget().invokeExact(index, salt);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String siteString5(int index, long salt) {
      Linkage l = Linkage.cells.get(6);
      if (l == null) {
         try {
            l = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "690047992", siteType()), null);
         } catch (LinkageError error) {
            l = Linkage.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)l.get()).getTarget().invokeExact(index, salt);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String siteString6(int index, long salt) {
      Linkage l = Linkage.cells.get(7);
      if (l == null) {
         try {
            l = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-730261782", siteType()), null);
         } catch (LinkageError error) {
            l = Linkage.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)l.get()).getTarget().invokeExact(index, salt);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String siteString7(int index, long salt) {
      Linkage l = Linkage.cells.get(8);
      if (l == null) {
         try {
            l = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1750549503", siteType()), null);
         } catch (LinkageError error) {
            l = Linkage.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)l.get()).getTarget().invokeExact(index, salt);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String siteString8(int index, long salt) {
      Linkage l = Linkage.cells.get(9);
      if (l == null) {
         try {
            l = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1167440836", siteType()), null);
         } catch (LinkageError error) {
            l = Linkage.keep(9, null, error);
         }
      }

      try {
         return (String)((CallSite)l.get()).getTarget().invokeExact(index, salt);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String siteString9(int index, long salt) {
      Linkage l = Linkage.cells.get(10);
      if (l == null) {
         try {
            l = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "2039502118", siteType()), null);
         } catch (LinkageError error) {
            l = Linkage.keep(10, null, error);
         }
      }

      try {
         return (String)((CallSite)l.get()).getTarget().invokeExact(index, salt);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 11 supplies the class name that getType loads.
    */
   private static String siteString10(int index, long salt) {
      Linkage l = Linkage.cells.get(11);
      if (l == null) {
         try {
            l = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1715026290", siteType()), null);
         } catch (LinkageError error) {
            l = Linkage.keep(11, null, error);
         }
      }

      try {
         return (String)((CallSite)l.get()).getTarget().invokeExact(index, salt);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 12 supplies the suffix that toString appends.
    */
   private static String siteString11(int index, long salt) {
      Linkage l = Linkage.cells.get(12);
      if (l == null) {
         try {
            l = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-663448250", siteType()), null);
         } catch (LinkageError error) {
            l = Linkage.keep(12, null, error);
         }
      }

      try {
         return (String)((CallSite)l.get()).getTarget().invokeExact(index, salt);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static final class Linkage {
      /**
       * Holds 13 cells: 0 and 2 to 12 for call sites, and 1 for the bootstrap handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);
      final Object value;
      final LinkageError error;

      /**
       * Exactly one of the two values is expected to be meaningful: either a linked value or the
       * error to rethrow.
       */
      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet stores the new entry only if the cell is still empty. The method then
       * returns whatever the cell holds, so racing threads end up sharing the first entry stored.
       */
      static Linkage keep(int index, Object value, LinkageError error) {
         cells.compareAndSet(index, null, new Linkage(value, error));
         return cells.get(index);
      }

      /**
       * Rethrows the cached error on every call rather than returning null.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * The arguments are lookup, name and type in that order, so arguments[2] is the expected
       * MethodType. The result must be a CallSite whose target has exactly that type.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object result = bootstrap.invokeWithArguments(arguments);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)result).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return result;
            }
         } catch (Error error) {
            // Errors, including the checks above, pass through as they are. Any other throwable is
            // wrapped in BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap taking at least two parameters with a Lookup first. Its result is
       * passed through identity on arguments[2], treated as a Class, which casts the result to
       * that class.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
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

      /**
       * If the reflective exception already wraps a LinkageError, that error is returned as is.
       * Otherwise the checks below pick a specific error type, and each type matches at most one
       * of the checks.
       */
      static LinkageError failure(ReflectiveOperationException cause) {
         if (cause.getCause() instanceof LinkageError) {
            return (LinkageError)cause.getCause();
         } else {
            // IncompatibleClassChangeError is the fallback when the cause is none of the three
            // named exception types.
            LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
               result = new IllegalAccessError(cause.getMessage());
            }

            if (cause instanceof NoSuchMethodException) {
               result = new NoSuchMethodError(cause.getMessage());
            }

            if (cause instanceof NoSuchFieldException) {
               result = new NoSuchFieldError(cause.getMessage());
            }

            // Chains the inner cause when there is one, else the reflective exception itself, so
            // the original trace survives.
            result.initCause(cause.getCause() == null ? cause : cause.getCause());
            return result;
         }
      }

      /**
       * Same sneaky-throw trick as rethrow, used by the siteString methods so they need not
       * declare Throwable from invokeExact.
       */
      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
         throw (T)t;
      }
   }
}
