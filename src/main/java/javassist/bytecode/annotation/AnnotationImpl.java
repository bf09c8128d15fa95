/*
 * Backs annotation proxies. make wraps a javassist Annotation in a dynamic proxy whose calls all
 * reach invoke, which answers some Object methods and the annotation-type query itself and
 * resolves other names from the wrapped annotation's explicit value or else from the default
 * stored in the annotation class file found through the ClassPool. hashCode and checkEquals both
 * walk every declared member of the lazily loaded annotation type. Literal names and messages come
 * from a table of Base64 DES ciphertexts, and each decryptStringN helper links a call site once
 * into a shared cell array, then calls decrypt, which decrypts one entry on first use and caches
 * it. The static initializer fills the table, so it must run before any lookup.
 */
package javassist.bytecode.annotation;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Base64;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.NotFoundException;
import javassist.bytecode.AnnotationDefaultAttribute;
import javassist.bytecode.ClassFile;
import javassist.bytecode.MethodInfo;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * One handler per proxy; annotation, pool and classLoader are set only in the constructor, and
 * annotationType and cachedHashCode are filled lazily from them.
 */
public class AnnotationImpl implements InvocationHandler {

	private static final String JDK_ANNOTATION_CLASS_NAME = "java.lang.annotation.Annotation";

	/**
	 * Set by the static initializer through reflection; it stays null if that lookup throws,
	 * because the exception is discarded there.
	 */
	private static Method JDK_ANNOTATION_TYPE_METHOD = null;

	private Annotation annotation;

	private ClassPool pool;

	private ClassLoader classLoader;

	/**
	 * Filled only by getAnnotationType; hashCode and checkEquals read this field directly, but
	 * only after calling that method.
	 */
	private transient Class<?> annotationType;

	/**
	 * Integer.MIN_VALUE marks "not yet computed"; a real sum equal to it is just recomputed on
	 * each call, giving the same result.
	 */
	private transient int cachedHashCode = Integer.MIN_VALUE;


	/**
	 * Builds a proxy for one annotation interface; the handler keeps the loader and pool so member
	 * values can later be turned into live objects.
	 */
	public static Object make(ClassLoader cl, Class<?> clazz, ClassPool cp, Annotation anon) throws IllegalArgumentException {

		AnnotationImpl handler = new AnnotationImpl(anon, cp, cl);

		// The proxy implements only clazz and is defined in cl; calls to its equals, hashCode and
		// toString also arrive at invoke.
		return Proxy.newProxyInstance(cl, new Class[] { clazz }, handler);
	}


	private AnnotationImpl(Annotation a, ClassPool cp, ClassLoader loader) {
		this.annotation = a;
		this.pool = cp;
		this.classLoader = loader;
	}

	public String getTypeName() {
		return this.annotation.getTypeName();
	}


	/**
	 * Loads the type once through the stored loader and caches it.
	 */
	private Class<?> getAnnotationType() {
		if (this.annotationType == null) {
			String typeName = this.annotation.getTypeName();
			try {
				this.annotationType = this.classLoader.loadClass(typeName);
			}
			catch (ClassNotFoundException e) {
				// The message is table entry 0 followed by the type name; copying the stack trace
				// keeps the original failing load site visible in the error.
				NoClassDefFoundError error = new NoClassDefFoundError(decryptString2(0, 0x15a3a1becc5c45e0L ^ 0xfL) + typeName);
				error.setStackTrace(e.getStackTrace());
				throw error;
			}
		}
		return this.annotationType;
	}


	public Annotation getAnnotation() {
		return this.annotation;
	}


