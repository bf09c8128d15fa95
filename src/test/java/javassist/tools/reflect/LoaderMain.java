package javassist.tools.reflect;

/**
 * Started by reflect.Loader: makes Person reflective on its own loader, then runs the app. The
 * names are strings, since a class literal would load Person before it is made reflective.
 */
public class LoaderMain {
    public static void main(String[] args) throws Throwable {
        // The cast holds only when reflect.Loader started this class; run directly, it throws
        // ClassCastException.
        Loader loader = (Loader) LoaderMain.class.getClassLoader();
        loader.makeReflective("javassist.tools.reflect.Person",
                "javassist.tools.reflect.TraceMetaobject", "javassist.tools.reflect.ClassMetaobject");
        // PersonMain is loaded by this loader, so the Person it uses is the reflective one.
        loader.run("javassist.tools.reflect.PersonMain", args);
    }
}
