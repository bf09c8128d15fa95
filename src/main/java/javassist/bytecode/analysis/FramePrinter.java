/*
 * Prints, for each declared method of a class, a header line and then every bytecode instruction
 * with its offset, followed by the operand stack and local variable types the Analyzer computed
 * for that instruction. Frames are computed once per method and looked up by the offset that
 * CodeIterator returns. The fixed text pieces are produced at run time: each stringN helper lazily
 * links a MutableCallSite, kept in Linkage.cells, whose target is decryptString. decryptString
 * DES-decrypts a Base64 entry from encryptedStrings and caches the result in decryptedCache. The
 * static initializer must fill encryptedStrings before any printing happens.
 */
package javassist.bytecode.analysis;

import java.io.PrintStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javassist.CtClass;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.ConstPool;
import javassist.bytecode.Descriptor;
import javassist.bytecode.InstructionPrinter;
import javassist.bytecode.MethodInfo;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Prints out the stack frame at each instruction of a method to
 * an output stream.
 */
public final class FramePrinter {
    /**
     * Destination for all output; this class writes to it but never closes it.
     */
    private final PrintStream stream;
    /**
     * One slot per text index 0 to 12, filled lazily by decryptString; null means the entry has
     * not been decrypted yet.
     */
    private static String[] decryptedCache = new String[13];
    /**
     * Base64 ciphertexts indexed by the first argument passed to the stringN helpers, filled once
     * by initEncryptedStrings.
     */
    private static String[] encryptedStrings = new String[13];
	private static long seed;

    static {
	// Runs when the class initializes, so the ciphertext table is in place before any stringN call
	// can reach decryptString.
	initEncryptedStrings();
      }

    /**
     * Creates a new FramePrinter that prints to the specified
     * stream.
     *
     * @param stream
     *            the stream to print to
     */
    public FramePrinter(PrintStream stream) {
        this.stream = stream;
    }

    /**
     * Utility method to print the stack frames of all methods in a
     * class.
     *
     * @param clazz
     *            the class to print
     * @param stream
     *            the stream to print the frames to
     */
    public static void print(CtClass clazz, PrintStream stream) {
        // Convenience entry point that uses a fresh printer for a single class.
        new FramePrinter(stream).print(clazz);
    }

