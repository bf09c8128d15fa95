/*
 * Tests exporting a Counter from a CounterServer child process and calling it from CounterClient,
 * which Viewer loads from that server.
 */
package javassist.tools.rmi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import javassist.ChildJava;
import javassist.Library;
import javassist.tools.web.Viewer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RmiTest {

    @Test
    void exportedObjectIsCalledThroughTheProxyAndAMissingNameIsNotFound(@TempDir Path dir)
            throws Throwable {
        String port = "" + ChildJava.freePort();
        Process server = ChildJava.serve(dir, Integer.parseInt(port), CounterServer.class.getName(), port);
        try {
            String n = System.lineSeparator();
            // Adding 5 and then 7 gives 12; the second line shows that looking up the missing name
            // raised ObjectNotFoundException with that name in its message.
            assertEquals("12" + n + "ObjectNotFoundException true" + n, Library.printed(() ->
                    Viewer.main(new String[] {"localhost", port, CounterClient.class.getName(), port})));
        } finally {
            // The server runs until it is stopped, so it is destroyed here even when the assertion
            // fails.
            server.destroy();
        }
    }
}
