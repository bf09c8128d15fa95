/*
 * Writes a readable dump of a ClassFile to a PrintWriter: version and access flags, class name and
 * superclass, interfaces, then each field and method with its attributes, and last the class
 * attributes. printAttributes walks an attribute list, recurses into the attributes nested in a
 * Code attribute, and uses a kind character to pick the signature parser. Each fixed piece of text
 * in the output comes from one of the siteN methods. Each siteN method links a MutableCallSite
 * once per slot through bootstrap, then calls decrypt with an index and a mask. decrypt
 * DES-decrypts the Base64 text stored by loadStrings and caches the result per index, so
 * loadStrings must run in the static initializer before any text is requested. Linkage holds the
 * shared link cache and the helpers that convert or pass on linking failures.
 */
package javassist.bytecode;

import java.io.PrintWriter;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.Modifier;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Simple class for printing a ClassFile object.
 */
public class ClassFilePrinter {
    /**
     * Per-index cache that decrypt fills lazily; a null entry means that index has not been
     * decrypted yet. Its size of 31 covers indices 0 to 30, used by site0 through site30.
     */
    private static String[] decryptedStrings = new String[31];
    /**
     * Base64 ciphertext per index. loadStrings writes it during class initialization, and decrypt
     * reads it on the first request for each index.
     */
    private static String[] encryptedStrings = new String[31];
    /**
     * Set only inside loadStrings, where it feeds the key computed there.
     */
    private static long seed;

    static {
        // Runs once when the class initializes. If loadStrings throws, initialization fails with
        // ExceptionInInitializerError and the class cannot be used, so print never runs against an
        // unfilled table.
        loadStrings();
    }

    /**
     * Prints to standard output through a PrintWriter with autoflush on, so each println pushes
     * its line out at once. The writer is never closed, so System.out stays open.
     */
    public static void print(ClassFile cf) {
        print(cf, new PrintWriter(System.out, true));
    }

    /**
     * Output order is fixed: one line with major version, minor version and hex access flags; one
     * line with modifiers, class name and superclass; an optional interfaces line; a blank line;
     * the fields; a blank line; the methods, each followed by a blank line; another blank line;
     * and finally the class attributes.
     */
    public static void print(ClassFile cf, PrintWriter out) {
        // ACC_SUPER is a class file flag, not a source modifier. Clearing it keeps that bit out of
        // the modifier text, while the hex flags printed below still show the raw value including
        // it.
        int mod = AccessFlag.toModifier(cf.getAccessFlags() & ~AccessFlag.SUPER);
        // Each siteN call passes N as the index into the string table, together with one of two
        // mask values. decrypt turns the mask into the DES key, so each index and its mask must
        // stay paired as written.
        out.println(site0(0, -2371843814275582503L) + cf.major + site1(1, -2371843814275582503L) + cf.minor
                + site2(2, 0xdf15849e13657582L ^ 0x5bL) + Integer.toHexString(cf.getAccessFlags()));
        // With raw flags 0x0021 (public plus ACC_SUPER), mod is built from 0x0001, so only the
        // public modifier is named on this line while the line above prints the hex value 21.
        out.println(Modifier.toString(mod) + site3(3, -2371843814275582503L) + cf.getName()
                + site4(4, -2371843814275582503L) + cf.getSuperclass());
        String[] infs = cf.getInterfaces();
        // A null or empty interface array prints no interfaces line at all, not even its leading
        // text.
        if (infs != null && infs.length > 0) {
            out.print(site5(5, 0xdf15849e13657582L ^ 0x5bL));
            // The first name is printed bare and every later name gets the site6 text in front.
            // For three interfaces A, B and C, one line reads: site5 text, A, site6 text and B,
            // site6 text and C. The println below ends it.
            out.print(infs[0]);
            for (int i = 1; i < infs.length; i++) {
                out.print(site6(6, 0xdf15849e13657582L ^ 0x5bL) + infs[i]);
            }
            out.println();
        }
        // This blank line separates the header from the fields and is printed even when there are
        // no fields or interfaces.
        out.println();
        List<FieldInfo> fields = cf.getFields();
        for (FieldInfo finfo : fields) {
            // Unlike the class flags, field flags go to toModifier without any bit cleared first.
            int acc = finfo.getAccessFlags();
            out.println(Modifier.toString(AccessFlag.toModifier(acc)) + site7(7, -2371843814275582503L)
                    + finfo.getName() + site8(8, -2371843814275582503L) + finfo.getDescriptor());
            // The 'f' makes printAttributes parse any Signature attribute of this field with the
            // field-signature parser.
            printAttributes(finfo.getAttributes(), out, 'f');
        }
        out.println();
        List<MethodInfo> methods = cf.getMethods();
        for (MethodInfo minfo : methods) {
            int acc = minfo.getAccessFlags();
            out.println(Modifier.toString(AccessFlag.toModifier(acc)) + site9(9, -2371843814275582503L)
                    + minfo.getName() + site10(10, -2371843814275582503L) + minfo.getDescriptor());
            // The 'm' selects the method-signature parser. The println after it leaves a blank
            // line after every method, including the last one.
            printAttributes(minfo.getAttributes(), out, 'm');
            out.println();
        }
        // Together with the blank line printed after the last method, this gives two blank lines
        // before the class attributes whenever the class has methods.
        out.println();
        // The 'c' selects the class-signature parser for a Signature attribute on the class
        // itself.
        printAttributes(cf.getAttributes(), out, 'c');
    }

