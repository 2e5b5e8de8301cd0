/*
 * Pairs a type id with a flag mask that hasFlag tests.
 */
package battle;

public class StatusFlags {
    public int typeId;
    public int flags;

    public final boolean hasFlag(int mask) {
        return (this.flags & mask) != 0;
    }
}
