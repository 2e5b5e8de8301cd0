/*
 * Animates three small pools of map movers held in one shared instance: a lane pool of two slots,
 * a second pool of two and an item pool of three, each kept as parallel arrays indexed by slot.
 * The spawn methods claim slots round-robin and park them off-screen in state 0. startMoving then
 * puts every active slot into state 1 from its start point, and update moves it each frame through
 * entering, waiting and leaving, returning it to state 0 once it passes the far edge. When a slot
 * arrives, update asks UnitManager for a wave if the linked grid cell is mirrored. Static flags
 * set by the spawn methods steer drawRowIcon, the draw and hit-row methods project positions
 * through MapCamera, and readState must consume exactly what writeState produces.
 */
package app.map;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;

import app.boot.TownScreen;
import app.hotel.AppData;
import battle.BattleSlot;
import ralrarex.android.ui.ImageResource;
import ralrarex.android.ui.Painter;
import ralrarex.android.util.StreamUtil;

public final class LaneTrack {

   /**
    * Created on the first getInstance call; the constructor is public, but getInstance only ever
    * returns this object.
    */
   private static LaneTrack instance = null;

   /**
    * spawn sets this to 1 when a lane slot is given row 5, and readState restores it; nothing in
    * this class sets it back to 0. drawRowIcon draws the extra images for kinds 2, 3 and 4 only
    * while it is 0. Being static, it is shared by every LaneTrack object.
    */
   private static int bonusActive = 0;
   private static int firstLaneOffset = 20;
   public static int firstLaneLength = 60;
   public static int firstLaneGap = 20;
   private static int secondLaneOffset = 5;
   public static int secondLaneLength = 60;
   public static int secondLaneGap = 8;
   private static int itemLaneOffset = 10;
   public static int itemLaneLength = 60;
   public static int itemLaneGap = 8;
   /**
    * Counterpart of bonusActive for the second pool. spawnSecond sets it to 1 for row 5 and to 0
    * for any other row, and update clears it each frame while any active second slot sits on a row
    * other than 5. It gates kinds 12, 13 and 14 in drawRowIcon.
    */
   private static int specialBonusActive = 0;

   /**
    * Advanced once per update; drawItemIcons takes it modulo 6 or 4 to pick animation frames.
    */
   private int frameCount;
   /**
    * Meaning of the values stored in laneState, secondState and itemState: 0 parked, 1 entering, 2
    * waiting, 3 leaving. update and the draw methods compare against the bare numbers, so changing
    * these constants alone changes nothing.
    */
   private final int stateIdle = 0;
   private final int stateEnter = 1;
   private final int stateWait = 2;
   private final int stateLeave = 3;
   /**
    * Number of update calls a lane slot stays in state 2 before it leaves; secondWaitFrames and
    * itemWaitFrames do the same for the other pools.
    */
   private final int laneWaitFrames = 50;
   private final int secondWaitFrames = 50;
   private final int itemWaitFrames = 50;
   /**
    * Ring size for itemNext in spawnItem. The item arrays are allocated with a literal 3, so the
    * two must agree or spawnItem indexes past the end.
    */
   private final int itemCount = 3;
   /**
    * Peak horizontal item speed in world units per frame; update eases it down to 3 near the start
    * or the end of a slide.
    */
   private final float itemSpeedX = 30.0F;
   /**
    * Peak vertical speed for the drop in phase 2 of state 1; the negative sign makes each step
    * decrease y.
    */
   private final float itemSpeedY = -20.0F;
   /**
    * Scratch vector that receives MapGrid.cellToWorld results for lane slots in update and is
    * reused on every frame; secondCellWorld plays the same role for the second pool.
    */
   private Vec3 laneCellWorld;
   private Vec3 secondCellWorld;
   /**
    * Two-int screen buffers passed to MapCamera.toScreenInto. Each method passes its own, so a
    * projection made inside a called method, such as getHitRows called from drawMarkers, does not
    * share storage with the caller's.
    */
   private int[] markerScreen;
   private int[] secondMarkerScreen;
   private int[] itemScreen;
   private int[] itemCellScreen;
   private int[] itemBodyScreen;
   /**
    * Scratch vector for the home cell's world position in drawItemBars.
    */
   private Vec3 itemCellWorld;
   private int[] hitScreen;
   /**
    * getHitRows returns this array as-is, so a caller holding it sees it change on the next call;
    * secondHitRows works the same way for getSecondHitRows.
    */
   private int[] hitRows;
   private int[] secondHitScreen;
   private int[] secondHitRows;
   /**
    * Captured once at construction; it supplies the fontSecondary images and the networkHandler
    * used by drawItemIcons.
    */
   private AppData appData;

   /**
    * Lane pool of two slots stored as parallel arrays: position, velocity and acceleration
    * vectors, an in-use flag, the target row and column, the last computed grid cell, the state
    * from 0 to 3 and a wait counter.
    */
   private Vec3[] lanePos;
   private Vec3[] laneVel;
   private Vec3[] laneAccel;
   private boolean[] laneActive;
   private int[] laneRow;
   private int[] laneCol;
   private int[][] laneCell;
   private int[] laneState;
   private int[] laneTimer;
   /**
    * Slot the next spawn call will overwrite. It alternates 0, 1, 0, so a third spawn replaces the
    * oldest slot whether or not that slot is still active.
    */
   private int laneNext;

   /**
    * Second pool, laid out exactly like the lane pool and driven by spawnSecond, removeSecondRow
    * and the second loop in update.
    */
   private Vec3[] secondPos;
   private Vec3[] secondVel;
   private Vec3[] secondAccel;
   private boolean[] secondActive;
   private int[] secondRow;
   private int[] secondCol;
   private int[][] secondCell;
   private int[] secondState;
   private int[] secondTimer;
   private int secondNext;

   /**
    * Item pool of three slots. itemPrevPos holds the position before the current step and feeds
    * the crossing test. itemTarget is the point being approached, and itemExitStart is where
    * leaving began. itemFacing is 1 when moving toward larger x and 0 otherwise. itemHome holds
    * the column and row given at spawn, and itemPhase is the sub-step inside states 1 and 3.
    */
   private Vec3[] itemPos;
   private Vec3[] itemPrevPos;
   private Vec3[] itemTarget;
   private Vec3[] itemExitStart;
   private Vec3[] itemVel;
   private Vec3[] itemAccel;
   private boolean[] itemActive;
   private int[] itemFacing;
   private int[][] itemCell;
   private int[][] itemHome;
   private int[] itemState;
   private int[] itemTimer;
   private int[] itemPhase;
   private int itemNext;

