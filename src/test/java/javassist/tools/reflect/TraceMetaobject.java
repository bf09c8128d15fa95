package javassist.tools.reflect;

/** Prints the name of each method called through it, then calls it. */
public class TraceMetaobject extends Metaobject {
    public TraceMetaobject(Object self, Object[] args) {
        super(self, args);
    }

    @Override
    public Object trapMethodcall(int identifier, Object[] args) throws Throwable {
        // Prints before the call, so each trap line comes ahead of that method's own output.
        System.out.println("trap " + getMethodName(identifier));
        // super performs the call, and its result is returned unchanged.
        return super.trapMethodcall(identifier, args);
    }
}
