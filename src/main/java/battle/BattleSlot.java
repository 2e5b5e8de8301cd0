/*
 * Models one cell of a battle grid that can hold a placed card and a pending card, animates and
 * draws them, and writes their state to a stream. assignCard and resetCard set and clear the cards
 * and their anchor positions, then ask MapGrid to rebuild connections. tick advances one frame: it
 * counts down a card's cooldown, fires one-time achievement events when it ends, starts queued
 * rising-icon animations and moves the number popups queued by enqueueEntry. draw paints card art
 * and status marks directly, while drawAll queues effects through the network handler for
 * countdown frames, ready markers, popups and the icon. Popup and icon heights are fixed point at
 * 10000 units per pixel.
 */
package battle;

import java.io.IOException;
import java.io.OutputStream;

import app.boot.Message;
import app.boot.TownScreen;
import app.hotel.AppData;
import app.map.Blinker;
import app.map.GraphNode;
import app.map.LaneTrack;
import app.map.MapCamera;
import app.map.MapGrid;
import app.map.MathUtil;
import app.map.Sequencer;
import app.map.Tween;
import app.map.Vec3;
import ralrarex.android.ui.Painter;
import ralrarex.android.util.BitFlags;

public final class BattleSlot {
    private static int seed = 0;
    public GraphNode node;
    public Sequencer primaryAnimator;
    public Blinker secondaryAnimator;
    public Stall stall;
    
    public static int[] levelSizes = new int[] { 2, 4, 4, 4, 4 };
    public static int[] delays = new int[] { 60, 38, 30, 30, 30 };
    public static int[] durations = new int[] { 90, 90, 90, 90, 90 };
    public static int[] spacings = new int[] { 45, 45, 45, 45, 10 };
    public static int[] heights = new int[] { 55, 65, 65, 65, 55 };
    public static int[] tiers = new int[] { 1, 4, 6, 8, 10 };
    public static int[] multipliers = new int[] { 1, 1, 1, 1, 1 };
    public static int[] radii = new int[] { 35, 35, 20, 20, 20 };
    public static int[] scores = new int[] { 30, 25, 10, 10, 10 };
    /**
     * Fixed point, 10000 per pixel. A popup starts 32 px above its base line, and popupRise 100000
     * is a 10 px rise spread over riseFrames.
     */
    private static int popupStartY = 320000;
    private static int popupRise = 100000;
    /**
     * riseFrames, holdFrames and fadeFrames split a popup's age: ages 1 to 6 rise, ages 7 to 12
     * sink, and at age 34 (6 + 6 + 22) tick deactivates the slot.
     */
    private static int riseFrames = 6;
    /**
     * Spread over holdFrames as decayStep = -30000 / 6 = -5000 per frame, so the popup sinks 3 px
     * after its rise.
     */
    private static int dropAmount = 30000;
    private static int holdFrames = 6;
    private static int fadeFrames = 22;
    public static int rowHeight = 12;
    public static int slotPadding = 14;
    /**
     * Hard cap on the icon animation's length; the two stages played take 20 + 18 = 38 frames,
     * well under 140.
     */
    private static int maxTicks = 140;
    /**
     * The idle marker is off while animClock % 40 is below 20 and on for the next 20 frames.
     */
    private static int blinkPeriod = 20;
    private static int pulseIndex = 0;
    // Each row: { direction mode, curve type, distance, frames, start velocity, acceleration }
    private static int[][] stageTable = new int[][] { { 0, 1, 50000, 20, 0, 0 }, { 2, 0, 0, 18, 0, 0 }, { 0, 0, 0, 2, 0, 0 }, { 0, 0, 0, 2, 0, 0 }, { 0, 0, 0, 2, 0, 0 }, { 0, 0, 0, 2, 0, 0 }, { 0, 0, 0, 2, 0, 0 }, { 0, 0, 0, 2, 0, 0 }, { 0, 0, 0, 2, 0, 0 }, { 0, 0, 0, 2, 0, 0 } };
    /**
     * Starting height of the rising icon and the height of the idle marker: 150000 / 10000 = 15 px
     * above y.
     */
    private static int markerOffset = 150000;
    public boolean highlighted;
    public boolean flashPending;
    public boolean locked;
    public boolean hasOverlay;
    public int sortScore;
    /**
     * Shared by all five popup slots; enqueueEntry recomputes both from the same constants, so
     * every popup moves alike.
     */
    private int stepGain;
    private int decayStep;
    /**
     * Next popup slot to fill; wraps over 0 to 4, so a sixth popup overwrites the oldest slot
     * whether or not it has finished.
     */
    private int nextIndex;
    /**
     * Image index drawn while the icon animation runs, chosen in prepareSequence.
     */
    private int iconIndex;
    private int stageTicks;
    private int totalTicks;
    /**
     * Frame counter for the idle marker's blink.
     */
    private int animClock;
    public int facing;
    /**
     * Frames left before a placed card settles; while above zero draw shows only marks and badges
     * and drawAll shows the countdown effect.
     */
    public int countdown;
    public boolean visible;
    public boolean mirrored;
    public boolean isHidden;
    public int delayCount;
    public ItemTemplate card;
    public ItemTemplate pendingCard;
    public int cardType;
    public int secondaryType;
    /**
     * Index 0 holds the anchor cell and size of card, index 1 those of pendingCard; art for a card
     * spanning several cells is drawn only where col and row match its anchor.
     */
    public int[] slotCols = new int[2];
    public int[] slotRows = new int[2];
    /**
     * slotDepths[0] is the card's width in 32 px cells: kind 0 art is tiled that many times and
     * markers are centred at slotDepths[0] * 16.
     */
    public int[] slotDepths = new int[2];
    public int[] slotOffsets = new int[2];
    /**
     * Set to -1 by resetSlots and saved as four shorts.
     */
    public int[] slotTimers = new int[4];
    private final int slotCount = 5;
    /**
     * Five popup slots used as a ring: active flag, age after the delay, remaining delay, height
     * in fixed point, rise speed, value and its text.
     */
    private int[] slotActive = new int[5];
    private int[] slotAge = new int[5];
    private int[] slotDelay = new int[5];
    private int[] slotHeight = new int[5];
    private int[] slotSpeed = new int[5];
    private int[] slotTypes = new int[5];
    private String[] slotLabels = new String[5];
    private int stageY = 0;
    private int stageVelocity = 0;
    private int stageAccel = 0;
    /**
     * 1 while the rising icon animates, 0 otherwise; resetSlots also stops it.
     */
    private int stageState = 0;
    private int stageIndex = 0;
    /**
     * Queued icon animations: bit 1 from setFlag, bits 2 and 4 when a countdown ends; tick starts
     * them one at a time, bit 1 first.
     */
    private int pendingMask = 0;
    public int[] cellIndex = new int[2];
    public Tween glowEffect = new Tween();
    public Vec3 bounds = new Vec3();
    /**
     * Set only by the two-argument constructor; the drawing methods read it, so they need an
     * instance made that way.
     */
    private AppData appData;
    public int rowIndex;
    public int colIndex;
    public boolean active;
    // Set by MapGrid.drawGrid for the cells laid out this frame, with their screen x and y.
    public boolean inView;
    public int[] screenPos = new int[2];
    /**
     * Bits 1, 2 and 4 select badges above the cell and bits 8 to 256 select side marks; 0 draws
     * none.
     */
    public int statusBits;
    /**
     * Starts at 60; below 60 an idle kind 0 card shows a wait marker, frame 0 under 30 and frame 1
     * from 30 to 59.
     */
    public int maxWait;
    
