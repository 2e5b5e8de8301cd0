package app.boot;

import app.hotel.AppData;

import battle.BattleSlot;
import battle.ItemInfo;
import battle.Stall;

import java.util.Vector;

import ralrarex.android.ui.Painter;
import ralrarex.android.util.Localizer;
import ralrarex.android.util.StringUtils;

// app.boot.Message - Message screen (type 4): a box whose text appears a character at a time.
// SELECT or a touch (the base turns it into SELECT) shows the rest at once, or closes a fully shown message once its timer has
// run out; then the messages chained with add() follow.
// 消息界面（类型 4）— 文字逐字出现的对话框。
public final class Message extends BaseForm {
    // Milliseconds per character of the typewriter.
    private static final int CHAR_MS = 50;
    // Characters per line in the box.
    private static final int LINE_CHARS = 16;

    // Human the last unit message is about.
    public static int targetHumanId;
    // Clerk shown by message 69.
    public static ItemInfo event;
    // Filled by prepare(): the customers of a status.
    public static Vector queue = new Vector();
    // Slot the last tenant message is about.
    private static BattleSlot slot;

    // 0 while showing, 1 once closed.
    public int state;
    // Characters shown so far.
    public int count;
    // Frames left before a shown message can be closed; FrameLoop sets it to 5 while count moves.
    public int timer;
    // When the text started to appear.
    public long startedAt;

    // Message code (-1 for plain text), its text and the next message of the chain.
    private final int code;
    private final String text;
    private Message next;

    private Message(int code, String text) {
        super(4);
        this.code = code;
        this.text = text;
    }

    // The text of key "msg" + code.
    public Message(int code) {
        this(code, textOf(code, null));
    }

    // The text of key "msg" + code with arg for <0>.
    public Message(int code, int arg) {
        this(code, textOf(code, String.valueOf(arg)));
    }

    // args: tab-separated fields for <0>, <1>, ... or null.
    public static Message create(int code, String args) {
        return new Message(code, textOf(code, args));
    }

    // The text of key "msg" + code with args filled in.
    private static String textOf(int code, String args) {
        return StringUtils.fill(Localizer.localize("msg" + code), args);
    }

    public static Message create(String text) {
        return new Message(-1, text);
    }

    // A given text with its own code and fields.
    public static Message text(int code, String text, String args) {
        return new Message(code, StringUtils.fill(text, args));
    }

    // Appends m to the end of this message's chain.
    public void add(Message m) {
        Message last = this;
        while (last.next != null) {
            last = last.next;
        }
        last.next = m;
    }

    // "500万元" for unit 万元 and 500.
    public static String formatMoney(String unit, long amount) {
        return amount + unit;
    }

    public static void notifyChanged(BattleSlot changed) {
        slot = changed;
    }

    // Fills queue with the customers whose saved status (sysSave.tables[2]) is status.
    public static void prepare(int status) {
        AppData appData = AppData.getInstance();
        queue = new Vector();
        for (int i = 0; i < appData.npcs.length; i++) {
            if (appData.sysSave.tables[2][i] == status) {
                queue.addElement(appData.npcs[i]);
            }
        }
    }

    @Override
    public boolean onEnter() {
        super.onEnter();
        state = 0;
        count = 0;
        timer = 0;
        startedAt = System.currentTimeMillis();
        return true;
    }

    @Override
    public boolean update() {
        super.update();
        // An empty message (the head of a chain) closes at once and shows the chain.
        if (text.length() == 0) {
            advance();
        }
        if (state == 0) {
            count = (int) Math.min(text.length(), (System.currentTimeMillis() - startedAt) / CHAR_MS);
            if (timer > 0) {
                timer--;
            }
        }
        return true;
    }

    @Override
    public int onKey(int type, int key) {
        if (type == 0 && key == KEY_SELECT) {
            advance();
        }
        return 0;
    }

    // Shows the whole text, or closes the message when it is shown and the timer is out.
    private void advance() {
        if (state != 0) {
            return;
        }
        if (count < text.length()) {
            startedAt = System.currentTimeMillis() - (long) text.length() * CHAR_MS;
            count = text.length();
        } else if (timer <= 0) {
            state = 1;
            FrameLoop loop = FrameLoop.getInstance();
            loop.popScene();
            if (next != null) {
                loop.pushScene(next);
            }
        }
    }

    @Override
    public void paint(Painter p) {
        super.paint(p);
        drawStore(p);
        int width = Display.getWidth();
        int height = Display.getHeight();
        String shown = text.substring(0, count) + details();
        Vector<String> lines = new Vector<String>();
        String[] paragraphs = StringUtils.split(shown, "\n");
        for (int i = 0; i < paragraphs.length; i++) {
            String line = paragraphs[i];
            while (line.length() > LINE_CHARS) {
                lines.addElement(line.substring(0, LINE_CHARS));
                line = line.substring(LINE_CHARS);
            }
            lines.addElement(line);
        }
        int boxHeight = 24 + 16 * Math.max(1, lines.size());
        int top = (height - boxHeight) / 2;
        p.setColor(Painter.rgb(7, 34, 66));
        p.fillRect(8.0F, top, width - 16, boxHeight);
        p.setColor(Painter.rgb(240, 240, 240));
        p.drawRect(8.0F, top, width - 17, boxHeight - 1);
        for (int i = 0; i < lines.size(); i++) {
            p.drawString(lines.elementAt(i), 18.0F, top + 24 + 16 * i);
        }
    }

    // Lines under the text: the shown stats of the tenant bound to message 30, or the clerk of
    // message 69.
    private String details() {
        if (code == 30 && slot != null && slot.stall != null) {
            Stall stall = slot.stall;
            int income = 0;
            for (int i = 0; i < 12; i++) {
                income += stall.incomeByDay[0][i];
            }
            String[] names = Stall.attributeNames;
            return "\n" + slot.card.name + " " + Stall.categoryNames[slot.card.category] + " Lv" + (stall.level + 1)
                    + "\n" + names[0] + " " + stall.getCappedQuality() + "  " + names[2] + " " + stall.getCappedPrice()
                    + "\n" + names[4] + " " + stall.getStock() + "  " + names[5] + " " + stall.getCappedReward()
                    + "\n" + stall.energy + "/" + stall.getCappedMaxEnergy() + " " + names[6]
                    + "\n" + formatMoney("\u4e07\u5143", income);
        }
        if (code == 69 && event != null) {
            return "\n" + event.title + " " + Stall.categoryNames[event.genre] + " +" + event.qualityBonus
                    + "\n" + formatMoney("\u4e07\u5143", event.cost);
        }
        return "";
    }

    @Override
    public String toString() {
        return "Message:" + code;
    }
}
