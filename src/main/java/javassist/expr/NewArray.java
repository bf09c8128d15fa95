/*
 * Represents one array-creation instruction (NEWARRAY, ANEWARRAY or MULTIANEWARRAY) met while
 * scanning a method's bytecode. It reads the instruction's operands to report the component type
 * and the dimensions, and it can replace the instruction with compiled Java source. replace
 * compiles the statement with Javac, with the popped dimension ints exposed as parameters and a
 * ProceedForArray handler that re-emits the original instruction, then splices the result in
 * through replace0. Exception messages and descriptor pieces are held as Base64 DES ciphertext.
 * They are decrypted on first use through lazily linked MutableCallSites, and Linkage slots are
 * shared by NewArray and ProceedForArray.
 */
package javassist.expr;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.CannotCompileException;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtPrimitiveType;
import javassist.NotFoundException;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.Bytecode;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.ConstPool;
import javassist.bytecode.Descriptor;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.Opcode;
import javassist.compiler.CompileError;
import javassist.compiler.Javac;
import javassist.compiler.JvstCodeGen;
import javassist.compiler.JvstTypeChecker;
import javassist.compiler.ProceedHandler;
import javassist.compiler.ast.ASTList;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Expression for creating an array.
 */
public class NewArray extends Expr {
    /**
     * The array-creating opcode given to the constructor; every accessor branches on it, and any
     * other value makes getComponentType, getDimension and replace throw.
     */
    int opcode;

    /**
     * Constructs an expression.
     *
     * @param pos        the position at which the expression occurs
     * @param i          the iterator containing bytecode
     * @param declaringClass   the class includes the bytecode
     * @param m          the method/constructor including the bytecode
     * @param op         the opcode (must be <code>NEWARRAY</code>,
     *                   <code>ANEWARRAY</code>, or
     *                   <code>MULTIANEWARRAY</code>).
     */
    protected NewArray(int pos, CodeIterator i, CtClass declaringClass,
                       MethodInfo m, int op) {
        // The opcode is not checked here, so an unexpected value only surfaces later when one of
        // the accessors runs.
        super(pos, i, declaringClass, m);
        opcode = op;
    }

    /**
     * This method and the three overrides below only delegate to Expr, exposing the inherited
     * behaviour as public members of this type.
     */
    public CtBehavior where() { return super.where(); }

    @Override
    public int getLineNumber() {
        return super.getLineNumber();
    }

    @Override
    public String getFileName() {
        return super.getFileName();
    }

    @Override
    public CtClass[] mayThrow() {
        return super.mayThrow();
    }

    /**
     * Returns the component type of the created array.
     */
    public CtClass getComponentType() throws NotFoundException {
        // NEWARRAY carries a one-byte primitive type code right after the opcode, so the component
        // type comes straight from that code.
        if (opcode == Opcode.NEWARRAY) {
            int atype = iterator.byteAt(currentPos + 1);
            return getPrimitiveType(atype);
        } else if (opcode == Opcode.ANEWARRAY || opcode == Opcode.MULTIANEWARRAY) {
            // ANEWARRAY and MULTIANEWARRAY carry a two-byte constant pool index naming a class or
            // array type; leading array dimensions are stripped to reach the element, e.g. "[[I"
            // has dimension 2 and leaves "I", giving int.
            int index = iterator.u16bitAt(currentPos + 1);
            String desc = getConstPool().getClassInfo(index);
            int dim = Descriptor.arrayDimension(desc);
            desc = Descriptor.toArrayComponent(desc, dim);
            return Descriptor.toCtClass(desc, thisClass.getClassPool());
        } else
            throw new RuntimeException(decrypt0(0 & ~0, 3476567351173806006L) + opcode);
    }

    /**
     * Maps a NEWARRAY type code to the matching primitive CtClass; an unknown code throws a
     * RuntimeException whose message ends with that code. Both getComponentType and replace2 rely
     * on it.
     */
    CtClass getPrimitiveType(int atype) {
        switch (atype) {
            case Opcode.T_BOOLEAN:
                return CtClass.booleanType;
            case Opcode.T_CHAR:
                return CtClass.charType;
            case Opcode.T_FLOAT:
                return CtClass.floatType;
            case Opcode.T_DOUBLE:
                return CtClass.doubleType;
            case Opcode.T_BYTE:
                return CtClass.byteType;
            case Opcode.T_SHORT:
                return CtClass.shortType;
            case Opcode.T_INT:
                return CtClass.intType;
            case Opcode.T_LONG:
                return CtClass.longType;
            default:
                throw new RuntimeException(decrypt1(1, 3476567351173806006L) + atype);
        }
    }

