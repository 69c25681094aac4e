package unnamed;

import com.garsazo.dotama.bootstrap.AEEMidlet;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Vm {

    // decoder state shared by the op handlers
    public static Engine engine;
    public static int ip;        // per-step instruction pointer
    public static int destReg;   // current destination register
    public static int argA, argB, argC, argD, argE;
    public static int spare;

    // opcode implementations
    public static void execute(int group, int op) {
        // The instruction pointer is copied in from the engine at entry and written back at the
        // end. Each operand fetch pre-increments ip, so ip finishes on the last operand byte of
        // the current instruction.
        ip = engine.savedIp;
        switch (group) {
            case 0x05:
                switch (op) {
                    // rect.intersects
                    case 0x01:
                        argA = engine.code[++ip] & 255;
                        argB = engine.code[++ip] & 255;
                        destReg = engine.code[++ip] & 255;
                        engine.registers[destReg] = Rect.intersects((Rect)engine.objects[engine.registers[argA]], (Rect)engine.objects[engine.registers[argB]])?1:0;
                        break;
                    // rect.contains
                    case 0x02:
                        argA = engine.code[++ip] & 255;
                        argB = engine.code[++ip] & 255;
                        destReg = engine.code[++ip] & 255;
                        engine.registers[destReg] = Rect.contains((Rect)engine.objects[engine.registers[argA]], (Rect)engine.objects[engine.registers[argB]])?1:0;
                        break;
                }
                break;

            case 0x06:
                switch (op) {
                    // resource.remove
                    case 0x01:
                        argA = engine.code[++ip] & 255;
                        ResourceCache.remove(engine.registers[argA]);
                        break;
                    // resource.get
                    case 0x02:
                        argA = engine.code[++ip] & 255;
                        destReg = engine.code[++ip] & 255;
                        Object obj = ResourceCache.get(engine.registers[argA]);
                        // A cache miss gives handle 0. A hit wraps the pooled object in a new
                        // ObjectRef that carries the heap cell's flags, and the handle of that
                        // wrapper is returned, not the handle of the object itself.
                        engine.registers[destReg] = ((obj==null)?0:(ObjectRef.create((byte)0x30, engine.heap.cells[((PooledObject)obj).handle].flags, (PooledObject)obj)).handle);
                        break;
                    // resource.add
                    case 0x03:
                        argA = engine.code[++ip] & 255;
                        ResourceCache.add((int[])engine.arrays[engine.registers[argA]]);
                        break;
                    // resource.retain
                    case 0x04:
                        argA = engine.code[++ip] & 255;
                        ResourceCache.retain(engine.registers[argA]);
                        break;
                    // resource.store
                    case 0x05:
                        argA = engine.code[++ip] & 255;
                        ResourceCache.store((int[])engine.arrays[engine.registers[argA]]);
                        break;
                    // resource.put
                    case 0x06:
                        argA = engine.code[++ip] & 255;
                        argB = engine.code[++ip] & 255;
                        argC = engine.code[++ip] & 255;
                        ResourceCache.put(engine.registers[argA], engine.registers[argB], engine.registers[argC]);
                        break;
                }
                break;

            case 0x09:
                switch (op) {
                    // system.applicationProperty
                    case 0x01:
                        argA = engine.code[++ip] & 255;
                        destReg = engine.code[++ip] & 255;
                        Link link = (Link)engine.objects[engine.registers[argA]];
                        Link retVal = null;
                        String value = ((MIDlet)AEEMidlet.instance).getAppProperty(link.key());
                        if (value != null) {
                            retVal = new Link(value);
                        }
                        // A missing application property is returned as handle 0 rather than as an
                        // empty link.
                        engine.registers[destReg] = ((retVal==null)?0:retVal.handle);
                        break;
                    // system.log
                    case 0x02:
                        argA = engine.code[++ip] & 255;
                        Link linkMsg = (Link)engine.objects[engine.registers[argA]];
                        System.out.println(linkMsg.key());
                        break;
                    // system.random
                    case 0x03:
                        destReg = engine.code[++ip] & 255;
                        // The shared generator is created only on first use and is then reused by
                        // every later call.
                        if (Utils.random == null) {
                            Utils.random = new Random();
                        }
                        engine.registers[destReg] = Utils.random.nextInt();
                        break;
                    // system.print
                    case 0x04:
                        argA = engine.code[++ip] & 255;
                        Link linkMsg2 = (Link)engine.objects[engine.registers[argA]];
                        System.out.print(linkMsg2.key());
                        break;
                    // system.readShort (little-endian, sign-extended)
                    case 0x05:
                        argA = engine.code[++ip] & 255;
                        argB = engine.code[++ip] & 255;
                        destReg = engine.code[++ip] & 255;
                        byte[] buf = (byte[])engine.arrays[engine.registers[argA]];
                        int pos = engine.registers[argB];
                        // Reads a little-endian 16-bit value at pos and pos+1, so pos+1 must be
                        // inside buf. The low byte is masked to 0..255 and the high byte keeps its
                        // sign, so bytes 0x34,0xFF give 0xFF34, which the short cast turns into
                        // -204.
                        engine.registers[destReg] = (short)((short)(0xff & buf[pos]) | (short)((short)buf[pos + 1] << 8));
                        break;
                    // system.openLink
                    case 0x06:
                        argA = engine.code[++ip] & 255;
                        destReg = engine.code[++ip] & 255;
                        engine.registers[destReg] = Utils.openLink((Link)engine.objects[engine.registers[argA]]);
                        break;
                    // system.connected
                    case 0x07:
                        destReg = engine.code[++ip] & 255;
                        // This always reports 1.
                        engine.registers[destReg] = ((1==1)?1:0);
                        break;
                    // system.copy
                    case 0x08:
                        argA = engine.code[++ip] & 255;
                        argB = engine.code[++ip] & 255;
                        argC = engine.code[++ip] & 255;
                        argD = engine.code[++ip] & 255;
                        argE = engine.code[++ip] & 255;
                        // Both operands are resolved through ObjectRef to the arrays behind them.
                        // System.arraycopy then checks the bounds and element types and throws if
                        // they do not fit.
                        System.arraycopy(ObjectRef.resolve((ObjectRef)engine.objects[engine.registers[argA]]), engine.registers[argB], ObjectRef.resolve((ObjectRef)engine.objects[engine.registers[argC]]), engine.registers[argD], engine.registers[argE]);
                        break;
                    // system.writeBits
                    case 0x09:
                        argA = engine.code[++ip] & 255;
                        argB = engine.code[++ip] & 255;
                        argC = engine.code[++ip] & 255;
                        argD = engine.code[++ip] & 255;
                        Utils.writeBits(engine.registers[argA], engine.registers[argB], (byte[])engine.arrays[engine.registers[argC]], engine.registers[argD]);
                        break;
                    // system.showKeypad
                    case 0x0A:
                        argA = engine.code[++ip] & 255;
                        argB = engine.code[++ip] & 255;
                        int keypadX = engine.registers[argA];
                        int keypadY = engine.registers[argB];
                        GameScreen.instance.keypadX = keypadX;
                        GameScreen.instance.keypadY = keypadY;
                        // Only stores the position and the visibility flag. Drawing the keypad is
                        // left to GameScreen.
                        GameScreen.instance.keypadVisible = true;
                        break;
                    // system.intToBytes
                    case 0x0B:
                        argA = engine.code[++ip] & 255;
                        destReg = engine.code[++ip] & 255;
                        byte[] bytes = Utils.intToBytes(engine.registers[argA]);
                        // The element type is looked up at run time. If no type-table row matches,
                        // indexOfEntry returns 0, which is also the index of a real first row.
                        engine.registers[destReg] = engine.heap.allocate(indexOfEntry(((byte)0x04), ((byte)0x00), ((byte)1)), bytes);
                        break;
                    // system.readUShort
                    case 0x0C:
                        argA = engine.code[++ip] & 255;
                        argB = engine.code[++ip] & 255;
                        destReg = engine.code[++ip] & 255;
                        int lo = engine.registers[argA];
                        int hi = engine.registers[argB];
                        // A register holding a signed byte such as -1 becomes 255 here, so that it
                        // does not borrow from the high byte.
                        if (lo < 0) {
                            lo += 256;
                        }
                        if (hi < 0) {
                            hi += 256;
                        }
                        // The char cast keeps only the low 16 bits, so the result is always in
                        // 0..65535. For example lo=0x34 and hi=0x12 give 0x1234.
                        engine.registers[destReg] = (char)(lo + (hi << 8));
                        break;
                    // system.vibrate
                    case 0x0D:
                        argA = engine.code[++ip] & 255;
                        destReg = engine.code[++ip] & 255;
                        // Returns 1 only when the display accepts the vibration request, and 0
                        // otherwise.
                        engine.registers[destReg] = ((Display.getDisplay(AEEMidlet.instance).vibrate(engine.registers[argA]))?1:0);
                        break;
                    // system.hideKeypad
                    case 0x0E:
                        GameScreen.instance.keypadVisible = false;
                        break;
                    // system.readNibble
                    case 0x0F:
                        argA = engine.code[++ip] & 255;
                        argB = engine.code[++ip] & 255;
                        argC = engine.code[++ip] & 255;
                        destReg = engine.code[++ip] & 255;
                        engine.registers[destReg] = Utils.readNibble(engine.registers[argA], (byte[])engine.arrays[engine.registers[argB]], engine.registers[argC]);
                        break;
                }
                break;

            case 0x0A:
                switch (op) {
                    // thread.shutdown
                    case 0x01:
                        GameCore.requestStop();
                        break;
                    // thread.addSprite
                    case 0x02:
                        argA = engine.code[++ip] & 255;
                        destReg = engine.code[++ip] & 255;
                        Sprite2 sprite = GameCore.addSprite((Rect)engine.objects[engine.registers[argA]]);
                        engine.registers[destReg] = sprite.handle;
                        break;
                    // thread.setActiveScreen
                    case 0x03:
                        argA = engine.code[++ip] & 255;
                        GameCore.setActiveScreen((int)engine.registers[argA]);
                        break;
                    // thread.removeScreenMessages
                    case 0x04:
                        argA = engine.code[++ip] & 255;
                        GameCore.removeScreenMessages(engine.registers[argA]);
                        break;
                    // thread.run
                    case 0x05:
                        // The operand byte is read only to move ip past it, and its register value
                        // is never used.
                        argA = engine.code[++ip] & 255;
                        GameCore.runMainLoop();
                        break;
                    // thread.findTimers
                    case 0x06:
                        argA = engine.code[++ip] & 255;
                        destReg = engine.code[++ip] & 255;
                        ScheduledEvent[] found = GameCore.findTimersByKind(engine.registers[argA]);
                        // The destination register is written only when timers are found. On null
                        // it keeps its previous value.
                        int[] arr = new int[1];
                        if (found != null) {
                            // The new int array has the same length as found, so td and found are
                            // walked in step. Null entries are stored as handle 0.
                            arr[0] = engine.heap.allocate(indexOfEntry(((byte)0x30), ((byte)0x0F), ((byte)1)), new int[found.length]);
                            engine.registers[destReg] = arr[0];
                            int[] td = ((int[])engine.arrays[arr[0]]);
                            for (int i = 0; i < td.length; i++) {
                                ScheduledEvent st = found[i];
                                td[i] = ((st==null)?0:st.handle);
                            }
                        }
                        break;
                    // thread.removeSprite
                    case 0x07:
                        argA = engine.code[++ip] & 255;
                        GameCore.removeSprite((Sprite2)engine.objects[engine.registers[argA]]);
                        break;
                }
                break;

            case 0x12:
                switch (op) {
                    // resources.load
                    case 0x01:
                        argA = engine.code[++ip] & 255;
                        destReg = engine.code[++ip] & 255;
                        Resources res = Resources.load((Resources)engine.objects[engine.registers[argA]]);
                        engine.registers[destReg] = res.handle;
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
                    argA = engine.code[++ip] & 255;
                    argB = engine.code[++ip] & 255;
                    argC = engine.code[++ip] & 255;
                    Clock.schedule(
                        engine.registers[argA],
                        engine.registers[argB],
                        engine.registers[argC]
                    );
                    break;

                // clock.start
                case 0x03:
                    Clock.start();
                    break;

                // clock.advance
                case 0x04:
                    argA = engine.code[++ip] & 255;
                    Clock.advance(engine.registers[argA]);
                    break;

                // operands are consumed, nothing else is done
                case 0x05:
                    argA = engine.code[++ip] & 255;
                    argB = engine.code[++ip] & 255;

                    break;

                // clock.findDueBatch
                case 0x06:
                    argA = engine.code[++ip] & 255;
                    argB = engine.code[++ip] & 255;
                    destReg = engine.code[++ip] & 255;
                    {
                        DataMessage[] eventsArr = null;
                        int[] retmp = new int[1];
                        retmp[0] = engine.registers[argA];
                        // If the register does not refer to an array, eventsArr stays null and is
                        // passed to Clock.findEvent as null.
                        int[] arrRefs = ((int[])engine.arrays[retmp[0]]);
                        if (arrRefs != null) {
                            eventsArr = new DataMessage[arrRefs.length];
                            for (int i = 0; i < arrRefs.length; i++) {
                                    eventsArr[i] = ((DataMessage)engine.objects[arrRefs[i]]);
                            }
                        }
                        DataMessage result = Clock.findEvent(eventsArr, ((int[])engine.arrays[engine.registers[argB]]));
                        // Handle 0 stands for "no event found", the same convention used for the
                        // other lookups here.
                        engine.registers[destReg] = (result==null)?0:result.handle;
                    }
                    break;

                // clock.findDue
                case 0x07:
                    argA = engine.code[++ip] & 255;
                    argB = engine.code[++ip] & 255;
                    destReg = engine.code[++ip] & 255;

                    {
                        DataMessage singleEvent = (DataMessage)engine.objects[engine.registers[argA]];
                        int predicate = engine.registers[argB];
                        DataMessage result = Clock.findDue(singleEvent, predicate);
                        engine.registers[destReg] = (result==null)?0:result.handle;
                    }
                    break;
                // clock.now
                case 0x08:
                    argA = engine.code[++ip] & 255;
                    destReg = engine.code[++ip] & 255;

                    engine.registers[destReg] = Clock.timeOf((DataMessage)engine.objects[engine.registers[argA]]);
                    break;

                 // clock.state
                case 0x09:
                    argA = engine.code[++ip] & 255;
                    destReg = engine.code[++ip] & 255;

                    engine.registers[destReg] = Clock.phaseOf((DataMessage)engine.objects[engine.registers[argA]]);
                    break;

                // clock.stop
                case 0x0A:
                    Clock.stop();
                    break;

                // clock.setMessage
                case 0x0B:
                    argA = engine.code[++ip] & 255;
                    argB = engine.code[++ip] & 255;
                    argC = engine.code[++ip] & 255;
                    argD = engine.code[++ip] & 255;

                    Clock.configure(
                        (DataMessage)engine.objects[engine.registers[argA]],
                        engine.registers[argB],
                        engine.registers[argC],
                        engine.registers[argD]
                    );
                    break;

                // clock.setLooping
                case 0x0C:
                    argA = engine.code[++ip] & 255;
                    argB = engine.code[++ip] & 255;
                    destReg = engine.code[++ip] & 255;

                    engine.registers[destReg] = Clock.setLooping(
                        (DataMessage)engine.objects[engine.registers[argA]],
                        (0 != (int)engine.registers[argB])
                    );
                    break;
            }
            break;
        }
        // This write-back is what advances the caller past the operands. An opcode that reads too
        // few or too many operand bytes would leave the stream out of step from here on.
        engine.savedIp = ip;
    }


    // write an object field by kind/field id
    public static void setField(int objReg, int field, int srcReg) {
        byte kind = engine.heap.cells[engine.registers[objReg]].flags;
        Object obj = engine.objects[engine.registers[objReg]];
        switch (kind) {
            case (byte)0x05: {
                switch (field) {
                    case (byte)0x01: ((Rect)obj).x = engine.registers[srcReg]; break;
                    case (byte)0x02: ((Rect)obj).y = engine.registers[srcReg]; break;
                    case (byte)0x03: ((Rect)obj).width = engine.registers[srcReg]; break;
                    case (byte)0x04: ((Rect)obj).height = engine.registers[srcReg]; break;
                }
                break;
            }
            case (byte)0x11: {
                switch (field) {
                    case (byte)0x01: ((Sprite2)obj).active = (engine.registers[srcReg]!=0); break;
                    case (byte)0x02: ((Sprite2)obj).frame = engine.registers[srcReg]; break;
                    case (byte)0x03: ((Sprite2)obj).layer = engine.registers[srcReg]; break;
                    // Object-valued fields are stored by reference from the object table, so
                    // handle 0 stores whatever that table holds at index 0.
                    case (byte)0x04: ((Sprite2)obj).bounds = (Rect)engine.objects[engine.registers[srcReg]]; break;
                    case (byte)0x05: ((Sprite2)obj).state = (SpriteState)engine.objects[engine.registers[srcReg]]; break;
                    case (byte)0x06: ((Sprite2)obj).zOrder = engine.registers[srcReg]; break;
                    case (byte)0x07: ((Sprite2)obj).paintMessage = (PaintMessage)engine.objects[engine.registers[srcReg]]; break;
                    case (byte)0x08: ((Sprite2)obj).inputMessage = (InputMessage)engine.objects[engine.registers[srcReg]]; break;
                }
                break;
            }
            case (byte)0x12: {
                switch (field) {
                    // The source register holds an int array of handles. Each handle is mapped to
                    // its short[] row. A missing outer array stores null rather than an empty
                    // array.
                    case (byte)0x01: {
                        short[][] texts = null;
                        int[] ids = new int[1];
                        ids[0] = engine.registers[srcReg];
                        int[] refs = ((int[])engine.arrays[ids[0]]);
                        if (refs != null) {
                            texts = new short[refs.length][];
                            for (int i = 0; i < refs.length; i++) {
                                    texts[i] = ((short[])engine.arrays[refs[i]]);
                            }
                        }
                        ((Resources)obj).shortRows = texts;
                        break;
                    }
                    case (byte)0x02: {
                        Object[] texts = null;
                        int[] ids = new int[1];
                        ids[0] = engine.registers[srcReg];
                        int[] refs = ((int[])engine.arrays[ids[0]]);
                        if (refs != null) {
                            texts = new Object[refs.length];
                            for (int i = 0; i < refs.length; i++) {
                                    // Each row is unwrapped through ObjectRef, so rows hold the
                                    // resolved arrays and not the wrappers.
                                    texts[i] = ObjectRef.resolve((ObjectRef)engine.objects[refs[i]]);
                            }
                        }
                        ((Resources)obj).objectRows = texts;
                        break;
                    }
                    case (byte)0x03: ((Resources)obj).shortData = ((short[])engine.arrays[engine.registers[srcReg]]); break;
                }
                break;
            }
            case (byte)0x0d: {
                switch (field) {
                    case (byte)0x01: ((PaintMessage)obj).clip = (Rect)engine.objects[engine.registers[srcReg]]; break;
                    case (byte)0x02: ((PaintMessage)obj).sprite = (Sprite2)engine.objects[engine.registers[srcReg]]; break;
                }
                break;
            }
            case (byte)0x0f: {
                switch (field) {
                    case (byte)0x01: ((ScheduledEvent)obj).screenMessage = (ScreenMessage)engine.objects[engine.registers[srcReg]]; break;
                }
                break;
            }
            case (byte)0x01: {
                switch (field) {
                    case (byte)0x01: ((TextLayout)obj).lineCount = (int)engine.registers[srcReg]; break;
                    case (byte)0x02: ((TextLayout)obj).wrapWidth = (int)engine.registers[srcReg]; break;
                }
                break;
            }
            default: return;
        }
    }


    public static void release(Object ref) {
        if (ref == null) return;
        short cellId = ((PooledObject)ref).handle;
        if (engine.heap.cells[cellId].kind == -1) return;
        engine.heap.cells[cellId].kind = -1;
        // The linked cell is marked freed but is not released itself, so its own onRelease is not
        // called.
        if (engine.heap.cells[cellId].link != null) {
            engine.heap.cells[engine.heap.cells[cellId].link.handle].kind = -1;
        }
        ((PooledObject)ref).onRelease();
    }

    public static void loadString(int[] dst, int slot, byte[] data, int off) {
        int schemeId = data[(off)];
        Link lnk = null;
        switch (schemeId) {
            case 0x08: {
                off++;
                int hi = (data[off] & 255) << 8;
                off++;
                int lo = data[off] & 255;
                int len = hi | lo;
                char[] temp = new char[len];
                // Each step pre-increments off, so off starts on the length's low byte and ends on
                // the last byte read. The caller's off is not changed because it is a copy.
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
        dst[slot] = ((lnk==null)?0:lnk.handle);
    }

    public static byte indexOfEntry(byte kind, byte field, byte extra) {
        for (int i = 0; i < engine.typeTable.length; i++) {
            if (kind == engine.typeTable[i].typeCode &&
                    field == engine.typeTable[i].subtypeCode &&
                    extra == engine.typeTable[i].arity) {
                return (byte)i;
            }
        }
        return 0;
    }

    // assignment compatibility check
    public static boolean isAssignable(byte to, byte from) {
        if (to == from || from == 0x00) return true;
        switch (to) {
            case 0x0C: case 0x0D: case 0x0E: case 0x10:
                // Deliberate fall-through to the default: any other source for these targets gives
                // false.
                if (from == 0x0B) return true;
            default:
                return false;
        }
    }
}
