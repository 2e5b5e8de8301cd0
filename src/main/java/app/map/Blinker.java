/*
 * Drives a four-state display cycle and turns it into a frame value from 1 to 4 on each update.
 * trigger moves an idle blinker into a rising phase (state 3), which ends in a hold at frame 4
 * (state 0). The hold then fades back down (state 2) and returns to idle at frame 1 (state 1).
 * update must be called once per tick. readState and writeState save only state and counter, and
 * frame is recomputed on the next update.
 */
package app.map;

import battle.BattleSlot;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.StreamUtil;

public final class Blinker {
    private static int fadeLength = 12;
    private static int holdLength = 44;
    private int tick;
    private int counter;
    private BattleSlot owner;
    public int frame;
    private int state;

    public Blinker(BattleSlot owner) {
        this.owner = owner;
        this.state = 1;
    }

    public final void update() {
        this.tick = (this.tick + 1) % 1000;

        switch(this.state) {
            case 0:
                this.counter++;
                if(this.counter >= holdLength) {
                    this.counter = 0;
                    this.state = 2;
                }
                break;
            case 1:
                break;
            case 2:
                this.counter++;
                if(this.counter == fadeLength) {
                    this.counter = 0;
                    this.state = 1;
                }
                break;
            case 3:
                // Counter starts at fadeLength from trigger and falls, so frame climbs: at counter
                // 5 the formula gives -15/11 = -1, plus 4, for frame 3.
                this.counter--;
                if(this.counter <= 0) {
                    this.counter = 0;
                    this.state = 0;
                }
                break;
        }

        if(this.state == 0) {
            frame = 4;
        } else if(this.state == 1) {
            frame = 1;
        } else if(this.state == 2) {
            frame = MathUtil.interpolateInt(this.counter, 0, fadeLength - 1, 4, 1, true);
        } else if(this.state == 3) {
            frame = MathUtil.interpolateInt(this.counter, 0, fadeLength - 1, 4, 1, true);
        }
    }
    
    public final void readState(InputStream in) {
        this.state = StreamUtil.readInt(in);
        this.counter = StreamUtil.readInt(in);
    }

    public final void writeState(OutputStream out) throws IOException {
        StreamUtil.writeInt(out, this.state);
        StreamUtil.writeInt(out, this.counter);
    }

    public final void trigger() {
        // Triggering during the hold restarts the 44-tick hold. During a fade it reverses into
        // state 3 from the current counter, so the frame turns back up without a jump.
        if(this.state == 0) {
            this.counter = 0;
        } else if(this.state == 1) {
            this.counter = fadeLength;
            this.state = 3;
        } else if(this.state == 2) {
            this.state = 3;
        }
    }
}
