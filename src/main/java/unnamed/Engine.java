/*
 * Runs a register-based byte code program. execute fetches one opcode at a time from the current
 * segment, keeping pc on the last byte consumed, and each case reads its own operand bytes. The
 * loader opcodes have to run before the instructions that depend on them: op 1 (tag tables) before
 * op 5 and op 90, op 5 before calls and object creation, op 8 before array work, and op 100 before
 * op 103. Calls go through pushFrame, which saves the caller in callStack. RETURN and RETURN_VALUE
 * pop that frame, and a saved pc below 0 makes execute return, which is how dispatchEvent runs
 * each handler to completion. Field, array and global stores lower the level kept on heap cells,
 * and native objects and globals are reached through Vm's statics, with operand decoding moved to
 * Vm.ip and back.
 */
package unnamed;

import java.util.Calendar;

/**
 * Register-based interpreter over byte code segments. Each frame has an int register file and a
 * parallel tag array (typeTags). A register's tag decides how LOAD_CONST, MOVE_NARROW, the null
 * tests and the level updates treat it. Handles in registers index one of three heap pools: tag 16
 * the instance pool, tag 48 the ref pool, tag 64 the array pool. Handle 0 is treated as null by
 * the reference checks below.
 */
public final class Engine {
    /**
     * Owns the three pools, and the constructor links it back to this engine through heap.engine.
     * Every cell lookup below (instanceCells, refCells, arrayCells) goes through it, and allocate
     * gives new arrays and instances their handles.
     */
    public HandlePool heap;
    /**
     * instanceFields, arrayData and refs are the heap's data arrays, taken once in the constructor
     * and never reassigned in this class. A handle indexes them directly, so instanceFields[h][k]
     * is slot k of object h. Ref handles are usually masked to 16 bits before indexing refs.
     */
    public int[][] instanceFields;
    public Object[] arrayData;
    public Object[] refs;
    /**
     * Indexed by type index, and each entry gives kind, element subtype and dims. The
     * constructor's 128-slot array is replaced as a whole by op 8.
     */
    public TypeInfo[] typeInfos;
    /**
     * Type layouts indexed by type index, which op 5 places at each layout's own id. Entry 0 is
     * the root with id 0, where the parent walks in findHandler, isSubtype and OBJECT_CAST stop.
     * Replaced as a whole by op 5.
     */
    public MethodInfo[] methodTable;
    /**
     * Layouts decoded by op 6. These records carry no parent byte, so their parent stays 0.
     */
    private MethodInfo[] interfaceTable;
    /**
     * registers and typeTags always have the same length for a routine frame. Both are sized from
     * one tag table, taken from tagTables or from routine.typeTags.
     */
    public int[] registers;
    public byte[] typeTags;
    /**
     * Bytes of codeSegments[codeSegment]. Every change of codeSegment (pushFrame, both returns,
     * JMP_REMOTE, dispatchEvent's reset) reloads it, and all operand reads index it through pc.
     */
    public byte[] code;
    /**
     * Per-segment byte code, indexed by the segment numbers stored in routines and by
     * segmentIndex. STOP_PROC clears the slot of segmentIndex.
     */
    public byte[][] codeSegments;
    /**
     * Built by op 1, with slot 0 an empty table. Routines and the boot frame keep references to
     * these arrays, not copies, so every frame of one routine reads the same tag array.
     */
    private byte[][] tagTables;
    /**
     * Raw constant pool copied by op 100. Op 103 and decodeConstant read strings and constant
     * arrays from it by byte offset.
     */
    private byte[] constantData;
    /**
     * Index of the next free callStack slot. pushFrame saves into that slot and then increments.
     * The returns decrement first and then read the frame saved at the new index.
     */
    public int callDepth;
    /**
     * Routine that owns the running code. Its offset is the base for JMP, JMP_NON_ZERO and
     * JMP_ZERO, and its owner drives INVOKE_SUPER. It is null until op 90 or a call sets it.
     */
    private RecordData frame;
    /**
     * Index of the segment held in code. segmentIndex, by contrast, is never changed in this
     * class: it names the segment that op 90 records for the boot frame and that op 91 clears.
     */
    public int codeSegment;
    public int segmentIndex;
    /**
     * Position of the last byte consumed, not of the next one. Every read is code[++pc], so after
     * an instruction pc sits on its final operand, and each jump sets pc to its target minus 1.
     */
    public int pc;
    public int entrySlot;
    public int entryClass;
    /**
     * Reusable frame records. pushFrame overwrites the fields of the slot at callDepth instead of
     * allocating a new record.
     */
    public CallFrame[] callStack;
    /**
     * opcode, operandByte and the register fields are scratch values shared by all cases. Each
     * case writes the ones it uses before reading them, so no value is carried from one
     * instruction to the next.
     */
    private int opcode;
    private int operandByte;
    private int destReg;
    private int srcReg;
    private int regA;
    private int regB;
    private int regC;

    /**
     * Builds empty pools and 128-entry tables, which the loader opcodes replace later. Sixty-four
     * CallFrame objects are created up front, so pushFrame only fills existing slots until the
     * stack has to grow.
     */
    public Engine() {
        heap = new HandlePool(64, 64, 64);
        heap.engine = this;
        instanceFields = heap.instanceData;
        arrayData = heap.arrayData;
        refs = heap.refData;
        typeInfos = new TypeInfo[128];
        methodTable = new MethodInfo[128];
        interfaceTable = new MethodInfo[128];
        callStack = new CallFrame[64];
        for (int idx = 63; idx >= 0; idx--) {
            callStack[idx] = new CallFrame();
        }
        // Makes this engine the one that Vm's static helpers and the native-call cases, which read
        // Vm.state, act on. Constructing a second Engine redirects them to the newer one.
        Vm.state = this;
    }

