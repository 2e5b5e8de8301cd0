/*
 * Holds one catalog entry parsed from a tab-separated text record. Numeric columns become public
 * cost, bonus and level fields, rank and rarity are kept privately, and the type id and flags go
 * into fields inherited from StatusFlags.
 */
package battle;

import ralrarex.android.util.StringUtils;

public final class Product extends StatusFlags{
    /**
     * Set to 15 by the static block below; nothing in this class reads it.
     */
    public static int defaultCount;
    public String name;
    public int cost;
    public int qualityBonus;
    public int priceBonus;
    private int rank;
    private int rarity;
    public int stockBonus;
    public int rewardBonus;
    public int energyBonus;
    public int category;
    public String description;
    public int iconIndex;
    public int unlockLevel;

    static {
        Product.defaultCount = 15;
    }

    // parses one tab-separated data record
    public Product(final String s) {
        // Columns are read by fixed position 0 to 14, so a record needs at least 15 fields. A
        // shorter record throws ArrayIndexOutOfBoundsException, and a non-integer numeric column
        // throws NumberFormatException.
        final String[] parts = StringUtils.split(s, "\t", true);
        this.typeId = Integer.parseInt(parts[0]);
        this.name = parts[1];
        this.cost = Integer.parseInt(parts[2]);
        this.qualityBonus = Integer.parseInt(parts[3]);
        this.priceBonus = Integer.parseInt(parts[4]);
        this.rank = Integer.parseInt(parts[5]);
        this.rarity = Integer.parseInt(parts[6]);
        this.stockBonus = Integer.parseInt(parts[7]);
        this.rewardBonus = Integer.parseInt(parts[8]);
        this.energyBonus = Integer.parseInt(parts[9]);
        this.category = Integer.parseInt(parts[10]);
        this.description = parts[11];
        this.iconIndex = Integer.parseInt(parts[12]);
        this.unlockLevel = Integer.parseInt(parts[13]);
        this.flags = Integer.parseInt(parts[14]);
    }
}