    // Starts the floating icon animation and returns the length of its first two stages.
    private int prepareSequence(int kind) {
        // Kind 2 uses image 41, kind 4 image 45, kind 1 image 42; any other kind falls back to
        // image 0.
        int icon = kind == 2 ? 41 : (kind == 4 ? 45 : (kind == 1 ? 42 : 0));
        this.stageState = 1;
        this.stageY = BattleSlot.markerOffset;
        this.stageIndex = 0;
        this.stageTicks = 0;
        this.totalTicks = 0;
        this.iconIndex = icon;

        int n;
        // stageTable is static, so the computed velocity and acceleration columns are shared by
        // every BattleSlot; rows 2 to 9 are filled too, though tick stops after stage 1.
        for (n = 0; n < stageTable.length; n++) {
            int sign = 1;
            // Mode 1 reverses the direction; mode 2 is a still hold with zero velocity and
            // acceleration and skips the curve step.
            if (stageTable[n][0] == 1) {
                sign = -1;
            } else if (stageTable[n][0] == 2) {
                this.stageTable[n][4] = 0;
                this.stageTable[n][5] = 0;
                continue;
            }

            // Curves 0 and 1 take a start velocity and an acceleration from MathUtil for the row's
            // distance and frames; curve 2 sets velocity from perUnit with no acceleration. Row 0
            // is curve 1 over 50000 units (5 px) in 20 frames; row 1 holds still for 18.
            if (this.stageTable[n][1] == 0) {
                this.stageTable[n][4] = (int) MathUtil.slopeStart(this.stageTable[n][2] * sign, this.stageTable[n][3]);
                this.stageTable[n][5] = (int) MathUtil.secondDerivative(sign * this.stageTable[n][2], this.stageTable[n][3]);
            } else if (this.stageTable[n][1] == 1) {
                this.stageTable[n][4] = (int) MathUtil.slopeEnd(this.stageTable[n][2] * sign, this.stageTable[n][3]);
                this.stageTable[n][5] = (int) MathUtil.accelerationAt(sign * this.stageTable[n][2], this.stageTable[n][3]);
            } else if (this.stageTable[n][1] == 2) {
                this.stageTable[n][4] = (int) MathUtil.perUnit(sign * this.stageTable[n][2], this.stageTable[n][3]);
                this.stageTable[n][5] = 0;
            }
        }

        this.stageVelocity = this.stageTable[0][4];
        this.stageAccel = this.stageTable[0][5];

        int frames = 0;

        // Returns 20 + 18 = 38 with the current table, the frames of the two stages tick plays.
        for (int stage = 0; stage < 2; stage++) {
            frames += this.stageTable[stage][3];
        }

        return frames;
    }

    /**
     * Kinds other than 1 and 4 draw nothing. The second image goes one cellHeight below y.
     */
    public static void drawIcon(Painter painter, ItemTemplate item, int x, int y) {
        if (item.kind == 1) {
            painter.drawImage(AppData.getInstance().fontPrimary.images[20], x, y);
            painter.drawImage(AppData.getInstance().fontPrimary.images[8], x, MapCamera.cellHeight + y);
        } else if (item.kind == 4) {
            AppData.getInstance().fontPrimary.sprites[4].draw(painter, x, y, AppData.getInstance().fontPrimary.images, 1);
            painter.drawImage(AppData.getInstance().fontPrimary.images[8], x, MapCamera.cellHeight + y);
        }
    }

