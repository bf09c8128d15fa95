/*
 * Tests that DefinePackageHelper.definePackage throws CannotCompileException on this Java version,
 * and that its message matches the one from the run through Library.call.
 */
package javassist.util.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import javassist.CannotCompileException;
import javassist.Library;
import org.junit.jupiter.api.Test;

class DefinePackageHelperTest {

    public static String refusal() {
        try {
            DefinePackageHelper.definePackage(
                    "javassist.util.proxy.fresh.Named", DefinePackageHelperTest.class.getClassLoader());
            // Returning null means no exception was thrown, which assertNotNull then rejects.
            return null;
        } catch (CannotCompileException e) {
            return e.getMessage();
        }
    }

    @Test
    void definePackageIsRefusedOnJava9AndLater() throws Throwable {
        assertNotNull(refusal());
        assertEquals(Library.call(DefinePackageHelperTest.class, "refusal"), refusal());
    }
}