    /**
     * Prints out all of the methods of a class.
     *
     * @param ctclass
     *            the class to print
     */
    public void print(CtClass ctclass) {
        // Declared methods exclude inherited ones and constructors, so only this class's own
        // CtMethods are printed, in the order the array returns them.
        CtMethod[] methods = ctclass.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++)
            print(methods[i]);
    }

    /**
     * Joins the modifiers, return type name, method name and parameter list with decoded separator
     * text; a NotFoundException, raised when a return type cannot be resolved, is rethrown
     * unchecked.
     */
    private String getMethodString(CtMethod ctmethod) {
        try {
            return Modifier.toString(ctmethod.getModifiers()) + string0(0, 1573001177164903885L)
                    + ctmethod.getReturnType().getName() + string1(1, 0x15d46c3c8c2f75e9L ^ 0x24L)
                    + ctmethod.getName() + Descriptor.toString(ctmethod.getSignature())
                    + string2(2, 0x15d46c3c8c2f75e9L ^ 0x24L);
        } catch (NotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Prints out a method with the stack frame at each instruction.
     *
     * @param method
     *            the method to print
     */
    public void print(CtMethod method) {
        // The header is printed before the code check, so abstract and native methods still get
        // their header line.
        stream.println(string3(3 & ~0, 1573001177164903885L) + getMethodString(method));
        MethodInfo mi = method.getMethodInfo2();
        ConstPool cp = mi.getConstPool();
        CodeAttribute code = mi.getCodeAttribute();
        // Methods without a Code attribute, such as abstract or native ones, stop after the
        // header.
        if (code == null)
            return;

        Frame[] frames;
        try {
            // The analyzer returns one Frame per bytecode offset, so frames[pos] below lines up
            // with the iterator positions.
            frames = new Analyzer().analyze(method.getDeclaringClass(), mi);
        } catch (BadBytecode e) {
            throw new RuntimeException(e);
        }

        // Number of digits in the code length, e.g. a length of 120 gives 3, so each frame line is
        // indented 6 spaces, three more than the widest offset.
        int spacing = String.valueOf(code.getCodeLength()).length();
        for (CodeIterator it = code.iterator(); it.hasNext();) {
            int pos;
            try {
                // next() returns the offset of the current instruction and advances past it; it
                // throws on malformed code, which is wrapped unchecked.
                pos = it.next();
            } catch (BadBytecode e) {
                throw new RuntimeException(e);
            }
            stream.println(pos + string4(4, 1573001177164903885L)
                    + InstructionPrinter.instructionString(it, pos, cp));
            addSpacing(spacing + 3);
            // A null frame marks an offset the analyzer never reached, and a single fixed line is
            // printed in place of the stack and locals.
            Frame frame = frames[pos];
            if (frame == null)
                stream.println(string5(5, 0x15d46c3c8c2f75e9L ^ 0x24L));
            else {
                printStack(frame);
                // The locals line uses the same indent as the stack line, so both sit under the
                // instruction.
                addSpacing(spacing + 3);
                printLocals(frame);
            }
        }
    }

    private void printStack(Frame frame) {
        stream.print(string6(6, 0x15d46c3c8c2f75e9L ^ 0x24L));
        // Slots 0 through top inclusive are printed; when top is negative, only the opening and
        // closing text appear.
        int top = frame.getTopIndex();
        for (int i = 0; i <= top; i++) {
            if (i > 0)
                stream.print(string7(7, 0x15d46c3c8c2f75e9L ^ 0x24L));
            Type type = frame.getStack(i);
            stream.print(type);
        }
        stream.println(string8(8 & ~0, 1573001177164903885L));
    }

    private void printLocals(Frame frame) {
        stream.print(string9(9, 0x15d46c3c8c2f75e9L ^ 0x24L));
        // One entry is printed per local slot; a null local type is shown with placeholder text
        // instead of a type name.
        int length = frame.localsLength();
        for (int i = 0; i < length; i++) {
            if (i > 0)
                stream.print(string10(10, 1573001177164903885L));
            Type type = frame.getLocal(i);
            stream.print(type == null ? string11(11, 1573001177164903885L)
                    : type.toString());
        }
        stream.println(string12(12, 1573001177164903885L));
    }

    private void addSpacing(int num) {
        // Post-decrement prints exactly num spaces; zero or a negative count prints nothing.
        while (num-- > 0)
            stream.print(' ');
    }

    /**
     * Bootstrap target for Linkage.site: it wraps decryptString, adapted by asType to the
     * requested site type, in a MutableCallSite. The name argument only appears in the failure
     * message.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
          return new MutableCallSite(lookup.findStatic(FramePrinter.class, "decryptString",
                MethodType.fromMethodDescriptorString("(IJ)Ljava/lang/String;", FramePrinter.class.getClassLoader())).asType(type));
        } catch(Exception e) {
          throw new RuntimeException(
              "javassist/bytecode/analysis/FramePrinter" + ":" + name + ":" + type.toString(), e);
        }
      }
    
      /**
       * The key is XORed with 0x24 and a fixed constant to form the DES key. The first call for an
       * index decrypts and caches the entry; later calls return the cached text without using the
       * key again.
       */
      private static String decryptString(int index, long key) {
          try {
            long keyValue = key ^ 0x24L ^ 0x51a8f29d5b971f97L;
            if (decryptedCache[index] == null) {
              Cipher cipher;
              SecretKeyFactory factory;
              try {
                cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                factory = SecretKeyFactory.getInstance("DES");
              } catch(Exception e) {
                throw new RuntimeException("javassist/bytecode/analysis/FramePrinter");
              }
    
              // key bytes are the value's bytes, most significant first
              byte[] keyBytes = new byte[8];
              keyBytes[0] = (byte)(keyValue >>> 56);
    
              for(int i = 1; i < 8; ++i) {
                // Shifting left by i*8 and then unsigned right by 56 isolates byte i; e.g. with
                // keyValue 0x0102030405060708 and i=1 the result is 0x02.
                keyBytes[i] = (byte)(keyValue << i * 8 >>> 56);
              }
    
              // An all-zero IV is used, so each Base64 entry must
              // have been encrypted with the same key and IV.
              cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
              // The decrypted bytes become a String using the platform default charset.
              decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])));
            }
    
            return decryptedCache[index];
          } catch(Throwable thrown) {
            // Any failure, checked or not, propagates as-is through rethrow without wrapping.
            throw rethrow(thrown);
          }
        }
      
      /**
       * Sets seed and derives a DES key from it in the same way decryptString does. The loop runs
       * with count 1, so only case 0 executes, and it assigns all 13 entries.
       */
      private static void initEncryptedStrings() {
		  try {
			seed = 1573001177164903913L;
			long num = seed ^ 0x51a8f29d5b971f97L;
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
			byte[] key = new byte[8];
			key[0] = (byte)(num >>> 56);
			for (int j = 1; j < 8; j++) {
			  key[j] = (byte)(num << j * 8 >>> 56);
			}
			// Same transformation, all-zero IV, and key-byte layout that decryptString uses.
			cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
			int count = 1;
		for (int i = 0; i < count; i++) {
			  switch (i) {
				  case 0:
					  // Several entries repeat the same ciphertext, e.g. 0 and 1, and 8 and 12.
					  encryptedStrings[0] = "MMK393ypljs=";
					  encryptedStrings[1] = "MMK393ypljs=";
					  encryptedStrings[2] = "WBllUHHXZfw=";
					  encryptedStrings[3] = "FQ5vMwky2VU=";
					  encryptedStrings[4] = "GoN3cvoLwHk=";
					  encryptedStrings[5] = "/sM1DhO/8k0Cfyj06FhPkQ==";
					  encryptedStrings[6] = "Ovl7g6xw2uM=";
					  encryptedStrings[7] = "8eg0qoG4DZo=";
					  encryptedStrings[8] = "Rahs+3LF98I=";
					  encryptedStrings[9] = "N7yonXfUdPEdkW/DmEUqyA==";
					  encryptedStrings[10] = "8eg0qoG4DZo=";
					  encryptedStrings[11] = "gPam4/CNm6A=";
					  encryptedStrings[12] = "Rahs+3LF98I=";
					  break;
				  case 1:
					  encryptedStrings[0] = "beAzx8qMMz0=";
					  encryptedStrings[1] = "xIyNa/XW5cM=";
					  encryptedStrings[2] = "TqHqT3olPhM=";
					  encryptedStrings[3] = "fKqxlAFsk64=";
					  encryptedStrings[4] = "2sleKe07Ek0=";
					  encryptedStrings[5] = "/sM1DhO/8k0fS8cXYzsREyOsGtWxWFVV";
					  encryptedStrings[6] = "7mp8PwliJHoCO+Lo33X9Gg==";
					  encryptedStrings[7] = "rRivRnfVvfY=";
					  encryptedStrings[8] = "vc4FIhNMDC4=";
					  encryptedStrings[9] = "N7yonXfUdPFx1RPGjGJxsw==";
					  encryptedStrings[10] = "+O0HDv91E+o=";
					  encryptedStrings[11] = "wjUXh+vabsFH8YYys1DiUw==";
					  encryptedStrings[12] = "2eZof53y8f0=";
					  break;
				  case 2:
					  encryptedStrings[0] = "hO2uKn1FOX7ko30ACpKUY+miOZUFBcs7";
					  break;
				  case 4:
					  encryptedStrings[0] = "deKWAZVKxUoRd0gTxQcGfw==";
					  break;
				  default:
					  break;
			  }
		  }
		} catch (Throwable thrown) {
		  // Failures in class initialization propagate unchanged through rethrow.
		  throw rethrow(thrown);
		}
	  }

		/**
		 * Because of erasure, the cast to T is unchecked at run time, so any Throwable is thrown
		 * unchanged. The RuntimeException return type lets callers write throw rethrow(x) to
		 * satisfy flow analysis.
		 */
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		  throw (T) thrown;
	  }

