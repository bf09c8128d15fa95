/*
 * Defines a named package in a given class loader, choosing one of three strategies once, from the
 * class-file major version, when the outer class is initialised. definePackage passes only the
 * loader and name, treats IllegalArgumentException as success and wraps any other exception in
 * CannotCompileException. Each strategy decodes its messages and the ClassLoader method name
 * through decode methods. These link, once per slot, a MutableCallSite to that strategy's
 * decryptString, which DES-decrypts a Base64 text and caches the result. Linkage keeps each linked
 * handle, call site or LinkageError in a shared 12-slot array, so a failed link fails the same way
 * on every later call.
 */
package javassist.util.proxy;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.CannotCompileException;
import javassist.bytecode.ClassFile;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Helps defining new packages with the {@link ClassLoader#definePackage} method if available.
 */
public class DefinePackageHelper {

    /**
     * Chosen once in the static block and shared by every call, so the strategy cannot change
     * while the class is loaded.
     */
    private static final Helper privileged;
    static {
        // Checked from newest to oldest, so a Java 9 or later version takes the first branch even
        // though it also meets the Java 7 test.
        if (ClassFile.MAJOR_VERSION >= ClassFile.JAVA_9) {
            privileged = new Java9();
        }
        else if (ClassFile.MAJOR_VERSION >= ClassFile.JAVA_7) {
            privileged = new Java7();
        }
        else {
            privileged = new JavaOther();
        }
    }

    /**
     * Makes the package for the given name in the given classloader,
     * if that package is not already defined.
     */
    public static void definePackage(final String className, final ClassLoader loader)
        throws CannotCompileException
    {
        try {
            // The className argument is passed as the package name, and all six spec/impl strings
            // and the seal URL are null, so the package carries no manifest attributes.
            privileged.definePackage(loader, className, null, null, null, null, null, null, null);
        }
        catch (IllegalArgumentException e) {
            // ClassLoader.definePackage throws IllegalArgumentException when the package already
            // exists, so this case returns quietly and the call is a no-op for a defined package.
            return;
        }
        catch (Exception e) {
            // Every other exception, including the RuntimeException that the Java 9 strategy
            // always throws, reaches callers as a CannotCompileException.
            throw new CannotCompileException(e);
        }
    }

    /**
     * Only static members are used, so no instance is ever created.
     */
    private DefinePackageHelper() {}

    /**
     * Common signature of the three strategies; the parameters follow ClassLoader.definePackage,
     * with the loader added first.
     */
    private static abstract class Helper {
        abstract Package definePackage(ClassLoader classloader, String name,
                String specTitle, String specVersion, String specVendor,
                String implTitle, String implVersion, String implVendor,
                URL sealBase)
                throws IllegalArgumentException;
    }

    /**
     * Strategy for Java 9 and later, which never defines a package and always fails with a decoded
     * message.
     */
    private static class Java9 extends Helper {
        /**
         * Slot i of decryptedStrings caches the plain text of encryptedStrings[i]; only slot 0
         * exists here, so callers must pass index 0.
         */
        private static String[] decryptedStrings = new String[1];
        private static String[] encryptedStrings = new String[1];
        /**
         * Set by initStrings but not read by decryptString, which builds its key from the seed
         * argument.
         */
        private static long keyBits;

        static {
            // Must run before any decryptString call, because decryptString reads encryptedStrings
            // and would Base64-decode a null slot otherwise.
            initStrings();
        }

        @Override
        Package definePackage(ClassLoader classloader, String name,
                              String specTitle, String specVersion, String specVendor,
                              String implTitle, String implVersion, String implVendor,
                              URL sealBase)
            throws IllegalArgumentException {
            // Thrown for every call; definePackage in the outer class turns it into a
            // CannotCompileException.
            throw new RuntimeException(decodeUnsupportedMessage(0, 0xb017734cead4d5fbL ^ 0x28L));
        }

        // Bootstrap method linking a call site to decryptString.
        private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
            try {
                // The descriptor is (int, long) returning String, which must match decryptString
                // exactly or findStatic fails.
                MethodType decoderType = MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", Java9.class.getClassLoader());
                MethodHandle decoder = lookup.findStatic(Java9.class, "decryptString", decoderType);
                // asType adapts the handle to the type the caller asked for, and Linkage.site
                // later checks that the target type equals that requested type.
                return new MutableCallSite(decoder.asType(type));
            }
            catch (Exception e) {
                // The name argument is used only in this message, so the numeric strings passed by
                // the decode methods serve only to label a failure.
                throw new RuntimeException("javassist/util/proxy/DefinePackageHelper$Java9" + ":" + name + ":" + type.toString(), e);
            }
        }

        // Decrypts the string at the given index with a DES key derived from the seed and caches it.
        private static String decryptString(int index, long seed) {
            try {
                // The key is the seed XORed with two constants; the same seed always yields the
                // same key, and so the same text for a slot.
                long key = seed ^ 0x28L ^ 0x7d1c7bcec3abe207L;
                // Decrypts only on the first request for a slot; later calls return the cached
                // String without touching the cipher.
                if (decryptedStrings[index] == null) {
                    Cipher cipher;
                    SecretKeyFactory keyFactory;
                    try {
                        cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        keyFactory = SecretKeyFactory.getInstance("DES");
                    }
                    catch (Exception e) {
                        throw new RuntimeException("javassist/util/proxy/DefinePackageHelper$Java9");
                    }
                    // Splits the key into eight big-endian bytes: for key 0x0102030405060708, byte
                    // 0 is 0x01, and for j = 3 the shift left by 24 then right by 56 leaves 0x04.
                    byte[] keyBytes = new byte[8];
                    keyBytes[0] = (byte)(key >>> 56);
                    for (int j = 1; j < 8; j++)
                        keyBytes[j] = (byte)(key << j * 8 >>> 56);
                    // The IV is fixed, so the same slot always
                    // yields the same text. The bytes become a String in the platform default
                    // charset.
                    cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
                    // The slot text is Base64-decoded first, then decrypted with PKCS5 padding
                    // removed; a wrong key usually fails here with a padding exception.
                    decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])));
                }
                return decryptedStrings[index];
            }
            catch (Throwable e) {
                // Rethrows the original Throwable unchanged, checked or not, so callers see the
                // cipher's own exception rather than a wrapper.
                throw rethrow(e);
            }
        }

        private static void initStrings() {
            try {
                // The key built here from keyBits sets up a cipher, but the loop below only
                // assigns the Base64 texts.
                keyBits = -5758006824375364101L;
                long key = keyBits ^ 0x7d1c7bcec3abe207L;
                Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte)(key >>> 56);
                for (int i = 1; i < 8; i++)
                    keyBytes[i] = (byte)(key << i * 8 >>> 56);
                cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
                // With count 1 only case 0 runs, so encryptedStrings[0] always ends up holding the
                // case-0 text.
                int count = 1;
                for (int i = 0; i < count; i++) {
                    switch (i) {
                    case 0: encryptedStrings[0] = "UM1rRoQddgE3CzFYEexrLHC0C97K6FnaskMOPaF2mcusaQ00niWBCntET4mePdHK"; break;
                    case 1: encryptedStrings[0] = "UM1rRoQddgE3CzFYEexrLHC0C97K6FnaskMOPaF2mcusaQ00niWBCjg6VLvwFYGk"; break;
                    case 2: encryptedStrings[0] = "6+F7k3nuRjI="; break;
                    case 4: encryptedStrings[0] = "WAu6iHWxfC8="; break;
                    default: break;
                    }
                }
            }
            catch (Throwable e) {
                throw rethrow(e);
            }
        }

        /**
         * T is inferred as RuntimeException at each call site, so a checked Throwable is thrown
         * without being declared; the return type lets callers write throw rethrow(e) to end the
         * statement.
         */
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T)thrown;
        }

        private static String decodeUnsupportedMessage(int index, long seed) {
            // Slot 10 of the shared array belongs to this method, and slot 11 to this class's
            // bootstrap handle.
            Linkage linked = Linkage.cells.get(10);
            if (linked == null) {
                try {
                    // Links once: the bootstrap handle builds a call site of type (int, long) to
                    // String, and keep stores it unless another thread has already filled the
                    // slot.
                    linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "424605838",
                            MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE })), null);
                }
                catch (LinkageError err) {
                    // The LinkageError is cached, so every later call rethrows the same error
                    // instead of trying to link again.
                    linked = Linkage.keep(10, null, err);
                }
            }
            try {
                // The String cast and the int and long arguments make the call-site type match the
                // target exactly, as invokeExact requires.
                return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
            }
            catch (Throwable thr) {
                // Passes any Throwable from decryption straight through, without wrapping it.
                throw Linkage.pass(thr);
            }
        }

        private static MethodHandle bootstrapHandle() {
            // Caches the handle to createCallSite in slot 11 so that the reflective lookup runs at
            // most once per successful link.
            Linkage linked = Linkage.cells.get(11);
            if (linked == null) {
                try {
                    // The bootstrap signature is (Lookup, String, MethodType) returning Object,
                    // which Linkage.site feeds with the lookup, name and call-site type.
                    MethodType type = MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
                    linked = Linkage.keep(11, MethodHandles.lookup().findStatic(Java9.class, "createCallSite", type), null);
                }
                catch (ReflectiveOperationException err) {
                    // Converts the reflective failure to a LinkageError so that it can be cached
                    // and rethrown by Linkage.get.
                    linked = Linkage.keep(11, null, Linkage.failure(err));
                }
                catch (LinkageError err) {
                    linked = Linkage.keep(11, null, err);
                }
            }
            // Throws the cached LinkageError if the lookup failed; otherwise returns the handle.
            return (MethodHandle)linked.get();
        }
    }


    /**
     * Strategy for Java 7 and 8, which calls the ClassLoader method through a MethodHandle looked
     * up once in the constructor.
     */
    private static class Java7 extends Helper {
        /**
         * Caller check source and the handle, both fixed at construction; the handle's first
         * parameter is the ClassLoader receiver.
         */
        private final SecurityActions stack;
        private final MethodHandle definePackage;
        /**
         * Four slots: caller-check message, method name, lookup-failure message and define-check
         * message, at indexes 0 to 3.
         */
        private static String[] decryptedStrings = new String[4];
        private static String[] encryptedStrings = new String[4];
        private static long keyBits;

        static {
            initStrings();
        }

        private Java7() {
            // The handle is obtained in the constructor, so a missing method fails while the outer
            // class is initialised, not at the first define call.
            stack = SecurityActions.stack;
            definePackage = getDefinePackageMethodHandle();
        }

        private MethodHandle getDefinePackageMethodHandle() {
            // Lookup proceeds only if the caller class reported by SecurityActions.stack is this
            // class; otherwise it throws IllegalAccessError with a decoded message.
            if (stack.getCallerClass() != getClass())
                throw new IllegalAccessError(decodeCallerCheckMessage(0, 0xd43317d52e19ea18L ^ 0x39L));

            try {
                // The method name comes from decryption slot 1, and the parameter list is seven
                // Strings followed by a URL, matching the arguments definePackage passes on.
                return SecurityActions.getMethodHandle(ClassLoader.class, decodeMethodName(1, 0xd43317d52e19ea18L ^ 0x39L), new Class<?>[] {
                    String.class, String.class, String.class, String.class,
                    String.class, String.class, String.class, URL.class
                });
            }
            catch (NoSuchMethodException e) {
                // A NoSuchMethodException becomes an unchecked exception carrying the decoded
                // message from slot 2.
                throw new RuntimeException(decodeFailureMessage(2, -3156152709487662559L), e);
            }
        }

        @Override
        Package definePackage(ClassLoader classloader, String name,
                              String specTitle, String specVersion, String specVendor,
                              String implTitle, String implVersion, String implVendor,
                              URL sealBase)
            throws IllegalArgumentException
        {
            // Only calls whose reported caller is the outer DefinePackageHelper class go on; any
            // other caller gets an IllegalAccessError.
            if (stack.getCallerClass() != DefinePackageHelper.class)
                throw new IllegalAccessError(decodeDefineCheckMessage(3, 0xd43317d52e19ea18L ^ 0x39L));
            try {
                                // invokeWithArguments puts the loader first as the receiver, then
                                // the nine remaining values, boxing and adapting them to the
                                // handle's type.
                                return (Package)definePackage.invokeWithArguments(
                                        classloader, name,
                                        specTitle, specVersion, specVendor,
                                        implTitle, implVersion, implVendor, sealBase);
            }
            catch (Throwable e) {
                // IllegalArgumentException, which signals an existing package, and other unchecked
                // exceptions propagate; checked exceptions and Errors end in a null result, which
                // the outer caller ignores.
                if (e instanceof IllegalArgumentException)
                    throw (IllegalArgumentException)e;
                else if (e instanceof RuntimeException)
                    throw (RuntimeException)e;
                else
                    return null;
            }
        }

        // Bootstrap method linking a call site to decryptString.
        private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
            try {
                MethodType decoderType = MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", Java7.class.getClassLoader());
                // Looks up this class's own decryptString, so each strategy decrypts with its own
                // key constants and string arrays.
                MethodHandle decoder = lookup.findStatic(Java7.class, "decryptString", decoderType);
                return new MutableCallSite(decoder.asType(type));
            }
            catch (Exception e) {
                throw new RuntimeException("javassist/util/proxy/DefinePackageHelper$Java7" + ":" + name + ":" + type.toString(), e);
            }
        }

        // Decrypts the string at the given index with a DES key derived from the seed and caches it.
        private static String decryptString(int index, long seed) {
            try {
                // Uses constants of its own, so a seed from another strategy's call sites yields a
                // different key here.
                long key = seed ^ 0x39L ^ 0xe876a8b0e85908e0L;
                if (decryptedStrings[index] == null) {
                    Cipher cipher;
                    SecretKeyFactory keyFactory;
                    try {
                        cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        keyFactory = SecretKeyFactory.getInstance("DES");
                    }
                    catch (Exception e) {
                        throw new RuntimeException("javassist/util/proxy/DefinePackageHelper$Java7");
                    }
                    byte[] keyBytes = new byte[8];
                    keyBytes[0] = (byte)(key >>> 56);
                    for (int j = 1; j < 8; j++)
                        keyBytes[j] = (byte)(key << j * 8 >>> 56);
                    cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
                    decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])));
                }
                // Index must be 0 to 3, the size of the arrays; a larger index throws
                // ArrayIndexOutOfBoundsException, which is rethrown unchanged.
                return decryptedStrings[index];
            }
            catch (Throwable e) {
                throw rethrow(e);
            }
        }

        private static void initStrings() {
            try {
                // Only sets up the cipher and fills the arrays; no text is decrypted until a
                // decode method asks for a slot.
                keyBits = -3156152709487662568L;
                long key = keyBits ^ 0xe876a8b0e85908e0L;
                Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte)(key >>> 56);
                for (int i = 1; i < 8; i++)
                    keyBytes[i] = (byte)(key << i * 8 >>> 56);
                cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
                // With count 1 only case 0 runs and fills all four slots; the other cases are
                // never reached.
                int count = 1;
                for (int i = 0; i < count; i++) {
                    switch (i) {
                    case 0: encryptedStrings[0] = "z9e8qzzUr7pBEzCZkTKXQhR60m+5r9ZnZzx1DjY9F3U="; encryptedStrings[1] = "qKGWvDSoqq97gvFkpPRf2A=="; encryptedStrings[2] = "7fml73BBNaWNwQZPpYnjDn5xVtielNSm"; encryptedStrings[3] = "z9e8qzzUr7pBEzCZkTKXQhR60m+5r9ZnZzx1DjY9F3U="; break;
                    case 1: encryptedStrings[0] = "z9e8qzzUr7pBEzCZkTKXQhR60m+5r9ZnvGpi+YtIugA="; encryptedStrings[1] = "qKGWvDSoqq+c1z8EawL3Eg=="; encryptedStrings[2] = "7fml73BBNaWNwQZPpYnjDm+cjVz6GPvH"; encryptedStrings[3] = "z9e8qzzUr7pBEzCZkTKXQhR60m+5r9ZnWrPran9yths="; break;
                    case 2: encryptedStrings[0] = "fqAq1Rqdp8M="; break;
                    case 4: encryptedStrings[0] = "Qye+DlKjWTs="; break;
                    default: break;
                    }
                }
            }
            catch (Throwable e) {
                throw rethrow(e);
            }
        }

        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T)thrown;
        }

        private static String decodeCallerCheckMessage(int index, long seed) {
            // Java7 owns shared slots 5 to 9; slot 5 holds the call site for the caller-check
            // message.
            Linkage linked = Linkage.cells.get(5);
            if (linked == null) {
                try {
                    linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "334130781",
                            MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE })), null);
                }
                catch (LinkageError err) {
                    linked = Linkage.keep(5, null, err);
                }
            }
            try {
                return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
            }
            catch (Throwable thr) {
                throw Linkage.pass(thr);
            }
        }

        private static MethodHandle bootstrapHandle() {
            // Slot 6 caches the handle to this class's createCallSite; each decode method in this
            // class bootstraps through it.
            Linkage linked = Linkage.cells.get(6);
            if (linked == null) {
                try {
                    MethodType type = MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
                    linked = Linkage.keep(6, MethodHandles.lookup().findStatic(Java7.class, "createCallSite", type), null);
                }
                catch (ReflectiveOperationException err) {
                    linked = Linkage.keep(6, null, Linkage.failure(err));
                }
                catch (LinkageError err) {
                    linked = Linkage.keep(6, null, err);
                }
            }
            return (MethodHandle)linked.get();
        }

        private static String decodeMethodName(int index, long seed) {
            // Slot 7 holds the call site used to decode the ClassLoader method name looked up in
            // the constructor.
            Linkage linked = Linkage.cells.get(7);
            if (linked == null) {
                try {
                    linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "948456142",
                            MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE })), null);
                }
                catch (LinkageError err) {
                    linked = Linkage.keep(7, null, err);
                }
            }
            try {
                return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
            }
            catch (Throwable thr) {
                throw Linkage.pass(thr);
            }
        }

        private static String decodeFailureMessage(int index, long seed) {
            // Slot 8 holds the call site for the message used when the method lookup fails.
            Linkage linked = Linkage.cells.get(8);
            if (linked == null) {
                try {
                    linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1865534209",
                            MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE })), null);
                }
                catch (LinkageError err) {
                    linked = Linkage.keep(8, null, err);
                }
            }
            try {
                return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
            }
            catch (Throwable thr) {
                throw Linkage.pass(thr);
            }
        }

        private static String decodeDefineCheckMessage(int index, long seed) {
            // Slot 9 holds the call site for the message thrown when definePackage is reached from
            // another class.
            Linkage linked = Linkage.cells.get(9);
            if (linked == null) {
                try {
                    linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "322823845",
                            MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE })), null);
                }
                catch (LinkageError err) {
                    linked = Linkage.keep(9, null, err);
                }
            }
            try {
                return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
            }
            catch (Throwable thr) {
                throw Linkage.pass(thr);
            }
        }
    }


    /**
     * Strategy for versions older than Java 7, which calls the ClassLoader method through core
     * reflection rather than a method handle.
     */
    private static class JavaOther extends Helper {
        private final SecurityActions stack;
        /**
         * A declared, possibly non-public, method of ClassLoader, made accessible before each
         * invocation.
         */
        private final Method definePackage;
        private static String[] decryptedStrings = new String[4];
        private static String[] encryptedStrings = new String[4];
        private static long keyBits;

        static {
            initStrings();
        }

        private JavaOther() {
            stack = SecurityActions.stack;
            definePackage = getDefinePackageMethod();
        }

        private Method getDefinePackageMethod() {
            // Same rule as in Java7: the lookup proceeds only when the reported caller is this
            // class.
            if (stack.getCallerClass() != getClass())
                throw new IllegalAccessError(decodeCallerCheckMessage(0, 0x1d4241bec16b493aL ^ 0x58L));

            try {
                // Uses getDeclaredMethod, so only a method declared on ClassLoader itself is
                // found, and the name comes from decryption slot 1.
                return SecurityActions.getDeclaredMethod(ClassLoader.class, decodeMethodName(1, 2108319863107438946L), new Class<?>[] {
                    String.class, String.class, String.class, String.class,
                    String.class, String.class, String.class, URL.class
                });
            }
            catch (NoSuchMethodException e) {
                // Wraps the lookup failure with the decoded message from slot 2, keeping the
                // original exception as the cause.
                throw new RuntimeException(decodeFailureMessage(2, 2108319863107438946L), e);
            }
        }

        @Override
        Package definePackage(ClassLoader classloader, String name,
                              String specTitle, String specVersion, String specVendor,
                              String implTitle, String implVersion, String implVendor,
                              URL sealBase)
            throws IllegalArgumentException
        {
            // Only calls whose reported caller is the outer helper class proceed; the message
            // comes from slot 3.
            if (stack.getCallerClass() != DefinePackageHelper.class)
                throw new IllegalAccessError(decodeDefineCheckMessage(3, 2108319863107438946L));
            try {
                // Called on every invocation; it must come before invoke because a non-public
                // method would otherwise throw IllegalAccessException.
                definePackage.setAccessible(true);
                                // The loader is the receiver, and the package name and the seven
                                // remaining values go in the argument array in declared parameter
                                // order.
                                return (Package)definePackage.invoke(classloader, new Object[] {
                        name,
                        specTitle, specVersion, specVendor,
                        implTitle, implVersion, implVendor, sealBase });
            }
            catch (Throwable e) {
                // Method.invoke wraps exceptions thrown by the target, so the
                // IllegalArgumentException for an existing package must be unwrapped here for the
                // outer caller to recognise it.
                if (e instanceof InvocationTargetException) {
                    Throwable t = ((InvocationTargetException)e).getTargetException();
                    if (t instanceof IllegalArgumentException)
                        throw (IllegalArgumentException)t;
                }

                // Any other unchecked exception propagates; checked exceptions, including wrapped
                // ones that are not IllegalArgumentException, end in a null result.
                if (e instanceof RuntimeException)
                    throw (RuntimeException)e;
                else
                    return null;
            }
        }

        // Bootstrap method linking a call site to decryptString.
        private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
            try {
                MethodType decoderType = MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", JavaOther.class.getClassLoader());
                MethodHandle decoder = lookup.findStatic(JavaOther.class, "decryptString", decoderType);
                return new MutableCallSite(decoder.asType(type));
            }
            catch (Exception e) {
                throw new RuntimeException("javassist/util/proxy/DefinePackageHelper$JavaOther" + ":" + name + ":" + type.toString(), e);
            }
        }

        // Decrypts the string at the given index with a DES key derived from the seed and caches it.
        private static String decryptString(int index, long seed) {
            try {
                // Has its own XOR constants, distinct from the other two strategies, so slots are
                // keyed per class.
                long key = seed ^ 0x58L ^ 0x3751205b25d88f4eL;
                if (decryptedStrings[index] == null) {
                    Cipher cipher;
                    SecretKeyFactory keyFactory;
                    try {
                        cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        keyFactory = SecretKeyFactory.getInstance("DES");
                    }
                    catch (Exception e) {
                        throw new RuntimeException("javassist/util/proxy/DefinePackageHelper$JavaOther");
                    }
                    byte[] keyBytes = new byte[8];
                    keyBytes[0] = (byte)(key >>> 56);
                    for (int j = 1; j < 8; j++)
                        keyBytes[j] = (byte)(key << j * 8 >>> 56);
                    cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
                    decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])));
                }
                return decryptedStrings[index];
            }
            catch (Throwable e) {
                throw rethrow(e);
            }
        }

        private static void initStrings() {
            try {
                // As in the other strategies, this fills the Base64 texts at class initialisation;
                // a failure here surfaces as an ExceptionInInitializerError.
                keyBits = 2108319863107438906L;
                long key = keyBits ^ 0x3751205b25d88f4eL;
                Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte)(key >>> 56);
                for (int i = 1; i < 8; i++)
                    keyBytes[i] = (byte)(key << i * 8 >>> 56);
                cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
                // Only case 0 runs, so slots 0 to 3 hold the case-0 texts.
                int count = 1;
                for (int i = 0; i < count; i++) {
                    switch (i) {
                    case 0: encryptedStrings[0] = "r660cqx/J5QSKdLdgy3NsZc6y+jSyFJAPqWICT4nuSU="; encryptedStrings[1] = "gkJdE8fgmPxV1A6X69Nb4A=="; encryptedStrings[2] = "z4mkqCoyAoh+zdQuYO2+tXT2rv0rYjWu"; encryptedStrings[3] = "r660cqx/J5QSKdLdgy3NsZc6y+jSyFJAPqWICT4nuSU="; break;
                    case 1: encryptedStrings[0] = "r660cqx/J5QSKdLdgy3NsZc6y+jSyFJARpeI36kUcXs="; encryptedStrings[1] = "gkJdE8fgmPyVkLkeu6Fl5w=="; encryptedStrings[2] = "z4mkqCoyAoh+zdQuYO2+tYjhEDauQ4cO"; encryptedStrings[3] = "r660cqx/J5QSKdLdgy3NsZc6y+jSyFJA5vJSudNQBl4="; break;
                    case 2: encryptedStrings[0] = "rPhD6pQ8RKU="; break;
                    case 4: encryptedStrings[0] = "/v6iVAT34D+z+b0YfuveLA=="; break;
                    default: break;
                    }
                }
            }
            catch (Throwable e) {
                throw rethrow(e);
            }
        }

        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T)thrown;
        }

        private static String decodeCallerCheckMessage(int index, long seed) {
            // JavaOther owns shared slots 0 to 4; slot 0 is the caller-check message site.
            Linkage linked = Linkage.cells.get(0);
            if (linked == null) {
                try {
                    linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "2121233067",
                            MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE })), null);
                }
                catch (LinkageError err) {
                    linked = Linkage.keep(0, null, err);
                }
            }
            try {
                return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
            }
            catch (Throwable thr) {
                throw Linkage.pass(thr);
            }
        }

        private static MethodHandle bootstrapHandle() {
            // Slot 1 caches the handle to JavaOther's createCallSite, used by every decode method
            // in this class.
            Linkage linked = Linkage.cells.get(1);
            if (linked == null) {
                try {
                    MethodType type = MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
                    linked = Linkage.keep(1, MethodHandles.lookup().findStatic(JavaOther.class, "createCallSite", type), null);
                }
                catch (ReflectiveOperationException err) {
                    linked = Linkage.keep(1, null, Linkage.failure(err));
                }
                catch (LinkageError err) {
                    linked = Linkage.keep(1, null, err);
                }
            }
            return (MethodHandle)linked.get();
        }

        private static String decodeMethodName(int index, long seed) {
            // Slot 2 holds the call site that decodes the ClassLoader method name for
            // getDeclaredMethod.
            Linkage linked = Linkage.cells.get(2);
            if (linked == null) {
                try {
                    linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "2103975015",
                            MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE })), null);
                }
                catch (LinkageError err) {
                    linked = Linkage.keep(2, null, err);
                }
            }
            try {
                return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
            }
            catch (Throwable thr) {
                throw Linkage.pass(thr);
            }
        }

        private static String decodeFailureMessage(int index, long seed) {
            // Slot 3 holds the call site for the lookup-failure message.
            Linkage linked = Linkage.cells.get(3);
            if (linked == null) {
                try {
                    linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1942024960",
                            MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE })), null);
                }
                catch (LinkageError err) {
                    linked = Linkage.keep(3, null, err);
                }
            }
            try {
                return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
            }
            catch (Throwable thr) {
                throw Linkage.pass(thr);
            }
        }

        private static String decodeDefineCheckMessage(int index, long seed) {
            // Slot 4 holds the call site for the message used when a class other than the outer
            // helper calls definePackage.
            Linkage linked = Linkage.cells.get(4);
            if (linked == null) {
                try {
                    linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "198331468",
                            MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE })), null);
                }
                catch (LinkageError err) {
                    linked = Linkage.keep(4, null, err);
                }
            }
            try {
                return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
            }
            catch (Throwable thr) {
                throw Linkage.pass(thr);
            }
        }
    }

    /**
     * An immutable pair of a linked value or the LinkageError from linking it, stored in a shared
     * array so that each slot is linked at most once.
     */
    private static final class Linkage {
        /**
         * Twelve slots cover indexes 0 to 11, split 0–4 for JavaOther, 5–9 for Java7 and 10–11 for
         * Java9.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(12);
        final Object value;
        final LinkageError error;

        /**
         * Exactly one of value and error is meaningful; when error is non-null, get throws it and
         * ignores value.
         */
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int i, Object value, LinkageError error) {
            // compareAndSet from null means the first stored Linkage wins a race; a losing thread
            // discards its own and returns the winner, so every caller sees one result per slot.
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        Object get() {
            // The cached LinkageError is rethrown as the same instance on every call, so one link
            // failure keeps failing without retrying.
            if (error != null)
                throw error;

            return value;
        }

        /**
         * Calls a bootstrap handle with the lookup, name and requested MethodType, and returns the
         * CallSite it builds.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object value = bootstrap.invokeWithArguments(arguments);
                // A bootstrap that returns anything other than a CallSite is rejected, then
                // wrapped below in a BootstrapMethodError.
                if (!(value instanceof CallSite))
                    throw new ClassCastException();
                // arguments[2] is the requested MethodType; a call site whose target has a
                // different type is rejected so that a later invokeExact cannot fail with a
                // mismatch.
                if (!((CallSite)value).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return value;
            }
            catch (Error e) {
                // Errors, including LinkageErrors from the bootstrap, pass through unchanged, so
                // the decode methods can catch and cache them.
                throw e;
            }
            catch (Throwable e) {
                // Other failures become a BootstrapMethodError, a LinkageError, so the caller
                // caches them in its slot like any link failure.
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective lookup failure to the matching LinkageError so that it can be stored
         * in a Linkage and thrown unchecked.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as it is, without a new wrapper.
            if (e.getCause() instanceof LinkageError)
                return (LinkageError)e.getCause();

            // IncompatibleClassChangeError is the default; the checks below replace it for the
            // three specific exception kinds, so NoSuchMethodException becomes NoSuchMethodError.
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the original exception's own cause when there is one, otherwise the
            // exception itself, so the underlying reason stays in the chain.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as in the helpers: the Throwable leaves unchanged, and the return
         * type lets callers write throw pass(e).
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
                        throw (T)e;
        }
    }
}
