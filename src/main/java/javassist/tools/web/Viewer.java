package javassist.tools.web;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * A class loader that fetches class files from a web server.
 */
public class Viewer extends ClassLoader
{

    private String server;
    private int port;

    public static void main(String[] args) throws Throwable {
        // args[0] is the host, args[1] the port and args[2] the class name. The rest go to the
        // loaded class: with 5 args, params holds args[3] and args[4]. With fewer than 3, only a
        // message is printed to stderr.
        if (args.length >= 3) {
            Viewer cl = new Viewer(args[0] , Integer.parseInt(args[1]));
            String[] params = new String[args.length - 3];
            System.arraycopy(args, 3, params, 0, args.length - 3);
            cl.run(args[2], params);
        }
        else
            System.err.println(linkedString0(0, -6379663261122653681L));
    }

    /**
     * Constructs a new class-loader on a web server.
     *
     * @param host      a hostname of a HTTP web server.
     * @param p         a port number of the HTTP web server.
     */
    public Viewer(String host, int p) {
        server = host;
        port = p;
    }

    public String getServer() { return server; }
    public int getPort() { return port; }

    /**
     * Loads a class and calls the <code>main()</code> in the class.
     *
     * @param classname         the name of a class.
     * @param args              the parameters passed to <code>main()</code>
     */
    public void run(String classname, String[] args) throws Throwable {
        Class<?> c = loadClass(classname);
        try {
            // The index 1 & ~0 equals 1. Passing null as the receiver requires a static method.
            // The array is wrapped in an Object[] so it goes in as a single argument rather than
            // being spread as varargs.
            c.getDeclaredMethod(linkedString1(1 & ~0, -6379663261122653681L), String[].class)
             .invoke(null, new Object[] { args });
        }
        catch (InvocationTargetException e) {
            // This unwraps the reflection wrapper, so the caller sees the exception thrown by the
            // loaded class's method itself.
            throw e.getTargetException();
        }
    }

    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class<?> c = findLoadedClass(name);
        if (c == null)
            c = findClass(name);

        if (c == null)
            throw new ClassNotFoundException(name);
        else if (resolve)
            resolveClass(c);

        return c;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        Class<?> c = null;
        // Names matching these three tests are loaded through the system class loader instead of
        // being fetched. A ClassNotFoundException from findSystemClass propagates from here.
        if (name.startsWith(linkedString2(2 & ~0, -6379663261122653681L)) ||
            name.startsWith(linkedString3(3, 0xa776e2109e2c9251L ^ 0x5eL)) ||
            name.equals(linkedString4(4, 0xa776e2109e2c9251L ^ 0x5eL)))
            c = findSystemClass(name);

        // Any exception from fetching or defining is dropped, leaving c null. loadClass then
        // reports that as ClassNotFoundException(name).
        if (c == null)
            try {
                byte[] b = fetchClass(name);
                if (b != null)
                    c = defineClass(name, b, 0, b.length);
            }
            catch (Exception e) {}