	/**
	 * Object methods are matched by name against table entries 1, 2 and 3, routing to checkEquals,
	 * the wrapped annotation's text and the cached hash; any other name is treated as an
	 * annotation member.
	 */
	public Object invoke(Object o, Method method, Object[] args) throws Throwable {

		String name = method.getName();
		if (Object.class == method.getDeclaringClass()) {
			if (decryptString3(1, 1559267736844781039L).equals(name)) {
				return Boolean.valueOf(checkEquals(args[0]));
			}

			if (decryptString4(2, 1559267736844781039L).equals(name)) {
				return this.annotation.toString();
			}

			if (decryptString5(3, 0x15a3a1becc5c45e0L ^ 0xfL).equals(name)) {
				return Integer.valueOf(hashCode());
			}
		}
		else {
			// Only a zero-argument method whose name matches table entry 4 returns the loaded
			// Class; otherwise the name falls through to member lookup.
			if (decryptString6(4, 0x15a3a1becc5c45e0L ^ 0xfL).equals(name) && method.getParameterTypes().length == 0) {
				return getAnnotationType();
			}
		}

		// A null here means the member was not written explicitly, so the value comes from the
		// annotation type's declared default.
		MemberValue mv = this.annotation.getMemberValue(name);
		if (mv == null) {
			return getDefault(name, method);
		}

		// getValue receives the invoked method so it can shape the result to that method's return
		// type.
		return mv.getValue(this.classLoader, this.pool, method);
	}


	/**
	 * Reads the default value of one member from the annotation class file; there is no fallback,
	 * so a member with neither an explicit value nor a default throws.
	 */
	private Object getDefault(String name, Method method) throws ClassNotFoundException, RuntimeException {
		String classname = this.annotation.getTypeName();
		// Without a pool no class file can be read, and control goes straight to the final
		// exception.
		if (this.pool != null) {
			try {
				CtClass cc = this.pool.get(classname);
				ClassFile cf = cc.getClassFile2();
				MethodInfo minfo = cf.getMethod(name);
				if (minfo != null) {
					// The attribute name is table entry 5; a missing method or a missing attribute
					// both drop through to the exception below.
					AnnotationDefaultAttribute ainfo = (AnnotationDefaultAttribute) minfo.getAttribute(decryptString7(5 & ~0,
							1559267736844781039L));
					if (ainfo != null) {
						MemberValue mv = ainfo.getDefaultValue();
						return mv.getValue(this.classLoader, this.pool, method);
					}
				}
			}
			catch (NotFoundException e) {
				// A class the pool cannot find becomes an unchecked exception naming the class
				// (message prefix from entry 6).
				throw new RuntimeException(decryptString8(6, 0x15a3a1becc5c45e0L ^ 0xfL) + classname);
			}
		}

		// The message joins entries 7, 8 and 9 around the class and member names.
		throw new RuntimeException(decryptString9(7, 0x15a3a1becc5c45e0L ^ 0xfL) + classname + decryptString10(8, 1559267736844781039L)
				+ name + decryptString11(9, 1559267736844781039L));
	}


	/**
	 * Sums, over each declared member, (127 * name.hashCode()) XOR the value's hash; for example a
	 * single member whose value hashes to 5 adds (127 * h) ^ 5, where h is the name's hash.
	 */
	public int hashCode() {
		if (this.cachedHashCode == Integer.MIN_VALUE) {

			int hashCode = 0;
			// Called for its side effect: it fills annotationType, which the next line reads
			// directly.
			this.getAnnotationType();
			Method[] methods = this.annotationType.getDeclaredMethods();

			for (int i = 0; i < methods.length; i++) {

				String name = methods[i].getName();
				int valueHashCode = 0;
				MemberValue mv = this.annotation.getMemberValue(name);

				Object value = null;
				try {
					if (mv != null) {
						value = mv.getValue(this.classLoader, this.pool, methods[i]);
					}
					// An explicit value that resolves to null is also replaced by the declared
					// default.
					if (value == null) {
						value = getDefault(name, methods[i]);
					}
				}
				catch (RuntimeException e) {
					throw e;
				}
				catch (Exception e) {
					throw new RuntimeException(decryptString12(10, 1559267736844781039L) + name
							+ decryptString13(11, 0x15a3a1becc5c45e0L ^ 0xfL) + this.annotation.getTypeName(), e);
				}

				if (value != null) {
					// Arrays are hashed by content so that two arrays with equal elements give the
					// same hash, matching the deepEquals check in checkEquals.
					if (value.getClass().isArray()) {
						valueHashCode = arrayHashCode(value);
					}
					else {
						valueHashCode = value.hashCode();
					}
				}
				// int addition wraps on overflow, and the sum does not depend on the order
				// getDeclaredMethods returns.
				hashCode += ((127 * name.hashCode()) ^ valueHashCode);
			}
			this.cachedHashCode = hashCode;
		}
		return this.cachedHashCode;
	}