    /**
     * Runs instructions from segment, starting one byte after startPc because each fetch
     * pre-increments pc, so pass the offset of the first opcode minus one. Every return path
     * yields true: STOP_PROC, RETURN popping the last frame, or a return landing on a saved pc
     * below 0. Runtime faults leave as exceptions. Each case sits in its own if (true) block so
     * its locals stay local, and every case except default ends with continue back to the fetch.
     */
    public final boolean execute(int segment, int startPc) {
        codeSegment = segment;
        pc = startPc;
        code = codeSegments[codeSegment];
        while (true) {
            // The opcode byte is sign-extended, so values 128 to 255 arrive negative, match no
            // case and fall to default.
            opcode = code[++pc];
            switch (opcode) {
              case 1:
              if (true) {
                // decode register type signatures
                pc += 2;
                // After two skipped bytes, a 16-bit count says how many signature tables follow.
                // They are numbered from 1, because slot 0 is reserved for the empty table.
                int tableCount = readShort(pc += 2);
                tagTables = new byte[tableCount + 1][];
                tagTables[0] = new byte[0];
                for (int tableIdx = 1; tableIdx <= tableCount; tableIdx++) {
                    int entryCount = code[++pc] & 0xff;
                    tagTables[tableIdx] = new byte[entryCount + 1];
                    // Index 0 of every table is register 0, the slot SEND and dispatchEvent fill
                    // with the receiver, and it is tagged 16. Encoded entries fill indices 1 to
                    // entryCount, which is why each table has entryCount + 1 slots.
                    tagTables[tableIdx][0] = 16;
                    // run-length encoded entries
                    for (int pos = 0, span; pos < entryCount; pos += span) {
                        byte value = code[++pc];
                        span = code[++pc] & 0xff;
                        // Writes indices pos + 1 through pos + span, one past the run position
                        // because of the receiver slot. For entryCount 3 encoded as the pairs
                        // (1,2) and (4,1), the table becomes 16, 1, 1, 4.
                        for (int fill = pos + span; fill > pos; fill--) {
                            tagTables[tableIdx][fill] = value;
                        }
                    }
                }
                continue;
              }
              case 2:
              if (true) {
                // SEND instruction
                byte routineIdx = code[++pc];
                int reg = code[++pc] & 0xff;
                // routineIdx is matched against handler kinds, not routine slots. findHandler
                // starts at the receiver's cell type and walks up the parents, so the most derived
                // handler of that kind wins. If no type in the chain declares one, findHandler
                // returns null and the call throws NullPointerException when it reads the tag
                // table.
                RecordData routine = findHandler(heap.instanceCells[registers[reg]].type, routineIdx);
                // The callee's register file is sized from its tag table, so registers and tags
                // match in length. Register 0 receives the receiver handle. Then one operand byte
                // per argRegisters entry names the caller register to copy, and the instruction
                // must carry exactly that many bytes for the next opcode fetch to line up.
                int[] newRegs = new int[routine.typeTags.length];
                newRegs[0] = registers[reg];
                for (int idx = 0; idx < routine.argRegisters.length; idx++) {
                    int argReg = code[++pc] & 0xff;
                    newRegs[routine.argRegisters[idx]] = registers[argReg];
                }
                pushFrame(newRegs, routine);
                continue;
              }
              case 3:
              if (true) {
                // INVOKE_SUPER instruction
                byte routineIdx = code[++pc];
                int reg = code[++pc] & 0xff;
                // Lookup starts at the parent of the type that owns the running routine
                // (frame.owner), not at the receiver's type. An override in the owning type itself
                // is skipped.
                RecordData routine = findHandler(methodTable[frame.owner & 0xff].parent, routineIdx);
                int[] newRegs = new int[routine.typeTags.length];
                newRegs[0] = registers[reg];
                for (int idx = 0; idx < routine.argRegisters.length; idx++) {
                    int argReg = code[++pc] & 0xff;
                    newRegs[routine.argRegisters[idx]] = registers[argReg];
                }
                pushFrame(newRegs, routine);
                continue;
              }
              case 4:
              if (true) {
                // INVOKE_SPECIAL instruction
                int typeIdx = code[++pc] & 0xff;
                // Operands are a type index and a routine slot, then one register byte per
                // argument.
                int methodIdx = code[++pc] & 0xff;
                // Direct call by type index and routine slot. No receiver is placed, so register 0
                // starts at 0 unless argRegisters names it.
                RecordData routine = methodTable[typeIdx].routines[methodIdx];
                int[] newRegs = new int[routine.typeTags.length];
                for (int idx = 0; idx < routine.argRegisters.length; idx++) {
                    int reg = code[++pc] & 0xff;
                    newRegs[routine.argRegisters[idx]] = registers[reg];
                }
                pushFrame(newRegs, routine);
                continue;
              }
              case 5:
              case 6:
              if (true) {
                // decode class (5) or interface (6) table
                pc += 2;
                // Layout: two skipped bytes, then a one-byte type count, then one record per type.
                // Types are numbered 1 to typeCount, with slot 0 as the root. resolved marks which
                // types already hold their full inherited field list; only the root starts
                // resolved, and only for opcode 5.
                int typeCount = code[++pc] & 0xff;
                boolean[] resolved = new boolean[typeCount + 1];
                MethodInfo[] table = null;
                // Opcode 5 replaces methodTable and opcode 6 interfaceTable. Each table gets a
                // fresh root entry with id 0 at index 0, where every parent walk ends.
                if (opcode == 5) {
                    methodTable = new MethodInfo[typeCount + 1];
                    methodTable[0] = new MethodInfo();
                    methodTable[0].id = 0;
                    resolved[0] = true;
                    table = methodTable;
                }
                if (opcode == 6) {
                    interfaceTable = new MethodInfo[typeCount + 1];
                    interfaceTable[0] = new MethodInfo();
                    interfaceTable[0].id = 0;
                    table = interfaceTable;
                }
                for (int typeIdx = 1; typeIdx <= typeCount; typeIdx++) {
                    MethodInfo info = new MethodInfo();
                    // Each record holds, in order: segment byte, two skipped bytes, id, parent (op
                    // 5 only), interface ids, static field type/flag pairs, routines, instance
                    // field type/flag pairs, then handlers.
                    info.segment = (short) (code[++pc] & 0xff);
                    pc += 2;
                    info.id = code[++pc];
                    if (opcode == 5) {
                        info.parent = code[++pc];
                    }
                    info.interfaceCount = (short) (code[++pc] & 0xff);
                    info.interfaces = new byte[info.interfaceCount];
                    for (int idx = 0; idx < info.interfaceCount; idx++) {
                        info.interfaces[idx] = code[++pc];
                    }
                    info.staticFieldCount = (short) (code[++pc] & 0xff);
                    info.staticFieldTypes = new byte[info.staticFieldCount];
                    info.staticFieldFlags = new byte[info.staticFieldCount];
                    // Static field values start at 0 and are kept per type. READ_STATIC and
                    // WRITE_STATIC read and write them.
                    info.staticFields = new int[info.staticFieldCount];
                    for (int idx = 0; idx < info.staticFieldCount; idx++) {
                        info.staticFieldTypes[idx] = code[++pc];
                        info.staticFieldFlags[idx] = code[++pc];
                    }
                    info.routineCount = (short) (code[++pc] & 0xff);
                    // routines is indexed by each entry's explicit slot byte, not by decode order,
                    // so the slots may be sparse and an unused slot stays null. The array has
                    // routineCount + 1 entries, so slot values up to routineCount fit.
                    info.routines = new RecordData[info.routineCount + 1];
                    for (int idx = 0; idx < info.routineCount; idx++) {
                        RecordData routine = new RecordData();
                        // Each routine records its segment and its owning type id in owner.
                        // pushFrame switches to segment, and INVOKE_SUPER starts its lookup from
                        // the parent of owner.
                        routine.segment = info.segment;
                        routine.owner = info.id;
                        int slot = code[++pc] & 0xff;
                        // offset is the routine's first byte in its segment. pushFrame starts
                        // execution at offset - 1, and the relative jumps add their operand to it.
                        routine.offset = readShort(pc += 2);
                        int signature = readShort(pc += 2);
                        // signature picks a table built by op 1, so op 1 must have run first. That
                        // table's length fixes how many registers the callee gets.
                        routine.typeTags = tagTables[signature];
                        int argTotal = code[++pc] & 0xff;
                        // argRegisters lists, in argument order, the callee register each argument
                        // lands in.
                        routine.argRegisters = new byte[argTotal];
                        for (int argIdx = 0; argIdx < argTotal; argIdx++) {
                            routine.argRegisters[argIdx] = code[++pc];
                        }
                        info.routines[slot] = routine;
                    }
                    info.fieldCount = (short) (code[++pc] & 0xff);
                    info.fieldTypes = new byte[info.fieldCount];
                    info.fieldFlags = new byte[info.fieldCount];
                    for (int idx = 0; idx < info.fieldCount; idx++) {
                        info.fieldTypes[idx] = code[++pc];
                        info.fieldFlags[idx] = code[++pc];
                    }
                    // Handlers share the routine layout but carry a kind byte instead of a slot.
                    // findHandler searches them by kind, and with it SEND, INVOKE_SUPER,
                    // INIT_NEW_OBJECT and instance-handler registration.
                    info.handlerCount = (short) (code[++pc] & 0xff);
                    info.handlers = new RecordData[info.handlerCount];
                    for (int idx = 0; idx < info.handlerCount; idx++) {
                        RecordData handler = new RecordData();
                        handler.segment = info.segment;
                        handler.owner = info.id;
                        handler.kind = code[++pc];
                        handler.offset = readShort(pc += 2);
                        int signature = readShort(pc += 2);
                        handler.typeTags = tagTables[signature];
                        int argTotal = code[++pc] & 0xff;
                        handler.argRegisters = new byte[argTotal];
                        for (int argIdx = 0; argIdx < argTotal; argIdx++) {
                            handler.argRegisters[argIdx] = code[++pc];
                        }
                        info.handlers[idx] = handler;
                    }
                    // The layout is stored at its id, while the pass below reads table[typeIdx]
                    // for 1 to typeCount, so the ids must cover exactly that range.
                    table[info.id & 0xff] = info;
                }
                // prepend inherited instance fields, parents first
                boolean done;
                // Each pass resolves the first unresolved type whose parent is resolved, then
                // starts over; the loop ends after a pass that resolves nothing. For A (parent
                // root, 2 own fields) and B (parent A, 1 own field), A keeps 2 fields and B
                // becomes A's two followed by its own, 3 in all. An inherited field therefore has
                // the same index in every subclass. For opcode 6 the root is never marked and
                // parents stay 0, so no interface record changes here.
                do {
                    done = true;
                    for (int typeIdx = 1; typeIdx <= typeCount; typeIdx++) {
                        if (!resolved[typeIdx]) {
                            MethodInfo info = table[typeIdx];
                            if (resolved[info.parent & 0xff]) {
                                MethodInfo parent = table[info.parent & 0xff];
                                int total = info.fieldCount + parent.fieldCount;
                                byte[] types = new byte[total];
                                byte[] flags = new byte[total];
                                for (int idx = parent.fieldCount - 1; idx >= 0; idx--) {
                                    types[idx] = parent.fieldTypes[idx];
                                    flags[idx] = parent.fieldFlags[idx];
                                }
                                for (int idx = total - 1; idx >= parent.fieldCount; idx--) {
                                    types[idx] = info.fieldTypes[idx - parent.fieldCount];
                                    flags[idx] = info.fieldFlags[idx - parent.fieldCount];
                                }
                                info.fieldTypes = types;
                                info.fieldFlags = flags;
                                info.fieldCount = (short) total;
                                resolved[typeIdx] = true;
                                done = false;
                                break;
                            }
                        }
                    }
                } while (!done);
                continue;
              }
              case 8:
              if (true) {
                // decode type table
                pc += 2;
                // Two skipped bytes, a 16-bit count, then three bytes per type: kind, subtype,
                // dims. In NEW_ARRAY, kinds 1 to 5 map to int, boolean, char, byte and short
                // arrays; 16 marks instance elements and 48 ref elements. Entry 0 is built here
                // with kind 8 and dims 0.
                int count = readShort(pc += 2);
                typeInfos = new TypeInfo[count + 1];
                typeInfos[0] = new TypeInfo();
                typeInfos[0].kind = 8;
                typeInfos[0].subtype = 0;
                for (int idx = 1; idx <= count; idx++) {
                    TypeInfo info = new TypeInfo();
                    info.kind = code[++pc];
                    info.subtype = code[++pc];
                    info.dims = code[++pc];
                    typeInfos[idx] = info;
                }
                continue;
              }
              case 9:
              if (true) {
                // RETURN_VALUE instruction
                int srcIdx = code[++pc] & 0xff;
                // The callee's registers are dropped. The caller was saved at the slot the
                // decremented callDepth now points to.
                callDepth--;
                // The saved routine's segment is the one to resume in. code must switch before
                // the caller's result byte is read from it.
                codeSegment = callStack[callDepth].routine.segment;
                // restore current code segment
                code = codeSegments[codeSegment];
                // A saved pc below 0 marks the stop entry that dispatchEvent creates. Its empty
                // RecordData has offset 0, so pushFrame left pc at -1, and the next push saved
                // that value. execute returns here without restoring registers, and dispatchEvent
                // does that itself.
                pc = callStack[callDepth].pc;
                // return if current frame is the last frame
                if (pc < 0) {
                    return true;
                }
                // This byte follows the caller's call instruction, because the saved pc points at
                // that instruction's last operand; reading it also moves the caller past it.
                int dstIdx = code[++pc] & 0xff;
                // write return value to result register of previous frame
                callStack[callDepth].registers[dstIdx] = registers[srcIdx];
                // resume operation
                registers = callStack[callDepth].registers;
                typeTags = callStack[callDepth].typeTags;
                frame = callStack[callDepth].routine;
                callStack[callDepth].restore();
                continue;
              }
              case 10:
              if (true) {
                // RETURN instruction
                callDepth--;
                // Unlike RETURN_VALUE, this checks for an empty stack first, so the boot routine
                // set up by op 90, which has no saved caller, can end with RETURN. RETURN_VALUE
                // has no such check and needs a saved caller.
                if (callDepth < 0) {
                    return true;
                }
                // The pc test comes before the segment switch here, the reverse of RETURN_VALUE,
                // because no caller byte has to be read.
                pc = callStack[callDepth].pc;
                // return if current frame is the last frame
                if (pc < 0) {
                    return true;
                }
                // restore current code segment
                codeSegment = callStack[callDepth].routine.segment;
                code = codeSegments[codeSegment];
                // resume operation
                registers = callStack[callDepth].registers;
                typeTags = callStack[callDepth].typeTags;
                frame = callStack[callDepth].routine;
                callStack[callDepth].restore();
                continue;
              }
              case 14:
              if (true) {
                // INT_ADD instruction
                regA = code[++pc] & 0xff;
                regB = code[++pc] & 0xff;
                regC = code[++pc] & 0xff;
                // Sums wrap on overflow in 32-bit two's complement: 2147483647 + 1 gives
                // -2147483648.
                registers[regA] = registers[regB] + registers[regC];
                continue;
              }
              case 15:
              if (true) {
                // INT_SUB instruction
                regA = code[++pc] & 0xff;
                regB = code[++pc] & 0xff;
                regC = code[++pc] & 0xff;
                // Differences wrap the same way: -2147483648 - 1 gives 2147483647.
                registers[regA] = registers[regB] - registers[regC];
                continue;
              }
              case 16:
              if (true) {
                // INT_MUL instruction
                regA = code[++pc] & 0xff;
                regB = code[++pc] & 0xff;
                regC = code[++pc] & 0xff;
                // Products keep only the low 32 bits: 65536 * 65536 gives 0.
                registers[regA] = registers[regB] * registers[regC];
                continue;
              }
              case 17:
              if (true) {
                // INT_MOD instruction
                regA = code[++pc] & 0xff;
                regB = code[++pc] & 0xff;
                regC = code[++pc] & 0xff;
                // A zero divisor throws ArithmeticException, which leaves execute. The remainder
                // takes the dividend's sign, so -7 % 3 is -1.
                registers[regA] = registers[regB] % registers[regC];
                continue;
              }
              case 18:
              if (true) {
                // INT_DIV instruction
                regA = code[++pc] & 0xff;
                regB = code[++pc] & 0xff;
                regC = code[++pc] & 0xff;
                // Division truncates toward zero, so -7 / 2 is -3. A zero divisor throws
                // ArithmeticException, and -2147483648 / -1 wraps back to -2147483648.
                registers[regA] = registers[regB] / registers[regC];
                continue;
              }
              case 19:
              if (true) {
                // INT_INC instruction
                regA = code[++pc] & 0xff;
                registers[regA] += 1;
                continue;
              }
              case 20:
              if (true) {
                // INT_DEC instruction
                regA = code[++pc] & 0xff;
                // Decrements in place, wrapping from -2147483648 to 2147483647.
                registers[regA] -= 1;
                continue;
              }
              case 21:
              if (true) {
                // INT_AND instruction
                regA = code[++pc] & 0xff;
                regB = code[++pc] & 0xff;
                regC = code[++pc] & 0xff;
                registers[regA] = registers[regB] & registers[regC];
                continue;
              }
              case 22:
              if (true) {
                // INT_OR instruction
                regA = code[++pc] & 0xff;
                regB = code[++pc] & 0xff;
                regC = code[++pc] & 0xff;
                registers[regA] = registers[regB] | registers[regC];
                continue;
              }
              case 23:
              if (true) {
                // INT_XOR instruction
                regA = code[++pc] & 0xff;
                regB = code[++pc] & 0xff;
                regC = code[++pc] & 0xff;
                registers[regA] = registers[regB] ^ registers[regC];
                continue;
              }
              case 24:
              if (true) {
                // INT_COM instruction
                destReg = code[++pc] & 0xff;
                srcReg = code[++pc] & 0xff;
                // Bitwise complement, equal to -x - 1: 5 gives -6.
                registers[destReg] = ~ registers[srcReg];
                continue;
              }
              case 25:
              if (true) {
                // INT_SHL instruction
                regA = code[++pc] & 0xff;
                regB = code[++pc] & 0xff;
                regC = code[++pc] & 0xff;
                // Only the low five bits of the count are used, so a count of 33 shifts by 1 and 1
                // << 33 is 2.
                registers[regA] = registers[regB] << registers[regC];
                continue;
              }
              case 26:
              if (true) {
                // INT_SHR instruction
                regA = code[++pc] & 0xff;
                regB = code[++pc] & 0xff;
                regC = code[++pc] & 0xff;
                // Sign-filling shift: -16 >> 2 is -4.
                registers[regA] = registers[regB] >> registers[regC];
                continue;
              }
              case 27:
              if (true) {
                // INT_USHR instruction
                regA = code[++pc] & 0xff;
                regB = code[++pc] & 0xff;
                regC = code[++pc] & 0xff;
                // Zero-filling shift: -16 >>> 28 is 15.
                registers[regA] = registers[regB] >>> registers[regC];
                continue;
              }
              case 28:
              if (true) {
                // BOOL_AND instruction
                regA = code[++pc] & 0xff;
                regB = code[++pc] & 0xff;
                regC = code[++pc] & 0xff;
                // Tests the bitwise AND of the two raw values, not each value on its own: 3 and 1
                // give 1, while 2 and 1 give 0.
                if ((registers[regB] & registers[regC]) != 0) {
                    registers[regA] = 1;
                }
                else {
                    registers[regA] = 0;
                }
                continue;
              }
              case 29:
              if (true) {
                // BOOL_OR instruction
                regA = code[++pc] & 0xff;
                regB = code[++pc] & 0xff;
                regC = code[++pc] & 0xff;
                // Gives 1 when either raw value has any bit set: 2 and 0 give 1, and only 0 and 0
                // give 0.
                if ((registers[regB] | registers[regC]) != 0) {
                    registers[regA] = 1;
                }
                else {
                    registers[regA] = 0;
                }
                continue;
              }
              case 31:
              if (true) {
                // BOOL_NOT instruction
                destReg = code[++pc] & 0xff;
                srcReg = code[++pc] & 0xff;
                // Any non-zero value counts as true, so 5 gives 0 and 0 gives 1.
                if (registers[srcReg] != 0) {
                    registers[destReg] = 0;
                }
                else {
                    registers[destReg] = 1;
                }
                continue;
              }
              case 32:
              if (true) {
                // INT_LT instruction
                regA = code[++pc] & 0xff;
                regB = code[++pc] & 0xff;
                regC = code[++pc] & 0xff;
                // The comparisons are signed and store 1 or 0, the flags JMP_ZERO and JMP_NON_ZERO
                // test.
                if (registers[regB] < registers[regC]) {
                    registers[regA] = 1;
                }
                else {
                    registers[regA] = 0;
                }
                continue;
              }
              case 33:
              if (true) {
                // INT_GT instruction
                regA = code[++pc] & 0xff;
                regB = code[++pc] & 0xff;
                regC = code[++pc] & 0xff;
                if (registers[regB] > registers[regC]) {
                    registers[regA] = 1;
                }
                else {
                    registers[regA] = 0;
                }
                continue;
              }
              case 34:
              if (true) {
                // INT_EQ instruction
                regA = code[++pc] & 0xff;
                regB = code[++pc] & 0xff;
                regC = code[++pc] & 0xff;
                if (registers[regB] == registers[regC]) {
                    registers[regA] = 1;
                }
                else {
                    registers[regA] = 0;
                }
                continue;
              }
              case 35:
              if (true) {
                // INT_NE instruction
                regA = code[++pc] & 0xff;
                regB = code[++pc] & 0xff;
                regC = code[++pc] & 0xff;
                if (registers[regB] != registers[regC]) {
                    registers[regA] = 1;
                }
                else {
                    registers[regA] = 0;
                }
                continue;
              }
              case 36:
              if (true) {
                // INT_LE instruction
                regA = code[++pc] & 0xff;
                regB = code[++pc] & 0xff;
                regC = code[++pc] & 0xff;
                if (registers[regB] <= registers[regC]) {
                    registers[regA] = 1;
                }
                else {
                    registers[regA] = 0;
                }
                continue;
              }
              case 37:
              if (true) {
                // INT_GE instruction
                regA = code[++pc] & 0xff;
                regB = code[++pc] & 0xff;
                regC = code[++pc] & 0xff;
                if (registers[regB] >= registers[regC]) {
                    registers[regA] = 1;
                }
                else {
                    registers[regA] = 0;
                }
                continue;
              }
              case 38:
              if (true) {
                // MOVE instruction
                destReg = code[++pc] & 0xff;
                srcReg = code[++pc] & 0xff;
                // Copies the raw 32 bits with no tag check, so it also moves handles between
                // registers.
                registers[destReg] = registers[srcReg];
                continue;
              }
              case 39:
              if (true) {
                // MOVE_NARROW instruction
                destReg = code[++pc] & 0xff;
                srcReg = code[++pc] & 0xff;
                // The destination's tag chooses the conversion: 70000 becomes 4464 for char (low
                // 16 bits, unsigned), 200 becomes -56 for byte, and 40000 becomes -25536 for
                // short. Tag 1 copies the value as is. Boolean (2) and reference tags match no
                // case and leave destReg unchanged.
                switch (typeTags[destReg]) {
                  case 1:
                    registers[destReg] = registers[srcReg];
                    break;
                  case 3:
                    registers[destReg] = (char) registers[srcReg];
                    break;
                  case 4:
                    registers[destReg] = (byte) registers[srcReg];
                    break;
                  case 5:
                    registers[destReg] = (short) registers[srcReg];
                    break;
                }
                continue;
              }
              case 40:
              if (true) {
                // IS_NULL instruction
                destReg = code[++pc] & 0xff;
                srcReg = code[++pc] & 0xff;
                // Null is judged by the pool slot, not by the handle value: a handle whose slot
                // holds nothing counts as null. Ref handles are masked to 16 bits before indexing.
                // A source with any other tag matches no branch and leaves destReg unchanged.
                byte tag = typeTags[srcReg];
                if (tag == 16) {
                    if (instanceFields[registers[srcReg]] == null) {
                        registers[destReg] = 1;
                    }
                    else {
                        registers[destReg] = 0;
                    }
                }
                else if (tag == 48) {
                    if (refs[registers[srcReg] & 0xffff] == null) {
                        registers[destReg] = 1;
                    }
                    else {
                        registers[destReg] = 0;
                    }
                }
                else if (tag == 64) {
                    if (arrayData[registers[srcReg]] == null) {
                        registers[destReg] = 1;
                    }
                    else {
                        registers[destReg] = 0;
                    }
                }
                continue;
              }
              case 41:
              if (true) {
                // NOT_NULL instruction
                destReg = code[++pc] & 0xff;
                srcReg = code[++pc] & 0xff;
                // Same three tests as IS_NULL with the results swapped. A primitive-tagged source
                // again leaves destReg as it was.
                byte tag = typeTags[srcReg];
                if (tag == 16) {
                    if (instanceFields[registers[srcReg]] == null) {
                        registers[destReg] = 0;
                    }
                    else {
                        registers[destReg] = 1;
                    }
                }
                else if (tag == 48) {
                    if (refs[registers[srcReg] & 0xffff] == null) {
                        registers[destReg] = 0;
                    }
                    else {
                        registers[destReg] = 1;
                    }
                }
                else if (tag == 64) {
                    if (arrayData[registers[srcReg]] == null) {
                        registers[destReg] = 0;
                    }
                    else {
                        registers[destReg] = 1;
                    }
                }
                continue;
              }
              case 42:
              if (true) {
                // JMP instruction
                int offset = (code[++pc] & 0xff) << 8 | code[++pc] & 0xff;
                pc = frame.offset + offset - 1;
                continue;
              }
              case 43:
              if (true) {
                // JMP_REMOTE instruction
                codeSegment = code[++pc] & 0xff;
                int target = (code[++pc] & 0xff) << 8 | code[++pc] & 0xff;
                code = codeSegments[codeSegment];
                pc = target - 1;
                continue;
              }
              case 44:
              if (true) {
                // JMP_NON_ZERO instruction
                int offset = (code[++pc] & 0xff) << 8 | code[++pc] & 0xff;
                if (registers[code[++pc] & 0xff] != 0) {
                    pc = frame.offset + offset - 1;
                }
                continue;
              }
              case 45:
              if (true) {
                // JMP_ZERO instruction
                int offset = (code[++pc] & 0xff) << 8 | code[++pc] & 0xff;
                if (registers[code[++pc] & 0xff] == 0) {
                    pc = frame.offset + offset - 1;
                }
                continue;
              }
              case 51:
              if (true) {
                // NEW_ARRAY instruction
                destReg = code[++pc] & 0xff;
                byte typeIdx = code[++pc];
                int length = registers[code[++pc] & 0xff];
                TypeInfo info = typeInfos[typeIdx & 0xff];
                if ((info.kind & ~0xf) == 0 && info.dims <= 1) {
                    switch (info.kind) {
                      case 1:
                        registers[destReg] = heap.allocate(typeIdx, new int[length]);
                        break;
                      case 2:
                        registers[destReg] = heap.allocate(typeIdx, new boolean[length]);
                        break;
                      case 3:
                        registers[destReg] = heap.allocate(typeIdx, new char[length]);
                        break;
                      case 4:
                        registers[destReg] = heap.allocate(typeIdx, new byte[length]);
                        break;
                      case 5:
                        registers[destReg] = heap.allocate(typeIdx, new short[length]);
                        break;
                    }
                }
                else {
                    registers[destReg] = heap.allocate(typeIdx, new int[length]);
                }
                continue;
              }
              case 52:
              if (true) {
                // ARRAY_GET instruction
                destReg = code[++pc] & 0xff;
                int arrayRef = registers[code[++pc] & 0xff];
                int index = registers[code[++pc] & 0xff];
                // The element type comes from the array's own cell type, not from the
                // instruction. Its dims decide how many index registers follow: one per dimension,
                // each read after the previous hop.
                byte elemType = heap.arrayCells[arrayRef].type;
                TypeInfo info = typeInfos[elemType & 0xff];
                for (int dims = info.dims; dims > 1; dims--) {
                    // Each hop reads a row handle from an int[] level. For a[i][j] with dims 2 the
                    // loop runs once: it loads a[i] into arrayRef, then reads the register that
                    // holds j.
                    arrayRef = ((int[]) arrayData[arrayRef])[index];
                    index = registers[code[++pc] & 0xff];
                }
                // read value from array element
                switch (info.kind) {
                  case 1:
                    registers[destReg] = ((int[]) arrayData[arrayRef])[index];
                    break;
                  case 2:
                    registers[destReg] = ((boolean[]) arrayData[arrayRef])[index] ? 1 : 0;
                    break;
                  case 3:
                    registers[destReg] = ((char[]) arrayData[arrayRef])[index];
                    break;
                  case 4:
                    registers[destReg] = ((byte[]) arrayData[arrayRef])[index];
                    break;
                  case 5:
                    registers[destReg] = ((short[]) arrayData[arrayRef])[index];
                    break;
                  default:
                    registers[destReg] = ((int[]) arrayData[arrayRef])[index];
                    break;
                }
                continue;
              }
              case 53:
              if (true) {
                // AA_GET instruction
                destReg = code[++pc] & 0xff;
                // The dimension count is an immediate byte instead of coming from the array's
                // type, and the innermost level is also read as an int[]. Operand order:
                // destination, array, dims, first index, then one index register per extra
                // dimension.
                int arrayRef = registers[code[++pc] & 0xff];
                byte dims = code[++pc];
                int index = registers[code[++pc] & 0xff];
                for (; dims > 1; dims--) {
                    arrayRef = ((int[]) arrayData[arrayRef])[index];
                    index = registers[code[++pc] & 0xff];
                }
                registers[destReg] = ((int[]) arrayData[arrayRef])[index];
                continue;
              }
              case 54:
              if (true) {
                // ARRAY_PUT instruction
                int arrayRef = registers[code[++pc] & 0xff];
                int index = registers[code[++pc] & 0xff];
                byte elemType = heap.arrayCells[arrayRef].type;
                TypeInfo info = typeInfos[elemType & 0xff];
                for (int dims = info.dims; dims > 1; dims--) {
                    arrayRef = ((int[]) arrayData[arrayRef])[index];
                    index = registers[code[++pc] & 0xff];
                }
                int value = registers[code[++pc] & 0xff];
                // write value to array element
                switch (info.kind) {
                  case 1:
                    ((int[]) arrayData[arrayRef])[index] = value;
                    break;
                  case 2:
                    ((boolean[]) arrayData[arrayRef])[index] = (value != 0);
                    break;
                  case 3:
                    ((char[]) arrayData[arrayRef])[index] = (char) value;
                    break;
                  case 4:
                    ((byte[]) arrayData[arrayRef])[index] = (byte) value;
                    break;
                  case 5:
                    ((short[]) arrayData[arrayRef])[index] = (short) value;
                    break;
                  default:
                    boolean ok = true;
                    if (info.kind == 16) {
                        // Handle 0 is accepted as null for both reference kinds. An instance value
                        // passes when isSubtype finds the element type among its cell type's
                        // ancestors. A ref value passes on an equal type or when Vm.isAssignable
                        // holds. A failed check throws before anything is stored.
                        ok = (isSubtype(heap.instanceCells[value].type, info.subtype) || value == 0);
                    }
                    else if (info.kind == 48) {
                        byte valueType = heap.refCells[value].type;
                        ok = (valueType == info.subtype || Vm.isAssignable(valueType, info.subtype) || value == 0);
                    }
                    if (!ok) {
                        throw new ClassCastException();
                    }
                    // The stored object's cell level is lowered to the array's level when it is
                    // larger. No cell's level stays above that of an array holding it. WRITE_FIELD
                    // and WRITE_NATIVE_FIELD keep the same rule, and static or system stores force
                    // the level to 0.
                    short level = heap.arrayCells[arrayRef].level;
                    // For an array at level 1 and a stored instance at level 3, the instance drops
                    // to 1, while one at level 0 stays at 0. The level comes from the innermost
                    // array reached by the hops.
                    if (info.kind == 16) {
                        if (level < heap.instanceCells[value].level) {
                            heap.instanceCells[value].level = level;
                        }
                    } else if (info.kind == 48) {
                        if (level < heap.refCells[value].level) {
                            heap.refCells[value].level = level;
                        }
                    }
                    ((int[]) arrayData[arrayRef])[index] = value;
                    break;
                }
                continue;
              }
              case 55:
              if (true) {
                // AA_PUT instruction
                int arrayRef = registers[code[++pc] & 0xff];
                byte dims = code[++pc];
                int index = registers[code[++pc] & 0xff];
                for (; dims > 1; dims--) {
                    arrayRef = ((int[]) arrayData[arrayRef])[index];
                    index = registers[code[++pc] & 0xff];
                }
                // Writes the value into an int array as is; no element type check and no cell level
                // update happen on this path.
                int value = registers[code[++pc] & 0xff];
                ((int[]) arrayData[arrayRef])[index] = value;
                continue;
              }
              case 56:
              if (true) {
                // ARRAY_LENGTH instruction
                destReg = code[++pc] & 0xff;
                srcReg = code[++pc] & 0xff;
                // For a primitive kind outside 1 to 5, the default throws NullPointerException.
                // Multi-dimensional and reference arrays report only the length of their top-level
                // int[].
                byte elemType = heap.arrayCells[registers[srcReg]].type;
                TypeInfo info = typeInfos[elemType & 0xff];
                if ((info.kind & ~0xf) == 0 && info.dims <= 1) {
                    switch (info.kind) {
                      case 1:
                        registers[destReg] = ((int[]) arrayData[registers[srcReg]]).length;
                        break;
                      case 2:
                        registers[destReg] = ((boolean[]) arrayData[registers[srcReg]]).length;
                        break;
                      case 3:
                        registers[destReg] = ((char[]) arrayData[registers[srcReg]]).length;
                        break;
                      case 4:
                        registers[destReg] = ((byte[]) arrayData[registers[srcReg]]).length;
                        break;
                      case 5:
                        registers[destReg] = ((short[]) arrayData[registers[srcReg]]).length;
                        break;
                      default:
                        throw new NullPointerException();
                    }
                }
                else {
                    registers[destReg] = ((int[]) arrayData[registers[srcReg]]).length;
                }
                continue;
              }
              case 57:
              if (true) {
                // ARRAY_CAST instruction
                destReg = code[++pc] & 0xff;
                srcReg = code[++pc] & 0xff;
                byte typeIdx = code[++pc];
                byte elemType = heap.arrayCells[registers[srcReg]].type;
                // Passes for null, or when either type is assignable to the other, so casts in both
                // directions succeed. The handle is copied unchanged.
                if (registers[srcReg] != 0 && !isAssignable(typeIdx, elemType) && !isAssignable(elemType, typeIdx)) {
                    throw new ClassCastException();
                }
                registers[destReg] = registers[srcReg];
                continue;
              }
              case 58:
              if (true) {
                // ARRAY_INSTANCEOF instruction
                destReg = code[++pc] & 0xff;
                srcReg = code[++pc] & 0xff;
                byte typeIdx = code[++pc];
                // The result starts at 0 and each early continue keeps it there. Only an exact
                // type match, or an instance or ref element relation, sets 1. Primitive element
                // kinds match only exactly, and a source tagged neither 48 nor 64 always gives 0.
                registers[destReg] = 0;
                int ref = registers[srcReg];
                // A ref-tagged value counts only when it is a wrapper (cell type 0) around an
                // array (wrapper type 64). The wrapped array's type is then compared, and an exact
                // match falls through to the 1 at the end.
                if (typeTags[srcReg] == 48) {
                    if (ref == 0 || heap.refCells[ref].type != 0 || ((ObjectRef) refs[ref & 0xffff]).type != 64) {
                        continue;
                    }
                    if (((ObjectRef) refs[ref & 0xffff]).subtype != typeIdx) {
                        TypeInfo info = typeInfos[((ObjectRef) refs[ref & 0xffff]).subtype & 0xff];
                        TypeInfo target = typeInfos[typeIdx & 0xff];
                        // Both element types must share a kind. Instance elements then match by
                        // isSubtype and ref elements by Vm.isAssignable, the same checks the array
                        // branch below applies.
                        if (info.kind == target.kind && (info.kind == 16 && isSubtype(info.subtype, target.subtype)
                                || info.kind == 48 && Vm.isAssignable(info.subtype, target.subtype))) {
                            registers[destReg] = 1;
                        }
                        continue;
                    }
                }
                else {
                    if (typeTags[srcReg] != 64) {
                        continue;
                    }
                    if (heap.arrayCells[ref].type != typeIdx) {
                        TypeInfo info = typeInfos[heap.arrayCells[ref].type & 0xff];
                        TypeInfo target = typeInfos[typeIdx & 0xff];
                        if (info.kind != target.kind) {
                            continue;
                        }
                        if ((info.kind != 16 || !isSubtype(info.subtype, target.subtype))
                                && (info.kind != 48 || !Vm.isAssignable(info.subtype, target.subtype))) {
                            continue;
                        }
                    }
                }
                registers[destReg] = 1;
                continue;
              }
              case 61:
              if (true) {
                // INIT_NEW_OBJECT instruction
                int reg = code[++pc] & 0xff;
                byte typeIdx = code[++pc];
                // allocate new object
                MethodInfo method = methodTable[typeIdx & 0xff];
                // The allocation asks for fieldCount + 1 slots, one more than the field count op 5
                // flattened for the type, and slot 0 is then set to the type index.
                registers[reg] = heap.allocate(typeIdx, method.fieldCount + 1);
                instanceFields[registers[reg]][0] = typeIdx;
                // The constructor is found by handler kind through the new object's cell type, the
                // same lookup SEND uses. Its frame gets the new handle in register 0 before the
                // argument copies. Operand order: register, type index, kind, then one register
                // byte per argument.
                byte routineIdx = code[++pc];
                // invoke constructor
                RecordData routine = findHandler(heap.instanceCells[registers[reg]].type, routineIdx);
                int[] newRegs = new int[routine.typeTags.length];
                newRegs[0] = registers[reg];
                for (int idx = 0; idx < routine.argRegisters.length; idx++) {
                    int argReg = code[++pc] & 0xff;
                    newRegs[routine.argRegisters[idx]] = registers[argReg];
                }
                pushFrame(newRegs, routine);
                continue;
              }
              case 62:
              if (true) {
                // READ_FIELD instruction
                destReg = code[++pc] & 0xff;
                srcReg = code[++pc] & 0xff;
                int fieldIdx = code[++pc] & 0xff;
                // Reads slot fieldIdx of the object's int[] directly; slot 0 holds the type index
                // written by INIT_NEW_OBJECT. Beyond Java's own bounds check, which throws
                // ArrayIndexOutOfBoundsException, no check is made on the index or the tag.
                registers[destReg] = instanceFields[registers[srcReg]][fieldIdx];
                continue;
              }
              case 63:
              if (true) {
                // WRITE_FIELD instruction
                destReg = code[++pc] & 0xff;
                // Operand order is holder register, field slot, source register, unlike
                // READ_FIELD, which puts the destination first.
                int fieldIdx = code[++pc] & 0xff;
                srcReg = code[++pc] & 0xff;
                instanceFields[registers[destReg]][fieldIdx] = registers[srcReg];
                // Only values with a reference tag (16 and up) update a cell: the stored cell's
                // level is lowered to the holder object's level. Primitive values skip the cell
                // lookup entirely.
                if ((typeTags[srcReg] & ~0xf) != 0) {
                    // With the holder at level 2, a stored object at level 5 drops to 2 and one at
                    // level 1 stays at 1. The holder is always looked up in instanceCells, while
                    // the stored value's pool follows its own tag.
                    short level = heap.instanceCells[registers[destReg]].level;
                    Cell cell = null;
                    switch (typeTags[srcReg]) {
                      case 16:
                        cell = heap.instanceCells[registers[srcReg]];
                        break;
                      case 48:
                        cell = heap.refCells[registers[srcReg]];
                        break;
                      case 64:
                        cell = heap.arrayCells[registers[srcReg]];
                        break;
                    }
                    if (level < cell.level) {
                        cell.level = level;
                    }
                }
                continue;
              }
              case 64:
              if (true) {
                // READ_STATIC instruction
                destReg = code[++pc] & 0xff;
                // Static values live in the MethodInfo picked by the type-index byte. No
                // inheritance lookup is made, so a static declared by a parent has to be addressed
                // through the parent's index.
                MethodInfo method = methodTable[code[++pc] & 0xff];
                int fieldIdx = code[++pc] & 0xff;
                registers[destReg] = method.staticFields[fieldIdx];
                continue;
              }
              case 65:
              if (true) {
                // WRITE_STATIC instruction
                MethodInfo method = methodTable[code[++pc] & 0xff];
                int fieldIdx = code[++pc] & 0xff;
                srcReg = code[++pc] & 0xff;
                method.staticFields[fieldIdx] = registers[srcReg];
                // A reference written to a static field gets level 0 on its cell, whatever its level
                // was before.
                if ((typeTags[srcReg] & ~0xf) != 0) {
                    switch (typeTags[srcReg]) {
                      case 16:
                        heap.instanceCells[registers[srcReg]].level = 0;
                        break;
                      case 48:
                        heap.refCells[registers[srcReg]].level = 0;
                        break;
                      case 64:
                        heap.arrayCells[registers[srcReg]].level = 0;
                        break;
                    }
                }
                continue;
              }
              case 66:
              if (true) {
                // OBJECT_CAST instruction
                destReg = code[++pc] & 0xff;
                srcReg = code[++pc] & 0xff;
                operandByte = code[++pc];
                // Passes at once for a target type whose id is 0 or for handle 0. Otherwise it
                // walks the object's parent chain, comparing each id with the operand byte, until
                // a match or the root. For C with parent B with parent A, casting a C to A checks
                // C, then B, then A, and succeeds. Casting an A to C reaches the root and throws
                // ClassCastException.
                boolean ok = methodTable[operandByte & 0xff].id == 0 || registers[srcReg] == 0;
                MethodInfo method = methodTable[heap.instanceCells[registers[srcReg]].type & 0xff];
                while (!ok && method.id != 0) {
                    if (method.id == operandByte) {
                        ok = true;
                        // continue goes back to the loop test, which now sees ok and exits.
                        continue;
                    }
                    method = methodTable[method.parent & 0xff];
                }
                if (!ok) {
                    throw new ClassCastException();
                }
                registers[destReg] = registers[srcReg];
                continue;
              }
              case 67:
              if (true) {
                // OBJECT_INSTANCEOF instruction
                destReg = code[++pc] & 0xff;
                srcReg = code[++pc] & 0xff;
                operandByte = code[++pc];
                registers[destReg] = 0;
                int ref = registers[srcReg];
                // A wrapper (ref cell type 0) around an instance (type 16) matches only on the
                // exact type, with no parent walk. A ref that is not a wrapper gives 0.
                if (typeTags[srcReg] == 48) {
                    if (ref != 0 && heap.refCells[ref].type == 0 && ((ObjectRef) refs[ref & 0xffff]).type == 16
                            && ((ObjectRef) refs[ref & 0xffff]).subtype == operandByte) {
                        registers[destReg] = 1;
                    }
                    continue;
                }
                // The exact-type test is a shortcut, since isSubtype also accepts equal types and
                // otherwise walks the chain. Any tag other than 16 or 48, such as an array tag,
                // gives 0.
                if (typeTags[srcReg] == 16) {
                    if (heap.instanceCells[ref].type == operandByte) {
                        registers[destReg] = 1;
                        continue;
                    }
                    if (isSubtype(heap.instanceCells[ref].type, (byte) operandByte)) {
                        registers[destReg] = 1;
                    }
                }
                continue;
              }
              case 76:
              if (true) {
                // REF_EQ instruction
                regA = code[++pc] & 0xff;
                regB = code[++pc] & 0xff;
                regC = code[++pc] & 0xff;
                // Compares the ObjectRef entries in the ref pool, not the handle numbers, using
                // ObjectRef.areEqual. Both handles are masked to 16 bits first.
                if (ObjectRef.areEqual((ObjectRef) refs[registers[regB] & 0xffff], (ObjectRef) refs[registers[regC] & 0xffff])) {
                    registers[regA] = 1;
                }
                else {
                    registers[regA] = 0;
                }
                continue;
              }
              case 77:
              if (true) {
                // REF_NE instruction
                regA = code[++pc] & 0xff;
                regB = code[++pc] & 0xff;
                regC = code[++pc] & 0xff;
                if (!ObjectRef.areEqual((ObjectRef) refs[registers[regB] & 0xffff], (ObjectRef) refs[registers[regC] & 0xffff])) {
                    registers[regA] = 1;
                }
                else {
                    registers[regA] = 0;
                }
                continue;
              }
              case 78:
              if (true) {
                // BOX_REF instruction
                destReg = code[++pc] & 0xff;
                int srcIdx = code[++pc] & 0xff;
                int ref = registers[srcIdx];
                // Produces a ref-pool handle for an object of any pool. The cell type is read from
                // the pool the source's tag names, and with any other tag it stays 0.
                byte type = 0;
                // retrieve object type
                if (typeTags[srcIdx] == 16) {
                    type = heap.instanceCells[ref].type;
                }
                else if (typeTags[srcIdx] == 48) {
                    type = heap.refCells[ref].type;
                }
                else if (typeTags[srcIdx] == 64) {
                    type = heap.arrayCells[ref].type;
                }
                byte tag = typeTags[srcIdx];
                short handle;
                // A ref cell of type 0 is already a wrapper, so its own ObjectRef handle is
                // returned and it is not wrapped again.
                if (tag == 48 && type == 0 && ref != 0) {
                    // already a wrapper
                    handle = ((ObjectRef) Vm.state.refs[ref]).handle;
                }
                else {
                    Cell cell = null;
                    if (tag == 16) {
                        cell = Vm.state.heap.instanceCells[ref];
                    }
                    else if (tag == 48) {
                        cell = Vm.state.heap.refCells[ref];
                    }
                    else if (tag == 64) {
                        cell = Vm.state.heap.arrayCells[ref];
                    }
                    // The wrapper is cached on the cell, so boxing the same object twice yields
                    // the same handle.
                    if (cell.wrapper == null) {
                        cell.wrapper = new ObjectRef(tag, type, ref);
                    }
                    handle = cell.wrapper.handle;
                }
                registers[destReg] = handle;
                continue;
              }
              case 79:
              if (true) {
                // UNBOX_REF instruction
                destReg = code[++pc] & 0xff;
                srcReg = code[++pc] & 0xff;
                byte tag = code[++pc];
                byte typeIdx = code[++pc];
                // The expected tag and type index are immediate bytes. destReg receives whatever
                // int ObjectRef.unbox returns for them and the wrapper found in the ref pool.
                registers[destReg] = ObjectRef.unbox(tag, typeIdx, (ObjectRef) refs[registers[srcReg] & 0xffff]);
                continue;
              }
              case 80:
              if (true) {
                // NEW_NATIVE instruction
                int resultIdx = code[++pc] & 0xff;
                int group = code[++pc] & 0xff;
                int ctor = code[++pc] & 0xff;
                // Operand reading moves to Vm.ip, starting from this engine's pc, because each
                // constructor consumes a different number of register bytes; pc is set back from
                // Vm.ip after the switch. A group and constructor pair that is not listed reads no
                // bytes and stores handle 0.
                Vm.ip = Vm.state.pc;
                PooledObject result = null;
                switch (group) {
                  case 3:
                    switch (ctor) {
                      case 3:
                        // Each operand byte names a register. The constructor gets that register's
                        // value, or, for object and array parameters, the pool entry that the
                        // value indexes.
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argB = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argC = Vm.state.code[++Vm.ip] & 0xff;
                        // The third register becomes a boolean, any non-zero value being true.
                        result = new Assets(Vm.state.registers[Vm.argA], Vm.state.registers[Vm.argB], Vm.state.registers[Vm.argC] != 0);
                        break;
                    }
                    break;
                  case 5:
                    switch (ctor) {
                      case 2:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argB = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argC = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argD = Vm.state.code[++Vm.ip] & 0xff;
                        result = new Rect(Vm.state.registers[Vm.argA], Vm.state.registers[Vm.argB], Vm.state.registers[Vm.argC], Vm.state.registers[Vm.argD]);
                        break;
                      case 11:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        // Copy constructors take the source object from the ref pool by the
                        // register's value, here without the 16-bit mask that the ref reads in the
                        // core instructions apply.
                        result = new Rect((Rect) Vm.state.refs[Vm.state.registers[Vm.argA]]);
                        break;
                    }
                    break;
                  case 7:
                    switch (ctor) {
                      case 2:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argB = Vm.state.code[++Vm.ip] & 0xff;
                        // The byte array comes from the array pool, and the second register is cut
                        // to a byte.
                        result = new DataMessage((byte[]) Vm.state.arrayData[Vm.state.registers[Vm.argA]], (byte) Vm.state.registers[Vm.argB]);
                        break;
                    }
                    break;
                  case 8:
                    switch (ctor) {
                      case 3:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        result = new Link((Link) Vm.state.refs[Vm.state.registers[Vm.argA]]);
                        break;
                      case 7:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        result = new Link(Vm.state.registers[Vm.argA]);
                        break;
                      case 10:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        result = new Link((char) Vm.state.registers[Vm.argA]);
                        break;
                      case 11:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        result = new Link((byte) Vm.state.registers[Vm.argA]);
                        break;
                      case 15:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        result = new Link((short) Vm.state.registers[Vm.argA]);
                        break;
                      case 19:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        result = new Link((char[]) Vm.state.arrayData[Vm.state.registers[Vm.argA]]);
                        break;
                      case 20:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        result = new Link(Vm.state.registers[Vm.argA] != 0);
                        break;
                      case 21:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        result = new Link((byte[]) Vm.state.arrayData[Vm.state.registers[Vm.argA]]);
                        break;
                    }
                    break;
                  case 11:
                    switch (ctor) {
                      case 7:
                        result = new Element();
                        break;
                    }
                    break;
                  case 13:
                    switch (ctor) {
                      case 12:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        result = new PaintMessage((Sprite2) Vm.state.refs[Vm.state.registers[Vm.argA]]);
                        break;
                    }
                    break;
                  case 15:
                    switch (ctor) {
                      case 10:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argB = Vm.state.code[++Vm.ip] & 0xff;
                        result = new ScheduledEvent(Vm.state.registers[Vm.argA], Vm.state.registers[Vm.argB] != 0);
                        break;
                      case 11:
                        result = new ScheduledEvent();
                        break;
                    }
                    break;
                  case 19:
                    switch (ctor) {
                      case 2:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        result = new Encoder((Link) Vm.state.refs[Vm.state.registers[Vm.argA]]);
                        break;
                    }
                    break;
                  case 20:
                    switch (ctor) {
                      case 4:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argB = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argC = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argD = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argE = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argF = Vm.state.code[++Vm.ip] & 0xff;
                        result = new DateTime(Vm.state.registers[Vm.argA], Vm.state.registers[Vm.argB], Vm.state.registers[Vm.argC],
                                Vm.state.registers[Vm.argD], Vm.state.registers[Vm.argE], Vm.state.registers[Vm.argF]);
                        break;
                      case 7:
                        result = new DateTime();
                        break;
                      case 8:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argB = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argC = Vm.state.code[++Vm.ip] & 0xff;
                        result = new DateTime(Vm.state.registers[Vm.argA], Vm.state.registers[Vm.argB], Vm.state.registers[Vm.argC]);
                        break;
                    }
                    break;
                  case 21:
                    switch (ctor) {
                      case 2:
                        result = new RandomSource();
                        break;
                      case 4:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        result = new RandomSource(Vm.state.registers[Vm.argA]);
                        break;
                    }
                    break;
                }
                Vm.state.registers[resultIdx] = result == null ? 0 : result.handle;
                Vm.state.pc = Vm.ip;
                continue;
              }
              case 81:
              if (true) {
                // READ_NATIVE_FIELD instruction
                destReg = code[++pc] & 0xff;
                srcReg = code[++pc] & 0xff;
                int fieldIdx = code[++pc] & 0xff;
                // The ref cell's type selects the native class, and fieldIdx selects the member.
                // An unknown pair leaves destReg unchanged, and an absent object member reads as
                // handle 0.
                byte kind = Vm.state.heap.refCells[Vm.state.registers[srcReg]].type;
                Object target = Vm.state.refs[Vm.state.registers[srcReg]];
                switch (kind) {
                  case 1:
                    switch (fieldIdx) {
                      case 1:
                        Vm.state.registers[destReg] = ((TextLayout) target).style;
                        break;
                      case 2:
                        Vm.state.registers[destReg] = ((TextLayout) target).size;
                        break;
                    }
                    break;
                  case 5:
                    switch (fieldIdx) {
                      case 1:
                        Vm.state.registers[destReg] = ((Rect) target).x;
                        break;
                      case 2:
                        Vm.state.registers[destReg] = ((Rect) target).y;
                        break;
                      case 3:
                        Vm.state.registers[destReg] = ((Rect) target).width;
                        break;
                      case 4:
                        Vm.state.registers[destReg] = ((Rect) target).height;
                        break;
                    }
                    break;
                  case 13:
                    switch (fieldIdx) {
                      case 1:
                        Vm.state.registers[destReg] = ((PaintMessage) target).bounds == null ? 0 : ((PaintMessage) target).bounds.handle;
                        break;
                      case 2:
                        Vm.state.registers[destReg] = ((PaintMessage) target).target == null ? 0 : ((PaintMessage) target).target.handle;
                        break;
                    }
                    break;
                  case 15:
                    switch (fieldIdx) {
                      case 1:
                        Vm.state.registers[destReg] = ((ScheduledEvent) target).element == null ? 0 : ((ScheduledEvent) target).element.handle;
                        break;
                    }
                    break;
                  case 17:
                    switch (fieldIdx) {
                      case 1:
                        Vm.state.registers[destReg] = ((Sprite2) target).visible ? 1 : 0;
                        break;
                      case 2:
                        Vm.state.registers[destReg] = ((Sprite2) target).colorKey;
                        break;
                      case 3:
                        Vm.state.registers[destReg] = ((Sprite2) target).layer;
                        break;
                      case 4:
                        Vm.state.registers[destReg] = ((Sprite2) target).bounds == null ? 0 : ((Sprite2) target).bounds.handle;
                        break;
                      case 5:
                        Vm.state.registers[destReg] = ((Sprite2) target).spriteState == null ? 0 : ((Sprite2) target).spriteState.handle;
                        break;
                      case 6:
                        Vm.state.registers[destReg] = ((Sprite2) target).frameIndex;
                        break;
                      case 7:
                        Vm.state.registers[destReg] = ((Sprite2) target).factory == null ? 0 : ((Sprite2) target).factory.handle;
                        break;
                      case 8:
                        Vm.state.registers[destReg] = ((Sprite2) target).inputMessage == null ? 0 : ((Sprite2) target).inputMessage.handle;
                        break;
                    }
                    break;
                  case 18:
                    switch (fieldIdx) {
                      case 1:
                        {
                            short[][] table = ((Resources) target).shortTable;
                            if (table != null) {
                                // Builds a two-dimensional array: an outer int[] of row handles,
                                // typed by what Vm.typeIndexOf returns for kind 5, subtype 0, dims
                                // 2, and one one-dimensional array allocated over each row's
                                // short[]. A null table leaves destReg unchanged.
                                int handle = Vm.state.heap.allocate(Vm.typeIndexOf((byte) 5, (byte) 0, (byte) 2), new int[table.length]);
                                Vm.state.registers[destReg] = handle;
                                int[] cells = (int[]) Vm.state.arrayData[handle];
                                for (int idx = 0; idx < cells.length; idx++) {
                                    short[] row = table[idx];
                                    cells[idx] = Vm.state.heap.allocate(Vm.typeIndexOf((byte) 5, (byte) 0, (byte) 1), row);
                                }
                            }
                            break;
                        }
                      case 2:
                        {
                            Object[] objs = ((Resources) target).objectTable;
                            if (objs != null) {
                                int handle = Vm.state.heap.allocate(Vm.typeIndexOf((byte) 48, (byte) 0, (byte) 1), new int[objs.length]);
                                Vm.state.registers[destReg] = handle;
                                int[] cells = (int[]) Vm.state.arrayData[handle];
                                for (int idx = 0; idx < cells.length; idx++) {
                                    Object entry = objs[idx];
                                    // Each object entry is wrapped through ObjectRef.create with
                                    // tag 48 and the type stored in the entry's own ref cell. A
                                    // null entry stays handle 0.
                                    cells[idx] = entry == null ? 0
                                            : ObjectRef.create((byte) 48, Vm.state.heap.refCells[((PooledObject) entry).handle].type,
                                            (PooledObject) entry).handle;
                                }
                            }
                            break;
                        }
                      case 3:
                        Vm.state.registers[destReg] = Vm.state.heap.allocate(Vm.typeIndexOf((byte) 5, (byte) 0, (byte) 1), ((Resources) target).dataTable);
                        break;
                    }
                    break;
                }
                continue;
              }
              case 82:
              if (true) {
                // WRITE_NATIVE_FIELD instruction
                destReg = code[++pc] & 0xff;
                int fieldIdx = code[++pc] & 0xff;
                srcReg = code[++pc] & 0xff;
                // Vm.setField does the store, given the raw register numbers. The level rule below
                // mirrors WRITE_FIELD, with the holder's level taken from its ref cell.
                Vm.setField(destReg, fieldIdx, srcReg);
                if ((typeTags[srcReg] & ~0xf) != 0) {
                    short level = heap.refCells[registers[destReg]].level;
                    Cell cell = null;
                    switch (typeTags[srcReg]) {
                      case 16:
                        cell = heap.instanceCells[registers[srcReg]];
                        break;
                      case 48:
                        cell = heap.refCells[registers[srcReg]];
                        break;
                      case 64:
                        cell = heap.arrayCells[registers[srcReg]];
                        break;
                    }
                    if (level < cell.level) {
                        cell.level = level;
                    }
                }
                continue;
              }
              case 83:
              if (true) {
                // SYSTEM_FETCH_VALUE instruction
                destReg = code[++pc] & 0xff;
                int group = code[++pc] & 0xff;
                int selector = code[++pc] & 0xff;
                int[] regs = Vm.state.registers;
                // Most group and selector pairs return a fixed number. The rest read the statics of Utils,
                // GameCore or Clock, with absent objects read as handle 0. Any pair not listed leaves
                // destReg unchanged.
                switch (group) {
                  case 1:
                    switch (selector) {
                      case 0: regs[destReg] = 0; break;
                      case 1: regs[destReg] = 6; break;
                    }
                    break;
                  case 2:
                    switch (selector) {
                      case 0: regs[destReg] = 32; break;
                      case 1: regs[destReg] = 8; break;
                      case 2: regs[destReg] = 4; break;
                      case 3: regs[destReg] = 1; break;
                      case 4: regs[destReg] = 16; break;
                      case 5: regs[destReg] = 2; break;
                    }
                    break;
                  case 4:
                    switch (selector) {
                      case 0: regs[destReg] = 3; break;
                      case 1: regs[destReg] = 0; break;
                      case 2: regs[destReg] = 19; break;
                      case 3: regs[destReg] = 2; break;
                      case 4: regs[destReg] = 18; break;
                      case 5: regs[destReg] = 16; break;
                      case 6: regs[destReg] = 1; break;
                      case 7: regs[destReg] = 17; break;
                    }
                    break;
                  case 9:
                    switch (selector) {
                      case 0: regs[destReg] = 0; break;
                      case 1: regs[destReg] = 1; break;
                      case 2: regs[destReg] = 0; break;
                      case 3: regs[destReg] = 240; break;
                      case 4: regs[destReg] = 2; break;
                      case 5: regs[destReg] = Utils.backgroundColor; break;
                      case 6: regs[destReg] = 304; break;
                      case 7: regs[destReg] = Utils.ready ? 1 : 0; break;
                      case 8: regs[destReg] = Utils.textItem == null ? 0 : Utils.textItem.handle; break;
                      case 9: regs[destReg] = 1; break;
                      case 10: regs[destReg] = Utils.drawReady ? 1 : 0; break;
                      case 11: regs[destReg] = Utils.textFont == null ? 0 : Utils.textFont.handle; break;
                      case 12: regs[destReg] = 2; break;
                      case 13: regs[destReg] = Utils.textReady ? 1 : 0; break;
                      case 14: regs[destReg] = Utils.viewport == null ? 0 : Utils.viewport.handle; break;
                    }
                    break;
                  case 10:
                    switch (selector) {
                      case 0: regs[destReg] = GameCore.messageFactory == null ? 0 : GameCore.messageFactory.handle; break;
                      case 1: regs[destReg] = GameCore.layer == null ? 0 : GameCore.layer.handle; break;
                      case 2: regs[destReg] = GameCore.instance == null ? 0 : GameCore.instance.handle; break;
                      case 3: regs[destReg] = GameCore.focusSprite == null ? 0 : GameCore.focusSprite.handle; break;
                    }
                    break;
                  case 14:
                    switch (selector) {
                      case 0: regs[destReg] = 1; break;
                      case 1: regs[destReg] = 2; break;
                      case 2: regs[destReg] = 3; break;
                    }
                    break;
                  case 17:
                    switch (selector) {
                      case 0: regs[destReg] = -8; break;
                      case 1: regs[destReg] = -3; break;
                      case 2: regs[destReg] = 27; break;
                      case 3: regs[destReg] = -1; break;
                      case 4: regs[destReg] = -5; break;
                      case 5: regs[destReg] = -7; break;
                      case 6: regs[destReg] = 23; break;
                      case 7: regs[destReg] = -1; break;
                      case 8: regs[destReg] = 155; break;
                      case 9: regs[destReg] = 91; break;
                      case 10: regs[destReg] = -2; break;
                      case 11: regs[destReg] = -4; break;
                      case 12: regs[destReg] = 59; break;
                      case 13: regs[destReg] = 35; break;
                      case 14: regs[destReg] = 16711935; break;
                      case 15: regs[destReg] = -6; break;
                    }
                    break;
                  case 18:
                    switch (selector) {
                      case 0: regs[destReg] = 0; break;
                      case 1: regs[destReg] = 7; break;
                      case 2: regs[destReg] = 8; break;
                      case 3: regs[destReg] = 7; break;
                      case 4: regs[destReg] = 0; break;
                      case 5: regs[destReg] = 5; break;
                      case 6: regs[destReg] = 3; break;
                      case 7: regs[destReg] = 2; break;
                      case 8: regs[destReg] = 7; break;
                      case 9: regs[destReg] = 4; break;
                      case 10: regs[destReg] = 4; break;
                      case 11: regs[destReg] = 1; break;
                      case 12: regs[destReg] = 3; break;
                      case 13: regs[destReg] = 1; break;
                      case 14: regs[destReg] = 2; break;
                      case 15: regs[destReg] = 6; break;
                      case 16: regs[destReg] = 5; break;
                      case 17: regs[destReg] = 3; break;
                      case 18: regs[destReg] = 6; break;
                      case 19: regs[destReg] = 6; break;
                      case 20: regs[destReg] = 3; break;
                      case 21: regs[destReg] = 4; break;
                    }
                    break;
                  case 23:
                    switch (selector) {
                      case 0: regs[destReg] = 101; break;
                      case 1: regs[destReg] = Clock.volume; break;
                      case 2: regs[destReg] = 100; break;
                      case 3: regs[destReg] = 105; break;
                      case 4: regs[destReg] = 100; break;
                      case 5: regs[destReg] = 2; break;
                      case 6: regs[destReg] = 0; break;
                      case 7: regs[destReg] = 103; break;
                      case 8: regs[destReg] = 104; break;
                      case 9: regs[destReg] = 1; break;
                      case 10: regs[destReg] = 102; break;
                    }
                    break;
                }
                continue;
              }
              case 84:
              if (true) {
                // SYSTEM_ASSIGN_VALUE instruction
                int group = code[++pc] & 0xff;
                int selector = code[++pc] & 0xff;
                srcReg = code[++pc] & 0xff;
                // Only the pairs listed here are writable, and any other pair is ignored. A
                // reference source still gets the level update below.
                switch (group) {
                  case 9:
                    switch (selector) {
                      case 5:
                        Utils.backgroundColor = Vm.state.registers[srcReg];
                        break;
                      case 7:
                        Utils.ready = Vm.state.registers[srcReg] != 0;
                        break;
                      case 8:
                        // Object globals are fetched from the ref pool by the register's value.
                        // The Java cast is the only type check and throws ClassCastException on a
                        // mismatch.
                        Utils.textItem = (Link) Vm.state.refs[Vm.state.registers[srcReg]];
                        break;
                      case 10:
                        Utils.drawReady = Vm.state.registers[srcReg] != 0;
                        break;
                      case 11:
                        Utils.textFont = (TextLayout) Vm.state.refs[Vm.state.registers[srcReg]];
                        break;
                      case 13:
                        Utils.textReady = Vm.state.registers[srcReg] != 0;
                        break;
                      case 14:
                        Utils.viewport = (Rect) Vm.state.refs[Vm.state.registers[srcReg]];
                        break;
                    }
                    break;
                  case 10:
                    switch (selector) {
                      case 0:
                        GameCore.messageFactory = (Menu) Vm.state.refs[Vm.state.registers[srcReg]];
                        break;
                      case 1:
                        GameCore.layer = (PooledObject) Vm.state.refs[Vm.state.registers[srcReg]];
                        break;
                      case 2:
                        GameCore.instance = (GameCore) Vm.state.refs[Vm.state.registers[srcReg]];
                        break;
                      case 3:
                        GameCore.focusSprite = (Sprite2) Vm.state.refs[Vm.state.registers[srcReg]];
                        break;
                    }
                    break;
                  case 23:
                    switch (selector) {
                      case 1:
                        Clock.volume = Vm.state.registers[srcReg];
                        break;
                    }
                    break;
                }
                // Values stored into these global slots get level 0, the same as static fields.
                if ((typeTags[srcReg] & ~0xf) != 0) {
                    switch (typeTags[srcReg]) {
                      case 16:
                        heap.instanceCells[registers[srcReg]].level = 0;
                        break;
                      case 48:
                        heap.refCells[registers[srcReg]].level = 0;
                        break;
                      case 64:
                        heap.arrayCells[registers[srcReg]].level = 0;
                        break;
                    }
                }
                continue;
              }
              case 85:
              if (true) {
                // CALL_NATIVE instruction
                int methodIdx = code[++pc] & 0xff;
                int reg = code[++pc] & 0xff;
                // The receiver register holds a ref handle: its cell type selects the native
                // class, and methodIdx the method. Argument register bytes come first and the
                // result register byte last, all read through Vm.ip as in NEW_NATIVE, so a method
                // without a result consumes no result byte. An unknown pair consumes no operand
                // bytes.
                Vm.ip = Vm.state.pc;
                byte kind = Vm.state.heap.refCells[Vm.state.registers[reg]].type;
                Object target = Vm.state.refs[Vm.state.registers[reg]];
                switch (kind) {
                  case 1:
                    switch (methodIdx) {
                      case 1:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.state.registers[Vm.resultReg] = ((TextLayout) target).stringWidth((Link) Vm.state.refs[Vm.state.registers[Vm.argA]]);
                        break;
                      case 2:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.state.registers[Vm.resultReg] = ((TextLayout) target).charWidth((char) Vm.state.registers[Vm.argA]);
                        break;
                      case 3:
                        Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.state.registers[Vm.resultReg] = ((TextLayout) target).height;
                        break;
                    }
                    break;
                  case 2:
                    switch (methodIdx) {
                      case 1:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argB = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argC = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argD = Vm.state.code[++Vm.ip] & 0xff;
                        ((DrawBuffer) target).fillRect(Vm.state.registers[Vm.argA], Vm.state.registers[Vm.argB], Vm.state.registers[Vm.argC], Vm.state.registers[Vm.argD]);
                        break;
                      case 2:
                        Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.state.registers[Vm.resultReg] = ((DrawBuffer) target).color;
                        break;
                      case 3:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        ((DrawBuffer) target).setColor(Vm.state.registers[Vm.argA]);
                        break;
                      case 4:
                        {
                            Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                            Rect rect = (Rect) Vm.state.refs[Vm.state.registers[Vm.argA]];
                            ((DrawBuffer) target).drawRect(rect.x, rect.y, rect.width, rect.height);
                            break;
                        }
                      case 5:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argB = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argC = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argD = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argE = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argF = Vm.state.code[++Vm.ip] & 0xff;
                        ((DrawBuffer) target).fillArc(Vm.state.registers[Vm.argA], Vm.state.registers[Vm.argB], Vm.state.registers[Vm.argC],
                                Vm.state.registers[Vm.argD], Vm.state.registers[Vm.argE], Vm.state.registers[Vm.argF]);
                        break;
                      case 6:
                        {
                            Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                            Rect rect = (Rect) Vm.state.refs[Vm.state.registers[Vm.argA]];
                            ((DrawBuffer) target).fillRect(rect.x, rect.y, rect.width, rect.height);
                            break;
                        }
                      case 7:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argB = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argC = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argD = Vm.state.code[++Vm.ip] & 0xff;
                        ((DrawBuffer) target).drawRect(Vm.state.registers[Vm.argA], Vm.state.registers[Vm.argB], Vm.state.registers[Vm.argC], Vm.state.registers[Vm.argD]);
                        break;
                      case 8:
                        {
                            Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                            Vm.argB = Vm.state.code[++Vm.ip] & 0xff;
                            Vm.argC = Vm.state.code[++Vm.ip] & 0xff;
                            Vm.argD = Vm.state.code[++Vm.ip] & 0xff;
                            DrawBuffer buffer = (DrawBuffer) target;
                            Assets bitmap = (Assets) Vm.state.refs[Vm.state.registers[Vm.argA]];
                            int x = Vm.state.registers[Vm.argB];
                            int y = Vm.state.registers[Vm.argC];
                            int anchor = Vm.state.registers[Vm.argD];
                            // record a bitmap draw command
                            if (bitmap.getImage() != null) {
                                if (buffer.size + 5 > buffer.capacity) {
                                    buffer.grow(128);
                                }
                                buffer.commands[buffer.size++] = 0;
                                buffer.commands[buffer.size++] = (short) buffer.imageIndex(bitmap);
                                buffer.commands[buffer.size++] = (short) x;
                                buffer.commands[buffer.size++] = (short) y;
                                buffer.commands[buffer.size++] = (short) anchor;
                            }
                            break;
                        }
                      case 9:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argB = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argC = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argD = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argE = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argF = Vm.state.code[++Vm.ip] & 0xff;
                        ((DrawBuffer) target).drawArc(Vm.state.registers[Vm.argA], Vm.state.registers[Vm.argB], Vm.state.registers[Vm.argC],
                                Vm.state.registers[Vm.argD], Vm.state.registers[Vm.argE], Vm.state.registers[Vm.argF]);
                        break;
                      case 10:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argB = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argC = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argD = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argE = Vm.state.code[++Vm.ip] & 0xff;
                        ((DrawBuffer) target).drawString((Link) Vm.state.refs[Vm.state.registers[Vm.argA]], (TextLayout) Vm.state.refs[Vm.state.registers[Vm.argB]],
                                Vm.state.registers[Vm.argC], Vm.state.registers[Vm.argD], Vm.state.registers[Vm.argE]);
                        break;
                      case 11:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argB = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argC = Vm.state.code[++Vm.ip] & 0xff;
                        ((DrawBuffer) target).fillRegion(Vm.state.registers[Vm.argA], Vm.state.registers[Vm.argB], (Rect) Vm.state.refs[Vm.state.registers[Vm.argC]]);
                        break;
                      case 12:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argB = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argC = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argD = Vm.state.code[++Vm.ip] & 0xff;
                        ((DrawBuffer) target).setClip(Vm.state.registers[Vm.argA], Vm.state.registers[Vm.argB], Vm.state.registers[Vm.argC], Vm.state.registers[Vm.argD]);
                        break;
                      case 13:
                        {
                            Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                            Vm.argB = Vm.state.code[++Vm.ip] & 0xff;
                            Vm.argC = Vm.state.code[++Vm.ip] & 0xff;
                            Vm.argD = Vm.state.code[++Vm.ip] & 0xff;
                            DrawBuffer buffer = (DrawBuffer) target;
                            int first = Vm.state.registers[Vm.argA];
                            int second = Vm.state.registers[Vm.argB];
                            int third = Vm.state.registers[Vm.argC];
                            int fourth = Vm.state.registers[Vm.argD];
                            // Appends command 1 with the four register values cut to shorts,
                            // growing the buffer by the same rule as command 0.
                            if (buffer.size + 5 > buffer.capacity) {
                                buffer.grow(128);
                            }
                            buffer.commands[buffer.size++] = 1;
                            buffer.commands[buffer.size++] = (short) first;
                            buffer.commands[buffer.size++] = (short) second;
                            buffer.commands[buffer.size++] = (short) third;
                            buffer.commands[buffer.size++] = (short) fourth;
                            break;
                        }
                      case 14:
                        Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.state.registers[Vm.resultReg] = ((DrawBuffer) target).strokeStyle;
                        break;
                      case 15:
                        {
                            Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                            Vm.argB = Vm.state.code[++Vm.ip] & 0xff;
                            Vm.argC = Vm.state.code[++Vm.ip] & 0xff;
                            Rect rect = (Rect) Vm.state.refs[Vm.state.registers[Vm.argA]];
                            int startAngle = Vm.state.registers[Vm.argB];
                            int arcAngle = Vm.state.registers[Vm.argC];
                            ((DrawBuffer) target).fillArc(rect.x, rect.y, rect.width, rect.height, startAngle, arcAngle);
                            break;
                        }
                      case 16:
                        {
                            Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                            Rect rect = (Rect) Vm.state.refs[Vm.state.registers[Vm.argA]];
                            ((DrawBuffer) target).setClip(rect.x, rect.y, rect.width, rect.height);
                            break;
                        }
                      case 17:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argB = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argC = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argD = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argE = Vm.state.code[++Vm.ip] & 0xff;
                        ((DrawBuffer) target).drawPicture((Sprite) Vm.state.refs[Vm.state.registers[Vm.argA]], Vm.state.registers[Vm.argB],
                                Vm.state.registers[Vm.argC], Vm.state.registers[Vm.argD], Vm.state.registers[Vm.argE]);
                        break;
                      case 18:
                        {
                            Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                            Vm.argB = Vm.state.code[++Vm.ip] & 0xff;
                            Vm.argC = Vm.state.code[++Vm.ip] & 0xff;
                            Rect rect = (Rect) Vm.state.refs[Vm.state.registers[Vm.argA]];
                            int startAngle = Vm.state.registers[Vm.argB];
                            int arcAngle = Vm.state.registers[Vm.argC];
                            ((DrawBuffer) target).drawArc(rect.x, rect.y, rect.width, rect.height, startAngle, arcAngle);
                            break;
                        }
                      case 19:
                        {
                            // pop saved state
                            DrawBuffer buffer = (DrawBuffer) target;
                            // Appends command 11, then replaces stackTop with the short stored at
                            // commands[stackTop], so the entry at the current top must hold the
                            // index of the one below it.
                            if (buffer.size + 1 > buffer.capacity) {
                                buffer.grow(128);
                            }
                            buffer.commands[buffer.size++] = 11;
                            buffer.stackTop = buffer.commands[buffer.stackTop];
                            break;
                        }
                    }
                    break;
                  case 3:
                    switch (methodIdx) {
                      case 1:
                        Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.state.registers[Vm.resultReg] = ((Assets) target).getWidth();
                        break;
                      case 2:
                        ((Assets) target).release();
                        break;
                      case 4:
                        {
                            Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                            DrawBuffer buffer = ((Assets) target).getDrawBuffer();
                            Vm.state.registers[Vm.resultReg] = buffer == null ? 0 : buffer.handle;
                            break;
                        }
                      case 5:
                        Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.state.registers[Vm.resultReg] = ((Assets) target).getHeight();
                        break;
                    }
                    break;
                  case 4:
                    switch (methodIdx) {
                      case 1:
                        Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.state.registers[Vm.resultReg] = ((Sprite) target).width;
                        break;
                      case 2:
                        Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.state.registers[Vm.resultReg] = ((Sprite) target).height;
                        break;
                    }
                    break;
                  case 5:
                    switch (methodIdx) {
                      case 1:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argB = Vm.state.code[++Vm.ip] & 0xff;
                        ((Rect) target).alignVertically((Rect) Vm.state.refs[Vm.state.registers[Vm.argA]], Vm.state.registers[Vm.argB] != 0);
                        break;
                      case 3:
                        Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.state.registers[Vm.resultReg] = ((Rect) target).isEmpty() ? 1 : 0;
                        break;
                      case 4:
                        {
                            Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                            Vm.argB = Vm.state.code[++Vm.ip] & 0xff;
                            Rect rect = (Rect) target;
                            int width = Vm.state.registers[Vm.argA];
                            int height = Vm.state.registers[Vm.argB];
                            // negative values leave the dimension unchanged
                            if (width >= 0) {
                                rect.width = width;
                            }
                            if (height >= 0) {
                                rect.height = height;
                            }
                            break;
                        }
                      case 5:
                        {
                            Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                            Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                            Rect rect = (Rect) target;
                            Rect other = (Rect) Vm.state.refs[Vm.state.registers[Vm.argA]];
                            // Gives 1 only when x, y, width and height all match, and 0 otherwise.
                            Vm.state.registers[Vm.resultReg] = rect.x == other.x && rect.y == other.y && rect.width == other.width
                                    && rect.height == other.height ? 1 : 0;
                            break;
                        }
                      case 6:
                        {
                            Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                            Vm.argB = Vm.state.code[++Vm.ip] & 0xff;
                            Rect rect = (Rect) target;
                            int dw = Vm.state.registers[Vm.argA];
                            int dh = Vm.state.registers[Vm.argB];
                            // Adds the deltas to the current size with no lower bound, so negative
                            // deltas shrink the rect.
                            rect.height += dh;
                            rect.width += dw;
                            break;
                        }
                      case 7:
                        {
                            Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                            Vm.argB = Vm.state.code[++Vm.ip] & 0xff;
                            Rect rect = (Rect) target;
                            Rect other = (Rect) Vm.state.refs[Vm.state.registers[Vm.argA]];
                            boolean flag = Vm.state.registers[Vm.argB] != 0;
                            // Aligns on both axes with the same flag, horizontal first.
                            rect.alignHorizontally(other, flag);
                            rect.alignVertically(other, flag);
                            break;
                        }
                      case 8:
                        {
                            Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                            Vm.argB = Vm.state.code[++Vm.ip] & 0xff;
                            Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                            Rect rect = (Rect) target;
                            int px = Vm.state.registers[Vm.argA];
                            int py = Vm.state.registers[Vm.argB];
                            // Edges are inclusive on all four sides: for x 10 and width 5, px 10
                            // through 15 counts as inside and 16 does not.
                            Vm.state.registers[Vm.resultReg] = px >= rect.x && px <= rect.x + rect.width && py >= rect.y
                                    && py <= rect.y + rect.height ? 1 : 0;
                            break;
                        }
                      case 9:
                        {
                            Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                            Vm.argB = Vm.state.code[++Vm.ip] & 0xff;
                            Rect rect = (Rect) target;
                            int px = Vm.state.registers[Vm.argA];
                            int py = Vm.state.registers[Vm.argB];
                            rect.x = px;
                            rect.y = py;
                            break;
                        }
                      case 10:
                        {
                            Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                            Rect rect = (Rect) target;
                            // Builds a text of the form [1,2,3,4] from x, y, width and height, and
                            // returns its handle.
                            Link text = new Link("[" + rect.x + "," + rect.y + "," + rect.width + "," + rect.height + "]");
                            Vm.state.registers[Vm.resultReg] = text.handle;
                            break;
                        }
                      case 12:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        ((Rect) target).copyFrom((Rect) Vm.state.refs[Vm.state.registers[Vm.argA]]);
                        break;
                      case 13:
                        {
                            Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                            Rect rect = (Rect) target;
                            Rect.intersect(rect, rect, (Rect) Vm.state.refs[Vm.state.registers[Vm.argA]]);
                            break;
                        }
                      case 14:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argB = Vm.state.code[++Vm.ip] & 0xff;
                        ((Rect) target).translate(Vm.state.registers[Vm.argA], Vm.state.registers[Vm.argB]);
                        break;
                      case 15:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argB = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argC = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argD = Vm.state.code[++Vm.ip] & 0xff;
                        ((Rect) target).setBounds(Vm.state.registers[Vm.argA], Vm.state.registers[Vm.argB], Vm.state.registers[Vm.argC], Vm.state.registers[Vm.argD]);
                        break;
                      case 16:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argB = Vm.state.code[++Vm.ip] & 0xff;
                        ((Rect) target).alignHorizontally((Rect) Vm.state.refs[Vm.state.registers[Vm.argA]], Vm.state.registers[Vm.argB] != 0);
                        break;
                      case 17:
                        {
                            Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                            Rect rect = (Rect) target;
                            Rect.union(rect, rect, (Rect) Vm.state.refs[Vm.state.registers[Vm.argA]]);
                            break;
                        }
                    }
                    break;
                  case 7:
                    switch (methodIdx) {
                      case 1:
                        {
                            Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                            byte[] data = ((DataMessage) target).data;
                            // The message's byte array is registered as a one-dimensional array of
                            // kind 4, the byte kind in NEW_ARRAY, and the new handle goes to the
                            // result register. The byte and char results of the text and encoder
                            // methods below use the same pattern.
                            Vm.state.registers[Vm.resultReg] = Vm.state.heap.allocate(Vm.typeIndexOf((byte) 4, (byte) 0, (byte) 1), data);
                            break;
                        }
                      case 3:
                        Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.state.registers[Vm.resultReg] = ((DataMessage) target).tag;
                        break;
                    }
                    break;
                  case 8:
                    switch (methodIdx) {
                      case 1:
                        {
                            Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                            byte[] bytes = ((Link) target).toBytes();
                            Vm.state.registers[Vm.resultReg] = Vm.state.heap.allocate(Vm.typeIndexOf((byte) 4, (byte) 0, (byte) 1), bytes);
                            break;
                        }
                      case 2:
                        {
                            Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                            char[] chars = ((Link) target).toChars();
                            // Characters are registered as a one-dimensional kind 3 array, the
                            // char kind in NEW_ARRAY.
                            Vm.state.registers[Vm.resultReg] = Vm.state.heap.allocate(Vm.typeIndexOf((byte) 3, (byte) 0, (byte) 1), chars);
                            break;
                        }
                      case 4:
                        Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.state.registers[Vm.resultReg] = ((Link) target).length();
                        break;
                      case 5:
                        {
                            Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                            Vm.argB = Vm.state.code[++Vm.ip] & 0xff;
                            Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                            Link text = ((Link) target).substring(Vm.state.registers[Vm.argA], Vm.state.registers[Vm.argB]);
                            Vm.state.registers[Vm.resultReg] = text.handle;
                            break;
                        }
                      case 6:
                        {
                            Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                            Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                            Link text = ((Link) target).substring(Vm.state.registers[Vm.argA]);
                            Vm.state.registers[Vm.resultReg] = text.handle;
                            break;
                        }
                      case 8:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.state.registers[Vm.resultReg] = ((Link) target).indexOf((Link) Vm.state.refs[Vm.state.registers[Vm.argA]]);
                        break;
                      case 9:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        ((Link) target).append((Link) Vm.state.refs[Vm.state.registers[Vm.argA]]);
                        break;
                      case 12:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argB = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.state.registers[Vm.resultReg] = ((Link) target).indexOf((Link) Vm.state.refs[Vm.state.registers[Vm.argA]], Vm.state.registers[Vm.argB]);
                        break;
                      case 13:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.state.registers[Vm.resultReg] = ((Link) target).indexOf((char) Vm.state.registers[Vm.argA]);
                        break;
                      case 14:
                        {
                            Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                            Vm.argB = Vm.state.code[++Vm.ip] & 0xff;
                            Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                            Link text = ((Link) target).replace((Link) Vm.state.refs[Vm.state.registers[Vm.argA]], (Link) Vm.state.refs[Vm.state.registers[Vm.argB]]);
                            Vm.state.registers[Vm.resultReg] = text.handle;
                            break;
                        }
                      case 16:
                        {
                            Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                            Link text = ((Link) target).toLowerCase();
                            Vm.state.registers[Vm.resultReg] = text.handle;
                            break;
                        }
                      case 17:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.state.registers[Vm.resultReg] = ((Link) target).charAt(Vm.state.registers[Vm.argA]);
                        break;
                      case 18:
                        {
                            Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                            Link text = ((Link) target).toUpperCase();
                            Vm.state.registers[Vm.resultReg] = text.handle;
                            break;
                        }
                      case 22:
                        {
                            Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                            Link text = ((Link) target).trim();
                            Vm.state.registers[Vm.resultReg] = text.handle;
                            break;
                        }
                      case 23:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argB = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.state.registers[Vm.resultReg] = ((Link) target).indexOf((char) Vm.state.registers[Vm.argA], Vm.state.registers[Vm.argB]);
                        break;
                    }
                    break;
                  case 11:
                  case 12:
                  case 13:
                  case 14:
                  case 16:
                    // Five native kinds share this method set and are all cast to Element.
                    switch (methodIdx) {
                      case 1:
                        ((Element) target).clear();
                        break;
                      case 3:
                        ((Element) target).fire();
                        break;
                      case 4:
                        ((Element) target).enable();
                        break;
                      case 5:
                        ((Element) target).disable();
                        break;
                      case 6:
                        {
                            // register an instance handler
                            Element element = (Element) target;
                            // Operands are an object register and a handler kind byte. The handler
                            // is found through the object's type as in SEND, and the pair is
                            // appended. Storage grows by 2 when it is full or not yet allocated,
                            // and dispatchEvent later puts the stored handle in register 0.
                            int objRef = Vm.state.registers[Vm.state.code[++Vm.ip] & 0xff];
                            byte routineIdx = Vm.state.code[++Vm.ip];
                            RecordData routine = Vm.state.findHandler(Vm.state.heap.instanceCells[objRef].type, routineIdx);
                            if (element.ids == null || element.ids.length == element.count) {
                                element.grow(2);
                            }
                            element.ids[element.count] = objRef;
                            element.routines[element.count] = routine;
                            element.count++;
                            break;
                        }
                      case 8:
                        ((Element) target).post();
                        break;
                      case 9:
                        {
                            // register a static handler
                            Element element = (Element) target;
                            // Static handlers are stored with id 0 and looked up by type and
                            // routine slot through getHandler, not by kind, so dispatchEvent
                            // leaves register 0 at 0 for them.
                            int typeIdx = Vm.state.code[++Vm.ip] & 0xff;
                            int routineIdx = Vm.state.code[++Vm.ip] & 0xff;
                            RecordData routine = Vm.state.getHandler(typeIdx, routineIdx);
                            if (element.ids == null || element.ids.length == element.count) {
                                element.grow(2);
                            }
                            element.ids[element.count] = 0;
                            element.routines[element.count] = routine;
                            element.count++;
                            break;
                        }
                      case 10:
                        ((Element) target).remove();
                        break;
                      case 11:
                        ((Element) target).cancel();
                        break;
                    }
                    break;
                  case 15:
                    switch (methodIdx) {
                      case 1:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        ((ScheduledEvent) target).schedule(Vm.state.registers[Vm.argA]);
                        break;
                      case 2:
                        ((ScheduledEvent) target).cancel();
                        break;
                      case 3:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argB = Vm.state.code[++Vm.ip] & 0xff;
                        ((ScheduledEvent) target).schedule(Vm.state.registers[Vm.argA], Vm.state.registers[Vm.argB] != 0);
                        break;
                      case 4:
                        ((ScheduledEvent) target).start();
                        break;
                      case 5:
                        Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.state.registers[Vm.resultReg] = ((ScheduledEvent) target).getDelay();
                        break;
                      case 6:
                        Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.state.registers[Vm.resultReg] = ((ScheduledEvent) target).isRepeating() ? 1 : 0;
                        break;
                      case 7:
                        ((ScheduledEvent) target).stop();
                        break;
                      case 8:
                        Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.state.registers[Vm.resultReg] = ((ScheduledEvent) target).getPeriod();
                        break;
                      case 9:
                        ((ScheduledEvent) target).pause();
                        break;
                      case 12:
                        Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.state.registers[Vm.resultReg] = ((ScheduledEvent) target).isRunning() ? 1 : 0;
                        break;
                      case 13:
                        Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.state.registers[Vm.resultReg] = ((ScheduledEvent) target).getRemaining();
                        break;
                      case 14:
                        ((ScheduledEvent) target).resume();
                        break;
                    }
                    break;
                  case 17:
                    switch (methodIdx) {
                      case 1:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        ((Sprite2) target).setFrame(Vm.state.registers[Vm.argA]);
                        break;
                    }
                    break;
                  case 18:
                    switch (methodIdx) {
                      case 1:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argB = Vm.state.code[++Vm.ip] & 0xff;
                        ((Resources) target).draw(Vm.state.registers[Vm.argA], (DrawBuffer) Vm.state.refs[Vm.state.registers[Vm.argB]]);
                        break;
                      case 2:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argB = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.argC = Vm.state.code[++Vm.ip] & 0xff;
                        ((Resources) target).draw(Vm.state.registers[Vm.argA], (DrawBuffer) Vm.state.refs[Vm.state.registers[Vm.argB]],
                                (Rect) Vm.state.refs[Vm.state.registers[Vm.argC]]);
                        break;
                      case 3:
                        {
                            Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                            Vm.argB = Vm.state.code[++Vm.ip] & 0xff;
                            Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                            // A null bounds result is returned as handle 0.
                            Rect bounds = ((Resources) target).getBounds(Vm.state.registers[Vm.argA], Vm.state.registers[Vm.argB]);
                            Vm.state.registers[Vm.resultReg] = bounds == null ? 0 : bounds.handle;
                            break;
                        }
                    }
                    break;
                  case 19:
                    switch (methodIdx) {
                      case 1:
                        {
                            Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                            byte[] bytes = ((Encoder) target).digest();
                            Vm.state.registers[Vm.resultReg] = Vm.state.heap.allocate(Vm.typeIndexOf((byte) 4, (byte) 0, (byte) 1), bytes);
                            break;
                        }
                      case 3:
                        Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                        // The byte array operand is taken from the array pool by the register's
                        // handle, and the boolean answer is stored as 1 or 0.
                        Vm.state.registers[Vm.resultReg] = ((Encoder) target).matches((byte[]) Vm.state.arrayData[Vm.state.registers[Vm.argA]]) ? 1 : 0;
                        break;
                    }
                    break;
                  case 20:
                    switch (methodIdx) {
                      case 1:
                        Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                        // Calendar months count from 0, so 1 is added and January gives 1.
                        Vm.state.registers[Vm.resultReg] = ((DateTime) target).calendar.get(Calendar.MONTH) + 1;
                        break;
                      case 2:
                        Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.state.registers[Vm.resultReg] = ((DateTime) target).calendar.get(Calendar.SECOND);
                        break;
                      case 3:
                        Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.state.registers[Vm.resultReg] = ((DateTime) target).calendar.get(Calendar.DAY_OF_MONTH);
                        break;
                      case 5:
                        Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                        // Calendar.HOUR is the 12-hour field, 0 to 11.
                        Vm.state.registers[Vm.resultReg] = ((DateTime) target).calendar.get(Calendar.HOUR);
                        break;
                      case 6:
                        Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.state.registers[Vm.resultReg] = ((DateTime) target).calendar.get(Calendar.YEAR);
                        break;
                      case 9:
                        Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.state.registers[Vm.resultReg] = ((DateTime) target).calendar.get(Calendar.MINUTE);
                        break;
                    }
                    break;
                  case 21:
                    switch (methodIdx) {
                      case 1:
                        {
                            Vm.argA = Vm.state.code[++Vm.ip] & 0xff;
                            Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                            int bound = Vm.state.registers[Vm.argA];
                            // Masking the sign bit makes the draw non-negative before the
                            // remainder: a draw of -5 becomes 2147483643, and with a bound of 10
                            // the result is 3. A bound of 0 throws ArithmeticException.
                            Vm.state.registers[Vm.resultReg] = (((RandomSource) target).random.nextInt() & 0x7fffffff) % bound;
                            break;
                        }
                      case 3:
                        Vm.resultReg = Vm.state.code[++Vm.ip] & 0xff;
                        Vm.state.registers[Vm.resultReg] = ((RandomSource) target).random.nextInt();
                        break;
                    }
                    break;
                }
                // pc resumes right after the last operand byte the chosen method consumed.
                Vm.state.pc = Vm.ip;
                continue;
              }
              case 86:
              if (true) {
                // EXECUTE instruction
                Vm.execute(code[++pc] & 0xff, code[++pc] & 0xff);
                continue;
              }
              case 87:
              if (true) {
                // REF_CAST instruction
                destReg = code[++pc] & 0xff;
                srcReg = code[++pc] & 0xff;
                byte typeIdx = code[++pc];
                // Passes on the exact type or when Vm.isAssignable holds in either direction, so
                // downcasts pass as well as upcasts. The handle is copied unchanged.
                byte elemType = heap.refCells[registers[srcReg]].type;
                if (typeIdx != elemType && !Vm.isAssignable(typeIdx, elemType) && !Vm.isAssignable(elemType, typeIdx)) {
                    throw new ClassCastException();
                }
                registers[destReg] = registers[srcReg];
                continue;
              }
              case 88:
              if (true) {
                // REF_INSTANCEOF instruction
                destReg = code[++pc] & 0xff;
                srcReg = code[++pc] & 0xff;
                byte typeIdx = code[++pc];
                registers[destReg] = 0;
                if (typeTags[srcReg] == 48) {
                    int ref = registers[srcReg];
                    // A ref cell of type 0 is a wrapper, and it matches only when it wraps a ref
                    // (type 48) of exactly typeIdx, with no assignability walk. Other refs match
                    // on an equal type or Vm.isAssignable, and tags other than 48 give 0.
                    if (heap.refCells[ref].type == 0) {
                        if (ref != 0 && ((ObjectRef) refs[ref & 0xffff]).type == 48 && ((ObjectRef) refs[ref & 0xffff]).subtype == typeIdx) {
                            registers[destReg] = 1;
                        }
                        continue;
                    }
                    if (heap.refCells[ref].type == typeIdx) {
                        registers[destReg] = 1;
                        continue;
                    }
                    if (Vm.isAssignable(heap.refCells[ref].type, typeIdx)) {
                        registers[destReg] = 1;
                    }
                }
                continue;
              }
              case 90:
              if (true) {
                // DECODE_METHOD instruction
                pc += 2;
                // Selects the tag table for the top-level routine. entryClass and entrySlot are
                // only stored.
                int routineIdx = readShort(pc += 2);
                entryClass = code[++pc] & 0xff;
                entrySlot = code[++pc] & 0xff;
                frame = new RecordData();
                frame.offset = pc + 1;
                frame.segment = (short) segmentIndex;
                frame.typeTags = tagTables[routineIdx];
                typeTags = tagTables[routineIdx];
                registers = new int[typeTags.length];
                continue;
              }
              case 91:
              if (true) {
                // STOP_PROC instruction
                codeSegments[segmentIndex] = null;
                return true;
              }
              case 100:
              if (true) {
                // DECODE_CONSTANTS instruction
                int length = readShort(pc += 2);
                constantData = new byte[length];
                System.arraycopy(code, pc + 1, constantData, 0, length);
                pc += length;
                continue;
              }
              case 102:
              if (true) {
                // LOAD_CONST instruction
                destReg = code[++pc] & 0xff;
                // The operand width follows the destination's tag: 4 bytes for int, 1 for boolean
                // and byte, 2 for char and short. A destination with any other tag reads no
                // operand bytes, so none may be encoded for it.
                operandByte = typeTags[destReg];
                switch (operandByte) {
                  case 1:
                    pc += 4;
                    // Big-endian: bytes 0x00 0x01 0x02 0x03 give 66051. The top byte is not masked
                    // because << 24 drops its sign extension.
                    registers[destReg] = code[pc - 3] << 24 | (code[pc - 2] & 0xff) << 16 | (code[pc - 1] & 0xff) << 8 | code[pc] & 0xff;
                    break;
                  case 2:
                    registers[destReg] = code[++pc] != 0 ? 1 : 0;
                    break;
                  case 3:
                    // readShort yields 0 to 65535, a char's range.
                    registers[destReg] = readShort(pc += 2);
                    break;
                  case 5:
                    // The short cast sign-extends, so 0xFFFF loads as -1.
                    registers[destReg] = (short) readShort(pc += 2);
                    break;
                  case 4:
                    // Byte constants are sign-extended, so 0x80 loads as -128.
                    registers[destReg] = code[++pc];
                    break;
                }
                continue;
              }
              case 103:
              if (true) {
                // DECODE_NEW_ARRAY instruction
                pc++;
                int offset = readShort(pc += 2);
                int dstIdx = code[++pc] & 0xff;
                switch (constantData[offset]) {
                  case 48:
                    Vm.loadString(registers, dstIdx, constantData, ++offset);
                    break;
                  case 64:
                    decodeConstant(registers, dstIdx, constantData[offset + 1] & 0xff, offset + 2);
                    break;
                }
                continue;
              }
              default:
                // An unknown opcode prints its position and the call stack through printCrash,
                // then throws, which ends execute.
                System.out.println("HOUSTON, we have a problem: instruction not implemented at ip " + pc);
                printCrash();
                throw new NullPointerException();
            } // end switch
        } // end while
    } // end execute