   /**
    * Allocates every array and vector once, so later methods only overwrite values in place; all
    * slots start inactive and each ring index starts at 0.
    */
   public LaneTrack() {
      this.laneCellWorld = new Vec3();
      this.secondCellWorld = new Vec3();
      this.markerScreen = new int[2];
      this.secondMarkerScreen = new int[2];
      this.itemScreen = new int[2];
      this.itemCellScreen = new int[2];
      this.itemBodyScreen = new int[2];
      this.itemCellWorld = new Vec3();
      this.hitScreen = new int[2];
      this.hitRows = new int[2];
      this.secondHitScreen = new int[2];
      this.secondHitRows = new int[2];
      this.appData = AppData.getInstance();
      this.lanePos = new Vec3[2];
      this.laneVel = new Vec3[2];
      this.laneAccel = new Vec3[2];
      this.laneActive = new boolean[2];
      this.laneRow = new int[2];
      this.laneCol = new int[2];
      int[] dims = new int[] { 2, 2 };
      // Array.newInstance with dimensions {2, 2} yields a rectangular int[2][2], the same as new
      // int[2][2].
      this.laneCell = (int[][])Array.newInstance(Integer.TYPE, dims);
      this.laneState = new int[2];
      this.laneTimer = new int[2];

      int index;
      for(index = 0; index < 2; ++index) {
         this.lanePos[index] = new Vec3();
         this.laneVel[index] = new Vec3();
         this.laneAccel[index] = new Vec3();
         this.laneActive[index] = false;
      }

      this.laneNext = 0;
      this.secondPos = new Vec3[2];
      this.secondVel = new Vec3[2];
      this.secondAccel = new Vec3[2];
      this.secondActive = new boolean[2];
      this.secondRow = new int[2];
      this.secondCol = new int[2];
      dims = new int[] { 2, 2 };
      this.secondCell = (int[][])Array.newInstance(Integer.TYPE, dims);
      this.secondState = new int[2];
      this.secondTimer = new int[2];

      for(index = 0; index < 2; ++index) {
         this.secondPos[index] = new Vec3();
         this.secondVel[index] = new Vec3();
         this.secondAccel[index] = new Vec3();
         this.secondActive[index] = false;
      }

      this.secondNext = 0;
      this.itemPos = new Vec3[3];
      this.itemPrevPos = new Vec3[3];
      this.itemTarget = new Vec3[3];
      this.itemExitStart = new Vec3[3];
      this.itemVel = new Vec3[3];
      this.itemAccel = new Vec3[3];
      this.itemActive = new boolean[3];
      this.itemFacing = new int[3];
      dims = new int[] { 3, 2 };
      this.itemCell = (int[][])Array.newInstance(Integer.TYPE, dims);
      dims = new int[] { 3, 2 };
      this.itemHome = (int[][])Array.newInstance(Integer.TYPE, dims);
      this.itemState = new int[3];
      this.itemTimer = new int[3];
      this.itemPhase = new int[3];

      for(index = 0; index < 3; ++index) {
         this.itemPos[index] = new Vec3();
         this.itemPrevPos[index] = new Vec3();
         this.itemTarget[index] = new Vec3();
         this.itemExitStart[index] = new Vec3();
         this.itemVel[index] = new Vec3();
         this.itemAccel[index] = new Vec3();
         this.itemActive[index] = false;
      }

      this.itemNext = 0;
   }

   /**
    * Creates the shared instance on the first call; later calls return the same object.
    */
   public static LaneTrack getInstance() {
      if (instance == null) {
         instance = new LaneTrack();
      }

      return instance;
   }

   /**
    * Deactivates every active lane slot on the given row, both of them if both share it. Position
    * and state are left as they are; spawn rewrites them when the slot is reused.
    */
   public final void removeRow(int row) {
      for(int index = 0; index < 2; ++index) {
         if (this.laneActive[index] && row == this.laneRow[index]) {
            this.laneActive[index] = false;
         }
      }

   }

   /**
    * Fills slot laneNext, overwriting whatever was there, with a mover parked at x -5000 on the
    * row's y, at speed 25 and in state 0, so update ignores it until startMoving. With laneNext 1,
    * slot 1 is filled and laneNext becomes 0.
    */
   public final void spawn(int col, int row) {
      this.laneActive[this.laneNext] = true;
      // The row's y is viewMinY plus stepY per row, the same formula startMoving uses, so a
      // relaunch keeps the row.
      this.lanePos[this.laneNext].set(-5000.0F, MapCamera.viewMinY + MapCamera.stepY * (float)row, 0.0F);
      this.laneVel[this.laneNext].set(25.0F, 0.0F, 0.0F);
      this.laneAccel[this.laneNext].set(0.0F, 0.0F, 0.0F);
      this.laneRow[this.laneNext] = row;
      this.laneCol[this.laneNext] = col;
      this.laneState[this.laneNext] = 0;
      this.laneTimer[this.laneNext] = 0;
      this.laneNext = (this.laneNext + 1) % 2;
      // A row-5 spawn latches the static flag. Unlike spawnSecond, a later spawn on another row
      // does not clear it.
      if (row == 5) {
         bonusActive = 1;
      }

   }

   // Vector components are stored as raw float bits.
   public final void readState(InputStream stream) {
      // Reads back exactly the sequence writeState writes: the two static flags, then for each
      // slot a boolean and, only when it is true, that slot's fields. An inactive slot keeps
      // whatever values it already held.
      bonusActive = StreamUtil.readInt(stream);
      specialBonusActive = StreamUtil.readInt(stream);

      int index;
      // Lane slots come first, second slots next and items last. Reordering fields or loops here
      // without the same change in writeState misreads every later value.
      for(index = 0; index < 2; ++index) {
         this.laneActive[index] = StreamUtil.readBoolean(stream);
         if (this.laneActive[index]) {
            this.lanePos[index].x = Float.intBitsToFloat(StreamUtil.readInt(stream));
            this.lanePos[index].y = Float.intBitsToFloat(StreamUtil.readInt(stream));
            this.lanePos[index].z = Float.intBitsToFloat(StreamUtil.readInt(stream));
            this.laneVel[index].x = Float.intBitsToFloat(StreamUtil.readInt(stream));
            this.laneVel[index].y = Float.intBitsToFloat(StreamUtil.readInt(stream));
            this.laneVel[index].z = Float.intBitsToFloat(StreamUtil.readInt(stream));
            this.laneAccel[index].x = Float.intBitsToFloat(StreamUtil.readInt(stream));
            this.laneAccel[index].y = Float.intBitsToFloat(StreamUtil.readInt(stream));
            this.laneAccel[index].z = Float.intBitsToFloat(StreamUtil.readInt(stream));
            this.laneRow[index] = StreamUtil.readInt(stream);
            this.laneCol[index] = StreamUtil.readInt(stream);
            this.laneCell[index][0] = StreamUtil.readInt(stream);
            this.laneCell[index][1] = StreamUtil.readInt(stream);
            this.laneState[index] = StreamUtil.readInt(stream);
            this.laneTimer[index] = StreamUtil.readInt(stream);
         }
      }

      for(index = 0; index < 2; ++index) {
         this.secondActive[index] = StreamUtil.readBoolean(stream);
         if (this.secondActive[index]) {
            this.secondPos[index].x = Float.intBitsToFloat(StreamUtil.readInt(stream));
            this.secondPos[index].y = Float.intBitsToFloat(StreamUtil.readInt(stream));
            this.secondPos[index].z = Float.intBitsToFloat(StreamUtil.readInt(stream));
            this.secondVel[index].x = Float.intBitsToFloat(StreamUtil.readInt(stream));
            this.secondVel[index].y = Float.intBitsToFloat(StreamUtil.readInt(stream));
            this.secondVel[index].z = Float.intBitsToFloat(StreamUtil.readInt(stream));
            this.secondAccel[index].x = Float.intBitsToFloat(StreamUtil.readInt(stream));
            this.secondAccel[index].y = Float.intBitsToFloat(StreamUtil.readInt(stream));
            this.secondAccel[index].z = Float.intBitsToFloat(StreamUtil.readInt(stream));
            this.secondRow[index] = StreamUtil.readInt(stream);
            this.secondCol[index] = StreamUtil.readInt(stream);
            this.secondCell[index][0] = StreamUtil.readInt(stream);
            this.secondCell[index][1] = StreamUtil.readInt(stream);
            this.secondState[index] = StreamUtil.readInt(stream);
            this.secondTimer[index] = StreamUtil.readInt(stream);
         }
      }

      // An active item carries six vectors as 18 float-bit ints, followed by eight plain ints: 26
      // ints after its flag.
      for(index = 0; index < 3; ++index) {
         this.itemActive[index] = StreamUtil.readBoolean(stream);
         if (this.itemActive[index]) {
            this.itemPos[index].x = Float.intBitsToFloat(StreamUtil.readInt(stream));
            this.itemPos[index].y = Float.intBitsToFloat(StreamUtil.readInt(stream));
            this.itemPos[index].z = Float.intBitsToFloat(StreamUtil.readInt(stream));
            this.itemPrevPos[index].x = Float.intBitsToFloat(StreamUtil.readInt(stream));
            this.itemPrevPos[index].y = Float.intBitsToFloat(StreamUtil.readInt(stream));
            this.itemPrevPos[index].z = Float.intBitsToFloat(StreamUtil.readInt(stream));
            this.itemTarget[index].x = Float.intBitsToFloat(StreamUtil.readInt(stream));
            this.itemTarget[index].y = Float.intBitsToFloat(StreamUtil.readInt(stream));
            this.itemTarget[index].z = Float.intBitsToFloat(StreamUtil.readInt(stream));
            this.itemExitStart[index].x = Float.intBitsToFloat(StreamUtil.readInt(stream));
            this.itemExitStart[index].y = Float.intBitsToFloat(StreamUtil.readInt(stream));
            this.itemExitStart[index].z = Float.intBitsToFloat(StreamUtil.readInt(stream));
            this.itemVel[index].x = Float.intBitsToFloat(StreamUtil.readInt(stream));
            this.itemVel[index].y = Float.intBitsToFloat(StreamUtil.readInt(stream));
            this.itemVel[index].z = Float.intBitsToFloat(StreamUtil.readInt(stream));
            this.itemAccel[index].x = Float.intBitsToFloat(StreamUtil.readInt(stream));
            this.itemAccel[index].y = Float.intBitsToFloat(StreamUtil.readInt(stream));
            this.itemAccel[index].z = Float.intBitsToFloat(StreamUtil.readInt(stream));
            this.itemFacing[index] = StreamUtil.readInt(stream);
            this.itemCell[index][0] = StreamUtil.readInt(stream);
            this.itemCell[index][1] = StreamUtil.readInt(stream);
            this.itemHome[index][0] = StreamUtil.readInt(stream);
            this.itemHome[index][1] = StreamUtil.readInt(stream);
            this.itemState[index] = StreamUtil.readInt(stream);
            this.itemTimer[index] = StreamUtil.readInt(stream);
            this.itemPhase[index] = StreamUtil.readInt(stream);
         }
      }

   }

