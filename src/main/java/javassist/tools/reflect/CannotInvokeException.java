/*
 * Defines the unchecked exception for a method invocation that failed, keeping the underlying
 * throwable in err for getReason. The string constructor leaves err null. The three wrapping
 * constructors build the message from a stored prefix plus the cause's text and keep that cause.
 * Each prefix is Base64 DES ciphertext stored during class initialization and decrypted on demand
 * by decrypt, reached through one of three MutableCallSites made by bootstrap. Linkage caches
 * these call sites in cells 0, 2 and 3 and the bootstrap handle in cell 1, so each is linked once
 * and then reused.
 */
package javassist.tools.reflect;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Thrown when a method cannot be invoked.  This exception wraps
 * an exception thrown while invoking the method.
 */
public class CannotInvokeException extends RuntimeException{
    /**
     * Null only for instances built from a plain message; otherwise the throwable the message was
     * built from.
     */
    private Throwable err;

	/*
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Three slots, one per wrapping constructor; a null entry has not been decrypted yet.
	 */
	private static String[] decryptedStrings = new String[3];
	/**
	 * Filled by initKeys; declared before the static block, so the arrays exist when it writes
	 * them.
	 */
	private static String[] encryptedStrings = new String[3];
	private static long keySeed;


	/**
	 * Obtains the exception thrown while invoking the method.
	 */
	public Throwable getReason() { return err; }

	/* Constructs an exception. */
	public CannotInvokeException(String s) {
		super(s);
		// Set to null so getReason reports no cause for instances built from a message.
		err = null;
	}

	/* Wraps an exception thrown in the target method. */
	public CannotInvokeException(InvocationTargetException s) {
		// The message uses the target exception's text, not the wrapper's, and err stores that
		// target exception, so getReason skips the InvocationTargetException layer; index 0 goes
		// through the call site in cell 0.
		super(invokeDecrypt(0, 1579509528134540489L)+s.getTargetException().toString());
				err = s.getTargetException();
			}

			public CannotInvokeException(IllegalAccessException s) {
				// Index 1 through the call site in cell 2; the key is XORed with 0x15, which
				// decrypt XORs again so the two cancel, and the whole exception becomes both the
				// message suffix and err.
				super(decryptString1(1, 0x15eb8b8c17cddcdcL ^ 0x15L)+s.toString());
				err = s;
			}

			public CannotInvokeException(ClassNotFoundException s) {
				// Same as the IllegalAccessException case but with index 2 and the call site in
				// cell 3; indices 1 and 2 get the same key argument.
				super(decryptString2(2, 0x15eb8b8c17cddcdcL ^ 0x15L)+s.toString());
				err = s;
			}
			static {
				// Class initialization fills encryptedStrings before any constructor can decrypt.
				initKeys();
			}