    /**
     * Returns the dimension of the array that this expression would
     * create.
     */
    public int getDimension() {
        // NEWARRAY can only build a one-dimensional primitive array.
        if (opcode == Opcode.NEWARRAY)
            return 1;
        else if (opcode == Opcode.ANEWARRAY || opcode == Opcode.MULTIANEWARRAY) {
            // ANEWARRAY names the element type, so one is added: an element entry of "[I" gives
            // int[][], dimension 2. MULTIANEWARRAY names the whole array type, so "[[[I" gives 3
            // as it stands.
            int index = iterator.u16bitAt(currentPos + 1);
            String desc = getConstPool().getClassInfo(index);
            return Descriptor.arrayDimension(desc)
                    + (opcode == Opcode.ANEWARRAY ? 1 : 0);
        } else
            throw new RuntimeException(decrypt2(2 & ~0, 3476567351173806006L) + opcode);
    }

    /**
     * Returns the number of dimensions created by the instruction:
     * the dimension operand of <code>MULTIANEWARRAY</code>, otherwise one.
     */
    public int getCreatedDimensions() {
        // The byte at offset 3 is how many int lengths MULTIANEWARRAY pops; it can be below
        // getDimension, e.g. "[[[I" with operand 2 returns 2 here but 3 from getDimension.
        if (opcode == Opcode.MULTIANEWARRAY)
            return iterator.byteAt(currentPos + 3);
        else
            return 1;
    }

    /**
     * Replaces the array-creation expression.
     *
     * @param statement Java statement.
     */
    @Override
    public void replace(String statement) throws CannotCompileException {
        // CompileError and NotFoundException are wrapped with their cause, while a BadBytecode
        // becomes a CannotCompileException carrying a stored message instead.
        try {
            replace2(statement);
        } catch (CompileError e) {
            throw new CannotCompileException(e);
        } catch (NotFoundException e) {
            throw new CannotCompileException(e);
        } catch (BadBytecode e) {
            throw new CannotCompileException(decrypt3(3, 0x303f3f96146f77cdL ^ 0x7bL));
        }
    }

