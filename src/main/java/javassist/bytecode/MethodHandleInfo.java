/*
 * Models a method-handle constant-pool entry with tag 15, made of a reference-kind byte and the
 * pool index of the referenced entry. It reads and writes those two fields in class-file order,
 * and it hashes and compares by them. copy first copies the referenced entry into the destination
 * pool, then adds a handle entry there with the same kind. print takes its two texts from
 * printSite0 and printSite1, which link through Linkage and bootstrap to decrypt, and decrypt
 * reads the table that initKeys fills during static initialisation.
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

class MethodHandleInfo extends ConstInfo {
    static final int tag = 15;
    /**
     * Reference kind, read as one unsigned byte in the range 0 to 255.
     */
    int refKind;
    /**
     * Pool index of the referenced entry, read as an unsigned short.
     */
    int refIndex;

    public MethodHandleInfo(int kind, int referenceIndex, int index) {
        super(index);
        refKind = kind;
        refIndex = referenceIndex;
    }

    public MethodHandleInfo(DataInputStream in, int index) throws IOException {
        super(index);
        // The kind byte comes before the two-byte index, the same order write uses after the tag.
        refKind = in.readUnsignedByte();
        refIndex = in.readUnsignedShort();
    }

    @Override
    public int hashCode() {
        // For example, kind 5 with index 12 gives 327680 ^ 12 = 327692.
        return refKind << 16 ^ refIndex;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MethodHandleInfo) {
            MethodHandleInfo mh = (MethodHandleInfo) obj;
            // Only instanceof is checked, so any subclass instance with the same two fields
            // compares equal.
            return mh.refKind == refKind && mh.refIndex == refIndex;
        } else {
            return false;
        }
    }

    @Override
    public int getTag() {
        return tag;
    }

    @Override
    public int copy(ConstPool src, ConstPool dest, Map<String, String> classnames) {
        // Only the referenced entry is moved into dest; refKind is kept unchanged.
        int ref = src.getItem(refIndex).copy(src, dest, classnames);
        // The index of the new entry in dest becomes the result.
        return dest.addMethodHandleInfo(refKind, ref);
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        // Writes four bytes: the tag, the kind, and then the index as a big-endian short.
        out.writeByte(tag);
        out.writeByte(refKind);
        out.writeShort(refIndex);
    }

    @Override
    public void print(PrintWriter out) {
        // 0 & ~0 is 0, so the first text comes from slot 0 and the second from slot 1, and both
        // calls pass the same long.
        out.print(printSite0(0 & ~0, -3390710455079708766L));
        out.print(refKind);
        out.print(printSite1(1, -3390710455079708766L));
        out.println(refIndex);
    }

	// Bootstrap for the string call sites: binds them to the decrypting method.
	private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
		try {
			// decrypt is adapted to the type that siteType requests, so the type check in
			// Linkage.site passes.
			return new MutableCallSite(lookup.findStatic(MethodHandleInfo.class, "decrypt",
					MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", MethodHandleInfo.class.getClassLoader())).asType(methodType));
		} catch (Exception e) {
			throw new RuntimeException(
					"javassist/bytecode/MethodHandleInfo" + ":" + name + ":" + methodType
							.toString(), e);
		}
	}

	// Decrypts the string at the given index once and caches it.
	private static String decrypt(int index, long key) {
		try {
			// Both XORs are applied before the cache lookup, so every call derives the key the
			// same way.
			key ^= 0x79L;
			key ^= 0x6aa51a46e1d76836L;
			String decrypted = null;
			// Only indices 0 and 1 exist in these arrays; any other index throws, and the
			// exception leaves unchanged through rethrow.
			String cached = decryptedCache[index];
			if (cached == null) {
				Cipher cipher;
				SecretKeyFactory keyFactory;
				try {
					cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
					keyFactory = SecretKeyFactory.getInstance("DES");
				} catch (Exception e) {
					throw new RuntimeException("javassist/bytecode/MethodHandleInfo");
				}

				// The bytes are taken most significant first: 0x0102030405060708 becomes 01, 02
				// and so on up to 08.
				byte[] keyData = new byte[8];
				keyData[0] = (byte) (key >>> 56);

				for (int i = 1; i < 8; ++i) {
					keyData[i] = (byte) (key << i * 8 >>> 56);
				}

				DESKeySpec keySpec = new DESKeySpec(keyData);
				cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
				// Decoded from Base64, decrypted with the padding stripped, and decoded with the
				// default charset.
				decrypted = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedValues[index])));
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
			// Derives the DES key from keyBits with the same byte split that decrypt uses.
			long c = keyBits ^ 0x6aa51a46e1d76836L;
			Cipher de = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
			byte[] keyBytes = new byte[8];
			  keyBytes[0] = (byte)(c >>> 56);
			  for (int i=1 ; i<8 ; i++) {
			      keyBytes[i] = (byte)(c << i*8 >>> 56);
			  }
			DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
			de.init(Cipher.DECRYPT_MODE, skf.generateSecret(desKeySpec), new IvParameterSpec(new byte[8]));
			// With count 1 only the pass for i = 0 runs, and it fills both slots.
			int count = 1;
			for (int i=0;i<count;i++) {
				switch (i) {
					case 0:
					encryptedValues[0] ="5JI1IO8X+czUlOGny2D8Nw==";
					encryptedValues[1] ="Q5vVkEKivVzZ0y2a73EiwQ==";

						break;
					case 1:
					encryptedValues[0] ="5JI1IO8X+cyDRwSDBOXLzk4/wtyy/VLp";
					encryptedValues[1] ="Q5vVkEKivVwgho58DEtxGA==";

						break;
					case 2:
						encryptedValues[0] ="iaPaGO9z355wvWBQRO+kKg==";

						break;
					case 4:
						encryptedValues[0] ="4TqmWH+tGgSqCrZdU8OgQrGDkjqWl+xz";
						break;
				}
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	private static final long keyBits;
	private static String[] decryptedCache;
	private static String[] encryptedValues;
	 static {
		// The arrays are created before initKeys writes into them.
		decryptedCache=new String[2];
		encryptedValues=new String[2];
		keyBits=-3390710455079708709L;
		initKeys();
     }
	
	 /**
	  * Throws the given Throwable unwrapped, even when it is checked.
	  */
	 private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
	        throw (T) thrown;
	    }
	
private static String printSite0(int index, long keyPart) {
// Slot 0 is linked on first use and reused afterwards; a stored link failure is thrown again on
// every call.
Linkage site = Linkage.cells.get(0);
if (site == null)
try { site = Linkage.keep(0, Linkage.site(bootstrapHandle(),MethodHandles.lookup(),""+-116707210,siteType()), null); }
catch (LinkageError err) { site = Linkage.keep(0, null, err); }
try { return (String) ((CallSite) site.get()).getTarget().invokeExact(index,  keyPart); }
catch (Throwable thr) { throw Linkage.pass(thr); }}

private static MethodHandle bootstrapHandle() {
Linkage site = Linkage.cells.get(1);
if (site == null)
try { site = Linkage.keep(1, MethodHandles.lookup().findStatic(MethodHandleInfo.class,"bootstrap", bootstrapType()), null); }
catch (ReflectiveOperationException err) { site = Linkage.keep(1, null, Linkage.failure(err)); }
catch (LinkageError err) { site = Linkage.keep(1, null, err); }
return (MethodHandle)site.get();
}

private static MethodType bootstrapType() {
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
 * The first value stored in a cell wins, and every caller reads back that value.
 */
static Linkage keep(int i,Object v,LinkageError err){MethodHandleInfo.Linkage.cells.compareAndSet(i,null,new MethodHandleInfo.Linkage(v,err));return MethodHandleInfo.Linkage.cells.get(i);}
Object get(){if(this.err!=null)throw this.err;return this.v;}
static Object constant(MethodHandle bootstrap,Object... args){try{if(bootstrap.type().parameterCount()<2||bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class)throw new BootstrapMethodError();return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));}catch(Error e){throw e;}catch(Throwable ex){throw new BootstrapMethodError(ex);}}
static Object site(MethodHandle bootstrap,Object... args){try{Object site=bootstrap.invokeWithArguments(args);if(!(site instanceof CallSite))throw new ClassCastException();if(!((CallSite)site).getTarget().type().equals(args[2]))throw new WrongMethodTypeException();return site;}catch(Error e){throw e;}catch(Throwable ex){throw new BootstrapMethodError(ex);}}
static LinkageError failure(ReflectiveOperationException err){if(err.getCause() instanceof LinkageError)return (LinkageError)err.getCause();LinkageError le=new IncompatibleClassChangeError(err.getMessage());if(err instanceof IllegalAccessException)le=new IllegalAccessError(err.getMessage());if(err instanceof NoSuchMethodException)le=new NoSuchMethodError(err.getMessage());if(err instanceof NoSuchFieldException)le=new NoSuchFieldError(err.getMessage());le.initCause(err.getCause()!=null?err.getCause():err);return le;}
static <T extends Throwable>RuntimeException pass(Throwable t)throws T{throw(T)t;}
/**
 * Cells 0 and 2 hold the print sites, and cell 1 holds the bootstrap handle.
 */
final Object v;final LinkageError err;static final AtomicReferenceArray<MethodHandleInfo.Linkage> cells=new AtomicReferenceArray<MethodHandleInfo.Linkage>(3);
}
private static String printSite1(int index, long keyPart) {
// Same as printSite0, but in slot 2 with its own site name.
Linkage site = Linkage.cells.get(2);
if (site == null)
try { site = Linkage.keep(2, Linkage.site(bootstrapHandle(),MethodHandles.lookup(),""+1043165891,siteType()), null); }
catch (LinkageError err) { site = Linkage.keep(2, null, err); }
try { return (String) ((CallSite) site.get()).getTarget().invokeExact(index,  keyPart); }
catch (Throwable thr) { throw Linkage.pass(thr); }}

}
