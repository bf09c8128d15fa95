/*
 * Represents an invokedynamic constant-pool entry with tag 18. It holds a bootstrap index and a
 * name-and-type index, read and written as two unsigned 16-bit values, and compared by hashCode
 * and equals. copy carries the entry into another pool. print gets its two label strings from
 * tagNameSite and printSite, each of which links a call site targeting decrypt on first use and
 * caches it in its own slot of Linkage.cells. The static initializer must fill encrypted before
 * decrypt runs.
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

class InvokeDynamicInfo extends ConstInfo {
   static final int tag = 18;
   /**
    * Set by the constructor or read from the stream; copy keeps it unchanged in the destination
    * pool.
    */
   int bootstrap;
   /**
    * Index of the name-and-type entry in the pool that owns this entry.
    */
   int nameAndType;

   public InvokeDynamicInfo(int bootstrapMethod, int ntIndex, int index) {
      super(index);
      this.bootstrap = bootstrapMethod;
      this.nameAndType = ntIndex;
   }

   public InvokeDynamicInfo(DataInputStream in, int index) throws IOException {
      super(index);
      // Reads bootstrap and then name-and-type, the same order that write emits.
      this.bootstrap = in.readUnsignedShort();
      this.nameAndType = in.readUnsignedShort();
   }

   @Override
   public int hashCode() {
      // When both indexes fit in 16 bits the halves do not overlap, e.g. bootstrap 2 and
      // nameAndType 5 give 0x20005 = 131077.
      return this.bootstrap << 16 ^ this.nameAndType;
   }

   @Override
   public boolean equals(Object obj) {
      if (obj instanceof InvokeDynamicInfo) {
         InvokeDynamicInfo iv = (InvokeDynamicInfo)obj;
         // Equality uses the same two fields as hashCode, so equal entries hash alike; the entry's
         // own pool index is ignored.
         return iv.bootstrap == this.bootstrap && iv.nameAndType == this.nameAndType;
      } else {
         return false;
      }
   }

   @Override
   public int getTag() {
      return tag;
   }

   @Override
   public int copy(ConstPool src, ConstPool dest, Map<String,String> map) {
      // Copies the referenced name-and-type entry first, which yields its index in dest, then adds
      // this entry with that new index.
      int newNameAndType = src.getItem(this.nameAndType).copy(src, dest, map);
      return dest.addInvokeDynamicInfo(this.bootstrap, newNameAndType);
   }

   @Override
   public void write(DataOutputStream out) throws IOException {
      // writeShort keeps only the low 16 bits of each index.
      out.writeByte(tag);
      out.writeShort(this.bootstrap);
      out.writeShort(this.nameAndType);
   }

   @Override
   public void print(PrintWriter out) {
      // Labels come from tagNameSite (string slot 0) and printSite (string slot 1); the output is
      // label, bootstrap, label, nameAndType on one line.
      out.print(tagNameSite(0, -6452219488903888346L));
      out.print(this.bootstrap);
      out.print(printSite(1, 0xa6751c8f67080240L ^ 0x66L));
      out.println(this.nameAndType);
   }
   
	/**
	 * One cached plain string per slot of encrypted; null until decrypt first handles that slot.
	 */
	private static String[] decrypted;
	  private static String[] encrypted;
	  private static long keyValue;

	  // Decrypts the string at the given index on first use and caches it.
	  private static String decrypt(final int cindex, final long x) {
	    try {
	      long k = (x ^ 0x66L) ^ 0x26448741C704906L;
	      // The cache check comes after the key long is derived, so a cached slot returns without
	      // building a cipher.
	      if (decrypted[cindex] == null) {
	        Cipher cipher;
	        SecretKeyFactory keyFactory;
	        try {
	          cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
	          keyFactory = SecretKeyFactory.getInstance("DES");
	        } catch (Exception e) {
	          throw new RuntimeException("javassist/bytecode/InvokeDynamicInfo");
	        }

	        byte[] key = new byte[8];
	        key[0] = (byte) (k >>> 56);
	        for (int i = 1; i < 8; i++)
	          key[i] = (byte) (k << (i * 8) >>> 56);
	        cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(key)),  new IvParameterSpec(new byte[8]));
	        // The result depends on the Base64 text that initStrings stored for this index.
	        decrypted[cindex] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[cindex])));
	      }
	      return decrypted[cindex];
	    } catch (Throwable t) {
	      // Rethrows the original throwable as is through an unchecked cast.
	      throw rethrow(t);
	    }
	  }

	  // Bootstrap method linking a string site to the decryption method.
	  private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType methodType) {
	    try {
	      // asType adapts the handle to the type requested at link time, which Linkage.site then
	      // compares with the site's target type.
	      return new MutableCallSite(
	          lookup.findStatic(InvokeDynamicInfo.class, "decrypt", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", InvokeDynamicInfo.class.getClassLoader())).asType(methodType));
	    } catch (Exception e) {
	      throw new RuntimeException("javassist/bytecode/InvokeDynamicInfo:" + name + ":" + methodType.toString(), e);
	    }
	  }

	  private static void initStrings() {
	    try {
	      long k = (keyValue ^ 0x26448741C704906L);
	      Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
	      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

	      byte[] key = new byte[8];
	      key[0] = (byte) (k >>> 56);
	      for (int i = 1; i < 8; i++)
	        key[i] = (byte) (k << (i * 8) >>> 56);

	      cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(key)),  new IvParameterSpec(new byte[8]));
	      // The loop body runs once with i = 0, storing both texts in slots 0 and 1.
	      for (int i = 0; i < 1; i++) {
	        switch (i) {
	          case 0 :
	            encrypted[0] = "xLjJeZIIpnGCQ7QFsJrPnw\u003d\u003d";
	            encrypted[1] = "yDCMKIorIvyttTSiNeH7/g\u003d\u003d"; break;
	          case 1 :
	            encrypted[0] = "xLjJeZIIpnFifAMMGUGnako0gvbvnVWN";
	            encrypted[1] = "yDCMKIorIvz4vK2R6Ow3Dg\u003d\u003d"; break;
	          case 2 :
	            encrypted[0] = "4iiia43Rv7I\u003d"; break;
	          case 4 :
	            encrypted[0] = "tmf+Svc1cxhxuMduWr5ZNg\u003d\u003d"; break;
	        }
	      }
	    } catch (Throwable t) {
	      throw rethrow(t);
	    }
	  }

	  static {
	    // Two slots each, for the indexes 0 and 1 that print uses.
	    decrypted = new String[2];
	    encrypted = new String[2];
	    // Assigned before initStrings, which reads it.
	    keyValue = -6452219488903888320L;
	    initStrings();
	  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
	throw (T) t;
  }
	  
  private static String tagNameSite(int index, long x) {
	// Slot 0 of Linkage.cells caches this call site, so linking happens only on the first call.
	Linkage callSite = Linkage.cells.get(0);
	if (callSite == null) {
		try {
			callSite = Linkage.keep(0,
					Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-603630722", stringSiteType()), null);
		} catch (LinkageError e) {
			// A failed link is cached as an error, so later calls rethrow it from get.
			callSite = Linkage.keep(0, null, e);

		}
	}
	try {
		// The exact (int, long) -> String call shape matches stringSiteType, which Linkage.site
		// checked.
		return (String) ((CallSite) callSite.get()).getTarget().invokeExact(index, x);
		  
	} catch (Throwable e) {
		// pass rethrows whatever the target threw without wrapping it.
		throw Linkage.pass(e);
	}

}

private static MethodHandle bootstrapHandle() {
	// Slot 1 caches the handle to createCallSite, which both string sites share.
	Linkage bootstrapHandle = Linkage.cells.get(1);
	if (bootstrapHandle == null) {
		try {

			bootstrapHandle = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicInfo.class, "createCallSite",
					bootstrapType()), null);

		} catch (ReflectiveOperationException e) {
			// The reflective exception is turned into a matching LinkageError before it is stored.
			bootstrapHandle = Linkage.keep(1, null, Linkage.failure(e));
		} catch (LinkageError e) {
			bootstrapHandle = Linkage.keep(1, null, e);
		}
	}
	return (MethodHandle) bootstrapHandle.get();
}

