package battle;

import app.map.LaneTrack;
import app.map.MapGrid;
import app.map.PipeGrid;

/**
 * Construction-finished hook. BattleSlot.tick runs apply once, at the anchor cell of a non-kind-4
 * card, on the frame its countdown reaches 0.
 */
public final class TuningConfig {

    /**
     * Brings the finished card into play: a kind-0 tenant gets its Stall (set up as in
     * MapGrid.buildDefaultLayout) and its room combos resolved, flags 4, 16 and 8 start the lane,
     * second-lane and flying vehicles that resetCard mode 1 removes, and a kind-2/3 secondary card
     * anchored here adds its route.
     */
    public static void apply(BattleSlot slot) {
        ItemTemplate card = slot.card;
        if (card.kind == 0 && slot.stall == null) {
            ShopState shop = ShopState.getInstance();
            slot.stall = new Stall(slot);
            slot.stall.restoreEnergy();
            shop.addCustomer(slot.stall);
            shop.refreshStats();
            slot.delayCount = 0;
            slot.isHidden = false;
            Tile.resolveCell(slot);
        }

        if (card.hasFlag(4)) {
            LaneTrack.getInstance().spawn(slot.colIndex, slot.rowIndex);
        }

        if (card.hasFlag(16)) {
            LaneTrack.getInstance().spawnSecond(slot.colIndex, slot.rowIndex);
        }

        if (card.hasFlag(8)) {
            LaneTrack.getInstance().spawnItem(slot.colIndex, slot.rowIndex);
        }

        // Routes are added only at the anchor of slot 1, as MapGrid.load does.
        if (slot.pendingCard != null && slot.slotCols[1] == slot.colIndex && slot.slotRows[1] == slot.rowIndex
                && (slot.pendingCard.kind == 2 || slot.pendingCard.kind == 3)) {
            PipeGrid.connect(slot.pendingCard, slot.colIndex, slot.rowIndex, slot.facing);
            MapGrid.getInstance().refreshReachable();
        }
    }
}
