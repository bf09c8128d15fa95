package javassist.bytecode;

/** A method with switches, constants of each kind, a call and a field access to be printed. */
public class PrinterSample {
    static int total;

    static String pick(int dense, int sparse) {
        int a;
        switch (dense) {
            case 1: a = 100000; break;
            case 2: a = 2; break;
            case 3: a = 3; break;
            default: a = 0;
        }
        switch (sparse) {
            case 10: a += 1; break;
            case 1000: a += 2; break;
            case 100000: a += 3; break;
        }
        float f = 1.25f * a;
        long l = 9876543210L + a;
        double d = 6.5e12 + a;
        total += a;
        return "picked ".concat(String.valueOf(f + l + d));
    }
}
