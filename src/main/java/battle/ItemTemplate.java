package battle;

import ralrarex.android.util.StringUtils;

/**
 * One building card, a row of tenant.txt. typeId (column 0) is the card id and index into
 * AppData.buildings; flags bit 1 starts the card unlocked, bits 4, 16 and 8 bring the lane, second
 * lane and flying vehicles.
 */
public final class ItemTemplate extends StatusFlags {
    public String name;
    // 0 stall, 1 floor, 2 stairs, 3 escalator, 4 elevator, 5 entrance, 6/7/8 stations without a stall
    public int kind;
    // shop category 0..6, see Stall.categoryNames; 5 = equipment
    public int category;
    public int cost;
    public int initialStock;
    public int listMode;
    public int width;
    public int height;
    // construction countdown in frames
    public int cooldown;
    public int spriteIndex;
    public int spriteSet;
    public int slotCount;
    // ticks a stall needs per level step, see getTicksForLevel
    private int levelTicks;
    // fees[0] is the monthly upkeep of stairs, escalators and elevators
    public int[] fees;
    public int[] rows;
    public int[] favoredFloors;
    public int[] qualityRange;
    public int[] priceRange;
    public int[] stockRange;
    public int[] rewardRange;
    public int[] energyRange;
    // base, per level, cap
    public int[] levelBonus;

    /**
     * Needs at least 24 tab-separated columns; lists are one column of values joined by ",".
     * fees, rows and favoredFloors (columns 15-17) may be empty; the five ranges after them need
     * two values and levelBonus (column 23) three. A short row or a non-number throws. typeId
     * comes from column 0, so recordIdx (the row's place in the file) is not stored:
     * prepareArray places cards by typeId.
     */
    public ItemTemplate(int recordIdx, String line) {
        String[] parts = StringUtils.split(line, "\t", true);
        this.typeId = Integer.parseInt(parts[0]);
        this.name = parts[1];
        this.kind = Integer.parseInt(parts[2]);
        this.category = Integer.parseInt(parts[3]);
        this.flags = Integer.parseInt(parts[4]);
        this.cost = Integer.parseInt(parts[5]);
        this.initialStock = Integer.parseInt(parts[6]);
        this.listMode = Integer.parseInt(parts[7]);
        this.width = Integer.parseInt(parts[8]);
        this.height = Integer.parseInt(parts[9]);
        this.cooldown = Integer.parseInt(parts[10]);
        this.spriteIndex = Integer.parseInt(parts[11]);
        this.spriteSet = Integer.parseInt(parts[12]);
        this.slotCount = Integer.parseInt(parts[13]);
        this.levelTicks = Integer.parseInt(parts[14]);
        this.fees = parseInts(parts[15], -1);
        this.rows = parseInts(parts[16], -1);
        this.favoredFloors = parseInts(parts[17], -1);
        this.qualityRange = parseInts(parts[18], 2);
        this.priceRange = parseInts(parts[19], 2);
        this.stockRange = parseInts(parts[20], 2);
        this.rewardRange = parseInts(parts[21], 2);
        this.energyRange = parseInts(parts[22], 2);
        this.levelBonus = parseInts(parts[23], 3);
    }

    /**
     * The values of a ","-joined column. With count -1 the list may have any length, an empty
     * column giving none; otherwise the first count values are taken and fewer throw.
     */
    static int[] parseInts(String field, int count) {
        String[] values = field.length() == 0 ? new String[0] : StringUtils.split(field, ",", true);
        int[] result = new int[count < 0 ? values.length : count];
        for (int i = 0; i < result.length; i++) {
            result[i] = Integer.parseInt(values[i]);
        }
        return result;
    }

    /**
     * Ticks a stall of this card needs to rise from the given level: each step costs levelTicks
     * more than the one before, e.g. 40 gives 40 at level 0 and 120 at level 2.
     */
    public int getTicksForLevel(int level) {
        return this.levelTicks * (level + 1);
    }
}
