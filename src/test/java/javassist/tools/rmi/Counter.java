package javassist.tools.rmi;

/** The object that CounterServer exports. */
public class Counter {
    /**
     * Starts at 0 on each server run; the client expects 12 after adding 5 and 7.
     */
    private int count;

    public void add(int n) {
        count += n;
    }

    public int get() {
        return count;
    }
}
