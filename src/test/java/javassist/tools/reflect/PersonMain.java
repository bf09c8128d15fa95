package javassist.tools.reflect;

/** The app: it calls a Person and prints the results. */
public class PersonMain {
    public static void main(String[] args) {
        Person person = new Person("Ann");
        System.out.println(person.greet(args.length > 0 ? args[0] : "Bob"));
        System.out.println(person.twice(21));
    }
}
