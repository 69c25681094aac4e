/*
 * Runs the native operations of a register-based bytecode interpreter and supports its object
 * model. execute reads operand bytes that follow the shared Engine's program counter and uses each
 * one as a register index. It then calls rectangle, resource-cache, system, game-loop,
 * resource-loading and clock helpers and writes any result back to a register. Object references
 * travel as integer handles into state.refs or state.arrayData, and result handle 0 stands for no
 * object. setField writes object fields chosen by heap-cell type, release marks heap cells as
 * released, and loadString turns encoded bytes into a Link handle. execute, setField, release and
 * typeIndexOf all read the static state field, so it must be set first.
 */
package unnamed;

import com.garsazo.dotama.bootstrap.AEEMidlet;

import java.util.Random;

import javax.microedition.lcdui.Display;

/**
 * Holds only static members, so there is one decoder at a time; the public operand fields are
 * overwritten by each execute call and keep the last op's values afterwards.
 */
public final class Vm {

    // decoder state shared by the op handlers
    public static Engine state;
    public static int ip;        // per-step instruction pointer
    public static int resultReg;   // current destination register
    /**
     * Register indices decoded from the current op's operand bytes, each in 0..255 after masking.
     */
    public static int argA, argB, argC, argD, argE;
    public static int argF;

    // opcode implementations
    public static void execute(int group, int op) {
        // Each operand read pre-increments ip, so the first operand is the byte right after pc;
        // when the op returns, pc is left on the last operand byte consumed, and an op with no
        // operands leaves pc unchanged.
        ip = state.pc;
        // An unknown group or op reads no operands and changes nothing but the write-back of the
        // same pc.
        switch (group) {
            case 0x05:
                switch (op) {
                    // rect.intersects
                    case 0x01:
                        // Masking with 255 turns a negative code byte into an index in 0..255, so
                        // byte 0xF0 selects register 240 rather than -16.
                        argA = state.code[++ip] & 255;
                        argB = state.code[++ip] & 255;
                        resultReg = state.code[++ip] & 255;
                        // Both operand registers hold handles into state.refs that must name Rect
                        // objects; the boolean answer is stored as 1 or 0.
                        state.registers[resultReg] = Rect.intersects((Rect)state.refs[state.registers[argA]], (Rect)state.refs[state.registers[argB]])?1:0;
                        break;
                    // rect.contains
                    case 0x02:
                        argA = state.code[++ip] & 255;
                        argB = state.code[++ip] & 255;
                        resultReg = state.code[++ip] & 255;
                        state.registers[resultReg] = Rect.contains((Rect)state.refs[state.registers[argA]], (Rect)state.refs[state.registers[argB]])?1:0;
                        break;
                }
                break;

            case 0x06:
                switch (op) {
                    // resource.remove
                    case 0x01:
                        argA = state.code[++ip] & 255;
                        // The register value itself is passed to the cache as an int key, not
                        // resolved through refs.
                        ResourceCache.remove(state.registers[argA]);
                        break;
                    // resource.get
                    case 0x02:
                        argA = state.code[++ip] & 255;
                        resultReg = state.code[++ip] & 255;
                        Object obj = ResourceCache.get(state.registers[argA]);
                        // A cache miss gives handle 0. A hit wraps the pooled object in a new
                        // ObjectRef that carries the heap cell's type, and the handle of that
                        // wrapper is returned, not the handle of the object itself.
                        state.registers[resultReg] = ((obj==null)?0:(ObjectRef.create((byte)0x30, state.heap.refCells[((PooledObject)obj).handle].type, (PooledObject)obj)).handle);
                        break;
                    // resource.add
                    case 0x03:
                        argA = state.code[++ip] & 255;
                        // The register holds a handle into arrayData whose slot must be an int[];
                        // the same holds for resource.store below.
                        ResourceCache.add((int[])state.arrayData[state.registers[argA]]);
                        break;
                    // resource.retain
                    case 0x04:
                        argA = state.code[++ip] & 255;
                        ResourceCache.retain(state.registers[argA]);
                        break;
                    // resource.store
                    case 0x05:
                        argA = state.code[++ip] & 255;
                        ResourceCache.store((int[])state.arrayData[state.registers[argA]]);
                        break;
                    // resource.put
                    case 0x06:
                        argA = state.code[++ip] & 255;
                        argB = state.code[++ip] & 255;
                        argC = state.code[++ip] & 255;
                        ResourceCache.put(state.registers[argA], state.registers[argB], state.registers[argC]);
                        break;
                }
                break;

            case 0x09:
                switch (op) {
                    // system.applicationProperty
                    case 0x01:
                        argA = state.code[++ip] & 255;
                        resultReg = state.code[++ip] & 255;
                        Link link = (Link)state.refs[state.registers[argA]];
                        Link retVal = null;
                        // getAppProperty on the running MIDlet returns null for an absent key,
                        // which leads to handle 0; a present value is copied into a new Link,
                        // whose handle is returned.
                        String value = AEEMidlet.instance.getAppProperty(link.key());
                        if (value != null) {
                            retVal = new Link(value);
                        }
                        state.registers[resultReg] = ((retVal==null)?0:retVal.handle);
                        break;
                    // system.log
                    case 0x02:
                        argA = state.code[++ip] & 255;
                        Link linkMsg = (Link)state.refs[state.registers[argA]];
                        // Writes the Link's key followed by a line break; system.print below
                        // writes it without one.
                        System.out.println(linkMsg.key());
                        break;
                    // system.random
                    case 0x03:
                        resultReg = state.code[++ip] & 255;
                        // The Random is made on the first system.random call and then shared
                        // through Utils.random, so later calls continue one sequence.
                        if (Utils.random == null) {
                            Utils.random = new Random();
                        }
                        // nextInt covers the whole int range, so scripts can receive negative
                        // values.
                        state.registers[resultReg] = Utils.random.nextInt();
                        break;
                    // system.print
                    case 0x04:
                        argA = state.code[++ip] & 255;
                        Link printed = (Link)state.refs[state.registers[argA]];
                        System.out.print(printed.key());
                        break;
                    // system.readShort (little-endian, sign-extended)
                    case 0x05:
                        argA = state.code[++ip] & 255;
                        argB = state.code[++ip] & 255;
                        resultReg = state.code[++ip] & 255;
                        byte[] buf = (byte[])state.arrayData[state.registers[argA]];
                        int pos = state.registers[argB];
                        // The low byte is masked so its sign does not spread, while the high byte
                        // keeps its sign before the short cast; bytes 0x34 then 0xFF give 0x34 |
                        // (-1 << 8) = 0xFFFFFF34, stored as -204, and both pos and pos + 1 must
                        // lie inside buf.
                        state.registers[resultReg] = (short)((0xff & buf[pos]) | buf[pos + 1] << 8);
                        break;
                    // system.openLink
                    case 0x06:
                        argA = state.code[++ip] & 255;
                        resultReg = state.code[++ip] & 255;
                        state.registers[resultReg] = Utils.openLink((Link)state.refs[state.registers[argA]]);
                        break;
                    // system.connected
                    case 0x07:
                        resultReg = state.code[++ip] & 255;
                        // Writes 1 without checking anything, so scripts testing this flag always
                        // see a connection.
                        state.registers[resultReg] = 1;
                        break;
                    // system.copy
                    case 0x08:
                        argA = state.code[++ip] & 255;
                        argB = state.code[++ip] & 255;
                        argC = state.code[++ip] & 255;
                        argD = state.code[++ip] & 255;
                        argE = state.code[++ip] & 255;
                        // Copies between the resolved backing arrays: source at register B,
                        // destination at register D, length from register E; System.arraycopy
                        // throws if either range is out of bounds or the array types do not match.
                        System.arraycopy(ObjectRef.resolve((ObjectRef)state.refs[state.registers[argA]]), state.registers[argB], ObjectRef.resolve((ObjectRef)state.refs[state.registers[argC]]), state.registers[argD], state.registers[argE]);
                        break;
                    // system.writeBits
                    case 0x09:
                        argA = state.code[++ip] & 255;
                        argB = state.code[++ip] & 255;
                        argC = state.code[++ip] & 255;
                        argD = state.code[++ip] & 255;
                        // Register A and register B are passed first, then the byte array named by
                        // register C and the value of register D, in the order Utils.writeBits
                        // takes them.
                        Utils.writeBits(state.registers[argA], state.registers[argB], (byte[])state.arrayData[state.registers[argC]], state.registers[argD]);
                        break;
                    // system.showKeypad
                    case 0x0A:
                        argA = state.code[++ip] & 255;
                        argB = state.code[++ip] & 255;
                        // Only the stored position and the visible flag change here;
                        // system.hideKeypad later clears the flag but leaves the last position in
                        // place.
                        GameScreen.instance.keypadX = state.registers[argA];
                        GameScreen.instance.keypadY = state.registers[argB];
                        GameScreen.instance.keypadVisible = true;
                        break;
                    // system.intToBytes
                    case 0x0B:
                        argA = state.code[++ip] & 255;
                        resultReg = state.code[++ip] & 255;
                        // The register value becomes a fresh byte array that is then stored on the
                        // heap as a new array object.
                        byte[] bytes = Utils.intToBytes(state.registers[argA]);
                        // The element type is looked up at run time. If no type-table row matches,
                        // typeIndexOf returns 0, which is also the index of a real first row.
                        state.registers[resultReg] = state.heap.allocate(typeIndexOf(((byte)0x04), ((byte)0x00), ((byte)1)), bytes);
                        break;
                    // system.readUShort
                    case 0x0C:
                        argA = state.code[++ip] & 255;
                        argB = state.code[++ip] & 255;
                        resultReg = state.code[++ip] & 255;
                        int lo = state.registers[argA];
                        int hi = state.registers[argB];
                        // Registers may hold signed byte values in -128..127; adding 256 maps them
                        // to 0..255, so lo = -1 and hi = 0x12 give 255 + 0x1200 = 0x12FF, that is
                        // 4863.
                        if (lo < 0) {
                            lo += 256;
                        }
                        if (hi < 0) {
                            hi += 256;
                        }
                        // The char cast keeps only the low 16 bits, so the result always lies in
                        // 0..65535 even if hi was above 255.
                        state.registers[resultReg] = (char)(lo + (hi << 8));
                        break;
                    // system.vibrate
                    case 0x0D:
                        argA = state.code[++ip] & 255;
                        resultReg = state.code[++ip] & 255;
                        // Register A gives the duration passed to the MIDP Display.vibrate call,
                        // and its boolean return is stored as 1 or 0.
                        state.registers[resultReg] = ((Display.getDisplay(AEEMidlet.instance).vibrate(state.registers[argA]))?1:0);
                        break;
                    // system.hideKeypad
                    case 0x0E:
                        GameScreen.instance.keypadVisible = false;
                        break;
                    // system.readNibble
                    case 0x0F:
                        argA = state.code[++ip] & 255;
                        argB = state.code[++ip] & 255;
                        argC = state.code[++ip] & 255;
                        resultReg = state.code[++ip] & 255;
                        // Passes register A, the byte array named by register B and register C to
                        // Utils.readBits and stores its int result.
                        state.registers[resultReg] = Utils.readBits(state.registers[argA], (byte[])state.arrayData[state.registers[argB]], state.registers[argC]);
                        break;
                }
                break;

            case 0x0A:
                switch (op) {
                    // thread.shutdown
                    case 0x01:
                        // Only asks the game core to stop; this op reads no operands.
                        GameCore.requestStop();
                        break;
                    // thread.addSprite
                    case 0x02:
                        argA = state.code[++ip] & 255;
                        resultReg = state.code[++ip] & 255;
                        Sprite2 sprite = GameCore.addSprite((Rect)state.refs[state.registers[argA]]);
                        // The sprite's handle is stored with no null check, so addSprite must
                        // return an object here.
                        state.registers[resultReg] = sprite.handle;
                        break;
                    // thread.setActiveScreen
                    case 0x03:
                        argA = state.code[++ip] & 255;
                        GameCore.setActiveScreen(state.registers[argA]);
                        break;
                    // thread.removeScreenMessages
                    case 0x04:
                        argA = state.code[++ip] & 255;
                        GameCore.removeScreenMessages(state.registers[argA]);
                        break;
                    // thread.run
                    case 0x05:
                        argA = state.code[++ip] & 255;
                        // The operand byte is read only so that ip steps past it, since
                        // runMainLoop takes no argument.
                        GameCore.runMainLoop();
                        break;
                    // thread.findTimers
                    case 0x06:
                        argA = state.code[++ip] & 255;
                        resultReg = state.code[++ip] & 255;
                        ScheduledEvent[] found = GameCore.findTimersByKind(state.registers[argA]);
                        // When no timers are found, the result register keeps its old value
                        // instead of receiving 0.
                        if (found != null) {
                            // The new int array has the same length as found, so handles and found
                            // are walked in step. Null entries are stored as handle 0.
                            int handle = state.heap.allocate(typeIndexOf(((byte)0x30), ((byte)0x0F), ((byte)1)), new int[found.length]);
                            state.registers[resultReg] = handle;
                            int[] handles = ((int[])state.arrayData[handle]);
                            for (int i = 0; i < handles.length; i++) {
                                ScheduledEvent timer = found[i];
                                handles[i] = ((timer==null)?0:timer.handle);
                            }
                        }
                        break;
                    // thread.removeSprite
                    case 0x07:
                        argA = state.code[++ip] & 255;
                        GameCore.removeSprite((Sprite2)state.refs[state.registers[argA]]);
                        break;
                }
                break;

            case 0x12:
                switch (op) {
                    // resources.load
                    case 0x01:
                        argA = state.code[++ip] & 255;
                        resultReg = state.code[++ip] & 255;
                        // The register must hold a handle to a Resources object; the handle of the
                        // object returned by load is stored, and that object must not be null.
                        Resources res = Resources.load((Resources)state.refs[state.registers[argA]]);
                        state.registers[resultReg] = res.handle;
                        break;
                }
                break;

            case 0x17:
                switch (op) {
                // clock.reset
                case 0x01:
                    Clock.reset();
                    break;

                // clock.schedule
                case 0x02:
                    argA = state.code[++ip] & 255;
                    argB = state.code[++ip] & 255;
                    argC = state.code[++ip] & 255;
                    Clock.schedule(
                        state.registers[argA],
                        state.registers[argB],
                        state.registers[argC]
                    );
                    break;

                // clock.start
                case 0x03:
                    Clock.start();
                    break;

                // clock.advance
                case 0x04:
                    argA = state.code[++ip] & 255;
                    Clock.advance(state.registers[argA]);
                    break;

                // operands are consumed, nothing else is done
                case 0x05:
                    argA = state.code[++ip] & 255;
                    argB = state.code[++ip] & 255;

                    break;

                // clock.findDueBatch
                case 0x06:
                    argA = state.code[++ip] & 255;
                    argB = state.code[++ip] & 255;
                    resultReg = state.code[++ip] & 255;
                    {
                        DataMessage[] eventsArr = null;
                        // The register names an int[] of handles into refs; each is cast to
                        // DataMessage, and a null array is passed on to findEvent as a null event
                        // array.
                        int[] arrRefs = ((int[])state.arrayData[state.registers[argA]]);
                        if (arrRefs != null) {
                            eventsArr = new DataMessage[arrRefs.length];
                            for (int i = 0; i < arrRefs.length; i++) {
                                    eventsArr[i] = ((DataMessage)state.refs[arrRefs[i]]);
                            }
                        }
                        // The second argument is the raw int[] named by register B, passed without
                        // conversion.
                        DataMessage result = Clock.findEvent(eventsArr, ((int[])state.arrayData[state.registers[argB]]));
                        state.registers[resultReg] = (result==null)?0:result.handle;
                    }
                    break;

                // clock.findDue
                case 0x07:
                    argA = state.code[++ip] & 255;
                    argB = state.code[++ip] & 255;
                    resultReg = state.code[++ip] & 255;

                    {
                        // A handle of 0 resolves to whatever refs holds at slot 0, and that value
                        // is passed on to findDue as is.
                        DataMessage singleEvent = (DataMessage)state.refs[state.registers[argA]];
                        int predicate = state.registers[argB];
                        DataMessage result = Clock.findDue(singleEvent, predicate);
                        state.registers[resultReg] = (result==null)?0:result.handle;
                    }
                    break;
                // clock.now
                case 0x08:
                    argA = state.code[++ip] & 255;
                    resultReg = state.code[++ip] & 255;

                    // Stores Clock.timeOf for the DataMessage named by register A.
                    state.registers[resultReg] = Clock.timeOf((DataMessage)state.refs[state.registers[argA]]);
                    break;

                 // clock.state
                case 0x09:
                    argA = state.code[++ip] & 255;
                    resultReg = state.code[++ip] & 255;

                    // Stores Clock.phaseOf for the same kind of DataMessage operand as clock.now.
                    state.registers[resultReg] = Clock.phaseOf((DataMessage)state.refs[state.registers[argA]]);
                    break;

                // clock.stop
                case 0x0A:
                    Clock.stop();
                    break;

                // clock.setMessage
                case 0x0B:
                    argA = state.code[++ip] & 255;
                    argB = state.code[++ip] & 255;
                    argC = state.code[++ip] & 255;
                    argD = state.code[++ip] & 255;

                    // One DataMessage and three plain register values are passed in operand order,
                    // and nothing is written back.
                    Clock.configure(
                        (DataMessage)state.refs[state.registers[argA]],
                        state.registers[argB],
                        state.registers[argC],
                        state.registers[argD]
                    );
                    break;

                // clock.setLooping
                case 0x0C:
                    argA = state.code[++ip] & 255;
                    argB = state.code[++ip] & 255;
                    resultReg = state.code[++ip] & 255;

                    // Any non-zero value in register B means true; the int that setLooping returns
                    // is stored in the result register.
                    state.registers[resultReg] = Clock.setLooping(
                        (DataMessage)state.refs[state.registers[argA]],
                        (0 != state.registers[argB])
                    );
                    break;
            }
            break;
        }
        // Writing ip back is how the interpreter learns how many operand bytes this op consumed.
        state.pc = ip;
    }


