/*
 * Produces an integer value that moves under constant acceleration and restarts on a fixed cycle.
 * reset derives the start velocity and acceleration from amplitude and period through MathUtil and
 * parks counter at -delay. After the first delay ticks, each tick adds acceleration to velocity
 * and velocity to value. After 2 × period moving ticks it resets, and that tick returns true.
 * State round-trips through readState and writeState in the same field order.
 */
package app.map;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.StreamUtil;

public final class Oscillator {
    public int value;
    private int initial;
    private int velocity;
    private int acceleration;
    private int amplitude;
    public int period;
    public int counter;
    public int delay;

    public Oscillator() {
    }

    public Oscillator(int amplitude, int period, int delay) {
        this.initial = 0;
        this.amplitude = amplitude;
        this.period = period;
        this.delay = delay;
        this.reset();
    }
    
    /**
     * Value goes back to initial, and the delay is waited out again on every cycle, not only the
     * first.
     */
    private void reset() {
        this.value = this.initial;
        // The casts truncate toward zero, e.g. amplitude 100 and period 11 give velocity 20 and
        // acceleration -1 rather than -1.82.
        this.velocity = (int)MathUtil.slopeStart(this.amplitude, this.period);
        this.acceleration = (int)MathUtil.secondDerivative(this.amplitude, this.period);
        this.counter = -this.delay;
    }

    public final void configure(int amplitude, int period, int delay) {
        this.initial = 0;
        this.amplitude = amplitude;
        this.period = period;
        this.delay = delay;
        this.reset();
    }

    public final boolean tick() {
        boolean returnValue = false;
        if(++this.counter > 0) {
            this.velocity += this.acceleration;
            this.value += this.velocity;
            if(this.counter >= this.period * 2) {
                this.reset();
                returnValue = true;
            }
        }
        return returnValue;
    }
    
    public final void readState(InputStream in) {
        this.value = StreamUtil.readInt(in);
        this.initial = StreamUtil.readInt(in);
        this.velocity = StreamUtil.readInt(in);
        this.acceleration = StreamUtil.readInt(in);
        this.amplitude = StreamUtil.readInt(in);
        // period, counter and delay travel as 16-bit shorts, so they must stay within short range
        // to survive a save.
        this.period = StreamUtil.readShort(in);
        this.counter = StreamUtil.readShort(in);
        this.delay = StreamUtil.readShort(in);
    }

    public final void writeState(OutputStream out) throws IOException {
        StreamUtil.writeInt(out, this.value);
        StreamUtil.writeInt(out, this.initial);
        StreamUtil.writeInt(out, this.velocity);
        StreamUtil.writeInt(out, this.acceleration);
        StreamUtil.writeInt(out, this.amplitude);
        StreamUtil.writeShort(out, (short)this.period);
        StreamUtil.writeShort(out, (short)this.counter);
        StreamUtil.writeShort(out, (short)this.delay);
    }
}