/**
 * Linkage cell 0 holds this helper's call site. On first use it links through bootstrap; a
 * LinkageError is stored instead, so every later call rethrows that same error.
 */
private static String string0(int index, long key) {
    FramePrinter.Linkage linked = FramePrinter.Linkage.cells.get(0);
    if(linked == null) {
      try {
        linked = FramePrinter.Linkage.keep(0, FramePrinter.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-2011859692", stringSiteType()), null);
      } catch(LinkageError error) {
        linked = FramePrinter.Linkage.keep(0, null, error);
      }
    }

    try {
      // invokeExact needs the call shape (int, long)String exactly, which the String cast and the
      // primitive arguments provide, matching stringSiteType.
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
    } catch(Throwable thrown) {
      throw FramePrinter.Linkage.pass(thrown);
    }
  }

  /**
   * Cell 1 caches the handle to bootstrap, which all the stringN helpers share.
   */
  private static MethodHandle bootstrapHandle() {
    FramePrinter.Linkage linked = FramePrinter.Linkage.cells.get(1);
    if(linked == null) {
      try {
        linked = FramePrinter.Linkage.keep(1, MethodHandles.lookup().findStatic(FramePrinter.class, "bootstrap", bootstrapType()), null);
      } catch(ReflectiveOperationException error) {
        // Reflective lookup failures are turned into a LinkageError by failure, so they can be
        // cached and replayed like link errors.
        linked = FramePrinter.Linkage.keep(1, null, FramePrinter.Linkage.failure(error));
      } catch(LinkageError error) {
        linked = FramePrinter.Linkage.keep(1, null, error);
      }
    }

    return (MethodHandle)linked.get();
  }

  /**
   * Matches bootstrap's parameters (Lookup, String, MethodType) and its Object return type, so
   * findStatic resolves it.
   */
  private static MethodType bootstrapType() {
    Class[] parameters = new Class[3];
    parameters[0] = MethodHandles.Lookup.class;
    parameters[1] = String.class;
    parameters[2] = MethodType.class;
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Type (int, long)String; Linkage.site checks the call site's target against it.
   */
  private static MethodType stringSiteType() {
    Class[] parameters = new Class[2];
    parameters[0] = Integer.TYPE;
    parameters[1] = Long.TYPE;
    return MethodType.methodType(String.class, parameters);
  }

private static String string1(int index, long key) {
    // Each stringN for N of 1 or more uses cell N+1, because cell 1 is taken by the bootstrap
    // handle.
    FramePrinter.Linkage linked = FramePrinter.Linkage.cells.get(2);
    if(linked == null) {
      try {
        linked = FramePrinter.Linkage.keep(2, FramePrinter.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-871541417", stringSiteType()), null);
      } catch(LinkageError error) {
        linked = FramePrinter.Linkage.keep(2, null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
    } catch(Throwable thrown) {
      throw FramePrinter.Linkage.pass(thrown);
    }
  }

private static String string2(int index, long key) {
    FramePrinter.Linkage linked = FramePrinter.Linkage.cells.get(3);
    if(linked == null) {
      try {
        linked = FramePrinter.Linkage.keep(3, FramePrinter.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1162156408", stringSiteType()), null);
      } catch(LinkageError error) {
        linked = FramePrinter.Linkage.keep(3, null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
    } catch(Throwable thrown) {
      throw FramePrinter.Linkage.pass(thrown);
    }
  }

private static String string3(int index, long key) {
    FramePrinter.Linkage linked = FramePrinter.Linkage.cells.get(4);
    if(linked == null) {
      try {
        // The quoted numeric name passed to site reaches bootstrap only as part of its error
        // message.
        linked = FramePrinter.Linkage.keep(4, FramePrinter.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1663481257", stringSiteType()), null);
      } catch(LinkageError error) {
        linked = FramePrinter.Linkage.keep(4, null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
    } catch(Throwable thrown) {
      throw FramePrinter.Linkage.pass(thrown);
    }
  }

private static String string4(int index, long key) {
    FramePrinter.Linkage linked = FramePrinter.Linkage.cells.get(5);
    if(linked == null) {
      try {
        linked = FramePrinter.Linkage.keep(5, FramePrinter.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "901100349", stringSiteType()), null);
      } catch(LinkageError error) {
        linked = FramePrinter.Linkage.keep(5, null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
    } catch(Throwable thrown) {
      throw FramePrinter.Linkage.pass(thrown);
    }
  }

private static String string5(int index, long key) {
    FramePrinter.Linkage linked = FramePrinter.Linkage.cells.get(6);
    if(linked == null) {
      try {
        linked = FramePrinter.Linkage.keep(6, FramePrinter.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1013023805", stringSiteType()), null);
      } catch(LinkageError error) {
        linked = FramePrinter.Linkage.keep(6, null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
    } catch(Throwable thrown) {
      throw FramePrinter.Linkage.pass(thrown);
    }
  }

private static String string6(int index, long key) {
    FramePrinter.Linkage linked = FramePrinter.Linkage.cells.get(7);
    if(linked == null) {
      try {
        linked = FramePrinter.Linkage.keep(7, FramePrinter.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1678804570", stringSiteType()), null);
      } catch(LinkageError error) {
        linked = FramePrinter.Linkage.keep(7, null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
    } catch(Throwable thrown) {
      throw FramePrinter.Linkage.pass(thrown);
    }
  }

  private static String string7(int index, long key) {
    // Same lazy link-then-invoke pattern as string0, using cell 8.
    FramePrinter.Linkage linked = FramePrinter.Linkage.cells.get(8);
    if(linked == null) {
      try {
        linked = FramePrinter.Linkage.keep(8, FramePrinter.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "343563582", stringSiteType()), null);
      } catch(LinkageError error) {
        linked = FramePrinter.Linkage.keep(8, null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
    } catch(Throwable thrown) {
      throw FramePrinter.Linkage.pass(thrown);
    }
  }

private static String string8(int index, long key) {
    FramePrinter.Linkage linked = FramePrinter.Linkage.cells.get(9);
    if(linked == null) {
      try {
        linked = FramePrinter.Linkage.keep(9, FramePrinter.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1591242711", stringSiteType()), null);
      } catch(LinkageError error) {
        linked = FramePrinter.Linkage.keep(9, null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
    } catch(Throwable thrown) {
      throw FramePrinter.Linkage.pass(thrown);
    }
  }

  private static String string9(int index, long key) {
    FramePrinter.Linkage linked = FramePrinter.Linkage.cells.get(10);
    if(linked == null) {
      try {
        linked = FramePrinter.Linkage.keep(10, FramePrinter.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1174934746", stringSiteType()), null);
      } catch(LinkageError error) {
        linked = FramePrinter.Linkage.keep(10, null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
    } catch(Throwable thrown) {
      throw FramePrinter.Linkage.pass(thrown);
    }
  }

  private static String string10(int index, long key) {
    // Cell 11; a failed link stored here makes every later string10 call throw the same
    // LinkageError.
    FramePrinter.Linkage linked = FramePrinter.Linkage.cells.get(11);
    if(linked == null) {
      try {
        linked = FramePrinter.Linkage.keep(11, FramePrinter.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-1234185048", stringSiteType()), null);
      } catch(LinkageError error) {
        linked = FramePrinter.Linkage.keep(11, null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
    } catch(Throwable thrown) {
      throw FramePrinter.Linkage.pass(thrown);
    }
  }

  private static String string11(int index, long key) {
    FramePrinter.Linkage linked = FramePrinter.Linkage.cells.get(12);
    if(linked == null) {
      try {
        linked = FramePrinter.Linkage.keep(12, FramePrinter.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "-393874250", stringSiteType()), null);
      } catch(LinkageError error) {
        linked = FramePrinter.Linkage.keep(12, null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
    } catch(Throwable thrown) {
      throw FramePrinter.Linkage.pass(thrown);
    }
  }

private static String string12(int index, long key) {
    // Cell 13, the last of the 14 slots in Linkage.cells.
    FramePrinter.Linkage linked = FramePrinter.Linkage.cells.get(13);
    if(linked == null) {
      try {
        linked = FramePrinter.Linkage.keep(13, FramePrinter.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "1353673790", stringSiteType()), null);
      } catch(LinkageError error) {
        linked = FramePrinter.Linkage.keep(13, null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
    } catch(Throwable thrown) {
      throw FramePrinter.Linkage.pass(thrown);
    }
  }

/**
 * Immutable record of one linking result, holding either a value or the LinkageError that replaced
 * it. Cells 0 and 2 to 13 serve string0 to string12, and cell 1 serves the bootstrap handle.
 */
private static final class Linkage {
    static final AtomicReferenceArray<FramePrinter.Linkage> cells = new AtomicReferenceArray<>(14);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static FramePrinter.Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet lets only the first result stored in a cell survive; a thread that loses a
      // race reads and returns the winner's record.
      cells.compareAndSet(cell, null, new FramePrinter.Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if(this.error != null) {
        // A stored failure is thrown again on each access rather than relinking.
        throw this.error;
      } else {
        return this.value;
      }
    }

    /**
     * Calls the bootstrap with (lookup, name, type). It accepts the result only if it is a
     * CallSite whose target type equals arguments[2]; Errors pass through, and other throwables
     * become BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if(!(made instanceof CallSite)) {
          throw new ClassCastException();
        } else if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        } else {
          return made;
        }
      } catch(Error error) {
        throw error;
      } catch(Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // Only handles whose first of at least two parameters is Lookup are invoked; any other
        // handle is rejected with BootstrapMethodError.
        if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
          Object made = bootstrap.invokeWithArguments(arguments);
          // The identity handle for the class in arguments[2] adapts the bootstrap result to that
          // type.
          return MethodHandles.identity((Class)arguments[2]).invoke(made);
        } else {
          throw new BootstrapMethodError();
        }
      } catch(Error error) {
        throw error;
      } catch(Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Maps a reflective exception to a LinkageError. A LinkageError cause is returned directly;
     * otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to
     * their Error counterparts, and anything else becomes IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if(thrown.getCause() instanceof LinkageError) {
        return (LinkageError)thrown.getCause();
      } else {
        LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
        if(thrown instanceof IllegalAccessException) {
          error = new IllegalAccessError(thrown.getMessage());
        }

        if(thrown instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(thrown.getMessage());
        }

        if(thrown instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(thrown.getMessage());
        }

        // The cause is the original cause when present, otherwise the reflective exception itself.
        error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
        return error;
      }
    }

    /**
     * Same unchecked rethrow as the outer rethrow, used by the stringN helpers to let invokeExact
     * failures escape unchanged.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

}