    // find the event handler of the given kind, searching up the class chain
    public final RecordData findHandler(byte typeByte, byte kind) {
        // Types are visited from typeByte up through the parents until parent 0. Within a type the
        // handler list is scanned from last to first, so a later declaration of a kind shadows an
        // earlier one, and a subclass handler shadows its parent's. Returns null when nothing
        // matches, including when typeByte is 0. For kind 3 declared only by A, a lookup from C
        // (parent B, parent A) finds it on the third type.
        RecordData routine = null;
        MethodInfo method;
        for (; typeByte != 0; typeByte = method.parent) {
            for (int handlerIdx = (method = methodTable[typeByte & 0xff]).handlerCount - 1; handlerIdx >= 0; handlerIdx--) {
                if (method.handlers[handlerIdx].kind == kind) {
                    routine = method.handlers[handlerIdx];
                    break;
                }
            }
            if (routine != null) {
                return routine;
            }
        }
        return null;
    }

    /**
     * Direct slot lookup with no inheritance; an empty slot yields null.
     */
    public final RecordData getHandler(int typeIdx, int routineIdx) {
        return methodTable[typeIdx].routines[routineIdx];
    }

    /**
     * Saves the running frame in callStack[callDepth] and switches to routine, with newRegs as its
     * register file and routine.typeTags as its tags. The saved pc is the last byte the call
     * instruction consumed, so a later RETURN_VALUE reads the caller's result register as the very
     * next byte.
     */
    public final void pushFrame(int[] newRegs, RecordData routine) {
        // When the stack is full it grows by 32: existing frame objects move over and fresh ones
        // fill the new slots, so every slot from callDepth up is non-null.
        if (callDepth == callStack.length) {
            // expand call stack
            CallFrame[] buffer = new CallFrame[callDepth + 32];
            for (int idx = callDepth - 1; idx >= 0; idx--) {
                buffer[idx] = callStack[idx];
            }
            for (int idx = buffer.length - 1; idx >= callDepth; idx--) {
                buffer[idx] = new CallFrame();
            }
            callStack = buffer;
        }
        // store current frame into call frame
        callStack[callDepth].routine = frame;
        callStack[callDepth].typeTags = typeTags;
        callStack[callDepth].registers = registers;
        callStack[callDepth].pc = pc;
        callDepth++;
        registers = newRegs;
        frame = routine;
        typeTags = routine.typeTags;
        codeSegment = routine.segment;
        code = codeSegments[codeSegment];
        pc = frame.offset - 1;
    }

