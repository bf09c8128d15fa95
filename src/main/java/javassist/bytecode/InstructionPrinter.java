/*
 * Renders the bytecode of a method as text, one line per instruction. print walks the code
 * attribute with a CodeIterator and writes, for each instruction, its offset, a separator and the
 * text from instructionString. instructionString takes the mnemonic from the opcodes table and
 * appends operands read from the bytes after the opcode, resolving constant-pool indices through
 * ConstPool. Every fixed piece of output or error text comes from a linkedText method, which
 * lazily binds a CallSite whose target is decrypt; decrypt DES-decrypts a Base64 entry of encoded
 * and caches the plaintext by id. Linkage keeps those sites and the bootstrap handle in an atomic
 * array so each is resolved once, and the static initializer must fill encoded before any text is
 * requested.
 */
package javassist.bytecode;

import java.io.PrintStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.CtMethod;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * A simple utility for printing bytecode instructions.
 */
public class InstructionPrinter implements Opcode {
    /**
     * Mnemonic table indexed by opcode value, assigned from Mnemonic.OPCODE in the static
     * initializer after initEncoded has run. instructionString reads it for the name of every
     * instruction it prints, and wide reads it for the widened opcode.
     */
    private static final String[] opcodes;
    /**
     * Destination of the instance print method. It is fixed at construction and receives one
     * println per instruction.
     */
    private final PrintStream stream;

    /**
     * Constructs an instruction printer.
     */
    public InstructionPrinter(PrintStream out) {
        stream = out;
    }

    /**
     * Prints all the instructions contained in a {@link CtMethod}
     * object.  The printed instructions are written to the given
     * stream.
     *
     * @param method	a method.
     */
    public static void print(CtMethod method, PrintStream out) {
        // Builds a one-use printer bound to out, so callers need no shared instance to print to
        // different streams.
        new InstructionPrinter(out).print(method);
    }

    /**
     * Prints all the instructions contained in a {@link CtMethod}
     * object.  The printed instructions are written to the stream
     * given to the constructor.
     */
    public void print(CtMethod method) {
        MethodInfo minfo = method.getMethodInfo2();
        ConstPool pool = minfo.getConstPool();
        // The code attribute holds the instruction bytes, and its iterator decodes instruction
        // boundaries; the pool taken from the same MethodInfo resolves the indices that operands
        // refer to.
        CodeAttribute code = minfo.getCodeAttribute();
        // A method without a code attribute, such as an abstract or native one, prints nothing and
        // returns normally.
        if (code == null)
            return;

        // The iterator yields the start offset of each instruction in order, and next steps past
        // the operands. Each pos therefore points at an opcode byte, which instructionString
        // relies on.
        CodeIterator it = code.iterator();
        while (it.hasNext()) {
            int pos;
            try {
                pos = it.next();
            } catch (BadBytecode e) {
                // BadBytecode is checked, so it is wrapped. A malformed instruction stops printing
                // partway, and the lines printed before it stay written to the stream.
                throw new RuntimeException(e);
            }
            // Each output line is the offset, the text for id 0, then the instruction text. For
            // example, an ALOAD of slot 1 at offset 5 prints 5, that text, then the mnemonic, a
            // separator and 1.
            stream.println(pos + linkedText0(0,0xee8757ab167bb848L
                    ^ 0x67L)
                            + instructionString(it, pos, pool));
        }
    }

    /**
     * Returns a string representation of an instruction.
     *
     * @param it	an iterator for scanning the code attribute
     * @param pos	the position of an instruction.
     * @param pool	the constant pool for the code.
     */
    public static String instructionString(CodeIterator it, int pos, ConstPool pool) {
        // The opcode byte at pos selects both the mnemonic and how many operand bytes follow it
        // and how they are read.
        int opcode = it.byteAt(pos);
        // A negative opcode or one above the table length raises IllegalArgumentException. The
        // opcode and the position are placed after the texts for ids 1 and 2.
        if (opcode > opcodes.length || opcode < 0)
            throw new IllegalArgumentException(
                    linkedText20(1,-1258941178498533329L)+ opcode + linkedText21(2
                            & ~0,-1258941178498533329L)+ pos);

        String opstring = opcodes[opcode];
        // Each case reads operands in the JVM encoding for that opcode. Operand bytes start at pos
        // + 1, and offsets are relative to pos.
        switch (opcode) {
            case ILOAD :
            case LLOAD :
            case FLOAD :
            case DLOAD :
            case ALOAD :
            case ISTORE :
            case LSTORE :
            case FSTORE :
            case DSTORE :
            case ASTORE :
                // Local-variable loads and stores carry a one-byte unsigned slot index at pos + 1,
                // so slots 0 to 255 print directly after the separator for id 7.
                return opstring + linkedText5(7 & ~0,-1258941178498533329L)+ it.byteAt(pos + 1);
            case RET :
                // RET also names its local-variable slot with one unsigned byte; its separator is
                // the text for id 12.
                return opstring + linkedText10(12,-1258941178498533329L)+ it.byteAt(pos + 1);
            case LDC :
                // LDC has a one-byte constant-pool index and so reaches only entries up to 255.
                // ldc formats the referenced constant according to its tag.
                return opstring + linkedText3(5 & ~0,-1258941178498533329L)+ ldc(pool, it.byteAt(pos + 1));
            case LDC_W :
            case LDC2_W :
                // LDC_W and LDC2_W widen the pool index to an unsigned 16-bit value at pos + 1.
                // LDC2_W is the form used for long and double constants.
                return opstring + linkedText4(6,0xee8757ab167bb848L
                        ^ 0x67L)
                                + ldc(pool, it.u16bitAt(pos + 1));
            case BIPUSH :
                // BIPUSH reads a signed byte, so negative constants print with a minus sign.
                return opstring + linkedText1(3,0xee8757ab167bb848L ^ 0x67L)
                        + it.signedByteAt(pos + 1);
            case SIPUSH :
                // SIPUSH carries a signed 16-bit immediate, so the operand bytes 0xFF 0xFF print
                // as -1.
                return opstring + linkedText2(4,0xee8757ab167bb848L
                        ^ 0x67L)
                                + it.s16bitAt(pos + 1);
            case IFEQ :
            case IFGE :
            case IFGT :
            case IFLE :
            case IFLT :
            case IFNE :
            case IFNONNULL :
            case IFNULL :
            case IF_ACMPEQ :
            case IF_ACMPNE :
            case IF_ICMPEQ :
            case IF_ICMPNE :
            case IF_ICMPGE :
            case IF_ICMPGT :
            case IF_ICMPLE :
            case IF_ICMPLT :
                // Conditional branches store a signed 16-bit offset relative to the branch's own
                // position, and the printed value is the absolute target. For example, pos 20 with
                // offset -8 prints 12.
                return opstring + linkedText8(8 & ~0,-1258941178498533329L)+ (it.s16bitAt(pos + 1) + pos);
            case GOTO :
            case JSR :
                // GOTO and JSR use the same relative 16-bit encoding as the conditional branches,
                // with the separator for id 11.
                return opstring + linkedText9(11,-1258941178498533329L)+ (it.s16bitAt(pos + 1) + pos);
            case GOTO_W :
            case JSR_W :
                // The wide jumps take a signed 32-bit offset at pos + 1, which is likewise added
                // to pos to give the absolute target. Reading opcodes[opcode] here yields the same
                // string as opstring.
                return opcodes[opcode] + linkedText19(21,0xee8757ab167bb848L
                        ^ 0x67L)
                                + (it.s32bitAt(pos + 1) + pos);
            case TABLESWITCH :
                // Both switch forms have variable length and alignment padding, so their helpers
                // build the whole text, and opstring is not used for them.
                return tableSwitch(it, pos);
            case LOOKUPSWITCH :
                return lookupSwitch(it, pos);
            case IINC :
                // IINC has an unsigned slot byte at pos + 1 and a signed increment byte at pos +
                // 2. Slot 3 with increment byte 0xFF prints 3, a separator, then -1.
                return opstring + linkedText6(9,0xee8757ab167bb848L ^ 0x67L)+ it.byteAt(pos + 1) + linkedText7(10,0xee8757ab167bb848L
                        ^ 0x67L)
                                + it.signedByteAt(pos + 2);
            case PUTSTATIC :
            case GETSTATIC :
            case PUTFIELD :
            case GETFIELD :
                // Field instructions carry a 16-bit index of a field reference. fieldInfo expands
                // that index into the owning class, the field name and the descriptor.
                return opstring + linkedText11(13,0xee8757ab167bb848L
                        ^ 0x67L)
                                + fieldInfo(pool, it.u16bitAt(pos + 1));
            case INVOKEVIRTUAL :
            case INVOKESPECIAL :
            case INVOKESTATIC :
                // Virtual, special and static calls index a method reference. INVOKEINTERFACE is
                // handled separately because its entry is read through the interface-method
                // accessors.
                return opstring + linkedText12(14,0xee8757ab167bb848L
                        ^ 0x67L)
                                + methodInfo(pool, it.u16bitAt(pos + 1));
            case INVOKEINTERFACE :
                return opstring + linkedText13(0xf & ~0,-1258941178498533329L)+ interfaceMethodInfo(pool, it.u16bitAt(pos + 1));
            case INVOKEDYNAMIC :
                // INVOKEDYNAMIC prints only the raw 16-bit pool index, without looking the entry
                // up.
                return opstring + linkedText14(0x10 & ~0,-1258941178498533329L)+ it.u16bitAt(pos + 1);
            case NEW :
                // NEW indexes a class entry, which classInfo formats as the index followed by the
                // class name.
                return opstring + linkedText15(0x11 & ~0,-1258941178498533329L)+ classInfo(pool, it.u16bitAt(pos + 1));
            case NEWARRAY :
                // NEWARRAY has no pool index; its single operand byte is an array-type code that
                // arrayInfo turns into text.
                return opstring + linkedText16(18,0xee8757ab167bb848L
                        ^ 0x67L)
                                + arrayInfo(it.byteAt(pos + 1));
            case ANEWARRAY :
            case CHECKCAST :
                // ANEWARRAY and CHECKCAST index a class entry in the same way as NEW, but with the
                // separator for id 19.
                return opstring + linkedText17(19,0xee8757ab167bb848L ^ 0x67L)
                        + classInfo(pool, it.u16bitAt(pos + 1));
            case MULTIANEWARRAY :
                // For MULTIANEWARRAY only the class index at pos + 1 is printed; the dimension
                // byte at pos + 3 is not shown.
                return opstring + linkedText18(20,0xee8757ab167bb848L ^ 0x67L)
                        + classInfo(pool, it.u16bitAt(pos + 1));
            case WIDE :
                // WIDE modifies the instruction that follows it, so its text depends on the next
                // opcode byte and is built by wide.
                return wide(it, pos);
            default :
                // Opcodes without a case here print only their mnemonic, whatever operand bytes
                // follow them.
                return opstring;
        }
    }

