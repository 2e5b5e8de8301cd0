package app.hotel;

import app.boot.FrameLoop;
import app.boot.Message;
import app.boot.TownScreen;

import java.util.Arrays;
import java.util.Vector;

import ralrarex.android.c.Scene;
import ralrarex.android.ui.Painter;

// app.hotel.NetworkHandler - Message and effect queue of the store screen: messages wait until
// the store screen is on top, notices show for a number of frames, and effects are drawn in depth
// order once per frame.
// 店铺画面的消息和效果队列。
public final class NetworkHandler {
    // Facing given to the next secondary card or route (0 or 1).
    public int facing;

    // Messages waiting for the store screen.
    private final Vector<Message> messages = new Vector<Message>();

    // Notice texts and their frames left; the first one is shown.
    private final Vector<String> notices = new Vector<String>();
    private final Vector<int[]> noticeFrames = new Vector<int[]>();

    // Effects of this frame: {kind, id, depth, image, set, frame, x, y}.
    private final Vector<int[]> effects = new Vector<int[]>();

    // Shows the message at once when the store screen is on top, else queues it.
    public void post(Message m) {
        if (messages.isEmpty() && topIs(6)) {
            FrameLoop.getInstance().pushScene(m);
        } else {
            messages.addElement(m);
        }
    }

    // A message is showing or waiting.
    public boolean isBusy() {
        return !messages.isEmpty() || topIs(4);
    }

    // The scene on top has the given type id (4 a Message, 6 the store screen).
    private static boolean topIs(int id) {
        Scene top = FrameLoop.getInstance().currentScene();
        return top != null && top.getId() == id;
    }

    // Once a frame from the store screen: shows the next waiting message and counts down the
    // notice on show.
    public void update() {
        if (!messages.isEmpty() && topIs(6)) {
            Message m = messages.elementAt(0);
            messages.removeElementAt(0);
            FrameLoop.getInstance().pushScene(m);
        }
        if (!notices.isEmpty()) {
            int[] left = noticeFrames.elementAt(0);
            left[0]--;
            if (left[0] <= 0) {
                notices.removeElementAt(0);
                noticeFrames.removeElementAt(0);
            }
        }
    }

    // A ticker notice shown for the given number of frames, after the ones before it.
    public void showNotice(String text, int frames) {
        notices.addElement(text);
        noticeFrames.addElement(new int[]{frames});
    }

    public void showText(String text) {
        showNotice(text, 60);
    }

    // Draws the notice on show as a strip under the 22 px HUD bar.
    public void drawNotice(Painter p) {
        if (!notices.isEmpty()) {
            p.setColor(Painter.rgb(0, 0, 0));
            p.fillRect(0.0F, 22.0F, TownScreen.scaledWidth(), 18.0F);
            p.setColor(Painter.rgb(255, 255, 255));
            p.drawString(notices.elementAt(0), 4.0F, 36.0F);
        }
    }

    // Queues a draw for this frame. kind 3: a card image (set 0) or sprite frame; 5: a
    // fontPrimary image; 6: a fontSecondary image; 7: a fontSecondary sprite frame over one image;
    // 11: the highlight frame.
    public void addEffect(int kind, int id, int depth, int image, int set, int frame, int x, int y) {
        effects.addElement(new int[]{kind, id, depth, image, set, frame, x, y});
    }

    // Draws the queued effects, lower depth first (equal depths in the order added), and empties
    // the queue.
    public void drawEffects(Painter p) {
        AppData appData = AppData.getInstance();
        int[][] list = new int[effects.size()][];
        effects.copyInto(list);
        effects.removeAllElements();
        Arrays.sort(list, (a, b) -> Integer.compare(a[2], b[2]));
        for (int[] e : list) {
            int image = e[3];
            int set = e[4];
            int frame = e[5];
            int x = e[6];
            int y = e[7];
            if (e[0] == 5 || e[0] == 3 && set == 0) {
                p.drawImage(appData.fontPrimary.images[image], x, y);
            } else if (e[0] == 3) {
                appData.fontPrimary.sprites[set].draw(p, x, y, appData.fontPrimary.images, frame);
            } else if (e[0] == 6) {
                p.drawImage(appData.fontSecondary.images[image], x, y);
            } else if (e[0] == 7) {
                AppData.drawSpriteFrame(p, x, y, appData.fontSecondary.sprites[set],
                        appData.fontSecondary.images[image], frame);
            } else if (e[0] == 11) {
                p.setColor(Painter.rgb(129, 195, 75));
                p.drawRect(x + 1, y + 1, 29.0F, 29.0F);
                p.setColor(Painter.rgb(175, 247, 118));
                p.drawRect(x + 2, y + 2, 27.0F, 27.0F);
            }
        }
    }

    // Marks the HUD for a redraw.
    public void flagRefresh() {
        TownScreen.markDirty();
    }
}
