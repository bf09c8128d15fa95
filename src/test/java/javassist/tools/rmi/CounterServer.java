package javassist.tools.rmi;

/** Exports a Counter as "counter" on the port given, and serves until it is stopped. */
public class CounterServer {
    public static void main(String[] args) throws Exception {
        AppletServer server = new AppletServer(Integer.parseInt(args[0]));
        server.exportObject("counter", new Counter());
        // Blocks while serving; the test ends it with destroy.
        server.run();
    }
}
