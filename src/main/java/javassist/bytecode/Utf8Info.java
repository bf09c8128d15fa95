/*
 * Represents a constant-pool text entry: it is built from a string or read from a class-file
 * stream, compared by content, copied into another pool, written back after its tag byte, and
 * printed. Printing places the text between two pieces of text that are stored encrypted in a
 * static table. Those pieces are fetched through call sites that the nested Linkage holder links
 * once per slot, and the call sites dispatch to decode. The static initializer fills the table
 * before any call to print.
 */
package javassist.bytecode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class Utf8Info extends ConstInfo {
    /**
     * 1 is the class-file tag for a CONSTANT_Utf8 entry.
     */
    static final int tag = 1;
    String string;

    public Utf8Info(String utf8, int index) {
        super(index);
	string = utf8;
    }

    public Utf8Info(DataInputStream in, int index) throws IOException {
	super(index);
	// readUTF reads a two-byte length followed by modified UTF-8, the same layout that write
	// produces.
	string = in.readUTF();
    }

    /**
     * Hashing and equality use only the text, never the index.
     */
    public int hashCode() { return string.hashCode(); }

    public boolean equals(Object obj) {
	return obj instanceof Utf8Info
	       && ((Utf8Info)obj).string.equals(string);
    }

    public int getTag() { return tag; }
    public int copy(ConstPool cp, ConstPool dest, Map<String,String> classnames) {
	// Returns the index that dest assigns, which may differ from this entry's index.
	return dest.addUtf8Info(string);
    }

    public void write(DataOutputStream out) throws IOException {
	out.writeByte(tag);
	// writeUTF throws UTFDataFormatException when the encoded form exceeds 65535 bytes.
	out.writeUTF(string);
    }

    public void print(PrintWriter out) {
	// 0 & ~0 evaluates to 0, so the prefix comes from table entry 0 and the suffix from entry 1.
	out.print(decodeFirst(0 & ~0, -5951436354168661011L));
	out.print(string);
	out.println(decodeSecond(1, 0xad68402afe6e5b9eL ^ 0x73L));
    }

private static Object bootstrap(MethodHandles.Lookup const0, String const1, MethodType const2) 
{
 
try
{
// Binds to decode as (int, long) -> String, adapted by asType to the caller's requested type.
return new MutableCallSite(const0.findStatic(Utf8Info.class, 
"decode", 
MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", 
Utf8Info.class.getClassLoader())).asType(const2));
}
catch (Exception eee)
{throw new RuntimeException("javassist/bytecode/Utf8Info"+":"+const1+":"+const2.toString(),eee);}
}
/**
 * Slot i of decodedStrings caches the plaintext of slot i of encodedStrings.
 */
private static String[] decodedStrings = new String[2];
private static String[] encodedStrings = new String[2];
static {initialize();}

private static String decode(int index, long keySeed)
{
  
   try
   {  
  
   
  
long methodKey = keySeed^(0x73L)^(0xe833195b565d78aL);
// Each index is decrypted once, and later calls return the cached string.
if (decodedStrings[index] == null) {
Cipher cipher;
SecretKeyFactory keyFactory;
try {
cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
keyFactory = SecretKeyFactory.getInstance("DES");
} catch (Exception e) {
throw new RuntimeException("javassist/bytecode/Utf8Info");
}
byte[] keyBytes = new byte[8];
// Splits the long into bytes, most significant first: for i = 1, shifting left by 8 drops the top
// byte, and the unsigned shift right by 56 leaves the second byte.
keyBytes[0] = (byte) (methodKey >>> 56);
for (int i = 1; i < 8; i++) {
keyBytes[i] = (byte)(methodKey << (i*8) >>> 56);
}
// The IV is all zero bytes.
cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
// Base64-decodes the entry, decrypts it with DES-CBC while stripping PKCS5 padding, and builds the
// string with the default charset.
decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])));
}
return decodedStrings[index];
}
catch (Throwable thrown)
{
// rethrow lets checked exceptions escape without being declared.
throw rethrow(thrown);
}
}
private static long key;
private static void initialize () {
      
try
{
key = -5951436354168661090L;
fillEncodedStrings(key);
}
catch (Throwable thrown)
{
throw rethrow(thrown);
}

                 }

// Fills the table of encrypted strings
private static void fillEncodedStrings(long keySeed) throws Exception {

long methodKey = keySeed^(0xe833195b565d78aL);
Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");

byte[] keyBytes = new byte[8];
keyBytes[0] = (byte) (methodKey >>> 56);
for (int i = 1; i < 8; i++) {
keyBytes[i] = (byte)(methodKey << (i*8) >>> 56);
}
cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
// With the count at one, only case 0 runs, and it fills both table entries.
int encodedStringsCount = 1;
for (int i = 0; i < encodedStringsCount; i++) {
    switch (i) {
    
case 0:
encodedStrings[0] = "JYJO7EOEVO0=";
encodedStrings[1] = "OsOg8tGVt+8=";
break;
case 1:
encodedStrings[0] = "bZBaXkmPWaT4RrSpXwvYcg==";
encodedStrings[1] = "tXzDu2wMqiM=";
break;
case 2:
encodedStrings[0] = "J583qJ9nPpWV95TkqXOG0A==";
break;

case 4:
encodedStrings[0] = "0KU6zKTHcO4=";
break;
       
}
     
}
   
}
/**
 * The cast to E is erased, so the original throwable is thrown unchanged. The return type only
 * allows callers to write throw rethrow(...).
 */
