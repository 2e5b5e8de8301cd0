/*
 * Models one stall placed on a grid tile: its level, derived stats, energy, daily income and
 * expense buckets, slot contents and upgrade progress. recalculate rebuilds quality, price, stock,
 * reward and maxEnergy from the tile card's ranges plus room, event, facility, favored-floor,
 * floor-band and slot-object bonuses. refresh, startDelay, tickDelay and serveCustomer all route
 * through it. updateState runs the tile's isHidden/delayCount cycle from energy, closing time and
 * nearby units. readFrom and writeTo must read and write the same fields in the same order and
 * widths. Achievement bits and the stall list are shared through the ShopState singleton.
 */
package battle;

import app.boot.Message;
import app.boot.TownScreen;
import app.hotel.AppData;
import app.map.Human;
import app.map.MapGrid;
import app.map.MathUtil;
import app.map.UnitManager;
import app.map.Vec3;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.Localizer;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtils;

public final class Stall {
    /**
     * Levels run from 0 to floorCount - 1: serveCustomer caps level there, and recalculate
     * interpolates over that span.
     */
    public static int floorCount = 10;
    /**
     * Ceiling for tile.delayCount. restoreEnergy jumps straight to it, and updateState counts up
     * to it before setting isHidden.
     */
    public static int maxRest = 35;
    public static int baseCapacity = 10;
    /**
     * Countdown length set by startDelay; tickDelay recalculates when it reaches zero.
     */
    private static int delayTicks = 3;
    private static int initialDelay = 20;
    public static final String[] attributeNames = {"\u54c1\u8d28", "\u8bc4\u4ef7", "\u4ef7\u683c", "\u7ef4\u62a4\u8d39", "\u5e93\u5b58", "\u5956\u52b1", "MAX"};
    /**
     * Progress needed for each upgradeIndex. advanceProgress and isReadyToUpgrade read it, so
     * upgradeIndex must stay below its length of 5.
     */
    private static int[] thresholds = {100, 200, 300, 400, 500};
    private static int[] weights = {1, 3, 5, 7, 7};
    public static int[] maxLevels = {1, 2, 3, 4, 4};
    public static int[] baseCosts = {50, 50, 50, 50, 50};
    public static int[] baseValues = {80, 80, 80, 80, 80};
    public static int counter = 0;
    public static int[][] slotRules = {{1, 6, 1, 4}, {1, 6, 1, 1}, {1, 6, 1, 4}, {1, 6, 1, 1}, {1, 6, 1, 4}};
    /**
     * Price bonus by floor band: index 0 for rows 14 and up, 1 for rows 9 to 13, and 2 for rows
     * below 5.
     */
    public static int[] crowdBonus = {50, 30, 10};
    /**
     * Indexed by tile.rowIndex (20 rows). Column 0 is added to quality and column 1 to price when
     * the row is one of the card's favored floors.
     */
    public static int[][] floorBonuses = {{30, 30}, {30, 30}, {30, 30}, {20, 20}, {20, 20}, {10, 10}, {10, 10}, {10, 10}, {25, 25}, {25, 25}, {25, 25}, {40, 40}, {40, 40}, {40, 40}, {50, 50}, {50, 50}, {50, 50}, {50, 50}, {50, 50}, {50, 50}};
    public static final String[] categoryNames = {"\u996e\u98df", "\u65e5\u7528", "\u7535\u6c14\u5316", "\u7f8e\u5bb9", "\u5a31\u4e50", "\u8bbe\u5907", "\u5176\u4ed6"};
    /**
     * Quality, price, stock, reward and maxEnergy are rebuilt by every recalculate; copyState and
     * readFrom restore all seven directly.
     */
    private int quality;
    private int rating;
    private int price;
    private int maintenance;
    private int stock;
    private int reward;
    private int maxEnergy;
    private int progress;
    public int level;
    public int ticks;
    public int energy;
    /**
     * Count of bonus sources applied by the last recalculate. It is reset to 0 at the start of
     * each run.
     */
    public int bonusCount;
    public int slotCount;
    /**
     * Bit i selects game.rooms[i] in recalculate. copyState clears it.
     */
    public int upgradeMask;
    /**
     * Bit j selects ShopState item j for the best-price bonus in recalculate. copyState clears it.
     */
    public int facilityMask;
    public int delayTimer;
    public int upgradeIndex;
    /**
     * Bit i marks slot i as occupied. isFullyOccupied checks the first slotCount bits.
     */
    public int occupancyMask;
    public int extra;
    /**
     * Set to -1 for no selection. updateState will not clear isHidden while this is anything else.
     */
    public int selectedIndex;
    /**
     * Row 0 holds the current period and row 1 the previous one after rollDay. The 12 columns are
     * indexed by game.saveData.values[2].
     */
    public int[][] incomeByDay;
    public int[][] expenseByDay;
    public boolean[] slotActive;
    private int[] levelCounts;
    public int[] slotIndices;
    public int[] dailyCounts;
    private int progressStep;
    private Vec3 scratchPoint;
    private AppData game;
    private ShopState session;
    public BattleSlot tile;
    public int tier;
    public int[] slotTypes;
    public int[] stats;

