/*
 * Keeps a single shared round state that moves through phases driven by update and advanceTurn. In
 * phase 1 a timer counts down; when it expires, a phrase is drawn from wordTable, stats and base
 * are recomputed, messages are posted and phase 2 begins. In phase 2 each advanceTurn call shifts
 * the history held in matrix and values, and it switches to phase 3 with a short timer once the
 * average of the recorded matrix entries drops below 11. When that timer expires, showResult posts
 * the retreat message and returns to phase 1. save and load handle the same fields in the same
 * order.
 */
package battle;

import app.boot.Message;
import app.hotel.AppData;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import ralrarex.android.util.Localizer;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtils;
import app.map.MathUtil;

public final class GameState extends StatusFlags {
   private static GameState instance = null;
   /**
    * update builds phrase from one random word of row 0 followed by one of row 1. Each index is
    * drawn below its own row's length, so the rows may differ in size.
    */
   private static String[][] wordTable = new String[][]{{"马赫", "国王", "ﾋﾟﾖ", "大江户", "动物", "ﾓﾘﾓﾄ", "百货", "炸肉饼", "黑暗", "ﾄﾞｽｺｲ", "铁锤", "波士顿", "魔鬼", "不安", "食品", "家庭", "超市"}, {"公园", "地面", "市场", "商场", "车站", "帝国", "王国", "狂欢节", "幽会", "冠军", "百货店", "危险", "道场", "汤之王", "看守人", "房屋"}};
   public String phrase;
   public int score;
   public int count;
   public int limit;
   /**
    * 0 after reset, 1 waiting on timer, 2 taking turns, 3 counting down to showResult; update acts
    * only on 1 and 3.
    */
   private int phase;
   private int timer;
   private int base;
   public int[] offsets = new int[3];
   public int[] ranks = new int[3];
   public int[][] matrix;
   public int[] values = new int[12];
   private int cap;
   private AppData appData;
   private ShopState shop;

   public GameState() {
      int[] dims = new int[]{3, 3};
      // Builds a 3 by 3 int array, the same shape as new int[3][3]. advanceTurn, save and load
      // rely on exactly three columns per row.
      this.matrix = (int[][])Array.newInstance(Integer.TYPE, dims);
      this.cap = 30;
      this.appData = AppData.getInstance();
      this.shop = ShopState.getInstance();
   }

   public static GameState getInstance() {
      if(instance == null) {
         instance = new GameState();
      }

      return instance;
   }

   /**
    * Sets phase 1 and starts a fresh long wait, inserts phrase into the localized template, posts
    * it with three further messages, and clears selected on every npc.
    */
   private void showResult() {
      this.phase = 1;
      this.startTimer();
      String text = Localizer.localize("<0>撤退了！");
      text = StringUtils.fill(text, String.valueOf(this.phrase));
      this.appData.networkHandler.post(Message.create(text));
      this.appData.networkHandler.post(Message.create(14, null));
      this.appData.networkHandler.post(new Message(78));
      this.appData.networkHandler.post(Message.create(15, null));

      for(int i = 0; i < this.appData.npcs.length; ++i) {
         this.appData.npcs[i].selected = false;
      }

   }

   private void startTimer() {
      // randomBelow(500) + 900 gives a draw of 900 to 1399. It is passed with a source range of
      // 0..100, a target of 0..43200 and false as the last argument. advanceTurn uses the same
      // mapping with a draw of 10 to 59 for the shorter phase 3 wait.
      this.timer = MathUtil.interpolateInt(MathUtil.randomBelow(500) + 900, 0, 100, 0, 43200, false);
   }