	/**
	 * Decides equality against any annotation object: a fast path for other proxies of this class,
	 * otherwise a member-by-member comparison through reflection.
	 */
	private boolean checkEquals(Object obj) throws Exception {
		// An object that is no annotation is unequal, since it has no annotationType to call.
		if (obj == null || !JDK_ANNOTATION_TYPE_METHOD.getDeclaringClass().isInstance(obj)) {
			return false;
		}

		// When both sides come from this class the wrapped Annotation objects are compared
		// directly, without resolving any member values or defaults.
		if (obj instanceof Proxy) {
			InvocationHandler ih = Proxy.getInvocationHandler(obj);
			if (ih instanceof AnnotationImpl) {
				AnnotationImpl other = (AnnotationImpl) ih;
				return this.annotation.equals(other.annotation);
			}
		}
		// The other object's annotation type is read reflectively, so any implementation of the
		// annotation interface can be compared.
		Class<?> type = (Class) JDK_ANNOTATION_TYPE_METHOD.invoke(obj);

		if (!getAnnotationType().equals(type)) {
			return false;
		}

		// Each member is compared with its resolved value, using the same default rule as
		// hashCode.
		Method[] methods = this.annotationType.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {

			String name = methods[i].getName();

			// fetch the value attribute from the annotation instance
			MemberValue mv = this.annotation.getMemberValue(name);

			Object value = null;
			Object otherValue = null;
			try {
				if (mv != null) {
					value = mv.getValue(this.classLoader, this.pool, methods[i]);
				}
				if (value == null) {
					value = getDefault(name, methods[i]);
				}

				// The other side's value comes from calling its own accessor, so its defaults are
				// applied by its own implementation.
				otherValue = methods[i].invoke(obj);
			}
			catch (RuntimeException e) {
				throw e;
			}
			catch (Exception e) {
				throw new RuntimeException(decryptString14(12, 0x15a3a1becc5c45e0L ^ 0xfL) + name
						+ decryptString15(13, 0x15a3a1becc5c45e0L ^ 0xfL) + this.annotation.getTypeName(), e);
			}

			// Two nulls count as equal for this member; null against a value is unequal.
			if (value == null && otherValue != null) {
				return false;
			}

			// Array values are compared element by element, as hashCode hashes them.
			if (value != null && !Objects.deepEquals(value, otherValue)) {
				return false;
			}
		}
		return true;
	}


	/**
	 * Combines element hashes as result = 31 * result + h starting from 1; for an int array {1,
	 * 2}: 31 * (31 * 1 + 1) + 2 = 994, and an empty array gives 1.
	 */
	private static int arrayHashCode(Object object) {

		if (object == null) {
			return 0;
		}

		int result = 1;

		// Array reads primitive arrays too, boxing each element.
		int length = Array.getLength(object);

		for (int i = 0; i < length; i++) {
			// Each element's hash counts as 0 when the element is null.
			Object element = Array.get(object, i);
			int elementHashCode = 0;
			if (element != null) {
				elementHashCode = element.hashCode();
			}
			result = (31 * result) + elementHashCode;
		}

		return result;
	}


	static {
		// The table must be filled first, because the two lookups below read entries 14 and 15.
		initTables();
		JDK_ANNOTATION_TYPE_METHOD = null;
		try {
			// Loads the class named by entry 14 and takes its no-argument method named by entry
			// 15; any failure leaves the field null.
			Class<?> clazz = Class.forName(decryptString0(14, 0x15a3a1becc5c45e0L ^ 0xfL));
			JDK_ANNOTATION_TYPE_METHOD = clazz.getMethod(decryptString1(0xf & ~0, 1559267736844781039L), (Class[]) null);
		}
		catch (Exception e) {}
	}

