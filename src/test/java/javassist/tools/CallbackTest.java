/*
 * Tests Callback by inserting its sourceCode at the start of a renamed copy of Sample.add; running
 * that copy must hand the arguments, boxed, to result.
 */
package javassist.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import org.junit.jupiter.api.Test;

class CallbackTest {

    public static class Sample {
        public static int add(int a, String b) {
            return a + b.length();
        }
    }

    @Test
    void callbackReceivesTheArgumentsWhenTheModifiedClassRuns() throws Exception {
        ClassPool pool = new ClassPool(true);
        pool.appendClassPath(new ClassClassPath(Sample.class));
        CtClass cc = pool.getAndRename(Sample.class.getName(), "javassist.tools.CallbackSample");
        CtMethod add = cc.getDeclaredMethod("add");
        // The one-element array lets the anonymous callback store a value that the test reads
        // afterwards.
        Object[][] received = new Object[1][];
        // ($w) boxes the int $1, so both arguments fit in one Object array.
        Callback callback = new Callback("($w) $1, $2") {
            @Override
            public void result(Object[] args) {
                received[0] = args;
            }
        };
        add.insertBefore(callback.sourceCode());
        Class<?> modified = cc.toClass(CallbackTest.class);
        // 3 + "four".length() = 7; the inserted code must leave the result unchanged.
        assertEquals(7, modified.getMethod("add", int.class, String.class).invoke(null, 3, "four"));
        assertArrayEquals(new Object[] {3, "four"}, received[0]);
    }
}
