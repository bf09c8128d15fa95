/*
 * Models a method declaration as a list node whose fixed positions hold modifiers, return
 * declarator, parameters, throws list and body, read by typed accessors. isConstructor compares
 * the return declarator's variable name with a string constant recovered at run time:
 * invokeDecrypt links a call site once via bootstrapHandle and bootstrap, caches it in cells, and
 * calls decrypt, which DES-decrypts the Base64 text that the static initializer placed in
 * encodedStrings and memoizes it in decodedCache. Linkage keeps the first link result or error per
 * slot, so every later call reuses it.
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

/**
 * Method declaration.
 */
public class MethodDecl extends ASTList {
    private static final long serialVersionUID = 1L;
    /**
     * _head becomes the modifier list that getModifiers returns, and _tail supplies the remaining
     * positions.
     */
    public MethodDecl(ASTree _head, ASTList _tail) { super(_head, _tail); }

    /**
     * Public constant for callers; isConstructor compares against the decrypted text, not this
     * field.
     */
    public static final String initName = "<init>";

    public boolean isConstructor() {
        Symbol sym = getReturn().getVariable();
        // A null symbol short-circuits to false before any decryption; the 0xf XOR here is
        // cancelled by the first line of decrypt.
        return sym != null && invokeDecrypt(0, 0x5883be5ed60e9553L ^ 0xfL).equals(sym.get());
    }

    /**
     * Each accessor casts the node at its position, so a node of another type there throws
     * ClassCastException.
     */
    public ASTList getModifiers() { return (ASTList)getLeft(); }
    public Declarator getReturn() { return (Declarator)tail().head(); }
    public ASTList getParams() { return (ASTList)sublist(2).head(); }
    public ASTList getThrows() { return (ASTList)sublist(3).head(); }
    public Stmnt getBody() { return (Stmnt)sublist(4).head(); }

    /**
     * Double dispatch to the visitor's method-declaration handler; a CompileError it throws passes
     * through.
     */
    public void accept(Visitor v) throws CompileError { v.atMethodDecl(this); }