    /**
     * Runs every handler registered on element to completion, in registration order, then restores
     * the interpreter state that was live at the call. The first pushFrame saves that state and
     * installs an empty RecordData whose offset 0 leaves pc at -1. Each handler frame is pushed on
     * top of it, so its final return lands on a saved pc of -1 and execute returns true. All
     * handlers receive the same argValues.
     */
    public final void dispatchEvent(Element element) {
        // add artificial stop frame
        pushFrame(null, new RecordData());
        for (int i = 0; i < element.count; i++) {
            // retrieve state from event
            RecordData routine = element.routines[i];
            int id = element.ids[i];
            // initialize register file
            int[] regs = new int[routine.typeTags.length];
            // Instance handlers get their object's handle in register 0, and static ones (id 0)
            // keep 0 there.
            if (id != 0) {
                regs[0] = id;
            }
            // initialize routine arguments
            for (int j = element.argCount - 1; j >= 0; j--) {
                // Argument j goes to the register named by argRegisters[j]. element.argCount must
                // not exceed the routine's argRegisters length.
                regs[routine.argRegisters[j]] = element.argValues[j];
            }
            pushFrame(regs, routine);
            // execute starts one byte before the handler's offset, matching the pc pushFrame just
            // set.
            execute(frame.segment, pc);
        }
        // reset interpreter
        callDepth--;
        pc = callStack[callDepth].pc;
        codeSegment = callStack[callDepth].routine.segment;
        code = codeSegments[codeSegment];
        registers = callStack[callDepth].registers;
        typeTags = callStack[callDepth].typeTags;
        frame = callStack[callDepth].routine;
        callStack[callDepth].restore();
    }

