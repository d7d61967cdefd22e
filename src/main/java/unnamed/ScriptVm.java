package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stack-based virtual machine that executes game scripts. Handles the
 * main fetch-decode-execute loop, coroutine suspension, state
 * preservation, and a pool of general-purpose variable slots.
 */
public final class ScriptVm {

    private static byte[][] scripts;
    private static Vector suspended;
    private static Hashtable suspendedData;
    private static int[] variables;
    private static int variableCount;
    /**
     * Frame layout: [0] script index, [1] pc, [2] opcode, [3-6] operands A-D, [7] stackTop. The
     * operand stack starts at index 8, so a stackTop of 7 means empty. A 16-int frame leaves room
     * for 8 stack values.
     */
    private static int[] frame;
    private static byte[] code;
    private static Object scriptData;
    private static int currentScript;
    private static int pc;
    private static int opcode;
    private static int operandA;
    private static int operandB;
    private static int operandC;
    private static int operandD;
    private static int stackTop;

    static {
        scripts = null;
        suspended = null;
        suspendedData = null;
        variables = null;
        variableCount = 0;
        currentScript = -1;
    }

    /**
     * Loads compiled script bytecodes from a data stream.
     */
    public static final void loadScripts(DataInputStream stream)
            throws IOException {
        short count;
        // The script count and each script size are read as signed shorts.
        scripts = new byte[(count = stream.readShort())][];
        for (int i = 0; i < count; i++) {
            short size = stream.readShort();
            scripts[i] = new byte[size];
            stream.readFully(scripts[i], 0, size);
        }
    }

    /**
     * Reads the next signed byte from the current bytecode stream,
     * advancing the program counter.
     */
    public static byte readByte() {
        return code[pc++];
    }

    /**
     * Reads the next unsigned byte from the bytecode stream.
     */
    public static int readUnsignedByte() {
        return code[pc++] & 255;
    }

    /**
     * Reads the next unsigned 16-bit big-endian value from the
     * bytecode stream.
     */
    public static int readUnsignedShort() {
        // For example, bytes 0x12 0x34 give 0x1234, which is 4660.
        return ((code[pc++] & 255) << 8) | (code[pc++] & 255);
    }

    /**
     * Reads the next 24-bit big-endian unsigned value from the
     * bytecode stream. Treats 0xFFFFFF as -1.
     */
    public static int readInt24() {
        int value;
        // 0xFFFFFF is reserved for -1, so other results are in the range 0 to 16777214.
        if ((value = ((code[pc++] & 255) << 16) | ((code[pc++] & 255) << 8) | (code[pc++] & 255)) == 0xFFFFFF)
            value = -1;
        return value;
    }

    /**
     * Returns the game entity associated with this script frame.
     */
    public static Object getScriptData() {
        // restoreState clears scriptData, so it is looked up lazily here. The lookup key is the
        // frame array itself, and arrays hash and compare by identity.
        if (scriptData == null)
            scriptData = suspendedData.get(frame);
        return scriptData;
    }

    /**
     * Sets the program counter to a new bytecode position, enabling
     * jumps and branches within the script.
     */
    public static void setPc(int value) {
        pc = value;
    }

    /**
     * Sets the decoded operand slots for the current instruction.
     * Handlers read these (A-D) to perform work.
     */
    public static void setOperands(int valueA, int valueB, int valueC, int valueD) {
        operandA = valueA;
        operandB = valueB;
        operandC = valueC;
        operandD = valueD;
    }

    /**
     * Pushes a value onto the operand stack.
     */
    public static void push(int value) {
        frame[++stackTop] = value;
    }

    /**
     * Pops a value from the operand stack and returns it.
     */
    public static int pop() {
        return frame[stackTop--];
    }

