/*
 * Models a CONSTANT_Module constant-pool entry that holds one index to a Utf8 entry with the
 * module name. Entries are read from or written to class-file bytes, compared by that index and
 * copied between pools by re-adding the name text. print gets its label text through moduleSite,
 * which links once to decrypt through bootstrap and caches the result in Linkage.cells. The static
 * initializer must fill encryptedStrings before decrypt can read slot 0.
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

/**
 * Module
 *
 */
class ModuleInfo extends ConstInfo {
    /**
     * Tag 19 is the class-file constant-pool tag for a module entry; write emits it as the first
     * byte.
     */
    static final int tag = 19;

    int name; // name_index (Utf8_info)

    /**
     * index is this entry's own position in its pool and goes to ConstInfo; name must already be a
     * Utf8 index in that pool.
     */
    public ModuleInfo(int name, int index) {
        super(index);
        this.name = name;
    }

    /**
     * Reads only the two-byte name index, so the stream must already be positioned just past the
     * tag byte.
     */
    public ModuleInfo(DataInputStream in, int index) throws IOException {
        super(index);
        name = in.readUnsignedShort();
    }

    /**
     * Uses the raw name index as the hash, which agrees with equals: both look only at name, so
     * entries at different pool positions with the same name index are equal.
     */
    @Override
    public int hashCode() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ModuleInfo
            && ((ModuleInfo)obj).name == name;
    }

    @Override
    public int getTag() {
        return tag;
    }

    /**
     * The index is resolved against cp, so cp must be the pool that owns this entry or the text
     * comes from an unrelated Utf8 entry.
     */
    public String getModuleName(ConstPool cp) {
        return cp.getUtf8Info(name);
    }

    /**
     * Copies the text, not the index, because indexes differ between pools: it reads the name from
     * src, adds it to dest, adds a module entry pointing at the new Utf8 index and returns that
     * entry's index in dest. classnames is not applied to module names.
     */
    @Override
    public int copy(ConstPool src, ConstPool dest, Map<String,String> classnames) {
        String mod_name = src.getUtf8Info(name);
        int _name = dest.addUtf8Info(mod_name);
        return dest.addModuleInfo(_name);
    }

    /**
     * Same layout the stream constructor reads: one tag byte, then the index as two bytes, since
     * writeShort keeps only the low 16 bits.
     */
    @Override
    public void write(DataOutputStream out) throws IOException {
        out.writeByte(tag);
        out.writeShort(name);
    }

    @Override
    public void print(PrintWriter out) {
        // 0 & ~0 evaluates to 0, so this prints the text in string slot 0, then the numeric name
        // index on the same line.
        out.print(moduleSite(0 & ~0, 28674212438539567L));
        out.println(name);
    }
    /**
     * Bootstrap for the string call site: it finds static decrypt with type (int,long)String,
     * adapts it with asType to the requested type and wraps it in a MutableCallSite. methodName
     * only appears in the error message; any failure becomes a RuntimeException naming the class,
     * the name and the type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType type) {
        try {
        return new MutableCallSite(lookup.findStatic(ModuleInfo.class, "decrypt", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", ModuleInfo.class.getClassLoader()))
        .asType(type));
        }
        catch (Exception e) {
        throw new RuntimeException("javassist/bytecode/ModuleInfo:"+ methodName+":"+type.toString(), e);
        }
        }
        /**
         * Links cell 0 on first use by running bootstrap through Linkage.site with siteType and
         * stores either the call site or the LinkageError, so later calls reuse the link and a
         * failed link keeps throwing the same error.
         */
        private static String moduleSite(int index, long seed) {
            Linkage linked = Linkage.cells.get(0);
            if (linked == null) {
                try {
                    linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), -725107242+"", siteType()), null);
                }
                catch (LinkageError e) {
                    linked = Linkage.keep(0, null, e);
                }
            }
            try {
                final MethodHandle target = ((CallSite)linked.get()).getTarget();
                // invokeExact needs the static call type to be exactly (int,long)String, which the
                // String cast and the int and long arguments give.
                return (String)target.invokeExact(index, seed);
            }
            catch (Throwable t) {
                // pass rethrows the original throwable unchanged, even a checked one, without
                // wrapping it.
                throw Linkage.pass(t);
            }
        }
        
        /**
         * Caches the handle to bootstrap in cell 1; a reflective failure is turned into the
         * matching LinkageError by failure and stored, so get rethrows it on every later call.
         */
        private static MethodHandle bootstrapHandle() {
            Linkage linked = Linkage.cells.get(1);
            if (linked == null) {
                try {
                    linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ModuleInfo.class, "bootstrap", bootstrapType()), null);
                }
                catch (ReflectiveOperationException e) {
                    linked = Linkage.keep(1, null, Linkage.failure(e));
                }
                catch (LinkageError e) {
                    linked = Linkage.keep(1, null, e);
                }
            }
            return (MethodHandle)linked.get();
        }
        
        private static MethodType bootstrapType() {
            // Must match bootstrap's parameters (Lookup, String, MethodType) and Object return, or
            // findStatic fails.
            return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
        }
        
        // Decrypts the string at the given index once and caches it.
        private static String decrypt(int index, long seed) {
            try {
                // The DES key comes from the seed alone; index only chooses which stored text is
                // decrypted.
                final long desKey = 0x57L ^ seed ^ 0x1fd5a8da3465530fL;
                // Only the first call for an index decrypts; later calls return the cached string.
                if (decryptedStrings[index] == null) {
                    Cipher cipher;
                    SecretKeyFactory factory;
                    try {
                        cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        factory = SecretKeyFactory.getInstance("DES");
                    }
                    catch (Exception e) {
                        throw new RuntimeException("javassist/bytecode/ModuleInfo");
                    }
                    // Splits the long into eight bytes, most significant first: byte i is (key <<
                    // 8i) >>> 56, so 0x0102030405060708 gives 01, 02, up to 08.
                    final byte[] keyBytes = new byte[8];
                    keyBytes[0] = (byte)(desKey >>> 56);
                    for (int i = 1; i < 8; ++i) {
                        keyBytes[i] = (byte)(desKey << 8 * i >>> 56);
                    }
                    // Base64-decodes the stored text, decrypts it with DES/CBC/PKCS5Padding and
                    // builds the String with the platform default charset.
                    cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
                    (decryptedStrings)[index] = new String(cipher.doFinal(Base64.getDecoder().decode((encryptedStrings)[index])));
                }
                return decryptedStrings[index];
            }
            catch (Throwable t) {
                throw Linkage.pass(t);
            }
        }
        
        /**
         * Fills encryptedStrings with the Base64 texts; count is 1, so the loop runs once with
         * step 0.
         */
        private static void initEncryptedStrings() {
            try {
                final long initKey = key ^ 0x1fd5a8da3465530fL;
                final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                final SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
                final byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte)(initKey >>> 56);
                for (int i = 1; i < 8; ++i) {
                    keyBytes[i] = (byte)(initKey << 8 * i >>> 56);
                }
                cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
                final int count = 1;
                for (int step = 0; step < count; ++step) {
                    switch (step) {
                        case 0: {
                            encryptedStrings[0] = "ad91DZGcTuPkHAVAK1g9sg==";
                            continue;
                        }
                        case 1: {
                            encryptedStrings[0] = "ad91DZGcTuPmFa9Nqr7dAw==";
                            continue;
                        }
                        case 2: {
                            encryptedStrings[0] = "fC8r1tnDgbU3WXiSoxx4NA==";
                            continue;
                        }
                        case 4: {
                            encryptedStrings[0] = "H46/z0Dfu6VGOsg3TkJ3Bg==";
                            continue;
                        }
                    }
                }
            }
            catch (Throwable t) {
                throw Linkage.pass(t);
            }
        }
        
        private static MethodType siteType() {
            // Type of every string site, (int,long) returning String; Linkage.site checks the
            // call-site target against it.
            return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
        }
        
        /**
         * One Base64 text per string slot, read by decrypt.
         */
        private static String[] encryptedStrings;
        /**
         * Entries stay null until decrypt fills them, and null is what marks a slot as not yet
         * decrypted.
         */
        private static String[] decryptedStrings;
        private static final long key;
        static {
            // Both arrays are allocated before initEncryptedStrings writes into them, so this
            // order is required.
            encryptedStrings = new String[1];
            decryptedStrings = new String[1];
            key = 28674212438539640L;
            initEncryptedStrings();
        }
        
        /**
         * Keeps the result of one linkage attempt, either a value or a LinkageError, shared by all
         * threads through cells.
         */
        private static final class Linkage {
            static final AtomicReferenceArray<Linkage> cells;
            final Object value;
            final LinkageError error;
            
            /**
             * compareAndSet stores only into an empty cell, and the cell is then read back, so
             * when threads race they all get the first stored result.
             */
            private static Linkage keep(final int n, final Object o, final LinkageError error) {
                Linkage.cells.compareAndSet(n, null, new Linkage(o, error));
                return Linkage.cells.get(n);
            }
            
            static {
                // Two cells: 0 for the string call site, 1 for the bootstrap handle.
                cells = new AtomicReferenceArray<Linkage>(2);
            }
            
            /**
             * Maps a reflective exception to the LinkageError the JVM would raise. An existing
             * LinkageError cause is returned as it is. Otherwise IllegalAccessException gives
             * IllegalAccessError, NoSuchMethodException gives NoSuchMethodError,
             * NoSuchFieldException gives NoSuchFieldError and anything else gives
             * IncompatibleClassChangeError, with the cause chained.
             */
            private static LinkageError failure(final ReflectiveOperationException ex) {
                if (ex.getCause() instanceof LinkageError) {
                    return (LinkageError)ex.getCause();
                }
                IncompatibleClassChangeError incompatibleClassChangeError = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) {
                    incompatibleClassChangeError = new IllegalAccessError(ex.getMessage());
                }
                if (ex instanceof NoSuchMethodException) {
                    incompatibleClassChangeError = new NoSuchMethodError(ex.getMessage());
                }
                if (ex instanceof NoSuchFieldException) {
                    incompatibleClassChangeError = new NoSuchFieldError(ex.getMessage());
                }
                incompatibleClassChangeError.initCause((ex.getCause() == null) ? ex : ex.getCause());
                return incompatibleClassChangeError;
            }
            
            /**
             * Runs the bootstrap with array as (lookup, name, type). The result must be a CallSite
             * whose target type equals array[2], or ClassCastException or WrongMethodTypeException
             * follows. Errors pass through unchanged and other throwables become
             * BootstrapMethodError.
             */
            private static Object site(final MethodHandle methodHandle, final Object... array) {
                try {
                    final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                    if (!(invokeWithArguments instanceof CallSite)) {
                        throw new ClassCastException();
                    }
                    if (((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                        return invokeWithArguments;
                    }
                    throw new WrongMethodTypeException();
                }
                catch (Error fault) {
                    throw fault;
                }
                catch (Throwable thrown) {
                    throw new BootstrapMethodError(thrown);
                }
            }
            
            private Linkage(final Object value, final LinkageError error) {
                this.value = value;
                this.error = error;
            }
            
            private static Object constant(final MethodHandle methodHandle, final Object... array) {
                try {
                    if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                        throw new BootstrapMethodError();
                    }
                    return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
                }
                catch (Error fault) {
                    throw fault;
                }
                catch (Throwable thrown) {
                    throw new BootstrapMethodError(thrown);
                }
            }
            
            /**
             * A failed link is sticky: the stored error is rethrown on each call instead of
             * retrying.
             */
            private Object get() {
                if (this.error != null) {
                    throw this.error;
                }
                return this.value;
            }
            
            /**
             * The unchecked cast to T is erased, so any throwable is thrown as it is; the
             * RuntimeException return type only lets callers write throw pass(t).
             */
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
                throw (T)t;
            }
        }
}