			// Bootstrap to find call site targets
			private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type) {
				// Finds decrypt by descriptor and adapts it to the requested type with asType, so
				// the type check in Linkage.site passes; name only appears in the failure message.
				try {
					return new java.lang.invoke.MutableCallSite(
							lookup.findStatic(
									CannotInvokeException.class,
									"decrypt",
									java.lang.invoke.MethodType.fromMethodDescriptorString(
											"(IJ)Ljava/lang/String;",
											CannotInvokeException.class.getClassLoader())
									).asType(type));
				} catch (Exception e) {
					throw new RuntimeException("javassist/tools/reflect/CannotInvokeException:"
							+ name + ":"
							+ type.toString(),
							e);
				}
			}
			// Decrypts and caches the string at the given index
			private static String decrypt(final int idx, final long keyPart) {
				try {
					// The 0x15 here undoes the mask applied at the call, leaving the caller's
					// constant XORed with this class's fixed mask.
					long key = keyPart ^ 0x15L ^ 0x4e418572ecb58f11L;
					if (decryptedStrings[idx] == null) {
						javax.crypto.Cipher ci;
						javax.crypto.SecretKeyFactory skf;
						try {
							ci = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
							skf = javax.crypto.SecretKeyFactory.getInstance("DES");
						} catch (Exception e) { throw new RuntimeException("javassist/tools/reflect/CannotInvokeException"); }
						byte[] encKey = new byte[8];
						// Key bytes are laid out most significant first, so a key of
						// 0x0102030405060708 gives bytes 01 through 08.
						encKey[0] = (byte) java.lang.Long.rotateRight(key, 0x38);
						for (int i = 1; i < 8; i++) { encKey[i] = (byte) java.lang.Long.rotateRight(java.lang.Long.rotateLeft(key, i * 8), 0x38); }
						// A zero IV with PKCS5 padding; the decrypted bytes become a String in the
						// platform default charset.
						ci.init(javax.crypto.Cipher.DECRYPT_MODE,
								skf.generateSecret(new javax.crypto.spec.DESKeySpec(encKey)),
								new javax.crypto.spec.IvParameterSpec(new byte[8]));
						decryptedStrings[idx] = new String(ci.doFinal(java.util.Base64.getDecoder().decode(encryptedStrings[idx])));
					}
					// Each index is decrypted once and then served from the cache.
					return decryptedStrings[idx];
				} catch (Throwable t) {
					throw rethrow(t);
				}
			}
			private static void initKeys() {
				try {
					// Sets the seed, builds a cipher with the same key layout as decrypt, then
					// stores the ciphertext table.
					keySeed = 1579509528134540508L;

					long key = keySeed ^ 0x4e418572ecb58f11L;
					javax.crypto.Cipher ci = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
					javax.crypto.SecretKeyFactory skf = javax.crypto.SecretKeyFactory.getInstance("DES");
					byte[] encKey = new byte[8];
					encKey[0] = (byte) java.lang.Long.rotateRight(key, 0x38);
					for (int i = 1; i < 8; i++) { encKey[i] = (byte) java.lang.Long.rotateRight(java.lang.Long.rotateLeft(key, i * 8), 0x38); }
					ci.init(javax.crypto.Cipher.DECRYPT_MODE,
							skf.generateSecret(new javax.crypto.spec.DESKeySpec(encKey)),
							new javax.crypto.spec.IvParameterSpec(new byte[8]));
	// Case 0 stores the ciphertext for all three indices at once.
	for (int k = 0; k < 1; k++) {
	switch (k) {
	case 0: encryptedStrings[0] = "Xoc4G5BqIBk="; encryptedStrings[1] = "Xoc4G5BqIBk="; encryptedStrings[2] = "Xoc4G5BqIBk="; break;
	case 1: encryptedStrings[0] = "UVbPxPS4wX4="; encryptedStrings[1] = "nOIuswbrUBU="; encryptedStrings[2] = "OfXQ2KU/FZc="; break;
	case 2: encryptedStrings[0] = "1QX065Q2OZGBI5Jq5HaSmQ=="; break;
	case 4: encryptedStrings[0] = "KYFXBpZvK8wH6nOsLU29aw=="; break;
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
				// The cast to the inferred type lets throw rethrow(t) pass checked throwables
				// without declaring them.
				throw (T) thrown;
			}

			private static String invokeDecrypt(int idx, long keyPart) {
				// Call site for index 0 in cell 0; a linking failure is cached there as a
				// LinkageError and thrown again on each later call.
				Linkage linked = Linkage.cells.get(0);
				if (linked == null) {
					try {
						linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1707793144", decryptType()),
								null);
					} catch (LinkageError error) {
						linked = Linkage.keep(0, null, error);
					}
				}
				try {
					// The exact (int,long)String shape is required by invokeExact, so the String
					// cast and the int and long arguments must stay as they are.
					return (String) ((CallSite) linked.get()).getTarget().invokeExact(idx, keyPart);
				} catch (Throwable thrown) {
					throw Linkage.pass(thrown);
				}
			}

			private static MethodHandle bootstrapHandle() {
				// Cell 1 caches the bootstrap handle shared by all three call sites; lookup
				// failures are mapped to a LinkageError by failure and cached.
				Linkage linked = Linkage.cells.get(1);
				if (linked == null) {
					try {
						linked = Linkage.keep(1,
								MethodHandles.lookup().findStatic(CannotInvokeException.class, "bootstrap", bootstrapType()), null);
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

			private static String decryptString1(int idx, long keyPart) {
				// Same linking pattern as invokeDecrypt but in its own cell 2, so this call site
				// is separate from the others although all of them target decrypt.
				Linkage linked = Linkage.cells.get(2);
				if (linked == null) {
					try {
						linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "332937", decryptType()), null);
					} catch (LinkageError error) {
						linked = Linkage.keep(2, null, error);
					}
				}
				try {
					return (String) ((CallSite) linked.get()).getTarget().invokeExact(idx, keyPart);
				} catch (Throwable thrown) {
					throw Linkage.pass(thrown);
				}
			}

			private static String decryptString2(int idx, long keyPart) {
				// Cell 3 holds the call site used for index 2.
				Linkage linked = Linkage.cells.get(3);
				if (linked == null) {
					try {
						linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-359557011", decryptType()),
								null);
					} catch (LinkageError error) {
						linked = Linkage.keep(3, null, error);
					}
				}
				try {
					return (String) ((CallSite) linked.get()).getTarget().invokeExact(idx, keyPart);
				} catch (Throwable thrown) {
					throw Linkage.pass(thrown);
				}
			}

			// Lazily linked call sites and method handles, one cell each
			private static final class Linkage {
				/**
				 * Four cells: 0, 2 and 3 for the three decrypt call sites, 1 for the bootstrap
				 * handle.
				 */
				static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
				final Object value;
				final LinkageError error;

				Linkage(Object value, LinkageError error) {
					this.value = value;
					this.error = error;
				}

				static Linkage keep(int cell, Object value, LinkageError error) {
					// Only an empty cell is filled, so under a race the first stored Linkage wins
					// and every caller receives it.
					cells.compareAndSet(cell, null, new Linkage(value, error));
					return cells.get(cell);
				}

				Object get() {
					// A stored failure is thrown on every access; linking is not attempted again.
					if (error != null) {
						throw error;
					}
					return value;
				}

				static Object site(MethodHandle bootstrap, Object... arguments) {
					try {
						// The result must be a CallSite whose target type equals arguments[2], the
						// requested MethodType; otherwise the resulting exception is wrapped in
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
					// A LinkageError cause is returned directly; otherwise the exception type
					// selects the error, defaulting to IncompatibleClassChangeError, and the
					// cause, or the exception itself when it has none, is attached.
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