    /**
     * Formats a WIDE prefix. The byte at pos + 1 is the widened opcode, and the unsigned 16-bit
     * value at pos + 2 is its local-variable index, so WIDE ILOAD with index 300 prints ILOAD's
     * mnemonic, a separator and 300.
     */
    private static String wide(CodeIterator it, int pos) {
        int op = it.byteAt(pos + 1);
        int var = it.u16bitAt(pos + 2);
        switch (op) {
            case ILOAD :
            case LLOAD :
            case FLOAD :
            case DLOAD :
            case ALOAD :
            case ISTORE :
            case LSTORE :
            case FSTORE :
            case DSTORE :
            case ASTORE :
            case IINC :
            case RET :
                // The widened instruction's mnemonic is printed instead of that of WIDE, and its
                // index is joined by the text for id 22.
                return opcodes[op] + linkedText22(22,-1258941178498533329L)+ var;
            default :
                // Any other opcode after WIDE has no wide form, and a RuntimeException is thrown
                // with the text for id 23 as its message.
                throw new RuntimeException(linkedText23(23,0xee8757ab167bb848L
                        ^ 0x67L));
        }
    }

    /**
     * Maps the NEWARRAY type code to a fixed string. Each case takes a different id from 24 to 31
     * in the order the cases are listed, not in code order: T_FLOAT uses 30 and T_BYTE uses 26.
     */
    private static String arrayInfo(int n) {
        switch (n) {
            case T_BOOLEAN :
                return linkedText24(24,-1258941178498533329L);
            case T_CHAR :
                return linkedText25(25,0xee8757ab167bb848L ^ 0x67L);
            case T_FLOAT :
                return linkedText26(0x1e & ~0,-1258941178498533329L);
            case T_DOUBLE :
                return linkedText27(31,0xee8757ab167bb848L ^ 0x67L);
            case T_BYTE :
                return linkedText28(0x1a & ~0,-1258941178498533329L);
            case T_SHORT :
                return linkedText29(0x1b & ~0,-1258941178498533329L);
            case T_INT :
                return linkedText30(0x1c & ~0,-1258941178498533329L);
            case T_LONG :
                return linkedText31(29,0xee8757ab167bb848L ^ 0x67L);
            default :
                // A code outside the eight primitive array types raises a RuntimeException with
                // the text for id 32.
                throw new RuntimeException(linkedText32(0x20 & ~0,-1258941178498533329L));
        }
    }

    /**
     * Formats a class entry as the text for id 33, the pool index, the text for id 34, then the
     * class name from getClassInfo. ldc reuses it for class constants.
     */
    private static String classInfo(ConstPool pool, int index) {
        return linkedText33(33,0xee8757ab167bb848L ^ 0x67L)
                + index + linkedText34(0x22 & ~0,-1258941178498533329L)+ pool.getClassInfo(index);
    }

    private static String interfaceMethodInfo(ConstPool pool, int index) {
        // Builds the interface-method text around the index and three lookups on the same entry:
        // owning class, method name and descriptor. Fixed pieces come from ids 35 to 39, and the
        // last one closes the text.
        return linkedText35(35,-1258941178498533329L)+ index + linkedText36(36,-1258941178498533329L)+ pool.getInterfaceMethodrefClassName(index)
                + linkedText37(37,0xee8757ab167bb848L ^ 0x67L)+ pool.getInterfaceMethodrefName(index)
                + linkedText38(0x26 & ~0,-1258941178498533329L)+ pool.getInterfaceMethodrefType(index)
                + linkedText39(39,0xee8757ab167bb848L ^ 0x67L);
    }

