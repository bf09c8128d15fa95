/*
 * Models a CONSTANT_NameAndType constant-pool entry as two Utf8 indexes, one for the member name
 * and one for the type descriptor. Entries are read from and written to class-file bytes, compared
 * by both indexes, copied into another pool with class names in the descriptor remapped, and
 * renamed in place. renameClass changes only the descriptor index and re-keys the entry in the
 * optional cache, because the hash depends on that index. print gets its two label texts through
 * nameSite and separatorSite. Each of these links once to decrypt through bootstrap and caches the
 * result in its own Linkage.cells slot, and the static initializer must fill encryptedStrings
 * before either is used.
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
 * Constant pool entry of <code>name_and_type_info</code> structure.
 *
 */
class NameAndTypeInfo extends ConstInfo {
    /**
     * Tag 12 is the class-file constant-pool tag for a name-and-type entry; write emits it first.
     */
    static final int tag = 12;

    /**
     * Both are indexes of Utf8 entries in the owning pool, not the strings themselves; equals and
     * hashCode use both.
     */
    int memberName, typeDescriptor;

    /**
     * index is this entry's own pool position and goes to ConstInfo; name and type must already be
     * valid Utf8 indexes.
     */
    public NameAndTypeInfo(int name, int type, int index) {
        super(index);
        memberName = name;
        typeDescriptor = type;
    }

    /**
     * Reads the two indexes in class-file order, name then descriptor, and expects the tag byte to
     * have been consumed already.
     */
    public NameAndTypeInfo(DataInputStream in, int index) throws IOException {
        super(index);
        memberName = in.readUnsignedShort();
        typeDescriptor = in.readUnsignedShort();
    }

