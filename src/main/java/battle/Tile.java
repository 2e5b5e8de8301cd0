package battle;

import app.hotel.AppData;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.StringUtils;
import app.map.MapGrid;

/**
 * One record parsed from a tab-separated data line; typeId and flags live in StatusFlags, and the
 * three vertices hold typeIds of other rows.
 */
public final class Tile extends StatusFlags {
   public int[] vertices = new int[3];
   public String label;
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
    * Needs at least 15 columns: column 0 is typeId, columns 2-4 are the vertices and column 14 is
    * flags. A short line throws ArrayIndexOutOfBoundsException; a non-numeric value in a numeric
    * column throws NumberFormatException.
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
   private static int findSharedEdge(Cell first, Cell second, Cell third) {
      AppData data = AppData.getInstance();

      // The first match wins, so when two rooms share the same vertex set, the lower index is
      // returned.
      for(int room = 0; room < data.rooms.length; ++room) {
         // Trying every start lets first sit on any vertex, and both directions are checked. For
         // vertices {A,B,C} and first = B, both (second C, third A) and (second A, third C) match.
         for(int start = 0; start < 3; ++start) {
            if(first.tile.typeId == data.rooms[room].vertices[start]) {
               if(second.tile.typeId == data.rooms[room].vertices[(start + 1) % 3] && third.tile.typeId == data.rooms[room].vertices[(start + 2) % 3]) {
                  return room;
               }

               if(third.tile.typeId == data.rooms[room].vertices[(start + 1) % 3] && second.tile.typeId == data.rooms[room].vertices[(start + 2) % 3]) {
                  return room;
               }
            }
         }
      }

      return -1;
   }

   /**
    * Direction 1 steps past this cell's span: col 4 with span 2 gives col 6. Direction -1 steps to
    * col - 1, then jumps to that cell's own colIndex[0]. Any other direction gives column 0.
    * Returns null outside columns 0..29, or for a disabled cell, an empty cell, or a tile of kind
    * 4 or 5.
    */
   private static Cell neighbor(Cell cell, int direction) {
      Cell[][] cells = MapGrid.getInstance().cells;
      int row = cell.rowIndex[0];
      int col;
      if(direction == 1) {
         col = cell.colIndex[0] + cell.span[0];
      } else if(direction == -1) {
         col = cell.colIndex[0] - 1;
         if(col < 0) {
            return null;
         }

         if(!cells[row][col].enabled) {
            return null;
         }

         if(cells[row][col].tile == null) {
            return null;
         }

         if(cells[row][col].tile.kind == 4 || cells[row][col].tile.kind == 5) {
            return null;
         }

         // Landing on the leftmost column of a multi-column cell lets repeated calls walk one cell
         // at a time.
         col = cells[row][col].colIndex[0];
      } else {
         col = 0;
      }

      if(col <= 29 && col >= 0) {
         if(!cells[row][col].enabled) {
            return null;
         } else if(cells[row][col].tile == null) {
            return null;
         } else {
            return cells[row][col].tile.kind != 4 && cells[row][col].tile.kind != 5?cells[row][col]:null;
         }
      } else {
         return null;
      }
   }

   /**
    * Rebuilt from scratch: a room is placeable only if it is owned and all three vertex typeIds
    * are visited. Vertex values must be valid indices into visited.
    */
   public static void refreshCompleted() {
      Player player = Player.getInstance();
      AppData data = AppData.getInstance();

      for(int i = 0; i < player.placeable.length; ++i) {
         player.placeable[i] = false;
      }

      for(int i = 0; i < player.owned.length; ++i) {
         if(player.owned[i]) {
            Tile room = data.rooms[i];
            if(player.visited[room.vertices[0]] && player.visited[room.vertices[1]] && player.visited[room.vertices[2]]) {
               player.placeable[i] = true;
            }
         }
      }

   }