    /**
     * Builds the replacement code: works out the array type and the number of int operands, sets
     * up $1..$n, $_ and $proceed in a Javac, compiles the statement and swaps it in for the
     * instruction's bytes.
     */
    private void replace2(String statement) throws CompileError,
            NotFoundException, BadBytecode, CannotCompileException {
        thisClass.getClassFile();   // called for its side effect only
        // index ends up as the primitive type code for NEWARRAY and as the constant pool index
        // otherwise, and it is handed to ProceedForArray. dim stays 1 unless the opcode is
        // MULTIANEWARRAY.
        ConstPool constPool = getConstPool();
        int pos = currentPos;
        int index = 0;
        int dim = 1;
        String desc;
        int codeLength;
        // The array descriptor is a stored prefix followed by the primitive descriptor; the
        // instruction is 2 bytes long, opcode plus type code.
        if (opcode == Opcode.NEWARRAY) {    // primitive type
            index = iterator.byteAt(currentPos + 1);
            CtPrimitiveType cpt = (CtPrimitiveType)getPrimitiveType(index);
            desc = decrypt4(4, 0x303f3f96146f77cdL ^ 0x7bL) + cpt.getDescriptor();
            codeLength = 2;
        } else if (opcode == Opcode.ANEWARRAY) {
            // The element name becomes an array type descriptor, built one of two ways depending
            // on whether it starts with a stored prefix; the instruction is 3 bytes long.
            index = iterator.u16bitAt(pos + 1);
            desc = constPool.getClassInfo(index);
            if (desc.startsWith(decrypt5(5, 0x303f3f96146f77cdL ^ 0x7bL)))
                desc = decrypt6(6, 0x303f3f96146f77cdL ^ 0x7bL) + desc;
            else
                desc = decrypt7(7, 0x303f3f96146f77cdL ^ 0x7bL) + desc + decrypt8(8, 0x303f3f96146f77cdL ^ 0x7bL);

            codeLength = 3;
        } else if (opcode == Opcode.MULTIANEWARRAY) {
            // The constant pool entry already names the full array type, and the 4-byte
            // instruction adds the count of popped lengths.
            index = iterator.u16bitAt(currentPos + 1);
            desc = constPool.getClassInfo(index);
            dim = iterator.byteAt(currentPos + 3);
            codeLength = 4;
        } else {
            throw new RuntimeException(decrypt9(9, 0x303f3f96146f77cdL ^ 0x7bL) + opcode);
        }

        // The array type the expression yields; it becomes both the type of $_ and the result of
        // $proceed.
        CtClass retType = Descriptor.toCtClass(desc, thisClass.getClassPool());
        Javac jc = new Javac(thisClass);
        CodeAttribute ca = iterator.get();
        // One int parameter for each length the instruction pops: one for NEWARRAY and ANEWARRAY,
        // the operand count for MULTIANEWARRAY.
        CtClass[] params = new CtClass[dim];
        for(int i = 0; i<dim; ++i)
            params[i] = CtClass.intType;

        // Parameters start at the method's current max locals, so the new slots cannot overlap any
        // local the surrounding code already uses.
        int paramVar = ca.getMaxLocals();
        jc.recordParams(decrypt10(10, 0x303f3f96146f77cdL ^ 0x7bL), params, true, paramVar, withinStatic());
        checkResultValue(retType, statement);
        // recordReturnType gives the local slot that holds $_ and returns its index, which is used
        // below to seed and reload the result.
        int retVar = jc.recordReturnType(retType, true);
        // The handler keeps the original opcode and operands so that $proceed in the statement
        // rebuilds exactly this array creation.
        jc.recordProceed(new ProceedForArray(retType, opcode, index, dim));
        Bytecode bytecode = jc.getBytecode();
        // Emitted before the statement, this moves the int lengths that the original instruction
        // would have popped into the parameter locals.
        storeStack(params, true, paramVar, bytecode);
        jc.recordLocalVariables(ca, pos);
        // $_ starts as null, so the local is assigned even when the statement never sets it, and
        // the code after it can always load it.
        bytecode.addOpcode(Opcode.ACONST_NULL);
        bytecode.addAstore(retVar);

        jc.compileStmnt(statement);
        // Loading $_ leaves one array reference on the stack, just as the replaced instruction
        // did, so the code that follows still sees the stack it expects.
        bytecode.addAload(retVar);
        // Overwrites codeLength bytes at pos (2, 3 or 4 by opcode) with the compiled bytecode.
        replace0(pos, bytecode, codeLength);
    }

    /**
     * Bootstrap for the string call sites: finds the static decrypt(int, long) returning String,
     * adapts it to the requested type and wraps it in a MutableCallSite. Any failure becomes a
     * RuntimeException naming the class, the site name and the type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(NewArray.class, "decrypt", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", NewArray.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException("javassist/expr/NewArray:" + name + ":" + type.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String decrypt(int idx, long key) {
        try {
            // Both XOR constants are folded into the caller's key, so every decryptN call passes a
            // key that yields the same DES key as initStrings.
            long realkey = (key ^ 0x7bL) ^ 0x8cc7a3d0314f1de8L;
            if (decryptedStrings[idx] == null) {
                Cipher cipher;
                SecretKeyFactory skf;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    skf = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    throw new RuntimeException("javassist/expr/NewArray");
                }
                // Splits the 64-bit key into eight bytes, most significant first; e.g.
                // 0x0102030405060708 gives bytes 01, 02 and so on up to 08.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte)(realkey >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte)((realkey << i * 8) >>> 56);
                }
                cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
                // The ciphertext is Base64-decoded, decrypted with CBC and PKCS5 padding, and
                // turned into text with the platform default charset. The result is then cached so
                // later calls skip the cipher.
                decryptedStrings[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])));
            }
            return decryptedStrings[idx];
        } catch (Throwable thrown) {
            // Any failure, padding errors included, leaves through rethrow unchanged and
            // unwrapped, even when checked.
            throw rethrow(thrown);
        }
    }

    /**
     * Eleven slots each, indexed by the first argument of decrypt0 through decrypt10, which pass 0
     * to 10 in order.
     */
    private static String[] decryptedStrings = new String[11];
    private static String[] encryptedStrings = new String[11];
    private static long keyBits;

    static {
        // Runs when the class initializes, so encryptedStrings is filled before any decrypt call
        // can read it.
        initStrings();
    }