    @Override
    public int hashCode() {
        // Indexes are unsigned 16-bit, so the name index fills the high half and the descriptor
        // the low half: name 3 and descriptor 5 hash to 0x30005, which is 196613.
        return (memberName << 16) ^ typeDescriptor;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof NameAndTypeInfo) {
            NameAndTypeInfo nti = (NameAndTypeInfo)obj;
            // Both indexes must match; the entry's own pool position does not take part in
            // equality.
            return nti.memberName == memberName && nti.typeDescriptor == typeDescriptor;
        }
        else
            return false;
    }

    @Override
    public int getTag() {
        return tag;
    }

    /**
     * Rewrites only the descriptor; the member name index is left alone. It looks up the
     * descriptor text, renames oldName to newName in it and, if the result differs, points
     * typeDescriptor at a Utf8 entry for the new text.
     */
    @Override
    public void renameClass(ConstPool cp, String oldName, String newName,
                            Map<ConstInfo,ConstInfo> cache) {
        String type = cp.getUtf8Info(typeDescriptor);
        String type2 = Descriptor.rename(type, oldName, newName);
        // This is a reference comparison, so the entry is updated only when rename returns a
        // different String object.
        if (type != type2)
            if (cache == null)
                typeDescriptor = cp.addUtf8Info(type2);
            else {
                // The entry is removed before typeDescriptor changes because hashCode depends on
                // it; removing it afterwards would look in the wrong bucket and leave a stale key
                // behind.
                cache.remove(this);
                typeDescriptor = cp.addUtf8Info(type2);
                // Re-inserted under its new hash, mapped to itself.
                cache.put(this, this);
            }
    }

    /**
     * Same steps as the single-name overload, but every old-to-new pair in nameChanges is applied
     * to the descriptor in one pass.
     */
    @Override
    public void renameClass(ConstPool cp, Map<String,String> nameChanges,
                            Map<ConstInfo,ConstInfo> cache) {
        String type = cp.getUtf8Info(typeDescriptor);
        String type2 = Descriptor.rename(type, nameChanges);
        if (type != type2)
            if (cache == null)
                typeDescriptor = cp.addUtf8Info(type2);
            else {
                // Same cache ordering as above: remove under the old hash, change the index, then
                // put under the new hash.
                cache.remove(this);
                typeDescriptor = cp.addUtf8Info(type2);
                cache.put(this, this);
            }
    }

    /**
     * Copies by text because indexes differ between pools. Both strings are read from src, only
     * the descriptor is remapped through classnames, both are added to dest as Utf8 entries, and
     * the index of the new name-and-type entry in dest is returned.
     */
    @Override
    public int copy(ConstPool src, ConstPool dest, Map<String,String> classnames) {
        String mname = src.getUtf8Info(memberName);
        String tdesc = src.getUtf8Info(typeDescriptor);
        tdesc = Descriptor.rename(tdesc, classnames);
        return dest.addNameAndTypeInfo(dest.addUtf8Info(mname), dest.addUtf8Info(tdesc));
    }

    /**
     * Layout matches the stream constructor: tag byte, name index, descriptor index, each index as
     * two bytes.
     */
    @Override
    public void write(DataOutputStream out) throws IOException {
        out.writeByte(tag);
        out.writeShort(memberName);
        out.writeShort(typeDescriptor);
    }

    @Override
    public void print(PrintWriter out) {
        // Prints the text in string slot 0, then the name index, then the text in slot 1, then the
        // descriptor index and a line end.
        out.print(nameSite(0, -8033695811956641330L));
        out.print(memberName);
        out.print(separatorSite(1, 0x908294392ec7f1e9L ^ 0x27L));
        out.println(typeDescriptor);
    }
    /**
     * Bootstrap shared by both string sites: it finds static decrypt as (int,long)String, adapts
     * it to the requested type and wraps it in a MutableCallSite. methodName only appears in the
     * error message, and any lookup failure becomes a RuntimeException naming the class, the name
     * and the type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType type) {
        try {
        return new MutableCallSite(lookup.findStatic(NameAndTypeInfo.class, "decrypt", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", NameAndTypeInfo.class.getClassLoader()))
        .asType(type));
        }
        catch (Exception e) {
        throw new RuntimeException("javassist/bytecode/NameAndTypeInfo:"+ methodName+":"+type.toString(), e);
        }
        }
        /**
         * Links cell 0 once through Linkage.site and stores either the call site or the
         * LinkageError, so every later call reuses that outcome.
         */
        private static String nameSite(int index, long seed) {
            Linkage linked = Linkage.cells.get(0);
            if (linked == null) {
                try {
                    linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), -1746435484+"", siteType()), null);
                }
                catch (LinkageError e) {
                    linked = Linkage.keep(0, null, e);
                }
            }
            try {
                final MethodHandle target = ((CallSite)linked.get()).getTarget();
                // invokeExact needs exactly (int,long)String at the call, which the cast and the
                // argument types give.
                return (String)target.invokeExact(index, seed);
            }
            catch (Throwable t) {
                throw Linkage.pass(t);
            }
        }
        
        /**
         * Caches the bootstrap handle in cell 1 for both nameSite and separatorSite; reflective
         * failures are stored as the matching LinkageError.
         */
        private static MethodHandle bootstrapHandle() {
            Linkage linked = Linkage.cells.get(1);
            if (linked == null) {
                try {
                    linked = Linkage.keep(1, MethodHandles.lookup().findStatic(NameAndTypeInfo.class, "bootstrap", bootstrapType()), null);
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
        
        /**
         * Must match bootstrap's (Lookup, String, MethodType) returning Object, or findStatic
         * fails.
         */
        private static MethodType bootstrapType() {
            return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
        }
        
        /**
         * Works like nameSite but owns cell 2, so each site links and fails independently while
         * sharing the bootstrap handle in cell 1.
         */
        private static String separatorSite(int index, long seed) {
            Linkage linked = Linkage.cells.get(2);
            if (linked == null) {
                try {
                    linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), 1841073911+"", siteType()), null);
                }
                catch (LinkageError e) {
                    linked = Linkage.keep(2, null, e);
                }
            }
            try {
                final MethodHandle target = ((CallSite)linked.get()).getTarget();
                return (String)target.invokeExact(index, seed);
            }
            catch (Throwable t) {
                throw Linkage.pass(t);
            }
        }
        
        // Decrypts the string at the given index once and caches it.
        private static String decrypt(int index, long seed) {
            try {
                // The DES key comes from the seed alone; index only chooses the stored text, so
                // each call site passes its own seed.
                final long desKey = seed ^ 0x27L ^ 0x96620541db6d7693L;
                // Decrypts only when the slot is still null; later calls return the cached string.
                if (decryptedStrings[index] == null) {
                    Cipher cipher;
                    SecretKeyFactory factory;
                    try {
                        cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        factory = SecretKeyFactory.getInstance("DES");
                    }
                    catch (Exception e) {
                        throw new RuntimeException("javassist/bytecode/NameAndTypeInfo");
                    }
                    // Splits the long into eight bytes, most significant first, via (key << 8i)
                    // >>> 56: 0x0102030405060708 gives 01, 02, up to 08.
                    final byte[] keyBytes = new byte[8];
                    keyBytes[0] = (byte)(desKey >>> 56);
                    for (int i = 1; i < 8; ++i) {
                        keyBytes[i] = (byte)(desKey << 8 * i >>> 56);
                    }
                    // The stored text is Base64-decoded, decrypted with DES/CBC/PKCS5Padding and
                    // turned into a String with the platform default charset.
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
         * Fills encryptedStrings; with count 1 the loop runs only step 0, which sets both slots.
         */
        private static void initEncryptedStrings() {
            try {
                final long initKey = key ^ 0x96620541db6d7693L;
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
                            encryptedStrings[0] = "NP4xC9ukH4KSu2Vo4SyYlg==";
                            encryptedStrings[1] = "gUMLwmSBIpjat4tV073e6w==";
                            continue;
                        }
                        case 1: {
                            encryptedStrings[0] = "NP4xC9ukH4Js6e3Fiia85wv8aZVaZnWD";
                            encryptedStrings[1] = "gUMLwmSBIpjI+KhBEQoumA==";
                            continue;
                        }
                        case 2: {
                            encryptedStrings[0] = "ONgIpWjlyJZW/39PFNKvzQ==";
                            continue;
                        }
                        case 4: {
                            encryptedStrings[0] = "lbCE9npPTmeLz5v0JdTIjg==";
                            continue;
                        }
                    }
                }
            }
            catch (Throwable t) {
                throw Linkage.pass(t);
            }
        }
        
        /**
         * Type shared by both string sites; Linkage.site checks each call site's target against
         * it.
         */
        private static MethodType siteType() {
            return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
        }
        
        /**
         * One Base64 text per slot: slot 0 for nameSite and slot 1 for separatorSite.
         */
        private static String[] encryptedStrings;
        /**
         * Null entries mark slots that decrypt has not filled yet.
         */
        private static String[] decryptedStrings;
        private static final long key;
        static {
            // Both arrays hold two slots, matching the two indexes print uses, and must exist
            // before initEncryptedStrings runs.
            encryptedStrings = new String[2];
            decryptedStrings = new String[2];
            key = -8033695811956641303L;
            initEncryptedStrings();
        }
        
        /**
         * Keeps one linkage outcome, either a value or a LinkageError, per cell, shared across
         * threads.
         */
        private static final class Linkage {
            static final AtomicReferenceArray<Linkage> cells;
            final Object value;
            final LinkageError error;
            
            /**
             * compareAndSet writes only into an empty cell and the cell is read back, so racing
             * threads all see the first stored outcome.
             */
            private static Linkage keep(final int n, final Object o, final LinkageError error) {
                Linkage.cells.compareAndSet(n, null, new Linkage(o, error));
                return Linkage.cells.get(n);
            }
            
            static {
                // Three cells: 0 for the name site, 1 for the bootstrap handle, 2 for the
                // separator site.
                cells = new AtomicReferenceArray<Linkage>(3);
            }
            
            /**
             * Turns a reflective exception into the LinkageError the JVM would raise. An existing
             * LinkageError cause is returned directly; otherwise access, missing-method and
             * missing-field cases map to their Error types and anything else to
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
             * Invokes the bootstrap with (lookup, name, type) and accepts only a CallSite whose
             * target type equals array[2]. Errors propagate unchanged and any other throwable is
             * wrapped in BootstrapMethodError.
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
             * A stored error is rethrown on every call, so a failed link is never retried.
             */
            private Object get() {
                if (this.error != null) {
                    throw this.error;
                }
                return this.value;
            }
            
            /**
             * The cast to T is erased, so any throwable, checked or not, is thrown unchanged; the
             * return type only lets callers write throw pass(t).
             */
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
                throw (T)t;
            }
        }
}
