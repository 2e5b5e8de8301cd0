/*
 * Moves the town map's cursor (targetPos) and view origin (cameraPos), converts points to screen
 * space, and acts on what the cursor selects. Both vectors are static, so the conversion helpers
 * can read them, but only the constructor allocates them. Each frame update() moves them according
 * to state, and clampTarget or clampCameraToView then bounds them by the rectangle that
 * layoutBounds takes from ShopState. handleInput reads the same state to pick a unit or grid stall
 * under the cursor and post a Message, and draw paints the cursor and the focus marker.
 * cooldownTimer links the three: cursor motion refills it, and while it runs the cursor is drawn
 * and hovering can take focus.
 */
package app.map;

import battle.ItemTemplate;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.ui.Painter;
import ralrarex.android.ui.Screen;
import app.boot.FrameLoop;
import app.boot.Message;
import app.boot.TownScreen;
import app.hotel.AppData;
import battle.BattleSlot;
import battle.ShopState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class MapCamera {
	/**
	 * Cell pitch of the 10000-unit normalized view; the constructor sets 9375 / 30 = 312.5 for x
	 * and 8000 / 20 = 400 for y.
	 */
	public static float stepX;
	public static float stepY;
	public static Vec3 targetPos;
	/**
	 * Frames left before the cursor stops drawing and hovering stops taking focus; update refills
	 * it to cooldownFrames when the cursor moves and counts it down otherwise.
	 */
	public static int cooldownTimer;
	private static MapCamera instance;
	private static int initMinX;
	private static int initMaxX;
	private static float viewWidthF;
	private static float viewHeightF;
	private static float viewMaxY;
	/**
	 * Unit followed in state 2 and approached in state 4; handleInput sets it while hovering
	 * during the cooldown and clears it on release of a checked key, on expiry or on death.
	 */
	public static Human focusUnit;
	public static Vec3 cameraPos;
	public static Vec3 prevCameraPos;
	/**
	 * Map-space rectangle from layoutBounds; every camera and target limit in clampTarget,
	 * clampCameraToView and updateDragInertia is an offset from these four.
	 */
	public static int viewLeft;
	public static int viewRight;
	public static int viewTop;
	public static int viewBottom;
	public static float viewMinX;
	public static float viewMaxX;
	public static float viewMinY;
	/**
	 * manualPan widens the camera limits in clampTarget; inertiaActive makes clampTarget pull the
	 * camera back by inertiaX/inertiaY, and clearing both happens there once the camera is inside.
	 */
	public static boolean manualPan = false;
	public static boolean inertiaActive = false;
	private static boolean clampedFlag = false;
	/**
	 * Fling speed that clampTarget applies while flinging, scaled by 100 / TownScreen.zoom and
	 * multiplied by 0.6 on each call.
	 */
	public static float velocityX = 10.0f;
	public static float velocityY = 10.0f;
	public static boolean flinging = false;
	private static float inertiaX = 10.0f;
	private static float inertiaY = 10.0f;
	private static float scrollSpeed = 16.0f;
	private static int hudHeight = 38;
	private static int worldWidth = 1024;
	private static int worldHeight = 1200;
	/**
	 * Computed once when the class loads, from 1024 x 1200: -512, 512, 600 and -600. The later
	 * writes to worldWidth and worldHeight in update do not change them.
	 */
	private static int boundLeft = -worldWidth / 2;
	private static int boundRight = boundLeft + worldWidth;
	private static int boundTop = worldHeight / 2;
	private static int boundBottom = boundTop - worldHeight;
	public static int lockMode = 0;
	private static int panMargin = 20;
	public static int gridStep = 16;
	public static int cellWidth = 32;
	public static int cellHeight = 32;
	public static int offsetX = 0;
	public static int offsetY = 0;
	// Horizontal inset of the grid span in drawGrid; 0 lets exactly 30 columns of cellWidth fit.
	public static int tileInset = 0;
	// Lift of the lane vehicle images above their row's floor line.
	public static int iconOffset = 16;
	// Drop of the overlay image 51 below the top of a lane tile.
	public static int textOffset = 32;
	/**
	 * Both come to 960, so the four offsets below are -480, 480, 480 and -480.
	 */
	private static int viewWidth = worldWidth - 64;
	private static int viewHeight = worldHeight - 240;
	public static final int viewLeftOffset = -viewWidth / 2;
	public static final int viewRightOffset = viewLeftOffset + viewWidth;
	public static final int viewTopOffset = viewHeight / 2;
	public static final int viewBottomOffset = viewTopOffset - viewHeight;
	private static int edgeMarginX = 50;
	private static int edgeMarginY = 30;
	public static int cooldownFrames = 60;
	private static int selectorSize = 6;
	private static int selectorState = 0;
	/**
	 * Shared scratch buffers. toScreenPos, toScreen and worldToScreen return these same arrays, so
	 * a caller must read or copy a result before the same method runs again.
	 */
	private static int[] screenPosTmp = new int[2];
	private static Vec3 tmpVec = new Vec3();
	private static int[] tmpPointA = new int[2];
	private static int[] tmpPointB = new int[2];
	private static float dragRefX = 0.0f;
	private static float dragRefY = 0.0f;

	public boolean dirty;
	private int initMinY;
	private int initMaxY;
	/**
	 * Counts consecutive frames in state 5 in which the cursor moved, and drops to 0 on a frame
	 * without motion; it picks the scroll speed tier.
	 */
	private int stillFrames;
	private int moveFrames;
	public boolean suppressHint = false;
	// target margins from the map bounds: top, bottom, left, right
	private final int[] edgeInsets = {-22, 40, 0, -6};
	/**
	 * Grid cell under targetPos, refreshed by every moving branch of update; handleInput accepts
	 * it only as column 0..29 and row 0..19.
	 */
	public int[] cellCoord = new int[2];
	private Vec3 cursorTmpA = new Vec3();
	/**
	 * Length in frames of the eased move that moveTo starts and state 3 plays.
	 */
	private int moveDuration = 12;
	private Vec3 minBounds = new Vec3();
	private Vec3 maxBounds = new Vec3();
	private Vec3 focusAnchor = new Vec3();
	private int[] screenTmp = new int[2];
	private Vec3 moveDelta = new Vec3();
	/**
	 * Per-frame cursor step and its per-frame change; moveTo seeds both for state 3, state 4
	 * writes only stepVec, and state 5 zeroes both before rebuilding stepVec.
	 */
	private Vec3 stepVec;
	private Vec3 stepAccel;
	private Vec3 tempVec;
	/**
	 * Copy of targetPos from the start of the frame; comparing the two tells update whether the
	 * cursor moved, which refills cooldownTimer.
	 */
	private Vec3 prevTargetPos;
	private AppData appData;
	private Screen screen;
	private ShopState shopState;
	/**
	 * Mode read by update, handleInput and draw: 0 and 1 freeze the camera, 2 follows focusUnit, 3
	 * plays a moveTo, 4 steps onto focusUnit, 5 is free cursor control.
	 */
	public int state;

	/**
	 * Private so that instance() holds the only object. With the 1024 x 1200 defaults the
	 * normalized view spans x -4687.5..4687.5 and y -4000..4000.
	 */
	private MapCamera() {
		cameraPos = new Vec3();
		prevCameraPos = new Vec3();
		this.stepVec = new Vec3();
		this.stepAccel = new Vec3();
		this.tempVec = new Vec3();
		targetPos = new Vec3();
		this.prevTargetPos = new Vec3();
		this.appData = AppData.getInstance();
		this.screen = Screen.getInstance();
		this.shopState = ShopState.getInstance();
		viewWidthF = viewWidth * 10000.0f / worldWidth;
		viewHeightF = viewHeight * 10000.0f / worldHeight;
		viewMinX = -viewWidthF / 2.0f;
		viewMaxX = viewMinX + viewWidthF;
		viewMaxY = viewHeightF / 2.0f;
		viewMinY = viewMaxY - viewHeightF;
		stepX = (viewMaxX - viewMinX) / 30.0f;
		stepY = (viewMaxY - viewMinY) / 20.0f;
		// Camera and cursor start centred in x and 400 above boundBottom, so at y = -200.
		cameraPos.set(0.0f, boundBottom + 400, 0.0f);
		targetPos.set(0.0f, boundBottom + 400, 0.0f);
		cooldownTimer = cooldownFrames;
		layoutBounds();
		this.state = 5;
	}

	/**
	 * Created lazily on first call. Any static method that touches cameraPos or targetPos needs
	 * this to have run, since only the constructor allocates those vectors.
	 */
	public static MapCamera instance() {
		if (instance == null) {
			instance = new MapCamera();
		}
		return instance;
	}

	/**
	 * Maps x from -5000..5000 onto boundLeft..boundRight and y from 5000..-5000 onto
	 * boundTop..boundBottom, so y flips. z from 0..96 maps to 0..16 and is added to y. dst.z is
	 * left unchanged.
	 */
	public static void toMapCoords(Vec3 src, Vec3 dst) {
		float localX = MathUtil.interpolateFloat(src.x, -5000, 5000, boundLeft, boundRight, false);
		float localY = MathUtil.interpolateFloat(src.y, 5000, -5000, boundTop, boundBottom, false);
		float localZ = MathUtil.interpolateFloat(src.z, 0, 96, 0.0f, 16.0f, false);
		dst.x = localX;
		dst.y = (localZ + localY);
	}

	/**
	 * Reads the six floats in the order writeState writes them: camera x, y, z, then target x, y,
	 * z, each as raw int bits.
	 */
	public static void readState(InputStream in) {
		cameraPos.x = Float.intBitsToFloat(StreamUtil.readInt(in));
		cameraPos.y = Float.intBitsToFloat(StreamUtil.readInt(in));
		cameraPos.z = Float.intBitsToFloat(StreamUtil.readInt(in));
		targetPos.x = Float.intBitsToFloat(StreamUtil.readInt(in));
		targetPos.y = Float.intBitsToFloat(StreamUtil.readInt(in));
		targetPos.z = Float.intBitsToFloat(StreamUtil.readInt(in));
	}

	/**
	 * Writes raw float bits, so the values round-trip exactly through readState.
	 */
	public static void writeState(OutputStream out) throws IOException {
		StreamUtil.writeInt(out, Float.floatToIntBits(cameraPos.x));
		StreamUtil.writeInt(out, Float.floatToIntBits(cameraPos.y));
		StreamUtil.writeInt(out, Float.floatToIntBits(cameraPos.z));
		StreamUtil.writeInt(out, Float.floatToIntBits(targetPos.x));
		StreamUtil.writeInt(out, Float.floatToIntBits(targetPos.y));
		StreamUtil.writeInt(out, Float.floatToIntBits(targetPos.z));
	}

	/**
	 * Box culling against the scaled screen. For x = -10 and halfW = 8 the left side is at -18 and
	 * the right side at -2, so the box is off screen.
	 */
	public static boolean isOnScreen(int x, int y, int halfW, int halfH) {
		if (x - halfW < 0) {
			if (x + halfW < 0) { return false; }
		} else if (x - halfW > TownScreen.scaledWidth()) {
			return false;
		}
		if (y - halfH < 0) {
			if (y + halfH < 0) { return false; }
		} else if (y - halfH > TownScreen.scaledHeight()+30) {
			return false;
		}
		return true;
	}

	/**
	 * Returns tmpPointA, truncated map coordinates without the camera offset; it is overwritten by
	 * the next call.
	 */
	public static int[] toScreen(Vec3 src) {
		toMapCoords(src, tmpVec);
		int[] aA = tmpPointA;
		aA[0] = (int)tmpVec.x;
		aA[1] = (int)tmpVec.y;
		return aA;
	}

	/**
	 * Writes into the caller's array, so the result survives later calls, unlike toScreen and
	 * worldToScreen.
	 */
	public static int[] toScreenInto(Vec3 src, int[] pos) {
		toMapCoords(src, tmpVec);
		worldToView(tmpVec, tmpVec);
		pos[0] = (int)tmpVec.x;
		pos[1] = (int)tmpVec.y;
		return pos;
	}

	/**
	 * Same arithmetic as worldToView, applied to an int pair, with the result in the shared
	 * screenPosTmp.
	 */
	public static int[] toScreenPos(int[] pos) {
		int[] ay = screenPosTmp;
		int screenWidth = 240;
		int screenHeight = 240;
		ay[0] = pos[0] + screenWidth/2 - (int)cameraPos.x;
		ay[1] = pos[1] + screenHeight/2 - (int)cameraPos.y;
		ay[1] = 240 - ay[1];
		return ay;
	}

	/**
	 * Centres the camera on a fixed 240 x 240 frame and flips y. With src (100, 50) and camera
	 * (40, 20): x = 100 + 120 - 40 = 180, y = 240 - (50 + 120 - 20) = 90.
	 */
	private static void worldToView(Vec3 src, Vec3 dst) {
		int screenHeight = 240;
		int screenWidth = 240;
		int viewX = (int)src.x + screenWidth/2 - (int)cameraPos.x;
		int viewY = screenHeight - ((int)src.y + screenHeight/2 - (int)cameraPos.y);
		dst.x = viewX;
		dst.y = viewY;
	}

	public static int[] worldToScreen(Vec3 src) {
		worldToView(src, tmpVec);
		int[] aB = tmpPointB;
		aB[0] = (int)tmpVec.x;
		aB[1] = (int)tmpVec.y;
		return aB;
	}

	/**
	 * Puts the previous position at about 2.1e9, far outside any map bound, so it cannot equal a
	 * real camera position.
	 */
	public static void clearPrevPos() {
		prevCameraPos.x = 2147483647.0f;
		prevCameraPos.y = 2147483647.0f;
	}

	// Sets the pull-back speed for a camera that was dragged past the area bounds.
	public static void updateDragInertia() {
		// Limits are the same as in clampCameraToView. Each overshoot becomes one sixth of its
		// size, so being 60 past the left limit gives inertiaX 10. The right check runs after the
		// left one and wins if both apply.
		int left = viewLeft - 32 + 120;
		int top = viewTop + 80 - 120;
		if (cameraPos.x < (float)left) {
			inertiaX = (float)left - cameraPos.x;
			inertiaX /= 6.0f;
		}
		if (cameraPos.y > (float)top) {
			inertiaY = cameraPos.y - (float)top;
			inertiaY /= 6.0f;
		}

		if (cameraPos.x + (float)TownScreen.scaledWidth() > (float)(viewRight + 152)) {
			inertiaX = cameraPos.x + (float)TownScreen.scaledWidth() - (float)(viewRight + 152);
			inertiaX /= 6.0f;
		}
		if (cameraPos.y - (float)TownScreen.scaledHeight() < (float)(viewBottom - 150)) {
			inertiaY = (float)(viewBottom - 150) - (cameraPos.y - (float)TownScreen.scaledHeight());
			inertiaY /= 6.0f;
		}
	}

	/**
	 * Treats cameraPos as the top-left corner: x ≥ viewLeft + 88, y ≤ viewTop - 40, right edge ≤
	 * viewRight + 152, bottom edge ≥ viewBottom - 150. Values are truncated to int. The right and
	 * bottom bounds are applied last, so they win when the area is smaller than the screen.
	 */
	public static void clampCameraToView() {
		int left = viewLeft - 32 + 120;
		int top = viewTop + 80 - 120;
		cameraPos.x = AppData.maxInt((int)cameraPos.x, left);
		cameraPos.y = AppData.minInt((int)cameraPos.y, top);
		cameraPos.x = AppData.minInt((int)cameraPos.x + TownScreen.scaledWidth(), viewRight+152);
		cameraPos.x -= (float)TownScreen.scaledWidth();
		cameraPos.y = AppData.maxInt((int)cameraPos.y - TownScreen.scaledHeight(), viewBottom-150);
		cameraPos.y += (float)TownScreen.scaledHeight();
		clampedFlag = true;
	}

	/**
	 * Sets focus and switches to follow mode; idx must be a valid index into UnitManager.units.
	 */
	public final void focusOn(int idx) {
		Human[] units = UnitManager.getInstance().units;
		int i = idx;
		this.state = 2;
		focusUnit = units[i];
	}

	/**
	 * Draws only in scene 6, and only when the network handler is idle or TownScreen.state is
	 * nonzero. The cursor image depends on state and shows only while cooldownTimer is positive.
	 */
	public final void draw(Painter painter) {
		int sceneId = FrameLoop.getInstance().currentScene().getId();
		if (sceneId == 6) {
			if (this.appData.networkHandler.isBusy() == false || TownScreen.state != 0) {
				int[] screenOut = worldToScreen(targetPos);
				int screenX = screenOut[0];
				int screenY = screenOut[1];
				// In state 3 with a focus, nothing is drawn, not even the focus marker below.
				if (this.state == 3 && focusUnit != null) return;
				if (cooldownTimer > 0) {
					if (this.state == 0 || this.state == 3 || this.state == 5) {
						painter.drawImage(this.appData.fontPrimary.images[2], screenX, screenY);
						if (selectorState == 1) {
							painter.setColor(Painter.rgb(255, 255, 0));
							painter.fillRect(screenX - selectorSize / 2, screenY - selectorSize / 2, selectorSize, selectorSize);
						}
					} else if (this.state == 1 || this.state == 4) {
						painter.drawImage(this.appData.fontSecondary.images[38], screenX, screenY);
					}
				}
				if (focusUnit != null) {
					int[] anchorBuf = screenTmp;
					int[] screenCoords = toScreenInto(focusUnit.pos, anchorBuf);
					int selectorX = screenCoords[0];
					int selectorY = screenCoords[1];
					// The marker over the focused unit is skipped in state 5 or when suppressHint
					// is set; otherwise it is drawn even after the cooldown ends.
					if (instance().suppressHint || this.state == 5) return;
					painter.drawImage(this.appData.fontSecondary.images[26], selectorX - 4, selectorY - 40);
				}
			}
		}
	}

	public final void update() {
		if (this.state == 0 || this.state == 1) {
			return;
		}
		if (this.state == 2) {
			prevCameraPos.copyFrom(cameraPos);
			prevTargetPos.copyFrom(targetPos);
			if (focusUnit != null) {
				cameraPos.copyFrom(focusUnit.center);
				// Places the camera corner so the unit's centre sits at x = 120 and 90 below the
				// top of the scaled screen, before clampTarget bounds it.
				cameraPos.x += (float)(120 - TownScreen.scaledWidth() / 2);
				cameraPos.y += (float)(TownScreen.scaledHeight() / 2 - (120 - 30));
				clampTarget();
				MapGrid.getInstance();
				this.cellCoord = MapGrid.screenToGrid(targetPos.x, targetPos.y, this.cellCoord);
				Screen screenLocal = Screen.getInstance();
				// In follow mode the target does not move, so the cooldown is refilled by holding
				// one of the four checked keys.
				if (screenLocal.isKeyHeld(131072) || screenLocal.isKeyHeld(524288) || screenLocal.isKeyHeld(65536) || screenLocal.isKeyHeld(262144)) {
					cooldownTimer = cooldownFrames;
				}
				if (cooldownTimer > 0) {
					cooldownTimer--;
				}
			}
			return;
		}
		if (this.state == 3) {
			prevCameraPos.copyFrom(cameraPos);
			prevTargetPos.copyFrom(targetPos);
			// stepAccel is added before the step is applied, so even the first frame includes it.
			// After moveDuration frames (12), control returns to free cursor state 5.
			stepVec.add(stepAccel);
			targetPos.add(stepVec);
			// Integer division of the width difference; only the camera is clamped here, so the
			// target may leave the target limits during a move.
			cameraPos.x = targetPos.x + (TownScreen.input.getWidth() - TownScreen.scaledWidth()) / 2;
			cameraPos.y = targetPos.y;
			clampCameraToView();
			MapGrid.getInstance();
			this.cellCoord = MapGrid.screenToGrid(targetPos.x, targetPos.y, this.cellCoord);
			if (targetPos.x != prevTargetPos.x || targetPos.y != prevTargetPos.y) {
				cooldownTimer = cooldownFrames;
			}
			if (cooldownTimer > 0) {
				cooldownTimer--;
			}
			this.moveFrames += 1;
			if (this.moveFrames >= this.moveDuration) {
				this.moveFrames = 0;
				this.state = 5;
			}
			return;
		}
		if (this.state == 4) {
			prevCameraPos.copyFrom(cameraPos);
			prevTargetPos.copyFrom(targetPos);
			// Steps the cursor toward the unit's centre: MathUtil splits 12 between the axes from
			// diffX and diffY, and the signs then point at the unit.
			float diffX = Math.abs(focusUnit.center.x - targetPos.x);
			float diffY = Math.abs(focusUnit.center.y - targetPos.y);
			stepVec.x = MathUtil.weightedShare(diffX, diffY, 12.0f);
			stepVec.y = MathUtil.weightedShareInverse(diffX, diffY, 12.0f);
			if (focusUnit.center.x < targetPos.x) stepVec.x = -stepVec.x;
			if (focusUnit.center.y < targetPos.y) stepVec.y = -stepVec.y;
			targetPos.add(stepVec);
			// A product ≤ 0 means that axis crossed or reached the unit's centre this frame, so it
			// snaps there; once both axes match, the mode becomes follow.
			float prevOffset = prevTargetPos.x - focusUnit.center.x;
			float newOffset = targetPos.x - focusUnit.center.x;
			if ((prevOffset * newOffset) <= 0.0f) {
				targetPos.x = focusUnit.center.x;
			}

			prevOffset = prevTargetPos.y - focusUnit.center.y;
			newOffset = targetPos.y - focusUnit.center.y;
			if ((prevOffset * newOffset) <= 0.0f) {
				targetPos.y = focusUnit.center.y;
			}
			cameraPos.copyFrom(targetPos);
			clampTarget();
			MapGrid.getInstance();
			this.cellCoord = MapGrid.screenToGrid(targetPos.x, targetPos.y, this.cellCoord);
			if (targetPos.x != prevTargetPos.x || targetPos.y != prevTargetPos.y) {
				cooldownTimer = cooldownFrames;
			}
			if (cooldownTimer > 0) {
				cooldownTimer--;
			}
			if (targetPos.x == focusUnit.center.x && targetPos.y == focusUnit.center.y) {
				this.state = 0;
				if (focusUnit != null) {
					this.state = 2;
				}
			}
			return;
		}

		if (this.state == 5) {
			// Only these statics change; the bounds derived from them at class load keep their
			// first values.
			worldWidth = TownScreen.scaledWidth();
			worldHeight = TownScreen.scaledHeight();
			Screen screenLocal = Screen.getInstance();
			int speed;
			int speedDiag;

			prevCameraPos.copyFrom(cameraPos);
			prevTargetPos.copyFrom(targetPos);
			stepAccel.set(0.0f, 0.0f, 0.0f);
			stepVec.set(0.0f, 0.0f, 0.0f);

			// scrolling speeds up the longer the cursor keeps moving
			if (stillFrames <= 3) {
				speed = 3;
				speedDiag = 3;
			} else if (stillFrames <= 20) {
				speed = 6;
				speedDiag = 5;
			} else {
				speed = 12;
				speedDiag = 9;
			}
			int sign = 1;
			boolean atTop = screenLocal.isKeyHeld(131072);
			boolean atBottom = screenLocal.isKeyHeld(524288);
			boolean atRight = screenLocal.isKeyHeld(262144);
			boolean atLeft = screenLocal.isKeyHeld(65536);
			boolean nearEdge = false;
			if (!atTop && !atBottom && !atRight && !atLeft) {
				if (TownScreen.state == 1 || TownScreen.state == 2 || TownScreen.state == 3 || TownScreen.state == 4 || TownScreen.state == 5) {
					if (TownScreen.input.hasFlag(17) && !TownScreen.state5Phase && TownScreen.touchEnabled) {
						// touching near a screen edge scrolls the camera
						int posX = TownScreen.input.x;
						int posY = TownScreen.input.y;
						int viewW = TownScreen.touchAreaWidth;
						int viewH = TownScreen.touchAreaHeight - 22;
						if (posY < 46) atTop = true;
						if (posX > viewW + 0 - 24) atRight = true;
						if (posY > viewH + 22 - 24) atBottom = true;
						if (posX < 24) atLeft = true;
						if (atTop || atRight || atBottom || atLeft) nearEdge = true;
					}
				}
			}
			int moveX = 0;
			int moveY = 0;
			// Corner combinations are tested first and use speedDiag on both axes; dividing by
			// sign = 1 leaves it unchanged.
			if (atRight && atTop) {
				moveX = speedDiag / sign;
				moveY = speedDiag / sign;
			} else if (atRight && atBottom) {
				moveX = speedDiag / sign;
				moveY = -speedDiag / sign;
			} else if (atLeft && atTop) {
				moveX = -speedDiag / sign;
				moveY = speedDiag / sign;
			} else if (atLeft && atBottom) {
				moveX = -speedDiag / sign;
				moveY = -speedDiag / sign;
			} else if (atTop) {
				moveX = 0;
				moveY = speed;
			} else if (atBottom) {
				moveX = 0;
				moveY = -speed;
			} else if (atRight) {
				moveX = speed;
				moveY = 0;
			} else if (atLeft) {
				moveX = -speed;
				moveY = 0;
			}
			stepVec.set(moveX, moveY, 0.0f);
			targetPos.add(stepVec);
			// Key scrolling recentres the camera on the clamped target and bounds it with the
			// clampCameraToView limits. Edge-touch scrolling shifts the camera by the same step
			// instead.
			if (atTop || atBottom || atLeft || atRight) {
				if (!nearEdge) {
					clampTarget();
					int left = viewLeft - 32 + 120;
					int top = viewTop + 80 - 120;
					cameraPos.x = targetPos.x + TownScreen.input.getWidth() / 2 - TownScreen.scaledWidth() / 2;
					// Puts the target 120 - 14 = 106 above the vertical middle of the scaled
					// screen.
					cameraPos.y = targetPos.y - 120.0f + TownScreen.scaledHeight() / 2 + 14.0f;
					cameraPos.x = AppData.maxInt((int)cameraPos.x, left);
					cameraPos.y = AppData.minInt((int)cameraPos.y, top);
					cameraPos.x = AppData.minInt((int)cameraPos.x + TownScreen.scaledWidth(), viewRight+152);
					cameraPos.x -= (float)TownScreen.scaledWidth();
					cameraPos.y = AppData.maxInt((int)cameraPos.y - TownScreen.scaledHeight(), viewBottom-150);
					cameraPos.y += (float)TownScreen.scaledHeight();
				} else {
					cameraPos.x += (float)moveX;
					cameraPos.y += (float)moveY;
				}
			}

			// Any nonzero step counts as motion, so holding a direction ramps up the speed tier.
			if (moveX == 0 && moveY == 0) {
				stillFrames = 0;
			} else {
				stillFrames++;
			}
			clampTarget();
			MapGrid.getInstance();
			this.cellCoord = MapGrid.screenToGrid(targetPos.x, targetPos.y, this.cellCoord);
			if (targetPos.x != prevTargetPos.x || targetPos.y != prevTargetPos.y) {
				cooldownTimer = cooldownFrames;
			}
			if (cooldownTimer > 0) {
				cooldownTimer--;
			}
			return;
		}
	}

	/**
	 * Does nothing while the network handler is busy or in states 0 and 1.
	 */
	public final void handleInput() {
		if (this.appData.networkHandler.isBusy() == true || this.state == 0 || this.state == 1) {
			return;
		}
		if (this.state == 2) {
			if (this.screen.isKeyHeld(131072) || this.screen.isKeyHeld(524288) || this.screen.isKeyHeld(65536) || this.screen.isKeyHeld(262144)) {
				this.state = 5;
				focusUnit = null;
			}
			// Classes 1 and 0 post 53 and 54 with the class typeId; class 2 first sets
			// Message.event from the unit's player slot and then posts 69. The return skips the
			// dead-unit check this frame.
			if (this.screen.isKeyPressed(1048576) && focusUnit != null) {
				int type = focusUnit.charClass.classId;
				if (type == 1) {
					Message message = new Message(53, focusUnit.charClass.typeId);
					this.appData.networkHandler.post(message);
					Message.targetHumanId = focusUnit.humanId;
				} else if (type == 0) {
					Message message = new Message(54, focusUnit.charClass.typeId);
					this.appData.networkHandler.post(message);
					Message.targetHumanId = focusUnit.humanId;
				} else if (type == 2) {
					Message.event = this.appData.events[focusUnit.playerIndex];
					Message message = new Message(69);
					Message.targetHumanId = focusUnit.humanId;
					this.appData.networkHandler.post(message);
				}
				return;
			}
			// A dead unit releases focus but stays in state 2.
			if (focusUnit != null && focusUnit.alive == 0) {
				focusUnit = null;
			}
			return;
		}
		if (this.state == 5) {
			// A tap counts as the action key here, but not in state 2.
			boolean actionPressed = this.screen.isKeyPressed(1048576) || TownScreen.tapped;
			boolean cooldownActive = cooldownTimer > 0;
			// Focus survives only while the cooldown runs and no checked key was released this
			// frame.
			if (!cooldownActive || focusUnit == null || this.screen.isKeyReleased(131072) || this.screen.isKeyReleased(524288) || this.screen.isKeyReleased(65536) || this.screen.isKeyReleased(262144)) {
				focusUnit = null;
			}
			UnitManager unitManager = UnitManager.getInstance();
			boolean selectorOverlaps = false;
			int overlapIndex = -1;
			// Scans all 300 slots and takes the first living unit whose point (center.x - 7,
			// center.y + 23) falls in the 6 x 6 selector box, so the lowest index wins ties.
			for (int i = 0; i < 300; i++) {
				if (unitManager.units[i].alive == 0) continue;
				selectorOverlaps = MathUtil.overlaps(targetPos.x - selectorSize / 2, targetPos.y + selectorSize / 2, selectorSize, selectorSize, unitManager.units[i].center.x - 7.0f, unitManager.units[i].center.y + 23.0f);
				if (selectorOverlaps) {
					overlapIndex = i;
					break;
				}
			}
			if (selectorOverlaps) {
				Human unit = unitManager.units[overlapIndex];
				// Hovering takes focus only during the cooldown, which lets a later action hit the
				// unit after the cursor drifts off it.
				if (cooldownActive) {
					unit.showExclaim = true;
					focusUnit = unit;
				}
				// Same messages as in state 2, except class 0 posts 55 here.
				if (actionPressed) {
					int cType = unit.charClass.classId;
					if (cType == 1) {
						Message message = new Message(53, unit.charClass.typeId);
						Message.targetHumanId = unit.humanId;
						this.appData.networkHandler.post(message);
					} else if (cType == 0) {
						Message message = new Message(55, unit.charClass.typeId);
						Message.targetHumanId = unit.humanId;
						this.appData.networkHandler.post(message);
					} else if (cType == 2) {
						Message.event = this.appData.events[unit.playerIndex];
						Message message = new Message(69);
						Message.targetHumanId = unit.humanId;
						this.appData.networkHandler.post(message);
					}
				}
			} else if (!selectorOverlaps && focusUnit != null && actionPressed) {
				Human unit = focusUnit;
				int cType = unit.charClass.classId;
				if (cType == 1) {
					Message message = new Message(53, unit.charClass.typeId);
					Message.targetHumanId = unit.humanId;
					this.appData.networkHandler.post(message);
				} else if (cType == 0) {
					Message message = new Message(55, unit.charClass.typeId);
					Message.targetHumanId = unit.humanId;
					this.appData.networkHandler.post(message);
				} else if (cType == 2) {
					Message.event = this.appData.events[unit.playerIndex];
					Message message = new Message(69);
					Message.targetHumanId = unit.humanId;
					this.appData.networkHandler.post(message);
				}
			} else if (focusUnit == null) {
				// Without a focus, the action applies to the stall on the grid cell under the
				// cursor.
				int cellX = this.cellCoord[0];
				int cellY = this.cellCoord[1];
				if (cellX >= 0 && cellX < 30 && cellY >= 0 && cellY < 20) {
					BattleSlot cellSlot = MapGrid.getInstance().cells[cellY][cellX];
					if (cellSlot.active && cellSlot.card != null) {
						// Multi-cell slots redirect to the cell named by slotRows[0] and
						// slotCols[0], which holds the stall.
						cellSlot = MapGrid.getInstance().cells[cellSlot.slotRows[0]][cellSlot.slotCols[0]];
						ItemTemplate card = cellSlot.card;
						if (cellSlot.stall != null) {
							if (cooldownActive) {
								cellSlot.flashPending = true;
							}
							if (actionPressed) {
								int rent = card.getTicksForLevel(cellSlot.stall.level);
								// The level-up is taken only when ticks cover it in full. Otherwise
								// a ready slot upgrade resets its progress, or else message 30 is posted.
								if (cellSlot.stall.ticks >= rent) {
									cellSlot.stall.ticks -= rent;
									cellSlot.stall.serveCustomer(card);
								} else {
									if (cellSlot.stall.isReadyToUpgrade()) {
										cellSlot.stall.resetProgress();
									} else {
										// Bit 4096 of flags[7] records that the hint text was
										// shown, so it is posted once per save data.
										if (!BitFlags.isSet(appData.saveData.flags[7], 4096)) {
											appData.networkHandler.post(Message.text(-1, "详细租铺信息可以拖动右侧的滚动条来查看。", ""));
											appData.saveData.flags[7] |= 4096;
										}
										Message message = new Message(30);
										appData.networkHandler.post(message);
										Message.notifyChanged(cellSlot);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Starts state 3 from the current target. MathUtil derives the initial step and its per-frame
	 * change for each axis over moveDuration frames; z gets no motion.
	 */
	public final void moveTo(Vec3 dest) {
		this.state = 3;
		this.moveFrames = 0;
		Vec3 delta = this.moveDelta;
		float zVal = 0.0f;
		delta.set(dest.x - targetPos.x, dest.y - targetPos.y, zVal);
		stepVec.set(0.0f, 0.0f, 0.0f);
		stepAccel.set(0.0f, 0.0f, 0.0f);
		stepVec.x = MathUtil.slopeStart(delta.x, moveDuration);
		stepAccel.x = MathUtil.secondDerivative(delta.x, moveDuration);
		stepVec.y = MathUtil.slopeStart(delta.y, moveDuration);
		stepAccel.y = MathUtil.secondDerivative(delta.y, moveDuration);
	}

	// Keeps camera and target inside the map, easing back and applying fling scroll when needed.
	public final void clampTarget() {
		// Scale 0 treats cameraPos as the view centre, 120 inside each map edge: x -392..392 and y
		// -480..480. The target stays within x -512..506 and y -560..578.
		if (MapGrid.scale == 0) {
			if (cameraPos.x < boundLeft + 120) {
				cameraPos.x = boundLeft + 120;
			}
			if (cameraPos.x > boundRight - 120) {
				cameraPos.x = boundRight - 120;
			}
			if (cameraPos.y < boundBottom + 120) {
				cameraPos.y = boundBottom + 120;
			}
			if (cameraPos.y > boundTop - 120) {
				cameraPos.y = boundTop - 120;
			}
			if (targetPos.x < boundLeft + edgeInsets[2]) {
				targetPos.x = boundLeft + edgeInsets[2];
			}
			if (targetPos.x > boundRight + edgeInsets[3]) {
				targetPos.x = boundRight + edgeInsets[3];
			}
			if (targetPos.y < boundBottom + edgeInsets[1]) {
				targetPos.y = boundBottom + edgeInsets[1];
			}
			if (targetPos.y > boundTop + edgeInsets[0]) {
				targetPos.y = boundTop + edgeInsets[0];
			}
		} else {
			int left = viewLeft - 32 + 120;
			int top = viewTop + 80 - 120;
			int wideLeft = viewLeft - 32 + 120 - 120;
			int wideTop = viewTop + 80 - 120 - 120;
			// Eases the camera back toward the area by inertiaX/inertiaY on each side it
			// overshoots.
			if (inertiaActive) {
				if (cameraPos.x < left) {
					cameraPos.x += inertiaX;
				}
				if (cameraPos.y > top) {
					cameraPos.y -= inertiaY;
				}
				if (cameraPos.x + TownScreen.scaledWidth() > viewRight + 152) {
					cameraPos.x -= inertiaX;
				}
				if (cameraPos.y - TownScreen.scaledHeight() < viewBottom - 150) {
					cameraPos.y += inertiaY;
				}
				// The pull decays by 0.82 per call with a floor of 3, for example 10, 8.2, 6.72;
				// the floor keeps it from stalling before the camera is inside.
				inertiaX = (float) (inertiaX * 0.82);
				inertiaY = (float) (inertiaY * 0.82);
				if (inertiaX < 3.0f) {
					inertiaX = 3.0f;
				}
				if (inertiaY < 3.0f) {
					inertiaY = 3.0f;
				}
				// Once inside all four limits, the pull stops and manual panning ends.
				if (cameraPos.x >= left && cameraPos.y <= top && cameraPos.x + TownScreen.scaledWidth() <= viewRight + 152 && cameraPos.y - TownScreen.scaledHeight() >= viewBottom - 150) {
					inertiaActive = false;
					manualPan = false;
				}
			}
			// Dragging gets looser limits: 170 more on the left, 150 more on the top, 200 more on
			// the right and 150 more on the bottom than the normal clamp.
			if (manualPan) {
				cameraPos.x = AppData.maxInt((int) cameraPos.x, wideLeft - 50);
				wideTop += 220;
				cameraPos.y = AppData.minInt((int) cameraPos.y, wideTop + 50);
				cameraPos.x = AppData.minInt((int) cameraPos.x + TownScreen.scaledWidth(), viewRight + 152 + 150 + 50);
				cameraPos.x -= (float) TownScreen.scaledWidth();
				cameraPos.y = AppData.maxInt((int) cameraPos.y - TownScreen.scaledHeight(), viewBottom - 150 - 150);
				cameraPos.y += (float) TownScreen.scaledHeight();
			} else {
				cameraPos.x = AppData.maxInt((int) cameraPos.x, left);
				cameraPos.y = AppData.minInt((int) cameraPos.y, top);
				cameraPos.x = AppData.minInt((int) cameraPos.x + TownScreen.scaledWidth(), viewRight + 152);
				cameraPos.x -= (float) TownScreen.scaledWidth();
				cameraPos.y = AppData.maxInt((int) cameraPos.y - TownScreen.scaledHeight(), viewBottom - 150);
				cameraPos.y += (float) TownScreen.scaledHeight();
				clampedFlag = true;
			}
			// In these TownScreen states the normal limits apply even while panning.
			if (TownScreen.state == 1 || TownScreen.state == 2 || TownScreen.state == 4) {
				cameraPos.x = AppData.maxInt((int) cameraPos.x, left);
				cameraPos.y = AppData.minInt((int) cameraPos.y, top);
				cameraPos.x = AppData.minInt((int) cameraPos.x + TownScreen.scaledWidth(), viewRight + 152);
				cameraPos.x -= (float) TownScreen.scaledWidth();
				cameraPos.y = AppData.maxInt((int) cameraPos.y - TownScreen.scaledHeight(), viewBottom - 150);
				cameraPos.y += (float) TownScreen.scaledHeight();
				clampedFlag = true;
			}
			// While lockFrames counts down, the normal limits are enforced; it decrements once per
			// call and stops at 0.
			if (TownScreen.state == 0 && TownScreen.lockFrames > 0) {
				cameraPos.x = AppData.maxInt((int) cameraPos.x, left);
				cameraPos.y = AppData.minInt((int) cameraPos.y, top);
				cameraPos.x = AppData.minInt((int) cameraPos.x + TownScreen.scaledWidth(), viewRight + 152);
				cameraPos.x -= (float) TownScreen.scaledWidth();
				cameraPos.y = AppData.maxInt((int) cameraPos.y - TownScreen.scaledHeight(), viewBottom - 150);
				cameraPos.y += (float) TownScreen.scaledHeight();
				clampedFlag = true;
				if (TownScreen.lockFrames > 0) {
					TownScreen.lockFrames--;
				}
				if (TownScreen.lockFrames <= 0) {
					TownScreen.lockFrames = 0;
				}
			}
			// Panning cancels a fling. The fling shift is applied after the clamps, so its result
			// is bounded on the next call.
			if (manualPan) {
				flinging = false;
			} else if (flinging && !inertiaActive) {
				// velocities below 3 stop the fling
				if (velocityX >= 0.0f && (int) velocityX / 3 == 0) {
					velocityX = 0.0f;
				}
				if (velocityX <= 0.0f && (int) velocityX / 3 == 0) {
					velocityX = 0.0f;
				}
				if (velocityY <= 0.0f && (int) velocityY / 3 == 0) {
					velocityY = 0.0f;
				}
				if (velocityY >= 0.0f && (int) velocityY / 3 == 0) {
					velocityY = 0.0f;
				}
				// With zoom 100 and velocityX 10, the camera moves -10, -6 and -3.6 on successive
				// calls; the next value, 2.16, truncates to 2 and stops.
				cameraPos.x -= velocityX * 100.0f / TownScreen.zoom;
				cameraPos.y += velocityY * 100.0f / TownScreen.zoom;
				velocityX = (float) (velocityX * 0.6);
				velocityY = (float) (velocityY * 0.6);
			}
			// The target stays within x viewLeft - 32..viewRight + 26 and y viewBottom +
			// 2..viewTop + 58 once the edgeInsets are added.
			int areaLeft = viewLeft - 32;
			int areaRight = viewRight + 32;
			int areaTop = viewTop + 80;
			int areaBottom = viewBottom - hudHeight;
			if (targetPos.x < edgeInsets[2] + areaLeft) {
				targetPos.x = areaLeft + edgeInsets[2];
			}
			if (targetPos.x > edgeInsets[3] + areaRight) {
				targetPos.x = areaRight + edgeInsets[3];
			}
			if (targetPos.y < edgeInsets[1] + areaBottom) {
				targetPos.y = edgeInsets[1] + areaBottom;
			}
			if (targetPos.y > edgeInsets[0] + areaTop) {
				targetPos.y = edgeInsets[0] + areaTop;
			}
		}
	}

	public final void markDirty() { this.dirty = true; }

	/**
	 * Rebuilds the view rectangle from ShopState. Call it again after those values change, since
	 * every clamp reads viewLeft..viewBottom.
	 */
	public final void layoutBounds() {
		// Centres saveVersion columns on column 15. For example, a width of 11 gives columns 10..21,
		// and integer division rounds the start up.
		int startX = 15 - ShopState.saveVersion / 2;
		int endX = 15 - ShopState.saveVersion / 2 + ShopState.saveVersion;
		// Rows run from saveLayout + 5 down to 5 - saveRevision. gridToScreen turns the two corner
		// cells into map coordinates.
		int startY = ShopState.saveLayout + 5;
		int endY = 5 - ShopState.saveRevision;
		MapGrid.getInstance();
		this.minBounds = MapGrid.gridToScreen(startX, startY, this.minBounds);
		viewLeft = (int)this.minBounds.x;
		viewTop = (int)this.minBounds.y;
		initMinX = (int)this.minBounds.x;
		this.initMinY = (int)this.minBounds.y;
		MapGrid.getInstance();
		this.maxBounds = MapGrid.gridToScreen(endX, endY, this.maxBounds);
		viewRight = (int)this.maxBounds.x;
		viewBottom = (int)this.maxBounds.y;
		initMaxX = (int)this.maxBounds.x;
		this.initMaxY = (int)this.maxBounds.y;
		// The 82 px between 120 and hudHeight 38 gives 2 whole rows and 18 px, so focusAnchor lies
		// at cell (15, 7) lifted by 18.
		int extraPixels = (120 - hudHeight) % 32;
		int extraRows = (120 - hudHeight) / 32;
		MapGrid.getInstance();
		this.focusAnchor = MapGrid.gridToScreen(15, extraRows + 5, this.focusAnchor);
		this.focusAnchor.y = extraPixels + this.focusAnchor.y;
	}
}