    /**
     * True when sub is sup or has sup among its ancestors, comparing ids while walking parent
     * links from sub. A sup whose id is 0, the root, accepts every type. For C with parent B with
     * parent A, isSubtype(C, A) checks C, then B, then A and returns true; isSubtype(A, C) reaches
     * the root and returns false.
     */
    public final boolean isSubtype(byte sub, byte sup) {
        byte id;
        boolean found = (id = methodTable[sup & 0xff].id) == 0;
        while (!found && (methodTable[sub & 0xff].id != 0)) {
            if (methodTable[sub & 0xff].id == id) {
                found = true;
            }
            else {
                sub = methodTable[sub & 0xff].parent;
            }
        }
        return found;
    }

    /**
     * Array type test. Both types need the same dims and kind. The element kind then decides:
     * instance subtypes are checked with isSubtype, ref subtypes with Vm.isAssignable, and
     * primitive kinds always match.
     */
    public final boolean isAssignable(byte from, byte to) {
        if ((typeInfos[from & 0xff].dims == typeInfos[to & 0xff].dims) && typeInfos[from & 0xff].kind == typeInfos[to & 0xff].kind) {
            byte supSub = typeInfos[to & 0xff].subtype;
            byte subSub = typeInfos[from & 0xff].subtype;
            if (typeInfos[from & 0xff].kind == 16) {
                return isSubtype(subSub, supSub);
            }
            if (typeInfos[from & 0xff].kind == 48) {
                return Vm.isAssignable(subSub, supSub);
            }
            // Primitive element kinds need only an equal kind and dims; their subtype byte is not
            // compared.
            return true;
        }
        return false;
    }