    /**
     * Performs an arithmetic operation on the top two stack operands
     * based on the opcode. Opcode 6 takes a single operand.
     */
    public static void arithmetic(int opcode) {
        // Opcode 6 (square root) is unary and pops only one value.
        int operandB = opcode == 6 ? 0 : ScriptVm.pop();
        int a = ScriptVm.pop();
        int result = 0;
        switch (opcode) {
            case 1:
                result = a + operandB;
                break;
            case 2:
                result = a - operandB;
                break;
            case 3:
                result = a * operandB;
                break;
            case 4:
                // Integer division truncates toward zero. A divisor of 0 throws
                // ArithmeticException.
                result = a / operandB;
                break;
            case 5:
                result = a % operandB;
                break;
            case 6:
                result = RecordUtil.isqrt(a);
                break;
            case 7:
                result = RecordUtil.powerOfTwo(a, operandB);
                break;
        }
        push(result);
    }

    /**
     * Evaluates a comparison between the top two stack operands based
     * on the opcode. Pushes 1 for true, 0 for false.
     */
    public static void compare(int opcode) {
        int operandB = ScriptVm.pop();
        int a = ScriptVm.pop();
        int result = 0;
        switch (opcode) {
            case 1:
                result = a == operandB ? 1 : 0;
                break;
            case 2:
                result = a != operandB ? 1 : 0;
                break;
            case 3:
                result = a < operandB ? 1 : 0;
                break;
            case 4:
                result = a <= operandB ? 1 : 0;
                break;
            case 5:
                result = a > operandB ? 1 : 0;
                break;
            case 6:
                result = a >= operandB ? 1 : 0;
                break;
            case 7:
                // This tests bit operandB of a. Java masks the shift count to 5 bits, so 33 tests
                // bit 1.
                result = ((a & 1 << operandB) != 0) ? 1 : 0;
                break;
        }
        push(result != 0 ? 1 : 0);
    }

    /**
     * Discards all variable slots.
     */
    public static void clearVariables() {
        variables = null;
    }

    /**
     * Reads a script variable by index. Returns 0 for uninitialised
     * slots.
     */
    public static int getVariable(int index) {
        // Reading past the end returns 0 without growing the array.
        return variables != null && variables.length > index ? variables[index] : 0;
    }

    /**
     * Stores a value into a script variable slot, growing the pool if
     * needed.
     */
    public static void setVariable(int index, int value) {
        if (variables == null) {
            // The pool grows to exactly index + 1. For example, setVariable(40, v) on a length-10
            // pool gives length 41.
            variables = new int[index + 1];
        } else if (variables.length <= index) {
            int[] grown = new int[index + 1];
            System.arraycopy(variables, 0, grown, 0, variables.length);
            variables = grown;
        }
        variables[index] = value;
    }

