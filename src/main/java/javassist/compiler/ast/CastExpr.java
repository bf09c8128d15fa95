/*
 * Models a cast expression node. The left child holds a class name, or null for the type-code
 * form, and the right child is a one-element list wrapping the operand; the cast's token code and
 * array dimension sit in fields. accept hands the node to the visitor's atCastExpr. getTag
 * assembles its label from two strings produced at run time: each comes through a lazily linked
 * MutableCallSite whose target is decrypt, which Base64-decodes and DES-decrypts one encryptValues
 * slot and caches it. The static initializer must fill encryptValues before the first getTag call,
 * and every link result or link error is stored once per Linkage cell.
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
import javassist.compiler.TokenId;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CastExpr extends ASTList implements TokenId {
    private static final long serialVersionUID = 1;
    /**
     * Token code of the cast target; the class-name constructor forces it to CLASS, and the other
     * constructor stores the caller's value unchecked.
     */
    protected int castType;
    /**
     * Array dimension exactly as given to the constructor; no range check is made.
     */
    protected int arrayDim;
    
    /**
     * Class-name form: castType is fixed at CLASS, and the class name becomes the left child.
     */
    public CastExpr(ASTList className, int dim, ASTree expr) {
        // Wrapping the operand in its own ASTList is what lets getOprand and setOprand reach it as
        // getRight().getLeft().
        super(className, new ASTList(expr));
        this.castType = CLASS;
        this.arrayDim = dim;
    }
    
    public CastExpr(int type, int dim, ASTree expr) {
        // No class-name child in this form, so getClassName returns null for these nodes.
        super(null, new ASTList(expr));
        this.castType = type;
        this.arrayDim = dim;
    }

    public int getType() {
        return this.castType;
    }

    public int getArrayDim() {
        return this.arrayDim;
    }

    public ASTList getClassName() {
        return (ASTList) getLeft();
    }

    public ASTree getOprand() {
        // The operand is the head of the right-hand list, matching the layout both constructors
        // build.
        return getRight().getLeft();
    }

    public void setOprand(ASTree t) {
        getRight().setLeft(t);
    }
    
    @Override
    public String getTag() {
        // The label is the first decoded string, then castType, then the second decoded string,
        // then arrayDim. The first argument picks the encryptValues slot, and the long is the key
        // input that decrypt mixes with fixed constants.
        return linkedString0(0, 2344732330348889188L) + this.castType + linkedString1(1, 0x208a29a1abd1c402L ^ 0x66L) + this.arrayDim;
    }

    @Override
    public void accept(Visitor v) throws CompileError {
        v.atCastExpr(this);
    }

    // Bootstrap for the string call sites: binds them to the decryption method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The descriptor (IJ)Ljava/lang/String; matches decrypt's signature, and asType adapts
            // it to the requested call-site type, which Linkage.site later compares with
            // stringType.
            MethodType methodType = MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", CastExpr.class.getClassLoader());
            return new MutableCallSite(lookup.findStatic(CastExpr.class, "decrypt", methodType).asType(type));
        } catch (Exception e) {
            throw new RuntimeException("javassist/compiler/ast/CastExpr:" + name + ":" + type.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String decrypt(int index, long key2) {
        try {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            // The key is the argument XORed with two fixed constants, so changing either constant
            // changes the key for every string.
            long key1 = key2 ^ 0x66L ^ 0x9afb68bd74b6a956L;

            // Each index is decrypted only on its first request and later calls return the cached
            // String. Nothing is locked, so two threads may both decrypt and each stores the same
            // result.
            if (decryptCached[index] == null) {
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    secretKeyFactory = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    throw new RuntimeException("javassist/compiler/ast/CastExpr");
                }

                // Key bytes are the long's bytes in big-endian order. Byte i is taken by shifting
                // left 8*i and keeping the top 8 bits, so 0x0102030405060708 gives 01, 02, … 08.
                byte[] desKey = new byte[8];
                desKey[0] = (byte)(key1 >>> 56);
                for (int i = 1; i < 8; i++) {
                    desKey[i] = (byte)(key1 << (8 * i) >>> 56);
                }

                IvParameterSpec iv = new IvParameterSpec(new byte[8]);
                // The IV is eight zero bytes.
                cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(desKey)), iv);

                // Base64 gives the ciphertext, doFinal decrypts and strips PKCS5 padding, and new
                // String decodes with the platform default charset. An index outside the two slots
                // throws ArrayIndexOutOfBoundsException.
                decryptCached[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptValues[index])));
            }
            return decryptCached[index];
        } catch (Throwable e) {
            // Every failure, checked crypto exceptions included, leaves unwrapped through rethrow.
            throw rethrow(e);
        }
    }

    /**
     * One cache slot per string index used by getTag.
     */
    private static String[] decryptCached = new String[2];

    private static String[] encryptValues = new String[2];

    private static long keySeed = 0L;

    private static void initEncryptValues() {
        try {
            // Assigned here during static initialization, before any call site is linked.
            keySeed = 2344732330348889090L;
            long key1 = keySeed ^ 0x9afb68bd74b6a956L;

            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] desKey = new byte[8];
            desKey[0] = (byte)(key1 >>> 56);
            for (int i = 1; i < 8; i++) {
                desKey[i] = (byte)(key1 << (8 * i) >>> 56);
            }

            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(desKey)), iv);
            // Because the loop bound is 1, the switch runs once with i equal to 0 and fills both
            // slots.
            for (int i = 0, length = 1; i < length; i++) {
                switch (i) {
                    case 0:
                        encryptValues[0] = "Fi7BLrw7m5U=";
                        encryptValues[1] = "QOekd7qYBHM=";
                        break;
                    case 1:
                        encryptValues[0] = "V7BvR/bSJnEvgL+csyKufw==";
                        encryptValues[1] = "dB030um13DY=";
                        break;
                    case 2:
                        encryptValues[0] = "wntwgKxshlf77fiejGZY2g==";
                        break;
                    case 4:
                        encryptValues[0] = "y1F3ZNFbC8ujecxlkmg2Ew==";
                        break;
                }
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    static {
        // Static initialization finishes before any static method runs, so encryptValues is filled
        // before getTag can reach decrypt.
        CastExpr.initEncryptValues();
    }

    /**
     * The compiler infers T as RuntimeException, so a checked Throwable is thrown without being
     * declared. The return type lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        throw (T) ex;
    }

    private static String linkedString0(int index, long key) {
        // Cell 0 holds the call site for the first string and is linked on the first call. If
        // threads race, keep retains the first stored result and all of them use it.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The name argument is only copied into the bootstrap's error message.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "923374687", stringType()),
                        null);
            } catch (LinkageError error) {
                // A link error is stored, so later calls rethrow the same error instead of linking
                // again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int,long)String, which Linkage.site
            // already checked.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle shared by both string call sites.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(CastExpr.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted to the matching LinkageError before being
                // stored.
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

    private static String linkedString1(int index, long key) {
        // Cell 2 is the second string's own call site. It uses the same bootstrap and decrypt, but
        // its index selects a separate cache slot.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1526588500", stringType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Holds each linked call site or bootstrap handle, or the error raised while linking it.
    private static final class Linkage {
        /**
         * Three cells: 0 and 2 hold the string call sites and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null lets only the first store win, and reading the cell back
            // returns that winner even when this call lost.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A stored error is rethrown on every access, never replaced.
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
                // arguments[2] is the requested MethodType, and a site whose target type differs
                // is rejected.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The handle must take at least two parameters with a Lookup first, or
                // BootstrapMethodError is thrown.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The bootstrap result passes through an identity handle of the class in
                // arguments[2], which casts it to that type.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // If the cause is already a LinkageError, it is returned as is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Starts as IncompatibleClassChangeError and is narrowed by exception type; for
            // example, NoSuchMethodException becomes NoSuchMethodError.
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
            // The cause is the original's cause, or the original itself when it has none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
    
}
