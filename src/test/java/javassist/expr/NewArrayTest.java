/*
 * Tests ExprEditor's view of array creations in Sample.sizes. It records each NewArray's component
 * type, dimension and number of created dimensions, and rewrites the one-dimensional creation so
 * that its length grows tenfold. The edited copy must then return the changed sum.
 */
package javassist.expr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javassist.CannotCompileException;
import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.NotFoundException;
import org.junit.jupiter.api.Test;

class NewArrayTest {

    public static class Sample {
        public static int sizes() {
            int[] a = new int[3];
            int[][] b = new int[2][5];
            String[][] c = new String[4][];
            return a.length + b.length + b[1].length + c.length;
        }
    }

    @Test
    void editorSeesEachCreationAndReplaceChangesTheResult() throws Exception {
        ClassPool pool = new ClassPool(true);
        pool.appendClassPath(new ClassClassPath(Sample.class));
        // getAndRename gives a copy under a new name, so loading it does not clash with Sample,
        // which this test has already loaded.
        CtClass cc = pool.getAndRename(Sample.class.getName(), "javassist.expr.NewArraySample");
        List<String> seen = new ArrayList<>();
        cc.instrument(new ExprEditor() {
            @Override
            public void edit(NewArray a) throws CannotCompileException {
                try {
                    seen.add(a.getComponentType().getName() + " " + a.getDimension() + " "
                            + a.getCreatedDimensions());
                } catch (NotFoundException e) {
                    throw new CannotCompileException(e);
                }
                if (a.getDimension() == 1 && a.getLineNumber() > 0) {
                    // $proceed($$) creates the array as before, then $_ is replaced by one ten
                    // times as long, so int[3] becomes int[30].
                    a.replace("{ $_ = $proceed($$); $_ = new int[$_.length * 10]; }");
                }
            }
        });
        // new String[4][] has dimension 2 but creates only 1.
        assertEquals(List.of("int 1 1", "int 2 2", "java.lang.String 2 1"), seen);
        assertEquals(14, Sample.sizes());
        // The edited sum is 30 + 2 + 5 + 4 = 41, against 3 + 2 + 5 + 4 = 14 unchanged.
        assertEquals(41, cc.toClass(NewArrayTest.class).getMethod("sizes").invoke(null));
    }
}
