package javassist.bytecode;

/** A method that uses long, double, float, int and string constants, a call and a field. */
public class CopySource {
    public static int calls;

    static String twice(String s) {
        return s.concat(s);
    }

    /**
     * Uses constants of each kind, a call and a field, so the copy needs all of them carried
     * across. calls makes each result depend on earlier calls.
     */
    public static String run(int x) {
        calls += x;
        long big = 12345678901L * x;
        double ratio = 2.75e9 / x;
        float part = 0.5f * x;
        int count = 1000001 + x;
        return twice("copied ").concat(String.valueOf(big + ratio + part + count + calls));
    }
}
