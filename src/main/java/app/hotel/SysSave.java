package app.hotel;

// app.hotel.SysSave - The system save: values and settings that outlive a game, the unlock blobs,
// the per-table bytes and the error log. AppData keeps it in store 0 entry 0.
// 系统存档 — 跨游戏保留的数值和设置、解锁数据、各表的字节和错误日志。
public final class SysSave {
    // [0] kept at 100 or more, [3] viewport offset step, [5] starts left before the next
    // version request, [11] set after the carry-over.
    public int[] values = new int[16];

    // [12] == 1 turns highlights on, [14] == 1 shows money with the "00" suffix.
    public int[] settings = new int[16];

    // Blob 0 holds one boolean per building and blob 1 one per room (Layout.finish sizes them).
    public byte[][] blobs = {new byte[0], new byte[0]};

    // tables[2] holds one byte per customer (status 0, 1 or 2).
    public byte[][] tables = {new byte[0], new byte[0], new byte[0], new byte[0]};

    // [10] is the crash log.
    public String[] errorLog = new String[16];

    public SysSave() {
        for (int i = 0; i < errorLog.length; i++) {
            errorLog[i] = "";
        }
    }
}
