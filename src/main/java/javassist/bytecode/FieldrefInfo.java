/*
 * Represents a field-reference entry of the constant pool whose class and name-and-type indices,
 * together with the entry's own index, are handled by MemberrefInfo. copy2 rebuilds the entry in
 * another pool from indices the caller passes in. The tag name is produced at run time:
 * tagNameSite links a MutableCallSite once to decrypt, which decrypts and caches the single Base64
 * string stored by the static initializer.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Adds only the tag, its name and the copy step; everything else is inherited from MemberrefInfo.
 */
class FieldrefInfo extends MemberrefInfo {
    /**
     * 9 is the CONSTANT_Fieldref tag of the class file format; getTag returns it.
     */
    static final int tag = 9;

    /**
     * Constructs a CONSTANT_Fieldref_info structure.
     *
     * @param cindex    index of the ConstantInfo representing the class name.
     * @param ntindex   index of the ConstantInfo representing the name and the descriptor.
     */
    public FieldrefInfo(int cindex, int ntindex,int thisIndex) {
        // thisIndex is passed on unchanged to MemberrefInfo along with the two indices.
        super(cindex, ntindex,thisIndex);
    }

    public FieldrefInfo(DataInputStream in, int thisIndex) throws IOException {
        super(in,thisIndex);
    }

    public int getTag() { return tag; }
    /**
     * 0 & ~0 is 0, so this asks tagNameSite for slot 0, the only string this class holds.
     */
    public String getTagName() { return tagNameSite(0 & ~0, -8177123531418986754L); }
    protected int copy2(ConstPool dest, int cindex, int ntindex) {
        // The value from dest.addFieldrefInfo is returned as the entry's index in dest.
        return dest.addFieldrefInfo(cindex, ntindex);
    }

// Bootstrap that binds a string call site to the decrypting method.
private static Object bootstrap(MethodHandles.Lookup lookup, String s, MethodType type)
{
    try
    {
        // Binds decrypt, typed (int, long) String, adapted to the requested type; s is used only
        // in the error message.
        return new MutableCallSite(lookup.findStatic(FieldrefInfo.class, "decrypt", 
            MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", FieldrefInfo.class.getClassLoader())).asType(type));
    }
    catch (Exception e)
    {
        throw new RuntimeException("javassist/bytecode/FieldrefInfo:" + s + ":" + type.toString(), e);
    }
}

// Decrypts the string at the given index once and caches it.
private static String decrypt(int index, long key)
{
    try
    {
        // The XOR constants differ from those in FieldInfo, so the same key argument mixes
        // differently here.
        long mixedKey = key ^ 0x37L ^ 0x39939e71bb1c6322L;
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
                throw new RuntimeException("javassist/bytecode/FieldrefInfo");
            }

            byte[] keyBytes = new byte[8];
            // Packs the mixed long into eight bytes, most significant first.
            keyBytes[0] = (byte) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte) ((mixedKey << (i * 8)) >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The decrypted text is cached in the single slot, so later calls skip the cipher.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])));
        }

        return decryptedStrings[index];
    }
    catch (Throwable undeclared)
    {
        throw rethrow(undeclared);
    }
}

/**
 * One slot each, matching the single string this class uses.
 */
private static String[] decryptedStrings = new String[1];
private static String[] encryptedStrings = new String[1];

private static void initEncryptedStrings()
{
    try
    {
        cipherKey = -8177123531418986807L;

        final long l = cipherKey ^ 0x39939e71bb1c6322L;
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
				encryptedStrings[0] = "k7Ot0Q1XEG/dYxRRvNLHXQ==";
            }

            if (i == 1)
            {
				encryptedStrings[0] = "YIhmZX4/tck=";
            }

            if (i == 0)
            {
				// With num fixed at 1, i only takes the value 0, so this is the assignment that
				// decrypt later reads.
				encryptedStrings[0] = "MMgS47LTQDQ=";
            }

            if (i == 2)
            {
				encryptedStrings[0] = "aaxFPxsYHx0=";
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
    throw (T) thrown;
}

// Holds, per slot, either a linked value or the error raised while linking it.
private static final class Linkage
{
    /**
     * Slot 0 holds tagNameSite's call site and slot 1 the bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(2);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error)
    {
        this.value = value;
        this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error)
    {
        // compareAndSet lets the first stored Linkage win, and every caller reads the stored one
        // back.
        cells.compareAndSet(cell, null, new Linkage(value, error));
        return cells.get(cell);
    }

    Object get()
    {
        // A cached linking failure is rethrown on each access instead of linking again.
        if (error != null) throw error;
        return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments)
    {
        try
        {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) throw new ClassCastException();
            // The target type must equal the requested MethodType in arguments[2], or linking
            // fails with WrongMethodTypeException.
            if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
            return made;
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

    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
        try
        {
            // A bootstrap must take a Lookup first and at least two parameters.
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
        // Maps reflective exceptions to the matching LinkageError subclass, with
        // IncompatibleClassChangeError as the fallback.
        if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();

        LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());

        if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
        if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
        if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());

        error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
    {
        // Throws the throwable unchanged; tagNameSite relies on it so exceptions from invokeExact
        // escape unwrapped.
        throw (T) thrown;
    }
}

private static long cipherKey;

static
{
    // Runs after the string arrays above are initialized, so initEncryptedStrings can fill them.
    initEncryptedStrings();
}

private static String tagNameSite(int index, long key) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
        try {
            // Linked once and cached in slot 0; a LinkageError is cached in place of the call
            // site.
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "375027325", stringSiteType()), null);
        } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
        }
    }
    try {
        // The exact (int, long) String call reaches decrypt and returns the cached tag name.
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
    }
}

private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
        try {
            // The handle to bootstrap is cached in slot 1; reflective failures are converted by
            // failure before caching.
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(FieldrefInfo.class, "bootstrap", bootstrapType()), null);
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
    // Matches decrypt's signature, which Linkage.site checks against the call site's target.
    return MethodType.methodType(String.class, parameters);
}
}