   /**
    * Writes in the order readState expects: bonusActive, specialBonusActive, then each slot's
    * active flag, followed by its fields only when active. An active lane or second slot adds 15
    * ints after the flag: nine float-bit vector components plus row, column, two cell values,
    * state and timer. An active item adds 26.
    */
   public final void writeState(OutputStream stream) throws IOException {
      StreamUtil.writeInt(stream, bonusActive);
      StreamUtil.writeInt(stream, specialBonusActive);

      int index;
      for(index = 0; index < 2; ++index) {
         StreamUtil.writeBoolean(stream, this.laneActive[index]);
         if (this.laneActive[index]) {
            StreamUtil.writeInt(stream, Float.floatToIntBits(this.lanePos[index].x));
            StreamUtil.writeInt(stream, Float.floatToIntBits(this.lanePos[index].y));
            StreamUtil.writeInt(stream, Float.floatToIntBits(this.lanePos[index].z));
            StreamUtil.writeInt(stream, Float.floatToIntBits(this.laneVel[index].x));
            StreamUtil.writeInt(stream, Float.floatToIntBits(this.laneVel[index].y));
            StreamUtil.writeInt(stream, Float.floatToIntBits(this.laneVel[index].z));
            StreamUtil.writeInt(stream, Float.floatToIntBits(this.laneAccel[index].x));
            StreamUtil.writeInt(stream, Float.floatToIntBits(this.laneAccel[index].y));
            StreamUtil.writeInt(stream, Float.floatToIntBits(this.laneAccel[index].z));
            StreamUtil.writeInt(stream, this.laneRow[index]);
            StreamUtil.writeInt(stream, this.laneCol[index]);
            StreamUtil.writeInt(stream, this.laneCell[index][0]);
            StreamUtil.writeInt(stream, this.laneCell[index][1]);
            StreamUtil.writeInt(stream, this.laneState[index]);
            StreamUtil.writeInt(stream, this.laneTimer[index]);
         }
      }

      for(index = 0; index < 2; ++index) {
         StreamUtil.writeBoolean(stream, this.secondActive[index]);
         if (this.secondActive[index]) {
            StreamUtil.writeInt(stream, Float.floatToIntBits(this.secondPos[index].x));
            StreamUtil.writeInt(stream, Float.floatToIntBits(this.secondPos[index].y));
            StreamUtil.writeInt(stream, Float.floatToIntBits(this.secondPos[index].z));
            StreamUtil.writeInt(stream, Float.floatToIntBits(this.secondVel[index].x));
            StreamUtil.writeInt(stream, Float.floatToIntBits(this.secondVel[index].y));
            StreamUtil.writeInt(stream, Float.floatToIntBits(this.secondVel[index].z));
            StreamUtil.writeInt(stream, Float.floatToIntBits(this.secondAccel[index].x));
            StreamUtil.writeInt(stream, Float.floatToIntBits(this.secondAccel[index].y));
            StreamUtil.writeInt(stream, Float.floatToIntBits(this.secondAccel[index].z));
            StreamUtil.writeInt(stream, this.secondRow[index]);
            StreamUtil.writeInt(stream, this.secondCol[index]);
            StreamUtil.writeInt(stream, this.secondCell[index][0]);
            StreamUtil.writeInt(stream, this.secondCell[index][1]);
            StreamUtil.writeInt(stream, this.secondState[index]);
            StreamUtil.writeInt(stream, this.secondTimer[index]);
         }
      }

      for(index = 0; index < 3; ++index) {
         StreamUtil.writeBoolean(stream, this.itemActive[index]);
         if (this.itemActive[index]) {
            StreamUtil.writeInt(stream, Float.floatToIntBits(this.itemPos[index].x));
            StreamUtil.writeInt(stream, Float.floatToIntBits(this.itemPos[index].y));
            StreamUtil.writeInt(stream, Float.floatToIntBits(this.itemPos[index].z));
            StreamUtil.writeInt(stream, Float.floatToIntBits(this.itemPrevPos[index].x));
            StreamUtil.writeInt(stream, Float.floatToIntBits(this.itemPrevPos[index].y));
            StreamUtil.writeInt(stream, Float.floatToIntBits(this.itemPrevPos[index].z));
            StreamUtil.writeInt(stream, Float.floatToIntBits(this.itemTarget[index].x));
            StreamUtil.writeInt(stream, Float.floatToIntBits(this.itemTarget[index].y));
            StreamUtil.writeInt(stream, Float.floatToIntBits(this.itemTarget[index].z));
            StreamUtil.writeInt(stream, Float.floatToIntBits(this.itemExitStart[index].x));
            StreamUtil.writeInt(stream, Float.floatToIntBits(this.itemExitStart[index].y));
            StreamUtil.writeInt(stream, Float.floatToIntBits(this.itemExitStart[index].z));
            StreamUtil.writeInt(stream, Float.floatToIntBits(this.itemVel[index].x));
            StreamUtil.writeInt(stream, Float.floatToIntBits(this.itemVel[index].y));
            StreamUtil.writeInt(stream, Float.floatToIntBits(this.itemVel[index].z));
            StreamUtil.writeInt(stream, Float.floatToIntBits(this.itemAccel[index].x));
            StreamUtil.writeInt(stream, Float.floatToIntBits(this.itemAccel[index].y));
            StreamUtil.writeInt(stream, Float.floatToIntBits(this.itemAccel[index].z));
            StreamUtil.writeInt(stream, this.itemFacing[index]);
            StreamUtil.writeInt(stream, this.itemCell[index][0]);
            StreamUtil.writeInt(stream, this.itemCell[index][1]);
            StreamUtil.writeInt(stream, this.itemHome[index][0]);
            StreamUtil.writeInt(stream, this.itemHome[index][1]);
            StreamUtil.writeInt(stream, this.itemState[index]);
            StreamUtil.writeInt(stream, this.itemTimer[index]);
            StreamUtil.writeInt(stream, this.itemPhase[index]);
         }
      }

   }

