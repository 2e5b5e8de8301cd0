/*
 * Parses one tab-separated line into an effect record: a type id, four two-element integer pairs,
 * then seven single integers ending with the flag bits held by StatusFlags. Every column is parsed
 * as an integer.
 */
package battle;

import ralrarex.android.util.StringUtils;

public final class Effect extends StatusFlags {
   public static int sequence = 0;
   public static int batchId = 0;
   public int[] minRange = new int[2];
   public int[] maxRange = new int[2];
   public int[] startPos = new int[2];
   public int[] endPos = new int[2];
   public int count;
   private int extra;
   public int left;
   public int right;
   public int top;
   public int bottom;

   public Effect(String line) {
      String[] parts = StringUtils.split(line, "\t", true);
      int pos = 0;
      this.typeId = Integer.parseInt(parts[pos++]);

      int i;
      int field;
      // Columns 1 to 8 fill the four pairs in order, index 0 before index 1. After the last loop
      // pos is 9, which matches the fixed indices used next.
      for(i = 0; i < 2; ++i) {
         field = pos++;
         this.minRange[i] = Integer.parseInt(parts[field]);
      }

      for(i = 0; i < 2; ++i) {
         field = pos++;
         this.maxRange[i] = Integer.parseInt(parts[field]);
      }

      for(i = 0; i < 2; ++i) {
         field = pos++;
         this.startPos[i] = Integer.parseInt(parts[field]);
      }

      for(i = 0; i < 2; ++i) {
         field = pos++;
         this.endPos[i] = Integer.parseInt(parts[field]);
      }

      // The line needs at least 16 columns. A shorter one throws ArrayIndexOutOfBoundsException,
      // and a non-numeric column throws NumberFormatException.
      this.count = Integer.parseInt(parts[9]);
      this.extra = Integer.parseInt(parts[10]);
      this.left = Integer.parseInt(parts[11]);
      this.right = Integer.parseInt(parts[12]);
      this.top = Integer.parseInt(parts[13]);
      this.bottom = Integer.parseInt(parts[14]);
      this.flags = Integer.parseInt(parts[15]);
   }
}
