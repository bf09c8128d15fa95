/*
 * Models one field entry of a class file: access flags, constant-pool indices for the name and
 * descriptor, and a list of attributes, all resolved against constPool. A field is either built
 * from strings, which adds entries to the pool, or parsed by read from a stream, and write emits
 * the same layout back. compact and prune move the field to another pool by re-adding its strings
 * and copying attributes, switching constPool only at the end so lookups still hit the old pool.
 * Some literal strings come at run time from lazily linked call sites that decrypt a Base64 table
 * filled by the static initializer.
 */
package javassist.bytecode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * A <code>field_info</code> structure in a class file.
 */
public final class FieldInfo {
    /**
     * Pool that the name, the descriptor and every attribute refer to; compact and prune replace
     * it after copying their contents.
     */
    ConstPool constPool;

    /**
     * The <code>access_flags</code> of the field declarator. It is
     * a bit mask constructed by AccessFlag.
     *
     * @see AccessFlag
     */
    int accessFlags;
    int name;   // constant pool index
    /**
     * Filled lazily by getName and set directly by the public constructor and setName, so it must
     * change whenever name changes.
     */
    String cachedName;
    String cachedType;
    int descriptor;
    /**
     * Stays null until read, getAttributes or addAttribute creates a list; write treats null as
     * zero attributes.
     */
    List<AttributeInfo> attribute; // may be null

    /**
     * Shared by both constructors; name and descriptor stay 0 until the caller fills them.
     */
    private FieldInfo(ConstPool cp) {
        constPool = cp;
        accessFlags = 0;
        attribute = null;
    }

    /**
     * Constructs a <code>field_info</code> structure.
     *
     * <p>To set the access flags, call <code>setAccessFlags()</code>.
     *
     * @param cp the constant pool table of the class that the field
     *           belongs to.
     * @param fieldName the name of the field.
     * @param desc      the descriptor of the field.
     * @see #setAccessFlags(int)
     * @see AccessFlag
     */
    public FieldInfo(ConstPool cp, String fieldName, String desc) {
        this(cp);
        name = cp.addUtf8Info(fieldName);
        // Seeding the cache lets the first getName skip the pool lookup.
        cachedName = fieldName;
        descriptor = cp.addUtf8Info(desc);
    }

    FieldInfo(ConstPool cp, DataInputStream in) throws IOException {
        // constPool must be set before read, because AttributeInfo.read receives it while parsing
        // each attribute.
        this(cp);
        read(in);
    }

    /**
     * Obtains the string representation of the field.
     */
    public String toString() {
        // Joins name and descriptor with a separator string returned by stringSite0 for slot 0 of
        // decryptedStrings.
        return getName() + stringSite0(0, 5479887282513915021L) + getDescriptor();
    }

    void compact(ConstPool cp) {
        // Name and descriptor are read while constPool is still the old pool and then added to cp;
        // assigning constPool first would look the old indices up in the wrong table.
        name = cp.addUtf8Info(getName());
        descriptor = cp.addUtf8Info(getDescriptor());
        // Every attribute is copied into cp, unlike prune, which keeps only a fixed subset.
        attribute = AttributeInfo.copyAll(attribute, cp);
        constPool = cp;
    }

    void prune(ConstPool cp) {
        // Only attributes collected into this list survive; any other attribute on the field is
        // dropped.
        List<AttributeInfo> newAttributes = new ArrayList<AttributeInfo>();
        // The attribute name comes from stringSite1 with index 1, since 1 & ~0 is 1; each
        // attribute found is copied into cp before being kept.
        AttributeInfo invisibleAnnotations = getAttribute(stringSite1(1 & ~0, 5479887282513915021L));
        if (invisibleAnnotations != null) {
        	invisibleAnnotations = invisibleAnnotations.copy(cp, null);
            newAttributes.add(invisibleAnnotations);
        }
        AttributeInfo visibleAnnotations = getAttribute(stringSite2(2, 0x4c0c7873236c2cf1L ^ 0x7cL));
        if (visibleAnnotations != null) {
        	visibleAnnotations = visibleAnnotations.copy(cp, null);
            newAttributes.add(visibleAnnotations);
        }
        
        AttributeInfo signature = getAttribute(stringSite3(3 & ~0, 5479887282513915021L));
        if (signature != null) {
        	signature = signature.copy(cp, null);
            newAttributes.add(signature);
        }
        
        // getConstantValue reads the index from the old pool and returns 0 for non-static fields,
        // so only a static field keeps its constant; constPool.copy re-adds that entry to cp and
        // yields its new index.
        int index = getConstantValue();
        if (index != 0) {
            index = constPool.copy(index, cp, null);
            newAttributes.add(new ConstantAttribute(cp, index));
        }
        
        attribute = newAttributes;
        // Name and descriptor are re-added after the attributes, still read from the old pool, and
        // constPool is switched last.
        name = cp.addUtf8Info(getName());
        descriptor = cp.addUtf8Info(getDescriptor());
        constPool = cp;
    }

