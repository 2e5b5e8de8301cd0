/*
 * Animates a two-part offset frame by frame. start records origin and anchor, sets travel to
 * distance along the second axis only, and picks a curve. Curve 0 moves a constant distance /
 * duration per frame; curve 1 uses MathUtil's start slope and negative acceleration so the steps
 * shrink over time. step then waits delay frames, moves for duration frames, and keeps the tween
 * active for holdFrames more before turning it off.
 */
package app.map;

public final class Tween {
    private static int[] rectBuffer = new int[5];

    public boolean active;
    public int[] offset;
    private int[] velocity;
    private int[] acceleration;
    public int elapsed;
    public int duration;
    public int originX;
    public int originY;
    private int[] travel;
    public int[] anchor;
    private int holdFrames;
    public int delay;

    public Tween() {
        active = false;
        offset = new int[2];
        velocity = new int[2];
        acceleration = new int[2];
        travel = new int[2];
        anchor = new int[2];
    }
    
    // Fills the shared buffer with {x, y, w, h, type}; the buffer is reused between calls.
    public static int[] spriteRect(int spriteType, int index) {
        if (spriteType == 0x47) {
            // Uses sixteen 14-pixel cells per row, e.g. index 20 gives x 56, y 14.
            rectBuffer[0] = (index % 16) * 14;
            rectBuffer[1] = (index / 16) * 14;
            rectBuffer[2] = 0xe;
            rectBuffer[3] = 0xe;
            rectBuffer[4] = 0x47;
            return rectBuffer;
        }
        else if (spriteType == 0x4b) {
            // Only x and the type change here; y, width and height keep whatever an earlier call
            // left.
            rectBuffer[0] = 7;
            rectBuffer[4] = 0x4b;
        }
        return rectBuffer;
    }

    public final void step() {
        if (!active) {
            return;
        }
        if (delay > 0) {
            delay--;
            return;
        }
        if (elapsed < duration) {
            for (int i = 0; i < 2; i++) {
                velocity[i] += acceleration[i];
                offset[i] += velocity[i];
            }
        }
        elapsed++;
        // A tween stays active for delay + duration + holdFrames calls after start.
        if (elapsed >= duration + holdFrames) {
            active = false;
        }
    }

    // Stops the tween at once and clears its offset, so nothing more is drawn for it.
    public final void reset() {
        active = false;
        delay = 0;
        elapsed = 0;
        offset[0] = 0;
        offset[1] = 0;
    }

    public final void start(int x, int y, int curve, int distance, int duration, int delayParam, int holdFrames, int anchorX, int anchorY) {
        active = true;
        originX = x;
        originY = y;
        elapsed = 0;
        travel[0] = 0;
        travel[1] = distance;
        this.duration = duration;
        delay = delayParam;
        this.holdFrames = holdFrames;
        offset[0] = 0;
        offset[1] = 0;
        if (curve == 0) {
            if (this.duration == 0) {
                velocity[0] = 0;
                velocity[1] = 0;
            }
            else {
                // Integer division truncates, e.g. distance 50 over 20 frames moves 2 per frame
                // and stops at 40.
                velocity[0] = travel[0] / this.duration;
                velocity[1] = travel[1] / this.duration;
            }
            acceleration[0] = 0;
            acceleration[1] = 0;
        }
        else if (curve == 1) {
            velocity[0] = (int)MathUtil.slopeStart(travel[0], this.duration);
            velocity[1] = (int)MathUtil.slopeStart(travel[1], this.duration);
            acceleration[0] = (int)MathUtil.secondDerivative(travel[0], this.duration);
            acceleration[1] = (int)MathUtil.secondDerivative(travel[1], this.duration);
        }
        
        anchor[0] = anchorX;
        anchor[1] = anchorY;
    }
}