    // write an object field by kind/field id
    public static void setField(int objReg, int field, int srcReg) {
        // The object's handle indexes both the heap's cell table, whose type byte picks the class
        // to cast to, and state.refs, which holds the object itself.
        byte kind = state.heap.refCells[state.registers[objReg]].type;
        Object obj = state.refs[state.registers[objReg]];
        // An unknown type byte returns at once, and an unknown field id within a known type writes
        // nothing.
        switch (kind) {
            case 0x05: {
                switch (field) {
                    case 0x01: ((Rect)obj).x = state.registers[srcReg]; break;
                    case 0x02: ((Rect)obj).y = state.registers[srcReg]; break;
                    case 0x03: ((Rect)obj).width = state.registers[srcReg]; break;
                    case 0x04: ((Rect)obj).height = state.registers[srcReg]; break;
                }
                break;
            }
            case 0x11: {
                switch (field) {
                    // Any non-zero register value makes the sprite visible.
                    case 0x01: ((Sprite2)obj).visible = (state.registers[srcReg]!=0); break;
                    case 0x02: ((Sprite2)obj).colorKey = state.registers[srcReg]; break;
                    // The layer goes through GameCore.setLayer instead of a plain field write.
                    case 0x03: GameCore.setLayer((Sprite2)obj, state.registers[srcReg]); break;
                    // Reference fields take the object that the source register's handle names in
                    // refs, with no type check beyond the cast.
                    case 0x04: ((Sprite2)obj).bounds = (Rect)state.refs[state.registers[srcReg]]; break;
                    case 0x05: ((Sprite2)obj).spriteState = (DrawBuffer)state.refs[state.registers[srcReg]]; break;
                    case 0x06: ((Sprite2)obj).frameIndex = state.registers[srcReg]; break;
                    case 0x07: ((Sprite2)obj).factory = (PaintMessage)state.refs[state.registers[srcReg]]; break;
                    case 0x08: ((Sprite2)obj).inputMessage = (InputMessage)state.refs[state.registers[srcReg]]; break;
                }
                break;
            }
            case 0x12: {
                switch (field) {
                    case 0x01: {
                        short[][] texts = null;
                        // The source register names an int[] of handles into arrayData; each
                        // handle is resolved to a short[], and a null handle array sets the table
                        // to null.
                        int[] refs = ((int[])state.arrayData[state.registers[srcReg]]);
                        if (refs != null) {
                            texts = new short[refs.length][];
                            for (int i = 0; i < refs.length; i++) {
                                    texts[i] = ((short[])state.arrayData[refs[i]]);
                            }
                        }
                        ((Resources)obj).shortTable = texts;
                        break;
                    }
                    case 0x02: {
                        Object[] texts = null;
                        int[] refs = ((int[])state.arrayData[state.registers[srcReg]]);
                        if (refs != null) {
                            texts = new Object[refs.length];
                            for (int i = 0; i < refs.length; i++) {
                                    // Each handle names an ObjectRef in refs, and the resolved
                                    // object, not the wrapper, is what goes into the table.
                                    texts[i] = ObjectRef.resolve((ObjectRef)state.refs[refs[i]]);
                            }
                        }
                        ((Resources)obj).objectTable = texts;
                        break;
                    }
                    // Unlike fields 1 and 2, the data table takes the short[] named by the
                    // register directly, with no handle list.
                    case 0x03: ((Resources)obj).dataTable = ((short[])state.arrayData[state.registers[srcReg]]); break;
                }
                break;
            }
            case 0x0d: {
                switch (field) {
                    case 0x01: ((PaintMessage)obj).bounds = (Rect)state.refs[state.registers[srcReg]]; break;
                    case 0x02: ((PaintMessage)obj).target = (Sprite2)state.refs[state.registers[srcReg]]; break;
                }
                break;
            }
            case 0x0f: {
                switch (field) {
                    case 0x01: ((ScheduledEvent)obj).element = (ScreenMessage)state.refs[state.registers[srcReg]]; break;
                }
                break;
            }
            case 0x01: {
                switch (field) {
                    case 0x01: ((TextLayout)obj).style = state.registers[srcReg]; break;
                    case 0x02: ((TextLayout)obj).size = state.registers[srcReg]; break;
                }
                break;
            }
            default: return;
        }
    }