   private void updateStats() {
      int[] stats = this.shop.computeStats();

      // The first call copies stats. Later calls average the old offset plus 30 with the new stat
      // by integer division, so offset 40 and stat 50 give (40 + 30 + 50) / 2 = 60.
      for(int i = 0; i < this.offsets.length; ++i) {
         if(this.offsets[i] == 0) {
            this.offsets[i] = stats[i];
         } else {
            this.offsets[i] = (this.offsets[i] + 30 + stats[i]) / 2;
         }
      }

      // saveData.values[1] * 12 + values[2], so 2 and 5 give 29, mapped from 0..192 onto a rank cap
      // of 0..100.
      // Each rank draws 0..99 scaled onto 0..maxRank.
      int maxRank = MathUtil.interpolateInt(this.appData.saveData.values[1] * 12 + this.appData.saveData.values[2], 0, 192, 0, 100, true);
      this.ranks[0] = MathUtil.interpolateInt(MathUtil.randomBelow(100), 0, 99, 0, maxRank, true);
      this.ranks[1] = MathUtil.interpolateInt(MathUtil.randomBelow(100), 0, 99, 0, maxRank, true);
      this.ranks[2] = MathUtil.interpolateInt(MathUtil.randomBelow(100), 0, 99, 0, maxRank, true);
      this.score = 0;
   }

   private void computeValues() {
      // Only values[0] is written: the sum of matrix row 0 is mapped from 0..150 onto
      // -base/4..base. With base 100, a sum of 0 maps to -25 and a sum of 150 maps to 100.
      // advanceTurn shifts values before calling this, so older results sit at higher indices.
      this.values[0] = MathUtil.interpolateInt(this.matrix[0][0] + this.matrix[0][1] + this.matrix[0][2], 0, 150, -this.base / 4, this.base, true);
   }

   public final void update(int elapsed) {
      if(this.phase == 1) {
         // A phase 1 state whose timer is already 0 stays here; resetToWait is what restarts the
         // timer.
         if(this.timer <= 0) {
            return;
         }

         this.timer -= elapsed;
         if(this.timer <= 0) {
            this.timer = 0;
            this.phrase = Localizer.localize(wordTable[0][MathUtil.randomBelow(wordTable[0].length)]);
            this.phrase += Localizer.localize(wordTable[1][MathUtil.randomBelow(wordTable[1].length)]);
            this.updateStats();

            for(int i = 0; i < this.values.length; ++i) {
               this.values[i] = 0;
            }

            if(this.appData.saveData.values[2] != 0) {
               // When saveData.values[2] is 0, the base price is used instead of the price at month - 1.
               this.base = this.shop.sumStat(this.appData.saveData.values[2] - 1);
            } else {
               this.base = this.shop.sumHeadcount();
            }

            // The floor of 100 keeps the -base/4..base range in computeValues at least 125 wide.
            if(this.base < 100) {
               this.base = 100;
            }

            this.shop.updateCustomers();
            this.computeValues();
            this.limit = MathUtil.jitterClamped(this.shop.stage, 0, 5);
            this.appData.networkHandler.post(Message.create(12, null));
            this.appData.networkHandler.post(new Message(77));
            this.appData.networkHandler.post(Message.create(13, null));
            this.phase = 2;
            this.count = 0;
         }
      } else if(this.phase == 2) {
         // Phase 2 waits here; only advanceTurn moves it on.
         ;
      } else if(this.phase == 3 && this.timer > 0) {
         this.timer -= elapsed;
         if(this.timer <= 0) {
            this.timer = 0;
            this.showResult();
         }
      }

   }