private static MethodType bootstrapType() {
	return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
}

private static MethodType stringSiteType() {
	return (MethodType.methodType(String.class, new Class<?>[] { int.class, long.class }));
}

private static final class Linkage {
	private final Object value;
	private final LinkageError error;
	/**
	 * Three slots: 0 for tagNameSite, 1 for the bootstrap handle, 2 for printSite.
	 */
	static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);

	Linkage(Object value, LinkageError error) {
		this.value = value;
		this.error = error;

	}

	static Linkage keep(int i, Object value, LinkageError error) {
		// compareAndSet from null keeps only the first entry stored; racing callers all get that
		// entry back.
		cells.compareAndSet(i, null, new Linkage(value, error));
		return cells.get(i);
	}

	Object get() {
		// A cached error is rethrown on every call, not just once.
		if (error != null) {
			throw error;
		}

		return value;
	}

	static Object site(MethodHandle handle, Object... args) {

		try {

			// Calls the bootstrap with lookup, name and requested type in that order, as
			// createCallSite expects.
			Object o = handle.invokeWithArguments(args);

			if (o instanceof CallSite) {
				if (((CallSite) o).getTarget().type().equals(args[2])) {
					return o;
				}

				throw new WrongMethodTypeException();
			}

			throw new ClassCastException();

		} catch (Error e) {
			throw e;
		} catch (Throwable e) {
			// Errors escape unchanged; anything else becomes a BootstrapMethodError with the
			// original as its cause.
			throw new BootstrapMethodError(e);
		}
	}

	static Object constant(MethodHandle handle, Object... args) {

		try {

			if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {

				throw new BootstrapMethodError();
			}

			return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));

		} catch (Error e) {
			throw e;
		} catch (Throwable e) {
			throw new BootstrapMethodError(e);
		}
	}

	static LinkageError failure(ReflectiveOperationException e) {
		// Later instanceof checks override earlier ones, and unlisted exceptions map to
		// IncompatibleClassChangeError.
		if (e.getCause() instanceof LinkageError) {
			return (LinkageError) e.getCause();
		} else {
			LinkageError le = new IncompatibleClassChangeError(e.getMessage());

			if (e instanceof IllegalAccessException) {
				le = new IllegalAccessError(e.getMessage());
			}

			if (e instanceof NoSuchMethodException) {
				le = new NoSuchMethodError(e.getMessage());
			}

			if (e instanceof NoSuchFieldException) {
				le = new NoSuchFieldError(e.getMessage());
			}

			le.initCause(e.getCause() == null ? e : e.getCause());
			return le;
		}
	}

	@SuppressWarnings("unchecked")
	static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
		throw (T) t;
	}

}

   private static String printSite(int index, long x) {
	// Slot 2 is separate from tagNameSite's slot, so each string site is linked and cached
	// independently.
	Linkage callSite = Linkage.cells.get(2);
	if (callSite == null) {
		try {
			callSite = Linkage.keep(2,
					Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1342454483", stringSiteType()), null);
		} catch (LinkageError e) {
			callSite = Linkage.keep(2, null, e);

		}
	}
	try {
		return (String) ((CallSite) callSite.get()).getTarget().invokeExact(index, x);
		  
	} catch (Throwable e) {
		throw Linkage.pass(e);
	}

}
}