    public static void release(Object ref) {
        // A null reference is ignored.
        if (ref == null) return;
        short cellId = ((PooledObject)ref).handle;
        // Level -1 marks a released cell, so a second release of the same object returns here and
        // onRelease runs at most once for each cell.
        if (state.heap.refCells[cellId].level == -1) return;
        state.heap.refCells[cellId].level = -1;
        // If the cell has a wrapper object, the wrapper's own cell is marked released too, so both
        // handles read as freed.
        if (state.heap.refCells[cellId].wrapper != null) {
            state.heap.refCells[state.heap.refCells[cellId].wrapper.handle].level = -1;
        }
        ((PooledObject)ref).onRelease();
    }

    public static void loadString(int[] dst, int slot, byte[] data, int off) {
        // The kind byte at off picks the encoding; only kind 0x08 is decoded, and any other kind
        // stores handle 0.
        int kind = data[(off)];
        Link lnk = null;
        switch (kind) {
            case 0x08: {
                // Reads a big-endian 16-bit length and then that many big-endian 16-bit chars, so
                // bytes 08 00 02 00 41 00 42 give the string "AB".
                off++;
                int hi = (data[off] & 255) << 8;
                off++;
                int lo = data[off] & 255;
                int len = hi | lo;
                char[] temp = new char[len];
                for (int i = 0; i < len; i++) {
                    off++;
                    int c_hi = (data[off] & 255) << 8;
                    off++;
                    int c_lo = data[off] & 255;
                    temp[i] = (char)(c_hi | c_lo);
                }
                lnk = new Link(temp);
                break;
            }

            default:
                break;
        }
        // off is a local copy, so the caller's offset does not move; the new Link's handle, or 0,
        // goes into dst[slot].
        dst[slot] = ((lnk==null)?0:lnk.handle);
    }

    public static byte typeIndexOf(byte kind, byte subtype, byte dims) {
        // A linear scan returns the index of the first row whose kind, subtype and dims all match,
        // narrowed to a byte.
        for (int i = 0; i < state.typeInfos.length; i++) {
            if (kind == state.typeInfos[i].kind &&
                    subtype == state.typeInfos[i].subtype &&
                    dims == state.typeInfos[i].dims) {
                return (byte)i;
            }
        }
        return 0;
    }

    // assignment compatibility check
    public static boolean isAssignable(byte to, byte from) {
        // Equal type bytes always match, and a source of 0x00 may be assigned to any target.
        if (to == from || from == 0x00) return true;
        switch (to) {
            // For these four targets, a source of 0x0B is also accepted; every other case reaches
            // the default branch and is refused.
            case 0x0C: case 0x0D: case 0x0E: case 0x10:
                if (from == 0x0B) return true;
            default:
                return false;
        }
    }
}
