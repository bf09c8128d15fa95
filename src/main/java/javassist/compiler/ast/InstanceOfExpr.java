/*
 * Represents an instanceof test as a cast-like AST node that keeps CastExpr's type, array
 * dimension and operand, and hands itself to Visitor.atInstanceOfExpr. Its tag text uses two
 * strings stored Base64-encoded and DES-encrypted. The static initializer fills that encrypted
 * table, and getTag reaches each string through a lazily linked MutableCallSite whose target is
 * decrypt. Linkage records sit in a shared atomic array, one per slot, and each holds either the
 * linked object or the LinkageError raised while linking, so a linking failure repeats on later
 * calls.
 */
package javassist.compiler.ast;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.compiler.CompileError;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class InstanceOfExpr extends CastExpr {
 private static final long serialVersionUID = 1L;

 /**
  * Indexed in step with encryptedStrings; a null slot means that string has not been decrypted
  * yet.
  */
 private static String[] decryptedStrings = new String[2];
 private static String[] encryptedStrings = new String[2];
 /**
  * Set during class initialization; decrypt does not read it and derives its key from its own
  * argument.
  */
 private static long key;

 public InstanceOfExpr(ASTList cName, int dim, ASTree expr) {
 super(cName, dim, expr);
 }

 public InstanceOfExpr(int type, int dim, ASTree expr) {
 super(type, dim, expr);
 }

 @Override
 public String getTag() {
 // Joins decrypted string 0, the cast type, decrypted string 1 and the dimension in that order.
 // The 0x3b mask on the first key argument cancels the one decrypt applies, so each key argument
 // must yield the DES key that encrypted its slot.
 return linkString0(0, 0xb8edafa0485098c3L ^ 0x3bL) + castType + linkString1(1 & ~0, -5121244098307516168L) + arrayDim;
 }

 @Override
 public void accept(Visitor v) throws CompileError {
 v.atInstanceOfExpr(this);
 }

 // Bootstrap for the string call sites: binds them to decrypt(int, long).
 private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
  try {
  // asType adapts decrypt's (int, long)String handle to the requested type, so the type check in
  // Linkage.site passes for stringCallType.
  return new MutableCallSite(lookup.findStatic(InstanceOfExpr.class, "decrypt", MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", InstanceOfExpr.class.getClassLoader())).asType(type));
  } catch (Exception e) {
  throw new RuntimeException("javassist/compiler/ast/InstanceOfExpr:" + name + ":" + type.toString(), e);
  }
  }

 // Decrypts and caches the string at the given index, deriving the DES key from the long argument.
 private static String decrypt(int index, long keyPart) {
 try {
 long decryptKey = keyPart ^ 0x3bL ^ 0x115594b27e126450L;

 // Each slot is decrypted once and then served from the cache.
 if (decryptedStrings[index] == null) {
 Cipher cipher;
 SecretKeyFactory keyFactory;

 try {
 cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
 keyFactory = SecretKeyFactory.getInstance("DES");
 } catch (Exception e) {
 throw new RuntimeException("javassist/compiler/ast/InstanceOfExpr");
 }
 {
 byte[] keyBytes = new byte[8];
 // Splits the 64-bit key into eight bytes, most significant first. For example, 0x0102030405060708
 // gives 01, 02, up to 08. The left shift by i*8 drops the higher bytes, and >>> 56 then keeps the
 // top remaining one.
 keyBytes[0] = (byte) (decryptKey >>> 56);
 for (int i = 1; i < 8; i++) {
 keyBytes[i] = (byte) ((decryptKey << i * 8) >>> 56);
 }
 cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
 }

 // Base64 decoding comes before decryption. A wrong key or bad padding throws from doFinal, and
 // the catch below rethrows it unchanged.
 decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])));
 }

 return decryptedStrings[index];
 } catch (Throwable thrown) {
 throw rethrow(thrown);
 }
 }

 private static void initializeData() {
 try {
 key = -5121244098307516221L;
 long initKey = key ^ 0x115594b27e126450L;
    Cipher cipher ;
    SecretKeyFactory keyFactory ;
 {
 cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
 keyFactory = SecretKeyFactory.getInstance("DES");
 {
 byte[] keyBytes = new byte[8];
 keyBytes[0] = (byte) (initKey >>> 56);
 for (int i = 1; i < 8; i++) {
 keyBytes[i] = (byte) ((initKey << i * 8) >>> 56);
 }
 cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
 }
 }
 // The loop body runs once with i = 0, so case 0 fills both encrypted slots.
 for (int i = 0; i < 1; i++) {
 switch (i) {
  case 0:
 encryptedStrings[0] = "X9RFzHSIC2bwXtl78Vki6Q==";
 encryptedStrings[1] = "78J/WwStkeQ=";
 break;
  case 1:
 encryptedStrings[0] = "X9RFzHSIC2ajTQTlUg2b3A==";
 encryptedStrings[1] = "G43VV0WrSvA=";
 break;
  case 2:
 encryptedStrings[0] = "/4DMpwaDkeGyT85QwJcYNQ==";
 break;
  case 4:
 encryptedStrings[0] = "LmGpIXqXhAY=";
 break;
  default:
 break;
  }
 }
 } catch (Throwable thrown) {
 throw rethrow(thrown);
 }
 }

 static {
 // Runs at class load, before any getTag call can reach decrypt; a throwable here fails class
 // initialization.
 initializeData();
 }

 // Rethrows any throwable without declaring it.
 private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
 // The unchecked cast lets callers write throw rethrow(x): the compiler sees a RuntimeException
 // while the original throwable, checked or not, propagates as it is.
 throw (T) thrown;
 }

 private static String linkString0(int index, long keyPart) {
 // Cell 0 caches this call site. A cached LinkageError is rethrown by get on every later call
 // instead of linking again.
 Linkage linked = Linkage.cells.get(0);
 if (linked == null) {
 try {
 linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-362658204", stringCallType()), null);
 } catch (LinkageError error) {
 linked = Linkage.keep(0, null, error);
 }
 }
 try {
 // invokeExact needs the exact (int, long)String shape, which site checked against stringCallType.
 return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, keyPart);
 } catch (Throwable thrown) {
 throw Linkage.pass(thrown);
 }
 }

 private static MethodHandle bootstrapHandle() {
 Linkage linked = Linkage.cells.get(1);
 if (linked == null) {
 try {
 linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InstanceOfExpr.class, "bootstrap", bootstrapType()), null);
 } catch (ReflectiveOperationException error) {
 // Converts the reflective exception to a LinkageError so it can be cached the same way as a real
 // linkage error.
 linked = Linkage.keep(1, null, Linkage.failure(error));
 } catch (LinkageError error) {
 linked = Linkage.keep(1, null, error);
 }
 }
 return (MethodHandle) linked.get();
 }

 private static MethodType bootstrapType() {
 Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
 return MethodType.methodType(Object.class, parameters);
 }

 private static MethodType stringCallType() {
 Class<?>[] parameters = {int.class, long.class};
 return MethodType.methodType(String.class, parameters);
 }

 private static String linkString1(int index, long keyPart) {
 Linkage linked = Linkage.cells.get(2);
 if (linked == null) {
 try {
 linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-326491473", stringCallType()), null);
 } catch (LinkageError error) {
 linked = Linkage.keep(2, null, error);
 }
 }
 try {
 return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, keyPart);
 } catch (Throwable thrown) {
 throw Linkage.pass(thrown);
 }
 }

 private static final class Linkage {
 static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
 final Object value;
 final LinkageError error;

 Linkage(Object value, LinkageError error) {
 this.value = value;
 this.error = error;
 }

 static Linkage keep(int index, Object value, LinkageError error) {
 // Only the first record stored in a slot is kept, so a racing caller gets that first record back
 // rather than its own.
 cells.compareAndSet(index, null, new Linkage(value, error));
 return cells.get(index);
 }

 Object get() {
 if (error != null) {
 throw error;
 }
 return value;
 }

 static Object site(MethodHandle target, Object... args) {
 try {
 // args are the lookup, the call name and the MethodType, passed to the bootstrap in that order;
 // args[2] is the expected type.
 Object result = target.invokeWithArguments(args);
 if (!(result instanceof CallSite)) {
 throw new ClassCastException();
 }
 if (!((CallSite) result).getTarget().type().equals(args[2])) {
 throw new WrongMethodTypeException();
 }
 return result;
 } catch (Error e) {
 throw e;
 } catch (Throwable t) {
 throw new BootstrapMethodError(t);
 }
 }

 static Object constant(MethodHandle target, Object... args) {
 try {
 // The target must take a Lookup first plus at least one more argument. The identity handle for
 // the class in args[2] then casts the returned constant to that type.
 if (target.type().parameterCount() < 2 || target.type().parameterType(0) != MethodHandles.Lookup.class) {
 throw new BootstrapMethodError();
 }
 return MethodHandles.identity((Class<?>) args[2]).invoke(target.invokeWithArguments(args));
 } catch (Error e) {
 throw e;
 } catch (Throwable t) {
 throw new BootstrapMethodError(t);
 }
 }

 static LinkageError failure(ReflectiveOperationException cause) {
 // A LinkageError carried as the cause is returned directly. Otherwise the exception type picks
 // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, and IncompatibleClassChangeError
 // covers any other type.
 if (cause.getCause() instanceof LinkageError) {
 return (LinkageError) cause.getCause();
 }
 LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
 if (cause instanceof IllegalAccessException) {
 result = new IllegalAccessError(cause.getMessage());
 }
 if (cause instanceof NoSuchMethodException) {
 result = new NoSuchMethodError(cause.getMessage());
 }
 if (cause instanceof NoSuchFieldException) {
 result = new NoSuchFieldError(cause.getMessage());
 }
 // The new error's cause is the inner cause when one exists, else the reflective exception itself.
 result.initCause(cause.getCause() == null ? cause : cause.getCause());
 return result;
 }

 static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
 throw (T) t;
 }
 }
}
