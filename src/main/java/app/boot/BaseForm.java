package app.boot;

import app.hotel.AppData;

import ralrarex.android.ui.Painter;

// app.boot.BaseForm - Base of the game's screens: a scene of the frame loop with its type id.
// 游戏界面的基类 — 帧循环中带类型 id 的场景。
public abstract class BaseForm extends ralrarex.android.c.Scene {
    // SELECT key mask, and the masks of both soft keys.
    protected static final int KEY_SELECT = 1048576;
    protected static final int SOFT_KEYS = 4194304 | 8388608;

    public BaseForm(int id) {
        super(id);
    }

    // The store as its last frame left it, behind a screen laid over it.
    protected static void drawStore(Painter p) {
        if (AppData.getInstance().bufferImage != null) {
            p.drawImage(AppData.getInstance().bufferImage, 0.0F, 0.0F);
        }
    }
}