    /**
     * Returns the constant pool table used by this field.
     */
    public ConstPool getConstPool() { return constPool; }
    /**
     * Returns the field name.
     */
    public String getName() {
        // The first call resolves the index through the pool and caches the result; a field parsed
        // by read starts without a cache.
        if (cachedName == null)
            cachedName = constPool.getUtf8Info(name);

        return cachedName;
    }
    /**
     * Sets the field name.
     */
    public void setName(String newName) {
        // The old pool entry is left in place; only this field's index and cache move to the new
        // string.
        name = constPool.addUtf8Info(newName);
        cachedName = newName;
    }
    /**
     * Returns the access flags.
     *
     * @see AccessFlag
     */
    public int getAccessFlags() { return accessFlags; }
    /**
     * Sets the access flags.
     *
     * @see AccessFlag
     */
    public void setAccessFlags(int acc) { accessFlags = acc; }
    /**
     * Returns the field descriptor.
     */
    public String getDescriptor() {
        // Not cached, so it always reflects the current descriptor index in the current pool.
        return constPool.getUtf8Info(descriptor);
    }
    /**
     * Set the field descriptor (signature).
     */
    public void setDescriptor(String desc) {
        // An equal descriptor keeps the existing index, so repeating a call with the same value
        // adds nothing to the pool.
        if (!desc.equals(getDescriptor()))
            descriptor = constPool.addUtf8Info(desc);
    }
    /**
     * Finds the <tt>ConstantValue</tt> attribute of this field.
     * @return the index into the <tt>constant_pool</tt> table, or 0 if
     *         this field is not static or does not have a <tt>ConstantValue</tt>
     *         attribute.
     */
    public int getConstantValue() {
        // only static fields are checked for a ConstantValue attribute.
        if ((accessFlags & AccessFlag.STATIC) == 0)
            return 0;

        // The attribute name comes from stringSite4, and the value returned is an index into
        // constPool, not the constant itself. Example: flags 0x0001 lack the STATIC bit 0x0008, so
        // the method returns 0 before any lookup.
        ConstantAttribute attr = (ConstantAttribute)getAttribute(stringSite4(4, 5479887282513915021L));
        if (attr == null) {
			return 0;
		}
		return attr.getConstantValue();
    }
    /**
     * Returns all the attributes of this field.
     *
     * @return a list of <code>AttributeInfo</code> objects.
     * @see AttributeInfo
     */
    public List<AttributeInfo> getAttributes() {
        // The list is created on demand and returned live, so entries a caller adds are later
        // emitted by write.
        if (attribute == null) {
			attribute = new ArrayList<AttributeInfo>();
		}
		return attribute;
    }
    /**
     * Returns the attribute with the specified name.
     * If it is not found, this method returns null.
     *
     * @param name attribute name
     * @return an <code>AttributeInfo</code> object
     * or null.
     * @see AttributeInfo
     */
    public AttributeInfo getAttribute(String name) {
        // Passes the field's list as it stands, which is null for a field that never had a list
        // created.
        return AttributeInfo.lookup(attribute, name);
    }
    /**
     * Removes an attribute with the specified name.
     * If it is not found, this method does nothing.
     *
     * @param name attribute name
     */
    public AttributeInfo removeAttribute(String name) {
        return AttributeInfo.remove(attribute, name);
    }
    /**
     * Appends an attribute.
     * If there is already an attribute with the same name,
     * the new one substitutes for it.
     *
     * @see AttributeInfo
     */
    public void addAttribute(AttributeInfo info) {
        if (attribute == null) {
			attribute = new ArrayList<AttributeInfo>();
		}
		// Dropping any entry with the same name first keeps one attribute per name; the new one is
		// appended at the end.
		AttributeInfo.remove(attribute, info.getName());
        attribute.add(info);
    }

    private void read(DataInputStream in) throws IOException {
        // Layout is four unsigned 16-bit values followed by that many attributes. Example: bytes
        // 00 09 00 05 00 06 00 00 give flags 9, name index 5, descriptor index 6 and an empty
        // list.
        accessFlags = in.readUnsignedShort();
        name = in.readUnsignedShort();
        descriptor = in.readUnsignedShort();
        int n = in.readUnsignedShort();
        // A list is created even for zero attributes, unlike the private constructor, which leaves
        // it null.
        attribute = new ArrayList<AttributeInfo>();
        for (int i = 0; i < n; ++i)
            attribute.add(AttributeInfo.read(constPool, in));
    }

