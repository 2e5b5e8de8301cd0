/*
 * Plain data record for a tile. The no-argument form sets id, slot and parent to -1 with an empty
 * label. The other form takes level before slot, unlike the field order, and also sets parent to
 * -1.
 */
package app.map;

public final class TileInfo {
    public int id;

    public int variant;

    public int slot;
    public int level;
    public int parent;
    public String label;

    public TileInfo() {
        this.id = -1;
        this.variant = 0;
        this.level = 0;
        this.parent = -1;
        this.slot = -1;
        this.label = "";
    }

    public TileInfo(int id, int variant, int level, int slot, String label) {
        this.id = id;
        this.variant = variant;
        this.level = level;
        this.parent = -1;
        this.slot = slot;
        this.label = label;
    }
}