    /**
     * Allocates only the fixed-size arrays. The tile, game, session, slotTypes and stats fields
     * stay null until copyState or readFrom targets a fully built stall.
     */
    public Stall() {
        // Reflective creation of a 2 x 12 int array, the same as new int[2][12].
        this.incomeByDay = (int[][])Array.newInstance(Integer.TYPE, new int[] { 2, 12 });
        this.expenseByDay = (int[][])Array.newInstance(Integer.TYPE, new int[] { 2, 12 });
        this.slotActive = new boolean[5];
        this.levelCounts = new int[7];
        this.slotIndices = new int[7];
        this.dailyCounts = new int[12];
        this.progressStep = 5;
        this.scratchPoint = new Vec3();
    }

    public Stall(final BattleSlot tile) {
        this.incomeByDay = (int[][])Array.newInstance(Integer.TYPE, new int[] { 2, 12 });
        this.expenseByDay = (int[][])Array.newInstance(Integer.TYPE, new int[] { 2, 12 });
        this.slotActive = new boolean[5];
        this.levelCounts = new int[7];
        this.slotIndices = new int[7];
        this.dailyCounts = new int[12];
        this.progressStep = 5;
        this.scratchPoint = new Vec3();
        this.game = AppData.getInstance();
        this.session = ShopState.getInstance();
        this.tile = tile;
        // The tier comes from ShopState's most common choice for this card's type id.
        this.tier = ShopState.getInstance().findMostCommonChoice(tile.card.typeId);
        this.slotTypes = new int[5];
        // -1 marks an empty slot; recalculate skips such slots.
        for (int i = 0; i < this.slotTypes.length; ++i) {
            this.slotTypes[i] = -1;
        }
        this.selectedIndex = -1;
        for (int j = 0; j < this.slotIndices.length; ++j) {
            this.slotIndices[j] = -1;
        }
        this.stats = new int[6];
        // stats must be allocated first because recalculate adds stats[0], stats[1] and stats[4].
        this.refresh();
    }

    /**
     * The target must have been built with a tile, because stats and slotTypes are written into.
     * Derived stats are copied rather than recomputed, and the target's own tile, game and session
     * are kept. Selection and slot indices are reset to -1.
     */
    public static void copyState(final Stall from, final Stall to) {
        to.level = from.level;
        to.ticks = from.ticks;
        for (int i = 0; i < 6; ++i) {
            to.stats[i] = from.stats[i];
        }
        to.quality = from.quality;
        to.rating = from.rating;
        to.price = from.price;
        to.maintenance = from.maintenance;
        to.stock = from.stock;
        to.reward = from.reward;
        to.maxEnergy = from.maxEnergy;
        to.energy = from.energy;
        to.bonusCount = from.bonusCount;
        for (int j = 0; j < to.incomeByDay.length; ++j) {
            for (int k = 0; k < 12; ++k) {
                to.incomeByDay[j][k] = from.incomeByDay[j][k];
                to.expenseByDay[j][k] = from.expenseByDay[j][k];
            }
        }
        to.tier = from.tier;
        for (int l = 0; l < to.slotTypes.length; ++l) {
            to.slotTypes[l] = from.slotTypes[l];
        }
        to.slotCount = from.slotCount;
        for (int slot = 0; slot < to.slotActive.length; ++slot) {
            to.slotActive[slot] = from.slotActive[slot];
        }
        // upgrade and facility bonuses are not carried over
        final int cleared = 0;
        to.facilityMask = cleared;
        to.upgradeMask = cleared;
        to.delayTimer = from.delayTimer;
        to.upgradeIndex = from.upgradeIndex;
        to.occupancyMask = from.occupancyMask;
        to.progress = from.progress;
        to.extra = from.extra;
        to.selectedIndex = -1;
        for (int index = 0; index < to.slotIndices.length; ++index) {
            to.slotIndices[index] = -1;
        }
    }