    // Bootstrap method: binds a call site to the string decryptor.
    private static Object bootstrap(MethodHandles.Lookup lookup,String name,MethodType type) {
        try {
    	    // Resolves decrypt by its (int, long) to String descriptor and adapts it with asType
    	    // to the type the caller requested.
    	    return new MutableCallSite(lookup.findStatic(MethodDecl.class,"decrypt",MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;",MethodDecl.class.getClassLoader())).asType(type));
        } catch(Exception ex) {
            // The name argument serves only to label this unchecked failure.
            throw new RuntimeException("javassist/compiler/ast/MethodDecl" + ":" + name + ":" + type.toString(),ex);
        }
    }
	
    // Decrypts and caches the string constant at the given index.
    private static String decrypt(int index,long key) {
	    // Removes the caller's XOR, then a second fixed XOR yields the 64-bit DES key material.
	    key = key ^ 0xfL;
	    long desKey = key ^ 0x95938f7abf6412c0L;
	    // Once an index is decrypted, later calls take the cached text and never touch the cipher.
	    String clearText = decodedCache[index];
	    if(clearText == null) {
		    Cipher decryptionCipher;
		    SecretKeyFactory secretKeyFactory;
		    try {
			    decryptionCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			    secretKeyFactory = SecretKeyFactory.getInstance("DES");
		    } catch(Exception ex) {
			    throw new RuntimeException("" + "j" + 'a' + 'v' + 'a' + 's' + 's'+'i'+'s'+'t'+'/'+'c'+'o'+'m'+'p'+'i'+'l'+'e'+'r'+'/'+'a'+'s'+'t'+'/'+'M'+'e'+'t'+'h'+'o'+'d'+'D'+'e'+'c'+'l');
		    }
		    // Byte k is taken by shifting left by k*8 and unsigned right by 56, most significant
		    // first; 0xA1B2C3D4E5F60718 gives A1, B2, C3, D4, E5, F6, 07, 18.
		    byte[] secretKeyBytes = new byte[8];
		    secretKeyBytes[0] = (byte)((desKey>>>56));
		    secretKeyBytes[1] = (byte)((((desKey)<<(1*8)) >>>56));
		    secretKeyBytes[2] = (byte)((((desKey)<<(2*8)) >>>56));
		    secretKeyBytes[3] = (byte)((((desKey)<<(3*8)) >>>56));
		    secretKeyBytes[4] = (byte)((((desKey)<<(4*8)) >>>56));
		    secretKeyBytes[5] = (byte)((((desKey)<<(5*8)) >>>56));
		    secretKeyBytes[6] = (byte)((((desKey)<<(6*8)) >>>56));
		    secretKeyBytes[7] = (byte)((((desKey)<<(7*8)) >>>56));
		    try {
			    // CBC with an all-zero IV of eight bytes; doFinal removes PKCS5 padding and throws
			    // if it does not check out.
			    decryptionCipher.init(Cipher.DECRYPT_MODE,secretKeyFactory.generateSecret(new DESKeySpec(secretKeyBytes)),new IvParameterSpec(new byte[8]));
			    // Plaintext bytes become text via the platform default charset.
			    clearText = new String(decryptionCipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])));
			    decodedCache[index] = clearText;
		    } catch(Exception ex) {
			    // Rethrows the checked exception unchanged rather than wrapping it.
			    throw Linkage.pass(ex);
		    }
	    }
	    return decodedCache[index];
    }

    private static void initStrings() {
	    long secretKey = 6378150811814237523L ^ 0x95938f7abf6412c0L;
	    Cipher decryptionCipher;
	    SecretKeyFactory secretKeyFactory;
	    try {
		    decryptionCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		    secretKeyFactory = SecretKeyFactory.getInstance("DES");
	    } catch(Exception ex) {
		    throw Linkage.pass(ex);
	    }
	    byte[] secretKeyBytes = new byte[8];
	    secretKeyBytes[0] = (byte)((secretKey>>>56));
	    secretKeyBytes[1] = (byte)((((secretKey)<<(1*8)) >>>56));
	    secretKeyBytes[2] = (byte)((((secretKey)<<(2*8)) >>>56));
	    secretKeyBytes[3] = (byte)((((secretKey)<<(3*8)) >>>56));
	    secretKeyBytes[4] = (byte)((((secretKey)<<(4*8)) >>>56));
	    secretKeyBytes[5] = (byte)((((secretKey)<<(5*8)) >>>56));
	    secretKeyBytes[6] = (byte)((((secretKey)<<(6*8)) >>>56));
	    secretKeyBytes[7] = (byte)((((secretKey)<<(7*8)) >>>56));
	    try {
		    decryptionCipher.init(Cipher.DECRYPT_MODE,secretKeyFactory.generateSecret(new DESKeySpec(secretKeyBytes)),new IvParameterSpec(new byte[8]));
	    } catch(Exception ex) {
		    throw Linkage.pass(ex);
	    }
	    for(int j = 0;j<1;j++) {
		    // Fills slot 0 with the Base64 ciphertext that decrypt later decodes.
		    switch(j) {case 0:encodedStrings[0] = new String("pLqwQxekzfI=");break;case 1:encodedStrings[0] = new String("jPWkfgSVmkTEEbFDSo4nuA==");break;case 2:encodedStrings[0] = new String("q3XXUxNRTFRCfOCuTaolAg==");break;case 4:encodedStrings[0] = new String("MbIvbH7S3YI=");break;}
	    }
    }

    /**
     * Slot 0 caches the decrypt call site and slot 1 the bootstrap handle, each as a Linkage
     * holding a value or an error.
     */
    private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

    private static String invokeDecrypt(int index,long key) {
		Linkage linked;
		// Only the first caller builds the call site; keep hands back whichever Linkage reached
		// the slot first.
		if((linked = cells.get(0)) == null) {
			try {
				MethodType methodType = decryptType();
				MethodHandles.Lookup lookup = MethodHandles.lookup();
				Object callsite = Linkage.site(bootstrapHandle(),lookup,"-852150578",methodType);
				linked = Linkage.keep(0,callsite,null);
			} catch(LinkageError ex) {
				// Caching the failure makes later calls rethrow it from get instead of relinking.
				linked= Linkage.keep(0,null,ex);
			}
		}
		try {
			CallSite callSite = (CallSite) linked.get();
			MethodHandle target = callSite.getTarget();
			// The exact (int, long) to String shape required by invokeExact was verified in
			// Linkage.site.
			return (String) target.invokeExact(index,key);
		} catch(Throwable throwable) {
			throw Linkage.pass(throwable);
		}
    }

    private static MethodHandle bootstrapHandle() {
		Linkage linked;
		if((linked = cells.get(1)) == null){
			try {
				MethodType type = bootstrapType();
				MethodHandle handle = MethodHandles.lookup().findStatic(MethodDecl.class,"bootstrap",type);
				linked = Linkage.keep(1,handle,null);
			} catch(ReflectiveOperationException reflectiveOperationException) {
				// Reflective failures are mapped to LinkageError subclasses so the cached Linkage
				// can throw them.
				linked = Linkage.keep(1,null,Linkage.failure(reflectiveOperationException));
			} catch(LinkageError error) {
				linked = Linkage.keep(1,null,error);
			}
		}
		return (MethodHandle)linked.get();
    }

    /**
     * Describes bootstrap's (Lookup, String, MethodType) to Object signature; a mismatch makes
     * findStatic fail.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class,parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = Integer.TYPE;
        parameters[1] = Long.TYPE;
        return MethodType.methodType(String.class,parameters);
    }

    /**
     * Plaintext per index, null until decrypt has run for it.
     */
    private static String[] decodedCache = new String[1];

    private static String[] encodedStrings = new String[1];

    static {
        // Must run after the array fields are initialized, which textual order guarantees here.
        initStrings();
    }


    /**
     * Holds either a linked value or the LinkageError raised while linking it.
     */
    private static final class Linkage {
		final Object value;
		final LinkageError error;
		Linkage(Object value,LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell,Object value,LinkageError error) {
			// Only a null slot is replaced, so a later keep with a different value or error leaves
			// the first one in place.
			cells.compareAndSet(cell,null,new Linkage(value,error));
			return cells.get(cell);
		}

		Object get() {
			if(this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}

		static Object site(MethodHandle bootstrap,Object... arguments) {
			try {
				// invokeWithArguments spreads lookup, name and type over bootstrap's three
				// parameters.
				Object made = bootstrap.invokeWithArguments(arguments);
				if(!(made instanceof CallSite)) {
					throw new ClassCastException();
				} else {
					MethodHandle target = ((CallSite) made).getTarget();
					if(!target.type().equals(arguments[2])) {
						throw new WrongMethodTypeException();
					} else {
						return made;
					}
				}
			} catch(Error error) {
				// Errors propagate as is; any other throwable becomes a BootstrapMethodError,
				// which is a LinkageError.
				throw error;
			} catch(Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap,Object... arguments) {
			try {
				// Requires a leading Lookup parameter and at least two parameters, then casts the
				// bootstrap result to the class in arguments[2].
				if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}

				Class<?> type = (Class<?>)arguments[2];
				return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(arguments));
			} catch(Error error) {
				throw error;
			} catch(Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			// A LinkageError cause is returned directly; otherwise the last matching check chooses
			// the error subclass, defaulting to IncompatibleClassChangeError.
			if(thrown.getCause() instanceof LinkageError) {
				return (LinkageError)thrown.getCause();
			} else {
				LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
				if(thrown instanceof IllegalAccessException) {
					error = new IllegalAccessError(thrown.getMessage());
				}

				if(thrown instanceof NoSuchMethodException) {
					error = new NoSuchMethodError(thrown.getMessage());
				}

				if(thrown instanceof NoSuchFieldException) {
					error = new NoSuchFieldError(thrown.getMessage());
				}

				// The new error's cause is the original cause, or the exception itself when there
				// is none.
				if(thrown.getCause() != null) {
					error.initCause(thrown.getCause());
					return error;
				} else {
					error.initCause(thrown);
					return error;
				}
			}
		}

		/**
		 * The cast to T is unchecked, so any throwable leaves this method as is; it never returns
		 * normally.
		 */
		static<T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T)thrown;
		}
		
	}

}
