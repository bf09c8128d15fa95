/*
 * Tests copying between javassist classes and constant pools. In the first test, whole methods are
 * copied with a ClassMap into a freshly made class, and the copy must return what the source
 * returns. In the second, a single package constant is copied from one ConstPool to another.
 */
package javassist.bytecode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;

import javassist.ClassClassPath;
import javassist.ClassMap;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;
import org.junit.jupiter.api.Test;

class CopyTest {

    @Test
    void copiedMethodRunsInTheOtherClassWithTheSameResults() throws Exception {
        ClassPool pool = new ClassPool(true);
        pool.appendClassPath(new ClassClassPath(CopySource.class));
        CtClass source = pool.get(CopySource.class.getName());
        CtClass target = pool.makeClass("javassist.bytecode.CopyTarget");
        ClassMap map = new ClassMap();
        // Mapping source to target makes the references to CopySource inside the copied bodies,
        // such as run's call to twice and its use of calls, name the new class instead.
        map.put(source, target);
        // Without this field the copied run would refer to a static field that the target does not
        // declare.
        target.addField(new CtField(source.getField("calls"), target));
        for (String name : new String[] {"twice", "run"}) {
            CtMethod copy = CtNewMethod.copy(source.getDeclaredMethod(name), target, map);
            target.addMethod(copy);
        }
        Method run = target.toClass(CopyTest.class).getMethod("run", int.class);
        // Each run adds to its own class's static calls, so the two results match only while the
        // counters stay equal; 3 and then 7 brings both to 3 and then to 10.
        assertEquals(CopySource.run(3), run.invoke(null, 3));
        assertEquals(CopySource.run(7), run.invoke(null, 7));
    }

    @Test
    void packageConstantStaysAPackageInTheOtherPool() {
        ConstPool source = new ConstPool("Source");
        int index = source.addPackageInfo(source.addUtf8Info("some/pkg"));
        ConstPool dest = new ConstPool("Dest");
        int copied = source.copy(index, dest, null);
        assertEquals(ConstPool.CONST_Package, dest.getTag(copied));
        assertEquals("some/pkg", dest.getPackageInfo(copied));
    }
}
