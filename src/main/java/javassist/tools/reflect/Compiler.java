/*
 * Turns the classes named on the command line into reflective classes with Javassist and writes
 * the changed class files. main hands the arguments to parse, which builds one entry per class
 * name, and processClasses then makes each entry reflective and writes it out. Every message and
 * option literal comes from a stringN method. Each stringN method links a cached call site once
 * through Linkage and bootstrap, and then calls decryptString. decryptString DES-decrypts one slot
 * of encryptedStrings, which the static initializer fills.
 */
package javassist.tools.reflect;

import java.io.PrintStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.ClassPool;
import javassist.CtClass;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * A Java bytecode translator for supporting runtime reflection.
 * It makes the classes given on the command line reflective and writes
 * the translated class files.
 */
public class Compiler {
    public Compiler() {}
 
    /**
     * Reads and translates class files for runtime reflection provided by
     * Javassist.
     */
    public static void main(String[] args) throws Exception {
        // With no arguments the usage text goes to standard error and no class pool work starts.
        if (args.length == 0) {
            help(System.err);
            return;
        }
 
        // One slot per argument is always enough, because parse stores at most one entry for each
        // argument.
        CompiledClass[] entries = new CompiledClass[args.length];
        int n = parse(args, entries);
        // parse returns -1 for malformed input, so any result below one ends the run with a
        // message.
        if (n < 1) {
            System.err.println(string0(0, 6695795012942423095L));
            return;
        }

        Compiler.processClasses(entries, n);
    }
 
    private static void processClasses(CompiledClass[] entries, int n) throws Exception {
        // start is called on the pool before any class is fetched from it.
        Reflection reflection = new Reflection();
        ClassPool pool = ClassPool.getDefault();
        reflection.start(pool);
        for (int i = 0; i < n; ++i) {
            CtClass ctClass = pool.get(entries[i].classname);
            // An entry with neither a metaobject nor a class object is reported and skipped, so
            // the second loop still writes it unchanged.
            if (entries[i].metaobject == null && entries[i].classobject == null) {
                System.err.println(ctClass.getName() + string1(7, 6695795012942423095L));
                continue;
            }
 
            String metaobj;
            // Each missing class name falls back to a fixed default, so one given option is
            // enough.
            if (entries[i].metaobject == null) {
                metaobj = string2(1, 6695795012942423095L);
            } else {
                metaobj = entries[i].metaobject;
            }
 
            String classobj;
            if (entries[i].classobject == null) {
                classobj = string3(2, 6695795012942423095L);
            } else {
                classobj = entries[i].classobject;
            }

            // A false result only prints a message; the summary line below is still printed and
            // the file is still written later.
            if (!reflection.makeReflective(ctClass, pool.get(metaobj), pool.get(classobj))) {
                System.err.println(string4(3, 6695795012942423095L) + ctClass.getName()
                        + string5(4, 6695795012942423095L));
            }

            System.err.println(ctClass.getName() + string6(5, 6695795012942423095L) + metaobj
                    + string7(6, 6695795012942423095L) + classobj);
        }
 
        // This second pass starts only after every class has gone through makeReflective, and each
        // class goes to onLoad before its file is written.
        for(int i = 0; i < n; ++i) {
            reflection.onLoad(pool, entries[i].classname);
            pool.get(entries[i].classname).writeFile();
        }
    }
 
    /**
     * n is the index of the latest class entry, and each option applies to it. For example, with
     * args {"A", option, "M", "B"}, n becomes 0, then result[0] gets "M", then n becomes 1, and
     * the method returns 2.
     */
    private static int parse(String[] args, CompiledClass[] result) {
        int n = -1;

        for (int i = 0; i < args.length; ++i) {
            String arg = args[i];
            if (arg.equals(string8(8, 6695795012942423095L))) {
                // An option is rejected when no class precedes it or when no value follows it.
                if (n < 0 || i + 1 >= args.length) {
                    return -1;
                }
                // The ++i consumes the value so the loop does not read it as a class name;
                // repeating the option overwrites the earlier value.
                result[n].metaobject = args[++i];
            } else if (arg.equals(string9(9, 6695795012942423095L))) {
                if (n < 0 || i + 1 >= args.length) {
                    return -1;
                }

                result[n].classobject = args[++i];
            } else if (arg.charAt(0) == '-') {
                return -1;
            } else {
                CompiledClass cc = new CompiledClass();
                cc.classname = arg;
                cc.metaobject = null;
                cc.classobject = null;
                // The pre-increment moves n from -1 to 0 for the first class.
                result[++n] = cc;
            }
        }
 
        // Turns the last index into a count; with no class names this gives 0.
        return n + 1;
    }
 