   /**
    * Draws three overlapping copies of image 49 for each active lane slot that is not parked and
    * that getHitRows reports. The copies sit at x offsets -3w+12, -2w+6 and -w from the projected
    * point, so each overlaps the previous one by 6 pixels. With width 10 they start at -18, -14
    * and -10, and the last ends at the point. Their bottom edges sit iconOffset + 4 above the
    * projected y.
    */
   public final void drawMarkers(Painter painter) {
      // Fetched before the loop; an entry of -1 skips drawing that slot.
      int[] rows = this.getHitRows();

      for(int index = 0; index < 2; ++index) {
         if (this.laneActive[index] && rows[index] != -1 && this.laneState[index] != 0) {
            int[] screen = MapCamera.toScreenInto(this.lanePos[index], this.markerScreen);
            ImageResource image = this.appData.fontSecondary.images[49];
            int width = image.getWidth();
            int height = image.getHeight();
            painter.drawImage(this.appData.fontSecondary.images[49], screen[0] - width - width * 2 + 12, screen[1] - height - MapCamera.iconOffset - 4);
            painter.drawImage(this.appData.fontSecondary.images[49], screen[0] - width - width * 1 + 6, screen[1] - height - MapCamera.iconOffset - 4);
            painter.drawImage(this.appData.fontSecondary.images[49], screen[0] - width - width * 0, screen[1] - height - MapCamera.iconOffset - 4);
         }
      }

   }

   /**
    * Draws the icon for a row kind. Kinds 0 to 4 follow bonusActive and kinds 10 to 14 follow
    * specialBonusActive, with the same layout in both ranges. Kinds 0 and 10 draw nothing, kinds 1
    * and 11 draw image 54, and kinds 2 to 4 and 12 to 14 draw as the branches below show. Any
    * other value draws nothing.
    */
   public final void drawRowIcon(Painter painter, int kind, int x, int y) {
      if (kind >= 10) {
         if (kind == 10) {
            return;
         }

         if (kind == 11) {
            painter.drawImage(this.appData.fontSecondary.images[54], x, y);
            return;
         }

         // Kind 12 always draws image 108 and adds image 51 at y + MapCamera.textOffset only while
         // specialBonusActive is 0. Kind 2 below does the same with image 50 and bonusActive.
         if (kind == 12) {
            painter.drawImage(this.appData.fontSecondary.images[108], x, y);
            if (specialBonusActive == 0) {
               painter.drawImage(this.appData.fontSecondary.images[51], x, MapCamera.textOffset + y);
               return;
            }

            return;
         }

         // Kinds 13 and 14 draw images 53 and 52 only while the flag is 0, so once the flag is set
         // these rows show no icon.
         if (kind == 13) {
            if (specialBonusActive == 0) {
               painter.drawImage(this.appData.fontSecondary.images[53], x, y);
               return;
            }

            return;
         }

         if (kind == 14 && specialBonusActive == 0) {
            painter.drawImage(this.appData.fontSecondary.images[52], x, y);
            return;
         }

         return;
      }

      if (kind != 0) {
         if (kind == 1) {
            painter.drawImage(this.appData.fontSecondary.images[54], x, y);
            return;
         }

         if (kind == 2) {
            painter.drawImage(this.appData.fontSecondary.images[50], x, y);
            if (bonusActive == 0) {
               painter.drawImage(this.appData.fontSecondary.images[51], x, MapCamera.textOffset + y);
               return;
            }

            return;
         }

         if (kind == 3) {
            if (bonusActive == 0) {
               painter.drawImage(this.appData.fontSecondary.images[53], x, y);
               return;
            }

            return;
         }

         if (kind == 4 && bonusActive == 0) {
            painter.drawImage(this.appData.fontSecondary.images[52], x, y);
            return;
         }
      }

   }