    private static String methodInfo(ConstPool pool, int index) {
        // Formats a method reference in the same shape as interfaceMethodInfo, but with the
        // Methodref accessors. Its fixed pieces are ids 40 to 44, placed around the index, class,
        // name and descriptor.
        return linkedText40(40,-1258941178498533329L)+ index + linkedText41(41,0xee8757ab167bb848L ^ 0x67L)
                + pool.getMethodrefClassName(index)
                + linkedText42(0x2a & ~0,-1258941178498533329L)+ pool.getMethodrefName(index) + linkedText43(43,-1258941178498533329L)+ pool.getMethodrefType(index) + linkedText44(44,0xee8757ab167bb848L ^ 0x67L);
    }

    private static String fieldInfo(ConstPool pool, int index) {
        // Formats a field reference with the same shape, using the Fieldref accessors and the
        // fixed pieces for ids 45 to 49.
        return linkedText45(0x2d & ~0,-1258941178498533329L)+ index + linkedText46(46,-1258941178498533329L)+ pool.getFieldrefClassName(index)
                + linkedText47(47,-1258941178498533329L)+ pool.getFieldrefName(index) + linkedText48(0x30 & ~0,-1258941178498533329L)+ pool.getFieldrefType(index) + linkedText49(49,0xee8757ab167bb848L ^ 0x67L);
    }

    /**
     * Formats a LOOKUPSWITCH. After padding to a 4-byte boundary come the default offset, the pair
     * count, then that many 8-byte key/offset pairs. Every offset is relative to pos and is
     * printed as an absolute target.
     */
    private static String lookupSwitch(CodeIterator it, int pos) {
        StringBuffer buf
                = new StringBuffer(linkedText50(0x32 & ~0,-1258941178498533329L));
        // This is the first 4-byte-aligned offset after the opcode. pos 5 gives (5 & ~3) + 4 = 8,
        // skipping padding bytes 6 and 7; pos 4 also gives 8, skipping three bytes.
        int index = (pos & ~3) + 4;
        // default
        buf.append(linkedText52(51,-1258941178498533329L)).append(pos + it.s32bitAt(index)).append(linkedText51(52,-1258941178498533329L));
        index += 4;

        // The pair count is read as a signed 32-bit value, and each pair occupies 8 bytes after
        // it.
        int npairs = it.s32bitAt(index);
        index += 4;
        // end is the byte after the last pair. For example, two pairs starting at index 16 give
        // end = 32, so the loop reads keys at 16 and 24.
        int end = npairs * 8 + index;
        for (; index < end; index += 8) {
            int match = it.s32bitAt(index);
            // Like the default, each target is relative to pos. A stored offset of 40 at pos 5
            // prints 45.
            int target = it.s32bitAt(index + 4) + pos;
            buf.append(linkedText55(0x35 & ~0,-1258941178498533329L)).append(match).append(linkedText54(54,-1258941178498533329L)).append(target)
                    .append(linkedText53(55,0xee8757ab167bb848L ^ 0x67L));
        }

        // Overwrites the last character of the buffer with a closing brace, which replaces the
        // final character of the piece appended last. With no pairs, that piece is the text after
        // the default.
        buf.setCharAt(buf.length() - 1, '}');
        return buf.toString();
    }

    /**
     * Formats a TABLESWITCH. After the same alignment padding come default, low and high, then one
     * 4-byte offset for each key from low to high inclusive.
     */
    private static String tableSwitch(CodeIterator it, int pos) {
        StringBuffer buf
                = new StringBuffer(linkedText56(56,-1258941178498533329L));
        // Same alignment as lookupSwitch: the operands start at the first multiple of 4 after pos,
        // e.g. pos 13 gives 16.
        int index = (pos & ~3) + 4;
        // default
        buf.append(linkedText58(57,0xee8757ab167bb848L ^ 0x67L)).append(pos + it.s32bitAt(index)).append(linkedText57(58,0xee8757ab167bb848L ^ 0x67L));
        index += 4;

        int low = it.s32bitAt(index);
        index += 4;
        int high = it.s32bitAt(index);
        index += 4;

        // The entry count is high - low + 1. For example, low 3 and high 5 give three entries and
        // end = index + 12.
        int end = (high - low + 1) * 4 + index;
        // i walks the keys in step with index, so for that example the printed keys are 3, 4 and
        // 5, each followed by its absolute target.
        for (int i = low; index < end; i++) {
            int target = it.s32bitAt(index) + pos;
            buf.append(linkedText61(59,0xee8757ab167bb848L ^ 0x67L)).append(i).append(linkedText60(60,0xee8757ab167bb848L ^ 0x67L)).append(target)
                    .append(linkedText59(61,0xee8757ab167bb848L ^ 0x67L));
            index += 4;
        }

        // Closing brace placement as in lookupSwitch: the final character of the last entry's
        // trailing text is replaced.
        buf.setCharAt(buf.length() - 1, '}');
        return buf.toString();
    }

    /**
     * Chooses the format from the tag of the pool entry. Strings, integers, floats, longs and
     * doubles print prefix text, the index and the value. Class entries reuse classInfo, and every
     * other tag fails.
     */
    private static String ldc(ConstPool pool, int index) {
        int tag = pool.getTag(index);
        switch (tag) {
            case ConstPool.CONST_String :
                // String constants use three fixed pieces, ids 62 to 64, the last of them after
                // the string value.
                return linkedText70(62,-1258941178498533329L)+ index + linkedText71(63,0xee8757ab167bb848L ^ 0x67L)+ pool.getStringInfo(index) + linkedText72(64,-1258941178498533329L);
            case ConstPool.CONST_Integer :
                // Integer, float, long and double entries each pair two ids (65 and 66, 67 and 68,
                // 69 and 70, 71 and 72) around the index before the value.
                return linkedText62(65,0xee8757ab167bb848L ^ 0x67L)+ index + linkedText63(66,0xee8757ab167bb848L ^ 0x67L)+ pool.getIntegerInfo(index);
            case ConstPool.CONST_Float :
                return linkedText64(67,0xee8757ab167bb848L ^ 0x67L)+ index + linkedText65(0x44 & ~0,-1258941178498533329L)+ pool.getFloatInfo(index);
            case ConstPool.CONST_Class :
                return classInfo(pool, index);
            case ConstPool.CONST_Long :
                return linkedText66(69,0xee8757ab167bb848L ^ 0x67L)+ index + linkedText67(70,0xee8757ab167bb848L ^ 0x67L)+ pool.getLongInfo(index);
            case ConstPool.CONST_Double :
                return linkedText68(71,0xee8757ab167bb848L ^ 0x67L)+ index + linkedText69(72,0xee8757ab167bb848L ^ 0x67L)+ pool.getDoubleInfo(index);
            default :
                // Any other tag raises a RuntimeException whose message ends with the numeric tag.
                throw new RuntimeException(linkedText73(0x49 & ~0,-1258941178498533329L)+ tag);
        }
    }

