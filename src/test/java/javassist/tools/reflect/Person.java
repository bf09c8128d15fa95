package javassist.tools.reflect;

/** The app class that the tests make reflective. */
public class Person {
    private final String name;

    public Person(String name) {
        this.name = name;
    }

    /**
     * TRACED expects a trap line before the results of greet and twice.
     */
    public String greet(String other) {
        return name + " greets " + other;
    }

    public int twice(int n) {
        return 2 * n;
    }
}