    // decode a constant array from the constant pool, returning the next position
    private int decodeConstant(int[] regs, int reg, int typeIdx, int pos) {
        // Each entry begins with a 16-bit count, and a primitive array then holds count elements
        // of its width: 4 bytes per int, 1 per boolean or byte, 2 per char or short. An int array
        // with count 2 spans 10 bytes, and the returned position is pos + 10.
        int count = ((constantData[pos] & 0xff) << 8 | (constantData[pos + 1] & 0xff));
        pos += 2;
        // For more than one dimension, each element is itself an encoded array, decoded
        // recursively into the outer int[]; each call continues at the position the previous one
        // returned.
        if (typeInfos[typeIdx].dims > 1) {
            int[] data;
            regs[reg] = heap.allocate((byte) typeIdx, new int[count]);
            int elemIdx = 0;
            // find the type with one dimension less
            while ((elemIdx < typeInfos.length) && ((typeInfos[elemIdx].kind != typeInfos[typeIdx].kind) || (typeInfos[elemIdx].subtype != typeInfos[typeIdx].subtype) || (typeInfos[elemIdx].dims != (typeInfos[typeIdx].dims - 1)))) {
                elemIdx++;
            }
            data = (int[]) arrayData[regs[reg]];
            for (int elem = 0; elem < count; elem++) {
                pos = decodeConstant(data, elem, elemIdx, pos);
            }
        }
        else {
            // A kind not listed here allocates nothing, leaves regs[reg] unchanged and consumes
            // only the count.
            switch (typeInfos[typeIdx].kind) {
              case 1:
                regs[reg] = heap.allocate((byte) typeIdx, new int[count]);
                int[] ints = (int[]) arrayData[regs[reg]];
                for (int elem = 0; elem < count; elem++) {
                    ints[elem] = (constantData[pos] & 0xff) << 24 | (constantData[pos + 1] & 0xff) << 16 | ((constantData[pos + 2] & 0xff) << 8 | constantData[pos + 3] & 0xff);
                    pos += 4;
                }
                break;
              case 2:
                regs[reg] = heap.allocate((byte) typeIdx, new boolean[count]);
                boolean[] booleans = (boolean[]) arrayData[regs[reg]];
                for (int elem = 0; elem < count; elem++) {
                    booleans[elem] = constantData[pos++] != 0;
                }
                break;
              case 3:
                regs[reg] = heap.allocate((byte) typeIdx, new char[count]);
                char[] chars = (char[]) arrayData[regs[reg]];
                for (int elem = 0; elem < count; elem++) {
                    chars[elem] = (char) ((constantData[pos] & 0xff) << 8 | constantData[pos + 1] & 0xff);
                    pos += 2;
                }
                break;
              case 4:
                regs[reg] = heap.allocate((byte) typeIdx, new byte[count]);
                byte[] bytes = (byte[]) arrayData[regs[reg]];
                for (int elem = 0; elem < count; elem++) {
                    bytes[elem] = constantData[pos++];
                }
                break;
              case 5:
                regs[reg] = heap.allocate((byte) typeIdx, new short[count]);
                short[] shorts = (short[]) arrayData[regs[reg]];
                for (int elem = 0; elem < count; elem++) {
                    shorts[elem] = (short) ((constantData[pos] & 0xff) << 8 | constantData[pos + 1] & 0xff);
                    pos += 2;
                }
                break;
              case 48:
                regs[reg] = heap.allocate((byte) typeIdx, new int[count]);
                int[] strings = (int[]) arrayData[regs[reg]];
                for (int elem = 0; elem < count; elem++) {
                    int strIdx = (constantData[pos] & 0xff) << 8 | constantData[pos + 1] & 0xff;
                    pos += 2;
                    // Each string element is a 16-bit offset into constantData. The +1 skips the
                    // same leading byte that DECODE_NEW_ARRAY skips after its 48 marker.
                    Vm.loadString(strings, elem, constantData, ++strIdx);
                }
                break;
            }
        }
        return pos;
    }

    // big-endian 16-bit value ending at the given position
    private int readShort(int at) {
        // Unsigned, 0 to 65535: bytes 0x01 and 0x2C at at - 1 and at give 300. Callers pass pc +=
        // 2, so the value is the two bytes after the old pc, and pc ends on the second of them.
        return (code[at - 1] & 0xff) << 8 | code[at] & 0xff;
    }

    /**
     * Prints the running routine, then each saved frame from the most recent down. A saved frame
     * whose routine offset is 0, such as the empty stop entry from dispatchEvent, prints as an
     * event invocation.
     */
    public final void printCrash() {
        System.out.println("VM Crash:");
        // A program that fails before its boot frame (op 90) has no routine to show.
        if (frame != null) {
            System.out.println("\tmethod: " + frame.segment + " # " + frame.offset + "; ip = " + pc);
        }
        for (int depth = callDepth - 1; depth >= 0; depth--) {
            if (callStack[depth].routine.offset == 0) {
                System.out.println("\tevent invocation");
            }
            else {
                System.out.println("\tmethod: " + callStack[depth].routine.segment + " # " + callStack[depth].routine.offset + "; ip = " + callStack[depth].pc);
            }
        }
    }

}
