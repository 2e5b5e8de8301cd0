package app.boot;

// app.boot.BaseForm - Base of the game's screens: a scene of the frame loop with its type id.
// 游戏界面的基类 — 帧循环中带类型 id 的场景。
public abstract class BaseForm extends ralrarex.android.c.a_2 {
    public BaseForm(int id) {
        super(id);
    }
}
