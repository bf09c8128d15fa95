/*
 * Models a constant-pool entry that refers to a class member through two pool indices: one for a
 * class entry and one for a name-and-type entry. Concrete subclasses supply the tag, the tag name
 * and copy2. Entries are built from indices or read from a class-file stream, and they are
 * compared by their indices and runtime class. copy moves both referenced entries into the
 * destination pool first and then lets copy2 add the new entry. print takes its two texts from
 * printSite0 and printSite1, which link lazily through Linkage and bootstrap to decrypt, and
 * decrypt reads the table that the static block fills.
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

abstract class MemberrefInfo extends ConstInfo {

    /**
     * Pool index of the class entry; it is read as an unsigned short, so it lies in 0 to 65535.
     */
    int classIndex;
    /**
     * Pool index of the name-and-type entry, with the same range as classIndex.
     */
    int nameAndTypeIndex;

    public MemberrefInfo(int cindex, int ntindex, int thisIndex) {
        super(thisIndex);
        classIndex = cindex;
        nameAndTypeIndex = ntindex;
    }

    public MemberrefInfo(DataInputStream in, int thisIndex) throws IOException {
        super(thisIndex);
        // The class index comes before the name-and-type index in the stream, the same order write
        // uses.
        classIndex = in.readUnsignedShort();
        nameAndTypeIndex = in.readUnsignedShort();
    }

    @Override
    public int hashCode() {
        // The class index goes in the high half, so swapped pairs usually hash apart: class 3 with
        // name-and-type 7 gives 196608 ^ 7 = 196615, while 7 with 3 gives 458755.
        return classIndex << 16 ^ nameAndTypeIndex;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MemberrefInfo) {
            MemberrefInfo mri = (MemberrefInfo) obj;
            // The runtime class check keeps two different subclasses with equal indices unequal,
            // even though they hash the same.
            return mri.classIndex == this.classIndex && mri.nameAndTypeIndex == this.nameAndTypeIndex && mri
                    .getClass() == this.getClass();
        } else {
            return false;
        }
    }

    @Override
    public int copy(ConstPool src, ConstPool dest, Map<String, String> classnames) {
        // Each referenced entry copies itself into dest and returns its index there, so the new
        // entry points into dest, not src; the class entry is copied before the name-and-type
        // entry.
        int classIndex2 = src.getItem(classIndex).copy(src, dest, classnames);
        int ntIndex2 = src.getItem(nameAndTypeIndex).copy(src, dest,
                classnames);
        return copy2(dest, classIndex2, ntIndex2);
    }

    /**
     * Subclasses add an entry of their own kind to dest from the already translated indices and
     * return its index.
     */
    protected abstract int copy2(ConstPool dest, int cindex, int ntindex);

    @Override
    public void write(DataOutputStream out) throws IOException {
        // writeShort keeps the low 16 bits, which hold any index read by readUnsignedShort.
        out.writeByte(getTag());
        out.writeShort(classIndex);
        out.writeShort(nameAndTypeIndex);
    }

    @Override
    public void print(PrintWriter out) {
        // Prints the tag name, the text from slot 0, the class index, the text from slot 1, and
        // then the name-and-type index with a line end; both texts come back from decrypt.
        out.print(getTagName() + printSite0(0, 0x93f8c3a1bad2597dL^0x22L));
        out.print(classIndex);
        out.print(printSite1(1, 0x93f8c3a1bad2597dL^0x22L));
        out.println(nameAndTypeIndex);
    }

    public abstract String getTagName();

	// Bootstrap for the string call sites: binds them to the decrypting method.
	private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
		try {
			// Finds decrypt as (int, long) returning String and adapts it with asType to the
			// requested type; siteType asks for that same type, so the type check in Linkage.site
			// passes.
			return new MutableCallSite(lookup.findStatic(MemberrefInfo.class, "decrypt",
					MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", MemberrefInfo.class.getClassLoader())).asType(methodType));
		} catch (Exception e) {
			// A lookup failure is wrapped together with the class path, the site name and its
			// type.
			throw new RuntimeException(
					"javassist/bytecode/MemberrefInfo" + ":" + name + ":" + methodType
							.toString(), e);
		}
	}

	// Decrypts the string at the given index once and caches it.
	private static String decrypt(int index, long key) {
		try {
			// Both XORs run before the cache check, so each call derives the key the same way.
			key ^= 0x22L;
			key ^= 0xf2e075991a0997fbL;
			String decrypted = null;
			// index must be 0 or 1, the length of both arrays; any other value throws
			// ArrayIndexOutOfBoundsException, which leaves through rethrow.
			String cached = decryptedCache[index];
			if (cached == null) {
				Cipher cipher;
				SecretKeyFactory keyFactory;
				try {
					cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
					keyFactory = SecretKeyFactory.getInstance("DES");
				} catch (Exception e) {
					throw new RuntimeException("javassist/bytecode/MemberrefInfo");
				}

				// Splits the long into eight bytes, most significant first: byte i is (key << 8i)
				// >>> 56, so 0x0102030405060708 gives 01, 02 and so on up to 08.
				byte[] keyData = new byte[8];
				keyData[0] = (byte) (key >>> 56);

				for (int i = 1; i < 8; ++i) {
					keyData[i] = (byte) (key << i * 8 >>> 56);
				}

				DESKeySpec keySpec = new DESKeySpec(keyData);
				// The IV is all zeros, matching the zero IV in
				// initKeys.
				cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
				// The Base64 text is decoded, decrypted with the padding stripped, and turned into
				// a String using the platform default charset.
				decrypted = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedValues[index])));
				// Later calls for the same index return the cached String and skip the cipher.
				decryptedCache[index] = decrypted;

				return decrypted;
			} else {
				return cached;
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	// Fills the table of encrypted strings.
	private static void initKeys() {
		try {
			// Builds a DES key from keyBits with the same byte split that decrypt uses.
			long c = keyBits ^ 0xf2e075991a0997fbL;
			Cipher de = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
			byte[] keyBytes = new byte[8];
			  keyBytes[0] = (byte)(c >>> 56);
			  for (int i=1 ; i<8 ; i++) {
			      keyBytes[i] = (byte)(c << i*8 >>> 56);
			  }
			DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
			de.init(Cipher.DECRYPT_MODE, skf.generateSecret(desKeySpec), new IvParameterSpec(new byte[8]));
			// With count 1 the loop runs once, for i = 0, which fills both slots of
			// encryptedValues.
			int count = 1;
			for (int i=0;i<count;i++) {
				switch (i) {
					case 0:
					encryptedValues[0] ="GjsYYsTVHEs=";
					encryptedValues[1] ="K8iT+mVBdq5HF5+zY8NvGA==";

						break;
					case 1:
					encryptedValues[0] ="CxngSex5aQY=";
					encryptedValues[1] ="K8iT+mVBdq4u/inT+69VvoQ1l5VA0nN8";

						break;
					case 2:
						encryptedValues[0] ="zXp6nz4qAc4EtQTAdnSp7w==";

						break;
					case 4:
						encryptedValues[0] ="0xvYPyKuB0tEgtGJiBBIDFSqtb7YznJ7";
						break;
				}
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	private static final long keyBits;
	/**
	 * One slot per string, null until decrypt first fills it.
	 */
	private static String[] decryptedCache;
	private static String[] encryptedValues;
	 static {
		// The arrays must exist before initKeys runs, because it writes into encryptedValues.
		decryptedCache=new String[2];
		encryptedValues=new String[2];
		keyBits=-7784256856518403715L;
		initKeys();
     }
	
	 /**
	  * The unchecked cast to T lets a checked Throwable leave a method that declares none, and the
	  * RuntimeException return type lets callers write throw rethrow(x).
	  */
	 private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
	        throw (T) thrown;
	    }
	
private static String printSite0(int index, long keyPart) {
// Slot 0 holds this site: the first call links it and later calls reuse it. A failed link stays
// stored and is thrown again on every call.
Linkage site = Linkage.cells.get(0);
if (site == null)
try { site = Linkage.keep(0, Linkage.site(bootstrapHandle(),MethodHandles.lookup(),""+-391463000,siteType()), null); }
catch (LinkageError err) { site = Linkage.keep(0, null, err); }
try { return (String) ((CallSite) site.get()).getTarget().invokeExact(index,  keyPart); }
catch (Throwable thr) { throw Linkage.pass(thr); }}

private static MethodHandle bootstrapHandle() {
// Slot 1 caches the bootstrap handle, which both print sites share.
Linkage site = Linkage.cells.get(1);
if (site == null)
try { site = Linkage.keep(1, MethodHandles.lookup().findStatic(MemberrefInfo.class,"bootstrap", bootstrapType()), null); }
catch (ReflectiveOperationException err) { site = Linkage.keep(1, null, Linkage.failure(err)); }
catch (LinkageError err) { site = Linkage.keep(1, null, err); }
return (MethodHandle)site.get();
}

private static MethodType bootstrapType() {
// Must match the declared parameters and Object result of bootstrap, or findStatic fails.
Class<?>[] paramTypes = new Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
return MethodType.methodType(java.lang.Object.class, paramTypes);
}

private static MethodType siteType() {
Class<?>[] paramTypes = new Class<?>[] {int.class, long.class};
return MethodType.methodType(java.lang.String.class, paramTypes);
}
// Lazily linked call site state, one cell per slot; a failed link is kept and rethrown.
private static final class Linkage {
Linkage(Object v,LinkageError err){this.v=v;this.err=err;}
/**
 * compareAndSet keeps only the first value stored in a cell, so racing callers all get that same
 * value back.
 */
static Linkage keep(int i,Object v,LinkageError err){MemberrefInfo.Linkage.cells.compareAndSet(i,null,new MemberrefInfo.Linkage(v,err));return MemberrefInfo.Linkage.cells.get(i);}
Object get(){if(this.err!=null)throw this.err;return this.v;}
/**
 * Requires a Lookup as the first of at least two parameters, then calls bootstrap and passes its
 * result through an identity handle for the class in args[2].
 */
static Object constant(MethodHandle bootstrap,Object... args){try{if(bootstrap.type().parameterCount()<2||bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class)throw new BootstrapMethodError();return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));}catch(Error e){throw e;}catch(Throwable ex){throw new BootstrapMethodError(ex);}}
/**
 * Rejects a result that isn't a CallSite or whose target type differs from args[2]; an Error
 * passes through, and any other throwable becomes a BootstrapMethodError.
 */
static Object site(MethodHandle bootstrap,Object... args){try{Object site=bootstrap.invokeWithArguments(args);if(!(site instanceof CallSite))throw new ClassCastException();if(!((CallSite)site).getTarget().type().equals(args[2]))throw new WrongMethodTypeException();return site;}catch(Error e){throw e;}catch(Throwable ex){throw new BootstrapMethodError(ex);}}
/**
 * Returns a LinkageError cause if there is one; otherwise it maps IllegalAccessException,
 * NoSuchMethodException and NoSuchFieldException to their matching errors, and anything else to
 * IncompatibleClassChangeError.
 */
static LinkageError failure(ReflectiveOperationException err){if(err.getCause() instanceof LinkageError)return (LinkageError)err.getCause();LinkageError le=new IncompatibleClassChangeError(err.getMessage());if(err instanceof IllegalAccessException)le=new IllegalAccessError(err.getMessage());if(err instanceof NoSuchMethodException)le=new NoSuchMethodError(err.getMessage());if(err instanceof NoSuchFieldException)le=new NoSuchFieldError(err.getMessage());le.initCause(err.getCause()!=null?err.getCause():err);return le;}
static <T extends Throwable>RuntimeException pass(Throwable t)throws T{throw(T)t;}
/**
 * Three cells: 0 and 2 hold the two print sites, and 1 holds the bootstrap handle.
 */
final Object v;final LinkageError err;static final AtomicReferenceArray<MemberrefInfo.Linkage> cells=new AtomicReferenceArray<MemberrefInfo.Linkage>(3);
}
private static String printSite1(int index, long keyPart) {
// Works like printSite0, but in slot 2 with its own site name.
Linkage site = Linkage.cells.get(2);
if (site == null)
try { site = Linkage.keep(2, Linkage.site(bootstrapHandle(),MethodHandles.lookup(),""+378329274,siteType()), null); }
catch (LinkageError err) { site = Linkage.keep(2, null, err); }
try { return (String) ((CallSite) site.get()).getTarget().invokeExact(index,  keyPart); }
catch (Throwable thr) { throw Linkage.pass(thr); }}

}
