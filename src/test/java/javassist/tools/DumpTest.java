/*
 * Tests Dump's printout of a class file and its usage line, capturing System.out and System.err
 * through Library.printed. Each test also requires the same output from the dump run through
 * Library.call.
 */
package javassist.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import javassist.Library;
import org.junit.jupiter.api.Test;

class DumpTest {

    public static String dump(String... args) throws Throwable {
        return Library.printed(() -> Dump.main(args));
    }

    @Test
    void printsConstantPoolMembersAndAttributes() throws Throwable {
        // The path is relative, so it resolves against the working directory.
        String file = Paths.get("target/test-classes/javassist/tools/DumpSample.class").toString();
        String printed = dump(file);
        for (String part : new String[] {"1234567890123", "2.5E10", "3.75", "7654321",
                "\"sample label\"", "\"length\"", "\"big\"", "measure\t()I", "Code", "LineNumberTable",
                "DumpSample.java"}) {
            assertTrue(printed.contains(part), part);
        }
        // The cast keeps the array as a single varargs argument instead of spreading its elements
        // over call's args.
        assertEquals(Library.call(DumpTest.class, "dump", (Object) new String[] {file}), printed);
    }

    @Test
    void noArgumentPrintsTheUsageLine() throws Throwable {
        String printed = dump();
        assertTrue(printed.contains("java Dump"), printed);
        assertEquals(Library.call(DumpTest.class, "dump", (Object) new String[0]), printed);
    }
}
