package javassist;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Runs a test's own static method once more with the real library's javassist classes in place
 * of the project's, so that a test can hold the project's copy to what the library does.
 */
public final class Library {

    public interface Job {
        void run() throws Throwable;
    }

    /** The real library's jar, and the compiled tests. */
    public static final Path JAR = jar();
    public static final Path TEST_CLASSES = Paths.get("target/test-classes").toAbsolutePath();

    /**
     * Declared after JAR and TEST_CLASSES because loader() reads them. Static fields initialise in
     * source order, so moving this line up would make it see null.
     */
    private static final ClassLoader LOADER = loader();

    private Library() {
    }

    private static Path jar() {
        try {
            return Paths.get(ClassPool.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static ClassLoader loader() {
        try {
            // The parent is the platform loader, not the application loader, so the project's
            // classes on the test class path stay unseen. Test classes are searched before the
            // jar.
            return new URLClassLoader(new URL[] {TEST_CLASSES.toUri().toURL(), JAR.toUri().toURL()},
                    ClassLoader.getPlatformClassLoader());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls owner's public static method of that name, loaded beside the library alone. */
    public static Object call(Class<?> owner, String name, Object... args) throws Throwable {
        // This loads a second copy of owner, apart from the test's own. Only public methods are
        // searched. The first one with a matching name and argument count wins, and it is invoked
        // with no instance. Arguments should be JDK types, which both loaders share.
        for (Method m : Class.forName(owner.getName(), true, LOADER).getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                // Needed because the test classes themselves are package-private, which would
                // otherwise make invoke refuse even a public method.
                m.setAccessible(true);
                try {
                    return m.invoke(null, args);
                } catch (InvocationTargetException e) {
                    // Unwraps the exception so that callers see what the method itself threw.
                    throw e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** What the job prints on System.out and System.err, together as it prints it. */
    public static String printed(Job job) throws Throwable {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush is on, and both streams share one buffer, so out and err stay interleaved in
        // the order they were printed.
        PrintStream capture = new PrintStream(bytes, true);
        System.setOut(capture);
        System.setErr(capture);
        try {
            job.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return bytes.toString();
    }
}
