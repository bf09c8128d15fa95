/*
 * Tests InstructionPrinter and FramePrinter on PrinterSample's pick and on a method built by hand
 * that has unreachable code. The helpers instructions and frames are public and static so that
 * Library.call can run them again under its own loader. Each test then requires both runs to print
 * the same text, besides looking for expected fragments.
 */
package javassist.bytecode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.Library;
import javassist.bytecode.analysis.FramePrinter;
import org.junit.jupiter.api.Test;

class PrintersTest {

    private static ClassPool pool() {
        // The pool has no parent, so classes are looked up only through the appended path to
        // PrinterSample's class file.
        ClassPool pool = new ClassPool(null);
        pool.appendClassPath(new ClassClassPath(PrinterSample.class));
        return pool;
    }

    public static String instructions() throws Throwable {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CtClass sample = pool().get(PrinterSample.class.getName());
        InstructionPrinter.print(sample.getDeclaredMethod("pick"), new PrintStream(bytes, true));
        return bytes.toString();
    }

    /** The sample's frames, and those of a method whose last two instructions nothing reaches. */
    public static String frames() throws Throwable {
        ClassPool pool = pool();
        CtClass dead = pool.makeClass("javassist.bytecode.DeadSample");
        ConstPool cp = dead.getClassFile().getConstPool();
        // A maximum stack of 1 and no locals is enough: each iconst pushes a single int, and the
        // method takes no arguments.
        Bytecode code = new Bytecode(cp, 1, 0);
        code.addIconst(1);
        code.addOpcode(Opcode.IRETURN);
        // Nothing jumps past the first IRETURN, so this iconst and the IRETURN after it are never
        // reached; the test expects FramePrinter to mark them DEAD.
        code.addIconst(2);
        code.addOpcode(Opcode.IRETURN);
        MethodInfo method = new MethodInfo(cp, "dead", "()I");
        method.setAccessFlags(AccessFlag.PUBLIC | AccessFlag.STATIC);
        method.setCodeAttribute(code.toCodeAttribute());
        dead.getClassFile().addMethod(method);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(bytes, true);
        FramePrinter.print(pool.get(PrinterSample.class.getName()), out);
        FramePrinter.print(dead, out);
        return bytes.toString();
    }

    @Test
    void instructionPrinterPrintsEachInstructionWithItsOperands() throws Throwable {
        String printed = instructions();
        // The test expects the dense cases 1 to 3 to give a tableswitch and the sparse cases 10,
        // 1000 and 100000 a lookupswitch; the numbers are pick's constants as the printer writes
        // them, such as 6.5E12 for the double.
        for (String part : new String[] {"tableswitch", "lookupswitch", "100000", "1.25",
                "9876543210", "6.5E12", "picked ", "java.lang.String.concat", "total"}) {
            assertTrue(printed.contains(part), part);
        }
        assertEquals(Library.call(PrintersTest.class, "instructions"), printed);
    }

    @Test
    void bytePushPrintsANegativeConstantSigned() throws Throwable {
        ConstPool cp = new ConstPool("javassist.bytecode.PushSample");
        Bytecode code = new Bytecode(cp);
        // -100 fits in a signed byte, so addIconst emits bipush; the printer must show the operand
        // as -100, not as its unsigned byte value 156.
        code.addIconst(-100);
        assertEquals("bipush -100",
                InstructionPrinter.instructionString(code.toCodeAttribute().iterator(), 0, cp));
    }

    @Test
    void framePrinterPrintsStackAndLocalsAndMarksDeadCode() throws Throwable {
        String printed = frames();
        assertTrue(printed.contains("pick"), printed);
        assertTrue(printed.contains("DEAD"), printed);
        assertEquals(Library.call(PrintersTest.class, "frames"), printed);
    }
}
