package app.boot;

import ralrarex.android.ui.Screen;

// app.boot.Display - Size of the screen the forms draw on (the logical size of the back buffer).
// 界面绘制所用画面的尺寸（后台缓冲的逻辑尺寸）。
public final class Display {
    private Display() {
    }

    public static int getWidth() {
        return Screen.getInstance().getWidth();
    }

    public static int getHeight() {
        return Screen.getInstance().getHeight();
    }
}