    /**
     * Prints one entry per attribute and chooses the format by runtime type. kind is 'c', 'm' or
     * 'f' and matters only for Signature attributes; any value other than 'c' or 'm' falls to the
     * field parser.
     */
    static void printAttributes(List<AttributeInfo> list, PrintWriter out, char kind) {
        // A null list prints nothing. An empty list also prints nothing, because the loop body
        // never runs.
        if (list == null) {
            return;
        }

        for (AttributeInfo ai : list) {
            // The instanceof chain is checked top to bottom and the first match wins. Anything
            // unmatched falls to the final branch, which prints name, raw length and class name.
            if (ai instanceof CodeAttribute) {
                CodeAttribute ca = (CodeAttribute) ai;
                out.println(site11(11, -2371843814275582503L) + ai.getName()
                        + site12(12, 0xdf15849e13657582L ^ 0x5bL) + ai.getClass().getName());
                // The exception table is reported only by its entry count, not by its entries.
                out.println(site13(13, -2371843814275582503L)
                        + ca.getMaxStack() + site14(14, 0xdf15849e13657582L ^ 0x5bL)
                        + ca.getMaxLocals() + site15(15, -2371843814275582503L)
                        + ca.getExceptionTable().size() + site16(16, 0xdf15849e13657582L ^ 0x5bL));
                out.println(site17(17, 0xdf15849e13657582L ^ 0x5bL));
                // Attributes nested in the Code attribute, for example a StackMapTable, go through
                // this same method with the caller's kind. They appear between the site17 and
                // site18 lines.
                printAttributes(ca.getAttributes(), out, kind);
                out.println(site18(18, 0xdf15849e13657582L ^ 0x5bL));
            } else if (ai instanceof AnnotationsAttribute) {
                // Annotation attributes are printed through their own toString after the leading
                // text.
                out.println(site19(19, -2371843814275582503L) + ai.toString());
            } else if (ai instanceof ParameterAnnotationsAttribute) {
                out.println(site20(20, 0xdf15849e13657582L ^ 0x5bL) + ai.toString());
            } else if (ai instanceof StackMapTable) {
                out.println(site21(21, 0xdf15849e13657582L ^ 0x5bL));
                // The nested Printer writes the frames straight into out, between the site21 and
                // site22 lines.
                StackMapTable.Printer.print((StackMapTable) ai, out);
                out.println(site22(22, 0xdf15849e13657582L ^ 0x5bL));
            } else if (ai instanceof StackMap) {
                // The StackMap prints itself into the same writer, between the site23 and site24
                // lines.
                out.println(site23(23, 0xdf15849e13657582L ^ 0x5bL));
                ((StackMap) ai).print(out);
                out.println(site24(24, -2371843814275582503L));
            } else if (ai instanceof SignatureAttribute) {
                SignatureAttribute sa = (SignatureAttribute) ai;
                final String sig = sa.getSignature();
                // The raw signature text is printed first, so it is in the output even if parsing
                // fails below.
                out.println(site25(25, -2371843814275582503L) + sig);
                try {
                    final String s;
                    // One attribute name carries class, method or field signature grammar
                    // depending on its owner, so the kind passed down by the caller picks the
                    // parser.
                    if (kind == 'c') {
                        s = SignatureAttribute.toClassSignature(sig).toString();
                    } else if (kind == 'm') {
                        s = SignatureAttribute.toMethodSignature(sig).toString();
                    } else {
                        s = SignatureAttribute.toFieldSignature(sig).toString();
                    }
                    out.println(site26(26, 0xdf15849e13657582L ^ 0x5bL) + s);
                } catch (BadBytecode e) {
                    out.println(site27(27, 0xdf15849e13657582L ^ 0x5bL));
                }
            } else {
                // ai.get() returns the attribute's raw info bytes, so the number printed is the
                // body size in bytes.
                out.println(site28(28, 0xdf15849e13657582L ^ 0x5bL) + ai.getName()
                        + site29(29, -2371843814275582503L) + ai.get().length
                        + site30(30, 0xdf15849e13657582L ^ 0x5bL) + ai.getClass().getName());
            }
        }
    }

