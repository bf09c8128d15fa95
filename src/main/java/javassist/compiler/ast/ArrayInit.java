/*
 * Represents an array initializer in the compiler's syntax tree as a list of element nodes, sends
 * visitors to atArrayInit, and reports a tag string. The tag is stored as Base64 DES ciphertext
 * and fetched through a call site that a private bootstrap method links to decryptString. That
 * method derives an eight-byte key from the long it receives, decrypts the entry once and caches
 * it. Linkage holds the call site in slot 0 and the bootstrap handle in slot 1, and stores a
 * linking error in place of a value so that later uses rethrow it.
 */
package javassist.compiler.ast;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.compiler.CompileError;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ArrayInit extends ASTList {
	private static final long serialVersionUID = 1L;
	private static long keyBits;
	/**
	 * Holds the single ciphertext, filled by the static initializer before getTag can read it.
	 */
	private static String[] encryptedStrings = new String[1];
	/**
	 * Plaintext cache for the tag; a null entry means it has not been decrypted yet.
	 */
	private static String[] decryptedStrings = new String[1];

	/**
	 * A null first element gives a one-cell list that size reports as empty.
	 */
	public ArrayInit(ASTree firstElement) {
		super(firstElement);
	}

	/**
	 * length() counts list cells, so one cell with a null head counts as no elements. For example,
	 * length 1 with a null head gives 0, while length 3 gives 3.
	 */
	public int size() {
		int s = length();
		if ((s == 1) && (head() == null)) {
			return 0;
		}
		return s;
	}

	@Override
	public void accept(Visitor v) throws CompileError {
		// Double dispatch: the visitor's atArrayInit method handles this node.
		v.atArrayInit(this);
	}

	@Override
	public String getTag() {
		// Reads index 0; the long is the material decryptString turns into the DES key.
		return lookupString(0, (0x26L ^ 0x9a334ee9e5544defL));
	}
static {
	// Runs during class initialization, so encryptedStrings is set before any tag lookup.
	initEncryptedStrings();
	}
	private static String lookupString(int id,long keyMat)
{
		// Slot 0 caches the only string call site, or the error from linking it.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				// The site type (int, long) -> String must equal the bootstrapped target's type,
				// or Linkage.site throws.
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "171634054",
						stringSiteType()), null);
			} catch (LinkageError error) {
				// The failure is cached, so later calls rethrow it rather than linking again.
				linked = Linkage.keep(0, null, error);
			}
		}
		String result;
		try {
			// Static argument and result types must match the site type exactly for invokeExact.
			result = ((String) ((CallSite) linked.get()).getTarget().invokeExact(id, keyMat));
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
		return result;
	}
	// Target of the call site: decrypts the string at the given index once and caches it
	private static String decryptString(int id,long keyMat)
{
		try {
			// Derives the key by XORing the argument with the mask also used in
			// initEncryptedStrings and with 0x26.
			long key = (keyMat ^ 0x2bc0823b0aa967daL) ^ 0x26;
			if (decryptedStrings[id] == null)

			{
				Cipher cipher;
				SecretKeyFactory keyFactory;
				try {
					cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
					keyFactory = SecretKeyFactory.getInstance("DES");
				} catch (Exception e) {
					throw new RuntimeException("javassist/compiler/ast/ArrayInit");
				}
				// Key bytes run most significant first: shift left by 8·i, then unsigned right by
				// 56, which isolates byte i.
				byte[] keyBytes = new byte[8];
				keyBytes[0] = (byte) (key >>> 56);
				int i = 1;
				while (i < 8) {
					// The post-increment inside the shift moves the loop on, while the shift still
					// uses the old i.
					keyBytes[i] = (byte) (key << (i++ * 8) >>> 56);
				}
				cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
				// Decodes Base64, decrypts, and builds the String in the platform default charset.
				decryptedStrings[id] = new String(cipher
						.doFinal(Base64.getDecoder().decode(encryptedStrings[id])));
			}
			return decryptedStrings[id];
		} catch (Throwable undeclared) {
			// Any failure propagates unchanged through rethrow.
			throw rethrow(undeclared);
		}
	}
	private static void initEncryptedStrings()
{
		try {
			keyBits = -7335432601574552081L;
			long key = keyBits ^ 0x2bc0823b0aa967daL;
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (key >>> 56);
			int i = 1;
			while (i < 8) {
				keyBytes[i] = (byte) (key << (i++ * 8) >>> 56);
			}
			cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			// With count 1 the switch runs only for index 0, so case 0 sets the entry.
			int count = 1;
			int index = 0;
			while (index < count) {
				switch (index++) {
				case 4: {
					encryptedStrings[0] = "Z9ySr/VlmXw=";
					break;
				}
				case 2: {
					encryptedStrings[0] = "yNY5k0AzYfRLvMxDz4ZXhYGIT1tSNLBA";
					break;
				}
				case 1: {
					encryptedStrings[0] = "2yFGG6am0dOnnYnvV4fRTQ==";
					break;
				}
				case 0: {
					encryptedStrings[0] = "0HDy1HEyRdE=";
					break;
				}
				}
			}
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}
	private static MethodHandle bootstrapHandle()
{
		// Slot 1 holds the bootstrap handle, or the LinkageError from looking it up.
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ArrayInit.class, "bootstrap",
						bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}
	/**
	 * Erasure lets a checked throwable escape undeclared; callers write throw rethrow(...) so the
	 * compiler sees the method end.
	 */
	private static <T extends Throwable>RuntimeException rethrow(Throwable th)throws T
{
		throw ((T) th);
	}
	// Bootstrap method: binds a call site to decryptString
	private static Object bootstrap(MethodHandles.Lookup l,String s,MethodType t)
{
		try {
			// The lookup is created in this class, so it can resolve the private decryptString.
			MethodHandle target = l.findStatic(ArrayInit.class, "decryptString", MethodType.fromMethodDescriptorString(
					"(IJ)Ljava/lang/String;", ArrayInit.class.getClassLoader()));
			return new MutableCallSite(target.asType(t));
		} catch (Exception e) {
			throw new RuntimeException("javassist/compiler/ast/ArrayInit:" + s + ":" + t.toString(), e);
		}
	}
	private static final class Linkage {
		static final AtomicReferenceArray<Linkage> cells;

		final Object value;

		final LinkageError error;

		static Linkage keep(int cell, Object value, LinkageError error) {
			// Only the first stored entry survives; every caller reads back that winner.
			Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
			return Linkage.cells.get(cell);
		}

		/**
		 * Checks that the bootstrap result is a CallSite typed exactly as value[2].
		 */
		static Object site(MethodHandle bootstrap, Object... value) {
			try {
				Object made = bootstrap.invokeWithArguments(value);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type().equals(value[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Requires a bootstrap that takes a Lookup first, then converts its result to the class in
		 * value[2] through an identity handle.
		 */
		static Object constant(MethodHandle bootstrap, Object... value) {
			try {
				if ((bootstrap.type().parameterCount() < 2)
						|| (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
					throw new BootstrapMethodError();
				}
				Object result = bootstrap.invokeWithArguments(value);
				return MethodHandles.identity(((Class) value[2])).invoke(result);
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static <T extends Throwable> RuntimeException pass(Throwable thrown)throws T {
			throw ((T) thrown);
		}

		/**
		 * Turns a reflective exception into the equivalent LinkageError, reusing a LinkageError
		 * cause if there is one.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if ((e.getCause() instanceof LinkageError)) {
				return ((LinkageError) e.getCause());
			}
			LinkageError error = new IncompatibleClassChangeError(e.getMessage());
			if ((e instanceof IllegalAccessException)) {
				error = new IllegalAccessError(e.getMessage());
			}
			if ((e instanceof NoSuchMethodException)) {
				error = new NoSuchMethodError(e.getMessage());
			}
			if ((e instanceof NoSuchFieldException)) {
				error = new NoSuchFieldError(e.getMessage());
			}
			Throwable cause = e.getCause() == null ? e : e.getCause();
			return ((LinkageError) error.initCause(cause));
		}

		/**
		 * A stored error is thrown on every access instead of returning a value.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static {
			// Two slots: 0 for the string call site, 1 for the bootstrap handle.
			cells = new AtomicReferenceArray<>(2);
		}
	}

	private static MethodType stringSiteType() {
		return MethodType.methodType(String.class, int.class, long.class);
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
	}

}
