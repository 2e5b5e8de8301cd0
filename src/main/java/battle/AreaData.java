package battle;

import app.hotel.AppData;
import app.map.Human;
import app.map.MathUtil;
import app.map.UnitManager;
import java.util.Vector;
import ralrarex.android.util.StringUtils;

/**
 * A residential area around the store, a row of apart_area.txt. Its members are the housing
 * projects (GuestData) built in it, in file order; level is how many of them stand, so
 * level / members.size() is how far the area has grown. The residents of the standing projects
 * are the customers the area can send: each customer type (NpcData) of the area comes once the
 * level is above the type's level.
 *
 * Handing out: a customer is a free Human (index 4 and up, alive 0), reset with respawn() and
 * given one of the area's open types, picked at random, as charClass. The caller puts it in play
 * (alive 1) or leaves it free. countFree() is the residents less the area's customers now in play;
 * takeSlot() hands out while that is above 0 (the vehicle waves), takeNext() does the same once
 * every interval calls (the regular trickle), and takeOwned() on every call (the frenzy rush).
 */
public final class AreaData {
    public int id;
    // 1 = sends no frenzy rush
    public int mode;
    public int level;
    public Vector members = new Vector();
    private int interval;
    private int timer;

    /** Columns: id, mode, level, interval. A short row or a non-number throws. */
    public AreaData(String line) {
        String[] parts = StringUtils.split(line, "\t", true);
        this.id = Integer.parseInt(parts[0]);
        this.mode = Integer.parseInt(parts[1]);
        this.level = Integer.parseInt(parts[2]);
        this.interval = Integer.parseInt(parts[3]);
    }

    /** Adds each project to the members of the area whose id it names, keeping file order. */
    public static void linkAreas(AreaData[] areas, GuestData[] guests) {
        for (int g = 0; g < guests.length; g++) {
            for (int a = 0; a < areas.length; a++) {
                if (areas[a].id == guests[g].areaId) {
                    areas[a].members.addElement(guests[g]);
                }
            }
        }
    }

    /** Residents of the first level projects less this area's customers in play; 0 at least. */
    public int countFree() {
        int free = 0;
        for (int i = 0; i < this.level && i < this.members.size(); i++) {
            free += ((GuestData)this.members.elementAt(i)).residents;
        }
        Human[] units = UnitManager.getInstance().units;
        for (int i = 4; i < units.length; i++) {
            if (units[i].alive == 1 && units[i].charClass.areaId == this.id) {
                free--;
            }
        }
        return free > 0 ? free : 0;
    }

    /** A customer while countFree() is above 0, else null. */
    public Human takeSlot() {
        if (countFree() <= 0) {
            return null;
        }
        NpcData type = pickType();
        if (type == null) {
            return null;
        }
        Human unit = UnitManager.getInstance().findInactiveUnit();
        if (unit == null) {
            return null;
        }
        unit.respawn();
        unit.charClass = type;
        return unit;
    }

    /** takeSlot() once every interval calls; null in between. */
    public Human takeNext() {
        this.timer++;
        if (this.timer < this.interval) {
            return null;
        }
        this.timer = 0;
        return takeSlot();
    }

    /** takeSlot() on every call. */
    public Human takeOwned() {
        return takeSlot();
    }

    /**
     * A random type of this area that can come now: unlocked in ShopState, level below the
     * area's, state 1 and not taken by the rival this month. Null when there is none.
     */
    private NpcData pickType() {
        NpcData[] npcs = AppData.getInstance().npcs;
        boolean[] unlocked = ShopState.getInstance().productUnlocked;
        Vector open = new Vector();
        for (int i = 0; i < npcs.length; i++) {
            NpcData npc = npcs[i];
            if (npc.areaId == this.id && unlocked[npc.typeId] && npc.level < this.level && npc.state == 1 && !npc.selected) {
                open.addElement(npc);
            }
        }
        if (open.size() == 0) {
            return null;
        }
        return (NpcData)open.elementAt(MathUtil.randomBelow(open.size()));
    }
}
