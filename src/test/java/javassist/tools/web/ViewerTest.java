/*
 * Tests Viewer against a Webserver child process started in a temporary directory. The generated
 * served.Hello's main must run with the arguments that follow its name, and an unserved name must
 * end in ClassNotFoundException.
 */
package javassist.tools.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import javassist.ChildJava;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtNewMethod;
import javassist.Library;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ViewerTest {

    @Test
    void viewerRunsTheMainOfAClassThatTheWebserverServes(@TempDir Path dir) throws Throwable {
        CtClass hello = new ClassPool(true).makeClass("served.Hello");
        hello.addMethod(CtNewMethod.make("public static void main(String[] args) {"
                + " System.out.println(\"hello \" + args[0] + \" and \" + args[1]); }", hello));
        // ChildJava starts the server with dir as its working directory and first on its class
        // path, where this class file is written.
        hello.writeFile(dir.toString());
        String port = "" + ChildJava.freePort();
        Process server = ChildJava.serve(dir, Integer.parseInt(port), Webserver.class.getName(), port);
        try {
            // The arguments after the class name reach main, so args[0] is web and args[1] is
            // viewer.
            assertEquals("hello web and viewer" + System.lineSeparator(), Library.printed(() ->
                    Viewer.main(new String[] {"localhost", port, "served.Hello", "web", "viewer"})));
            assertThrows(ClassNotFoundException.class,
                    () -> Viewer.main(new String[] {"localhost", port, "served.Missing"}));
        } finally {
            // Destroyed in finally so that the child process is stopped even on failure.
            server.destroy();
        }
    }
}
