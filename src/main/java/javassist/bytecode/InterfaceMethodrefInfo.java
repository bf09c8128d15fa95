/*
 * Represents an interface method reference constant-pool entry with tag 11, leaving the class and
 * name-and-type indexes to MemberrefInfo and re-adding itself to another pool through copy2.
 * getTagName produces its name at run time. It calls tagNameSite, which on first use gets a handle
 * to createCallSite from bootstrapHandle, passes it through Linkage.site to obtain a call site
 * whose target is decrypt, and caches that site in Linkage.cells. decrypt turns its long argument
 * into an 8-byte DES key, decodes the Base64 text in encrypted and caches the result in decrypted.
 * The static initializer must size both arrays and fill encrypted before any of this runs.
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

class InterfaceMethodrefInfo extends MemberrefInfo {
   /**
    * Tag value for this kind of entry, reported by getTag.
    */
   static final int tag = 11;

   public InterfaceMethodrefInfo(int cindex, int ntindex, int thisIndex) {
      super(cindex, ntindex, thisIndex);
   }

   public InterfaceMethodrefInfo(DataInputStream in, int thisIndex) throws IOException {
      super(in, thisIndex);
   }

   @Override
   public int getTag() {
      return tag;
   }

   @Override
   public String getTagName() {
      return tagNameSite(0, 0xec51aef5ed7df900L ^ 0x7aL);
   }

   @Override
   protected int copy2(ConstPool dest, int cindex, int ntindex) {
      // Adds an equal entry to dest using indexes already translated for dest, and returns the
      // index dest assigns to it.
      return dest.addInterfaceMethodrefInfo(cindex, ntindex);
   }

	/**
	 * Cache of plain strings, one slot per entry in encrypted; a null slot means decrypt has not
	 * produced that string yet.
	 */
	private static String[] decrypted;
	  private static String[] encrypted;
	  /**
	   * Set in the static initializer before initStrings reads it.
	   */
	  private static long keyValue;

	  // Decrypts the string at the given index on first use and caches it.
	  private static String decrypt(final int cindex, final long x) {
	    try {
	      // The key long is derived from the caller's argument on every call, even when the cached
	      // string is returned.
	      long k = (x ^ 0x7AL) ^ 0x22CAD8555493B239L;
	      if (decrypted[cindex] == null) {
	        Cipher cipher;
	        SecretKeyFactory keyFactory;
	        try {
	          cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
	          keyFactory = SecretKeyFactory.getInstance("DES");
	        } catch (Exception e) {
	          throw new RuntimeException("javassist/bytecode/InterfaceMethodrefInfo");
	        }

	        byte[] key = new byte[8];
	        key[0] = (byte) (k >>> 56);
	        // Fills key bytes from the most significant byte down: for k = 0x0102030405060708 and
	        // i = 3, k << 24 is 0x0405060708000000 and >>> 56 leaves 0x04.
	        for (int i = 1; i < 8; i++)
	          key[i] = (byte) (k << (i * 8) >>> 56);
	        cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(key)),  new IvParameterSpec(new byte[8]));
	        // Base64-decodes the stored text, decrypts it and keeps the result, so later calls
	        // with the same index skip the cipher work; the String uses the platform default
	        // charset.
	        decrypted[cindex] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[cindex])));
	      }
	      return decrypted[cindex];
	    } catch (Throwable t) {
	      // Rethrows the original throwable unchanged, checked or not, because rethrow's cast is
	      // unchecked.
	      throw rethrow(t);
	    }
	  }

	  // Bootstrap method linking a string site to the decryption method.
	  private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType methodType) {
	    try {
	      // Looks up decrypt as an (int, long) -> String handle and adapts it to the requested
	      // type, so the site's target type matches what Linkage.site checks.
	      return new MutableCallSite(
	          lookup.findStatic(InterfaceMethodrefInfo.class, "decrypt", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", InterfaceMethodrefInfo.class.getClassLoader())).asType(methodType));
	    } catch (Exception e) {
	      throw new RuntimeException("javassist/bytecode/InterfaceMethodrefInfo:" + name + ":" + methodType.toString(), e);
	    }
	  }

	  private static void initStrings() {
	    try {
	      long k = (keyValue ^ 0x22CAD8555493B239L);
	      Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
	      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

	      byte[] key = new byte[8];
	      key[0] = (byte) (k >>> 56);
	      for (int i = 1; i < 8; i++)
	        key[i] = (byte) (k << (i * 8) >>> 56);
	      cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(key)),  new IvParameterSpec(new byte[8]));
	      // The loop body runs once with i = 0, storing the single text in slot 0.
	      for (int i = 0; i < 1; i++) {
	        switch (i) {
	          case 0 :
	            encrypted[0] = "+lfTEvESBlPb/906oP4tuQ\u003d\u003d"; break;
	          case 1 :
	            encrypted[0] = "+lfTEvESBlOQXWufGU668Q\u003d\u003d"; break;
	          case 2 :
	            encrypted[0] = "mmFhihrFekLpii9YNkRCeA\u003d\u003d"; break;
	          case 4 :
	            encrypted[0] = "7w8x97oE8nRuPKxUfKQCUplenjBXRWLV"; break;
	        }
	      }
	    } catch (Throwable t) {
	      throw rethrow(t);
	    }
	  }

	  static {
	    // Both arrays have one slot, matching the index 0 that getTagName passes.
	    decrypted = new String[1];
	    encrypted = new String[1];

	    // keyValue must be assigned before initStrings runs.
	    keyValue = -1418160036370319104L;
	    initStrings();
	  }

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	private static String tagNameSite(int index, long x) {
		// Slot 0 of Linkage.cells holds this site; once it is set, later calls reuse it without
		// linking again.
		Linkage callSite = Linkage.cells.get(0);
		if (callSite == null) {
			try {
				callSite = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), 
						"1393999588", stringSiteType()), null);
			} catch (LinkageError e) {
				// A linkage failure is stored as well, so every later call rethrows the same error
				// from get instead of retrying.
				callSite = Linkage.keep(0, null, e);

			} 
		}
		try {
			// invokeExact needs the exact (int, long) -> String shape, which Linkage.site has
			// already checked against stringSiteType.
			return (String) ((CallSite) callSite.get()).getTarget().invokeExact(index, x);

		} catch (Throwable e) {
			throw Linkage.pass(e);
		}

	}

	private static MethodHandle bootstrapHandle() {
		// Slot 1 caches either the bootstrap handle or the error from looking it up.
		Linkage bootstrapHandle = Linkage.cells.get(1);
		if (bootstrapHandle == null) {
			try {

				bootstrapHandle = Linkage.keep(1, MethodHandles.lookup().findStatic(InterfaceMethodrefInfo.class,
						"createCallSite", bootstrapType()), null);

			} catch (ReflectiveOperationException e) {
				// Reflective lookup failures are converted to a LinkageError so they can be stored
				// in the cell.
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
		 * Two slots: 0 for the string call site, 1 for the bootstrap handle.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;

		}

		static Linkage keep(int i, Object value, LinkageError error) {
			// Only the first entry stored in a slot is kept; a thread that loses the race gets the
			// winner's entry back.
			cells.compareAndSet(i, null, new Linkage(value, error));
			return cells.get(i);
		}

		Object get() {
			if (error != null) {
				throw error;
			}

			return value;
		}

		static Object site(MethodHandle handle, Object... args) {

			try {

				Object o = handle.invokeWithArguments(args);

				if (o instanceof CallSite) {
					// args[2] is the requested MethodType; a site with any other target type is
					// rejected.
					if (((CallSite) o).getTarget().type().equals(args[2])) {
						return o;
					}

					throw new WrongMethodTypeException();
				}

				throw new ClassCastException();

			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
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
			// A LinkageError cause is returned as is; otherwise the subtype is chosen by exception
			// class, with IncompatibleClassChangeError for anything not listed.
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

				// The new error's cause is the reflective exception's own cause when it has one,
				// otherwise the exception itself.
				le.initCause(e.getCause() == null ? e : e.getCause());
				return le;
			}
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}

	}
}
