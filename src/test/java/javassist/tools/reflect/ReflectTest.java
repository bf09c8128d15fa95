/*
 * Tests two ways of making Person reflective with TraceMetaobject. In one, Compiler rewrites a
 * copied class file in a child java; in the other, Loader makes the class reflective while loading
 * it. Either way, PersonMain must print TRACED, with a trap line before each traced call.
 */
package javassist.tools.reflect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javassist.ChildJava;
import javassist.Library;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReflectTest {

    /**
     * The trailing empty string ends the text with a line separator, just as the final println
     * does.
     */
    private static final String TRACED =
            String.join(System.lineSeparator(), "trap greet", "Ann greets Carl", "trap twice", "42", "");

    public static String usage() throws Throwable {
        return Library.printed(() -> Compiler.main(new String[0]));
    }

    @Test
    void compilerMakesTheClassFileReflective(@TempDir Path dir) throws Throwable {
        Path file = dir.resolve("javassist/tools/reflect/Person.class");
        Files.createDirectories(file.getParent());
        // The copy goes under dir, which ChildJava puts first on the class path, so the rewritten
        // Person is found before the unchanged one.
        Files.copy(Paths.get("target/test-classes/javassist/tools/reflect/Person.class"), file);
        String compiled = ChildJava.run(dir, Compiler.class.getName(), Person.class.getName(),
                "-m", TraceMetaobject.class.getName());
        assertTrue(compiled.contains(TraceMetaobject.class.getName()), compiled);
        assertEquals(TRACED, ChildJava.run(dir, PersonMain.class.getName(), "Carl"));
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