    private static void help(PrintStream out) {
        out.println(string10(10, 6695795012942423095L));
        out.println(string11(11, 6695795012942423095L));
    }

    /**
     * Bootstrap that links a string call site to decryptString.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        // The name argument is used only to build this error message.
        String declaringClass = "javassist/tools/reflect/Compiler";

        try {
            // Links the call site to decryptString. asType adapts the (int, long) String handle to
            // the requested type, and a mismatch ends up in the RuntimeException below.
            return new MutableCallSite(caller.findStatic(Compiler.class, "decryptString",
                    MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", Compiler.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(declaringClass + ":" + name + ":" + type.toString(), e);
        }
    }

    // ====================================================================
    // String Encryption
    // ====================================================================

    private static long key;
    /**
     * The twelve entries are indexed by the first argument of decryptString, and initStrings fills
     * them.
     */
    private static String[] encryptedStrings = new String[12];
    /**
     * Runs parallel to encryptedStrings; a non-null entry is returned without decrypting again.
     */
    private static String[] decryptedCache = new String[12];

    /**
     * Decrypts the string at the given index with a DES key derived from
     * the given value, caching the result.
     */
    private static String decryptString(int i, long key) {
        try {
            // Every call site passes 6695795012942423095L. XOR with 0xA gives
            // 6695795012942423101L, the value initStrings stores in key, so both methods derive
            // the same DES key bytes.
            key = key ^ 0xAL ^ 0x4049E7184B71D101L;

            // The cache is indexed only by i, so after the first decryption the key argument no
            // longer affects the result for that index.
            if (decryptedCache[i] != null) {
                return decryptedCache[i];
            }

            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                skf = SecretKeyFactory.getInstance("DES");
            } catch (Exception e) {
                throw new RuntimeException("javassist/tools/reflect/Compiler");
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);

            // Fills keyBytes with the long's bytes from most to least significant, the eight bytes
            // that DESKeySpec reads.
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) ((key << (8 * j)) >>> 56);
            }

            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    skf.generateSecret(new DESKeySpec(keyBytes)),
                    iv
            );

            // Base64 text is decoded first because the table holds text, and doFinal also strips
            // the PKCS5 padding. new String uses the platform default charset.
            byte[] bytes = Base64.getDecoder().decode(encryptedStrings[i]);
            decryptedCache[i] = new String(cipher.doFinal(bytes));
            return decryptedCache[i];
        } catch (Throwable t) {
            // rethrow passes checked exceptions through even though this method declares none.
            throw rethrow(t);
        }
    }

    private static void initStrings() {
        try {
            // Sets the static key field that decryptString's key argument is matched against in
            // the XOR trace above.
            key = 6695795012942423101L;
            long decryptKey = key ^ 0x4049E7184B71D101L;

            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decryptKey >>> 56);

            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) ((decryptKey << (8 * j)) >>> 56);
            }

            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    skf.generateSecret(new DESKeySpec(keyBytes)),
                    iv
            );

            for (int i = 0; i < 0 + 1; i++) {
                switch (i) {
                    case 0:
                    // This branch fills all twelve slots that decryptString reads.
                    encryptedStrings[0] = "SBP98aXzEfX+JZw8dQfDsA==";
encryptedStrings[1] = "C6/pL6EegfIwkeT4yCazErKnhQ5mDtXqroblrFkHmOV28OSWIPDj+A==";
encryptedStrings[2] = "C6/pL6EegfIwkeT4yCazErKnhQ5mDtXq4oEaApTUgQ2Md/fzAaNZKg==";
encryptedStrings[3] = "py8sAkPIsnSYQr89DYHeLQ==";
encryptedStrings[4] = "NM16W5Wwf1zqHWd5nepE8qXO7Kv6FhDsysq4zvSAAPPMGCNxpeOwCw==";
encryptedStrings[5] = "/8gSLhsXbMc=";
encryptedStrings[6] = "G1QrGadrxe0=";
encryptedStrings[7] = "bXDhvG7ZZ0pWQHwBXYu0iCbONkv7zvV7";
encryptedStrings[8] = "iLLef56+4Hs=";
encryptedStrings[9] = "FVgz4omyfjk=";
encryptedStrings[10] = "pM4W6rRFbuD086NipQYOapFu+fmul4Q6yJK8LmMeBFD5QF3T0urFliP4pJqZMcvl";
encryptedStrings[11] = "XyLN2zrZIXK/klcOHdHyS5/zGQbRb/91B7ZlZDf+BvQWELhAH/Rt6lYZ2gFooLLwOdvdwODAjt96Ka9ATZsjxXGnOZ+QNtyx";
                    break;
                    case 1:
                    encryptedStrings[0] = "SBP98aXzEfXPIrUiMEFUEaaSMufGfOJr";
encryptedStrings[1] = "C6/pL6EegfIwkeT4yCazErKnhQ5mDtXqroblrFkHmOUJBY1XAs2lGA==";
encryptedStrings[2] = "C6/pL6EegfIwkeT4yCazErKnhQ5mDtXq4oEaApTUgQ0PkWKeB6hCJAzsTd14X06H";
encryptedStrings[3] = "py8sAkPIsnQyfadJoJIC1w==";
encryptedStrings[4] = "NM16W5Wwf1zqHWd5nepE8qXO7Kv6FhDsysq4zvSAAPPr03vHzwloag==";
encryptedStrings[5] = "hl+/zDkkMm4=";
encryptedStrings[6] = "pnPmq9lqucA=";
encryptedStrings[7] = "bXDhvG7ZZ0pWQHwBXYu0iORiqXwktUAG";
encryptedStrings[8] = "+Gr1kCIGSoQ=";
encryptedStrings[9] = "wNqLZRdPhpE=";
encryptedStrings[10] = "pM4W6rRFbuD086NipQYOapFu+fmul4Q6yJK8LmMeBFD5QF3T0urFllB4qlIuYehR";
encryptedStrings[11] = "XyLN2zrZIXK/klcOHdHyS5/zGQbRb/91B7ZlZDf+BvQWELhAH/Rt6lYZ2gFooLLwOdvdwODAjt96Ka9ATZsjxdb5qpW1RRoE";
                    break;
                    case 2:
                    encryptedStrings[0] = "1jnryclOYJ5a8RHBwzJhGFRYVZF8tih4";
                    break;
                    case 4:
                    encryptedStrings[0] = "tuOIL4tDyXzK9dQpQ7y8Kw==";
                    break;
                    default:
                    break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static {
        // Runs after the array field initializers above, so initStrings writes into existing
        // arrays.
        Compiler.initStrings();
    }

    /**
     * The cast to T is erased at runtime, so any Throwable, including a checked one, escapes
     * unchanged. The RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds one linkage outcome per call site. Cell 1 holds the bootstrap handle, and cells 0 and
     * 2 to 12 hold the string call sites.
     */
    private static final class Linkage {
        /**
         * One linkage result per call site, filled on first use.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);
        /**
         * Each object stored by keep in the shown code carries either a value or an error, with
         * the other left null.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores the result for a cell unless one is already there,
         * and returns the stored one.
         */
        static Linkage keep(int which, Object value, LinkageError error) {
            // compareAndSet lets only the first writer win, so threads racing on the same cell all
            // get the same stored result.
            cells.compareAndSet(which, null, new Linkage(value, error));
            return cells.get(which);
        }

        /**
         * Deliver the bootstrap value, or else throw its linkage error.
         * <p>
         * This accessor can be called many times.
         */
        Object get() {
            // Because the error is stored, a failed linkage fails the same way on every later
            // call.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type). The result must be a CallSite whose
         * target type equals args[2]. Errors pass through unchanged, and any other throwable is
         * wrapped in a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object obj = bootstrap.invokeWithArguments(args);
                if (!(obj instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite) obj;
                MethodType d = site.getTarget().type();
                if (!d.equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return obj;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap that takes at least two parameters with a Lookup first. The result
         * is passed through MethodHandles.identity for the class in args[2], which rejects a value
         * of the wrong type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object obj = bootstrap.invokeWithArguments(args);
                Class<?> type = (Class<?>) args[2];
                obj = MethodHandles.identity(type).invoke(obj);
                return obj;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Converts a reflective exception into the matching LinkageError, and returns the cause
         * directly when that cause is already a LinkageError.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError ce = new IncompatibleClassChangeError(ex.getMessage());
            // Each check below replaces the default error. These exception classes do not extend
            // one another, so at most one check applies.
            if (ex instanceof IllegalAccessException) {
                ce = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                ce = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                ce = new NoSuchFieldError(ex.getMessage());
            }
            // The original cause is kept when there is one; otherwise the reflective exception
            // itself becomes the cause.
            ce.initCause(ex.getCause() == null ? ex : ex.getCause());
            return ce;
        }

        /**
         * Works like rethrow; the explicit type argument used by callers lets checked exceptions
         * escape from the string methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T) ex;
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle, so the lookup runs at most once per successful keep.
        Linkage l = Linkage.cells.get(1);
        if (l == null) {
            try {
                // findStatic only succeeds if bootstrapType matches bootstrap's (Lookup, String,
                // MethodType) Object signature exactly.
                MethodHandle h = MethodHandles.lookup().findStatic(Compiler.class, "bootstrap", bootstrapType());
                l = Linkage.keep(1, h, null);
            } catch (ReflectiveOperationException ex) {
                l = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (LinkageError ex) {
                l = Linkage.keep(1, null, ex);
            }
        }

        return (MethodHandle) l.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] paramArray = new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, paramArray);
    }

    /**
     * Type of the string call sites.
     */
    private static MethodType stringSiteType() {
        // Matches the (IJ)Ljava/lang/String; descriptor of decryptString. Linkage.site requires
        // the target type to equal this type, and invokeExact depends on that.
        Class<?>[] paramArray = new Class[] {int.class, long.class};
        return MethodType.methodType(String.class, paramArray);
    }

    // ====================================================================
    // Indified string constants
    // ====================================================================

    private static String string0(int i, long key) {
        // Cell 0 is used because cell 1 holds the bootstrap handle; the later string methods use
        // cells 2 to 12.
        Linkage l = Linkage.cells.get(0);
        if (l == null) {
            try {
                // The numeric name reaches bootstrap only as part of its error message.
                Object obj = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "236457139", stringSiteType());
                l = Linkage.keep(0, obj, null);
            } catch (LinkageError ex) {
                l = Linkage.keep(0, null, ex);
            }
        }

        try {
            // get throws the stored LinkageError if linking this cell failed.
            CallSite cs = (CallSite) l.get();
            MethodHandle mh = cs.getTarget();
            // invokeExact needs the static types (int, long) String exactly, which the local
            // parameters and the cast provide.
            return (String) mh.invokeExact(i, key);
        } catch (Throwable ex) {
            throw Linkage.<RuntimeException>pass(ex);
        }
    }

    private static String string1(int i, long key) {
        // Same steps as string0, using cell 2.
        Linkage l = Linkage.cells.get(2);
        if (l == null) {
            try {
                Object obj = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "999035531", stringSiteType());
                l = Linkage.keep(2, obj, null);
            } catch (LinkageError ex) {
                l = Linkage.keep(2, null, ex);
            }
        }

        try {
            CallSite cs = (CallSite) l.get();
            MethodHandle mh = cs.getTarget();
            return (String) mh.invokeExact(i, key);
        } catch (Throwable ex) {
            throw Linkage.<RuntimeException>pass(ex);
        }
    }

    private static String string2(int i, long key) {
        // Same steps, using cell 3; the caller reads the default metaobject class name through
        // this call.
        Linkage l = Linkage.cells.get(3);
        if (l == null) {
            try {
                Object obj = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-181151347", stringSiteType());
                l = Linkage.keep(3, obj, null);
            } catch (LinkageError ex) {
                l = Linkage.keep(3, null, ex);
            }
        }

        try {
            CallSite cs = (CallSite) l.get();
            MethodHandle mh = cs.getTarget();
            return (String) mh.invokeExact(i, key);
        } catch (Throwable ex) {
            throw Linkage.<RuntimeException>pass(ex);
        }
    }

    private static String string3(int i, long key) {
        // Same steps, using cell 4; the caller reads the default class object name through this
        // call.
        Linkage l = Linkage.cells.get(4);
        if (l == null) {
            try {
                Object obj = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "449791833", stringSiteType());
                l = Linkage.keep(4, obj, null);
            } catch (LinkageError ex) {
                l = Linkage.keep(4, null, ex);
            }
        }

        try {
            CallSite cs = (CallSite) l.get();
            MethodHandle mh = cs.getTarget();
            return (String) mh.invokeExact(i, key);
        } catch (Throwable ex) {
            throw Linkage.<RuntimeException>pass(ex);
        }
    }

    private static String string4(int i, long key) {
        // Same steps, using cell 5.
        Linkage l = Linkage.cells.get(5);
        if (l == null) {
            try {
                Object obj = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-578975915", stringSiteType());
                l = Linkage.keep(5, obj, null);
            } catch (LinkageError ex) {
                l = Linkage.keep(5, null, ex);
            }
        }

        try {
            CallSite cs = (CallSite) l.get();
            MethodHandle mh = cs.getTarget();
            return (String) mh.invokeExact(i, key);
        } catch (Throwable ex) {
            throw Linkage.<RuntimeException>pass(ex);
        }
    }

    private static String string5(int i, long key) {
        // Same steps, using cell 6.
        Linkage l = Linkage.cells.get(6);
        if (l == null) {
            try {
                Object obj = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1152318723", stringSiteType());
                l = Linkage.keep(6, obj, null);
            } catch (LinkageError ex) {
                l = Linkage.keep(6, null, ex);
            }
        }

        try {
            CallSite cs = (CallSite) l.get();
            MethodHandle mh = cs.getTarget();
            return (String) mh.invokeExact(i, key);
        } catch (Throwable ex) {
            throw Linkage.<RuntimeException>pass(ex);
        }
    }

    private static String string6(int i, long key) {
        // Same steps, using cell 7.
        Linkage l = Linkage.cells.get(7);
        if (l == null) {
            try {
                Object obj = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1091023348", stringSiteType());
                l = Linkage.keep(7, obj, null);
            } catch (LinkageError ex) {
                l = Linkage.keep(7, null, ex);
            }
        }

        try {
            CallSite cs = (CallSite) l.get();
            MethodHandle mh = cs.getTarget();
            return (String) mh.invokeExact(i, key);
        } catch (Throwable ex) {
            throw Linkage.<RuntimeException>pass(ex);
        }
    }

    private static String string7(int i, long key) {
        // Same steps, using cell 8.
        Linkage l = Linkage.cells.get(8);
        if (l == null) {
            try {
                Object obj = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-167482392", stringSiteType());
                l = Linkage.keep(8, obj, null);
            } catch (LinkageError ex) {
                l = Linkage.keep(8, null, ex);
            }
        }

        try {
            CallSite cs = (CallSite) l.get();
            MethodHandle mh = cs.getTarget();
            return (String) mh.invokeExact(i, key);
        } catch (Throwable ex) {
            throw Linkage.<RuntimeException>pass(ex);
        }
    }

    private static String string8(int i, long key) {
        // Same steps, using cell 9; parse compares each argument with the result to detect the
        // metaobject option.
        Linkage l = Linkage.cells.get(9);
        if (l == null) {
            try {
                Object obj = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1473686508", stringSiteType());
                l = Linkage.keep(9, obj, null);
            } catch (LinkageError ex) {
                l = Linkage.keep(9, null, ex);
            }
        }

        try {
            CallSite cs = (CallSite) l.get();
            MethodHandle mh = cs.getTarget();
            return (String) mh.invokeExact(i, key);
        } catch (Throwable ex) {
            throw Linkage.<RuntimeException>pass(ex);
        }
    }

    private static String string9(int i, long key) {
        // Same steps, using cell 10; parse compares the result to detect the class object option.
        Linkage l = Linkage.cells.get(10);
        if (l == null) {
            try {
                Object obj = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-418415307", stringSiteType());
                l = Linkage.keep(10, obj, null);
            } catch (LinkageError ex) {
                l = Linkage.keep(10, null, ex);
            }
        }

        try {
            CallSite cs = (CallSite) l.get();
            MethodHandle mh = cs.getTarget();
            return (String) mh.invokeExact(i, key);
        } catch (Throwable ex) {
            throw Linkage.<RuntimeException>pass(ex);
        }
    }

    private static String string10(int i, long key) {
        // Same steps, using cell 11; help prints this result as its first line.
        Linkage l = Linkage.cells.get(11);
        if (l == null) {
            try {
                Object obj = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "211586162", stringSiteType());
                l = Linkage.keep(11, obj, null);
            } catch (LinkageError ex) {
                l = Linkage.keep(11, null, ex);
            }
        }

        try {
            CallSite cs = (CallSite) l.get();
            MethodHandle mh = cs.getTarget();
            return (String) mh.invokeExact(i, key);
        } catch (Throwable ex) {
            throw Linkage.<RuntimeException>pass(ex);
        }
    }

    private static String string11(int i, long key) {
        // Same steps, using cell 12, the last of the 13 cells; help prints this result as its
        // second line.
        Linkage l = Linkage.cells.get(12);
        if (l == null) {
            try {
                Object obj = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1724180933", stringSiteType());
                l = Linkage.keep(12, obj, null);
            } catch (LinkageError ex) {
                l = Linkage.keep(12, null, ex);
            }
        }

        try {
            CallSite cs = (CallSite) l.get();
            MethodHandle mh = cs.getTarget();
            return (String) mh.invokeExact(i, key);
        } catch (Throwable ex) {
            throw Linkage.<RuntimeException>pass(ex);
        }
    }
}