    public BattleSlot() {
    }

    /**
     * GraphNode takes col before row, the reverse of this constructor's argument order. The slot
     * starts with no card, both type ids at -1 and maxWait at 60.
     */
    public BattleSlot(int row, int col) {
        this.appData = AppData.getInstance();
        this.node = new GraphNode(col, row);
        this.rowIndex = row;
        this.colIndex = col;
        this.active = false;
        this.card = null;
        this.statusBits = 0;
        this.cardType = -1;
        this.secondaryType = -1;
        this.maxWait = 60;
        this.resetSlots();
    }

    /**
     * Sets timers to -1, drops every popup and stops the icon animation; pendingMask, stageIndex
     * and the cards are left as they are.
     */
    private void resetSlots() {
        int n;
        for (n = 0; n < this.slotTimers.length; n++) {
            this.slotTimers[n] = -1;
        }

        for (n = 0; n < this.slotActive.length; n++) {
            this.slotActive[n] = 0;
        }

        this.stageState = 0;
    }

    /**
     * Rows 5 and up use a different image and offset for bits 8 and 16; bits 128 and 256 draw
     * sprite frames rather than plain images.
     */
    private void drawMarks(Painter painter, int x, int y) {
        if (this.statusBits != 0) {
            if ((this.statusBits & 8) != 0) {
                if (this.rowIndex >= 5) {
                    this.drawSprite(painter, 3, x - 12, y);
                } else {
                    this.drawSprite(painter, 27, x - 3, y);
                }
            }

            if ((this.statusBits & 16) != 0) {
                if (this.rowIndex >= 5) {
                    this.drawSprite(painter, 4, x + 32, y);
                } else {
                    this.drawSprite(painter, 28, x + 32, y);
                }
            }

            if ((this.statusBits & 32) != 0) {
                this.drawSprite(painter, 23, x - 20, y);
            }

            if ((this.statusBits & 64) != 0) {
                this.drawSprite(painter, 24, x + 32, y);
            }

            if ((this.statusBits & 128) != 0) {
                this.drawFrame(painter, 0, x - 13, y);
            }

            if ((this.statusBits & 256) != 0) {
                this.drawFrame(painter, 1, x + 32, y);
            }
        }

    }

    /**
     * Mode 0 outlines the whole cell in magenta, mode 1 draws red top and bottom edges and mode 2
     * red left and right edges; other modes draw nothing. The height covers gridStep below
     * cellHeight.
     */
    public static void drawSelector(Painter painter, int x, int y, int mode) {
        if (mode == 0) {
            painter.setColor(Painter.rgb(255, 0, 255));
            painter.drawRect(x, y, MapCamera.cellWidth, MapCamera.cellHeight + MapCamera.gridStep);
        } else if (mode == 1) {
            painter.setColor(Painter.rgb(255, 0, 0));
            painter.drawLine(x, y, MapCamera.cellWidth + x, y);
            painter.drawLine(x, MapCamera.cellHeight + MapCamera.gridStep + y, MapCamera.cellWidth + x, MapCamera.cellHeight + MapCamera.gridStep + y);
        } else if (mode == 2) {
            painter.setColor(Painter.rgb(255, 0, 0));
            painter.drawLine(x, y, x, MapCamera.cellHeight + MapCamera.gridStep + y);
            painter.drawLine(MapCamera.cellWidth + x, y, MapCamera.cellWidth + x, MapCamera.cellHeight + MapCamera.gridStep + y);
        }

    }

    /**
     * Bit 1 gates the whole group: bits 2 and 4 draw nothing unless bit 1 is also set. Rows 5 and
     * up use different images and offsets.
     */
    private void drawBadges(Painter painter, int x, int y) {
        if (this.statusBits != 0 && (this.statusBits & 1) != 0) {
            if (this.rowIndex >= 5) {
                this.drawSprite(painter, 16, x, y - 20);
            } else {
                this.drawSprite(painter, 32, x, y - 20);
            }

            if ((this.statusBits & 2) != 0) {
                if (this.rowIndex >= 5) {
                    this.drawSprite(painter, 21, x - 12, y - 20);
                } else {
                    this.drawSprite(painter, 30, x - 3, y - 16);
                }
            }

            if ((this.statusBits & 4) != 0) {
                if (this.rowIndex >= 5) {
                    this.drawSprite(painter, 22, x + 32, y - 20);
                } else {
                    this.drawSprite(painter, 31, x + 32, y - 16);
                }
            }
        }

    }

    private void drawSprite(Painter painter, int image, int x, int y) {
        painter.drawImage(this.appData.fontPrimary.images[image], x, y);
    }

    /**
     * Draws a frame of sprite 0 over image 25; drawMarks uses frames 0 and 1.
     */
    private void drawFrame(Painter painter, int frame, int x, int y) {
        AppData.drawSpriteFrame(painter, x, y, this.appData.fontPrimary.sprites[0], this.appData.fontPrimary.images[25], frame);
    }

