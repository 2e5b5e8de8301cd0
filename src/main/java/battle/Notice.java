package battle;

import ralrarex.android.util.StringUtils;

public final class Notice extends StatusFlags {
   private int code;
   public String text;

   /**
    * Needs at least three columns; text takes column 2 and any columns after it.
    */
   public Notice(String line) {
      String[] parts = StringUtils.split(line, "\t", true);
      int pos = 0;
      this.typeId = Integer.parseInt(parts[pos++]);
      this.code = Integer.parseInt(parts[pos++]);
      this.text = parts[pos++];

      // Remaining columns belong to the text and are joined back with tabs.
      while(pos < parts.length) {
         this.text = this.text + "\t" + parts[pos];
         ++pos;
      }

   }
}