    /**
     * Tests whether a single-bit flag is set in the variable at the
     * given index.
     */
    public static boolean isFlagSet(int index) {
        // Flag 70 lives in word 2, bit 6.
        int wordIndex = index / 32;
        int bitIndex = index % 32;
        if ((getVariable(wordIndex) & (1 << bitIndex)) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Sets or clears a single-bit flag in the variable at the given
     * index.
     */
    public static void setFlag(int index, boolean value) {
        int wordIndex = index / 32;
        int bitMask = 1 << (index % 32);
        int current = getVariable(wordIndex);
        int updated;
        if (value) {
            updated = current | bitMask;
        } else {
            updated = current & (~bitMask);
        }
        setVariable(wordIndex, updated);
    }

    /**
     * Writes all variable slots to a stream for state saving.
     */
    public static void writeVariables(DataOutputStream stream)
            throws IOException {
        // Only the low 8 bits of the length are written, and loadVariables reads them back
        // unsigned. The round trip therefore holds for at most 255 slots.
        stream.writeByte(variables.length);
        for (int i = 0; i < variables.length; i++) {
            stream.writeInt(variables[i]);
        }
    }

    /**
     * Restores variable slots from a stream on state loading.
     */
    public static void loadVariables(DataInputStream stream)
            throws IOException {
        variables = new int[stream.readUnsignedByte()];
        for (int i = 0; i < variables.length; i++) {
            variables[i] = stream.readInt();
        }
    }

    /**
     * Executes a script from the start with the given game data
     * context.
     */
    public static int runScript(int scriptIndex, Object data) {
        return runScript(scriptIndex, data, false);
    }

    /**
     * Executes a script with optional resume-from-suspension
     * behaviour. If not resuming and no script is currently
     * executing, starts fresh. Otherwise, pushes a new frame onto the
     * suspended coroutine list. Returns the computed result if the
     * script ran to completion.
     */
    public static int runScript(int scriptIndex, Object data,
                                boolean resume) {
        // A script starts at once only when none is executing; currentScript is reset to -1 at the
        // end of step. A nested call or a resume is queued instead and runs on the next
        // resumeSuspended.
        if (!resume && currentScript == -1) {
            currentScript = scriptIndex;
            code = scripts[scriptIndex];
            pc = 0;
            opcode = 0;
            // A stackTop of 7 means the operand stack is empty.
            stackTop = 7;
            scriptData = data;
            if (frame == null) {
                frame = new int[16];
            }
            // Any result other than 4 leaves the frame saved by step. That frame is kept with its
            // data, and the frame field is nulled so the next run allocates a new array rather
            // than overwrite the saved one.
            if (step() != 4) {
                if (suspended == null) {
                    suspended = new Vector();
                    suspendedData = new Hashtable();
                }
                suspended.addElement(frame);
                suspendedData.put(frame, scriptData);
                frame = null;
            } else if (stackTop - 8 > -1) {
                return pop();
            }
        } else {
            int[] newFrame = new int[16];
            newFrame[0] = scriptIndex;
            newFrame[1] = 0;
            newFrame[2] = 0;
            // A queued frame starts at pc 0 with opcode 0, so step fetches a fresh instruction,
            // and with an empty stack.
            newFrame[7] = 7;
            if (suspended == null) {
                suspended = new Vector();
                suspendedData = new Hashtable();
            }
            suspended.addElement(newFrame);
            suspendedData.put(newFrame, data);
        }
        return 0;
    }

    /**
     * Resumes all waiting coroutine frames from the end of the list.
     * Each frame continues executing from its persisted program
     * counter.
     */
    public static void resumeSuspended() {
        if (suspended != null) {
            int size = suspended.size();
            // Walking from the end keeps removeElementAt from shifting frames not yet visited.
            // Frames appended during the loop wait for the next call.
            while (--size >= 0) {
                restoreState((int[]) suspended.elementAt(size));
                if (step() != 4) {
                    // The frame field is dropped so the suspended array is not reused by a later
                    // fresh run.
                    frame = null;
                } else {
                    suspended.removeElementAt(size);
                    suspendedData.remove(frame);
                }
            }
        }
    }

    /**
     * Restores the VM state from a frame array, switching to the
     * script and program counter position recorded in the frame.
     */
    public static void restoreState(int[] state) {
        frame = state;
        opcode = frame[2];
        operandA = frame[3];
        operandB = frame[4];
        operandC = frame[5];
        operandD = frame[6];
        stackTop = frame[7];
        pc = frame[1];
        currentScript = frame[0];
        code = scripts[currentScript];
        scriptData = null;
    }

    /**
     * Saves the current VM execution state to the frame array.
     */
    public static int[] saveState() {
        frame[0] = currentScript;
        frame[1] = pc;
        frame[2] = opcode;
        frame[3] = operandA;
        frame[4] = operandB;
        frame[5] = operandC;
        frame[6] = operandD;
        frame[7] = stackTop;
        return frame;
    }

    /**
     * Discards all suspended coroutine frames.
     */
    public static void clearSuspended() {
        if (suspended != null) {
            suspended.removeAllElements();
        }
    }

    /**
     * Main bytecode interpreter loop. Fetches instructions from the
     * current script bytecode, decodes operands by type and dispatches
     * them while the dispatcher returns 1. Returns 4 when the script has
     * run to its end; any other result leaves the frame saved so the
     * script can be resumed.
     */
    private static int step() {
        int result = 0;
        do {
            // A nonzero opcode means a resumed frame stopped mid-instruction. Decoding is skipped
            // and the saved operands are dispatched again.
            if (opcode == 0) {
                if (pc >= code.length) {
                    result = 4;
                    break;
                }
                int op;
                opcode = op = readUnsignedByte();
                int a = 0;
                int b = 0;
                int c = 0;
                switch (op) {
                    case 4:
                        a = readByte();
                        break;
                    case 5:
                        // The short cast sign-extends, so 0xFFFF becomes -1.
                        a = (short) readUnsignedShort();
                        break;
                    case 6:
                    case 83:
                        a = readInt24();
                        break;
                    case 7:
                        // This reads a signed 32-bit big-endian value.
                        a = (code[pc++] & 255) << 24 | (code[pc++] & 255) << 16 | (code[pc++] & 255) << 8 | (code[pc++] & 255);
                        break;
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 15:
                    case 17:
                    case 18:
                    case 33:
                    case 95:
                    case 113:
                    case 114:
                    case 115:
                    case 116:
                        a = readUnsignedByte();
                        break;
                    case 19:
                    case 122:
                        a = readUnsignedByte();
                        b = readByte();
                        break;
                    case 23:
                    case 24:
                    case 25:
                        a = readUnsignedShort();
                        break;
                    case 81:
                    case 82:
                        a = readInt24();
                        b = readInt24();
                        break;
                    case 84:
                        // Offsets are in units of 12. The actor's pendingSprite packs x in the
                        // high 16 bits and y in the low 16. For example, an x byte of 2 with an x
                        // field of 3 gives 24 + 36 = 60.
                        a = readByte() * 12;
                        b = readByte() * 12;
                        c = readUnsignedByte();
                        if (getScriptData() instanceof GameActor) {
                            GameActor actor = (GameActor) getScriptData();
                            a += (actor.pendingSprite >> 16 & 65535) * 12;
                            b += (actor.pendingSprite & 65535) * 12;
                        }
                        break;
                    case 85:
                        a = readByte() * 12 + LevelLoader.cameraX;
                        b = readByte() * 12 + LevelLoader.cameraY;
                        c = readUnsignedByte();
                        break;
                    case 97:
                        a = readUnsignedByte();
                        break;
                    case 98:
                        a = readUnsignedByte();
                        break;
                    case 120:
                        a = readUnsignedByte();
                        b = readByte();
                        c = readByte();
                        break;
                    case 121:
                        a = readUnsignedByte();
                        break;
                    case 123:
                        a = readByte();
                        b = (short) readUnsignedShort();
                        break;
                    case 145:
                        a = readByte();
                        b = readByte();
                        break;
                }
                setOperands(a, b, c, 0);
            }
            // A result of 1 continues with the next instruction. Any other result stops the loop,
            // and 4 means the script ended.
            if ((result = OpcodeDispatcher.dispatch(opcode, operandA, operandB, operandC, operandD)) != 1)
                break;
            opcode = 0;
        } while (true);
        // A result of 2 completes the current instruction, so the next resume fetches a new one.
        // Other non-4 results keep the opcode, and the same instruction is dispatched again.
        if (result == 2) {
            opcode = 0;
        }
        // The same fields as saveState are stored, so resumeSuspended can continue from here.
        if (result != 4) {
            frame[0] = currentScript;
            frame[1] = pc;
            frame[2] = opcode;
            frame[3] = operandA;
            frame[4] = operandB;
            frame[5] = operandC;
            frame[6] = operandD;
            frame[7] = stackTop;
        }
        // Resetting to -1 lets the next runScript call start a script immediately.
        currentScript = -1;
        return result;
    }
}