    /**
     * Works in a fixed order each frame: countdown and its completion work, starting one queued
     * icon animation, the animators, the popups, then the icon's motion.
     */
    public final void tick() {
        if (this.countdown > 0 && this.card != null) {
            this.countdown--;
            // Completion work happens on the frame the countdown reaches zero; markDirty runs for
            // any slot, the rest only when the card is not kind 4 and this slot is its anchor
            // cell.
            if (this.countdown == 0) {
                if (this.card.kind != 4 && this.slotCols[0] == this.colIndex && this.slotRows[0] == this.rowIndex) {
                    // Bit 2 queues the kind 2 icon; bit 4 also queues the kind 4 icon when this
                    // row is listed in card.rows.
                    this.pendingMask = BitFlags.set(this.pendingMask, 2);
                    boolean onRow = false;
                    if (this.card != null) {
                        for (int n = 0; n < this.card.rows.length; n++) {
                            if (this.rowIndex == this.card.rows[n]) {
                                onRow = true;
                                break;
                            }
                        }

                        if (onRow) {
                            this.pendingMask = BitFlags.set(this.pendingMask, 4);
                        }
                    }

                    TuningConfig.apply(this);
                    // One-time flag: the first completion by a slot that is not mirrored sets bit
                    // 8388608 and posts message 72; later completions skip it.
                    if (!BitFlags.isSet(ShopState.getInstance().achievementBits, 8388608) && !this.mirrored) {
                        ShopState.getInstance().achievementBits = BitFlags.set(ShopState.getInstance().achievementBits, 8388608);
                        AppData.getInstance().networkHandler.post(Message.create(72, null));
                    }

                    // Each of these type ids fires its event once per player, guarded by its own
                    // achievementBitsC bit.
                    if (this.stall != null) {
                        ItemTemplate item = this.card;
                        ShopState player = ShopState.getInstance();
                        if (item.typeId == 17) {
                            if (!BitFlags.isSet(player.achievementBitsC, 16384)) {
                                player.achievementBitsC = BitFlags.set(player.achievementBitsC, 16384);
                                this.appData.runEvent(21, this.appData.saveData.names[0]);
                            }
                        } else if (item.typeId == 33) {
                            if (!BitFlags.isSet(player.achievementBitsC, 32768)) {
                                player.achievementBitsC = BitFlags.set(player.achievementBitsC, 32768);
                                this.appData.runEvent(22, this.appData.saveData.names[0]);
                            }
                        } else if (item.typeId == 38) {
                            if (!BitFlags.isSet(player.achievementBitsC, 65536)) {
                                player.achievementBitsC = BitFlags.set(player.achievementBitsC, 65536);
                                this.appData.runEvent(23, this.appData.saveData.names[0]);
                            }
                        } else if (item.typeId == 85) {
                            if (!BitFlags.isSet(player.achievementBitsC, 131072)) {
                                player.achievementBitsC = BitFlags.set(player.achievementBitsC, 131072);
                                this.appData.runEvent(24, this.appData.saveData.names[0]);
                            }
                        } else if (item.typeId == 84) {
                            if (!BitFlags.isSet(player.achievementBitsC, 262144)) {
                                player.achievementBitsC = BitFlags.set(player.achievementBitsC, 262144);
                                this.appData.runEvent(25, this.appData.saveData.names[0]);
                            }
                        } else if (item.typeId == 36) {
                            if (!BitFlags.isSet(player.achievementBitsC, 524288)) {
                                player.achievementBitsC = BitFlags.set(player.achievementBitsC, 524288);
                                this.appData.runEvent(26, this.appData.saveData.names[0]);
                            }
                        } else if (item.typeId == 28 && !BitFlags.isSet(player.achievementBitsC, 1048576)) {
                            player.achievementBitsC = BitFlags.set(player.achievementBitsC, 1048576);
                            this.appData.runEvent(27, this.appData.saveData.names[0]);
                        }
                    }
                }

                TownScreen.markDirty();
            }
        }

        // Only one queued animation starts per idle frame, in order bit 1, 2, then 4; the others
        // stay queued until the current one ends.
        if (this.stageState != 1 && this.countdown <= 0) {
            if (BitFlags.isSet(this.pendingMask, 1)) {
                this.prepareSequence(1);
                this.pendingMask = BitFlags.clear(this.pendingMask, 1);
            } else if (BitFlags.isSet(this.pendingMask, 2)) {
                this.prepareSequence(2);
                this.pendingMask = BitFlags.clear(this.pendingMask, 2);
            } else if (BitFlags.isSet(this.pendingMask, 4)) {
                this.prepareSequence(4);
                this.pendingMask = BitFlags.clear(this.pendingMask, 4);
            }
        }

        // The modulo wraps animClock to 0 at Integer.MAX_VALUE instead of overflowing to a
        // negative count, which would upset the blink test.
        this.animClock = (this.animClock + 1) % Integer.MAX_VALUE;
        if (this.primaryAnimator != null) {
            this.primaryAnimator.update();
        }

        if (this.secondaryAnimator != null) {
            this.secondaryAnimator.update();
        }

        // Popups wait out their delay, speed up by stepGain while rising, sink by decayStep while
        // holding, then stay put until deactivated. Example: ages 7 to 12 each add -5000, 3 px
        // down in all.
        for (int n = 0; n < this.slotActive.length; n++) {
            if (this.slotActive[n] != 0) {
                if (this.slotDelay[n] > 0) {
                    this.slotDelay[n]--;
                } else {
                    this.slotAge[n]++;
                    if (this.slotAge[n] <= riseFrames) {
                        this.slotSpeed[n] += this.stepGain;
                        this.slotHeight[n] += this.slotSpeed[n];
                    } else if (this.slotAge[n] <= riseFrames + holdFrames) {
                        this.slotHeight[n] += this.decayStep;
                    } else if (this.slotAge[n] >= riseFrames + holdFrames + fadeFrames) {
                        this.slotActive[n] = 0;
                    }
                }
            }
        }

        // Velocity and acceleration share stageY's fixed point; each stage runs
        // stageTable[stage][3] frames, then loads the next row's velocity and acceleration.
        if (this.stageState != 0) {
            this.stageVelocity += this.stageAccel;
            this.stageY += this.stageVelocity;
            this.stageTicks++;
            this.totalTicks++;
            if (this.stageTicks >= this.stageTable[this.stageIndex][3]) {
                this.stageTicks = 0;
                this.stageIndex++;
                // Two stages are played; reaching stage 2 ends the animation and restarts
                // animClock so the idle marker begins in its off phase.
                if (this.stageIndex == 2) {
                    this.stageState = 0;
                    this.animClock = 0;
                } else {
                    this.stageVelocity = this.stageTable[this.stageIndex][4];
                    this.stageAccel = this.stageTable[this.stageIndex][5];
                }
            }

            // Ends the animation after maxTicks frames in total even if the stages have not
            // finished.
            if (this.totalTicks >= maxTicks) {
                this.stageState = 0;
                this.animClock = 0;
            }
        }

    }

