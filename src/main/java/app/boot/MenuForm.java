package app.boot;

import java.util.Arrays;

import ralrarex.android.ui.Painter;

// app.boot.MenuForm - List screen (type 5) over the store: UP and DOWN move the bar, SELECT or a
// tap on an entry chooses it, a soft key or the last entry "返回" closes the list. The choice is
// handed on after the list has left, so it may open the next list.
// 店铺上的列表界面（类型 5）。
public final class MenuForm extends BaseForm {
    // What a choice does; index into the entries given, without "返回".
    public interface Choice {
        void chosen(int index);
    }

    private static final int KEY_UP = 131072;
    private static final int KEY_DOWN = 524288;
    // Top of the first row, row height and rows shown at once.
    private static final int TOP = 44;
    private static final int ROW = 18;
    private static final int ROWS = 18;

    public final String[] entries;
    public int cursor;
    private final Choice choice;

    public MenuForm(String[] entries, Choice choice) {
        super(5);
        this.entries = Arrays.copyOf(entries, entries.length + 1);
        this.entries[entries.length] = "\u8fd4\u56de";
        this.choice = choice;
        setSoftKeys("\u786e\u5b9a", "\u8fd4\u56de");
    }

    @Override
    public int onKey(int type, int key) {
        if (type != 0) {
            return 0;
        }
        if (key == KEY_UP) {
            cursor = (cursor + entries.length - 1) % entries.length;
        } else if (key == KEY_DOWN) {
            cursor = (cursor + 1) % entries.length;
        } else if (key == KEY_SELECT) {
            choose(cursor);
        } else if ((key & SOFT_KEYS) != 0) {
            FrameLoop.getInstance().popScene();
        }
        return 0;
    }

    // A tap on a shown row chooses it; below the rows the list pages on.
    @Override
    public void onTouch(int x, int y) {
        int row = first() + (y - TOP) / ROW;
        if (y < TOP) {
            return;
        }
        if (y < TOP + ROWS * ROW && row < entries.length) {
            choose(row);
        } else {
            cursor = Math.min(first() + ROWS, entries.length - 1);
        }
    }

    private void choose(int index) {
        FrameLoop.getInstance().popScene();
        if (index < entries.length - 1) {
            choice.chosen(index);
        }
    }

    // First row shown: the page holding the cursor.
    private int first() {
        return cursor / ROWS * ROWS;
    }

    @Override
    public void paint(Painter p) {
        super.paint(p);
        drawStore(p);
        int shown = Math.min(ROWS, entries.length - first());
        p.setColor(Painter.rgb(7, 34, 66));
        p.fillRect(8.0F, TOP - 4, 224.0F, shown * ROW + 8);
        for (int i = 0; i < shown; i++) {
            int index = first() + i;
            if (index == cursor) {
                p.setColor(Painter.rgb(60, 110, 170));
                p.fillRect(10.0F, TOP + i * ROW, 220.0F, ROW);
            }
            p.setColor(Painter.rgb(240, 240, 240));
            p.drawString(entries[index], 16.0F, TOP + i * ROW + 14);
        }
    }

    @Override
    public String toString() {
        return "MenuForm:" + entries.length;
    }
}
