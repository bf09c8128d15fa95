/*
 * Tests javassist's source compiler through CtNewMethod.make. A method using a cast, a
 * conditional, instanceof, an array initializer and string calls is compiled, loaded and run. Two
 * bad sources must each fail with a non-empty message that matches the one from the run through
 * Library.call.
 */
package javassist.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtNewMethod;
import javassist.Library;
import org.junit.jupiter.api.Test;

class CompileTest {

    private static CtClass newClass(String name) {
        // Each call gets a fresh pool, so repeated calls with the same name never meet a class
        // made earlier.
        return new ClassPool(true).makeClass(name);
    }

    /** The message of the CannotCompileException that compiling the method ends in. */
    public static String compileError(String source) {
        try {
            CtNewMethod.make(source, newClass("javassist.compiler.Broken"));
            // A null result means the source compiled, which the test's non-null check then
            // reports as a failure.
            return null;
        } catch (CannotCompileException e) {
            return e.getMessage();
        }
    }

    @Test
    void castConditionalInstanceofArrayAndStringCompileAndRun() throws Throwable {
        CtClass cc = newClass("javassist.compiler.Compiled");
        cc.addMethod(CtNewMethod.make(
                "public static int calc(Object o, int n) {"
                        + " int[] a = {1, 2, n}; String s = \"abc\";"
                        + " return (o instanceof String) ? ((String) o).length() + a[2]"
                        + " : a.length + s.length() + (int) 2.9; }", cc));
        Class<?> compiled = cc.toClass(CompileTest.class);
        // For "hello", the length 5 plus a[2] = 4 gives 9.
        assertEquals(9, compiled.getMethod("calc", Object.class, int.class).invoke(null, "hello", 4));
        // For 5, which is not a String, a.length 3 plus "abc".length() 3 plus (int) 2.9 = 2 gives
        // 8.
        assertEquals(8, compiled.getMethod("calc", Object.class, int.class).invoke(null, 5, 4));
    }

    @Test
    void syntaxErrorAndUnknownFieldCarryTheCompilersMessage() throws Throwable {
        for (String source : new String[] {"public int broken( { return 1; }",
                "public int unknown() { return missing; }"}) {
            String message = compileError(source);
            assertTrue(message != null && message.length() > 0, source);
            // Library.call runs compileError under its own loader, and the two messages must match
            // exactly.
            assertEquals(Library.call(CompileTest.class, "compileError", source), message);
        }
        assertTrue(compileError("public int unknown() { return missing; }").contains("missing"));
    }
}
