/*
 * Holds a room definition parsed from a tab-separated line, whose vertices are three item typeIds.
 * Static routines find rooms among neighbouring cells of the 30-column MapGrid rows. resolveCell
 * checks the windows around one placed cell and records each room it finds with a promotion and a
 * one-time event. fillRow rescans a whole row, and both routines end in refreshHighlights, which
 * rebuilds adFlagsC from the stalls' upgradeMask bits. refreshCompleted derives adFlagsB from
 * adFlagsA and itemEnabled, and applyRow gives stalls the item bits of category 5 cards in their
 * row.
 */
package battle;

import app.hotel.AppData;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.StringUtils;
import app.map.MapGrid;

public final class Tile extends StatusFlags {
   public int[] vertices = new int[3];
   public String label;
   // Read as the room's price (rank) and the quality (score), price (bonus) and stock (weight)
   // bonuses it gives the stalls whose upgradeMask holds its bit.
   public int rank;
   public int weight;
   private int status;
   private int flags2;
   public int group;
   private int mode;
   private String tag;
   public int score;
   public int bonus;

   public Tile() {
   }

   /**
    * Needs at least 15 columns, with flags in column 14. A short line or a non-numeric value in a
    * numeric column throws.
    */
   public Tile(String line) {
      String[] parts = StringUtils.split(line, "\t", true);
      this.typeId = Integer.parseInt(parts[0]);
      this.label = parts[1];
      this.vertices[0] = Integer.parseInt(parts[2]);
      this.vertices[1] = Integer.parseInt(parts[3]);
      this.vertices[2] = Integer.parseInt(parts[4]);
      this.rank = Integer.parseInt(parts[5]);
      this.weight = Integer.parseInt(parts[6]);
      this.status = Integer.parseInt(parts[7]);
      this.flags2 = Integer.parseInt(parts[8]);
      this.group = Integer.parseInt(parts[9]);
      this.mode = Integer.parseInt(parts[10]);
      this.tag = parts[11];
      this.score = Integer.parseInt(parts[12]);
      this.bonus = Integer.parseInt(parts[13]);
      this.flags = Integer.parseInt(parts[14]);
   }

   // Returns the index of the room whose three vertices match the given tiles in either cyclic order, or -1.
   private static int findRoom(BattleSlot first, BattleSlot second, BattleSlot third) {
      AppData data = AppData.getInstance();

      for(int room = 0; room < data.rooms.length; ++room) {
         // Both directions are tried from every start, so any ordering of the three typeIds
         // matches. For vertices {10, 20, 30}, first 20, second 30, third 10 matches forward, and
         // first 20, second 10, third 30 matches backward. The lowest matching room index wins.
         for(int start = 0; start < 3; ++start) {
            if(first.card.typeId == data.rooms[room].vertices[start]) {
               if(second.card.typeId == data.rooms[room].vertices[(start + 1) % 3] && third.card.typeId == data.rooms[room].vertices[(start + 2) % 3]) {
                  return room;
               }

               if(third.card.typeId == data.rooms[room].vertices[(start + 1) % 3] && second.card.typeId == data.rooms[room].vertices[(start + 2) % 3]) {
                  return room;
               }
            }
         }
      }

      return -1;
   }

   /**
    * Direction 1 steps past this cell's slotDepths[0]: col 4 with depth 2 gives col 6. Direction -1
    * steps to col - 1, then jumps to that cell's own slotCols[0]. Any other direction gives column 0.
    * Returns null outside columns 0..29, or for a disabled cell, an empty cell, or a tile of kind
    * 4 or 5.
    */
   private static BattleSlot neighbor(BattleSlot cell, int direction) {
      BattleSlot[][] cells = MapGrid.getInstance().cells;
      // Only slotRows[0] is used, so the neighbour is always sought in the same row.
      int row = cell.slotRows[0];
      int col;
      if(direction == 1) {
         col = cell.slotCols[0] + cell.slotDepths[0];
      } else if(direction == -1) {
         col = cell.slotCols[0] - 1;
         if(col < 0) {
            return null;
         }

         // The left column gets the same active, non-empty and kind checks before the jump, and
         // its first column gets them again below.
         if(!cells[row][col].active) {
            return null;
         }

         if(cells[row][col].card == null) {
            return null;
         }

         if(cells[row][col].card.kind == 4 || cells[row][col].card.kind == 5) {
            return null;
         }

         col = cells[row][col].slotCols[0];
      } else {
         col = 0;
      }

      if(col <= 29 && col >= 0) {
         if(!cells[row][col].active) {
            return null;
         } else if(cells[row][col].card == null) {
            return null;
         } else {
            return cells[row][col].card.kind != 4 && cells[row][col].card.kind != 5?cells[row][col]:null;
         }
      } else {
         return null;
      }
   }

   /**
    * Rebuilt from scratch: a room is placeable (adFlagsB) only if it is owned (adFlagsA) and all
    * three vertex typeIds are enabled. Vertex values must be valid indices into itemEnabled.
    */
   public static void refreshCompleted() {
      ShopState player = ShopState.getInstance();
      AppData data = AppData.getInstance();

      // Clearing first drops rooms whose items are no longer all enabled. adFlagsA indexes
      // data.rooms, so it must not be longer than rooms.
      for(int i = 0; i < player.adFlagsB.length; ++i) {
         player.adFlagsB[i] = false;
      }

      for(int i = 0; i < player.adFlagsA.length; ++i) {
         if(player.adFlagsA[i]) {
            Tile room = data.rooms[i];
            if(player.itemEnabled[room.vertices[0]] && player.itemEnabled[room.vertices[1]] && player.itemEnabled[room.vertices[2]]) {
               player.adFlagsB[i] = true;
            }
         }
      }

   }

