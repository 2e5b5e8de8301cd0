/*
 * Runs a four-state cycle for one BattleSlot and derives displayFrame from it. In idle state 1 it
 * waits out a rest timer, then starts a rising phase (state 3) once the wait queue's first entry
 * or the owner's first slot timer is set. The rise ends in state 0, where each queued unit gets a
 * staggered startDelay. State 0 then holds for timer plus idleLength ticks before a fade (state 2)
 * and a rest back in state 1. update runs once per tick, and readState and writeState mirror each
 * other's field order.
 */
package app.map;

import battle.BattleSlot;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.StreamUtil;

public final class Sequencer {
    private static int holdLength = 12;
    private static int fadeLength = 12;
    private static int waitLength = 35;
    private static int idleLength = 44;
    private static int restLength = 20;
    private int tick;
    public int state;
    public int frame;
    public int timer;
    /**
     * Holds up to four unit indexes into UnitManager's units, filled from the front; -1 marks an
     * empty entry.
     */
    public int[] waitQueue;
    private BattleSlot owner;
    public int displayFrame;
    public int holdCounter;

    public Sequencer(BattleSlot owner) {
        this.tick = 0;
        this.owner = owner;
        this.state = 1;
        this.waitQueue = new int[4];

        for(int i = 0; i < waitQueue.length; i++) {
            waitQueue[i] = -1;
        }
    }

    public final void update() {
        tick = (tick + 1) % 1000;
        switch(state) {
            case 0:
                if(timer > 0) {
                    timer--;
                } else {
                    frame++;
                    if(frame >= idleLength) {
                        frame = 0;
                        state = 2;
                        holdCounter = holdLength;
                    }
                }
                break;
            case 1:
                if(timer > 0) {
                    timer--;
                } else {
                    boolean animStarted = false;
                    if(timer > 0) {
                        timer--;
                    } else if(waitQueue[0] != -1) {
                        // A queued start lengthens the coming hold by waitLength ticks, since
                        // state 3 leaves timer alone and state 0 counts it down before frame
                        // moves.
                        timer = waitLength;
                        holdCounter = holdLength;
                        animStarted = true;
                    } else if(owner.slotTimers[0] != -1) {
                        holdCounter = holdLength;
                        animStarted = true;
                    }

                    if(animStarted == true) {
                        state = 3;
                    }
                }
                break;
            case 2:
                frame++;
                if(frame == fadeLength) {
                    frame = 0;
                    state = 1;
                    timer = restLength;
                }
                break;
            case 3:
                frame++;
                if(frame == fadeLength) {
                    frame = 0;
                    state = 0;
                    int itemCount = 0;
                    // itemCount stops at the first -1, so any entries after a gap are ignored.
                    for(int i = 0; i < waitQueue.length; i++) {
                        if(waitQueue[i] == -1) {
                            break;
                        } else {
                            itemCount++;
                        }
                    }
                    // Stagger the queued units' start delays, at most 10 apart.
                    for(int i = 0; i < itemCount; i++) {
                        // With four entries the targets are 1, 12, 23 and 35, and the 10-tick cap
                        // turns them into 1, 11, 21 and 31. A single entry gets 1, since a
                        // zero-width range returns its start.
                        int timerVal = MathUtil.interpolateInt(i, 0, itemCount - 1, 1, waitLength, true);
                        int itemIdx = waitQueue[i];
                        Human[] units = UnitManager.getInstance().units;
                        if(i > 0 && timerVal - units[waitQueue[i - 1]].startDelay > 10) {
                            timerVal = units[waitQueue[i - 1]].startDelay + 10;
                        }
                        units[itemIdx].startDelay = timerVal;
                    }
                }
                break;
            default:
                break;
        }

        if(state == 0) {
            displayFrame = 4;
        } else if(state == 1) {
            displayFrame = 1;
        } else if(state == 2) {
            // Fading maps frame 0..11 onto 4..1; rising in state 3 maps it onto 1..4.
            displayFrame = MathUtil.interpolateInt(frame, 0, fadeLength - 1, 4, 1, true);
        } else if(state == 3) {
            displayFrame = MathUtil.interpolateInt(frame, 0, fadeLength - 1, 1, 4, true);
        }
    }

    public final void readState(InputStream in) {
        // Only state, frame, timer and the queue are saved, each as a short. displayFrame is
        // rebuilt on the next update.
        this.state = StreamUtil.readShort(in);
        this.frame = StreamUtil.readShort(in);
        this.timer = StreamUtil.readShort(in);
        for(int i = 0; i < this.waitQueue.length; i++) {
            this.waitQueue[i] = StreamUtil.readShort(in);
        }
    }

    public final void writeState(OutputStream out) throws IOException {
        StreamUtil.writeShort(out, (short)this.state);
        StreamUtil.writeShort(out, (short)this.frame);
        StreamUtil.writeShort(out, (short)this.timer);
        for(int i = 0; i < this.waitQueue.length; i++) {
            StreamUtil.writeShort(out, (short)this.waitQueue[i]);
        }
    }
}
