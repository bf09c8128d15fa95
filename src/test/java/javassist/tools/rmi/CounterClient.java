package javassist.tools.rmi;

/** Loaded by Viewer from CounterServer: calls the remote counter, then looks up a missing name. */
public class CounterClient {
    public static void main(String[] args) throws Exception {
        // args[0] is the server's port.
        ObjectImporter importer = new ObjectImporter("localhost", Integer.parseInt(args[0]));
        Counter counter = (Counter) importer.lookupObject("counter");
        counter.add(5);
        counter.add(7);
        System.out.println(counter.get());
        try {
            importer.lookupObject("nothing");
        } catch (ObjectNotFoundException e) {
            // Expected to print "ObjectNotFoundException true". If nothing is thrown, this line
            // never appears.
            System.out.println(e.getClass().getSimpleName() + " " + e.getMessage().contains("nothing"));
        }
    }
}