        return c;
    }

    protected byte[] fetchClass(String classname) throws Exception
        {

          // The path is built from the class name with dots turned into slashes, so "a.b.C"
          // becomes "a/b/C", placed between a fixed prefix and suffix.
          URL url = new URL(linkedString5(5 & ~0, -6379663261122653681L), server, port,
                            new StringBuilder(
                                linkedString6(6 & ~0, -6379663261122653681L)
                            )
                                .append(classname.replace('.', '/'))
                                .append(linkedString7(7, 0xa776e2109e2c9251L ^ 0x5eL))
                                .toString()
                            );
            URLConnection con = url.openConnection();
            con.connect();
            int size = con.getContentLength();
            InputStream s = con.getInputStream();
            // The finally closes the stream on every path, a failed read included.
            try {
            byte[] b;
            // A content length of -1 (unknown) or 0 falls back to reading until end of stream.
            if (size <= 0)
                b = readStream(s);
            else
                {
                  b = new byte[size];
                  int len = 0;
                  // read may return fewer bytes than asked for, so the loop runs until exactly
                  // size bytes are in.
                  do
                      {
                        int n = s.read(b, len, size - len);
                        // End of stream before size bytes have arrived means a truncated class
                        // file.
                        if (n < 0)
                            {
                              throw new IOException(new StringBuilder(
                                                        linkedString8(8, 0xa776e2109e2c9251L ^ 0x5eL)
                                                    )
                                                        .append(classname)
                                                        .toString()
                                                    );
                            }
                        len += n;
                      }
                    while (len < size);
                }
            return b;
            } finally {
                s.close();
            }
        }

    private byte[] readStream(InputStream fin) throws IOException
        {
          byte[] buf = new byte[4096];
          int size = 0;
          int len = 0;
          do
              {
                size += len;
                // The buffer doubles when full, so each read has at least one free byte. A
                // 5000-byte stream grows the buffer from 4096 to 8192 and yields a 5000-byte
                // result.
                if (buf.length - size <= 0)
                    {
                      byte[] newbuf = new byte[buf.length * 2];
                      System.arraycopy(buf, 0, newbuf, 0, size);
                      buf = newbuf;
                    }
                // The loop ends when read returns -1. The len of -1 is never added, because size
                // is updated only at the start of the next pass.
                len = fin.read(buf, size, buf.length - size);
              }
            while (len >= 0);
          byte[] result = new byte[size];
          System.arraycopy(buf, 0, result, 0, size);
          return result;
        }

    /**
     * These arrays must be created before the static block at the end of the class runs
     * initEncryptedStrings, which fills encryptedStrings. Field initializers run in textual order
     * ahead of that block, so moving these declarations below it would leave initEncryptedStrings
     * writing into null arrays.
     */
    private static String[] decryptedStrings = new String[9];
    private static String[] encryptedStrings = new String[9];
	private static long keyBits;

    // Bootstrap method: binds a call site to the string decryptor.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type)
	    {
		    try
			    {
				    return new MutableCallSite(
	    				    lookup.findStatic(
			    				    Viewer.class, "decrypt", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", Viewer.class.getClassLoader())
				    				    ).asType(type)
				    );
			    }
		    catch (Exception e)
			    {
				    throw new RuntimeException("javassist/tools/web/Viewer" + ":" + name + ":" + type.toString(), e);
			    }
	    }

    private static String decrypt(int index, long key)
            {
                    // String Decryption
                long realKey = key ^ 0x5eL ^ 0x20f5e3490420cc1dL;
                // The result for each index is computed once and cached, so later calls with the
                // same index skip the cipher work.
                if(decryptedStrings[index] == null) {
                    Cipher cipher = null;
                    SecretKeyFactory keyFactory = null;
                    try {
                        cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        keyFactory = SecretKeyFactory.getInstance("DES");
                    } catch (Exception e) {
                        throw new RuntimeException("javassist/tools/web/Viewer");
                    }
                    byte[] keyBytes = new byte[8];
                    keyBytes[0] = (byte)(realKey >>> 56);
                    // This splits the long into 8 bytes, most significant first. For example,
                    // 0x0102030405060708L gives the bytes 01 to 08: the left shift drops the
                    // higher bytes, and >>> 56 keeps the top one.
                    for(int n = 1;n < 8;n++) keyBytes[n] = (byte)(realKey << (n * 8) >>> 56);
                    try {
                        cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
                        decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])));
                    } catch (Throwable t) {
                        throw rethrow(t);
                    }
                }
                return decryptedStrings[index];
            }

    private static void initEncryptedStrings() {
        try {
            keyBits = -6379663261122653615L;
            long key = keyBits ^ 0x20f5e3490420cc1dL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int n = 1; n < 8; n++)
                keyBytes[n] = (byte)((key << (n * 8)) >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int n = 0; n < count; n++) {
                switch (n) {
                case 0:
                    encryptedStrings[0] = "o3vr6hMX9+HFTXGoIzbZHejHEww0WYrAH+FVUUHfD9aU/jq2mE+l06q5qIo2YBhn58XGVzrjGU2lLwZk0J8kjPH7K7KQij80";
                    encryptedStrings[1] = "fTSqwcxDDOs=";
                    encryptedStrings[2] = "lO+POZjZD9g=";
                    encryptedStrings[3] = "NQE5aSEGi9Q=";
                    encryptedStrings[4] = "9VZ8MLaw5QeM4odiJQYz/FlZw7t5wTXGNsRvLVVpD7U=";
                    encryptedStrings[5] = "Qm5jFuvwjzU=";
                    encryptedStrings[6] = "uNX6XJeqKGE=";
                    encryptedStrings[7] = "gHPFMDl7AqM=";
                    encryptedStrings[8] = "y7MRK3EDmHxsr19djPmWWnLI2qz6dzIp";
                    break;
                case 1:
                    encryptedStrings[0] = "o3vr6hMX9+HFTXGoIzbZHejHEww0WYrAH+FVUUHfD9aU/jq2mE+l06q5qIo2YBhn58XGVzrjGU2lLwZk0J8kjDtcUtCcVAV1sMHNfEHY1hI=";
                    encryptedStrings[1] = "PfVlgxUE2Bs=";
                    encryptedStrings[2] = "b1CKrT4fK4Y=";
                    encryptedStrings[3] = "rgkvcLLLaXZR24k/cAvyDQ==";
                    encryptedStrings[4] = "9VZ8MLaw5QeM4odiJQYz/FlZw7t5wTXG0vuuB/Xi4vc=";
                    encryptedStrings[5] = "ZAHTth5vKwyKsmT7sLcGqg==";
                    encryptedStrings[6] = "nj3nKSKKlkI=";
                    encryptedStrings[7] = "7VybwvpB/mr6WBi40Qr7Dg==";
                    encryptedStrings[8] = "y7MRK3EDmHxsr19djPmWWgNkiex8BxIz0PKW2lBieHs=";
                    break;
                case 2:
                    encryptedStrings[0] = "ag3Dj7jGCROUpOd49v7/2vOhj3RDt4+t";
                    break;
                case 4:
                    encryptedStrings[0] = "C1h+R7xDvMLXLkz4UDhbAw==";
                    break;
                default:
                    break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

	static {
        // This runs at class initialization, so encryptedStrings is filled before any decrypt call
        // can read it.
        initEncryptedStrings();
    }

    private static String linkedString0(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if(linked == null) {
            try {
                // The first call links the site and caches it in cell 0. If linking fails, the
                // error is cached and thrown on this call and every later one.
                linked = Linkage.keep(0, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "-945712496", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        try {
            // The cast to String and the int and long arguments make the call's type (int,
            // long)String, which invokeExact needs to match the target exactly.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.passThrough(thrown);
        }
    }
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if(linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Viewer.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }
    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = Integer.TYPE;
        parameters[1] = Long.TYPE;
        return MethodType.methodType(String.class, parameters);
    }
    private static String linkedString1(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if(linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "1753332317", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.passThrough(thrown);
        }
    }
    private static String linkedString2(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if(linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "972880485", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.passThrough(thrown);
        }
    }
    private static String linkedString3(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if(linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "953463908", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.passThrough(thrown);
        }
    }
    private static String linkedString4(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if(linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "-1739712998", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.passThrough(thrown);
        }
    }
    private static String linkedString5(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if(linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "-703662185", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.passThrough(thrown);
        }
    }
    private static String linkedString6(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if(linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "219781277", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.passThrough(thrown);
        }
    }
    private static String linkedString7(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if(linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "1026602992", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.passThrough(thrown);
        }
    }
    private static String linkedString8(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if(linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "-1431768308", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.passThrough(thrown);
        }
    }
    private static final class Linkage {
    final Object value;
    final LinkageError error;
    /**
     * Cell 0 and cells 2 to 9 hold the call sites for linkedString0 to linkedString8, offset by
     * one, because cell 1 holds the bootstrap handle. The array length of 10 must cover the
     * highest cell used.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);

    Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
        // With compareAndSet, the first thread to store a cell wins, and every thread gets back
        // that same Linkage. A cached failure is kept as well, so each later call rethrows the
        // same error instead of linking again.
        cells.compareAndSet(cell, null, new Linkage(value, error));
        return cells.get(cell);
    }

    Object get() {
        if(this.error != null) {
            throw this.error;
        } else {
            return this.value;
        }
    }

    static Object callSite(MethodHandle bootstrap, Object... arguments) {
        try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if(!(made instanceof CallSite)) {
                throw new ClassCastException();
            } else if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
                throw new WrongMethodTypeException();
            } else {
                return made;
            }
        } catch (Error error) {
            throw error;
        } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
        }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
        try {
            if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        } catch (Error error) {
            throw error;
        } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
        }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
        // A LinkageError cause is returned as is. Otherwise the exception is mapped to the
        // matching LinkageError subtype, and later checks take precedence over earlier ones. The
        // cause chain is kept.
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

            error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
            return error;
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException passThrough(Throwable thrown) throws T {
        throw (T)thrown;
    }
}
}
