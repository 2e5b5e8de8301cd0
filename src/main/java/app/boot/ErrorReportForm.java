package app.boot;

import ralrarex.android.ui.Painter;

// app.boot.ErrorReportForm - Debug screen showing an exception and where it was thrown; SELECT
// or a touch closes it.
// 调试界面 — 显示异常及其抛出位置；按 SELECT 或触摸关闭。
public final class ErrorReportForm extends BaseForm {
    // The exception text, then one line per stack frame.
    private final String[] lines;

    public ErrorReportForm(Exception error) {
        super(1);
        StackTraceElement[] trace = error.getStackTrace();
        lines = new String[trace.length + 1];
        lines[0] = error.toString();
        for (int i = 0; i < trace.length; i++) {
            lines[i + 1] = " at " + trace[i];
        }
    }

    @Override
    public int onKey(int type, int key) {
        if (type == 0 && key == KEY_SELECT) {
            FrameLoop.getInstance().popScene();
        }
        return 0;
    }

    @Override
    public void paint(Painter p) {
        super.paint(p);
        p.setColor(Painter.rgb(0, 0, 0));
        p.fillRect(0.0F, 0.0F, Display.getWidth(), Display.getHeight());
        p.setColor(Painter.rgb(255, 255, 255));
        for (int i = 0; i < lines.length; i++) {
            p.drawString(lines[i], 2.0F, 14 + 14 * i);
        }
    }
}
