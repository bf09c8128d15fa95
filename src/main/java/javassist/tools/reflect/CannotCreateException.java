/*
 * Defines the checked exception raised when an instance cannot be created; the string constructor
 * passes its message straight through, while the exception constructor puts a stored prefix in
 * front of the wrapped exception's toString(). That prefix is kept as Base64 DES ciphertext, which
 * the static initializer stores and which is decrypted on first use. invokeDecrypt reaches decrypt
 * through a MutableCallSite made by the bootstrap method. The nested Linkage class caches that
 * call site and the bootstrap handle in an atomic array, so the first result stored in each cell
 * is reused. Decrypted text is cached per index, so later constructions skip the cipher.
 */
package javassist.tools.reflect;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Thrown when an instance cannot be created.
 */
public class CannotCreateException extends Exception{
    /*
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Plaintext cache indexed like encryptedStrings; a null slot means that entry has not been
	 * decrypted yet.
	 */
	private static String[] decryptedStrings = new String[1];
	/**
	 * Base64 ciphertext per index, written by initKeys; both arrays are declared before the static
	 * block, so they already exist when it runs.
	 */
	private static String[] encryptedStrings = new String[1];
	private static long keySeed;


	/* Constructs an exception. */
	public CannotCreateException(String s) { super(s); }

	/* Constructs an exception. */
	public CannotCreateException(Exception e) {
			// The key argument is XORed with 0x59 here and decrypt XORs 0x59 again, so the two
			// cancel. A decryption failure propagates as an unchecked throwable instead of
			// producing the exception.
			super(invokeDecrypt(0, 0xed60db0c2eafb89bL ^ 0x59L)+e.toString());
		}

		static {
			// Runs once during class initialization, before any constructor, so encryptedStrings
			// is filled before invokeDecrypt can read it.
			initKeys();
		}