    /**
     * encoded holds the Base64 ciphertext for each text id, and decoded caches the matching
     * plaintext; both have 74 slots, for ids 0 to 73. The fields are declared above the static
     * block, so they are allocated before initEncoded writes to encoded.
     */
    private static String encoded[] = new String[74], decoded[] = new String[74];
    /**
     * Written by initEncoded and combined there with a constant to form the DES key.
     */
    private static long keySeed;
    static {
        // Runs first because decrypt reads encoded[num] on first use. opcodes is assigned
        // immediately afterwards, before any instruction can be printed.
        initEncoded();
        opcodes = Mnemonic.OPCODE;
    }

    /**
     * Bootstrap for every text call site. The name argument appears only in the failure message.
     * Each site gets a MutableCallSite whose target is decrypt adapted to the requested type,
     * which the linkedText methods request as (int, long) String.
     */
    private static Object bootstrap(MethodHandles.Lookup lkp, String name,
                                      MethodType type) {
        try {
            return new MutableCallSite(lkp.findStatic(InstructionPrinter.class, "decrypt",
                            MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;",InstructionPrinter.class.getClassLoader()))
                    .asType(type));
        } catch (Exception ex) {
            // A failed lookup or adaptation is wrapped with the class, the site name and the type,
            // so the failing site can be identified.
            throw new RuntimeException(
                    "javassist/bytecode/InstructionPrinter:" + name + ":" + type.toString(), ex);
        }
    }

    /**
     * Returns the plaintext for id num. On first use it derives an eight-byte DES key from seed,
     * Base64-decodes encoded[num], decrypts it in CBC mode with PKCS5 padding and stores the
     * result in decoded[num]. Later calls return the cached string without using seed.
     */
    private static String decrypt(int num, long seed) {
        try {
            // The key is seed ^ 0x67 ^ the constant. When seed ^ 0x67 equals keySeed, this is the
            // same key that initEncoded derives.
            long key = seed ^ 0x67 ^ 0x11f1a5f203715350L;
            // decrypt once and cache the result
            if (decoded[num] == null) {
                Cipher d;
                SecretKeyFactory desFactory;
                try {
                    d = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    desFactory = SecretKeyFactory.getInstance("DES");
                } catch (Exception ex) {
                    // The cause of the failed algorithm lookup is not attached; the message
                    // carries only the class path.
                    throw new RuntimeException("javassist/bytecode/InstructionPrinter");
                }
                // Splits key into big-endian bytes: byte 0 is the top eight bits.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (key >>> 56);
                // Byte j is (key << 8j) >>> 56, so the key 0x0102030405060708 yields the bytes 01,
                // 02, and so on up to 08.
                for (int j = 1; j < 8; j++)
                    keyBytes[j] = (byte) ((key << j * 8) >>> 56);
                // The IV comes from a fresh eight-byte array, matching the one initEncoded uses.
                d.init(Cipher.DECRYPT_MODE, desFactory.generateSecret(new DESKeySpec(keyBytes)),
                        new IvParameterSpec(new byte[8]));
                // The String constructor without a charset uses the platform default to turn the
                // decrypted bytes into text.
                decoded[num] = new String(d.doFinal(Base64.getDecoder().decode(encoded[num])));
            }
            return decoded[num];
        } catch (Throwable ex) {
            // Any failure, including a wrong key or bad padding, propagates unchanged through
            // rethrow, even when it is a checked exception.
            throw rethrow(ex);
        }
    }

    /**
     * Sets keySeed and fills encoded with the ciphertext for ids 0 to 73. It also obtains the DES
     * cipher and key factory, so a platform without DES fails while the class is being
     * initialized.
     */
    private static void initEncoded() {
        try {
            keySeed = -1258941178498533304L;
            // This is the same derivation decrypt applies, there using seed ^ 0x67 in place of
            // keySeed.
            long key = keySeed ^ 0x11f1a5f203715350L;
            Cipher d = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory desFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int j = 1; j < 8; j++)
                keyBytes[j] = (byte) ((key << j * 8) >>> 56);
            d.init(Cipher.DECRYPT_MODE, desFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // only the first table is loaded
            for (int i = 0, n = 1; i < n; i++)
                switch (i) {
                    case 0:
                        // The position in encoded is the id that a linkedText call passes to
                        // decrypt. Entries that repeat the same ciphertext decrypt to the same
                        // text under the same key and IV.
                        encoded[0] = "WW6wzA0vKXE=";
                        encoded[1] = "vEk8saagsDB2crANimTBag5E0OJANxDHBxo/rDo35r0=";
                        encoded[2] = "tbJu1e9+CNw=";
                        encoded[3] = "bZWDuiPYp8A=";
                        encoded[4] = "bZWDuiPYp8A=";
                        encoded[5] = "bZWDuiPYp8A=";
                        encoded[6] = "bZWDuiPYp8A=";
                        encoded[7] = "bZWDuiPYp8A=";
                        encoded[8] = "bZWDuiPYp8A=";
                        encoded[9] = "bZWDuiPYp8A=";
                        encoded[10] = "8NKrwCF3vGE=";
                        encoded[11] = "bZWDuiPYp8A=";
                        encoded[12] = "bZWDuiPYp8A=";
                        encoded[13] = "bZWDuiPYp8A=";
                        encoded[14] = "bZWDuiPYp8A=";
                        encoded[15] = "bZWDuiPYp8A=";
                        encoded[16] = "bZWDuiPYp8A=";
                        encoded[17] = "bZWDuiPYp8A=";
                        encoded[18] = "bZWDuiPYp8A=";
                        encoded[19] = "bZWDuiPYp8A=";
                        encoded[20] = "bZWDuiPYp8A=";
                        encoded[21] = "bZWDuiPYp8A=";
                        encoded[22] = "bZWDuiPYp8A=";
                        encoded[23] = "vEk8saagsDC0l6zs0EYlKDsP1qV8ACJW";
                        encoded[24] = "eswILAIswdg=";
                        encoded[25] = "ag67O+O5J3s=";
                        encoded[26] = "4gGPD6zapew=";
                        encoded[27] = "hmHHbhHbu4I=";
                        encoded[28] = "2Dgn4aRuRdo=";
                        encoded[29] = "MiyrmZP9CZA=";
                        encoded[30] = "7QUo9HThvSI=";
                        encoded[31] = "3x48q3SjDKM=";
                        encoded[32] = "vEk8saagsDDM/cDZrigQibAh3M+q4MVx";
                        encoded[33] = "6nxrNJuaxbU=";
                        encoded[34] = "55w3tCWIIfaruJLy2Yif0w==";
                        encoded[35] = "6nxrNJuaxbU=";
                        encoded[36] = "vyw/ZLjJ69EXCArtuLSU5Q==";
                        encoded[37] = "L+s3k8xnczk=";
                        encoded[38] = "1hZo2bHUbcg=";
                        encoded[39] = "LAOmgZKjtgU=";
                        encoded[40] = "6nxrNJuaxbU=";
                        encoded[41] = "vyw/ZLjJ69EXCArtuLSU5Q==";
                        encoded[42] = "L+s3k8xnczk=";
                        encoded[43] = "1hZo2bHUbcg=";
                        encoded[44] = "LAOmgZKjtgU=";
                        encoded[45] = "6nxrNJuaxbU=";
                        encoded[46] = "47sDL5cxSxsf2hDV/C8F6g==";
                        encoded[47] = "L+s3k8xnczk=";
                        encoded[48] = "1hZo2bHUbcg=";
                        encoded[49] = "LAOmgZKjtgU=";
                        encoded[50] = "H6bpsnsZG90gt189gnGgLQ==";
                        encoded[51] = "M1hZEssVt1EvfGX94iwO7g==";
                        encoded[52] = "poGkPEjaTlk=";
                        encoded[53] = "A8vnqJ+gE90=";
                        encoded[54] = "WW6wzA0vKXE=";
                        encoded[55] = "poGkPEjaTlk=";
                        encoded[56] = "2z0/nTWPyiSmGLl4z80XJQ==";
                        encoded[57] = "M1hZEssVt1EvfGX94iwO7g==";
                        encoded[58] = "poGkPEjaTlk=";
                        encoded[59] = "A8vnqJ+gE90=";
                        encoded[60] = "WW6wzA0vKXE=";
                        encoded[61] = "poGkPEjaTlk=";
                        encoded[62] = "6nxrNJuaxbU=";
                        encoded[63] = "Mjc7UFqgoDE=";
                        encoded[64] = "dK3AVpIR9eg=";
                        encoded[65] = "6nxrNJuaxbU=";
                        encoded[66] = "6dcAGbp/mhY=";
                        encoded[67] = "6nxrNJuaxbU=";
                        encoded[68] = "k8/mNpPvj+q1QgR2XomtoQ==";
                        encoded[69] = "6nxrNJuaxbU=";
                        encoded[70] = "0nx021cYoRhiETOsgKCUpw==";
                        encoded[71] = "6nxrNJuaxbU=";
                        encoded[72] = "3zGs3RdxsYVSvI7JEJyjFA==";
                        encoded[73] = "4/BkwtdpkpnoGj4861x58A==";
                        break;
                    case 1:
                        encoded[0] = "eg5PuItzpYs=";
                        encoded[1] = "vEk8saagsDB2crANimTBag5E0OJANxDHjJT6PuSAQ+M=";
                        encoded[2] = "+Elnxij10aKdWSENef2aUw==";
                        encoded[3] = "yR9PpE/nq5I=";
                        encoded[4] = "8jc6txchBKA=";
                        encoded[5] = "4kruP97u7H4=";
                        encoded[6] = "TPM0eMtzCmA=";
                        encoded[7] = "A6aJxVC+8is=";
                        encoded[8] = "ZQPEI+87uAg=";
                        encoded[9] = "bDLK4C5DRXQ=";
                        encoded[10] = "Q6KLel+SzBo=";
                        encoded[11] = "ANQ3Zl6nT0w=";
                        encoded[12] = "IOaEHgZ42dY=";
                        encoded[13] = "/mIQwQ+mNdI=";
                        encoded[14] = "LUx9lRFem9Q=";
                        encoded[15] = "hM2k9XHQPh8=";
                        encoded[16] = "5li5Kp2/jj0=";
                        encoded[17] = "S5zeygF4HBs=";
                        encoded[18] = "egBrLzqOptA=";
                        encoded[19] = "11bB/c/OeNc=";
                        encoded[20] = "iVi5r1j65gI=";
                        encoded[21] = "8gwe556TlpI=";
                        encoded[22] = "N2UISWZDdGc=";
                        encoded[23] = "vEk8saagsDC0l6zs0EYlKPBPEuUT4Qp0";
                        encoded[24] = "qLyldesZROPZb+rzlBUOEg==";
                        encoded[25] = "zMXU4t7b+MM=";
                        encoded[26] = "Cy1LEZspGvVFso00vAGCOw==";
                        encoded[27] = "1t0bxWrpnT8P5lQ1ctxT5w==";
                        encoded[28] = "1WdumnhRblY=";
                        encoded[29] = "UJC62GRArBA=";
                        encoded[30] = "hF767HuojigV6oCJOOmUsA==";
                        encoded[31] = "QW0w3a4qyomVhRcQTQFQ5A==";
                        encoded[32] = "vEk8saagsDDM/cDZrigQiSZnmKUR3GrB";
                        encoded[33] = "8WLoo9gNxb4=";
                        encoded[34] = "55w3tCWIIfZTpUmd4dMUpw==";
                        encoded[35] = "kNl8PiFv2/8=";
                        encoded[36] = "vyw/ZLjJ69Gcfn9DvEklBg==";
                        encoded[37] = "9ds0EbvcRiE=";
                        encoded[38] = "b7yxI7bG8xY=";
                        encoded[39] = "CZimXAX+6Jg=";
                        encoded[40] = "+9rrsU4dc3Y=";
                        encoded[41] = "vyw/ZLjJ69HvEGIWH6xL4Q==";
                        encoded[42] = "ubOwYMBQirQ=";
                        encoded[43] = "jLhDmDiga0Y=";
                        encoded[44] = "nqqIXY5x0Tg=";
                        encoded[45] = "AEB4wDRY5nI=";
                        encoded[46] = "47sDL5cxSxs/SXAqwFmkZA==";
                        encoded[47] = "4VDj9dKCK1s=";
                        encoded[48] = "oeKG/t9QMtU=";
                        encoded[49] = "j8PcmTDe3W4=";
                        encoded[50] = "H6bpsnsZG90WWM7kEPho3uEV9DqTc8vx";
                        encoded[51] = "M1hZEssVt1FoVPY/OygEPg==";
                        encoded[52] = "zwziMK4vKCg=";
                        encoded[53] = "T4USv+PN57I=";
                        encoded[54] = "REmZYIkDc2M=";
                        encoded[55] = "t5srAi6h9kc=";
                        encoded[56] = "2z0/nTWPyiS9L7dkTKAUg20dX3P/Aalp";
                        encoded[57] = "M1hZEssVt1EJKXML/k5UbQ==";
                        encoded[58] = "hcUUQlzfc6c=";
                        encoded[59] = "Wu2Po9OQEiY=";
                        encoded[60] = "jyU4ZXVIDjs=";
                        encoded[61] = "RbuuMvKbVlE=";
                        encoded[62] = "+E0zG+pF9Sg=";
                        encoded[63] = "0inM2rGvj2QtaRvOSi7RCw==";
                        encoded[64] = "ci7V8d+Sj5s=";
                        encoded[65] = "vrJgRbaK/OE=";
                        encoded[66] = "jTqiQXPKZo+WpCa3WAW46Q==";
                        encoded[67] = "G/nO/HyEOzQ=";
                        encoded[68] = "k8/mNpPvj+r1oK9wwV9w3w==";
                        encoded[69] = "SGyMw/FYTwg=";
                        encoded[70] = "0nx021cYoRgiOfqrnEA7GA==";
                        encoded[71] = "FQTO9WTkI/o=";
                        encoded[72] = "3zGs3RdxsYVv9g/dGUYnyQ==";
                        encoded[73] = "4/BkwtdpkpmVSVEmpSjf+Q==";
                        break;
                    case 2:
                        encoded[0] = "Byz8xmgzbw0vMqfbusiJBka6JEhUZklo";
                        break;
                    case 4:
                        encoded[0] = "FtdXuWxbDAl1f1X5FpnWNwVEQRzRO/R2";
                        break;
                    default:
                        break;
                }
        } catch (Throwable ex) {
            // A failure here escapes the static initializer, so the class fails to initialize and
            // cannot be used.
            throw rethrow(ex);
        }
    }

    /**
     * Throws ex unchanged. Because the cast to T is erased, checked exceptions pass through
     * without being declared or wrapped. The RuntimeException return type only lets callers write
     * throw rethrow(ex).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        throw (T) ex;
    }

    /**
     * Returns the text for id through the call site cached in Linkage cell 0, creating the site
     * through bootstrap on the first call. print calls it with id 0.
     */
    private static String linkedText0(int id, long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null)
            try {
                // Linkage.site invokes the bootstrap handle with this class's lookup, the site
                // name and the (int, long) String type, and rejects a result of any other type.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(),"1407129830",stringSiteType()),
                        null);
            } catch (LinkageError error) {
                // The LinkageError is stored in the cell, so every later call rethrows the same
                // error instead of trying again.
                linked = Linkage.keep(0, null, error);
            }
        try {
            // invokeExact requires the call's types to match the site exactly: an int and a long
            // in and a String out, hence the cast on the result.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            // Exceptions raised by decrypt leave unwrapped through Linkage.pass.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Looks up bootstrap once and caches the handle in cell 1. Cell 0 belongs to linkedText0, and
     * cells 2 to 74 belong to linkedText1 through linkedText73.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null)
            try {
                // The name and bootstrapType must match bootstrap, which takes Lookup, String
                // and MethodType and returns Object.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(
                        InstructionPrinter.class, "bootstrap",
                        bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is converted into the matching LinkageError by
                // Linkage.failure before it is cached.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        // Throws the cached error if the lookup failed; otherwise it returns the handle.
        return (MethodHandle) linked.get();
    }