    private static void initStrings() {
        try {
            keyBits = 3476567351173806029L;
            long realkey = keyBits ^ 0x8cc7a3d0314f1de8L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory kf = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(realkey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)((realkey << i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, kf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        // Entry i is the Base64 ciphertext that decrypt uses for index i; entries
                        // 0, 2 and 9 hold the same text, as do 4, 5 and 6.
                        encryptedStrings[0] = "6pr2+hoiW6YsmD7DNRRwqQ==";
                        encryptedStrings[1] = "Sfc0gpEtBwcWFuuwdgkPgw==";
                        encryptedStrings[2] = "6pr2+hoiW6YsmD7DNRRwqQ==";
                        encryptedStrings[3] = "AQmRJO2+Cs5om1igmuGZsg==";
                        encryptedStrings[4] = "+eoXPzbCQkI=";
                        encryptedStrings[5] = "+eoXPzbCQkI=";
                        encryptedStrings[6] = "+eoXPzbCQkI=";
                        encryptedStrings[7] = "dbZtsYJ7tKw=";
                        encryptedStrings[8] = "9au6bAy2WAU=";
                        encryptedStrings[9] = "6pr2+hoiW6YsmD7DNRRwqQ==";
                        encryptedStrings[10] = "h1y+9PwpLixzCRfXxIyIyQljOnZ9TYIC";
                        break;
                    case 1:
                        encryptedStrings[0] = "6pr2+hoiW6aMqLgMVZdG6g==";
                        encryptedStrings[1] = "Sfc0gpEtBwdELkVI/uGsdg==";
                        encryptedStrings[2] = "6pr2+hoiW6YXi5Mxulj2Ww==";
                        encryptedStrings[3] = "AQmRJO2+Cs5rFIcZjW3Z0w==";
                        encryptedStrings[4] = "B7nQALmXPHc=";
                        encryptedStrings[5] = "tI6Rmgkz3q8=";
                        encryptedStrings[6] = "9yK0cyDGXZs=";
                        encryptedStrings[7] = "NUO5O/dx2bk=";
                        encryptedStrings[8] = "oUXnVqUJ5Qo=";
                        encryptedStrings[9] = "6pr2+hoiW6YxxiIaFRn+7w==";
                        encryptedStrings[10] = "h1y+9PwpLixzCRfXxIyIyWhKfZb0wqmH";
                        break;
                    case 2:
                        encryptedStrings[0] = "pxz0ukIhTxc=";
                        break;
                    case 4:
                        encryptedStrings[0] = "xvKxZ6WucU0=";
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is to an erased type parameter, so the throwable leaves as is, checked or not;
        // the RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }

    /**
     * $proceed handler for a replaced array creation: it checks the argument count, compiles the
     * arguments, and emits the original opcode with its operands.
     */
    static class ProceedForArray implements ProceedHandler {
        CtClass arrayType;
        int opcode;
        /**
         * For NEWARRAY this is the primitive type code, otherwise a constant pool index. dimension
         * is the number of int arguments required.
         */
        int index;
        int dimension;

        ProceedForArray(CtClass type, int op, int i, int dim) {
            arrayType = type;
            opcode = op;
            index = i;
            dimension = dim;
        }

        @Override
        public void doit(JvstCodeGen gen, Bytecode bytecode, ASTList args)
                throws CompileError {

            // $proceed must take exactly as many ints as the instruction pops, e.g. two for a
            // MULTIANEWARRAY that creates int[3][4]; any other count is a compile error.
            int num = gen.getMethodArgsLength(args);
            if (num != dimension)
                throw new CompileError(decrypt11(0 & ~0, -4703819453018355544L));

            int[] dims = new int[num];
            int[] regs = new int[num];
            String[] cast = new String[num];
            // Compiles each argument and leaves its value on the operand stack in order, where the
            // re-emitted opcode expects its lengths.
            gen.atMethodArgs(args, dims, regs, cast);

            bytecode.addOpcode(opcode);
            // Each opcode has its own operand layout: ANEWARRAY a two-byte index, NEWARRAY a
            // single type byte, MULTIANEWARRAY the index plus a dimension byte.
            if (opcode == Opcode.ANEWARRAY)
                bytecode.addIndex(index);
            else if (opcode == Opcode.NEWARRAY)
                bytecode.add(index);
            else {
                bytecode.addIndex(index);
                bytecode.add(dimension);
                // MULTIANEWARRAY pops dimension ints and pushes one reference, so with three
                // dimensions the stack shrinks by two. The other opcodes pop one and push one, so
                // they need no change.
                bytecode.growStack(1 - dimension);
            }

            // Makes the $proceed expression typed as the array, for both code generation and the
            // type check below.
            gen.setType(arrayType);
        }

        @Override
        public void setReturnType(JvstTypeChecker c, ASTList args)
                throws CompileError {

            c.setType(arrayType);
        }

        /**
         * Same as the outer bootstrap, but it resolves this nested class's own decrypt.
         */
        private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
            try {
                return new MutableCallSite(lookup.findStatic(ProceedForArray.class, "decrypt", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", ProceedForArray.class.getClassLoader())).asType(type));
            } catch (Exception e) {
                throw new RuntimeException("javassist/expr/NewArray$ProceedForArray:" + name + ":" + type.toString(), e);
            }
        }

        // Decrypts the string at the given index once and caches it.
        private static String decrypt(int idx, long key) {
            try {
                // The constants here differ from the outer class's, so this decrypt works only
                // with keys from decrypt11.
                long realkey = (key ^ 0x71L) ^ 0x673260f389a11fdeL;
                if (decryptedStrings[idx] == null) {
                    Cipher cipher;
                    SecretKeyFactory skf;
                    try {
                        cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        skf = SecretKeyFactory.getInstance("DES");
                    } catch (Exception e) {
                        throw new RuntimeException("javassist/expr/NewArray$ProceedForArray");
                    }
                    byte[] keyBytes = new byte[8];
                    keyBytes[0] = (byte)(realkey >>> 56);
                    for (int i = 1; i < 8; i++) {
                        keyBytes[i] = (byte)((realkey << i * 8) >>> 56);
                    }
                    cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
                    decryptedStrings[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])));
                }
                return decryptedStrings[idx];
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }

        /**
         * A single slot each, used by decrypt11 with index 0.
         */
        private static String[] decryptedStrings = new String[1];
        private static String[] encryptedStrings = new String[1];
        private static long keyBits;

        static {
            initStrings();
        }

        private static void initStrings() {
            try {
                keyBits = -4703819453018355495L;
                long realkey = keyBits ^ 0x673260f389a11fdeL;
                Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                SecretKeyFactory kf = SecretKeyFactory.getInstance("DES");
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte)(realkey >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte)((realkey << i * 8) >>> 56);
                }
                cipher.init(Cipher.DECRYPT_MODE, kf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
                for (int i = 0; i < 1; i++) {
                    switch (i) {
                        case 0:
                            // The only ciphertext that decrypt reads for this class; it holds the
                            // argument-count error message text.
                            encryptedStrings[0] = "Hq/EN1FF/50IDWkBWkOB/X7l6H/UoaUJdrAWoQzLUGjq7P7Xi71z+/p7A54sb3hC";
                            break;
                        case 1:
                            encryptedStrings[0] = "Hq/EN1FF/50IDWkBWkOB/X7l6H/UoaUJdrAWoQzLUGjq7P7Xi71z+0wDcEwP9z6w";
                            break;
                        case 2:
                            encryptedStrings[0] = "Rt4rwW8m7XY=";
                            break;
                        case 4:
                            encryptedStrings[0] = "JR2XdKbf6KM=";
                            break;
                        default:
                            break;
                    }
                }
            } catch (Throwable thrown) {
                // Lets any failure in static initialization propagate unwrapped, which makes
                // loading this nested class fail.
                throw rethrow(thrown);
            }
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

        /**
         * Uses slot 12 of the shared Linkage table. The first call links a call site through
         * bootstrapHandle and keeps any LinkageError so that later calls throw that same error.
         */
        private static String decrypt11(int idx, long key) {
            Linkage cell = Linkage.cells.get(12);
            if (cell == null) {
                try {
                    cell = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1413354540", decryptType()), null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(12, null, error);
                }
            }

            try {
                // invokeExact needs the exact (int, long) String type, which Linkage.site checked
                // against decryptType when it linked the site.
                return (String)((CallSite)cell.get()).getTarget().invokeExact(idx, key);
            } catch (Throwable thrown) {
                throw Linkage.pass(thrown);
            }
        }

        /**
         * Slot 13 caches the handle of the nested bootstrap; a reflective lookup failure is turned
         * into the matching LinkageError before it is kept.
         */
        private static MethodHandle bootstrapHandle() {
            Linkage cell = Linkage.cells.get(13);
            if (cell == null) {
                try {
                    cell = Linkage.keep(13, MethodHandles.lookup().findStatic(ProceedForArray.class, "bootstrap", bootstrapType()), null);
                } catch (ReflectiveOperationException error) {
                    cell = Linkage.keep(13, null, Linkage.failure(error));
                } catch (LinkageError error) {
                    cell = Linkage.keep(13, null, error);
                }
            }

            return (MethodHandle)cell.get();
        }

        private static MethodType bootstrapType() {
            Class[] types = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
            return MethodType.methodType(Object.class, types);
        }

        private static MethodType decryptType() {
            Class[] types = new Class[]{Integer.TYPE, Long.TYPE};
            return MethodType.methodType(String.class, types);
        }
    }

    /**
     * Links slot 0 on first use with the site name given here, then calls the site's target; any
     * throwable from the target passes through unwrapped.
     */
    private static String decrypt0(int idx, long key) {
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
            try {
                cell = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1587105881", decryptType()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(0, null, error);
            }
        }

        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the outer bootstrap handle and is shared by every outer decryptN. A failed
     * lookup is kept, so each later call throws the same error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage.keep(1, MethodHandles.lookup().findStatic(NewArray.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cell = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                cell = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle)cell.get();
    }

    /**
     * Matches the bootstrap signature (Lookup, String, MethodType) returning Object, which
     * findStatic needs in order to resolve it.
     */
    private static MethodType bootstrapType() {
        Class[] types = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    /**
     * The (int, long) String type that each call site is linked to and that invokeExact calls
     * with.
     */
    private static MethodType decryptType() {
        Class[] types = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, types);
    }

    /**
     * Same linking pattern as decrypt0, using slot 2.
     */
    private static String decrypt1(int idx, long key) {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
            try {
                cell = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1459527545", decryptType()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(2, null, error);
            }
        }

        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using slot 3.
     */
    private static String decrypt2(int idx, long key) {
        Linkage cell = Linkage.cells.get(3);
        if (cell == null) {
            try {
                cell = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-755185776", decryptType()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(3, null, error);
            }
        }

        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using slot 4; it is used for the BadBytecode message in replace.
     */
    private static String decrypt3(int idx, long key) {
        Linkage cell = Linkage.cells.get(4);
        if (cell == null) {
            try {
                cell = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-537373296", decryptType()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(4, null, error);
            }
        }

        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using slot 5.
     */
    private static String decrypt4(int idx, long key) {
        Linkage cell = Linkage.cells.get(5);
        if (cell == null) {
            try {
                cell = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1550919915", decryptType()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(5, null, error);
            }
        }

        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using slot 6.
     */
    private static String decrypt5(int idx, long key) {
        Linkage cell = Linkage.cells.get(6);
        if (cell == null) {
            try {
                cell = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-438584333", decryptType()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(6, null, error);
            }
        }

        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using slot 7.
     */
    private static String decrypt6(int idx, long key) {
        Linkage cell = Linkage.cells.get(7);
        if (cell == null) {
            try {
                cell = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1547806769", decryptType()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(7, null, error);
            }
        }

        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using slot 8.
     */
    private static String decrypt7(int idx, long key) {
        Linkage cell = Linkage.cells.get(8);
        if (cell == null) {
            try {
                cell = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "2049661116", decryptType()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(8, null, error);
            }
        }

        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using slot 9.
     */
    private static String decrypt8(int idx, long key) {
        Linkage cell = Linkage.cells.get(9);
        if (cell == null) {
            try {
                cell = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "483815951", decryptType()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(9, null, error);
            }
        }

        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using slot 10.
     */
    private static String decrypt9(int idx, long key) {
        Linkage cell = Linkage.cells.get(10);
        if (cell == null) {
            try {
                cell = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1440575749", decryptType()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(10, null, error);
            }
        }

        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using slot 11; it gives the name recorded for the $proceed target.
     */
    private static String decrypt10(int idx, long key) {
        Linkage cell = Linkage.cells.get(11);
        if (cell == null) {
            try {
                cell = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1402730246", decryptType()), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(11, null, error);
            }
        }

        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, one cell per site; a linkage failure is kept and rethrown.
    private static final class Linkage {
        /**
         * Fourteen slots: 0 and 2 to 11 for the outer decryptN sites, 1 for the outer bootstrap
         * handle, and 12 and 13 for the nested class.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores a cell only into an empty slot, so when threads race the first
            // stored cell wins and every caller gets that one back.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A failed cell throws the same LinkageError instance on every call, so a link
                // that failed once is never retried.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are lookup, site name and requested type; the result must be a
                // CallSite whose target type equals that requested type.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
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

        /**
         * Turns a reflective lookup failure into the matching LinkageError. NoSuchMethodException
         * becomes NoSuchMethodError with the same message, and a type not listed falls back to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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
            // The cause is the original exception's own cause when it has one, otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
