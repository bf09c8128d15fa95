/*
 * Defines the Deprecated class-file attribute, which has an empty body, and resolves the
 * attribute's name string at run time. The public constructor asks invokeSite for string 0.
 * invokeSite lazily links a MutableCallSite through the bootstrap method, and that call site's
 * target is decrypt. decrypt Base64-decodes and DES-decrypts the entry the static initializer
 * stored in encoded, then caches the text. Linkage keeps the two lazily made links in a shared
 * atomic array: the call site in slot 0 and the bootstrap handle in slot 1.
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
 * An attribute indicating that the field/method
 * is a deprecated member.
 */
public class DeprecatedAttribute extends AttributeInfo {
    public DeprecatedAttribute(ConstPool cp) {
        // The name comes from invokeSite, and decrypt applies a matching XOR with 0x26 that
        // cancels the one here. The empty array gives the attribute a zero-length body.
        super(cp, invokeSite(0, 0xdb44601b82d0ec9cL ^ 0x26L), new byte[0]);
    }
    
    /**
     * Builds the attribute from a class-file stream; handling of name index n and of the body is
     * left to AttributeInfo.
     */
    DeprecatedAttribute(ConstPool cp, int n, DataInputStream in)
        throws IOException {
        super(cp, n, in);
    }

    /**
     * The body is empty, so there is nothing to rename: a fresh attribute is made in newCp and
     * classnames is not read.
     */
    public AttributeInfo copy(ConstPool newCp, Map<String, String> classnames) {
        return new DeprecatedAttribute(newCp);
    }

    public static final String tag = "Deprecated";

    /**
     * One-slot tables indexed by string id: encoded holds the Base64 cipher text, and cache holds
     * the decrypted text once decrypt has run for that id.
     */
    private static String[] cache = new String[1];
    private static String[] encoded = new String[1];

    private static long key;

    static {
        // Runs at class load, so encoded is filled before any constructor or invokeSite call can
        // reach decrypt.
        loadEncoded();
    }

    // Sets the key and fills the table of encrypted strings.
    private static void loadEncoded() {
        try {
            key = -2646885009711895396L;
            long mixedKey = key ^ 0xb2a65b70c0a0f9faL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixedKey >>> 56);
            for (int ix = 1; ix < 8; ix++) {
                keyBytes[ix] = (byte) (mixedKey << (ix * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // count bounds the loop, so only case 0 runs; it stores its text in encoded[0], the
            // slot decrypt reads for id 0.
            int count = 1;
            for (int id = 0; id < count; id++) {
                switch (id) {
                case 0:
                    encoded[0] = "iD2mMVHsj369qfwjgTv1iw==";
                    break;
                case 1:
                    encoded[0] = "iD2mMVHsj34XfSVWS+FlQQ==";
                    break;
                case 2:
                    encoded[0] = "n2lutQ2C9p4sR4VTkmKVqA==";
                    break;
                case 4:
                    encoded[0] = "vT29kLdAmpPPPHBDoxNQxw==";
                    break;
                default:
                    break;
                }
            }
        } catch (Throwable t) {
            // Checked exceptions from the crypto API leave the initializer unwrapped through
            // rethrow.
            throw rethrow(t);
        }
    }

    // Decrypts the string with the given index once and caches it.
    private static String decrypt(int id, long keyPart) {
      // Reached through the call site built in bootstrap, with the op and keyPart passed to
      // invokeSite.
      try {
       // keyPart arrives already XORed with 0x26 by the caller, so this XOR cancels it before the
       // second constant is mixed in to form the 64-bit key material.
       long mixedKey = keyPart ^ 0x26L ^ 0xb2a65b70c0a0f9faL;
        // Decryption runs once per id, and later calls return the cached string. Threads racing on
        // the first call may each decrypt and store the same text.
        if (cache[id] == null) {
            Cipher cipher = null;
            SecretKeyFactory keyFactory = null;
            try {
                cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                keyFactory = SecretKeyFactory.getInstance("DES");
            } catch (Exception e) {
                // A missing DES provider becomes an unchecked exception carrying only the class
                // name.
                throw new RuntimeException("javassist/bytecode/DeprecatedAttribute");
            }
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit value into 8 key bytes, most significant first. Byte ix is found
            // by shifting left ix*8 bits and then right 56, so ix = 1 yields bits 55 to 48.
            keyBytes[0] = (byte) (mixedKey >>> 56);
            for (int ix = 1; ix < 8; ix++) {
                keyBytes[ix] = (byte) (mixedKey << (ix * 8) >>> 56);
            }
            // DES in CBC mode with PKCS5 padding and an 8-byte zero IV; doFinal strips the
            // padding.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)),
                    new javax.crypto.spec.IvParameterSpec(new byte[8]));
            // The decrypted bytes are turned into text with the platform default charset.
            cache[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[id])));
        }
        return cache[id];
      } catch (Throwable t) {
        // Any failure, such as malformed Base64 or bad padding, is rethrown as is.
        throw rethrow(t);
      }
    }

    /**
     * Throws any Throwable without declaring it. The cast to T is erased, so checked exceptions
     * pass through unwrapped; the RuntimeException return type only lets callers write throw
     * rethrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Looks up decrypt by descriptor (IJ)String, adapts it to the requested type and wraps it in a
     * MutableCallSite. name appears only in the error message.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
       try {
        return new MutableCallSite(
            caller.findStatic(DeprecatedAttribute.class, "decrypt", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", DeprecatedAttribute.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException("javassist/bytecode/DeprecatedAttribute" + ":" + name + ":" + type.toString(), e);
      }
    }

    /**
     * Returns string op. It links the call site once into Linkage slot 0, then invokes its target,
     * which runs decrypt(op, keyPart).
     */
    private static String invokeSite(int op, long keyPart) {
       Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
            // A LinkageError during linking is stored as well, so later calls rethrow that same
            // error rather than retry.
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-686130259", siteType()), null);
        } catch (LinkageError e) {
          linked = Linkage.keep(0, null, e);
           }
        }
        try {
            // invokeExact needs the exact (int,long)String type, which site has already checked
            // against siteType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(op, keyPart);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Resolves the bootstrap method once into slot 1. failure turns a reflective error into the
     * matching LinkageError, which is then cached.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
            linked = Linkage.keep(1,
                  MethodHandles.lookup().findStatic(DeprecatedAttribute.class, "bootstrap", bootstrapType()),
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
     * Holds one link result, either a value or the LinkageError that stopped it.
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
            // compareAndSet keeps the first result stored, so racing threads all get the same cell
            // and any later result is dropped.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls bootstrap with (lookup, name, type) and requires a CallSite whose target type
         * equals that type. Errors pass through; any other throwable is wrapped in
         * BootstrapMethodError.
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
         * Requires a bootstrap with at least two parameters whose first is Lookup, invokes it,
         * then casts the result to the class in args[2] through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
           try {
                if ((bootstrap.type().parameterCount() < 2) || bootstrap.type()
                        .parameterType(0) != MethodHandles.Lookup.class) {
                   throw new BootstrapMethodError();
                }

               return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
           } catch (Error e) {
              throw e;
          } catch (Throwable t) {
               throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the error type follows the exception
         * type and defaults to IncompatibleClassChangeError; for example, NoSuchMethodException
         * becomes NoSuchMethodError.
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
            // The cause is set to the original cause when there is one, else to the reflective
            // exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, used for failures from the linked call.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
           }
    }
}