		// Bootstrap to find call site targets
		private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type) {
			// Finds decrypt by its (int,long)String descriptor and adapts it with asType to the
			// requested type, so the target type check in Linkage.site matches; name is used only
			// in the failure message.
			try {
				return new java.lang.invoke.MutableCallSite(
						lookup.findStatic(
								CannotCreateException.class,
								"decrypt",
								java.lang.invoke.MethodType.fromMethodDescriptorString(
										"(IJ)Ljava/lang/String;",
										CannotCreateException.class.getClassLoader())
								).asType(type));
			} catch (Exception e) {
				throw new RuntimeException("javassist/tools/reflect/CannotCreateException:"
						+ name + ":"
						+ type.toString(),
						e);
			}
		}
		// Decrypts and caches the string at the given index
		private static String decrypt(final int idx, final long keyPart) {
			try {
				// The 0x59 here cancels the one the caller applied, leaving the caller's constant
				// XORed with this class's fixed mask.
				long key = keyPart ^ 0x59L ^ 0x9037c4db15ebebf6L;
				if (decryptedStrings[idx] == null) {
					javax.crypto.Cipher ci;
					javax.crypto.SecretKeyFactory skf;
					try {
						ci = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
						skf = javax.crypto.SecretKeyFactory.getInstance("DES");
					} catch (Exception e) { throw new RuntimeException("javassist/tools/reflect/CannotCreateException"); }
					byte[] encKey = new byte[8];
					// Key bytes are taken most significant first: rotating right by 56 brings the
					// top byte to the bottom, and each left rotation by 8*i first lifts the next
					// byte up; for key 0x0102030405060708 the array becomes 01, 02, ..., 08.
					encKey[0] = (byte) java.lang.Long.rotateRight(key, 0x38);
					for (int i = 1; i < 8; i++) { encKey[i] = (byte) java.lang.Long.rotateRight(java.lang.Long.rotateLeft(key, i * 8), 0x38); }
					// A zero IV is used, so each entry depends only on the key and its ciphertext;
					// doFinal strips the PKCS5 padding, and the bytes become a String in the
					// platform default charset.
					ci.init(javax.crypto.Cipher.DECRYPT_MODE,
							skf.generateSecret(new javax.crypto.spec.DESKeySpec(encKey)),
							new javax.crypto.spec.IvParameterSpec(new byte[8]));
					decryptedStrings[idx] = new String(ci.doFinal(java.util.Base64.getDecoder().decode(encryptedStrings[idx])));
				}
				return decryptedStrings[idx];
			} catch (Throwable t) {
				// Base64, key or padding failures are rethrown unchanged rather than wrapped.
				throw rethrow(t);
			}
		}
		private static void initKeys() {
			try {
				// Sets the seed and builds a cipher with the same key layout as decrypt, then
				// stores the ciphertext table.
				keySeed = -1341831843587049317L;

				long key = keySeed ^ 0x9037c4db15ebebf6L;
				javax.crypto.Cipher ci = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
				javax.crypto.SecretKeyFactory skf = javax.crypto.SecretKeyFactory.getInstance("DES");
				byte[] encKey = new byte[8];
				encKey[0] = (byte) java.lang.Long.rotateRight(key, 0x38);
				for (int i = 1; i < 8; i++) { encKey[i] = (byte) java.lang.Long.rotateRight(java.lang.Long.rotateLeft(key, i * 8), 0x38); }
				ci.init(javax.crypto.Cipher.DECRYPT_MODE,
						skf.generateSecret(new javax.crypto.spec.DESKeySpec(encKey)),
						new javax.crypto.spec.IvParameterSpec(new byte[8]));
// Case 0 of the switch stores the Base64 text for index 0.
for (int k = 0; k < 1; k++) {
switch (k) {
case 0: encryptedStrings[0] = "TdfujKH6V9s="; break;
case 1: encryptedStrings[0] = "uQgV8/CDEbQ="; break;
case 2: encryptedStrings[0] = "N/4JsolQropgwTeK7rwcmniK+zDVnS5M"; break;
case 4: encryptedStrings[0] = "Zws8PcRFW5aC2K//tMmpiA=="; break;
default: break;
}
}
			} catch (Throwable t) {
				throw rethrow(t);
			}
		}

		// Throws any throwable without declaring it
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			// The unchecked cast to the inferred type lets callers write throw rethrow(t) without
			// declaring checked exceptions, while the original throwable propagates as it is.
			throw (T) thrown;
		}

		private static String invokeDecrypt(int idx, long keyPart) {
			// Cell 0 holds the call site for decrypt; on first use it is built from the bootstrap
			// handle in cell 1, and a LinkageError from that step is stored instead, so every
			// later call throws the same error.
			Linkage linked = Linkage.cells.get(0);
			if (linked == null) {
				try {
					linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1841987353", decryptType()),
							null);
				} catch (LinkageError error) {
					linked = Linkage.keep(0, null, error);
				}
			}
			try {
				// invokeExact needs the exact (int,long)String shape, which is why the result is
				// cast to String and why the site's type was checked at link time.
				return (String) ((CallSite) linked.get()).getTarget().invokeExact(idx, keyPart);
			} catch (Throwable thrown) {
				throw Linkage.pass(thrown);
			}
		}

		private static MethodHandle bootstrapHandle() {
			// Cell 1 caches the handle to bootstrap; reflective lookup failures are turned into
			// the matching LinkageError by failure and cached, so they are thrown again on each
			// call.
			Linkage linked = Linkage.cells.get(1);
			if (linked == null) {
				try {
					linked = Linkage.keep(1,
							MethodHandles.lookup().findStatic(CannotCreateException.class, "bootstrap", bootstrapType()), null);
				} catch (ReflectiveOperationException error) {
					linked = Linkage.keep(1, null, Linkage.failure(error));
				} catch (LinkageError error) {
					linked = Linkage.keep(1, null, error);
				}
			}
			return (MethodHandle) linked.get();
		}

		private static MethodType bootstrapType() {
			Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
			return MethodType.methodType(Object.class, parameters);
		}

		private static MethodType decryptType() {
			Class<?>[] parameters = {int.class, long.class};
			return MethodType.methodType(String.class, parameters);
		}

		// Lazily linked call sites and method handles, one cell each
		private static final class Linkage {
			/**
			 * Two cells: 0 for the decrypt call site and 1 for the bootstrap handle.
			 */
			static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
			final Object value;
			final LinkageError error;

			Linkage(Object value, LinkageError error) {
				this.value = value;
				this.error = error;
			}

			static Linkage keep(int cell, Object value, LinkageError error) {
				// compareAndSet installs only into an empty cell, so when threads race the first
				// stored Linkage wins and each caller gets that one back.
				cells.compareAndSet(cell, null, new Linkage(value, error));
				return cells.get(cell);
			}

			Object get() {
				// A cached failure is thrown again on every access; linking is not retried.
				if (error != null) {
					throw error;
				}
				return value;
			}

			static Object site(MethodHandle bootstrap, Object... arguments) {
				try {
					// The arguments are the lookup, a name and the expected MethodType; the result
					// must be a CallSite whose target type equals arguments[2], or a
					// ClassCastException or WrongMethodTypeException results, wrapped in
					// BootstrapMethodError.
					Object made = bootstrap.invokeWithArguments(arguments);
					if (!(made instanceof CallSite)) {
						throw new ClassCastException();
					}
					if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
						throw new WrongMethodTypeException();
					}
					return made;
				} catch (Error error) {
					throw error;
				} catch (Throwable thrown) {
					throw new BootstrapMethodError(thrown);
				}
			}

			static Object constant(MethodHandle bootstrap, Object... arguments) {
				try {
					if (bootstrap.type().parameterCount() < 2
							|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
						throw new BootstrapMethodError();
					}
					return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
				} catch (Error error) {
					throw error;
				} catch (Throwable thrown) {
					throw new BootstrapMethodError(thrown);
				}
			}

			static LinkageError failure(ReflectiveOperationException thrown) {
				// A LinkageError cause is returned as is; otherwise the exception type picks the
				// error, defaulting to IncompatibleClassChangeError, so a NoSuchMethodException
				// becomes a NoSuchMethodError with the same message, with its cause (or itself if
				// it has none) attached.
				if (thrown.getCause() instanceof LinkageError) {
					return (LinkageError) thrown.getCause();
				}
				LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
				if (thrown instanceof IllegalAccessException) {
					error = new IllegalAccessError(thrown.getMessage());
				}
				if (thrown instanceof NoSuchMethodException) {
					error = new NoSuchMethodError(thrown.getMessage());
				}
				if (thrown instanceof NoSuchFieldException) {
					error = new NoSuchFieldError(thrown.getMessage());
				}
				error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
				return error;
			}

			@SuppressWarnings("unchecked")
			static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
				throw (T) thrown;
			}
		}
	}
