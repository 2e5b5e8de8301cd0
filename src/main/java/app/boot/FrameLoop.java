package app.boot;

import app.hotel.AppData;

import ralrarex.android.ui.Screen;

// app.boot.FrameLoop - Frame loop singleton: limits the frame rate, counts
// frames per second and watches the state of message screens.
// 帧循环单例 — 限制帧率、统计每秒帧数并跟踪消息界面的状态。
public final class FrameLoop extends ralrarex.android.core.GameLoop {
    private static FrameLoop instance = null;
    /**
     * 21 FPS gives 1000 / 21 = 47ms per frame with integer division.
     */
    private int targetFps = 21;
    private int fps = 1;
    private long fpsTimer;
    private int lastScreenType = -1;
    private int lastState = -1;
    private int frameCount = 0;
    private int lastCount = 0;
    private long lastFrameTime = System.currentTimeMillis();
    private long frameMs;
    private boolean stopped;
    private int delayState;
    private int delayTime;

    protected FrameLoop() {
    }

    public static FrameLoop getInstance() {
        if (instance == null) {
            instance = new FrameLoop();
        }
        return instance;
    }

    @Override
    public final void clearScenes() {
        super.clearScenes();
    }

    // Per-frame update: tracks the state of the current message screen (type 4).
    // 每帧更新: 跟踪当前消息界面（类型 4）的状态。
    @Override
    protected final void beginFrame() {
        super.beginFrame();
        ralrarex.android.c.Scene currentScreen = currentScene();
        // Every screen whose getId() is 4 must be a Message, or the cast throws.
        if (currentScreen.getId() == 4) {
            Message me = (Message) currentScreen;
            // Same message screen still in state 0 but its count changed: set the timer to 5.
            // 同一消息界面仍处于状态 0 但计数已变化: 将计时器设为 5。
            if (currentScreen.getId() == this.lastScreenType && me.state == 0
                    && me.state == this.lastState && me.count != this.lastCount) {
                // Only the type is compared with the last frame, so a different Message that
                // follows one in state 0 also counts. lastState and lastCount change only while a
                // type-4 screen is shown.
                me.timer = 5;
            }

            // Coming from a screen of type 2: remember when the message started.
            // 从类型 2 的界面切换而来: 记录消息开始的时间。
            if (this.lastScreenType == 2 && me.state == 0) {
                me.startedAt = System.currentTimeMillis();
            }

            this.lastState = me.state;
            this.lastCount = me.count;
        }

        // This is recorded for every screen type, so the type-2 check above sees the screen of the
        // previous frame.
        this.lastScreenType = currentScreen.getId();
    }

    // Frame rate limiter, FPS counter and delay countdown.
    // 帧率限制器、FPS 计数器和延迟倒计时。
    @Override
    protected final void endFrame() {
        AppData.getInstance();

        // The local fps is the target rate; the fps field holds the measured rate.
        int fps = this.targetFps;
        // Throttle to the target FPS by sleeping until the frame time has passed.
        // 通过休眠直到帧时间耗尽来节流到目标帧率。
        long now = System.currentTimeMillis();
        long elapsed = now - this.lastFrameTime;
        int targetFrameMs = 1000 / fps;
        // stopped ends the wait at once, even with time left.
        while (elapsed < targetFrameMs && !this.stopped) {
            try {
                ralrarex.android.b.Renderer renderer = Screen.getInstance().getRenderer();
                // Exceptions, including interrupts, are swallowed; the loop re-measures and sleeps
                // again if time is left.
                Thread.sleep(targetFrameMs - elapsed);
                Thread.sleep(0L);
                renderer.present();
            } catch (Exception ignored) {
            }

            elapsed = System.currentTimeMillis() - this.lastFrameTime;
            if (elapsed < 0L) {
                // Clock went backwards – restart timing and end the wait.
                // 时钟回退 – 重新计时并结束等待。
                this.lastFrameTime = System.currentTimeMillis();
                elapsed = targetFrameMs;
            }
        }

        this.lastFrameTime = System.currentTimeMillis();
        // elapsed can be 0 when stopped cut the wait short. Raising it to 1ms keeps frameMs and
        // the countdown moving.
        if (elapsed == 0L) {
            elapsed = 1L;
        }

        this.frameMs = (int) elapsed;
        // FPS frame counter: every second, set fps = number of frames drawn.
        // FPS 帧计数器: 每秒将 fps 设为绘制的帧数。
        if (System.currentTimeMillis() - this.fpsTimer >= 1000L) {
            // The frame that closes the second is not counted, and fps never drops below 1.
            this.fps = this.frameCount;
            if (this.fps <= 0) {
                this.fps = 1;
            }

            this.frameCount = 0;
            this.fpsTimer = System.currentTimeMillis();
        } else {
            ++this.frameCount;
        }

        // Delay countdown: state 1 starts it, state 2 counts delayTime down to 0.
        // 延迟倒计时: 状态 1 启动，状态 2 将 delayTime 递减到 0。
        if (this.delayState == 1) {
            // The frame that arms the countdown subtracts nothing. After it, 500ms at 47ms frames
            // needs 11 more frames, since 10 × 47 = 470 < 500.
            this.delayState = 2;
        } else if (this.delayState == 2) {
            this.delayTime = (int) (this.delayTime - elapsed);
            if (this.delayTime <= 0) {
                this.delayState = 0;
                this.delayTime = 0;
            }
        }

        // super.endFrame() runs after the throttle, the FPS count and the countdown.
        super.endFrame();
    }

    public final int getFps() {
        return this.fps;
    }
}
