package javassist.tools.reflect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javassist.ClassPool;
import javassist.Library;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReflectTest {

    private static final String TRACED =
            String.join(System.lineSeparator(), "trap greet", "Ann greets Carl", "trap twice", "42", "");

    /** Runs a main class in a child java, in dir, with dir first on the class path. */
    private static String java(Path dir, String... args) throws Throwable {
        String jar = Paths.get(ClassPool.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .toString();
        String classPath = String.join(File.pathSeparator, dir.toString(),
                Paths.get("target/test-classes").toAbsolutePath().toString(),
                Paths.get("target/classes").toAbsolutePath().toString(), jar);
        String[] command = new String[args.length + 3];
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        command[1] = "-cp";
        command[2] = classPath;
        System.arraycopy(args, 0, command, 3, args.length);
        Process process = new ProcessBuilder(command).directory(dir.toFile())
                .redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), out);
        return out;
    }

    public static String usage() throws Throwable {
        return Library.printed(() -> Compiler.main(new String[0]));
    }

    @Test
    void compilerMakesTheClassFileReflective(@TempDir Path dir) throws Throwable {
        Path file = dir.resolve("javassist/tools/reflect/Person.class");
        Files.createDirectories(file.getParent());
        Files.copy(Paths.get("target/test-classes/javassist/tools/reflect/Person.class"), file);
        String compiled = java(dir, Compiler.class.getName(), Person.class.getName(),
                "-m", TraceMetaobject.class.getName());
        assertTrue(compiled.contains(TraceMetaobject.class.getName()), compiled);
        assertEquals(TRACED, java(dir, PersonMain.class.getName(), "Carl"));
    }

    @Test
    void compilerWithoutArgumentsPrintsItsUsage() throws Throwable {
        String usage = usage();
        assertTrue(usage.contains("-m"), usage);
        assertEquals(Library.call(ReflectTest.class, "usage"), usage);
    }

    @Test
    void loaderRunsTheAppThroughTheMetaobject() throws Throwable {
        assertEquals(TRACED, Library.printed(() -> Loader.main(new String[] {LoaderMain.class.getName(), "Carl"})));
    }
}
