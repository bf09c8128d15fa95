package javassist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Runs a main class in a child java whose working directory is dir, with dir first on the class
 * path, then the test classes, the project's classes and the library.
 */
public final class ChildJava {

    /**
     * All members are static, so no instance is ever made.
     */
    private ChildJava() {
    }

    private static ProcessBuilder builder(Path dir, String... args) throws Exception {
        // dir comes first so that a class file written there shadows the same class in the test
        // classes. target/classes is resolved against the test's own working directory, because
        // the child runs in dir.
        String classPath = String.join(File.pathSeparator, dir.toString(),
                Library.TEST_CLASSES.toString(),
                Paths.get("target/classes").toAbsolutePath().toString(), Library.JAR.toString());
        // Three extra slots for the java binary, -cp and the class path.
        String[] command = new String[args.length + 3];
        // The child uses the same java that runs the tests.
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        command[1] = "-cp";
        command[2] = classPath;
        System.arraycopy(args, 0, command, 3, args.length);
        // stderr is merged into stdout, so the output that run returns, and its assertion message,
        // include error traces.
        return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
    }

    /** Runs it to its end and gives what it printed; it must exit with 0. */
    public static String run(Path dir, String... args) throws Exception {
        Process process = builder(dir, args).start();
        // All output is read before waitFor, so a child that prints a lot cannot block on a full
        // pipe.
        String out = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), out);
        return out;
    }

    /**
     * The port is released when the socket closes, so another process could take it before the
     * server binds it.
     */
    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts a server and waits until it takes connections on the port on localhost. */
    public static Process serve(Path dir, int port, String... args) throws Exception {
        // Nothing reads this child's output, so it is discarded rather than left to fill a pipe
        // and stall the server.
        Process process = builder(dir, args).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // 300 tries of 100 ms each wait about 30 seconds in all.
        for (int tries = 0; tries < 300; tries++) {
            try (Socket socket = new Socket("localhost", port)) {
                return process;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        process.destroy();
        throw new IllegalStateException("no server on port " + port);
    }
}
