package app.boot;

import app.hotel.AppData;
import app.hotel.SysSave;

import java.util.Arrays;

// app.boot.Layout - Fits the system save's per-table parts to the tables just loaded: blob 0
// gets one boolean per building and blob 1 one per room, so the carry-over can read them.
// 使系统存档中按表划分的部分适应刚加载的数据表。
public final class Layout {
    private Layout() {
    }

    // Called once after all tables load. Saved entries are kept; new ones start false, and
    // entries past the table's length are dropped.
    public static void finish() {
        AppData appData = AppData.getInstance();
        SysSave save = appData.sysSave;
        save.blobs[0] = Arrays.copyOf(save.blobs[0], appData.buildings.length);
        save.blobs[1] = Arrays.copyOf(save.blobs[1], appData.rooms.length);
    }
}