   /**
    * Advances every pool by one frame. Each moving slot adds a per-frame acceleration to its
    * velocity and that velocity to its position, so speeds are in world units per update call and
    * do not depend on elapsed time.
    */
   public final void update() {
      // Taking the remainder keeps the count non-negative. From Integer.MAX_VALUE - 1 the next
      // value is MAX_VALUE % MAX_VALUE = 0, before the int can overflow.
      this.frameCount = (this.frameCount + 1) % Integer.MAX_VALUE;

      int index;
      for(index = 0; index < 2; ++index) {
         // Inactive slots are skipped entirely, and so are slots parked in state 0, whether
         // freshly spawned or back from the far edge.
         if (this.laneActive[index] && this.laneState[index] != 0) {
            if (this.laneState[index] == 1) {
               // The instance returned here is discarded; worldToCell and cellToWorld are called
               // as static methods.
               MapGrid.getInstance();
               this.laneCell[index] = MapGrid.worldToCell(this.lanePos[index], this.laneCell[index]);
               // The braking zone starts once the slot reaches the column before its target, that
               // is, once its cell x is at least laneCol - 1.
               if (this.laneCell[index][0] >= this.laneCol[index] - 1 && this.laneCell[index][0] <= this.laneCell[index][0]) {
                  MapGrid.getInstance();
                  // stop is the world point of the cell left of the target. The speed limit is
                  // interpolated from the distance past stop, with 0 paired to 25 and 2 * stepX
                  // paired to 2.5. While the current speed exceeds the limit, the slot slows by 1
                  // per frame; otherwise it coasts. At speed 25 with a limit of 10, it drops to 24
                  // this frame.
                  Vec3 stop = MapGrid.cellToWorld(this.laneCol[index] - 1, this.laneRow[index], this.laneCellWorld);
                  float limit = MathUtil.interpolateFloat(this.lanePos[index].x - stop.x, 0.0F, 2.0F * MapCamera.stepX, 25.0F, 2.5F, true);
                  if (this.laneVel[index].x > limit) {
                     this.laneAccel[index].x = -1.0F;
                  } else {
                     this.laneAccel[index].x = 0.0F;
                  }
               }

               // Velocity is updated before position, so a new acceleration already affects this
               // frame's step.
               this.laneVel[index].add(this.laneAccel[index]);
               this.lanePos[index].add(this.laneVel[index]);
               MapGrid.getInstance();
               this.laneCell[index] = MapGrid.worldToCell(this.lanePos[index], this.laneCell[index]);
               // Arrival is declared when the mover's cell column reaches laneCol + 1, one past
               // the target column; the mover stops dead and starts waiting.
               if (this.laneCell[index][0] == this.laneCol[index] + 1) {
                  this.laneAccel[index].set(0.0F, 0.0F, 0.0F);
                  this.laneVel[index].set(0.0F, 0.0F, 0.0F);
                  this.laneState[index] = 2;
                  // cells is indexed [row][col]. The target cell's first slotRows and slotCols
                  // entries point to another cell, and spawnLeftWave runs only when that linked
                  // cell is mirrored. The wave is given the slot's own column and row, not the
                  // linked ones.
                  BattleSlot[][] cells = MapGrid.getInstance().cells;
                  int slotCol = cells[this.laneRow[index]][this.laneCol[index]].slotCols[0];
                  if (cells[cells[this.laneRow[index]][this.laneCol[index]].slotRows[0]][slotCol].mirrored) {
                     UnitManager.getInstance().spawnLeftWave(this.laneCol[index], this.laneRow[index]);
                  }
               }
            } else if (this.laneState[index] == 2) {
               // Counts update calls. After laneWaitFrames (50) calls, the timer is cleared for
               // reuse and leaving begins.
               ++this.laneTimer[index];
               if (this.laneTimer[index] >= this.laneWaitFrames) {
                  this.laneTimer[index] = 0;
                  this.laneState[index] = 3;
               }
            } else if (this.laneState[index] == 3) {
               MapGrid.getInstance();
               this.laneCell[index] = MapGrid.worldToCell(this.lanePos[index], this.laneCell[index]);
               // This is the acceleration zone. From column laneCol + 1 onward, the limit is
               // interpolated from 2.5 at that cell's world point up to 25 at 2 * stepX past it.
               // The slot speeds up by 1 per frame while it is below the limit.
               if (this.laneCell[index][0] >= this.laneCol[index] + 1 && this.laneCell[index][0] <= this.laneCell[index][0] + 2) {
                  MapGrid.getInstance();
                  Vec3 start = MapGrid.cellToWorld(this.laneCol[index] + 1, this.laneRow[index], this.laneCellWorld);
                  float limit = MathUtil.interpolateFloat(this.lanePos[index].x - start.x, 0.0F, 2.0F * MapCamera.stepX, 2.5F, 25.0F, true);
                  if (this.laneVel[index].x < limit) {
                     this.laneAccel[index].x = 1.0F;
                  } else {
                     this.laneAccel[index].x = 0.0F;
                  }
               }

               this.laneVel[index].add(this.laneAccel[index]);
               this.lanePos[index].add(this.laneVel[index]);
               // Past x 6000 the slot moves back to x -5000 and is parked in state 0. It stays
               // active, so startMoving can launch it again; only x is reset and the row's y is
               // kept.
               if (this.lanePos[index].x > 6000.0F) {
                  this.lanePos[index].x = -5000.0F;
                  this.laneState[index] = 0;
                  TownScreen.markDirty();
               }
            }
         }
      }

      // The second pool runs the same state machine as the lane pool; the differences are noted
      // where they occur.
      for(index = 0; index < 2; ++index) {
         if (this.secondActive[index]) {
            // This check runs for every active slot, parked ones included. Any active second slot
            // on another row therefore clears specialBonusActive every frame, even after
            // spawnSecond set it for row 5.
            if (this.secondRow[index] != 5) {
               specialBonusActive = 0;
            }

            if (this.secondState[index] != 0) {
               if (this.secondState[index] == 1) {
                  MapGrid.getInstance();
                  this.secondCell[index] = MapGrid.worldToCell(this.secondPos[index], this.secondCell[index]);
                  if (this.secondCell[index][0] >= this.secondCol[index] - 1 && this.secondCell[index][0] <= this.secondCell[index][0]) {
                     MapGrid.getInstance();
                     Vec3 stop = MapGrid.cellToWorld(this.secondCol[index] - 1, this.secondRow[index], this.secondCellWorld);
                     float limit = MathUtil.interpolateFloat(this.secondPos[index].x - stop.x, 0.0F, 2.0F * MapCamera.stepX, 25.0F, 2.5F, true);
                     if (this.secondVel[index].x > limit) {
                        this.secondAccel[index].x = -1.0F;
                     } else {
                        this.secondAccel[index].x = 0.0F;
                     }
                  }

                  this.secondVel[index].add(this.secondAccel[index]);
                  this.secondPos[index].add(this.secondVel[index]);
                  MapGrid.getInstance();
                  this.secondCell[index] = MapGrid.worldToCell(this.secondPos[index], this.secondCell[index]);
                  if (this.secondCell[index][0] == this.secondCol[index] + 1) {
                     this.secondAccel[index].set(0.0F, 0.0F, 0.0F);
                     this.secondVel[index].set(0.0F, 0.0F, 0.0F);
                     this.secondState[index] = 2;
                     BattleSlot[][] cells = MapGrid.getInstance().cells;
                     // Unlike the lane pool, the cell looked up is the one right of the target
                     // column (secondCol + 1), and the wave request goes to spawnRightWave.
                     int slotCol = cells[this.secondRow[index]][this.secondCol[index] + 1].slotCols[0];
                     if (cells[cells[this.secondRow[index]][this.secondCol[index] + 1].slotRows[0]][slotCol].mirrored) {
                        UnitManager.getInstance().spawnRightWave(this.secondCol[index], this.secondRow[index]);
                     }
                  }
               } else if (this.secondState[index] == 2) {
                  ++this.secondTimer[index];
                  if (this.secondTimer[index] >= this.secondWaitFrames) {
                     this.secondTimer[index] = 0;
                     this.secondState[index] = 3;
                  }
               } else if (this.secondState[index] == 3) {
                  MapGrid.getInstance();
                  this.secondCell[index] = MapGrid.worldToCell(this.secondPos[index], this.secondCell[index]);
                  if (this.secondCell[index][0] >= this.secondCol[index] + 1 && this.secondCell[index][0] <= this.secondCell[index][0] + 2) {
                     MapGrid.getInstance();
                     Vec3 start = MapGrid.cellToWorld(this.secondCol[index] + 1, this.secondRow[index], this.secondCellWorld);
                     float limit = MathUtil.interpolateFloat(this.secondPos[index].x - start.x, 0.0F, 2.0F * MapCamera.stepX, 2.5F, 25.0F, true);
                     if (this.secondVel[index].x < limit) {
                        this.secondAccel[index].x = 1.0F;
                     } else {
                        this.secondAccel[index].x = 0.0F;
                     }
                  }

                  this.secondVel[index].add(this.secondAccel[index]);
                  this.secondPos[index].add(this.secondVel[index]);
                  if (this.secondPos[index].x > 6000.0F) {
                     this.secondPos[index].x = -5000.0F;
                     this.secondState[index] = 0;
                     TownScreen.markDirty();
                  }
               }
            }
         }
      }

      // Items slide in horizontally, drop to their cell, wait, then rise and leave.
      for(index = 0; index < 3; ++index) {
         if (this.itemActive[index]) {
            if (this.itemState[index] != 0) {
               if (this.itemState[index] == 1) {
                  // Saving the pre-step position lets the crossing test below detect a step that
                  // reaches or jumps past the target.
                  this.itemPrevPos[index].copyFrom(this.itemPos[index]);
                  if (this.itemPhase[index] == 0) {
                     // Speed comes from the remaining x distance: stepX or more pairs with
                     // itemSpeedX (30) and 0 pairs with 3, so the item slows as it closes in. The
                     // sign is flipped when the target lies at smaller x.
                     float speed = MathUtil.interpolateFloat(Math.abs(this.itemPos[index].x - this.itemTarget[index].x), MapCamera.stepX, 0.0F, this.itemSpeedX, 3.0F, true);
                     if (this.itemPos[index].x > this.itemTarget[index].x) {
                        speed = -speed;
                        this.itemFacing[index] = 0;
                     } else {
                        this.itemFacing[index] = 1;
                     }

                     this.itemVel[index].set(speed, 0.0F, 0.0F);
                     this.itemPos[index].add(this.itemVel[index]);
                     // The product of the signed offsets before and after the step is zero or
                     // negative once the target is reached or passed. With target 100, previous
                     // 110 and new 95, it is 10 * -5 = -50, so x snaps to 100 and the pause phase
                     // begins.
                     if ((this.itemPrevPos[index].x - this.itemTarget[index].x) * (this.itemPos[index].x - this.itemTarget[index].x) <= 0.0F) {
                        this.itemPos[index].x = this.itemTarget[index].x;
                        this.itemPhase[index] = 1;
                     }
                  } else if (this.itemPhase[index] == 1) {
                     // Phase 1 holds for 5 frames. Then the vertical drop (phase 2) starts, with
                     // facing 0.
                     ++this.itemTimer[index];
                     if (this.itemTimer[index] >= 5) {
                        this.itemTimer[index] = 0;
                        this.itemPhase[index] = 2;
                        this.itemFacing[index] = 0;
                     }
                  } else if (this.itemPhase[index] == 2) {
                     // Drop speed is interpolated from the remaining y distance: -20 at stepY or
                     // more, down to -1 at 0. Height z follows y, from 48 on the spawn lane's y
                     // (home row + 3) to the target's z, which spawnItem and startMoving set to
                     // 126.
                     float speed = MathUtil.interpolateFloat(Math.abs(this.itemPos[index].y - this.itemTarget[index].y), MapCamera.stepY, 0.0F, this.itemSpeedY, -1.0F, true);
                     this.itemVel[index].set(0.0F, speed, 0.0F);
                     this.itemPos[index].add(this.itemVel[index]);
                     float laneY = MapCamera.viewMinY + MapCamera.stepY * (float)(this.itemHome[index][1] + 3);
                     this.itemPos[index].z = MathUtil.interpolateFloat(this.itemPos[index].y, laneY, this.itemTarget[index].y, 48.0F, this.itemTarget[index].z, true);
                     // The snap handles a step that overshoots. The separate equality check also
                     // catches a step that lands exactly, and in either case the item stops and
                     // enters phase 3.
                     if ((this.itemPrevPos[index].y - this.itemTarget[index].y) * (this.itemPos[index].y - this.itemTarget[index].y) <= 0.0F) {
                        this.itemPos[index].y = this.itemTarget[index].y;
                     }

                     if (this.itemPos[index].y == this.itemTarget[index].y) {
                        this.itemVel[index].set(0.0F, 0.0F, 0.0F);
                        this.itemPhase[index] = 3;
                     }
                  } else if (this.itemPhase[index] == 3) {
                     ++this.itemTimer[index];
                     // After a 10-frame pause the item settles into state 2. Its phase is preset
                     // to 2 so that leaving starts with the rise. The wave check follows the home
                     // cell's slot link, and spawnBackWave receives the linked cell's column and
                     // row rather than the home ones.
                     if (this.itemTimer[index] >= 10) {
                        this.itemTimer[index] = 0;
                        this.itemPhase[index] = 2;
                        this.itemFacing[index] = 0;
                        this.itemState[index] = 2;
                        BattleSlot[][] cells = MapGrid.getInstance().cells;
                        int slotCol = cells[this.itemHome[index][1]][this.itemHome[index][0]].slotCols[0];
                        int slotRow = cells[this.itemHome[index][1]][this.itemHome[index][0]].slotRows[0];
                        if (cells[slotRow][slotCol].mirrored) {
                           UnitManager.getInstance().spawnBackWave(slotCol, slotRow);
                        }
                     }
                  }
               } else if (this.itemState[index] == 2) {
                  // After itemWaitFrames (50) the exit is planned. The current position is saved
                  // as the exit start, and the target becomes x +5000 or -5000 at random, on the
                  // lane y with z 48.
                  ++this.itemTimer[index];
                  if (this.itemTimer[index] >= this.itemWaitFrames) {
                     this.itemTimer[index] = 0;
                     this.itemState[index] = 3;
                     this.itemExitStart[index].copyFrom(this.itemPos[index]);
                     float exitX = MathUtil.randomBelow(2) == 1 ? 5000.0F : -5000.0F;
                     this.itemTarget[index].set(exitX, MapCamera.viewMinY + MapCamera.stepY * (float)(this.itemHome[index][1] + 3), 48.0F);
                     this.itemPhase[index] = 2;
                  }
               } else if (this.itemState[index] == 3) {
                  if (this.itemPhase[index] == 2) {
                     // The rise speed is positive, so y grows back toward the lane. Within the
                     // first stepY it is keyed on the distance already risen, so it speeds up from
                     // 1 toward 20. After that it is keyed on the distance left, so it slows back
                     // to 1 near the lane. z is interpolated from the exit start's z back to 48.
                     float distance = Math.abs(this.itemPos[index].y - this.itemExitStart[index].y);
                     float speed;
                     if (distance <= MapCamera.stepY) {
                        speed = MathUtil.interpolateFloat(distance, MapCamera.stepY, 0.0F, 20.0F, 1.0F, true);
                     } else {
                        speed = MathUtil.interpolateFloat(Math.abs(this.itemPos[index].y - this.itemTarget[index].y), MapCamera.stepY, 0.0F, 20.0F, 1.0F, true);
                     }

                     this.itemVel[index].set(0.0F, speed, 0.0F);
                     this.itemPos[index].add(this.itemVel[index]);
                     float laneY = MapCamera.viewMinY + MapCamera.stepY * (float)(this.itemHome[index][1] + 3);
                     this.itemPos[index].z = MathUtil.interpolateFloat(this.itemPos[index].y, this.itemExitStart[index].y, laneY, this.itemExitStart[index].z, 48.0F, true);
                     if ((this.itemPrevPos[index].y - this.itemTarget[index].y) * (this.itemPos[index].y - this.itemTarget[index].y) <= 0.0F) {
                        this.itemPos[index].y = this.itemTarget[index].y;
                     }

                     // On reaching the lane y, the item pauses 5 frames (phase 1) and then slides
                     // out in phase 0.
                     if (this.itemPos[index].y == this.itemTarget[index].y) {
                        this.itemVel[index].set(0.0F, 0.0F, 0.0F);
                        this.itemTimer[index] = 0;
                        this.itemPhase[index] = 1;
                     }
                  } else if (this.itemPhase[index] == 1) {
                     ++this.itemTimer[index];
                     if (this.itemTimer[index] >= 5) {
                        this.itemTimer[index] = 0;
                        this.itemPhase[index] = 0;
                     }
                  } else if (this.itemPhase[index] == 0) {
                     // The exit slide speed is keyed on the distance from the exit start: 3 at the
                     // start, rising to itemSpeedX once stepX away. It is directed toward the
                     // randomly chosen side.
                     float speed = MathUtil.interpolateFloat(Math.abs(this.itemPos[index].x - this.itemExitStart[index].x), MapCamera.stepX, 0.0F, this.itemSpeedX, 3.0F, true);
                     if (this.itemPos[index].x > this.itemTarget[index].x) {
                        speed = -speed;
                        this.itemFacing[index] = 0;
                     } else {
                        this.itemFacing[index] = 1;
                     }

                     this.itemVel[index].set(speed, 0.0F, 0.0F);
                     this.itemPos[index].add(this.itemVel[index]);
                     // Reaching or passing the x target parks the item in state 0. It stays active
                     // until removeItem, and startMoving can send it in again.
                     if ((this.itemPrevPos[index].x - this.itemTarget[index].x) * (this.itemPos[index].x - this.itemTarget[index].x) <= 0.0F) {
                        this.itemState[index] = 0;
                        TownScreen.markDirty();
                     }
                  }
               }
            }

            // The cell is recomputed every frame for every active item, parked ones included;
            // drawItemBars reads its column.
            MapGrid.getInstance();
            this.itemCell[index] = MapGrid.worldToCell(this.itemPos[index], this.itemCell[index]);
         }
      }

   }

