/*
 * Represents a constant pool entry holding a double. It is read from and written to a class file
 * as tag 6 followed by the 8-byte IEEE value, compared and hashed by that value, and copied into
 * another pool through addDoubleInfo. The label that print writes before the value is resolved at
 * run time. invokeSite links a MutableCallSite whose target is decrypt, which decrypts the Base64
 * text stored by the static initializer and caches it. Linkage keeps the call site and the
 * bootstrap handle in a shared atomic array and links each on first use.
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

class DoubleInfo extends ConstInfo {
    /**
     * Constant pool tag for a double entry; write emits it as the first byte.
     */
    static final int tag = 6;
    double value;

    /**
     * One-slot tables indexed by string id: encoded holds cipher text from loadEncoded, and cache
     * holds the decrypted label.
     */
    private static String[] cache = new String[1];
    private static String[] encoded = new String[1];

    private static long key;

    static {
        // Fills encoded at class load, before print can reach decrypt.
        loadEncoded();
    }

    /**
     * Passes the pool index i to ConstInfo and keeps the value.
     */
    public DoubleInfo(double v, int i) {
        super(i);
        value = v;
    }

    public DoubleInfo(DataInputStream in, int i) throws IOException {
        super(i);
        // Reads only the 8 value bytes, high byte first; the tag byte is not read here.
        value = in.readDouble();
    }

    public int hashCode() {
        // Folds the 64 bits into 32 by XORing the high half into the low half. For 1.0 the bits
        // are 0x3FF0000000000000, the low half is 0 and the high half is 0x3FF00000, so the hash
        // is 0x3FF00000.
        long v = Double.doubleToLongBits(value);
        return (int)(v ^ (v >>> 32));
    }

    public boolean equals(Object obj) {
        // Compared with primitive ==, so an entry holding NaN does not equal another NaN entry.
        return obj instanceof DoubleInfo
               && ((DoubleInfo)obj).value == value;
    }

    public int getTag() { return tag; }

    public int copy(ConstPool src, ConstPool dest, Map<String, String> map) {
        // Adds the value to dest and returns its index there. map is not read, since a double
        // names no class.
        return dest.addDoubleInfo(value);
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeByte(tag);
        // writeDouble writes the 8 bytes of doubleToLongBits high byte first, matching the reading
        // constructor.
        out.writeDouble(value);
    }

    public void print(PrintWriter out) {
        // The label is string 0 from invokeSite; decrypt XORs 0xc again, which cancels the 0xc
        // applied here.
        out.print(invokeSite(0, 0x3a913f0d5cd8ceeeL ^ 0xcL));
        out.println(value);
    }

    // Sets the key and fills the table of encrypted strings.
    private static void loadEncoded() {
        try {
            key = 4220223652447702766L;
            long mixedKey = key ^ 0x46b08c3925dfcbc8L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixedKey >>> 56);
            for (int ix = 1; ix < 8; ix++) {
                keyBytes[ix] = (byte) (mixedKey << (ix * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // count bounds the loop, so only case 0 runs and its text lands in encoded[0], the
            // slot decrypt reads for id 0.
            int count = 1;
            for (int id = 0; id < count; id++) {
                switch (id) {
                   case 0:
                        encoded[0] = "CaFk0xxHL+A=";
                     break;
                   case 1:
                       encoded[0] = "Q3dgh1UcBZvSVbphDuEOYQ==";
                     break;
                    case 2:
                      encoded[0] = "n7lnb3q9gXaK/8WoPUZypA==";
                      break;
                    case 4:
                      encoded[0] = "Ky0PtINHnyyFcexahIwPFg==";
                      break;
                    default:
                      break;
                }
            }
        } catch (Throwable t) {
            // Checked crypto exceptions escape the initializer unwrapped.
            throw rethrow(t);
        }
    }

    // Decrypts the string with the given index once and caches it.
    private static String decrypt(int id, long keyPart) {
      // Reached through the call site that bootstrap builds, with the arguments given to
      // invokeSite.
      try {
       // Cancels the 0xc the caller applied, then mixes in the second constant to form the 64 bits
       // of key material.
       long mixedKey = keyPart ^ 0xcL ^ 0x46b08c3925dfcbc8L;
        // The first call per id decrypts and fills cache; later calls return the stored string.
        if (cache[id] == null) {
             Cipher cipher = null;
             SecretKeyFactory keyFactory = null;
             try {
                 cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                 keyFactory = SecretKeyFactory.getInstance("DES");
              } catch (Exception e) {
                 throw new RuntimeException("javassist/bytecode/DoubleInfo");
              }
             byte[] keyBytes = new byte[8];
             // Takes the key bytes from most to least significant. Shifting left ix*8 and right 56
             // isolates byte ix, so ix = 7 gives the lowest 8 bits.
             keyBytes[0] = (byte) (mixedKey >>> 56);
             for (int ix = 1; ix < 8; ix++) {
                 keyBytes[ix] = (byte) (mixedKey << (ix * 8) >>> 56);
              }
             // DES in CBC mode with PKCS5 padding and an 8-byte zero IV.
             cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)),
                     new javax.crypto.spec.IvParameterSpec(new byte[8]));
             // The decrypted bytes become text in the platform default charset.
             cache[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[id])));
          }
        return cache[id];
      } catch (Throwable t) {
        // Failures such as malformed Base64 or bad padding are rethrown unchanged.
        throw rethrow(t);
      }
    }

    /**
     * Throws any Throwable undeclared. The erased cast lets checked exceptions through, and the
     * return type only allows the throw rethrow(t) form.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

     /**
      * Finds decrypt by descriptor (IJ)String, adapts it to type and wraps it in a
      * MutableCallSite. name is used only in the failure message.
      */
     private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
       try {
        return new MutableCallSite(
             caller.findStatic(DoubleInfo.class, "decrypt", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", DoubleInfo.class.getClassLoader())).asType(type));
       } catch (Exception e) {
        throw new RuntimeException("javassist/bytecode/DoubleInfo" + ":" + name + ":" + type.toString(), e);
     }
    }

    /**
     * Links the call site into Linkage slot 0 on first use, then calls its target, so the result
     * is decrypt(op, keyPart).
     */
    private static String invokeSite(int op, long keyPart) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
              linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-2014682680", siteType()), null);
          } catch (LinkageError e) {
              // The link failure is cached, so every later call rethrows it rather than linking
              // again.
              linked = Linkage.keep(0, null, e);
          }
         }
       try {
          // invokeExact needs the exact (int,long)String type that site verified.
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(op, keyPart);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Finds the bootstrap method once into slot 1, converting a reflective failure into a
     * LinkageError through failure.
     */
    private static MethodHandle bootstrapHandle() {
       Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                      MethodHandles.lookup().findStatic(DoubleInfo.class, "bootstrap", bootstrapType()),
                      null);
            } catch (ReflectiveOperationException e) {
               linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
               linked = Linkage.keep(1, null, e);
           }
        }
       return (MethodHandle) linked.get();
    }

    private static MethodType siteType() {
       return MethodType.methodType(String.class,
              new Class<?>[]{ int.class, long.class});
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class,
             new Class<?>[]{ MethodHandles.Lookup.class, String.class, MethodType.class });
   }

    /**
     * Holds one link outcome, a value or a LinkageError, in a two-slot shared array: slot 0 for
     * the call site, slot 1 for the bootstrap handle.
     */
    private static final class Linkage {
       static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
       final Object      value;
        final LinkageError error;

       Linkage(Object value, LinkageError error) {
           this.value = value;
           this.error = error;
       }

       static Linkage keep(int slot, Object value, LinkageError error) {
          // Only the first stored outcome stays; a thread that loses the race returns the winner's
          // cell.
          cells.compareAndSet(slot, null, new Linkage(value, error));
          return cells.get(slot);
       }

       Object get() {
           // A stored failure is thrown again on each access.
           if (error != null) {
               throw error;
            }
           return value;
       }

        /**
         * Invokes bootstrap with (lookup, name, type) and checks that the result is a CallSite
         * whose target type equals args[2]. Errors propagate as is; other throwables are wrapped
         * in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                 if (!(made instanceof CallSite)) {
                     throw new ClassCastException();
                 }
              if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                 }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
       }

        /**
         * Accepts only a bootstrap whose first parameter is Lookup and that has at least two
         * parameters, and returns its result cast to the class in args[2].
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
             try {
                 if ((bootstrap.type().parameterCount() < 2) || bootstrap.type()
                         .parameterType(0) != MethodHandles.Lookup.class) {
                      throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
          } catch (Error e) {
               throw e;
            } catch (Throwable t) {
               throw new BootstrapMethodError(t);
            }
        }

        /**
         * Returns a LinkageError cause unchanged. Otherwise it picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by exception type, with
         * IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException e) {
          if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
           }
             LinkageError error = new IncompatibleClassChangeError(e.getMessage());
           if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
           if (e instanceof NoSuchMethodException) {
              error = new NoSuchMethodError(e.getMessage());
           }
            if (e instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(e.getMessage());
             }
              // Keeps the original cause when present, otherwise the reflective exception.
              error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Rethrows t unchecked for failures raised by the linked target.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
             throw (T) t;
         }
     }
}