   /**
    * Clears this row's marker bits first. It then tests each cell together with the next two to
    * its right. The colIndex check visits a multi-column cell only once.
    */
   public static void fillRow(int row) {
      BattleSlot[][] cells = MapGrid.getInstance().cells;
      BattleSlot[] next = new BattleSlot[2];
      ShopState player = ShopState.getInstance();

      // Only stalls whose tile is in this row lose their upgradeMask; the rebuild at the end still
      // counts the masks of stalls in other rows.
      for(int i = 0; i < player.stalls.size(); ++i) {
         Stall marker = (Stall)player.stalls.elementAt(i);
         if(marker.tile.rowIndex == row) {
            marker.upgradeMask = 0;
         }
      }

      // Starting at -1 with a pre-increment visits columns 0 through 29.
      int col = -1;
      while(++col <= 29) {
         BattleSlot cell = cells[row][col];
         if(cell.active && cell.card != null && cell.card.kind != 4 && cell.card.kind != 5 && cell.colIndex == cell.slotCols[0]) {
            next[0] = neighbor(cell, 1);
            if(next[0] != null) {
               next[1] = neighbor(next[0], 1);
               if(next[1] != null) {
                  // findRoom accepts any order, so passing cell last does not limit matches.
                  // Unlike resolveCell, this passes false to setFlag, applies no promotion and
                  // fires no event.
                  int room = findRoom(next[0], next[1], cell);
                  if(room != -1) {
                     next[0].setFlag(room, false);
                     next[1].setFlag(room, false);
                     cell.setFlag(room, false);
                     ShopState.getInstance().adFlagsA[room] = true;
                  }
               }
            }
         }
      }

      refreshHighlights();
   }

   /**
    * Clears facilityMask on each stall in the row. Then, for each active category 5 card, it sets
    * that card's item bit on every other stall in the same row that starts at a different column
    * and whose own card is not category 5. A facility at item index 3 sets bit 8. With withLink,
    * each such stall also recalculates against the facility's stall.
    */
   public static void applyRow(int row, boolean withLink) {
      BattleSlot[][] cells = MapGrid.getInstance().cells;
      ShopState player = ShopState.getInstance();

      for(int i = 0; i < 30; ++i) {
         if(cells[row][i].stall != null) {
            cells[row][i].stall.facilityMask = 0;
         }
      }

      int col = -1;
      while(++col <= 29) {
         BattleSlot cell = cells[row][col];
         if(cell.active && cell.stall != null && cell.card != null && cell.card.kind != 4 && cell.card.kind != 5 && cell.card.category == 5) {
            for(int i = 0; i < player.stalls.size(); ++i) {
               Stall other = (Stall)player.stalls.elementAt(i);
               if(other.tile.rowIndex == cell.rowIndex && other.tile.slotCols[0] != cell.slotCols[0] && other.tile.card.category != 5) {
                  int index = player.indexOfItem(cell.card);
                  other.facilityMask = BitFlags.set(other.facilityMask, 1 << index);
                  if(withLink) {
                     other.recalculate(true, cell.stall);
                  }
               }
            }
         }
      }

   }

   public static void resolveCell(BattleSlot cell) {
      // Index 1 holds the nearest cell to the left and index 0 the one beyond it; index 2 holds
      // the nearest cell to the right and index 3 the one beyond it. A missing inner neighbour
      // leaves the outer slot null.
      BattleSlot[] around = new BattleSlot[4];
      around[1] = neighbor(cell, -1);
      if(around[1] != null) {
         around[0] = neighbor(around[1], -1);
      }

      around[2] = neighbor(cell, 1);
      if(around[2] != null) {
         around[3] = neighbor(around[2], 1);
      }

      boolean matched = false;

      // For cells A B C D E around C, the windows tested are A B C, B C D and C D E. Several
      // windows can match, and each match applies its own promotion.
      for(int i = 0; i < 3; ++i) {
         if(around[i] != null && around[i + 1] != null) {
            int room = findRoom(around[i], around[i + 1], cell);
            if(room != -1) {
               around[i].setFlag(room, true);
               around[i + 1].setFlag(room, true);
               cell.setFlag(room, true);
               // The second argument is 1 for a room not yet in adFlagsA and 0 for one already
               // recorded.
               if(!ShopState.getInstance().adFlagsA[room]) {
                  ShopState.getInstance().applyPromotion(4, 1);
               } else {
                  ShopState.getInstance().applyPromotion(4, 0);
               }

               ShopState.getInstance().adFlagsA[room] = true;
               matched = true;
            }
         }
      }

      if(matched == true) {
         ShopState player = ShopState.getInstance();
         // Bit 1 of achievementBitsC lets runEvent(7, ...) fire only on the first placement that
         // matches any room.
         if(!BitFlags.isSet(player.achievementBitsC, 1)) {
            player.achievementBitsC = BitFlags.set(player.achievementBitsC, 1);
            AppData.getInstance().runEvent(7, AppData.getInstance().saveData.names[0]);
         }
      }

      refreshHighlights();
   }

   private static void refreshHighlights() {
      AppData data = AppData.getInstance();
      ShopState player = ShopState.getInstance();

      // Rebuilt from scratch: a room is marked when the upgradeMask of any stall has that room's
      // bit set.
      for(int i = 0; i < player.adFlagsC.length; ++i) {
         player.adFlagsC[i] = false;
      }

      for(int i = 0; i < player.stalls.size(); ++i) {
         Stall marker = (Stall)player.stalls.elementAt(i);

         for(int room = 0; room < data.rooms.length; ++room) {
            // Java uses the shift count modulo 32, so 1 << room repeats after room 31.
            if((marker.upgradeMask & 1 << room) != 0) {
               player.adFlagsC[room] = true;
            }
         }
      }

   }
}