   /**
    * Deactivates every active second slot on the given row and leaves its other fields for
    * spawnSecond to rewrite.
    */
   public final void removeSecondRow(int row) {
      for(int index = 0; index < 2; ++index) {
         if (this.secondActive[index] && row == this.secondRow[index]) {
            this.secondActive[index] = false;
         }
      }

   }

   /**
    * Claims and parks a slot in the second pool the same way spawn does in the lane pool. The
    * static flag follows only the latest call: row 5 sets it to 1 and any other row sets it to 0.
    */
   public final void spawnSecond(int col, int row) {
      this.secondActive[this.secondNext] = true;
      this.secondPos[this.secondNext].set(-5000.0F, MapCamera.viewMinY + MapCamera.stepY * (float)row, 0.0F);
      this.secondVel[this.secondNext].set(25.0F, 0.0F, 0.0F);
      this.secondAccel[this.secondNext].set(0.0F, 0.0F, 0.0F);
      this.secondRow[this.secondNext] = row;
      this.secondCol[this.secondNext] = col;
      this.secondState[this.secondNext] = 0;
      this.secondTimer[this.secondNext] = 0;
      this.secondNext = (this.secondNext + 1) % 2;
      if (row == 5) {
         specialBonusActive = 1;
      } else {
         specialBonusActive = 0;
      }

   }

