package javassist.tools;

/** Holds constants of several kinds for Dump to print. */
public class DumpSample {
    /**
     * These are not final, so the constructor loads each value from the constant pool.
     */
    long big = 1234567890123L;
    double ratio = 2.5e10;
    float part = 3.75f;
    int count = 7654321;
    String label = "sample label";

    int measure() {
        return label.length() + count + (int) (big + ratio + part);
    }
}