    /* Bootstrap that links a string call site to the decrypting method. */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds the static decrypt method with descriptor (IJ)Ljava/lang/String;, which takes
            // an int index and a long mask and returns a String. It adapts that handle to the
            // requested call-site type and wraps it in a MutableCallSite. Renaming decrypt or
            // changing its parameters breaks this lookup at run time, not at compile time.
            return new MutableCallSite(lookup.findStatic(ClassFilePrinter.class, "decrypt",
                    MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;",
                            ClassFilePrinter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message joins the
            // class path, the requested name and the type; name is used only here. Linkage.site
            // then wraps this in a BootstrapMethodError.
            throw new RuntimeException("javassist/bytecode/ClassFilePrinter" + ":" + name + ":" + type.toString(), e);
        }
    }

    /* Decrypts the string at the given index once and caches it. */
    private static String decrypt(int index, long mask) {
        try {
            // The key is the mask XORed with 0x5b and a fixed constant, so changing either the
            // mask at a call site or this constant changes the key.
            long key = mask ^ 0x5bL ^ 0x56b4fd11f0f7feacL;
            // The cache is checked by index only. Once an index is decrypted, later calls return
            // the cached text whatever mask they pass.
            if (decryptedStrings[index] == null) {
                Cipher cipher;
                SecretKeyFactory keyFactory;
                try {
                    cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                    keyFactory = SecretKeyFactory.getInstance("DES");
                } catch (Exception e) {
                    // A failure to obtain the cipher or key factory surfaces as a RuntimeException
                    // whose message is only the class path.
                    throw new RuntimeException("javassist/bytecode/ClassFilePrinter");
                }

                // Splits the 64-bit key into 8 big-endian bytes: byte i is (key << 8i) >>> 56. For
                // example, key 0x0102030405060708 gives bytes 1 through 8 in order, and DESKeySpec
                // reads them as the 8-byte DES key.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) ((key << (i * 8)) >>> 56);
                }
                // A new cipher is built for each index on its first request. The IV is eight zero
                // bytes, the same as in loadStrings.
                cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

                // The Base64 text is decoded, decrypted with PKCS5 padding removed, and turned
                // into a String with the platform default charset.
                decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])));
            }

            return decryptedStrings[index];
        } catch (Throwable t) {
            // Any failure, including checked cipher exceptions, leaves through rethrow unchanged,
            // so callers see the original exception type.
            throw rethrow(t);
        }
    }

    /**
     * Fills encryptedStrings from the table below; the only call is from the static initializer.
     */
    private static void loadStrings() {
        try {
            seed = -2371843814275582590L;
            long key = seed ^ 0x56b4fd11f0f7feacL;
            // If the cipher or key factory cannot be obtained here, rethrow aborts class
            // initialization.
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((key << (i * 8)) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {

                    case 0:
                        // Entry k is the text requested by sitek, since each siteN passes N as its
                        // index. Entries 7 and 9 are identical, as are 8 and 10, and each pair is
                        // requested with the same mask, so each pair yields the same text.
                        encryptedStrings[0] = "KER7hyX7LTg=";
                        encryptedStrings[1] = "Kq5+yxKELKYo/jJmp6v+/Q==";
                        encryptedStrings[2] = "hYVk60Cm27zHvC646PplAQ==";
                        encryptedStrings[3] = "ARIKNCOvMa8=";
                        encryptedStrings[4] = "aKKs1NF57WfZm5xthzrFiw==";
                        encryptedStrings[5] = "B1LvXTse+d1Zw9ah5T57OA==";
                        encryptedStrings[6] = "k43Q8I7V7eE=";
                        encryptedStrings[7] = "L94faqGmHMw=";
                        encryptedStrings[8] = "whikoxiONts=";
                        encryptedStrings[9] = "L94faqGmHMw=";
                        encryptedStrings[10] = "whikoxiONts=";
                        encryptedStrings[11] = "/QW4ULEgosTNGgt0+nTSDg==";
                        encryptedStrings[12] = "cRwONA629Bc=";
                        encryptedStrings[13] = "s6Sl3ZHETQkvSLMiyjkMUA==";
                        encryptedStrings[14] = "l/GAl4vL2dHSclcWnFK7GQ==";
                        encryptedStrings[15] = "k43Q8I7V7eE=";
                        encryptedStrings[16] = "r6iwSlN1DS5V5J/5sI8k8w==";
                        encryptedStrings[17] = "6+VOwTzi42sj96BTDwGojAw/KWrMXgqh";
                        encryptedStrings[18] = "6+VOwTzi42sj96BTDwGojP/Kh2JcITSj";
                        encryptedStrings[19] = "X8DprTeEi9YZxU2sw8GbHQ==";
                        encryptedStrings[20] = "osrXaLpVNpDV2dY3DQBXKeQAlFFG5wYzwMeDr/j6nHk=";
                        encryptedStrings[21] = "9Ov76P+BWXKouCeJ6p+zoI0tPUU0LlN3";
                        encryptedStrings[22] = "9Ov76P+BWXKouCeJ6p+zoAMp3zqkgo6d";
                        encryptedStrings[23] = "9Ov76P+BWXKXSIoduYnqC9lFAOm8OMtx";
                        encryptedStrings[24] = "9Ov76P+BWXL2BMfIU5kgcQ==";
                        encryptedStrings[25] = "/X/zCXSjd0g6VYUHJ/sN6Q==";
                        encryptedStrings[26] = "irR6qRvRBc5xWGa5yPc1fQ==";
                        encryptedStrings[27] = "irR6qRvRBc4D3ISe/uTFabJ4wwpddrtL";
                        encryptedStrings[28] = "/QW4ULEgosTNGgt0+nTSDg==";
                        encryptedStrings[29] = "5mEVPuCJtV4=";
                        encryptedStrings[30] = "Bu8uXPG3A1oYORhQD6+NYw==";
                        break;

                    case 1:
                        encryptedStrings[0] = "xyzPTRnnEVyY5cePkByMcA==";
                        encryptedStrings[1] = "Kq5+yxKELKbdxxNPKRCsqg==";
                        encryptedStrings[2] = "hYVk60Cm27zo1Eg//OmquQ==";
                        encryptedStrings[3] = "zqm9uoaYMecTgFLYcj0LUQ==";
                        encryptedStrings[4] = "aKKs1NF57WfwNM4ZsKLnIQ==";
                        encryptedStrings[5] = "B1LvXTse+d3lX9b+XefDySyAYNp5r0+G";
                        encryptedStrings[6] = "Uy3DptBzx2A=";
                        encryptedStrings[7] = "ax/MI9vHqJ8=";
                        encryptedStrings[8] = "Uk2mjl+wHFs=";
                        encryptedStrings[9] = "YEILQr8zh2Y=";
                        encryptedStrings[10] = "ixpw/Bfjd3k=";
                        encryptedStrings[11] = "/QW4ULEgosRyJQxvRCB7iQ==";
                        encryptedStrings[12] = "Gk62Twj7tqU=";
                        encryptedStrings[13] = "s6Sl3ZHETQmMiranHNrOVg==";
                        encryptedStrings[14] = "l/GAl4vL2dHYcMzus7Gjgg==";
                        encryptedStrings[15] = "vzKKVWqQUUQ=";
                        encryptedStrings[16] = "r6iwSlN1DS7+7MeNB8GqgsOi5BDseeOV";
                        encryptedStrings[17] = "6+VOwTzi42sj96BTDwGojCjHK/KDVA4rDunSRe+IGGI=";
                        encryptedStrings[18] = "6+VOwTzi42sj96BTDwGojICskG4ekgC4";
                        encryptedStrings[19] = "X8DprTeEi9ZQ1jVkjEGDVZDEUWOJYzEx";
                        encryptedStrings[20] = "osrXaLpVNpDV2dY3DQBXKeQAlFFG5wYzr3lm/sZjpXE=";
                        encryptedStrings[21] = "9Ov76P+BWXKouCeJ6p+zoD/hTESiClM/mf/zz/NyAsQ=";
                        encryptedStrings[22] = "9Ov76P+BWXKouCeJ6p+zoJkWiUb274u4YmugjaJrOvA=";
                        encryptedStrings[23] = "9Ov76P+BWXKXSIoduYnqC+9J1Ky+msqp";
                        encryptedStrings[24] = "9Ov76P+BWXKvEYy1n5QkML6moE71x/F3";
                        encryptedStrings[25] = "/X/zCXSjd0gyLbnUW4f/mQ==";
                        encryptedStrings[26] = "irR6qRvRBc5z9T1Ajs05kw==";
                        encryptedStrings[27] = "irR6qRvRBc4D3ISe/uTFadvTeUE9a6WM24i5A1IMPJE=";
                        encryptedStrings[28] = "/QW4ULEgosTpCK6RJribHQ==";
                        encryptedStrings[29] = "aGNc6DXM/Ys=";
                        encryptedStrings[30] = "Bu8uXPG3A1ocwg50U1vm2Q==";
                        break;

                    case 2:
                        encryptedStrings[0] = "zsNCAdSrHMA53BrveagyrhMfk14oQ208";
                        break;

                    case 4:
                        encryptedStrings[0] = "VLYfgDPr3etpEIAwouL4uQ==";
                        break;

                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Propagates the original throwable, which turns into an initialization failure of the
            // class.
            throw rethrow(t);
        }
    }

    /**
     * Generic erasure makes the cast to T unchecked at run time, so t is thrown as it is, checked
     * or not, without wrapping. The RuntimeException return type only lets callers write throw
     * rethrow(t) so the compiler sees the path end; the method never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /* Each site method links its call site once and returns the decrypted string. */
    private static String site0(int index, long mask) {
        // Slot 0 caches site0's link and slot 1 belongs to bootstrapHandle, so every siteN with N
        // of 1 or more uses slot N+1; for example, site30 uses slot 31, the last of the 32 cells.
        Linkage keeper = Linkage.cells.get(0);
        if (keeper == null) {
            try {
                // On the first call, bootstrapHandle gives the bootstrap handle and Linkage.site
                // invokes it with this lookup, a name and the (int,long)String type. keep stores
                // the result unless another thread stored a link first.
                keeper = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "765750798", stringType()),
                        null);
            } catch (LinkageError e) {
                // Catching LinkageError also catches the BootstrapMethodError from Linkage.site
                // and any error stored for the bootstrap handle. The error is cached, so every
                // later call rethrows it without trying to link again.
                keeper = Linkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the call shape to match the target type exactly: an int and a long
            // in, a String out. That is why the result is cast to String at the call and why
            // stringType must not change.
            return (String) ((CallSite) keeper.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            // Exceptions from decrypt, and any cached link error thrown by get, pass through
            // unchanged.
            throw Linkage.pass(t);
        }
    }

    /**
     * Resolves the handle to bootstrap once and caches it in slot 1, which all 31 site methods
     * share.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage keeper = Linkage.cells.get(1);
        if (keeper == null) {
            try {
                keeper = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(ClassFilePrinter.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException t) {
                // failure turns a ReflectiveOperationException into the matching LinkageError, so
                // it can be stored and rethrown from get like any other link error.
                keeper = Linkage.keep(1, null, Linkage.failure(t));
            } catch (LinkageError t) {
                keeper = Linkage.keep(1, null, t);
            }
        }
        // A stored error is thrown here on every call, so a failed lookup is never retried.
        return (MethodHandle) keeper.get();
    }

    /**
     * Must match bootstrap's parameters (Lookup, String, MethodType) and its Object return type
     * exactly, or findStatic fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The call-site type is an int index, a long mask and a String result, the same shape as
     * decrypt and as every invokeExact call.
     */
    private static MethodType stringType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String site1(int index, long mask) {
        // Follows the same pattern as site0, using slot 2.
        Linkage keeper = Linkage.cells.get(2);
        if (keeper == null) {
            try {
                // The numeric name string goes to bootstrap, which uses it only in its failure
                // message.
                keeper = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1577695433", stringType()),
                        null);
            } catch (LinkageError e) {
                keeper = Linkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) keeper.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String site2(int index, long mask) {
        Linkage keeper = Linkage.cells.get(3);
        if (keeper == null) {
            try {
                keeper = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "487859699", stringType()),
                        null);
            } catch (LinkageError e) {
                keeper = Linkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) keeper.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String site3(int index, long mask) {
        Linkage keeper = Linkage.cells.get(4);
        if (keeper == null) {
            try {
                keeper = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "760412211", stringType()),
                        null);
            } catch (LinkageError e) {
                keeper = Linkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) keeper.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String site4(int index, long mask) {
        Linkage keeper = Linkage.cells.get(5);
        if (keeper == null) {
            try {
                keeper = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "703022899", stringType()),
                        null);
            } catch (LinkageError e) {
                keeper = Linkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) keeper.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String site5(int index, long mask) {
        Linkage keeper = Linkage.cells.get(6);
        if (keeper == null) {
            try {
                keeper = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1154371034", stringType()),
                        null);
            } catch (LinkageError e) {
                keeper = Linkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) keeper.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String site6(int index, long mask) {
        Linkage keeper = Linkage.cells.get(7);
        if (keeper == null) {
            try {
                keeper = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1203696109", stringType()),
                        null);
            } catch (LinkageError e) {
                keeper = Linkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) keeper.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String site7(int index, long mask) {
        Linkage keeper = Linkage.cells.get(8);
        if (keeper == null) {
            try {
                keeper = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1110429051", stringType()),
                        null);
            } catch (LinkageError e) {
                keeper = Linkage.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) keeper.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String site8(int index, long mask) {
        Linkage keeper = Linkage.cells.get(9);
        if (keeper == null) {
            try {
                keeper = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1851699474", stringType()),
                        null);
            } catch (LinkageError e) {
                keeper = Linkage.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) keeper.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String site9(int index, long mask) {
        Linkage keeper = Linkage.cells.get(10);
        if (keeper == null) {
            try {
                keeper = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "263613308", stringType()),
                        null);
            } catch (LinkageError e) {
                keeper = Linkage.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) keeper.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String site10(int index, long mask) {
        Linkage keeper = Linkage.cells.get(11);
        if (keeper == null) {
            try {
                keeper = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1753516242", stringType()),
                        null);
            } catch (LinkageError e) {
                keeper = Linkage.keep(11, null, e);
            }
        }
        try {
            return (String) ((CallSite) keeper.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String site11(int index, long mask) {
        Linkage keeper = Linkage.cells.get(12);
        if (keeper == null) {
            try {
                keeper = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1260712503", stringType()),
                        null);
            } catch (LinkageError e) {
                keeper = Linkage.keep(12, null, e);
            }
        }
        try {
            return (String) ((CallSite) keeper.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String site12(int index, long mask) {
        Linkage keeper = Linkage.cells.get(13);
        if (keeper == null) {
            try {
                keeper = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "336361481", stringType()),
                        null);
            } catch (LinkageError e) {
                keeper = Linkage.keep(13, null, e);
            }
        }
        try {
            return (String) ((CallSite) keeper.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String site13(int index, long mask) {
        Linkage keeper = Linkage.cells.get(14);
        if (keeper == null) {
            try {
                keeper = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1321091946", stringType()),
                        null);
            } catch (LinkageError e) {
                keeper = Linkage.keep(14, null, e);
            }
        }
        try {
            return (String) ((CallSite) keeper.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String site14(int index, long mask) {
        Linkage keeper = Linkage.cells.get(15);
        if (keeper == null) {
            try {
                keeper = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1215597270", stringType()),
                        null);
            } catch (LinkageError e) {
                keeper = Linkage.keep(15, null, e);
            }
        }
        try {
            return (String) ((CallSite) keeper.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String site15(int index, long mask) {
        // site15 uses slot 16, one above its own number, because slot 1 is taken by the bootstrap
        // handle.
        Linkage keeper = Linkage.cells.get(16);
        if (keeper == null) {
            try {
                keeper = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1992108303", stringType()),
                        null);
            } catch (LinkageError e) {
                keeper = Linkage.keep(16, null, e);
            }
        }
        try {
            return (String) ((CallSite) keeper.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String site16(int index, long mask) {
        Linkage keeper = Linkage.cells.get(17);
        if (keeper == null) {
            try {
                keeper = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1037654316", stringType()),
                        null);
            } catch (LinkageError e) {
                keeper = Linkage.keep(17, null, e);
            }
        }
        try {
            return (String) ((CallSite) keeper.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String site17(int index, long mask) {
        Linkage keeper = Linkage.cells.get(18);
        if (keeper == null) {
            try {
                keeper = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-649258070", stringType()),
                        null);
            } catch (LinkageError e) {
                keeper = Linkage.keep(18, null, e);
            }
        }
        try {
            return (String) ((CallSite) keeper.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String site18(int index, long mask) {
        Linkage keeper = Linkage.cells.get(19);
        if (keeper == null) {
            try {
                keeper = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1744965384", stringType()),
                        null);
            } catch (LinkageError e) {
                keeper = Linkage.keep(19, null, e);
            }
        }
        try {
            return (String) ((CallSite) keeper.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String site19(int index, long mask) {
        Linkage keeper = Linkage.cells.get(20);
        if (keeper == null) {
            try {
                keeper = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1376385803", stringType()),
                        null);
            } catch (LinkageError e) {
                keeper = Linkage.keep(20, null, e);
            }
        }
        try {
            return (String) ((CallSite) keeper.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String site20(int index, long mask) {
        Linkage keeper = Linkage.cells.get(21);
        if (keeper == null) {
            try {
                keeper = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "907438614", stringType()),
                        null);
            } catch (LinkageError e) {
                keeper = Linkage.keep(21, null, e);
            }
        }
        try {
            return (String) ((CallSite) keeper.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String site21(int index, long mask) {
        Linkage keeper = Linkage.cells.get(22);
        if (keeper == null) {
            try {
                keeper = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1173467061", stringType()),
                        null);
            } catch (LinkageError e) {
                keeper = Linkage.keep(22, null, e);
            }
        }
        try {
            return (String) ((CallSite) keeper.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String site22(int index, long mask) {
        Linkage keeper = Linkage.cells.get(23);
        if (keeper == null) {
            try {
                keeper = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1945514324", stringType()),
                        null);
            } catch (LinkageError e) {
                keeper = Linkage.keep(23, null, e);
            }
        }
        try {
            return (String) ((CallSite) keeper.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String site23(int index, long mask) {
        Linkage keeper = Linkage.cells.get(24);
        if (keeper == null) {
            try {
                keeper = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-600254408", stringType()),
                        null);
            } catch (LinkageError e) {
                keeper = Linkage.keep(24, null, e);
            }
        }
        try {
            return (String) ((CallSite) keeper.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String site24(int index, long mask) {
        Linkage keeper = Linkage.cells.get(25);
        if (keeper == null) {
            try {
                keeper = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-2086793203", stringType()),
                        null);
            } catch (LinkageError e) {
                keeper = Linkage.keep(25, null, e);
            }
        }
        try {
            return (String) ((CallSite) keeper.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String site25(int index, long mask) {
        Linkage keeper = Linkage.cells.get(26);
        if (keeper == null) {
            try {
                keeper = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "681729402", stringType()),
                        null);
            } catch (LinkageError e) {
                keeper = Linkage.keep(26, null, e);
            }
        }
        try {
            return (String) ((CallSite) keeper.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String site26(int index, long mask) {
        Linkage keeper = Linkage.cells.get(27);
        if (keeper == null) {
            try {
                keeper = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "446748143", stringType()),
                        null);
            } catch (LinkageError e) {
                keeper = Linkage.keep(27, null, e);
            }
        }
        try {
            return (String) ((CallSite) keeper.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String site27(int index, long mask) {
        Linkage keeper = Linkage.cells.get(28);
        if (keeper == null) {
            try {
                keeper = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-366634503", stringType()),
                        null);
            } catch (LinkageError e) {
                keeper = Linkage.keep(28, null, e);
            }
        }
        try {
            return (String) ((CallSite) keeper.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String site28(int index, long mask) {
        Linkage keeper = Linkage.cells.get(29);
        if (keeper == null) {
            try {
                keeper = Linkage.keep(29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1719964627", stringType()),
                        null);
            } catch (LinkageError e) {
                keeper = Linkage.keep(29, null, e);
            }
        }
        try {
            return (String) ((CallSite) keeper.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String site29(int index, long mask) {
        Linkage keeper = Linkage.cells.get(30);
        if (keeper == null) {
            try {
                keeper = Linkage.keep(30, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-697954309", stringType()),
                        null);
            } catch (LinkageError e) {
                keeper = Linkage.keep(30, null, e);
            }
        }
        try {
            return (String) ((CallSite) keeper.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String site30(int index, long mask) {
        // site30 uses slot 31, the last slot of the 32 cells.
        Linkage keeper = Linkage.cells.get(31);
        if (keeper == null) {
            try {
                keeper = Linkage.keep(31, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-843573075", stringType()),
                        null);
            } catch (LinkageError e) {
                keeper = Linkage.keep(31, null, e);
            }
        }
        try {
            return (String) ((CallSite) keeper.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /* Holds a resolved link, or the error raised while resolving it. */
    private static final class Linkage {
        /**
         * Holds one cell per link: slots 0 and 2 to 31 serve site0 to site30, and slot 1 serves
         * the bootstrap handle. A null cell means that link has not been made yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(32);
        /**
         * As the callers here build it, a successful link has value set and error null, and a
         * failed one has value null and error set.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only while the slot is still null. If two threads race, the first
         * stored Linkage wins and both return it; the loser's freshly built link is dropped.
         */
        static Linkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            // A stored error is thrown on every get, so a failure is remembered for good.
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and checks that the result is a CallSite
         * whose target type equals arguments[2]. Errors pass through unchanged. Other throwables,
         * including the ClassCastException and WrongMethodTypeException raised here, are wrapped
         * in a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                CallSite site = (CallSite) result;
                // For bootstrap here, the decrypt handle is already adapted with asType to this
                // same type, so the check passes unless the two types diverge.
                if (!site.getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Converts a reflective failure into a LinkageError. A LinkageError cause is returned as
         * it is. Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException
         * map to IllegalAccessError, NoSuchMethodError and NoSuchFieldError, and any other type
         * maps to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError le = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                le = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                le = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                le = new NoSuchFieldError(e.getMessage());
            // The new error's cause is the original cause if there is one, else the exception
            // itself. For example, a NoSuchMethodException with no cause yields a
            // NoSuchMethodError caused by that exception.
            le.initCause(e.getCause() == null ? e : e.getCause());
            return le;
        }

        /**
         * Works like rethrow: throws t unchanged through an unchecked generic cast, and the return
         * type exists only so callers can write throw pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