    /**
     * The parameter and return types of bootstrap: Lookup, String and MethodType in, Object out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] p = new Class<?>[]{MethodHandles.Lookup.class, String.class,
                MethodType.class};
        return MethodType.methodType(Object.class, p );
    }

    /**
     * The type every text site must have; it matches decrypt's (int, long) String signature and is
     * also the type Linkage.site checks.
     */
    private static MethodType stringSiteType() {
        Class<?>[] p = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, p );
    }

    /**
     * Same lazy-site pattern using cell 2; instructionString calls it with id 3 to join BIPUSH to
     * its signed operand.
     */
    private static String linkedText1(int id, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null)
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"1315120165",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 3 site; it supplies the SIPUSH separator with id 4.
     */
    private static String linkedText2(int id, long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null)
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"-1858860864",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 4 site; it supplies the LDC separator with id 5, placed before the constant text from
     * ldc.
     */
    private static String linkedText3(int id, long seed) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null)
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"273574896",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 5 site, shared by LDC_W and LDC2_W with id 6.
     */
    private static String linkedText4(int id, long seed) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null)
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"532747081",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 6 site; the ten load and store opcodes use it with id 7 before the slot number.
     */
    private static String linkedText5(int id, long seed) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null)
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"-517628973",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 7 site; with id 9 it separates the IINC mnemonic from the slot.
     */
    private static String linkedText6(int id, long seed) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null)
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"1378764593",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 8 site; with id 10 it separates the IINC slot from the signed increment.
     */
    private static String linkedText7(int id, long seed) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null)
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"-354350027",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 9 site; the sixteen conditional branches use it with id 8 before the absolute target.
     */
    private static String linkedText8(int id, long seed) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null)
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"206265611",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 10 site; GOTO and JSR use it with id 11.
     */
    private static String linkedText9(int id, long seed) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null)
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"83399519",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 11 site; RET uses it with id 12 before the slot.
     */
    private static String linkedText10(int id, long seed) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null)
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"-459560600",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 12 site; the four field instructions use it with id 13 before fieldInfo's text.
     */
    private static String linkedText11(int id, long seed) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null)
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"1132950411",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 13 site; the virtual, special and static calls use it with id 14.
     */
    private static String linkedText12(int id, long seed) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null)
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"-1143478471",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 14 site; INVOKEINTERFACE uses it with id 15, written as 0xf & ~0, which leaves 15
     * unchanged.
     */
    private static String linkedText13(int id, long seed) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null)
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"1804671034",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 15 site; INVOKEDYNAMIC uses it with id 16 before the raw pool index.
     */
    private static String linkedText14(int id, long seed) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null)
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"554862910",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 16 site; NEW uses it with id 17, since 0x11 & ~0 is 17.
     */
    private static String linkedText15(int id, long seed) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null)
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"-1601693082",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 17 site; NEWARRAY uses it with id 18 before arrayInfo's type text.
     */
    private static String linkedText16(int id, long seed) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null)
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"-345272998",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 18 site; ANEWARRAY and CHECKCAST use it with id 19.
     */
    private static String linkedText17(int id, long seed) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null)
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"1171129743",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 19 site; MULTIANEWARRAY uses it with id 20.
     */
    private static String linkedText18(int id, long seed) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null)
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"-1301394042",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 20 site; GOTO_W and JSR_W use it with id 21 before the 32-bit target.
     */
    private static String linkedText19(int id, long seed) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null)
            try {
                linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"165150617",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 21 site; it supplies the text for id 1 that opens the bad-opcode message, placed before
     * the opcode.
     */
    private static String linkedText20(int id, long seed) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null)
            try {
                linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"-2116107718",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 22 site; it supplies the text for id 2 in the bad-opcode message, between the opcode
     * and the position.
     */
    private static String linkedText21(int id, long seed) {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null)
            try {
                linked = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"1760882104",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 23 site; wide uses it with id 22 between the widened mnemonic and the 16-bit index.
     */
    private static String linkedText22(int id, long seed) {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null)
            try {
                linked = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"-1936293463",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 24 site; its id 23 text is the message wide throws for an opcode that has no wide form.
     */
    private static String linkedText23(int id, long seed) {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null)
            try {
                linked = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"2057175791",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 25 site, returned by arrayInfo for T_BOOLEAN with id 24.
     */
    private static String linkedText24(int id, long seed) {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null)
            try {
                linked = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"39947136",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(25, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 26 site, returned by arrayInfo for T_CHAR with id 25.
     */
    private static String linkedText25(int id, long seed) {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null)
            try {
                linked = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"739031795",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(26, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 27 site, returned for T_FLOAT with id 30 (0x1e).
     */
    private static String linkedText26(int id, long seed) {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null)
            try {
                linked = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"815603039",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(27, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 28 site, returned for T_DOUBLE with id 31.
     */
    private static String linkedText27(int id, long seed) {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null)
            try {
                linked = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"1415027342",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(28, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 29 site, returned for T_BYTE with id 26 (0x1a).
     */
    private static String linkedText28(int id, long seed) {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null)
            try {
                linked = Linkage.keep(29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"1403879702",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(29, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 30 site, returned for T_SHORT with id 27 (0x1b).
     */
    private static String linkedText29(int id, long seed) {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null)
            try {
                linked = Linkage.keep(30, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"660363893",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(30, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 31 site, returned for T_INT with id 28 (0x1c).
     */
    private static String linkedText30(int id, long seed) {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null)
            try {
                linked = Linkage.keep(31, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"665383686",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(31, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 32 site, returned for T_LONG with id 29.
     */
    private static String linkedText31(int id, long seed) {
        Linkage linked = Linkage.cells.get(32);
        if (linked == null)
            try {
                linked = Linkage.keep(32, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"180798035",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(32, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 33 site; its id 32 text (0x20) is the message for an unknown array-type code.
     */
    private static String linkedText32(int id, long seed) {
        Linkage linked = Linkage.cells.get(33);
        if (linked == null)
            try {
                linked = Linkage.keep(33, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"-1776056736",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(33, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 34 site; classInfo uses it with id 33 before the pool index.
     */
    private static String linkedText33(int id, long seed) {
        Linkage linked = Linkage.cells.get(34);
        if (linked == null)
            try {
                linked = Linkage.keep(34, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"1801533506",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(34, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 35 site; classInfo uses it with id 34 (0x22) between the index and the class name.
     */
    private static String linkedText34(int id, long seed) {
        Linkage linked = Linkage.cells.get(35);
        if (linked == null)
            try {
                linked = Linkage.keep(35, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"-2037168345",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(35, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 36 site; interfaceMethodInfo opens with it, using id 35.
     */
    private static String linkedText35(int id, long seed) {
        Linkage linked = Linkage.cells.get(36);
        if (linked == null)
            try {
                linked = Linkage.keep(36, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"1070463438",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(36, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 37 site; interfaceMethodInfo uses it with id 36 between the index and the owning class.
     */
    private static String linkedText36(int id, long seed) {
        Linkage linked = Linkage.cells.get(37);
        if (linked == null)
            try {
                linked = Linkage.keep(37, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"-1101560626",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(37, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 38 site; interfaceMethodInfo uses it with id 37 between the class and the method name.
     */
    private static String linkedText37(int id, long seed) {
        Linkage linked = Linkage.cells.get(38);
        if (linked == null)
            try {
                linked = Linkage.keep(38, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"1351433360",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(38, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 39 site; interfaceMethodInfo uses it with id 38 (0x26) before the descriptor.
     */
    private static String linkedText38(int id, long seed) {
        Linkage linked = Linkage.cells.get(39);
        if (linked == null)
            try {
                linked = Linkage.keep(39, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"1641164714",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(39, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 40 site; id 39 ends interfaceMethodInfo's text.
     */
    private static String linkedText39(int id, long seed) {
        Linkage linked = Linkage.cells.get(40);
        if (linked == null)
            try {
                linked = Linkage.keep(40, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"-243174492",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(40, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 41 site; methodInfo opens with it, using id 40.
     */
    private static String linkedText40(int id, long seed) {
        Linkage linked = Linkage.cells.get(41);
        if (linked == null)
            try {
                linked = Linkage.keep(41, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"-1505722454",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(41, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 42 site; methodInfo uses it with id 41 between the index and the owning class.
     */
    private static String linkedText41(int id, long seed) {
        Linkage linked = Linkage.cells.get(42);
        if (linked == null)
            try {
                linked = Linkage.keep(42, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"1769657519",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(42, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 43 site; methodInfo uses it with id 42 (0x2a) before the method name.
     */
    private static String linkedText42(int id, long seed) {
        Linkage linked = Linkage.cells.get(43);
        if (linked == null)
            try {
                linked = Linkage.keep(43, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"292013403",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(43, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 44 site; methodInfo uses it with id 43 before the descriptor.
     */
    private static String linkedText43(int id, long seed) {
        Linkage linked = Linkage.cells.get(44);
        if (linked == null)
            try {
                linked = Linkage.keep(44, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"679531777",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(44, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 45 site; id 44 ends methodInfo's text.
     */
    private static String linkedText44(int id, long seed) {
        Linkage linked = Linkage.cells.get(45);
        if (linked == null)
            try {
                linked = Linkage.keep(45, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"-595555399",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(45, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 46 site; fieldInfo opens with it, using id 45 (0x2d).
     */
    private static String linkedText45(int id, long seed) {
        Linkage linked = Linkage.cells.get(46);
        if (linked == null)
            try {
                linked = Linkage.keep(46, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"676456673",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(46, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 47 site; fieldInfo uses it with id 46 between the index and the owning class.
     */
    private static String linkedText46(int id, long seed) {
        Linkage linked = Linkage.cells.get(47);
        if (linked == null)
            try {
                linked = Linkage.keep(47, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"-1897012409",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(47, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 48 site; fieldInfo uses it with id 47 before the field name.
     */
    private static String linkedText47(int id, long seed) {
        Linkage linked = Linkage.cells.get(48);
        if (linked == null)
            try {
                linked = Linkage.keep(48, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"-331984447",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(48, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 49 site; fieldInfo uses it with id 48 (0x30) before the descriptor.
     */
    private static String linkedText48(int id, long seed) {
        Linkage linked = Linkage.cells.get(49);
        if (linked == null)
            try {
                linked = Linkage.keep(49, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"438540973",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(49, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 50 site; id 49 ends fieldInfo's text.
     */
    private static String linkedText49(int id, long seed) {
        Linkage linked = Linkage.cells.get(50);
        if (linked == null)
            try {
                linked = Linkage.keep(50, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"634853800",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(50, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 51 site; its id 50 text seeds the lookupSwitch buffer.
     */
    private static String linkedText50(int id, long seed) {
        Linkage linked = Linkage.cells.get(51);
        if (linked == null)
            try {
                linked = Linkage.keep(51, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"1326314501",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(51, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 52 site; lookupSwitch appends it with id 52 after the default target.
     */
    private static String linkedText51(int id, long seed) {
        Linkage linked = Linkage.cells.get(52);
        if (linked == null)
            try {
                linked = Linkage.keep(52, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"-239177419",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(52, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 53 site; lookupSwitch appends it with id 51 before the default target. The id is not
     * its linkedText number plus one.
     */
    private static String linkedText52(int id, long seed) {
        Linkage linked = Linkage.cells.get(53);
        if (linked == null)
            try {
                linked = Linkage.keep(53, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"-75079131",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(53, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 54 site; lookupSwitch appends it with id 55 after each pair. On the last pair, its
     * final character is the one replaced by the brace.
     */
    private static String linkedText53(int id, long seed) {
        Linkage linked = Linkage.cells.get(54);
        if (linked == null)
            try {
                linked = Linkage.keep(54, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"2120456969",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(54, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 55 site; lookupSwitch places it with id 54 between a match key and its target.
     */
    private static String linkedText54(int id, long seed) {
        Linkage linked = Linkage.cells.get(55);
        if (linked == null)
            try {
                linked = Linkage.keep(55, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"376542034",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(55, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 56 site; lookupSwitch places it with id 53 (0x35) before each match key.
     */
    private static String linkedText55(int id, long seed) {
        Linkage linked = Linkage.cells.get(56);
        if (linked == null)
            try {
                linked = Linkage.keep(56, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"1406373176",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(56, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 57 site; its id 56 text seeds the tableSwitch buffer.
     */
    private static String linkedText56(int id, long seed) {
        Linkage linked = Linkage.cells.get(57);
        if (linked == null)
            try {
                linked = Linkage.keep(57, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"1155945682",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(57, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 58 site; tableSwitch appends it with id 58 after the default target.
     */
    private static String linkedText57(int id, long seed) {
        Linkage linked = Linkage.cells.get(58);
        if (linked == null)
            try {
                linked = Linkage.keep(58, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"1536645362",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(58, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 59 site; tableSwitch appends it with id 57 before the default target.
     */
    private static String linkedText58(int id, long seed) {
        Linkage linked = Linkage.cells.get(59);
        if (linked == null)
            try {
                linked = Linkage.keep(59, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"-1459973704",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(59, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 60 site; tableSwitch appends it with id 61 after each entry, and its final character is
     * the one replaced by the brace.
     */
    private static String linkedText59(int id, long seed) {
        Linkage linked = Linkage.cells.get(60);
        if (linked == null)
            try {
                linked = Linkage.keep(60, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"-904844805",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(60, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 61 site; tableSwitch places it with id 60 between a key and its target.
     */
    private static String linkedText60(int id, long seed) {
        Linkage linked = Linkage.cells.get(61);
        if (linked == null)
            try {
                linked = Linkage.keep(61, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"-1088887269",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(61, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 62 site; tableSwitch places it with id 59 before each key.
     */
    private static String linkedText61(int id, long seed) {
        Linkage linked = Linkage.cells.get(62);
        if (linked == null)
            try {
                linked = Linkage.keep(62, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"1071057490",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(62, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 63 site; ldc opens integer constants with it, using id 65.
     */
    private static String linkedText62(int id, long seed) {
        Linkage linked = Linkage.cells.get(63);
        if (linked == null)
            try {
                linked = Linkage.keep(63, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"1458724263",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(63, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 64 site; ldc places it with id 66 between an integer entry's index and its value.
     */
    private static String linkedText63(int id, long seed) {
        Linkage linked = Linkage.cells.get(64);
        if (linked == null)
            try {
                linked = Linkage.keep(64, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"-115348618",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(64, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 65 site; ldc opens float constants with it, using id 67.
     */
    private static String linkedText64(int id, long seed) {
        Linkage linked = Linkage.cells.get(65);
        if (linked == null)
            try {
                linked = Linkage.keep(65, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"1211795019",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(65, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 66 site; ldc places it with id 68 (0x44) between a float entry's index and its value.
     */
    private static String linkedText65(int id, long seed) {
        Linkage linked = Linkage.cells.get(66);
        if (linked == null)
            try {
                linked = Linkage.keep(66, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"1353712057",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(66, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 67 site; ldc opens long constants with it, using id 69.
     */
    private static String linkedText66(int id, long seed) {
        Linkage linked = Linkage.cells.get(67);
        if (linked == null)
            try {
                linked = Linkage.keep(67, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"57296012",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(67, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 68 site; ldc places it with id 70 between a long entry's index and its value.
     */
    private static String linkedText67(int id, long seed) {
        Linkage linked = Linkage.cells.get(68);
        if (linked == null)
            try {
                linked = Linkage.keep(68, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"-2024454875",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(68, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 69 site; ldc opens double constants with it, using id 71.
     */
    private static String linkedText68(int id, long seed) {
        Linkage linked = Linkage.cells.get(69);
        if (linked == null)
            try {
                linked = Linkage.keep(69, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"-795965556",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(69, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 70 site; ldc places it with id 72 between a double entry's index and its value.
     */
    private static String linkedText69(int id, long seed) {
        Linkage linked = Linkage.cells.get(70);
        if (linked == null)
            try {
                linked = Linkage.keep(70, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"968141698",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(70, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 71 site; ldc opens string constants with it, using id 62.
     */
    private static String linkedText70(int id, long seed) {
        Linkage linked = Linkage.cells.get(71);
        if (linked == null)
            try {
                linked = Linkage.keep(71, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"78213450",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(71, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 72 site; ldc places it with id 63 between a string entry's index and its value.
     */
    private static String linkedText71(int id, long seed) {
        Linkage linked = Linkage.cells.get(72);
        if (linked == null)
            try {
                linked = Linkage.keep(72, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"-2106760153",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(72, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 73 site; ldc appends it with id 64 after the string value.
     */
    private static String linkedText72(int id, long seed) {
        Linkage linked = Linkage.cells.get(73);
        if (linked == null)
            try {
                linked = Linkage.keep(73, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"249238008",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(73, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Cell 74 site, the last slot of Linkage.cells; its id 73 text (0x49) begins the message for
     * an unsupported constant tag.
     */
    private static String linkedText73(int id, long seed) {
        Linkage linked = Linkage.cells.get(74);
        if (linked == null)
            try {
                linked = Linkage.keep(74, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),"-1554631639",stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(74, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed );
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }


    /**
     * Caches one lazily resolved result per slot, either a value or the LinkageError raised while
     * producing it. The results sit in a shared atomic array, so each slot is settled once even
     * across threads.
     */
    private final static class Linkage {

        /**
         * 75 slots: slot 1 holds the bootstrap handle, and slots 0 and 2 to 74 hold the text call
         * sites.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(75);

        /**
         * The CallSite or MethodHandle; it is null when error is set.
         */
        final Object value;

        /**
         * The failure recorded for this slot; when it is non-null, get throws it on every access.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * Publishes a result only if the slot is still empty, then returns whatever the slot
         * holds. When two threads race, the loser gets the winner's entry, so all callers use one
         * site.
         */
        static Linkage keep(int i, Object site, LinkageError thrown) {
            cells.compareAndSet(i, null, new Linkage(site, thrown));
            return cells.get(i);
        }
        /**
         * A stored error is rethrown on every access, so a failed slot stays failed for the life
         * of the class.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }
        /**
         * Runs a bootstrap with args (lookup, name, type). It accepts only a CallSite whose target
         * type equals args[2]; other outcomes become errors.
         */
        static Object site(MethodHandle boot, Object ...args) {
            try {
                Object site = boot.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                // Guards the invokeExact calls in the linkedText methods, which need the target to
                // have exactly the site type.
                if (!((CallSite)site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch(java.lang.Error error){
                // Errors, including LinkageError, pass through unchanged, so the linkedText catch
                // blocks can cache them.
                throw error;
            } catch(Throwable thrown){
                // Any other throwable, including the two checks above, becomes a
                // BootstrapMethodError, which is itself a LinkageError.
                throw new BootstrapMethodError(thrown);
            }
        }
        static Object constant(MethodHandle boot, Object ...args) {
            try {
                if(boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2]).invoke(boot.invokeWithArguments(args));
            } catch(java.lang.Error error){
                throw error;
            } catch(Throwable thrown){
                throw new BootstrapMethodError(thrown);
            }
        }
        /**
         * Maps a reflective lookup failure to a LinkageError. A LinkageError cause is returned
         * directly. Otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException become their Error counterparts, and anything else becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflective) {
            if (reflective.getCause() instanceof LinkageError)
                return (LinkageError) reflective.getCause();
            LinkageError error = new IncompatibleClassChangeError(reflective.getMessage());
            if (reflective instanceof IllegalAccessException) error = new IllegalAccessError(reflective.getMessage());
            if (reflective instanceof NoSuchMethodException) error = new NoSuchMethodError(reflective.getMessage());
            if (reflective instanceof NoSuchFieldException) error = new NoSuchFieldError(reflective.getMessage());
            // Keeps the reflective exception's cause when there is one, otherwise the exception
            // itself, for diagnosis.
            error.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return error;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
