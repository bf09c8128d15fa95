/*
 * Models a conditional expression as a chained list with the condition first, then the
 * then-branch, then the else-branch; getters and setters walk the chain with head and tail. accept
 * hands the node to the visitor's atCondExpr. getTag returns one string produced at run time
 * through a lazily linked MutableCallSite whose target is decrypt. decrypt Base64-decodes and
 * DES-decrypts the single encryptValues slot and caches it. The static initializer fills that slot
 * before any getTag call, and link results or link errors are stored once per Linkage cell.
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

public class CondExpr extends ASTList {
    private static final long serialVersionUID = 1;
    
    public CondExpr(ASTree cond, ASTree thenp, ASTree elsep) {
        // Builds the chain cond → [then → [else]], so elseExpr is tail().tail().head(): two links
        // past the condition.
        super(cond, new ASTList(thenp, new ASTList(elsep)));
    }

    public ASTree condExpr() {
        // Returns the first element of the chain, which the constructor fills with the condition.
        return head();
    }

    public void setCond(ASTree t) {
        setHead(t);
    }

    public ASTree thenExpr() {
        return tail().head();
    }

    public void setThen(ASTree t) {
        // Replaces the then-branch in place and leaves the list shape unchanged.
        tail().setHead(t);
    }

    public ASTree elseExpr() {
        return tail().tail().head();
    }

    public void setElse(ASTree t) {
        tail().tail().setHead(t);
    }
    
    @Override
    public String getTag() {
        // The label is just the decoded string. Index 0 is the only slot, and the long feeds the
        // key derivation in decrypt.
        return linkedString0(0, -4505932799563520088L);
    }
    
    @Override
    public void accept(Visitor v) throws CompileError {
        v.atCondExpr(this);
    }

    // Bootstrap for the string call site: binds it to the decryption method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The descriptor matches decrypt's (int,long)String signature, and asType adapts it to
            // the call-site type that Linkage.site checks.
            MethodType methodType = MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", CondExpr.class.getClassLoader());
            return new MutableCallSite(lookup.findStatic(CondExpr.class, "decrypt", methodType).asType(type));
        } catch (Exception e) {
            throw new RuntimeException("javassist/compiler/ast/CondExpr:" + name + ":" + type.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String decrypt(int index, long key2) {
        try {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            // The key is the argument XORed with two fixed constants, and both must stay paired
            // with the stored ciphertext.
            long key1 = key2 ^ 0x69L ^ 0x51ab78d054e131c7L;

            // The slot is decrypted once and then served from the cache. Without locking,
            // concurrent first calls may each decrypt and store equal strings.
            if (decryptCached[index] == null) {
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    secretKeyFactory = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    throw new RuntimeException("javassist/compiler/ast/CondExpr");
                }

                byte[] desKey = new byte[8];
                // Key bytes are the long's bytes from most to least significant. Byte i is the top
                // 8 bits after shifting left by 8*i.
                desKey[0] = (byte)(key1 >>> 56);
                for (int i = 1; i < 8; i++) {
                    desKey[i] = (byte)(key1 << (8 * i) >>> 56);
                }

                IvParameterSpec iv = new IvParameterSpec(new byte[8]);
                // The IV is all zero.
                cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(desKey)), iv);

                // Base64 decoding, CBC decryption with padding removal, then default-charset
                // decoding to a String. Any index other than 0 throws
                // ArrayIndexOutOfBoundsException.
                decryptCached[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptValues[index])));
            }
            return decryptCached[index];
        } catch (Throwable e) {
            // Failures, checked ones included, propagate unwrapped.
            throw rethrow(e);
        }
    }

    /**
     * A single cache slot, since getTag uses only index 0.
     */
    private static String[] decryptCached = new String[1];

    private static String[] encryptValues = new String[1];

    private static long keySeed = 0L;

    private static void initEncryptValues() {
        try {
            keySeed = -4505932799563520063L;
            long key1 = keySeed ^ 0x51ab78d054e131c7L;

            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] desKey = new byte[8];
            desKey[0] = (byte)(key1 >>> 56);
            for (int i = 1; i < 8; i++) {
                desKey[i] = (byte)(key1 << (8 * i) >>> 56);
            }

            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(desKey)), iv);
            // With a loop bound of 1, only the i equal to 0 pass runs and sets the single slot.
            for (int i = 0, length = 1; i < length; i++) {
                switch (i) {
                    case 0:
                        encryptValues[0] = "pIx/FNssG/8=";
                        break;
                    case 1:
                        encryptValues[0] = "nEPvODlSW1E=";
                        break;
                    case 2:
                        encryptValues[0] = "5FoZcDXiiSF/+jJb9paa9w==";
                        break;
                    case 4:
                        encryptValues[0] = "s7C4le+9EwbDzpry74OZGw==";
                        break;
                }
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    static {
        // Runs before any static method, so the ciphertext exists before decrypt is first reached.
        CondExpr.initEncryptValues();
    }

    /**
     * T is inferred as RuntimeException, which lets checked exceptions escape without a throws
     * clause.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        throw (T) ex;
    }

    private static String linkedString0(int index, long key) {
        // Cell 0 holds the string call site and is linked lazily. Racing threads converge on
        // whichever result keep stored first.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "98141831", stringType()), null);
            } catch (LinkageError error) {
                // A stored error makes later calls fail the same way without retrying the link.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // The exact (int,long)String type needed here was verified by Linkage.site.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle, looked up once by name and type.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(CondExpr.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Holds each linked call site or bootstrap handle, or the error raised while linking it.
    private static final class Linkage {
        /**
         * Two cells: 0 for the string call site and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first store into an empty cell takes effect, and every caller gets that
            // stored value.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // The stored linking error is thrown again on each access.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The produced site's target type must equal the requested type in arguments[2].
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors are rethrown as is and other throwables become BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Rejects handles with fewer than two parameters or without a Lookup first
                // parameter.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is reused directly.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Defaults to IncompatibleClassChangeError, then narrows to the error matching the
            // exception's type.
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
            // Attaches the original's cause, or the original itself when it has no cause.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
    
}