    /**
     * Queues a popup that shows value after delay frames in the next ring slot. Example:
     * enqueueEntry(25, 10) stores the label "25", waits 10 frames, then starts 32 px up and rises
     * 10 px over riseFrames.
     */
    public final void enqueueEntry(int value, int delay) {
        this.slotActive[this.nextIndex] = 1;
        this.slotAge[this.nextIndex] = 0;
        this.slotDelay[this.nextIndex] = delay;
        this.slotTypes[this.nextIndex] = value;
        this.slotLabels[this.nextIndex] = String.valueOf(value);
        this.slotSpeed[this.nextIndex] = (int) MathUtil.slopeStart(popupRise, riseFrames);
        this.stepGain = (int) MathUtil.secondDerivative(popupRise, riseFrames);
        this.decayStep = -dropAmount / holdFrames;
        this.slotHeight[this.nextIndex] = popupStartY;
        this.nextIndex = (this.nextIndex + 1) % this.slotCount;
    }

    /**
     * Mode 3 does nothing. Modes 0 and 2 leave lane tracks, animators and stall alone. Mode 1 reads
     * card.hasFlag, so the card must be non-null.
     */
    public final void resetCard(int mode, int col, int row) {
        if (mode != 3) {
            if (mode == 0) {
                this.active = false;
                this.card = null;
                this.cardType = -1;
                this.pendingCard = null;
                this.secondaryType = -1;
            } else if (mode == 1) {
                if (this.card.hasFlag(4)) {
                    LaneTrack.getInstance().removeRow(row);
                }

                if (this.card.hasFlag(16)) {
                    LaneTrack.getInstance().removeSecondRow(row);
                }

                if (this.card.hasFlag(8)) {
                    LaneTrack.getInstance().removeItem(col, row);
                }

                if (this.primaryAnimator != null) {
                    this.primaryAnimator = null;
                }

                if (this.secondaryAnimator != null) {
                    this.secondaryAnimator = null;
                }

                // The stall is removed from the player before the reference is dropped.
                if (this.stall != null) {
                    ShopState.getInstance().removeCustomer(this.stall);
                    this.stall = null;
                }

                this.card = null;
                this.cardType = -1;
            } else if (mode == 2) {
                this.pendingCard = null;
                this.secondaryType = -1;
            }

            // Modes 0, 1 and 2 all clear popups and the icon animation and rebuild grid
            // connections.
            this.resetSlots();
            MapGrid.getInstance().updateConnections();
        }

    }

    /**
     * bit is a shift count. Nothing happens without a stall or when the bit is already set, so
     * repeated calls are no-ops.
     */
    public final void setFlag(int bit, boolean notify) {
        if (this.stall != null && !BitFlags.isSet(this.stall.upgradeMask, 1 << bit)) {
            this.stall.upgradeMask = BitFlags.set(this.stall.upgradeMask, 1 << bit);
            if (notify) {
                // Queues the kind 1 icon, which tick starts before any other queued one.
                this.pendingMask = BitFlags.set(this.pendingMask, 1);
            }

            this.stall.refresh();
            ShopState.getInstance().refreshStats();
        }

    }

    /**
     * Kinds 2 and 3 become pendingCard at anchor index 1 and take the current facing; any other
     * kind with a non-zero typeId becomes card at index 0. Otherwise no anchor is stored, but the
     * slot is still marked active and connections are rebuilt.
     */
    public final void assignCard(ItemTemplate item, int col, int row, int depth, int offset) {
        this.active = true;
        int index;
        if (item.kind != 2 && item.kind != 3) {
            if (item.typeId != 0) {
                this.card = item;
                this.cardType = item.typeId;
                index = 0;
            } else {
                index = -1;
            }
        } else {
            this.pendingCard = item;
            this.secondaryType = item.typeId;
            this.facing = this.appData.networkHandler.facing;
            index = 1;
        }

        if (index != -1) {
            this.slotCols[index] = col;
            this.slotRows[index] = row;
            this.slotDepths[index] = depth;
            this.slotOffsets[index] = offset;
        }

        MapGrid.getInstance().updateConnections();
        // A cooldown of 0 leaves countdown as it was; otherwise the new cooldown replaces any
        // running one.
        if (item.cooldown != 0) {
            this.countdown = item.cooldown;
        }

    }