	/**
	 * Parallel arrays indexed by the first argument that each decryptStringN helper passes; a null
	 * decrypted slot means not decrypted yet.
	 */
	private static String[] decryptedStrings, encryptedStrings;
	/**
	 * Read only by initTables.
	 */
	private static long keyValue;

	// Decrypts the string at index i on first use and caches it
	private static String decrypt(int i, long l) {
		try {
			// The decryption key is derived from the passed long by XOR with two constants, so
			// each caller's long determines the key.
			long mixedKey = l ^ 0xfL ^ 0xd70bf871b5c16254L;
			if (decryptedStrings[i] == null) {
				Cipher cipher;
				SecretKeyFactory keyFactory;
				try {
					cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
					keyFactory = SecretKeyFactory.getInstance("DES");
				} catch (Exception e) {
					throw new RuntimeException("javassist/bytecode/annotation/AnnotationImpl");
				}
				byte[] keyBytes = new byte[8];
				// Bytes are taken most significant first: shifting left by 8 * j drops the top j
				// bytes, and >>> 56 keeps the next one; for j = 1 this yields the second-highest
				// byte.
				keyBytes[0] = (byte) (mixedKey >>> 56);
				for (int j = 1; j < 8; j++) {
					keyBytes[j] = (byte) ((mixedKey << (j * 8)) >>> 56);
				}
				// CBC mode with an all-zero IV and PKCS5 padding, the same setup as in initTables.
				cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
				// Base64 decoding comes before decryption; the plaintext bytes are turned into
				// text with the platform default charset.
				decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])));
			}
			return decryptedStrings[i];
		} catch (Throwable exception) {
			// Rethrows any failure as is, including checked exceptions, without wrapping.
			throw rethrow(exception);
		}
	}

	/**
	 * Allocates both tables and loads the ciphertexts; it runs once from the static initializer.
	 */
	private static void initTables() {
		try {
			// Sixteen entries cover indices 0 to 15, the full range passed by the helpers.
			int length = 16;
			decryptedStrings = new String[length];
			encryptedStrings = new String[length];
			keyValue = 1559267736844781024L;
			long l = keyValue ^ 0xd70bf871b5c16254L;
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (l >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) ((l << (i * 8)) >>> 56);
			}
			cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			// Because n is fixed at 1, the loop body runs once, with i = 0, so case 0 supplies all
			// sixteen entries.
			for (int i = 0, n = 1; i < n; i++) {
				switch (i) {
				case 0: {
					encryptedStrings[0] = "ENr5XbTZzXsUGsl0dTJgFPIHc1SSh/z+nvcqa/Rk4C7zX9GCEPSDWw==";
					encryptedStrings[1] = "oE/Z0cZDiAE=";
					encryptedStrings[2] = "D63nCqAPRRRScrk8X7aIZg==";
					encryptedStrings[3] = "U/wQBgc+Ol/P+JSz4A0Gdg==";
					encryptedStrings[4] = "AcuB5bL7dp+LNNTbs0uRlA==";
					encryptedStrings[5] = "rtUti2CNRxujkA2IOWx82qPI0MlUqBID";
					encryptedStrings[6] = "9r/sGHxxqWjxUXYJX/MTtfuybikkm/kjE/dQfHS3LLc=";
					encryptedStrings[7] = "LEdnpLW/E/pH6S8TBJGd1SgLVT1THoLS";
					encryptedStrings[8] = "LzqLo10sm6g=";
					encryptedStrings[9] = "dH8RY69YzCE=";
					encryptedStrings[10] = "KLFLPfLdX05zRUKhVpCg79yTFO33x54/";
					encryptedStrings[11] = "WPIi37Tt7yK9I4bBjqz8KZ7yU/B7WIWh";
					encryptedStrings[12] = "KLFLPfLdX05zRUKhVpCg79yTFO33x54/";
					encryptedStrings[13] = "WPIi37Tt7yK9I4bBjqz8KZ7yU/B7WIWh";
					encryptedStrings[14] = "x8ZJFPpzxEorGh5RQPraB5I7+DUOr/C9lSD8KWcswAo=";
					encryptedStrings[15] = "AcuB5bL7dp+LNNTbs0uRlA==";
				} break;
				case 1: {
					encryptedStrings[0] = "ENr5XbTZzXsUGsl0dTJgFPIHc1SSh/z+nvcqa/Rk4C58MnCFhpXqOg==";
					encryptedStrings[1] = "41zil1/C9k2zIDzwgya/5w==";
					encryptedStrings[2] = "D63nCqAPRRRd+VlHhp4ANg==";
					encryptedStrings[3] = "U/wQBgc+Ol9cthTxWEoFFQ==";
					encryptedStrings[4] = "AcuB5bL7dp/vn2yKa+RUnRlB+cTV51vE";
					encryptedStrings[5] = "rtUti2CNRxujkA2IOWx82ol9nO+kJuo3";
					encryptedStrings[6] = "9r/sGHxxqWjxUXYJX/MTtfuybikkm/kja2Gt2ccrLi8=";
					encryptedStrings[7] = "LEdnpLW/E/pH6S8TBJGd1Z5VmHvfbVH6";
					encryptedStrings[8] = "3CqZLLx7tO4=";
					encryptedStrings[9] = "mNqDnjYr1sg=";
					encryptedStrings[10] = "KLFLPfLdX05zRUKhVpCg7+dCrVtT2dczXLfhfxfZTrM=";
					encryptedStrings[11] = "WPIi37Tt7yK9I4bBjqz8KUFNP0TH70BX";
					encryptedStrings[12] = "KLFLPfLdX05zRUKhVpCg75B9VPITO9kiYI8kXkRmZ0Y=";
					encryptedStrings[13] = "WPIi37Tt7yK9I4bBjqz8KeblA2WaTB0Y";
					encryptedStrings[14] = "x8ZJFPpzxEorGh5RQPraB5I7+DUOr/C97GIQWwvhsUbJEu8O5WwGBg==";
					encryptedStrings[15] = "AcuB5bL7dp8UI3CdcHOugR6NiMjDspeO";
				} break;
				case 2: {
					encryptedStrings[0] = "ygj8J1tHeao=";
					break;
				}
				case 4: {
					encryptedStrings[0] = "j7K72HPloSw=";
					break;
				}
				default:
					break;
				}
			}
		} catch (Throwable exception) {
			throw rethrow(exception);
		}
	}

	/**
	 * The cast to T is erased at runtime, so a checked Throwable leaves the method untouched;
	 * declaring a RuntimeException return lets callers write "throw rethrow(x)".
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
		throw (T) x;
	}

	// Lazily linked call sites, one cell per site, keeping either the linked value or the linkage error
	private static final class Linkage {

		/**
		 * Seventeen cells: cell 1 holds the bootstrap handle, and cells 0 and 2 to 16 hold the
		 * call sites of decryptString0 to decryptString15.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(17);
		
		/**
		 * compareAndSet keeps the first stored result; a thread that loses the race gets the
		 * winner's cell, so every caller sees one outcome per index.
		 */
		static Linkage keep(int index, Object datum, LinkageError failure) {
			cells.compareAndSet(index, null, new Linkage(datum, failure));
			return cells.get(index);
		}
		
		/**
		 * Converts a reflective failure to the matching linkage error, or returns the cause
		 * directly if it already is one.
		 */
		static LinkageError failure(ReflectiveOperationException failure) {
			if (failure.getCause() instanceof LinkageError) {
				return (LinkageError) failure.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
			if (failure instanceof IllegalAccessException) {
				error = new IllegalAccessError(failure.getMessage());
			}
			if (failure instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(failure.getMessage());
			}
			if (failure instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(failure.getMessage());
			}
			// The cause is the underlying cause when one exists, otherwise the reflective
			// exception itself.
			error.initCause(failure.getCause() == null ? failure : failure.getCause());
			return error;
		}
	
		/**
		 * stuff holds the lookup, a name and the expected MethodType; the created site must be a
		 * CallSite whose target type equals stuff[2] exactly.
		 */
		static Object site(
			MethodHandle linker,
			Object... stuff
		) {
			try {
				Object made = linker.invokeWithArguments(stuff);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type().equals(stuff[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error failure) {
				throw failure;
			} catch (Throwable failure) {
				throw new BootstrapMethodError(failure);
			}
		}
		
		/**
		 * Requires a handle taking a Lookup first and at least two parameters; the result passes
		 * through an identity handle of the class in stuff[2], so a value of another type fails
		 * there.
		 */
		static Object constant(
			MethodHandle constantizer,
			Object... stuff
		) {
			try {
				if ((constantizer.type().parameterCount() < 2) || (constantizer.type().parameterType(0) != MethodHandles.Lookup.class)) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) stuff[2]).invoke(constantizer.invokeWithArguments(stuff));
			} catch (Error failure) {
				throw failure;
			} catch (Throwable failure) {
				throw new BootstrapMethodError(failure);
			}
		}

		final Object value;
		final LinkageError error;
		
		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * A stored error is thrown again on every call, so a failed link fails the same way each
		 * time.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}
		
		/**
		 * Same unchecked rethrow as rethrow in the outer class.
		 */
		static <T extends Throwable> RuntimeException pass(
			Throwable unchecked
		) throws T {
			throw (T) unchecked;
		}
	}
	/**
	 * Returns a MutableCallSite whose target is decrypt adapted to the requested type; mnemonic
	 * appears only in the error message.
	 */
	private static Object bootstrap(
		MethodHandles.Lookup hatch,
		String mnemonic,
		MethodType site
	) {
		try {
			return new MutableCallSite(hatch.findStatic(
				AnnotationImpl.class,
				"decrypt",
				MethodType.fromMethodDescriptorString(
					"(IJ)Ljava/lang/String;",
					AnnotationImpl.class.getClassLoader()
				)
			).asType(site));
		} catch (Exception failure) {
			throw new RuntimeException("javassist/bytecode/annotation/AnnotationImpl:" + mnemonic + ":" + site.toString(), failure);
		}
	}
	/**
	 * Links cell 0 on first use and caches either the site or the error; its first argument is the
	 * table index, not the cell number.
	 */
	private static String decryptString0(int cell, long key) {
		Linkage linkage = Linkage.cells.get(0);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(
					0,
					Linkage.site(
						AnnotationImpl.bootstrapHandle(),
						MethodHandles.lookup(),
						"-1345289017",
						AnnotationImpl.siteType()
					),
					null
				);
			} catch (LinkageError failure) {
				linkage = Linkage.keep(0, null, failure);
			}
		}
		try {
			// invokeExact needs the exact (int, long) String signature, which siteType supplies
			// and the bootstrap's asType guarantees.
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(cell, key);
		} catch (Throwable unexpected) {
			throw Linkage.pass(unexpected);
		}
	}
	/**
	 * The bootstrap handle is resolved once into cell 1 and shared by all the helpers.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linkage = Linkage.cells.get(1);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(AnnotationImpl.class, "bootstrap", AnnotationImpl.bootstrapType()), null);
			} catch (ReflectiveOperationException failure) {
				linkage = Linkage.keep(1, null, Linkage.failure(failure));
			} catch (LinkageError failure) {
				linkage = Linkage.keep(1, null, failure);
			}
		}
		return (MethodHandle)linkage.get();
	}
	/**
	 * Signature of bootstrap: Lookup, String and MethodType, returning Object.
	 */
	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class, new Class<?>[] {
			MethodHandles.Lookup.class,
			String.class,
			MethodType.class
		});
	}
	/**
	 * Signature every call site exposes: table index and key, returning a String.
	 */
	private static MethodType siteType() {
		return MethodType.methodType(String.class, new Class<?>[] {
			int.class,
			long.class
		});
	}
	/**
	 * Uses cell 2 because cell 1 holds the bootstrap handle; helper N uses cell N + 1 from here
	 * on.
	 */
	private static String decryptString1(int cell, long key) {
		Linkage linkage = Linkage.cells.get(2);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(
					2,
					Linkage.site(
						AnnotationImpl.bootstrapHandle(),
						MethodHandles.lookup(),
						"284728314",
						AnnotationImpl.siteType()
					),
					null
				);
			} catch (LinkageError failure) {
				linkage = Linkage.keep(2, null, failure);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(cell, key);
		} catch (Throwable unexpected) {
			throw Linkage.pass(unexpected);
		}
	}
	/**
	 * Used by getAnnotationType's error message, reading table entry 0.
	 */
	private static String decryptString2(int cell, long key) {
		Linkage linkage = Linkage.cells.get(3);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(
					3,
					Linkage.site(
						AnnotationImpl.bootstrapHandle(),
						MethodHandles.lookup(),
						"-646540314",
						AnnotationImpl.siteType()
					),
					null
				);
			} catch (LinkageError failure) {
				linkage = Linkage.keep(3, null, failure);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(cell, key);
		} catch (Throwable unexpected) {
			throw Linkage.pass(unexpected);
		}
	}
	/**
	 * Used in invoke with table entry 1.
	 */
	private static String decryptString3(int cell, long key) {
		Linkage linkage = Linkage.cells.get(4);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(
					4,
					Linkage.site(
						AnnotationImpl.bootstrapHandle(),
						MethodHandles.lookup(),
						"2080617617",
						AnnotationImpl.siteType()
					),
					null
				);
			} catch (LinkageError failure) {
				linkage = Linkage.keep(4, null, failure);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(cell, key);
		} catch (Throwable unexpected) {
			throw Linkage.pass(unexpected);
		}
	}
	private static String decryptString4(int cell, long key) {
		Linkage linkage = Linkage.cells.get(5);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(
					5,
					Linkage.site(
						AnnotationImpl.bootstrapHandle(),
						MethodHandles.lookup(),
						"-1873730050",
						AnnotationImpl.siteType()
					),
					null
				);
			} catch (LinkageError failure) {
				linkage = Linkage.keep(5, null, failure);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(cell, key);
		} catch (Throwable unexpected) {
			throw Linkage.pass(unexpected);
		}
	}
	/**
	 * Used in invoke with table entry 3.
	 */
	private static String decryptString5(int cell, long key) {
		Linkage linkage = Linkage.cells.get(6);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(
					6,
					Linkage.site(
						AnnotationImpl.bootstrapHandle(),
						MethodHandles.lookup(),
						"-223070958",
						AnnotationImpl.siteType()
					),
					null
				);
			} catch (LinkageError failure) {
				linkage = Linkage.keep(6, null, failure);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(cell, key);
		} catch (Throwable unexpected) {
			throw Linkage.pass(unexpected);
		}
	}
	/**
	 * Used in invoke with table entry 4, the annotation-type query name.
	 */
	private static String decryptString6(int cell, long key) {
		Linkage linkage = Linkage.cells.get(7);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(
					7,
					Linkage.site(
						AnnotationImpl.bootstrapHandle(),
						MethodHandles.lookup(),
						"1142958778",
						AnnotationImpl.siteType()
					),
					null
				);
			} catch (LinkageError failure) {
				linkage = Linkage.keep(7, null, failure);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(cell, key);
		} catch (Throwable unexpected) {
			throw Linkage.pass(unexpected);
		}
	}
	/**
	 * Used by getDefault with table entry 5, the attribute name.
	 */
	private static String decryptString7(int cell, long key) {
		Linkage linkage = Linkage.cells.get(8);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(
					8,
					Linkage.site(
						AnnotationImpl.bootstrapHandle(),
						MethodHandles.lookup(),
						"-2131906776",
						AnnotationImpl.siteType()
					),
					null
				);
			} catch (LinkageError failure) {
				linkage = Linkage.keep(8, null, failure);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(cell, key);
		} catch (Throwable unexpected) {
			throw Linkage.pass(unexpected);
		}
	}
	private static String decryptString8(int cell, long key) {
		Linkage linkage = Linkage.cells.get(9);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(
					9,
					Linkage.site(
						AnnotationImpl.bootstrapHandle(),
						MethodHandles.lookup(),
						"2091847072",
						AnnotationImpl.siteType()
					),
					null
				);
			} catch (LinkageError failure) {
				linkage = Linkage.keep(9, null, failure);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(cell, key);
		} catch (Throwable unexpected) {
			throw Linkage.pass(unexpected);
		}
	}
	/**
	 * Together with the next two helpers it builds the missing-default message from entries 7, 8
	 * and 9.
	 */
	private static String decryptString9(int cell, long key) {
		Linkage linkage = Linkage.cells.get(10);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(
					10,
					Linkage.site(
						AnnotationImpl.bootstrapHandle(),
						MethodHandles.lookup(),
						"842230949",
						AnnotationImpl.siteType()
					),
					null
				);
			} catch (LinkageError failure) {
				linkage = Linkage.keep(10, null, failure);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(cell, key);
		} catch (Throwable unexpected) {
			throw Linkage.pass(unexpected);
		}
	}
	private static String decryptString10(int cell, long key) {
		Linkage linkage = Linkage.cells.get(11);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(
					11,
					Linkage.site(
						AnnotationImpl.bootstrapHandle(),
						MethodHandles.lookup(),
						"1784765518",
						AnnotationImpl.siteType()
					),
					null
				);
			} catch (LinkageError failure) {
				linkage = Linkage.keep(11, null, failure);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(cell, key);
		} catch (Throwable unexpected) {
			throw Linkage.pass(unexpected);
		}
	}
	private static String decryptString11(int cell, long key) {
		Linkage linkage = Linkage.cells.get(12);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(
					12,
					Linkage.site(
						AnnotationImpl.bootstrapHandle(),
						MethodHandles.lookup(),
						"638342690",
						AnnotationImpl.siteType()
					),
					null
				);
			} catch (LinkageError failure) {
				linkage = Linkage.keep(12, null, failure);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(cell, key);
		} catch (Throwable unexpected) {
			throw Linkage.pass(unexpected);
		}
	}
	/**
	 * Used with the next helper for the wrapped message in hashCode, entries 10 and 11.
	 */
	private static String decryptString12(int cell, long key) {
		Linkage linkage = Linkage.cells.get(13);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(
					13,
					Linkage.site(
						AnnotationImpl.bootstrapHandle(),
						MethodHandles.lookup(),
						"518419318",
						AnnotationImpl.siteType()
					),
					null
				);
			} catch (LinkageError failure) {
				linkage = Linkage.keep(13, null, failure);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(cell, key);
		} catch (Throwable unexpected) {
			throw Linkage.pass(unexpected);
		}
	}
	private static String decryptString13(int cell, long key) {
		Linkage linkage = Linkage.cells.get(14);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(
					14,
					Linkage.site(
						AnnotationImpl.bootstrapHandle(),
						MethodHandles.lookup(),
						"-2127697411",
						AnnotationImpl.siteType()
					),
					null
				);
			} catch (LinkageError failure) {
				linkage = Linkage.keep(14, null, failure);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(cell, key);
		} catch (Throwable unexpected) {
			throw Linkage.pass(unexpected);
		}
	}
	/**
	 * Used with the next helper for the wrapped message in checkEquals, entries 12 and 13.
	 */
	private static String decryptString14(int cell, long key) {
		Linkage linkage = Linkage.cells.get(15);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(
					15,
					Linkage.site(
						AnnotationImpl.bootstrapHandle(),
						MethodHandles.lookup(),
						"-69330785",
						AnnotationImpl.siteType()
					),
					null
				);
			} catch (LinkageError failure) {
				linkage = Linkage.keep(15, null, failure);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(cell, key);
		} catch (Throwable unexpected) {
			throw Linkage.pass(unexpected);
		}
	}
	/**
	 * The last helper, using cell 16, the final slot of the seventeen-cell array.
	 */
	private static String decryptString15(int cell, long key) {
		Linkage linkage = Linkage.cells.get(16);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(
					16,
					Linkage.site(
						AnnotationImpl.bootstrapHandle(),
						MethodHandles.lookup(),
						"-1875260435",
						AnnotationImpl.siteType()
					),
					null
				);
			} catch (LinkageError failure) {
				linkage = Linkage.keep(16, null, failure);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact(cell, key);
		} catch (Throwable unexpected) {
			throw Linkage.pass(unexpected);
		}
	}
}