   /**
    * Clears this row's marker bits first. It then tests each cell together with the next two to
    * its right. The anchorCol check visits a multi-column cell only once.
    */
   public static void fillRow(int row) {
      Cell[][] cells = MapGrid.getInstance().cells;
      Cell[] next = new Cell[2];
      Player player = Player.getInstance();

      for(int i = 0; i < player.markers.size(); ++i) {
         Marker marker = (Marker)player.markers.elementAt(i);
         if(marker.cell.row == row) {
            marker.bits = 0;
         }
      }

      int col = -1;
      while(++col <= 29) {
         Cell cell = cells[row][col];
         if(cell.enabled && cell.tile != null && cell.tile.kind != 4 && cell.tile.kind != 5 && cell.anchorCol == cell.colIndex[0]) {
            next[0] = neighbor(cell, 1);
            if(next[0] != null) {
               next[1] = neighbor(next[0], 1);
               if(next[1] != null) {
                  int room = findSharedEdge(next[0], next[1], cell);
                  if(room != -1) {
                     next[0].applyRow(room, false);
                     next[1].applyRow(room, false);
                     cell.applyRow(room, false);
                     // Marks the room owned without touching stats, unlike resolveCell.
                     Player.getInstance().owned[room] = true;
                  }
               }
            }
         }
      }

      // Run last so highlights reflect the bits just rewritten.
      refreshHighlights();
   }

   public static void applyRow(int row, boolean withLink) {
      Cell[][] cells = MapGrid.getInstance().cells;
      Player player = Player.getInstance();

      // Clearing first keeps bits from an earlier call from piling up.
      for(int i = 0; i < 30; ++i) {
         if(cells[row][i].marker != null) {
            cells[row][i].marker.extraBits = 0;
         }
      }

      int col = -1;
      while(++col <= 29) {
         Cell cell = cells[row][col];
         if(cell.enabled && cell.marker != null && cell.tile != null && cell.tile.kind != 4 && cell.tile.kind != 5 && cell.tile.category == 5) {
            for(int i = 0; i < player.markers.size(); ++i) {
               Marker other = (Marker)player.markers.elementAt(i);
               if(other.cell.row == cell.row && other.cell.colIndex[0] != cell.colIndex[0] && other.cell.tile.category != 5) {
                  int index = player.indexOf(cell.tile);
                  // Java uses only the low five bits of a shift count, so only indices 0..31 map
                  // to distinct bits.
                  other.extraBits = BitUtil.setBit(other.extraBits, 1 << index);
                  if(withLink) {
                     other.link(true, cell.marker);
                  }
               }
            }
         }
      }

   }

   /**
    * The around array holds, from left to right, two cells left of this one and two cells right of
    * it. The loop tests the three windows of three adjacent cells that contain this cell, and
    * every matching window is applied.
    */
   public static void resolveCell(Cell cell) {
      Cell[] around = new Cell[4];
      around[1] = neighbor(cell, -1);
      if(around[1] != null) {
         around[0] = neighbor(around[1], -1);
      }

      around[2] = neighbor(cell, 1);
      if(around[2] != null) {
         around[3] = neighbor(around[2], 1);
      }

      boolean matched = false;

      for(int i = 0; i < 3; ++i) {
         if(around[i] != null && around[i + 1] != null) {
            int room = findSharedEdge(around[i], around[i + 1], cell);
            if(room != -1) {
               around[i].applyRow(room, true);
               around[i + 1].applyRow(room, true);
               cell.applyRow(room, true);
               // The stat rises by 1 only the first time a room becomes owned; a repeat match adds
               // 0.
               if(!Player.getInstance().owned[room]) {
                  Player.getInstance().addStat(4, 1);
               } else {
                  Player.getInstance().addStat(4, 0);
               }

               Player.getInstance().owned[room] = true;
               matched = true;
            }
         }
      }

      if(matched == true) {
         Player player = Player.getInstance();
         // The unlock bit is set once, on the first match ever.
         if(!BitUtil.hasBit(player.unlockFlags, 1)) {
            player.unlockFlags = BitUtil.setBit(player.unlockFlags, 1);
            AppData.getInstance().maxInt(7, AppData.getInstance().saveData.counters[0]);
         }
      }

      refreshHighlights();
   }

   private static void refreshHighlights() {
      AppData data = AppData.getInstance();
      Player player = Player.getInstance();

      for(int i = 0; i < player.highlighted.length; ++i) {
         player.highlighted[i] = false;
      }

      for(int i = 0; i < player.markers.size(); ++i) {
         Marker marker = (Marker)player.markers.elementAt(i);

         for(int room = 0; room < data.rooms.length; ++room) {
            // Same shift rule: only rooms 0..31 can be represented, and room 32 tests bit 0 again.
            if((marker.bits & 1 << room) != 0) {
               player.highlighted[room] = true;
            }
         }
      }

   }
}
