package battle;

import app.hotel.AppData;
import ralrarex.android.util.StringUtils;

/**
 * A customer type, a row of customer.txt. typeId is column 0 and must equal the row's index.
 * classId 0 and 1 are shoppers (1 keeps shopping more often), 2 is the clerk type that
 * UnitManager.deployCard gives the card-slot units. flags bit 1 = known from the start, bit 2 =
 * status 2 in the system save.
 */
public final class NpcData extends StatusFlags {
    // index of the first customer row; the clerk rows before it are not customers
    public static int startIndex;
    public String name;
    public int classId;
    // the area (AreaData.id) this type comes from; -1 for none
    public int areaId;
    // the type comes once its area's level is above this
    public int level;
    // 1 = comes as a regular customer
    public int state;
    // card typeIds this type likes, and card kinds (at most three) it prefers
    public int[] favoredTypes;
    public int[] favoredKinds;
    public int spawnCount;
    public boolean spawned;
    // taken by the rival shop for this month
    public boolean selected;

    /**
     * Columns: typeId, name, classId, areaId, level, state, favoredTypes, favoredKinds (lists
     * joined by ",", may be empty), flags. A short row or a non-number throws.
     */
    public NpcData(String line) {
        String[] parts = StringUtils.split(line, "\t", true);
        this.typeId = Integer.parseInt(parts[0]);
        this.name = parts[1];
        this.classId = Integer.parseInt(parts[2]);
        this.areaId = Integer.parseInt(parts[3]);
        this.level = Integer.parseInt(parts[4]);
        this.state = Integer.parseInt(parts[5]);
        this.favoredTypes = ItemTemplate.parseInts(parts[6], -1);
        this.favoredKinds = ItemTemplate.parseInts(parts[7], -1);
        this.flags = Integer.parseInt(parts[8]);
    }

    /**
     * Sets startIndex to the number of clerk (classId 2) rows at the top of the table, so the save
     * migration in BootForm leaves their entries alone. Runs once all rows are parsed.
     */
    public static void prepareTable() {
        NpcData[] npcs = AppData.getInstance().npcs;
        startIndex = 0;
        while (startIndex < npcs.length && npcs[startIndex].classId == 2) {
            startIndex++;
        }
    }
}
