package javassist.tools.reflect;

/** The app: it calls a Person and prints the results. */
public class PersonMain {
    public static void main(String[] args) {
        Person person = new Person("Ann");
        // Needs one argument; without it, this throws ArrayIndexOutOfBoundsException.
        System.out.println(person.greet(args[0]));
        System.out.println(person.twice(21));
    }
}