   public final void load(InputStream in) {
      // Reads fields in exactly the order save writes them. A change to either method must be
      // mirrored in the other, or every later field is read from the wrong position.
      this.phrase = StreamUtil.readString(in);
      this.phase = StreamUtil.readInt(in);
      this.timer = StreamUtil.readInt(in);

      int i;
      for(i = 0; i < this.offsets.length; ++i) {
         this.offsets[i] = StreamUtil.readInt(in);
      }

      for(i = 0; i < this.ranks.length; ++i) {
         this.ranks[i] = StreamUtil.readInt(in);
      }

      this.score = StreamUtil.readInt(in);

      for(i = 0; i < this.matrix.length; ++i) {
         this.matrix[i][0] = StreamUtil.readInt(in);
         this.matrix[i][1] = StreamUtil.readInt(in);
         this.matrix[i][2] = StreamUtil.readInt(in);
      }

      this.count = StreamUtil.readInt(in);
      this.base = StreamUtil.readInt(in);

      for(i = 0; i < this.values.length; ++i) {
         this.values[i] = StreamUtil.readInt(in);
      }

      this.limit = StreamUtil.readInt(in);
   }

   public final void save(OutputStream out) throws IOException {
      StreamUtil.writeString(out, this.phrase);
      StreamUtil.writeInt(out, this.phase);
      StreamUtil.writeInt(out, this.timer);

      int i;
      for(i = 0; i < this.offsets.length; ++i) {
         StreamUtil.writeInt(out, this.offsets[i]);
      }

      for(i = 0; i < this.ranks.length; ++i) {
         StreamUtil.writeInt(out, this.ranks[i]);
      }

      StreamUtil.writeInt(out, this.score);

      for(i = 0; i < this.matrix.length; ++i) {
         StreamUtil.writeInt(out, this.matrix[i][0]);
         StreamUtil.writeInt(out, this.matrix[i][1]);
         StreamUtil.writeInt(out, this.matrix[i][2]);
      }

      StreamUtil.writeInt(out, this.count);
      StreamUtil.writeInt(out, this.base);

      for(i = 0; i < this.values.length; ++i) {
         StreamUtil.writeInt(out, this.values[i]);
      }

      StreamUtil.writeInt(out, this.limit);
   }

   public final void reset() {
      // update and advanceTurn do nothing in phase 0, so nothing runs until resetToWait sets phase
      // 1.
      this.phrase = "";
      this.phase = 0;
   }

   public final void advanceTurn() {
      if(this.phase == 2) {
         // Subtracts 5 when saveData.values[2] + 1 is 4, 9 or 0.
         if(this.appData.saveData.values[2] + 1 == 4 || this.appData.saveData.values[2] + 1 == 9 || this.appData.saveData.values[2] + 1 == 0) {
            this.score -= 5;
         }

         ++this.count;

         int i;
         // Copies from the bottom up so each row is read before it is overwritten. The oldest row
         // is dropped, and row 0 keeps its old contents.
         for(i = this.matrix.length - 1; i > 0; --i) {
            this.matrix[i][0] = this.matrix[i - 1][0];
            this.matrix[i][1] = this.matrix[i - 1][1];
            this.matrix[i][2] = this.matrix[i - 1][2];
         }

         for(i = this.values.length - 1; i > 0; --i) {
            this.values[i] = this.values[i - 1];
         }

         this.computeValues();
         // Only turns actually taken are averaged, at most three rows. With count 2 and a total of
         // 60, the average is 60 / 6 = 10, which is below 11, so phase 3 begins.
         int turns = this.count;
         if(turns > this.matrix.length) {
            turns = this.matrix.length;
         }

         int total = 0;

         for(int row = 0; row < turns; ++row) {
            total = total + this.matrix[row][0] + this.matrix[row][1] + this.matrix[row][2];
         }

         // Average of the recorded matrix entries over the counted turns.
         int average;
         if(turns == 0) {
            average = 0;
         } else {
            average = total / (turns * 3);
         }

         if(average < 11) {
            this.phase = 3;
            this.timer = MathUtil.interpolateInt(MathUtil.randomBelow(50) + 10, 0, 100, 0, 43200, false);
            return;
         }
      }

   }

   public final boolean isActive() {
      return this.phase == 2 || this.phase == 3;
   }

   public final void resetToWait() {
      // Unlike reset, this keeps phrase and only starts a new long wait.
      this.startTimer();
      this.phase = 1;
   }
}