    /**
     * With slotCount 0 the loop never runs and this returns true. Example: slotCount 2 with
     * occupancyMask 0b01 returns false, because bit 1 is clear.
     */
    private static boolean isFullyOccupied(final Stall stall) {
        for (int i = 0; i < stall.slotCount; ++i) {
            if (!BitFlags.isSet(stall.occupancyMask, 1 << i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * With capped set, values above 999 come back as 999; otherwise the raw sum is returned.
     */
    public final int getQuality(final boolean capped) {
        return (!capped || this.quality <= 999) ? this.quality : 999;
    }

    /**
     * Setting delayCount to maxRest skips the count-up that updateState otherwise performs before
     * isHidden turns true.
     */
    public final void restoreEnergy() {
        this.tile.isHidden = true;
        this.tile.delayCount = maxRest;
        this.energy = this.maxEnergy;
    }

    /**
     * Adds the amount to today's bucket, to the session stats and to the player's money. Each
     * daily threshold fires its event once per save, guarded by achievementBitsC bits 2 and 4.
     */
    public final void addIncome(final int amount) {
        this.incomeByDay[0][this.game.saveData.values[2]] += amount;
        this.session.addStatA(amount, 1, true);
        this.game.addMoney(amount);
        if (this.incomeByDay[0][this.game.saveData.values[2]] >= 500 && !BitFlags.isSet(this.session.achievementBitsC, 2)) {
            this.session.achievementBitsC = BitFlags.set(this.session.achievementBitsC, 2);
            final int rowIndex = this.tile.rowIndex;
            // floors below row 5 are basement floors
            String s;
            // Example: row 5 gives "1F", row 7 gives "3F", row 4 gives "B1F" and row 0 gives
            // "B5F".
            if (rowIndex >= 5) {
                s = rowIndex - 5 + 1 + "F";
            }
            else {
                s = "B" + (-rowIndex + 5) + "F";
            }
            AppData.getInstance().runEvent(8, s + " " + this.tile.card.name + "\t" + Message.formatMoney("\u4e07\u5143", 500L));
        }
        if (this.incomeByDay[0][this.game.saveData.values[2]] >= 5000 && !BitFlags.isSet(this.session.achievementBitsC, 4)) {
            this.session.achievementBitsC = BitFlags.set(this.session.achievementBitsC, 4);
            final int rowIndex2 = this.tile.rowIndex;
            String s2;
            if (rowIndex2 >= 5) {
                s2 = rowIndex2 - 5 + 1 + "F";
            }
            else {
                s2 = "B" + (-rowIndex2 + 5) + "F";
            }
            AppData.getInstance().runEvent(9, s2 + " " + this.tile.card.name + "\t" + Message.formatMoney("\u4e07\u5143", 5000L));
        }
    }

    public final void showLevelUpHint(final BattleSlot battleSlot) {
        // At the top level (level 9 when floorCount is 10) nothing happens, not even the tick
        // count.
        if (this.level + 1 == floorCount) {
            return;
        }
        final ItemTemplate card = battleSlot.card;
        ++this.ticks;
        final int ticksNeeded = card.getTicksForLevel(this.level);
        // Equality rather than >= means the hint fires only on the tick that reaches the card's
        // requirement for the current level.
        if (this.ticks == ticksNeeded) {
            if (battleSlot.rowIndex >= 5) {
                this.game.networkHandler.showText(StringUtils.fill(Localizer.localize("<0> <1>\u53ef\u4ee5\u5347\u7ea7\u4e86!"), StringUtils.fill(Localizer.localize("<0>F"), String.valueOf(battleSlot.rowIndex - 5 + 1)) + "\t" + card.name));
            }
            else {
                this.game.networkHandler.showText(StringUtils.fill(Localizer.localize("<0> <1>\u53ef\u4ee5\u5347\u7ea7\u4e86!"), StringUtils.fill(Localizer.localize("B<0>F"), String.valueOf(-battleSlot.rowIndex + 5)) + "\t" + card.name));
            }
            // Bit 8 of achievementBitsB makes this extra message a one-time post.
            if (!BitFlags.isSet(this.session.achievementBitsB, 8)) {
                this.session.achievementBitsB = BitFlags.set(this.session.achievementBitsB, 8);
                this.game.networkHandler.post(Message.create(84, null));
            }
            TownScreen.flashTimer = 80;
            final Vec3 screenPos = MapGrid.getInstance().gridToScreen(battleSlot.colIndex, battleSlot.rowIndex, this.scratchPoint);
            final int x = (int)screenPos.x + battleSlot.slotDepths[0] * 16;
            final int y = (int)screenPos.y + 18;
            // Three floating texts are spawned at x, x - 12 and x + 12, all at the same y, with
            // third arguments 10, 22 and 34.
            final int[] offsets = { 0, -12, 12 };
            for (int i = 0; i < 3; ++i) {
                this.session.spawnFloatingText(offsets[i] + x, y, i * 12 + 10);
            }
        }
    }

    public final void serveCustomer(final ItemTemplate itemTemplate) {
        // Raises level by one but never past floorCount - 1. Example: level 9 stays 9.
        this.level = AppData.minInt(this.level + 1, floorCount - 1);
        if (this.level == floorCount - 1 && !BitFlags.isSet(this.session.achievementBitsC, 8192)) {
            this.session.achievementBitsC = BitFlags.set(this.session.achievementBitsC, 8192);
            AppData.getInstance().runEvent(20, AppData.getInstance().saveData.names[0] + "\t" + this.tile.card.name);
        }
        // This recalculates with the new level before the stats[5] bonus, which recalculate does
        // not read.
        this.refresh();
        // base + per-level growth, capped at the template's maximum
        final int bonus = itemTemplate.levelBonus[0] + (this.level - 1) * itemTemplate.levelBonus[1];
        // Example: levelBonus {5, 2, 20} at level 4 gives 5 + 3 * 2 = 11. At level 9 it gives 5 +
        // 8 * 2 = 21, which is capped to 20.
        this.stats[5] += ((bonus > itemTemplate.levelBonus[2]) ? itemTemplate.levelBonus[2] : bonus);
        this.game.networkHandler.post(new Message(34, itemTemplate.typeId));
        Message.notifyChanged(this.tile);
    }

    public final void readFrom(final InputStream inputStream) {
        // The field order and widths here must match writeTo exactly, or every later field is
        // misread.
        this.level = StreamUtil.readShort(inputStream);
        this.ticks = StreamUtil.readInt(inputStream);
        for (int i = 0; i < 6; ++i) {
            this.stats[i] = StreamUtil.readShort(inputStream);
        }
        this.quality = StreamUtil.readShort(inputStream);
        this.rating = StreamUtil.readShort(inputStream);
        this.price = StreamUtil.readShort(inputStream);
        this.maintenance = StreamUtil.readShort(inputStream);
        this.stock = StreamUtil.readShort(inputStream);
        this.reward = StreamUtil.readShort(inputStream);
        this.maxEnergy = StreamUtil.readShort(inputStream);
        this.energy = StreamUtil.readShort(inputStream);
        this.bonusCount = StreamUtil.readShort(inputStream);
        for (int j = 0; j < this.incomeByDay.length; ++j) {
            for (int k = 0; k < 12; ++k) {
                this.incomeByDay[j][k] = StreamUtil.readInt(inputStream);
                this.expenseByDay[j][k] = StreamUtil.readInt(inputStream);
            }
        }
        this.tier = StreamUtil.readShort(inputStream);
        for (int l = 0; l < this.slotTypes.length; ++l) {
            this.slotTypes[l] = StreamUtil.readShort(inputStream);
        }
        this.slotCount = StreamUtil.readShort(inputStream);
        for (int slot = 0; slot < this.slotActive.length; ++slot) {
            this.slotActive[slot] = StreamUtil.readBoolean(inputStream);
        }
        this.upgradeMask = StreamUtil.readInt(inputStream);
        this.facilityMask = StreamUtil.readInt(inputStream);
        this.delayTimer = StreamUtil.readShort(inputStream);
        this.upgradeIndex = StreamUtil.readShort(inputStream);
        this.occupancyMask = StreamUtil.readShort(inputStream);
        this.progress = StreamUtil.readShort(inputStream);
        this.extra = StreamUtil.readShort(inputStream);
        this.selectedIndex = StreamUtil.readShort(inputStream);
        for (int index = 0; index < this.slotIndices.length; ++index) {
            this.slotIndices[index] = StreamUtil.readShort(inputStream);
        }
    }

    public final void writeTo(final OutputStream outputStream) throws IOException {
        // Most fields are cast to short, so values outside -32768 to 32767 wrap on reload. For
        // example, 40000 reads back as -25536. ticks, the day buckets, upgradeMask and
        // facilityMask are written as full ints.
        StreamUtil.writeShort(outputStream, (short)this.level);
        StreamUtil.writeInt(outputStream, this.ticks);
        for (int i = 0; i < 6; ++i) {
            StreamUtil.writeShort(outputStream, (short)this.stats[i]);
        }
        StreamUtil.writeShort(outputStream, (short)this.quality);
        StreamUtil.writeShort(outputStream, (short)this.rating);
        StreamUtil.writeShort(outputStream, (short)this.price);
        StreamUtil.writeShort(outputStream, (short)this.maintenance);
        StreamUtil.writeShort(outputStream, (short)this.stock);
        StreamUtil.writeShort(outputStream, (short)this.reward);
        StreamUtil.writeShort(outputStream, (short)this.maxEnergy);
        StreamUtil.writeShort(outputStream, (short)this.energy);
        StreamUtil.writeShort(outputStream, (short)this.bonusCount);
        for (int j = 0; j < this.incomeByDay.length; ++j) {
            for (int k = 0; k < 12; ++k) {
                StreamUtil.writeInt(outputStream, this.incomeByDay[j][k]);
                StreamUtil.writeInt(outputStream, this.expenseByDay[j][k]);
            }
        }
        StreamUtil.writeShort(outputStream, (short)this.tier);
        for (int l = 0; l < this.slotTypes.length; ++l) {
            StreamUtil.writeShort(outputStream, (short)this.slotTypes[l]);
        }
        StreamUtil.writeShort(outputStream, (short)this.slotCount);
        for (int slot = 0; slot < this.slotActive.length; ++slot) {
            StreamUtil.writeBoolean(outputStream, this.slotActive[slot]);
        }
        StreamUtil.writeInt(outputStream, this.upgradeMask);
        StreamUtil.writeInt(outputStream, this.facilityMask);
        StreamUtil.writeShort(outputStream, (short)this.delayTimer);
        StreamUtil.writeShort(outputStream, (short)this.upgradeIndex);
        StreamUtil.writeShort(outputStream, (short)this.occupancyMask);
        StreamUtil.writeShort(outputStream, (short)this.progress);
        StreamUtil.writeShort(outputStream, (short)this.extra);
        StreamUtil.writeShort(outputStream, (short)this.selectedIndex);
        for (int index = 0; index < this.slotIndices.length; ++index) {
            StreamUtil.writeShort(outputStream, (short)this.slotIndices[index]);
        }
    }

    /**
     * origin is read only when animate is true. refresh, startDelay and tickDelay pass false with
     * null.
     */
    public final void recalculate(final boolean animate, final Stall origin) {
        final ShopState instance = ShopState.getInstance();
        this.bonusCount = 0;
        this.slotCount = this.tile.card.slotCount;
        // Each base stat is interpolated from the card's two-value range by level over 0 to
        // floorCount - 1. The bonuses below are then layered on top.
        this.quality = MathUtil.interpolateInt(this.level, 0, floorCount - 1, this.tile.card.qualityRange[0], this.tile.card.qualityRange[1], true);
        this.price = MathUtil.interpolateInt(this.level, 0, floorCount - 1, this.tile.card.priceRange[0], this.tile.card.priceRange[1], true);
        this.stock = MathUtil.interpolateInt(this.level, 0, floorCount - 1, this.tile.card.stockRange[0], this.tile.card.stockRange[1], true);
        this.reward = MathUtil.interpolateInt(this.level, 0, floorCount - 1, this.tile.card.rewardRange[0], this.tile.card.rewardRange[1], true);
        this.maxEnergy = MathUtil.interpolateInt(this.level, 0, floorCount - 1, this.tile.card.energyRange[0], this.tile.card.energyRange[1], true);
        // Only stats[0], stats[1] and stats[4] feed in here: permanent additions to quality, price
        // and maxEnergy.
        this.quality += this.stats[0];
        this.price += this.stats[1];
        this.maxEnergy += this.stats[4];
        for (int i = 0; i < this.game.rooms.length; ++i) {
            // Bit i of upgradeMask enables room i. Only positive room bonuses (score = quality,
            // bonus = price, weight = stock) are added, but bonusCount rises for any set bit.
            if ((this.upgradeMask & 1 << i) != 0x0) {
                if (this.game.rooms[i].score > 0) {
                    this.quality += this.game.rooms[i].score;
                }
                if (this.game.rooms[i].bonus > 0) {
                    this.price += this.game.rooms[i].bonus;
                }
                if (this.game.rooms[i].weight > 0) {
                    this.stock += this.game.rooms[i].weight;
                }
                ++this.bonusCount;
            }
        }
        // getFloorBonus returns an index into game.events for this row.
        final int floorBonus = instance.getFloorBonus(this.tile.rowIndex);
        // -1 means the floor has no event. The quality bonus applies only when the card category
        // matches the event genre.
        if (floorBonus != -1 && this.tile.card.category == this.game.events[floorBonus].genre) {
            this.quality += this.game.events[floorBonus].qualityBonus;
            ++this.bonusCount;
        }
        if (this.facilityMask != 0) {
            // Only items whose bit is set in facilityMask contribute, and each adds one to
            // bonusCount even when no matching stall is found.
            for (int size = instance.itemList.size(), j = 0; j < size; ++j) {
                if ((this.facilityMask & 1 << j) != 0x0) {
                    final ItemTemplate item = instance.getItem(j);
                    // best price among stalls of this type on the same floor
                    int bestPrice = 0;
                    for (int k = 0; k < instance.stalls.size(); ++k) {
                        final Stall other = (Stall)instance.stalls.elementAt(k);
                        // Example: two stalls on this row with the item's type, capped prices 120
                        // and 90, add 120. None found adds 0.
                        bestPrice = ((other.tile.rowIndex == this.tile.rowIndex && other.tile.card.typeId == item.typeId && other.getPrice(true) > bestPrice) ? other.getPrice(true) : bestPrice);
                    }
                    this.price += bestPrice;
                    ++this.bonusCount;
                    // The glow plays only when the stall that triggered this recalculation
                    // supplied the winning price.
                    if (animate && origin.getPrice(true) == bestPrice) {
                        MapGrid.getInstance().gridToScreen(this.tile.colIndex, this.tile.rowIndex, this.tile.bounds);
                        this.tile.glowEffect.start(0, 0, 1, 130000, 15, 0, 10, (int)this.tile.bounds.x, (int)this.tile.bounds.y);
                    }
                }
            }
        }
        // Example: a card favoring row 9 adds floorBonuses[9], so +25 quality and +25 price. A row
        // listed twice counts twice.
        for (int l = 0; l < this.tile.card.favoredFloors.length; ++l) {
            if (this.tile.rowIndex == this.tile.card.favoredFloors[l]) {
                this.quality += Stall.floorBonuses[this.tile.rowIndex][0];
                this.price += Stall.floorBonuses[this.tile.rowIndex][1];
                ++this.bonusCount;
            }
        }
        // Category 5 gets no floor-band price bonus. Rows 5 to 8 get none for any genre.
        if (this.tile.card.category != 5) {
            if (this.tile.rowIndex >= 14) {
                this.price += Stall.crowdBonus[0];
                ++this.bonusCount;
            }
            else if (this.tile.rowIndex >= 9) {
                this.price += Stall.crowdBonus[1];
                ++this.bonusCount;
            }
            else if (this.tile.rowIndex < 5) {
                this.price += Stall.crowdBonus[2];
                ++this.bonusCount;
            }
        }
        // Only the first slotCount slots are scanned, and each must hold an object id and be
        // marked active. slotCount therefore must not exceed the 5-element slot arrays.
        for (int slot = 0; slot < this.slotCount; ++slot) {
            final int objectId = this.slotTypes[slot];
            if (objectId != -1 && this.slotActive[slot]) {
                this.quality += this.game.mapObjects[objectId].qualityBonus;
                this.price += this.game.mapObjects[objectId].priceBonus;
                this.stock += this.game.mapObjects[objectId].stockBonus;
                this.reward += this.game.mapObjects[objectId].rewardBonus;
                this.maxEnergy += this.game.mapObjects[objectId].energyBonus;
            }
        }
        // Energy is first cut to the new maxEnergy, which may have dropped, and then to the 999
        // display cap.
        if (this.energy > this.maxEnergy) {
            this.energy = this.maxEnergy;
        }
        if (this.energy > 999) {
            this.energy = 999;
        }
        // One-time events keyed on capped values: quality 100 sets achievementBitsC bit 1024, and
        // price 200 sets bit 2048.
        if (this.getQuality(true) >= 100 && !BitFlags.isSet(instance.achievementBitsC, 1024)) {
            instance.achievementBitsC = BitFlags.set(instance.achievementBitsC, 1024);
            AppData.getInstance().runEvent(17, AppData.getInstance().saveData.names[0] + "\t" + this.tile.card.name);
        }
        if (this.getPrice(true) >= 200 && !BitFlags.isSet(instance.achievementBitsC, 2048)) {
            instance.achievementBitsC = BitFlags.set(instance.achievementBitsC, 2048);
            AppData.getInstance().runEvent(18, AppData.getInstance().saveData.names[0] + "\t" + this.tile.card.name);
        }
    }

    /**
     * period 0 is the current day set and 1 the previous one. Example: income {30, 20} and expense
     * {10, 0} in the first two buckets, with the rest 0, gives 40.
     */
    public final int getProfit(final int period) {
        int profit = 0;
        for (int i = 0; i < 12; ++i) {
            profit += this.incomeByDay[period][i] - this.expenseByDay[period][i];
        }
        return profit;
    }

    public final int getMaxEnergy(final boolean capped) {
        return (!capped || this.maxEnergy <= 999) ? this.maxEnergy : 999;
    }

    public final void updateState() {
        final boolean closeTime = ShopState.getInstance().isCloseTime();
        // While isHidden is set, the stall clears it once energy runs out or closing time arrives.
        // This happens only when no unit is inside and nothing is selected.
        if (this.tile.isHidden) {
            if (this.energy == 0 || closeTime) {
                // the stall can only close once no unit is standing in it
                final Human[] units = UnitManager.getInstance().units;
                boolean occupied = false;
                // Units 0 to 3 are skipped. A unit counts as inside when it is alive, visiting, on
                // this row, and within colIndex to colIndex + slotDepths[0] - 1.
                for (int i = 4; i < 300; ++i) {
                    if (units[i].alive != 0 && units[i].visitTimer != 0 && units[i].tile[0] >= this.tile.colIndex && units[i].tile[0] < this.tile.colIndex + this.tile.slotDepths[0] && units[i].tile[1] == this.tile.rowIndex) {
                        occupied = true;
                        break;
                    }
                }
                if (this.selectedIndex == -1 && !occupied) {
                    this.tile.isHidden = false;
                    this.tile.maxWait = 0;
                    for (int j = 0; j < this.tile.slotTimers.length; ++j) {
                        this.tile.slotTimers[j] = -1;
                    }
                    // At closing time maxWait starts at 60. An empty stall during open hours is
                    // reported to the session instead.
                    if (closeTime) {
                        this.tile.maxWait = 60;
                    }
                    if (!closeTime && this.energy == 0) {
                        this.session.countEmptyStall(this);
                    }
                }
            }
        }
        else if (this.energy > 0 && !closeTime) {
            ++this.tile.delayCount;
            if (this.tile.delayCount == 1) {
                TownScreen.markDirty();
            }
            if (this.tile.delayCount >= Stall.maxRest) {
                this.tile.delayCount = Stall.maxRest;
                this.tile.maxWait = 0;
                this.tile.isHidden = true;
            }
        }
        else {
            // Otherwise delayCount drains to zero. Once at zero, maxWait counts up each call.
            if (this.tile.delayCount > 0) {
                --this.tile.delayCount;
                if (this.tile.delayCount == 0) {
                    TownScreen.markDirty();
                }
            }
            if (this.tile.delayCount == 0) {
                // The modulo keeps maxWait non-negative: at Integer.MAX_VALUE - 1 the next value
                // is 0, not an overflow.
                this.tile.maxWait = (this.tile.maxWait + 1) % Integer.MAX_VALUE;
            }
        }
    }

    public final int getPrice(final boolean capped) {
        return (!capped || this.price <= 999) ? this.price : 999;
    }

    public final void refresh() {
        this.recalculate(false, null);
    }

    public final int getReward(final boolean capped) {
        return (!capped || this.reward <= 999) ? this.reward : 999;
    }

    public final void tickDelay() {
        // Idle at 0. Counting down from startDelay, recalculate runs again on the call that
        // reaches 0.
        if (this.delayTimer > 0) {
            --this.delayTimer;
            if (this.delayTimer == 0) {
                this.recalculate(false, null);
            }
        }
    }

    public final void collectReward() {
        // The capped reward is both booked as today's expense and taken from money. Energy is then
        // refilled to the current maxEnergy.
        this.expenseByDay[0][this.game.saveData.values[2]] += this.getReward(true);
        int reward = this.getReward(true);
        this.game.subtractMoney(reward);
        this.session.addStatB(reward, 1, true);
        this.energy = this.maxEnergy;
    }

    public final void rollDay() {
        // Copies today's 12 buckets into row 1, then zeroes row 0, so only one previous period is
        // kept.
        for (int i = 0; i < this.incomeByDay[0].length; ++i) {
            this.incomeByDay[1][i] = this.incomeByDay[0][i];
            this.expenseByDay[1][i] = this.expenseByDay[0][i];
        }
        for (int j = 0; j < this.incomeByDay[0].length; ++j) {
            this.incomeByDay[0][j] = 0;
            this.expenseByDay[0][j] = 0;
        }
    }

    public final void startDelay() {
        this.delayTimer = Stall.delayTicks;
        // Recalculates now, and tickDelay recalculates again after delayTicks further calls.
        this.recalculate(false, null);
    }

    public final void advanceProgress() {
        // Progress stops once upgradeIndex reaches slotCount or every slot is occupied.
        if (this.upgradeIndex < this.slotCount && !isFullyOccupied(this)) {
            this.progress += this.progressStep;
            // only react on the step that crosses the threshold
            if (this.progress >= Stall.thresholds[this.upgradeIndex] && this.progress - this.progressStep < Stall.thresholds[this.upgradeIndex]) {
                TownScreen.markDirty();
                // Bit 1 of achievementBitsB limits the floor-labelled message to the first
                // crossing in the save.
                if (!BitFlags.isSet(this.session.achievementBitsB, 1)) {
                    this.session.achievementBitsB = BitFlags.set(this.session.achievementBitsB, 1);
                    final int rowIndex = this.tile.rowIndex;
                    String s;
                    if (rowIndex >= 5) {
                        s = rowIndex - 5 + 1 + "F";
                    }
                    else {
                        s = "B" + (-rowIndex + 5) + "F";
                    }
                    this.game.networkHandler.post(Message.create(81, s + "\t" + this.tile.card.name));
                }
            }
        }
    }

    public final boolean isReadyToUpgrade() {
        // This uses the same guard as advanceProgress, so it is false once slots run out or all
        // are occupied, whatever the progress.
        return this.upgradeIndex < this.slotCount && !isFullyOccupied(this) && this.progress >= Stall.thresholds[this.upgradeIndex];
    }

    public final void resetProgress() {
        // Only progress is cleared; upgradeIndex is not changed here.
        this.progress = 0;
        this.game.networkHandler.post(new Message(45));
        Message.notifyChanged(this.tile);
    }

    public final int getCappedQuality() {
        return this.getQuality(true);
    }

    /**
     * Unlike getQuality(boolean), these getters always apply the 999 cap.
     */
    public final int getStock() {
        return (this.stock > 999) ? 999 : this.stock;
    }

    public final int getMaintenance() {
        return (this.maintenance > 999) ? 999 : this.maintenance;
    }

    public final int getRating() {
        return (this.rating > 999) ? 999 : this.rating;
    }

    public final int getCappedMaxEnergy() {
        return this.getMaxEnergy(true);
    }

    public final int getCappedPrice() {
        return this.getPrice(true);
    }

    public final int getCappedReward() {
        return this.getReward(true);
    }
}