    /**
     * Writes active, then, only for an active slot, a fixed sequence of fields; the order of
     * writes is the record layout. Values are cast to short and keep their low 16 bits, so
     * anything outside -32768 to 32767 changes; statusBits is the one full int.
     */
    public final void save(OutputStream stream) throws IOException {
        ralrarex.android.util.StreamUtil.writeBoolean(stream, this.active);
        if (this.active) {
            ralrarex.android.util.StreamUtil.writeShort(stream, (short)this.rowIndex);
            ralrarex.android.util.StreamUtil.writeShort(stream, (short)this.colIndex);
            ralrarex.android.util.StreamUtil.writeShort(stream, (short)this.facing);

            int n;
            for (n = 0; n < 2; n++) {
                ralrarex.android.util.StreamUtil.writeShort(stream, (short)this.slotCols[n]);
            }

            for (n = 0; n < 2; n++) {
                ralrarex.android.util.StreamUtil.writeShort(stream, (short)this.slotRows[n]);
            }

            for (n = 0; n < 2; n++) {
                ralrarex.android.util.StreamUtil.writeShort(stream, (short)this.slotDepths[n]);
            }

            for (n = 0; n < 2; n++) {
                ralrarex.android.util.StreamUtil.writeShort(stream, (short)this.slotOffsets[n]);
            }

            ralrarex.android.util.StreamUtil.writeShort(stream, (short)this.countdown);
            ralrarex.android.util.StreamUtil.writeInt(stream, this.statusBits);

            for (n = 0; n < 4; n++) {
                ralrarex.android.util.StreamUtil.writeShort(stream, (short)this.slotTimers[n]);
            }

            ralrarex.android.util.StreamUtil.writeBoolean(stream, this.visible);
            ralrarex.android.util.StreamUtil.writeBoolean(stream, this.mirrored);
            ralrarex.android.util.StreamUtil.writeShort(stream, (short)this.cardType);
            ralrarex.android.util.StreamUtil.writeShort(stream, (short)this.secondaryType);
            ralrarex.android.util.StreamUtil.writeBoolean(stream, this.isHidden);
            ralrarex.android.util.StreamUtil.writeShort(stream, (short)this.delayCount);
            ralrarex.android.util.StreamUtil.writeShort(stream, (short)this.maxWait);
        }

    }

    /**
     * Draws two nested green outlines, 29 and 27 px square inset by 1 and 2 px, when highlighted
     * and setting 12 is 1.
     */
    public final void drawHighlight(Painter painter, int x, int y) {
        if (this.highlighted && this.appData.sysSave.settings[12] == 1) {
            painter.setColor(Painter.rgb(129, 195, 75));
            painter.drawRect(x + 1, y + 1, 29.0F, 29.0F);
            painter.setColor(Painter.rgb(175, 247, 118));
            painter.drawRect(x + 2, y + 2, 27.0F, 27.0F);
        }

    }

    /**
     * Draws the empty-cell image, image 8 for kind 5 and image 47 otherwise, unless a card is
     * still counting down.
     */
    public final void drawEmpty(Painter painter, int x, int y, int kind) {
        if (this.countdown <= 0 || this.card == null) {
            if (kind == 5) {
                painter.drawImage(this.appData.fontPrimary.images[8], x, y);
            } else {
                painter.drawImage(this.appData.fontPrimary.images[47], x, y);
            }
        }

    }

    /**
     * While counting down only the marks and badges appear. Otherwise kinds 4 and 5 draw in every
     * cell, and other kinds only at the anchor cell given by col and row, where the art spans
     * slotDepths[0] cells.
     */
    public final void draw(Painter painter, int x, int y, int col, int row) {
        // Image 20 is the base for a cell with no card, drawn under any marks.
        if (this.card == null) {
            painter.drawImage(this.appData.fontPrimary.images[20], x, y);
        }

        if (this.countdown > 0) {
            this.drawMarks(painter, x, y);
            this.drawBadges(painter, x, y);
        } else {
            if (this.card != null) {
                if (this.card.kind == 4) {
                    this.appData.fontPrimary.sprites[this.card.spriteSet].draw(painter, x, y, this.appData.fontPrimary.images, 0);
                } else if (this.card.kind == 5) {
                    AppData.drawSpriteFrame(painter, x, y, this.appData.fontPrimary.sprites[4], this.appData.fontPrimary.images[48], 0);
                } else if (this.slotCols[0] == col && this.slotRows[0] == row) {
                    if (this.card.kind != 0) {
                        painter.drawImage(this.appData.fontPrimary.images[this.card.spriteIndex], x, y);
                    } else if (!this.isHidden && this.delayCount == 0) {
                        for (int n = 0; n < this.slotDepths[0]; n++) {
                            painter.drawImage(this.appData.fontPrimary.images[83], n * 32 + x, y);
                        }
                    } else {
                        painter.drawImage(this.appData.fontPrimary.images[this.card.spriteIndex], x, y);
                        if (this.stall != null && this.stall.delayTimer > 0) {
                            AppData.drawSpriteFrame(painter, x + this.slotDepths[0] * 16, y + 18, this.appData.fontSecondary.sprites[36], this.appData.fontSecondary.images[67], 1);
                        }
                    }

                    // The upgrade icon sits 18 px in from the card's right edge.
                    if (this.stall != null && this.stall.isReadyToUpgrade()) {
                        painter.drawImage(this.appData.fontSecondary.images[93], this.slotDepths[0] * 32 + x - 18, y + 3);
                    }
                }
            }

            this.drawMarks(painter, x, y);
            this.drawBadges(painter, x, y);
        }

    }