   /**
    * Draws image 107 for each second slot that is not parked and that getSecondHitRows reports.
    * The image's left edge is at the projected x, and its bottom is iconOffset + 4 above the
    * projected y.
    */
   public final void drawSecond(Painter painter) {
      int[] rows = this.getSecondHitRows();

      for(int index = 0; index < 2; ++index) {
         if (this.secondActive[index] && rows[index] != -1 && this.secondState[index] != 0) {
            int[] screen = MapCamera.toScreenInto(this.secondPos[index], this.secondMarkerScreen);
            int height = this.appData.fontSecondary.images[107].getHeight();
            painter.drawImage(this.appData.fontSecondary.images[107], screen[0], screen[1] - height - MapCamera.iconOffset - 4);
         }
      }

   }

   /**
    * Returns a status code for a row based on the lane pool. Below row 5, the code is 1 when an
    * active lane slot uses the row and 0 otherwise. From row 5 up, a matching slot gives 2.
    * Otherwise, with maxRow the highest active lane row: no active slot gives 0, row 5 gives 3
    * when maxRow is at least 5, a row above maxRow gives 0, and anything else gives 4. With active
    * rows 7 and 3, row 5 gives 3, row 6 gives 4 and row 8 gives 0.
    */
   public final int getRowStatus(int row) {
      int index;
      if (row < 5) {
         for(index = 0; index < 2; ++index) {
            if (this.laneActive[index] && row == this.laneRow[index]) {
               return 1;
            }
         }

         return 0;
      }

      int maxRow = -1;

      for(index = 0; index < 2; ++index) {
         if (this.laneActive[index]) {
            if (row == this.laneRow[index]) {
               return 2;
            }

            if (maxRow < this.laneRow[index]) {
               maxRow = this.laneRow[index];
            }
         }
      }

      if (maxRow == -1) {
         return 0;
      } else if (row == 5) {
         // An active slot on row 5 has already returned 2, so this branch yields 3 only when some
         // active slot is on a row above 5.
         if (maxRow >= 5) {
            return 3;
         } else {
            return 0;
         }
      } else if (row > maxRow) {
         return 0;
      } else {
         return 4;
      }
   }

   /**
    * For each active item in state 1, 2 or 3, passes an effect request to
    * appData.networkHandler.addEffect. This happens only when the item's projected point passes
    * MapCamera.isOnScreen, tested with a 17 by 10 box starting 10 above it.
    */
   public final void drawItemIcons() {
      int frame = 0;

      for(int index = 0; index < 3; ++index) {
         if (this.itemActive[index] && this.itemState[index] != 0) {
            int[] screen = MapCamera.toScreenInto(this.itemPos[index], this.itemScreen);
            if (MapCamera.isOnScreen(screen[0], screen[1] - 10, 17, 10)) {
               // Picks the animation frame. Phases 0 and 1 alternate every 3 updates (frameCount %
               // 6 / 3 gives 0,0,0,1,1,1) and phase 2 every 2 updates; other cases keep the value
               // already in frame.
               if (this.itemState[index] == 1 || this.itemState[index] == 3) {
                  if (this.itemPhase[index] == 0) {
                     frame = this.frameCount % 6 / 3;
                  } else if (this.itemPhase[index] == 1) {
                     frame = this.frameCount % 6 / 3;
                  } else if (this.itemPhase[index] == 2) {
                     frame = this.frameCount % 4 / 2;
                  }
               }

               // Depth is the screen y plus 50, replaced by 20 when the item's z is above 96.
               // itemFacing, 0 or 1, selects 34 or 35 in the call below.
               int depth = screen[1] + 50;
               if (this.itemPos[index].z > 96.0F) {
                  depth = 20;
               }

               this.appData.networkHandler.addEffect(7, index, depth, 66, this.itemFacing[index] + 34, frame, screen[0], screen[1]);
            }
         }
      }

   }

   /**
    * Claims slot itemNext round-robin over itemCount slots and parks an item in state 0 just off a
    * randomly chosen side: x +5000 moving left, or -5000 moving right. It sits on the y of row + 3
    * at z 48. Its target is the home cell position from setCellPosition, shifted in x and given z
    * 126. The velocity set here is replaced by update's own speed once the item moves.
    */
   public final void spawnItem(int col, int row) {
      this.itemActive[this.itemNext] = true;
      int side = MathUtil.randomBelow(2);
      float startX = -5000.0F;
      float speedX;
      if (side == 1) {
         startX = 5000.0F;
         speedX = -this.itemSpeedX;
      } else {
         speedX = this.itemSpeedX;
      }

      this.itemPos[this.itemNext].set(startX, MapCamera.viewMinY + MapCamera.stepY * (float)(row + 3), 48.0F);
      this.itemVel[this.itemNext].set(speedX, 0.0F, 0.0F);
      this.itemAccel[this.itemNext].set(0.0F, 0.0F, 0.0F);
      this.itemHome[this.itemNext][0] = col;
      this.itemHome[this.itemNext][1] = row;
      this.itemState[this.itemNext] = 0;
      this.itemTimer[this.itemNext] = 0;
      this.itemPhase[this.itemNext] = 0;
      MapGrid.getInstance();
      MapGrid.setCellPosition(this.itemHome[this.itemNext][0], this.itemHome[this.itemNext][1], this.itemTarget[this.itemNext]);
      // 11/10 of a column: with stepX 40, the target lies 44 units past the cell's x.
      this.itemTarget[this.itemNext].x = this.itemTarget[this.itemNext].x + MapCamera.stepX * 11.0F / 10.0F;
      this.itemTarget[this.itemNext].y = this.itemTarget[this.itemNext].y;
      this.itemTarget[this.itemNext].z = 126.0F;
      this.itemNext = (this.itemNext + 1) % this.itemCount;
   }

