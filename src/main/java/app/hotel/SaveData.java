package app.hotel;

// app.hotel.SaveData - The save of one game: the date, names, flags and totals.
// 单局游戏的存档 — 日期、名称、标志和合计。
public final class SaveData {
    // [1] year, [2] month 0..11, [3] period 0..3, [4] tick 0..10799, [12] end flag.
    public int[] values = new int[16];

    // [0] is the player's store name.
    public String[] names = {"", "", "", ""};

    // Bit words; bit 4096 of flags[7] marks the scroll hint as shown.
    public int[] flags = new int[16];

    // [0] is the money.
    public int[] totals = new int[4];
}
