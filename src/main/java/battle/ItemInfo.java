package battle;

import ralrarex.android.util.StringUtils;

/**
 * Needs at least 21 tab-separated columns: typeId is column 0, price is column 17, then genre,
 * qualityBonus and flags. A short line throws ArrayIndexOutOfBoundsException, and a non-numeric
 * value in a numeric column throws NumberFormatException.
 */
public final class ItemInfo extends StatusFlags {
   private static int counter = 0;
   public String title;
   public int cost;
   private int minLevel;
   private int maxLevel;
   private String iconPath;
   private String description;
   public int power;
   public int speed;
   public int range;
   public int radius;
   public int delay;
   public int duration;
   public String sound;
   public int gold;
   public int rarity;
   public int cooldown;
   public int price;
   // the shop category this clerk is good at, and the quality added to matching stalls on the
   // floors the clerk covers
   public int genre;
   public int qualityBonus;

   public ItemInfo(String line) {
      String[] parts = StringUtils.split(line, "\t", true);
      this.typeId = Integer.parseInt(parts[0]);
      this.title = parts[1];
      this.cost = Integer.parseInt(parts[2]);
      this.minLevel = Integer.parseInt(parts[3]);
      this.maxLevel = Integer.parseInt(parts[4]);
      this.iconPath = parts[5];
      this.description = parts[6];
      this.power = Integer.parseInt(parts[7]);
      this.speed = Integer.parseInt(parts[8]);
      this.range = Integer.parseInt(parts[9]);
      this.radius = Integer.parseInt(parts[10]);
      this.delay = Integer.parseInt(parts[11]);
      this.duration = Integer.parseInt(parts[12]);
      this.sound = parts[13];
      this.gold = Integer.parseInt(parts[14]);
      this.rarity = Integer.parseInt(parts[15]);
      this.cooldown = Integer.parseInt(parts[16]);
      this.price = Integer.parseInt(parts[17]);
      this.genre = Integer.parseInt(parts[18]);
      this.qualityBonus = Integer.parseInt(parts[19]);
      this.flags = Integer.parseInt(parts[20]);
   }
}
