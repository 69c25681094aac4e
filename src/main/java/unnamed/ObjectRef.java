/*
 * Wraps VM values as tagged references and converts them back. create caches one wrapper per heap
 * cell, so wrapping the same object again yields the same ObjectRef. unbox checks the requested
 * type and subtype before returning the table index. resolve fetches the referenced native object
 * or array data, and onRelease frees the referenced entry when the pool releases the wrapper.
 */
package unnamed;

/**
 * A tagged reference in the VM: type 48 is a native object, 16 a script instance and 64 an array.
 * index points into the matching VM table.
 */
public final class ObjectRef extends PooledObject {

    public byte type;
    public byte subtype;
    private int index;

    /**
     * Frees the table entry that matches the tag; any other tag releases nothing.
     */
    protected final void onRelease() {
        if (type == 48) {
            Vm.release(Vm.state.refs[index]);
        } else if (type == 16) {
            Vm.state.heap.freeInstance(index);
        } else if (type == 64) {
            Vm.state.heap.freeArray(index);
        }
    }

    public ObjectRef(byte type, byte subtype, int handle) {
        super((byte) 0);
        this.type = type;
        index = handle;
        this.subtype = subtype;
    }

    public static int unbox(byte type, byte subtype, ObjectRef object) {
        try {
            if (object == null) {
                return 0;
            }
            // Type 48 with subtype 0 returns the pooled handle rather than index and skips every
            // check.
            if (type == 48 && subtype == 0) {
                return object.handle;
            }
            // Failures throw inside the try only to print a stack trace, and the caller then gets
            // -1, for example when a type 16 reference is unboxed as type 64.
            if (type != object.type) {
                throw new Exception("com.garsazo.dotama.services.Object implementation: ilegal unboxing");
            }
            // Tags with a zero high nibble return index without the zero-index and subtype checks.
            if ((type & 0xF0) == 0) {
                return object.index;
            }
            if (object.index == 0) {
                return 0;
            }
            if (type == 16) {
                if (!Vm.state.isSubtype(object.subtype, subtype)) {
                    throw new Exception("com.garsazo.dotama.services.Object implementation: ilegal unboxing");
                }
            } else if (type == 48) {
                if (!Vm.isAssignable(object.subtype, subtype)) {
                    throw new Exception("com.garsazo.dotama.services.Object implementation: ilegal unboxing");
                }
            } else if (type == 64) {
                if (!Vm.state.isAssignable(object.subtype, subtype)) {
                    throw new Exception("com.garsazo.dotama.services.Object implementation: ilegal unboxing");
                }
            }
            return object.index;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static boolean areEqual(ObjectRef o1, ObjectRef o2) {
        // Two nulls are equal; otherwise index, type and subtype must all match.
        return o1 == o2
                || (o1 != null
                && o2 != null
                && o1.index == o2.index
                && o1.type == o2.type
                && o1.subtype == o2.subtype);
    }

    public static Object resolve(ObjectRef objectRef) {
        if (objectRef != null && objectRef.type == 48) {
            return Vm.state.refs[objectRef.index];
        } else if (objectRef != null && objectRef.type == 64) {
            return Vm.state.arrayData[objectRef.index];
        } else {
            return null;
        }
    }

    public static ObjectRef create(byte type, byte subType, PooledObject object) {
        ObjectRef ref = null;
        if (object != null) {
            Cell cell = Vm.state.heap.refCells[object.handle];
            // The wrapper keeps the subtype from the first call, and later calls for the same cell
            // return it unchanged whatever subType they pass.
            if (cell.wrapper == null) {
                cell.wrapper = new ObjectRef((byte) 48, subType, object.handle);
            }
            return cell.wrapper;
        } else {
            return new ObjectRef((byte) 48, subType, 0);
        }
    }
}