   /**
    * Draws a short two-line bar for each item that is entering or leaving (state 1 or 3). It is
    * drawn only when the grid cell on the home row at the item's current column is active. The bar
    * follows the item in x, shifted 3 to the left, and in y sits lift above the home cell's
    * projected point.
    */
   public final void drawItemBars(Painter painter) {
      for(int index = 0; index < 3; ++index) {
         if (this.itemActive[index] && this.itemState[index] != 0 && this.itemState[index] != 2) {
            BattleSlot slot = MapGrid.getInstance().cells[this.itemHome[index][1]][this.itemCell[index][0]];
            if (slot.active) {
               MapGrid.getInstance();
               int[] cellScreen = MapCamera.toScreenInto(MapGrid.cellToWorld(this.itemHome[index][0], this.itemHome[index][1], this.itemCellWorld), this.itemCellScreen);
               int[] bodyScreen = MapCamera.toScreenInto(this.itemPos[index], this.itemBodyScreen);
               float originY = MapCamera.viewMinY;
               float laneY = MapCamera.stepY * (float)(this.itemHome[index][1] + 3) + originY;
               // lift runs from 11 when the item is on the lane y to 21 at its resting y. The
               // resting y is the drop target while entering and the exit start while leaving.
               int lift = (int)MathUtil.interpolateFloat(this.itemPos[index].y, laneY, this.itemTarget[index].y, 11.0F, 21.0F, true);
               if (this.itemState[index] == 3) {
                  lift = (int)MathUtil.interpolateFloat(this.itemPos[index].y, laneY, this.itemExitStart[index].y, 11.0F, 21.0F, true);
               }

               bodyScreen[0] -= 3;
               cellScreen[1] -= lift;
               // Two dark gray lines, spanning 4 and 5 pixels on each side of the bar's x, the
               // second one pixel higher.
               painter.setColor(Painter.rgb(39, 39, 39));
               painter.drawLine(bodyScreen[0] - 4, cellScreen[1], bodyScreen[0] + 4, cellScreen[1]);
               painter.drawLine(bodyScreen[0] - 5, cellScreen[1] - 1, bodyScreen[0] + 5, cellScreen[1] - 1);
            }
         }
      }

   }

   /**
    * Returns a row kind code. Rows below 5 are decided by the lane pool (1 or 0). From row 5 up,
    * the second pool decides: a matching active second slot gives 12, no active second slot gives
    * 10, row 5 otherwise gives 13, a row above the highest active second row gives 10 and anything
    * else gives 14. With one active second slot on row 8, row 5 gives 13, row 6 gives 14 and row 9
    * gives 10. Unlike getRowStatus, row 5 gives 13 even when every active second slot is below it.
    */
   public final int getRowKind(int row) {
      int index;
      if (row < 5) {
         for(index = 0; index < 2; ++index) {
            if (this.laneActive[index] && row == this.laneRow[index]) {
               return 1;
            }
         }

         return 0;
      }

      int maxRow = -1;

      for(index = 0; index < 2; ++index) {
         if (this.secondActive[index]) {
            if (row == this.secondRow[index]) {
               return 12;
            }

            if (maxRow < this.secondRow[index]) {
               maxRow = this.secondRow[index];
            }
         }
      }

      if (maxRow == -1) {
         return 10;
      } else if (row == 5) {
         return 13;
      } else if (row > maxRow) {
         return 10;
      } else {
         return 14;
      }
   }

   /**
    * Deactivates every active item whose home column and row both match.
    */
   public final void removeItem(int col, int row) {
      for(int index = 0; index < 3; ++index) {
         if (this.itemActive[index] && col == this.itemHome[index][0] && row == this.itemHome[index][1]) {
            this.itemActive[index] = false;
         }
      }

   }

   // Rows whose marker contains the touched point, -1 where none.
   public final int[] getHitRows() {
      // Entry i of the result belongs to lane slot i. Every entry is reset to -1 first, so rows
      // from the previous call cannot remain.
      int[] rows = this.hitRows;

      int index;
      for(index = 0; index < rows.length; ++index) {
         rows[index] = -1;
      }

      for(index = 0; index < 2; ++index) {
         if (this.laneActive[index]) {
            int[] screen = MapCamera.toScreenInto(this.lanePos[index], this.hitScreen);
            ImageResource image = this.appData.fontSecondary.images[49];
            int width = image.getWidth();
            int height = image.getHeight();
            // The tested box spans three image widths left of the projected x and the same
            // vertical band drawMarkers uses; TownScreen's scaled width and height are passed
            // along with it.
            if (AppData.inRange(screen[0] - width * 3, screen[1] - height - MapCamera.iconOffset - 4, screen[0], screen[1] - MapCamera.iconOffset - 4, TownScreen.scaledWidth(), TownScreen.scaledHeight())) {
               rows[index] = this.laneRow[index];
            }
         }
      }

      return rows;
   }

   /**
    * Works like getHitRows for the second pool and returns the shared secondHitRows buffer. The
    * tested box is one image-107 width left of the projected x.
    */
   public final int[] getSecondHitRows() {
      int[] rows = this.secondHitRows;

      int index;
      for(index = 0; index < rows.length; ++index) {
         rows[index] = -1;
      }

      for(index = 0; index < 2; ++index) {
         if (this.secondActive[index]) {
            int[] screen = MapCamera.toScreenInto(this.secondPos[index], this.secondHitScreen);
            ImageResource image = this.appData.fontSecondary.images[107];
            int width = image.getWidth();
            int height = image.getHeight();
            if (AppData.inRange(screen[0] - width * 1, screen[1] - height - MapCamera.iconOffset - 4, screen[0], screen[1] - MapCamera.iconOffset - 4, TownScreen.scaledWidth(), TownScreen.scaledHeight())) {
               rows[index] = this.secondRow[index];
            }
         }
      }

      return rows;
   }

   /**
    * Relaunches every active slot from its start. Lane and second slots return to x -5000 on their
    * row with speed 25 and state 1, keeping their row and column; inactive slots are untouched.
    * Calling this while movers are already under way restarts them from the beginning.
    */
   public final void startMoving() {
      int index;
      for(index = 0; index < 2; ++index) {
         if (this.laneActive[index]) {
            int col = this.laneCol[index];
            int row = this.laneRow[index];
            this.lanePos[index].set(-5000.0F, MapCamera.viewMinY + MapCamera.stepY * (float)row, 0.0F);
            this.laneVel[index].set(25.0F, 0.0F, 0.0F);
            this.laneAccel[index].set(0.0F, 0.0F, 0.0F);
            this.laneRow[index] = row;
            this.laneCol[index] = col;
            this.laneState[index] = 1;
            this.laneTimer[index] = 0;
         }
      }

      for(index = 0; index < 2; ++index) {
         if (this.secondActive[index]) {
            int col = this.secondCol[index];
            int row = this.secondRow[index];
            this.secondPos[index].set(-5000.0F, MapCamera.viewMinY + MapCamera.stepY * (float)row, 0.0F);
            this.secondVel[index].set(25.0F, 0.0F, 0.0F);
            this.secondAccel[index].set(0.0F, 0.0F, 0.0F);
            this.secondRow[index] = row;
            this.secondCol[index] = col;
            this.secondState[index] = 1;
            this.secondTimer[index] = 0;
         }
      }

      // Each active item gets a fresh random side, so it may enter from the edge opposite the one
      // chosen at spawn. Its target is recomputed from its home cell as in spawnItem, and it
      // starts in state 1, phase 0.
      for(index = 0; index < 3; ++index) {
         if (this.itemActive[index]) {
            int col = this.itemHome[index][0];
            int row = this.itemHome[index][1];
            float startX;
            float speedX;
            if (MathUtil.randomBelow(2) == 1) {
               startX = 5000.0F;
               speedX = -this.itemSpeedX;
            } else {
               speedX = this.itemSpeedX;
               startX = -5000.0F;
            }

            this.itemPos[index].set(startX, MapCamera.viewMinY + MapCamera.stepY * (float)(row + 3), 48.0F);
            this.itemVel[index].set(speedX, 0.0F, 0.0F);
            this.itemAccel[index].set(0.0F, 0.0F, 0.0F);
            this.itemHome[index][0] = col;
            this.itemHome[index][1] = row;
            this.itemState[index] = 1;
            this.itemTimer[index] = 0;
            this.itemPhase[index] = 0;
            MapGrid.getInstance();
            MapGrid.setCellPosition(this.itemHome[index][0], this.itemHome[index][1], this.itemTarget[index]);
            this.itemTarget[index].x = this.itemTarget[index].x + MapCamera.stepX * 11.0F / 10.0F;
            this.itemTarget[index].y = this.itemTarget[index].y;
            this.itemTarget[index].z = 126.0F;
         }
      }

   }
}
