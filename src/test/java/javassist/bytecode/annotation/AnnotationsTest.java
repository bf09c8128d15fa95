/*
 * Tests the annotation objects that a ClassPool's getAnnotations builds from class files. Their
 * members must read back correctly, and equals and hashCode must agree with the annotation the JVM
 * creates for the same class. Annotated covers string, enum, class and nested-annotation members,
 * and Listed covers int and string arrays.
 */
package javassist.bytecode.annotation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.Library;
import org.junit.jupiter.api.Test;

class AnnotationsTest {

    public enum Level { LOW, HIGH }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Inner {
        String value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Tag {
        String name();
        Level level();
        Class<?> type();
        Inner inner();
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Lists {
        int[] counts();
        String[] names();
    }

    @Lists(counts = {1, -2}, names = {"a", "b"})
    public static class Listed {
    }

    @Tag(name = "tagged", level = Level.HIGH, type = StringBuilder.class, inner = @Inner("deep"))
    public static class Annotated {
    }

    /**
     * Public and static so that Library.call can run it under its own loader; the toString
     * comparison uses that run's result.
     */
    public static Object[] annotations() throws Throwable {
        ClassPool pool = new ClassPool(true);
        pool.appendClassPath(new ClassClassPath(Annotated.class));
        return pool.get(Annotated.class.getName()).getAnnotations();
    }

    @Test
    void proxiesReadBackMembersAndEqualTheJvmsAnnotation() throws Throwable {
        Object[] annotations = annotations();
        assertEquals(1, annotations.length);
        // The cast succeeds only if the built object implements this test's own Tag interface.
        Tag tag = (Tag) annotations[0];
        assertEquals("tagged", tag.name());
        assertSame(Level.HIGH, tag.level());
        assertSame(StringBuilder.class, tag.type());
        assertEquals("deep", tag.inner().value());
        assertSame(Inner.class, tag.inner().annotationType());
        assertSame(Tag.class, tag.annotationType());
        Tag jvm = Annotated.class.getAnnotation(Tag.class);
        assertTrue(tag.equals(jvm));
        // An object of another type must compare unequal rather than throw.
        assertFalse(tag.equals("tagged"));
        assertEquals(jvm.hashCode(), tag.hashCode());
        // toString is checked against the object built in the run through Library.call, not
        // against the JVM's annotation.
        assertEquals(((Object[]) Library.call(AnnotationsTest.class, "annotations"))[0].toString(),
                tag.toString());
    }

    @Test
    void arrayMembersCompareAndHashByElements() throws Throwable {
        ClassPool pool = new ClassPool(true);
        pool.appendClassPath(new ClassClassPath(Listed.class));
        Object lists = pool.get(Listed.class.getName()).getAnnotations()[0];
        Lists jvm = Listed.class.getAnnotation(Lists.class);
        // Array members must be compared element by element, since the arrays {1, -2} from the
        // class file and from the JVM are distinct objects.
        assertTrue(lists.equals(jvm));
        assertEquals(jvm.hashCode(), lists.hashCode());
    }
}