    void write(DataOutputStream out) throws IOException {
        // writeShort keeps the low 16 bits of each int, matching the unsigned shorts that read
        // consumes.
        out.writeShort(accessFlags);
        out.writeShort(name);
        out.writeShort(descriptor);
        // A null list is written as a zero count, so a field that never received attributes still
        // serializes.
        if (attribute == null) {
			out.writeShort(0);
		} else {
			out.writeShort(attribute.size());
			AttributeInfo.writeAll(attribute, out);
		}
    }

// Bootstrap that binds a string call site to the decrypting method.
private static Object bootstrap(MethodHandles.Lookup lookup, String s, MethodType type)
{
    try
    {
        // Resolves decrypt with the type (int, long) String and adapts it to the requested type;
        // the name s appears only in the error text.
        return new MutableCallSite(lookup.findStatic(FieldInfo.class, "decrypt", 
            MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", FieldInfo.class.getClassLoader())).asType(type));
    }
    catch (Exception e)
    {
        throw new RuntimeException("javassist/bytecode/FieldInfo:" + s + ":" + type.toString(), e);
    }
}

// Decrypts the string at the given index once and caches it.
private static String decrypt(int index, long key)
{
    try
    {
        // The caller's key is XORed with two fixed constants, and this mixed value, not the key
        // passed in, drives the cipher.
        long mixedKey = key ^ 0x7cL ^ 0x61ffe36247f9955cL;
        // A slot is decrypted once; later calls return the cached string without touching the
        // cipher.
        if (decryptedStrings[index] == null)
        {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try
            {
                cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                keyFactory = SecretKeyFactory.getInstance("DES");
            }
            catch (Exception e)
            {
                throw new RuntimeException("javassist/bytecode/FieldInfo");
            }

            byte[] keyBytes = new byte[8];
            // Key bytes are the long in big-endian order, because shifting left by i*8 and then
            // right by 56 isolates byte i. Example: 0x0102030405060708L yields 01 02 03 04 05 06
            // 07 08.
            keyBytes[0] = (byte) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte) ((mixedKey << (i * 8)) >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The Base64 text is decoded, decrypted with DES/CBC/PKCS5Padding, and turned into a
            // String with the platform default charset.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])));
        }

        return decryptedStrings[index];
    }
    catch (Throwable undeclared)
    {
        // decrypt declares no checked exceptions, so cipher exceptions pass out unwrapped through
        // rethrow.
        throw rethrow(undeclared);
    }
}

/**
 * Indexed like encryptedStrings; a null slot means the string has not been decrypted yet.
 */
private static String[] decryptedStrings = new String[5];
private static String[] encryptedStrings = new String[5];

private static void initEncryptedStrings()
{
    try
    {
        cipherKey = 5479887282513915121L;

        final long l = cipherKey ^ 0x61ffe36247f9955cL;
        final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (l >>> 56);
        for (int i = 1; i < 8; i++)
            keyBytes[i] = (byte) ((l << (i * 8)) >>> 56);
        cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

        // The loop runs once, so only the first table is stored.
        final int num;
        num = 1;
        for (int i = 0; i < num; i++)
        {
            if (i == 4)
            {
                encryptedStrings[0] = "qJjzKVbwEWpsIuyrOFv4zQ==";
            }

            if (i == 0)
            {
                // These five entries are the ones decrypt reads for indices 0 to 4, which the five
                // string sites request.
                encryptedStrings[0] = "lIcLud5o/9w=";
                encryptedStrings[1] = "3fY2ebM07S+3bl20rAcBoZpcGg5UijWI7lzXRxGuoUY=";
                encryptedStrings[2] = "Ob1mBTtrlCtY32ftifyRZ065EDsWJF7qDe5WcpIs7q0=";
                encryptedStrings[3] = "x8/x3xBXHQjYQjQwxjlcKg==";
                encryptedStrings[4] = "8C/nzZhc9nyzoR1Xyg2YOA==";
            }

            if (i == 1)
            {
                encryptedStrings[0] = "gVHvoeAOrfU=";
                encryptedStrings[1] = "3fY2ebM07S+3bl20rAcBoZpcGg5UijWI0cCUt4TisKI=";
                encryptedStrings[2] = "Ob1mBTtrlCtY32ftifyRZ065EDsWJF7qjH8T2m7Vy04=";
                encryptedStrings[3] = "x8/x3xBXHQiKZXr3fOOikw==";
                encryptedStrings[4] = "8C/nzZhc9nzASy9Y6wEkBA==";
            }

            if (i == 2)
            {
                encryptedStrings[0] = "/zSwWu3a2H275pyVQQd9jA==";
            }
        }
    }
    catch (Throwable undeclared)
    {
        throw rethrow(undeclared);
    }
}

// Rethrows any throwable without declaring it.
private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
{
    // The cast to T is erased, so the original throwable is thrown unchanged while the compiler
    // treats it as unchecked; the RuntimeException return type lets callers write throw
    // rethrow(x).
    throw (T) thrown;
}

// Holds, per slot, either a linked value or the error raised while linking it.
private static final class Linkage
{
    /**
     * Slot 0 serves stringSite0, 1 bootstrapHandle, 2 stringSite1, 3 stringSite2, 4 stringSite3
     * and 5 stringSite4.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(6);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error)
    {
        this.value = value;
        this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error)
    {
        // The first store wins; a thread whose compareAndSet fails receives the winner's Linkage,
        // so all callers of a slot see one result.
        cells.compareAndSet(cell, null, new Linkage(value, error));
        return cells.get(cell);
    }

    Object get()
    {
        // A failed link is remembered, so each later use of that slot throws the same error
        // instead of linking again.
        if (error != null) throw error;
        return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments)
    {
        try
        {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) throw new ClassCastException();
            // arguments holds lookup, name and type; element 2 is the expected MethodType, which
            // the call site's target must match exactly.
            if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
            return made;
        }
        catch (Error error)
        {
            // Errors propagate as they are; any other throwable is wrapped in
            // BootstrapMethodError.
            throw error;
        }
        catch (Throwable thrown)
        {
            throw new BootstrapMethodError(thrown);
        }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
        try
        {
            // Rejects a bootstrap that cannot take a Lookup first with at least two parameters;
            // the result is then checked against the class in arguments[2] through an identity
            // handle.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
            {
                throw new BootstrapMethodError();
            }

            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        }
        catch (Error error)
        {
            throw error;
        }
        catch (Throwable thrown)
        {
            throw new BootstrapMethodError(thrown);
        }
    }

    static LinkageError failure(ReflectiveOperationException thrown)
    {
        // A cause that is already a LinkageError is returned as is; otherwise
        // IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
        // NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and any other case to
        // IncompatibleClassChangeError.
        if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();

        LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());

        if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
        if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
        if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());

        // The original exception, or its own cause when it has one, becomes the cause of the
        // error.
        error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}

private static long cipherKey;

static
{
    // Runs after the two string arrays above are created, because textual order sets static
    // initialization order; initEncryptedStrings fills those arrays.
    initEncryptedStrings();
}

private static String stringSite0(int index, long key) {
    // The call site is linked once through bootstrapHandle and cached in slot 0; the numeric name
    // passed to bootstrap only labels its error message.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
        try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1764997207", stringSiteType()), null);
        } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
        }
    }
    try {
        // invokeExact needs exactly the (int, long) String type, hence primitive arguments and the
        // cast; the target is decrypt, so this returns decryptedStrings[index].
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

private static MethodHandle bootstrapHandle() {
    // The bootstrap handle is cached in slot 1 and shared by all five string sites; a reflective
    // lookup failure is turned into a LinkageError by failure and cached.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
        try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(FieldInfo.class, "bootstrap", bootstrapType()), null);
        } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
        } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
        }
    }
    return (MethodHandle) linked.get();
}

private static MethodType bootstrapType() {
    Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(Object.class, parameters);
}

private static MethodType stringSiteType() {
    Class<?>[] parameters = new Class<?>[] { int.class, long.class };
    // Shape of decrypt, used both as the type handed to bootstrap and as the type Linkage.site
    // checks.
    return MethodType.methodType(String.class, parameters);
}

private static String stringSite4(int index, long key) {
    // Same linking as stringSite0, using slot 5; getConstantValue calls it with index 4.
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
        try {
            linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "372763485", stringSiteType()), null);
        } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
        }
    }
    try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

private static String stringSite2(int index, long key) {
    // Same linking, using slot 3; prune calls it with index 2.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
        try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-698080898", stringSiteType()), null);
        } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
        }
    }
    try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

private static String stringSite1(int index, long key) {
    // Same linking, using slot 2; prune calls it with index 1.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
        try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1213275169", stringSiteType()), null);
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

private static String stringSite3(int index, long key) {
    // Same linking, using slot 4; prune calls it with index 3.
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
        try {
            linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1719935820", stringSiteType()), null);
        } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
        }
    }
    try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}
}