    /**
     * Writes at most one state block, chosen in the order primaryAnimator, secondaryAnimator,
     * stall; nothing is written for a slot without a card.
     */
    public final void saveCard(OutputStream stream) throws IOException {
        if (this.card != null) {
            if (this.primaryAnimator != null) {
                this.primaryAnimator.writeState(stream);
            } else if (this.secondaryAnimator != null) {
                this.secondaryAnimator.writeState(stream);
            } else if (this.stall != null) {
                this.stall.writeTo(stream);
            }
        }

    }

    /**
     * Queues this cell's overlay effects: countdown art, animated frames or a ready marker for the
     * card, a one-frame flash, the pending card, number popups and the icon or idle marker.
     */
    public final void drawAll(Painter painter, int x, int y, int col, int row) {
        if (this.countdown > 0 && this.card != null) {
            // The frame follows countdown measured against 60 frames, counted from frame 36.
            int frame = MathUtil.interpolateInt(this.countdown, 60, 0, 1, 4, true) - 1 + 36;
            this.appData.networkHandler.addEffect(3, this.card.typeId, 15, frame, 0, 0, x, y);
        } else if (this.card != null) {
            ShopState player = ShopState.getInstance();
            if (this.card.kind == 4) {
                // Kind 4 reads primaryAnimator and kind 5 reads secondaryAnimator without a null
                // check, so such cards need their animator set. Frame 0 of each four-frame cycle
                // adds no effect.
                int frame = this.primaryAnimator.displayFrame % 4;
                if (frame != 0) {
                    this.appData.networkHandler.addEffect(3, this.card.typeId, 35, this.card.spriteIndex, this.card.spriteSet, frame, x, y);
                }

                if (this.highlighted && this.appData.sysSave.settings[12] == 1) {
                    this.appData.networkHandler.addEffect(11, this.card.typeId, 35, 0, 0, 0, x, y);
                }
            } else if (this.card.kind == 5) {
                int frame = this.secondaryAnimator.frame % 4;
                if (frame != 0) {
                    this.appData.networkHandler.addEffect(3, this.card.typeId, 35, this.card.spriteIndex, this.card.spriteSet, frame, x, y);
                }

                if (this.highlighted && this.appData.sysSave.settings[12] == 1) {
                    this.appData.networkHandler.addEffect(11, this.card.typeId, 35, 0, 0, 0, x, y);
                }
            } else if (this.slotCols[0] == col && this.slotRows[0] == row && this.card.kind == 0) {
                // The buffer painter is released after use whether or not anything was drawn into
                // it.
                Painter buffer = TownScreen.renderer.obtain(this.appData.bufferImage);
                // While delayCount is between 1 and maxRest - 1, the clip shows only the bottom
                // height pixels of the tiles, placed at the top of the cell.
                if (!this.isHidden && Stall.maxRest > this.delayCount && this.delayCount != 0) {
                    int height = MathUtil.interpolateInt(this.delayCount, Stall.maxRest, 0, 0, 32, true);
                    buffer.setClip(x, y, 32 * this.slotDepths[0], height);

                    for (int n = 0; n < this.slotDepths[0]; n++) {
                        buffer.drawImage(this.appData.fontPrimary.images[83], n * 32 + x, y - 32 + height);
                    }

                    buffer.clearClip();
                }

                TownScreen.renderer.release(buffer);
                if (this.stall != null) {
                    // The ready marker appears once the stall's ticks reach the card's threshold
                    // for the stall's level, placed at the card's centre minus 27 px.
                    int threshold = this.card.getTicksForLevel(this.stall.level);
                    if (this.stall.ticks >= threshold) {
                        int centerX = this.slotDepths[0] * 16;
                        // frenzyCounter.value is fixed point. With tickPhase 2 and above, the marker
                        // does not bob.
                        int hoverY = -player.frenzyCounter.value / 10000;
                        int offsetY;
                        if (player.tickPhase >= 2) {
                            offsetY = 0;
                        } else {
                            offsetY = hoverY;
                        }

                        this.appData.networkHandler.addEffect(6, -1, 310, 44, 0, 0, centerX + x - 27, offsetY + (y - 10));
                    }
                }
            }
        }

        // The green outline lasts a single draw: the flag is cleared as soon as it is used.
        if (this.flashPending) {
            this.flashPending = false;
            painter.setColor(Painter.rgb(0, 255, 0));
            painter.drawRect(x, y, this.slotDepths[0] * 32 - 1, 31.0F);
        }

        // The pending card draws only at its own anchor, slotCols[1] and slotRows[1].
        if (this.pendingCard != null && this.slotCols[1] == col && this.slotRows[1] == row) {
            if (this.pendingCard.kind == 2) {
                // Kind 2 lifts typeId 1 by 12 px and typeId 2 by 9 px.
                int offset = 0;
                if (this.pendingCard.typeId == 1) {
                    offset = -12;
                } else if (this.pendingCard.typeId == 2) {
                    offset = -9;
                }

                this.appData.networkHandler.addEffect(3, this.pendingCard.typeId, 45, this.pendingCard.spriteIndex, this.pendingCard.spriteSet, this.facing, x, y + offset);
            } else if (this.pendingCard.kind == 3) {
                // Kind 3 queues three layers with frames facing * 2, facing * 2 + 1 and facing +
                // 4; the last two shift 9 px right when facing is 0.
                this.appData.networkHandler.addEffect(3, this.pendingCard.typeId, 45, this.pendingCard.spriteIndex, this.pendingCard.spriteSet, this.facing * 2, x, y - 10);
                this.appData.networkHandler.addEffect(3, this.pendingCard.typeId, 50, this.pendingCard.spriteIndex, this.pendingCard.spriteSet, this.facing * 2 + 1, (1 - this.facing) * 9 + x, y - 10);
                this.appData.networkHandler.addEffect(3, this.pendingCard.typeId, 305, this.pendingCard.spriteIndex, this.pendingCard.spriteSet, this.facing + 4, (1 - this.facing) * 9 + x, y - 10);
            }
        }

        // Popups are drawn only while gameSpeed is non-zero and only once their delay has run out.
        if (AppData.gameSpeed != 0) {
            for (int n = 0; n < this.slotActive.length; ++n) {
                if (this.slotActive[n] != 0 && this.slotDelay[n] <= 0) {
                    int length = this.slotLabels[n].length();
                    // Centres (length + 3) glyphs of 8 px on the cell; example: the label "25"
                    // gives left = cellWidth / 2 + x - 20.
                    int left = MapCamera.cellWidth / 2 + x - (length + 3) * 8 / 2;
                    // A larger value draws higher; 320000 starts 32 px above y + cellHeight.
                    int top = MapCamera.cellHeight + y - this.slotHeight[n] / 10000;
                    int cursor = left;
                    // Setting 14 picks the style: 1 uses effect 111 as a prefix and appends "00";
                    // otherwise glyph 17 leads, "0" is appended when not localized, and glyph 16
                    // closes.
                    if (this.appData.sysSave.settings[14] == 1) {
                        this.appData.networkHandler.addEffect(6, 0, 320, 111, 0, 0, cursor, top);
                    } else {
                        this.appData.networkHandler.addEffect(7, 0, 320, 5, 6, 17, cursor - 1, top);
                    }

                    cursor += 8;
                    String label = this.slotLabels[n];
                    if (this.appData.sysSave.settings[14] == 1) {
                        label = label + "00";
                    } else if (!ralrarex.android.util.Localizer.isLocalized()) {
                        label = label + "0";
                    }

                    for (int c = 0; c < label.length(); ++c) {
                        // Characters map to glyphs by ch - 48, so '0' to '9' become 0 to 9; spaces
                        // draw nothing but still advance 8 px.
                        char ch = label.charAt(c);
                        if (ch != 32) {
                            this.appData.networkHandler.addEffect(7, 0, 320, 5, 6, ch - 48, cursor, top);
                        }

                        cursor += 8;
                    }

                    if (this.appData.sysSave.settings[14] != 1) {
                        this.appData.networkHandler.addEffect(7, 0, 320, 5, 6, 16, cursor, top);
                    }
                }
            }
        }

        if (this.stageState == 0) {
            // With no icon animating, an idle card of kind 0, 6, 7 or 8 at this slot's own anchor
            // shows the blinking marker 15 px above the cell, or otherwise a wait marker for kind
            // 0 when maxWait is under 60.
            if (this.slotCols[0] == this.colIndex && this.slotRows[0] == this.rowIndex && this.card != null && (this.card.kind == 0 || this.card.kind == 6 || this.card.kind == 8 || this.card.kind == 7) && this.countdown <= 0) {
                byte blink;
                if (this.animClock % (blinkPeriod * 2) < blinkPeriod) {
                    blink = 0;
                } else {
                    blink = 1;
                }

                if (blink == 1 && !this.mirrored) {
                    this.appData.networkHandler.addEffect(5, 0, 310, 43, 0, 0, x - this.appData.fontPrimary.images[43].getWidth() / 2 + this.slotDepths[0] * 16, y - markerOffset / 10000);
                } else if (!this.isHidden && this.delayCount == 0 && this.maxWait < 60 && this.card.kind == 0) {
                    int frame;
                    if (this.maxWait < 30) {
                        frame = 0;
                    } else {
                        frame = 1;
                    }

                    this.appData.networkHandler.addEffect(7, 0, 310, 45, 22, frame, this.slotDepths[0] * 16 + x, y - markerOffset / 10000 + 22);
                }
            }
        } else {
            // While animating, the chosen icon is centred on the card and drawn stageY / 10000 px
            // above y.
            this.appData.networkHandler.addEffect(5, 0, 310, this.iconIndex, 0, 0, x - this.appData.fontPrimary.images[this.iconIndex].getWidth() / 2 + this.slotDepths[0] * 16, y - this.stageY / 10000);
        }

        // glowEffect.offset[1] is fixed point like the popups; the glow sits 20 px left of the
        // card's centre.
        if (this.glowEffect.active) {
            int left = this.slotDepths[0] * 16 + x - 20;
            this.appData.networkHandler.addEffect(6, 0, 310, 110, 0, 0, left, y - 6 - this.glowEffect.offset[1] / 10000);
        }

    }
}