private static <  E extends Throwable >RuntimeException rethrow(Throwable thrown) throws E
{
throw (E)thrown;
}

private static String decodeFirst(int i, long seed)  {
	 // Slot 0 holds the prefix call site, which is linked on first use. A LinkageError is stored
	 // in the slot and rethrown by later calls.
	 Linkage const0 = Linkage.cells.get(0);
	 if (const0 == null)
	   {
	   try { const0 = Linkage.keep(0, Linkage.site(Utf8Info.bootstrapHandle(), MethodHandles.lookup(), "1848202879", Utf8Info.siteType()), null);} 
	   catch (LinkageError e) { const0 = Linkage.keep(0, null, e);}
	   }
	   // invokeExact requires the exact (int, long) -> String type, which site checked during
	   // linking.
	   try { return (String)((CallSite)const0.get()).getTarget().invokeExact(i, seed);}
	   catch (Throwable t$$$) {throw Linkage.<RuntimeException>pass(t$$$);} }

private static MethodHandle bootstrapHandle()  {
	 // Slot 1 caches the bootstrap handle shared by both call sites. A reflective failure is
	 // turned into the matching LinkageError.
	 Linkage const0 = Linkage.cells.get(1);
	 if (const0 == null)
	   {
	   try { const0 = Linkage.keep(1, MethodHandles.lookup().findStatic(Utf8Info.class, "bootstrap", Utf8Info.bootstrapType()), null);} 
	   catch (ReflectiveOperationException e) { const0 = Linkage.keep(1, (MethodHandle)null, Linkage.failure(e));} 
	   catch (LinkageError e) { const0 = Linkage.keep(1, (MethodHandle)null, e);}
	   }
	   return (MethodHandle)const0.get();
	   }
private static MethodType bootstrapType()
  { return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});}

private static MethodType siteType()
  { return MethodType.methodType(String.class, new Class[]{int.class, long.class});}

private static String decodeSecond(int i, long seed)  {
	 // Slot 2 is the suffix counterpart of slot 0.
	 Linkage const0 = Linkage.cells.get(2);
	 if (const0 == null)
	   {
	   try { const0 = Linkage.keep(2, Linkage.site(Utf8Info.bootstrapHandle(), MethodHandles.lookup(), "277374869", Utf8Info.siteType()), null);} 
	   catch (LinkageError e) { const0 = Linkage.keep(2, null, e);}
	   }
	   try { return (String)((CallSite)const0.get()).getTarget().invokeExact(i, seed);}
	   catch (Throwable t$$$) {throw Linkage.<RuntimeException>pass(t$$$);} }

private static final class Linkage {
	static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(3);
	
	final Object value; final LinkageError error;
	
	private Linkage(Object v, LinkageError e) { value = v;  error = e; }
	
	static Linkage keep(int n, Object v, LinkageError e)
	  { cells.compareAndSet(n, (Linkage)null, new Linkage(v, e)); return cells.get(n); }
	
	/**
	 * A stored error is rethrown on every access, so linking a slot is not retried.
	 */
	Object get() { if (error != null) throw error; return value; }
	
	static Object site(MethodHandle b, Object... a) {
	  try { Object x = b.invokeWithArguments(a);
	    if (x instanceof CallSite) {
	      // a[2] is the requested site type, and a target of any other type is rejected.
	      if (!((CallSite)x).getTarget().type().equals(a[2])) throw new WrongMethodTypeException();
	      return x;} throw new ClassCastException(); }
	   catch (Error e) { throw e; } catch (Throwable x) { throw new BootstrapMethodError (x);}} 

	/**
	 * Accepts only handles taking a Lookup first and at least two parameters, then casts the
	 * result through an identity handle on the class in a[2].
	 */
	static Object constant(MethodHandle b, Object... a)
	  { try { if (b.type().parameterCount() >= 2 && b.type().parameterType(0) == MethodHandles.Lookup.class)
	  return MethodHandles.identity ((Class<?>)a[2]).invoke(b.invokeWithArguments(a)); throw new BootstrapMethodError();
	   } catch (Error e) { throw e; } catch (Throwable x) { throw new BootstrapMethodError (x);}}
	
	static LinkageError failure(ReflectiveOperationException e) {
	  if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
	  // Defaults to IncompatibleClassChangeError, and later checks swap in a more specific error.
	  // The cause is the exception's own cause if present, otherwise the exception itself.
	  LinkageError x = new IncompatibleClassChangeError (e.getMessage());
	  if (e instanceof IllegalAccessException) x = new IllegalAccessError (e.getMessage());
	  if (e instanceof NoSuchMethodException) x = new NoSuchMethodError (e.getMessage());
	  if (e instanceof NoSuchFieldException) x = new NoSuchFieldError (e.getMessage());
	  x.initCause(e.getCause() == null? e : e.getCause()); return x;
	}
	
	static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
	  { throw (T)thrown; }
}
  }
