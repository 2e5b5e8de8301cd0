/*
 * Holds the shop simulation's running state: money, stock and unlock flags for each data table,
 * monthly statistics, the popularity gauge `sales` with its frenzy mode, mood, weather,
 * advertising, and stage goals. It also draws the floating bubbles and the ad-effect numbers.
 * Callers drive it through tick, advanceTime, updateMood, rollWeather, monthlyUpdate and endYear,
 * which read the calendar in gameData.saveData.values (1 year, 2 month, 3 period, 4 ticks). The
 * per-table arrays and the ad timers exist only after reset or load has run. save writes fields in
 * exactly the order load reads them, so the two methods must change together. Several fields are
 * static, so every ShopState object shares them.
 */
package battle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import app.boot.Message;
import app.boot.TownScreen;
import app.hotel.AppData;
import app.map.LaneTrack;
import app.map.MapCamera;
import app.map.MapGrid;
import app.map.MathUtil;
import app.map.Oscillator;
import app.map.Tween;
import ralrarex.android.ui.Painter;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.Localizer;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtils;

public final class ShopState {
	/**
	 * Created on the first getInstance call. The constructor is public, but the static fields
	 * below are shared by every object regardless.
	 */
	private static ShopState instance;

	private AppData gameData;

	/**
	 * One weight per building category (0..6), filled by computeWeights. computeStats reads it, so
	 * computeWeights must run first.
	 */
	private float[] weightTable;

	/**
	 * A ring of 14 reusable tweens. Each spawn method takes two consecutive slots, so the eighth
	 * pair overwrites the oldest one still animating.
	 */
	private Tween[] bubbles = new Tween[14];
	private int bubbleIndex;

	/**
	 * Grows or shrinks in updateMood according to the mood band. It widens the random roll and
	 * raises the top two mood thresholds. It is not saved.
	 */
	private int reputationBonus;
	/**
	 * Counted by countEmptyStall and not persisted, so it restarts at 0 with each new ShopState.
	 */
	private int emptyStallCount;

	/**
	 * Stall objects. tick, refreshStats, computeStats, sumStat and the goal checks all iterate
	 * this list.
	 */
	public Vector stalls = new Vector();
	/**
	 * itemStock, itemEnabled, itemSoldOut and itemStockFlag are indexed by building index and
	 * sized to gameData.buildings.length in reset and load.
	 */
	public int[] itemStock;
	/**
	 * Integer building ids whose order matters: addItem appends or prepends depending on listMode.
	 * save writes the count followed by each id.
	 */
	public Vector buildingIds = new Vector();
	public boolean[] itemEnabled;
	public boolean[] itemSoldOut;
	private boolean[] itemStockFlag;
	public Vector itemList = new Vector();
	/**
	 * Goal flags filled by getEventFlags. Nothing here sets them back to false, so only load can
	 * clear them.
	 */
	public boolean[] goalsMet = new boolean[4];

	public boolean isOpen;

	public int coins;
	public int priceBase;
	public int priceRange;
	/**
	 * Zeroed by endYear.
	 */
	public int dayCounter;
	public int totalVisitors;
	public int totalSpent;
	public int peakSales;
	/**
	 * One entry per month. monthlyUpdate zeroes the entry for the month that is starting.
	 */
	public int[] counters = new int[12];
	/**
	 * statHistory is indexed by year (0 current, 1 previous), then category 0..5 (5 holds
	 * totals), then month 0..11. The last index is 0 for addStatA values and 1 for addStatB
	 * values.
	 */
	public int[][][][] statHistory = new int[2][6][12][2];
	private int totalQuality;
	private int totalRating;
	private int totalMaintenance;
	/**
	 * Multiplies capBonus in getCap, so it scales the sales ceiling.
	 */
	private int extraSales;
	public int averagePrice;
	/**
	 * Per-category stall weights written by computeStats. Its shares land in statSamples.
	 */
	private int[] catSales = new int[7];
	public int[] statSamples = new int[7];
	public int activeAds;
	public int deliveredOrders;
	public int ordersSeen;
	public int fulfilledOrders;

	/**
	 * Next of the three ad-indicator slots that applyPromotion writes. It wraps modulo 3,
	 * overwriting the oldest indicator.
	 */
	private int adSlot;
	private Oscillator[] adTimers = new Oscillator[3];
	private boolean[] adRunning = new boolean[3];
	/**
	 * Counted up by updateAdTimers. drawEffects picks the drawing stage from it.
	 */
	private int[] adAge = new int[3];
	/**
	 * Signed percentage of the cap that drawDelta shows for that slot.
	 */
	private int[] adPower = new int[3];
	/**
	 * One flag per adEffects row. updateMood charges and applies every active row once a month.
	 */
	public boolean[] adActive = new boolean[5];
	public int adBudgetA;
	public int adBudgetB;
	public int stage;

	private int moodGoal;
	/**
	 * Counts updateMood calls until a new mood goal is drawn, then restarts at 2 or 3.
	 */
	private int targetTimer;
	/**
	 * Per-call mood change that moves mood toward moodGoal. It is set to 0 when mood hits a clamp
	 * bound.
	 */
	private int targetDrift;
	/**
	 * Cumulative roll limits. The first limit the roll falls under gives a step of 0..4, and step
	 * 2 keeps mood in its current 20-point band.
	 */
	private final int[] moodThresholds = new int[] {7, 19, 59, 84, 100};
	/**
	 * Held in a range that depends on the calendar, at most 0..100, by the clamps in updateMood.
	 */
	public int mood;
	/**
	 * Projected next mood, mood plus targetDrift, clamped by rollWeather.
	 */
	public int target;
	/**
	 * 1 while a frenzy runs. applyPromotion sets it when sales reaches the cap, and tick clears it
	 * after 1200 ticks.
	 */
	public static int frenzyFlag;
	public static int frenzyTimer;
	/**
	 * The popularity gauge, kept between 0 and getCap() by applyPromotion.
	 */
	public static int sales;
	public int[] stockCounts;
	public boolean[] stockAvailable;
	public boolean[] stockSoldOut;
	public boolean[] adFlagsA;
	public boolean[] adFlagsB;
	public boolean[] adFlagsC;
	public boolean[] adFlagsD;
	public boolean[] productUnlocked;
	public boolean[] customerUnlocked;
	/**
	 * Four event indices into gameData.events, or -1 for an empty slot.
	 */
	public int[] slotLevels = new int[4];
	public int[] slotPending = new int[4];
	/**
	 * Running sum of every addCoins amount. Unlike coins it has no 9999 ceiling, and removeCoins
	 * never lowers it.
	 */
	private int wealthCounter;
	public static int weatherToday;
	/**
	 * weatherNext is chosen by rollWeather and becomes weatherToday at the next monthlyUpdate.
	 */
	public static int weatherNext;
	/**
	 * Starting weights for weather 0, 1 and 2, adjusted by weatherSteps after each roll.
	 */
	private int[] weatherWeights = new int[] {2500, 100, 50};
	private int statWeightA;
	private int statWeightB;
	private int statWeightC;
	private int statWeightD;
	/**
	 * saveVersion, saveRevision and saveLayout head the save data, and load overwrites them with
	 * the stored values.
	 */
	public static int saveVersion = 10;
	public static int saveRevision = 0;
	public static int saveLayout = 4;
	public int tickPhase;
	/**
	 * Each time its tick() returns true, tick advances tickPhase through 0..4. Its state is saved
	 * through its own readState and writeState.
	 */
	public Oscillator frenzyCounter = new Oscillator(30000, 5, 8);
	public int middleWindowMode;
	public boolean middleWindowFlag;
	public int middleWindowCount;
	public int statusBits;
	public int[] statBuckets = new int[3];
	public int phaseTimer;
	private int arrivalCount;
	public int achievementBits;
	public int achievementBitsB;
	public int achievementBitsC;
	public int menuBits;
	public boolean timerExpired;
	public final int[] levelSteps = new int[] {20, 50, 90, 100, 155, 10, 95};
	private int[][] gridPairs = new int[48][2];
	private int[] rankValues = new int[5];
	public int[] monthSlots = new int[12];

	private static int riseAmplitude = 80000;
	/**
	 * Ad indicator ages in updateAdTimers calls. Below 5 it is hidden, from 5 to 8 it rises, from
	 * 9 to 14 it is clamped at the base line, from 15 on it rests there, and at 31 the slot stops.
	 */
	private static int[] stageTicks = new int[] {5, 9, 15, 31};
	/**
	 * Chosen by moodLabel at limits 30, 70, 100, 200 and 300.
	 */
	private static String[] levelLabels = new String[] {"微妙", "低", "普通", "高", "很高", "极高"};
	/**
	 * closeHour and lateHour pack a period and a percentage: hundreds give the period and the
	 * remainder gives the percent through it. 325 is period 3 at 25 percent, and 260 is period 2
	 * at 60 percent.
	 */
	private static int closeHour = 325;
	private static int lateHour = 260;
	/**
	 * Rows are promotion kinds 0..6 and columns are levels (100 - mood) / 20, capped at 4. For
	 * example, mood 50 gives level 2, so kind 0 yields 600.
	 */
	private static int[][] baseEffects = new int[][] {{1000, 800, 600, 400, 200}, {-300, -300, -300, -300, -300}, {500, 500, 500, 500, 500}, {3000, 2500, 2000, 1500, 1000}, {100, 100, 100, 100, 100}, {300, 250, 200, 150, 100}, {1000, 500, 100, -300, -500}};
	private static final int[][] bonusEffects = new int[][] {{2000, 1500, 1000, 800, 600}, {2500, 1850, 1200, 1000, 800}, {3000, 2250, 1500, 1250, 1000}};
	/**
	 * getCap returns min(baseCap + capBonus * extraSales, maxCap). With these values that is 20000
	 * whatever extraSales holds.
	 */
	private static int baseCap = 20000;
	private static int capBonus = 0;
	private static int maxCap = 20000;
	public static final String[][] moodTexts = new String[][] {{"大萧条中…", "忍耐一下吧。"}, {"社会不太景气。", "似乎有影响。"}, {"景气不好也不坏。", "按照平常的来吧。"}, {"现在是好景气。", "努力拼一回吧。"}, {"景气非常好。", "大街小巷都是虚高的氛围。"}};
	public static int slotCountA = 16;
	public static int slotCountB = 20;
	public static int slotCountC = 6;
	public static int slotCountD = 20;
	/**
	 * rollWeather takes twice the picked weather's step from its weight and adds each other
	 * weather's own step to it.
	 */
	private static int[] weatherSteps = new int[] {70, 20, 10};
	/**
	 * Columns 0..4 are effect by mood column (4 - moodLevel), column 5 is the monthly cost, and
	 * column 6 repeats the row index.
	 */
	public static final int[][] adEffects = new int[][] {{500, 450, 400, 200, 70, 10, 0}, {600, 500, 450, 200, 70, 45, 1}, {700, 650, 500, 200, 200, 320, 2}, {900, 700, 500, 500, 200, 500, 3}, {1000, 1000, 1000, 1000, 1000, 1200, 4}};
	public static final String[] adNames = new String[] {"发小广告", "网络广告", "宣传CAR", "广告气球", "电视广告"};
	public static final String[] adDescriptions = new String[] {"靠小广告宣传", "靠网络宣传", "利用宣传CAR宣传", "利用广告气球宣传", "用电视广告宣传"};
	private int weatherTick = 22;
	private final String[] rainMessages = new String[] {"本月有雨。", "本月有小雨。", "本月有大雨。"};
	private final String[] snowMessages = new String[] {"本月有雪。", "本月有暴风雪。"};

	/**
	 * Five [raw, scaled] pairs filled by updateStatRecords.
	 */
	public long[][] statRecords = new long[5][2];

	private final int fieldIdA = 6;
	private final int fieldIdB = 7;
	private final int fieldIdC = 66;
	private final int fieldIdD = 84;
	private final int fieldIdE = 8;
	private final int fieldIdF = 82;
	private final int fieldIdG = 83;
	private final int fieldIdH = 81;
	private final int fieldIdI = 79;
	private final int fieldIdJ = 76;
	private final int fieldIdK = 72;
	private final int fieldIdL = 85;
	private final int fieldIdM = 17;
	private final int fieldIdN = 33;
	private final int fieldIdO = 38;
	private final int fieldIdP = 46;
	private final int fieldIdQ = 47;

	public ShopState() {
		// adTimers stays full of nulls here. reset or load must create them before applyPromotion
		// or updateAdTimers touch a slot.
		this.gameData = AppData.getInstance();
		for (int index = 0; index < this.bubbles.length; ++index) {
			this.bubbles[index] = new Tween();
		}
	}

	public static ShopState getInstance() {
		if (instance == null) {
			instance = new ShopState();
		}

		return instance;
	}

	/**
	 * Draws a sign glyph left of the number and the magnitude at x. Values of 10 or more in size
	 * move the glyph 8 pixels further left. For example, 15 puts the glyph at x - 26, and -3 uses
	 * the other glyph at x - 18.
	 */
	private void drawDelta(Painter p, int delta, int x, int y) {
		int magnitude = Math.abs(delta);
		if (delta >= 0) {
			int iconX = x - 8 - 10;
			if (delta >= 10) {
				iconX -= 8;
			}
			AppData.drawGlyph(p, iconX, y, gameData.fontSecondary.images[21], gameData.fontSecondary.regions[43], 10);
			gameData.drawLabel(p, 21, "", magnitude, "", x, y, 0, 4);
		} else {
			int iconX = x - 8 - 10;
			if (delta <= -10) {
				iconX -= 8;
			}
			AppData.drawGlyph(p, iconX, y, gameData.fontSecondary.images[25], gameData.fontSecondary.regions[48], 11);
			gameData.drawLabel(p, 25, "", magnitude, "", x, y, 0, 4);
		}

	}

	public static boolean isSpecialMonth(int month) {
		// Months are zero-based, so this is true for indexes 7 and 11.
		return month + 1 == 8 || month + 1 == 12;
	}

	public static int calcRent(int value) {
		// Integer division rounds each step down. For example, 250 gives (7 + 1) * 500 = 4000,
		// 1000 gives 500, and 1100 gives (-1 + 1) * 500 = 0.
		return ((1000 - value) / 100 + 1) * 100 * 5;
	}

	public static String moodLabel(int value) {
		// Negative values fail every range test and get the last label, the same as values of 300
		// or more.
		return 
			value >= 0 && value < 30 ? levelLabels[0] :
			value >= 30 && value < 70 ? levelLabels[1] :
			value >= 70 && value < 100 ? levelLabels[2] :
			value >= 100 && value < 200 ? levelLabels[3] :
			value >= 200 && value < 300 ? levelLabels[4]: 
			levelLabels[5];
	}

	private static int monthToSeason(int month) {
		// Groups months in threes: 2-4 give 0, 5-7 give 1, 8-10 give 2, and 11, 0 and 1 give 3.
		// Any other number falls back to 0.
		return 
			month == 11 || month == 0 || month == 1 ? 3 :
			month == 2 || month == 3 || month == 4 ? 0 :
			month == 5 || month == 6 || month == 7 ? 1:
			month == 8 || month == 9 || month == 10 ? 2 : 0;
	}

	/**
	 * Turns a promotion into a signed change to sales and returns it. During a frenzy it does
	 * nothing and returns 0. Otherwise the kind selects an effect from the tables, the current
	 * mood and the month. sales is clamped, reaching the cap starts a frenzy, and any nonzero
	 * share of the cap queues an indicator in the next ad slot.
	 */
	public final int applyPromotion(int kind, int amount) {
		int result = 0;
		int level;
		int season;
		if (frenzyFlag == 1) {
			result = 0;
		} else {
			// Mood 100 gives level 0 and mood 0 gives 5, which is then capped to 4.
			level = (100 - mood) / 20;
			season = monthToSeason(gameData.saveData.values[2]);
			if (level > 4) {
				level = 4;
			}

			switch(kind) {
			case 0:
				result = baseEffects[kind][level];
				// amount is compared to monthToSeason of the current month. For example, kind 0 at
				// mood 50 in a matching season gives 600 + 500 = 1100.
				if (amount == season) {
					result += 500;
				}
				break;
			case 1:
				result = baseEffects[kind][level];
				break;
			case 2:
				result = baseEffects[kind][level];
				break;
			case 3:
				result = baseEffects[kind][level];
				if (amount == season) {
					result += 500;
				}

				// Kind 3 gives 0 outside months 8 and 12, even when the season matched.
				if (!isSpecialMonth(gameData.saveData.values[2])) {
					result = 0;
				}
				break;
			case 4:
				result = baseEffects[kind][level];
				if (amount == 1) {
					result += 700;
				} else {
					result += 0;
				}
				break;
			case 5:
				result = baseEffects[kind][level];
				break;
			case 6:
				int monthNum = gameData.saveData.values[2];
				if (isSpecialMonth(monthNum)) {
					int bonusRow = 0;
					if (monthNum + 1 == 8) {
						bonusRow = 1;
					} else if (monthNum + 1 == 12) {
						bonusRow = 2;
					}

					// bonusRow is 1 in month 8 and 2 in month 12.
					result = bonusEffects[bonusRow][level];
				} else {
					result = 0;
				}
				break;
			case 7:
				// Kinds 7, 8 and 10 treat amount as 0..100 percent of the cap. With a 20000 cap,
				// 50 gives 10000.
				result = MathUtil.interpolateInt(amount, 0, 100, 0, this.getCap(), true);
				break;
			case 8:
				result = MathUtil.interpolateInt(amount, 0, 100, 0, this.getCap(), true);
				break;
			case 9:
				// Kind 9 passes amount through unchanged. updateMood uses it for the summed ad
				// effects.
				result = amount;
				break;
			case 10:
				result = MathUtil.interpolateInt(amount, 0, 100, 0, this.getCap(), true);
				break;
			default:
				result = 0;
				break;
			}

			sales += result;
			// The first time the cap is reached, bit 8192 posts message 60 with the player name;
			// later frenzies post message 64. Bit 512 of achievementBitsC runs event 15 only once.
			if (sales >= this.getCap()) {
				sales = this.getCap();
				frenzyFlag = 1;
				frenzyTimer = 0;
				TownScreen.markDirty();
				gameData.networkHandler.flagRefresh();
				gameData.checkScene(4);
				if (!BitFlags.isSet(achievementBits, 8192)) {
					achievementBits = BitFlags.set(achievementBits, 8192);
					gameData.networkHandler.post(Message.create(60, gameData.saveData.names[0]));
				} else {
					gameData.networkHandler.post(Message.create(64, (String)null));
				}

				if (!BitFlags.isSet(achievementBitsC, 512)) {
					achievementBitsC = BitFlags.set(achievementBitsC, 512);
					AppData.getInstance().runEvent(15, AppData.getInstance().saveData.names[0]);
				}
			} else if (sales < 0) {
				// A negative result can pull sales down, but never below 0.
				sales = 0;
			}

			// The indicator shows the size of the change as a percentage of the cap, with the sign
			// added back. For example, -2000 of 20000 shows -10. A change too small to reach 1
			// percent queues no indicator.
			int percent = MathUtil.interpolateInt(Math.abs(result), 0, this.getCap(), 0, 100, true);
			if (percent != 0) {
				int signedPercent = result < 0 ? percent * -1 : percent;
				adRunning[adSlot] = true;
				adAge[adSlot] = 0;
				adPower[adSlot] = signedPercent;
				adTimers[adSlot].configure(riseAmplitude, stageTicks[1] - stageTicks[0], stageTicks[0]);
				adSlot = (adSlot + 1) % 3;
			}
		}

		return result;
	}

	public final void tick(int elapsed) {
		// Per-frame update: every stall updates, the frenzy counter may advance tickPhase, an
		// expired frenzy resets sales, and the stage phase timer counts down by elapsed.
		for (int index = 0; index < this.stalls.size(); ++index) {
			((Stall)this.stalls.elementAt(index)).updateState();
		}

		if (frenzyCounter.tick()) {
			tickPhase = (tickPhase + 1) % 5;
		}

		if (frenzyFlag == 1) {
			++frenzyTimer;
			if (frenzyTimer >= 1200) {
				frenzyFlag = 0;
				frenzyTimer = 0;
				MapGrid.getInstance();
				int buildableCount = MapGrid.getBuildableCount();
				// A value of 1 keeps the division below from dividing by zero when nothing is
				// buildable.
				if (buildableCount == 0) {
					buildableCount = 1;
				}
				// After a frenzy, sales restarts from visitor density. baseBonus interpolates 0 at
				// the bottom of its range, so it is 0. For example, totalVisitors 20 over 1
				// buildable cell gives 2000, which maps to 35, so sales becomes 3500.
				int demandValue = totalVisitors * 100 / buildableCount;
				int establishmentBonus = MathUtil.interpolateInt(demandValue, 0, 2000, 0, 35, true);
				int baseBonus = MathUtil.interpolateInt(0, 0, 5, 0, 15, true);
				sales = (baseBonus + establishmentBonus) * 100;
				gameData.networkHandler.showNotice("狂热期结束。", 15);
				gameData.checkScene(3);
			}
		}

		// The countdown only runs while it has not expired and the stage is not 5. It can go below
		// zero in one step, so it is clamped to 0 before messages 106 and 82 are posted once.
		if (!timerExpired && phaseTimer > 0 && stage != 5) {
			phaseTimer -= elapsed;
			if (phaseTimer <= 0) {
				timerExpired = true;
				phaseTimer = 0;
				gameData.networkHandler.post(Message.create(106, (String)null));
				gameData.networkHandler.post(new Message(82, 1));
			}
		}

	}

	/**
	 * Starts two linked tweens in consecutive ring slots. The first is delayed 3 extra ticks and
	 * anchored 35 pixels lower than the second.
	 */
	public final void spawnFloatingText(int x, int y, int delay) {
		bubbles[bubbleIndex].start(75, 2, 0, 0, 14, delay + 3, 0, x, y + 35);
		bubbleIndex = (bubbleIndex + 1) % bubbles.length;
		bubbles[bubbleIndex].start(75, 3, 0, -350000, 3, delay, 0, x, y);
		bubbleIndex = (bubbleIndex + 1) % bubbles.length;
	}

	public final void addStatA(int amount, int category, boolean addToTotal) {
		// Column 0 of the current year and month. The month index comes from saveData.values[2].
		statHistory[0][category][gameData.saveData.values[2]][0] += amount;
		if (addToTotal) {
			statHistory[0][5][gameData.saveData.values[2]][0] += amount;
		}

	}

	public final void advanceStage(Message message) {
		// Stage stops at 5. Stages 1..4 set status bit 8. Each stage queues eventScripts[stage +
		// 1], so stage 3 queues eventScripts[4] with "name<TAB>3". Calling this again at stage 5
		// repeats the stage 5 script and messages.
		++stage;
		if (stage > 5) {
			stage = 5;
		} else if (stage <= 4) {
			statusBits = BitFlags.set(statusBits, 8);
		}

		if (stage == 1) {
			gameData.queueScript(gameData.eventScripts[2].id, gameData.saveData.names[0] + "\t" + stage, message);
		}

		if (stage == 2) {
			gameData.queueScript(gameData.eventScripts[3].id, gameData.saveData.names[0] + "\t" + stage, message);
			// The menu unlock notice and status bit 16 happen only the first time stage 2 is
			// reached, guarded by menu bit 4.
			if (!BitFlags.isSet(menuBits, 4)) {
				menuBits = BitFlags.set(menuBits, 4);
				gameData.networkHandler.showNotice("菜单中追加了｢促销｣", 60);
				statusBits = BitFlags.set(statusBits, 16);
			}
		}

		if (stage == 3) {
			gameData.queueScript(gameData.eventScripts[4].id, gameData.saveData.names[0] + "\t" + stage, message);
		}

		if (stage == 4) {
			gameData.queueScript(gameData.eventScripts[5].id, gameData.saveData.names[0] + "\t" + stage, message);
		}

		if (stage == 5) {
			gameData.queueScript(gameData.eventScripts[6].id, gameData.saveData.names[0] + "\t" + stage, message);
		}

		message.add(new Message(71));
		// Stages below 5 restart the phase timer at 18360 for tick to count down. The final stage
		// sets it to 0, which keeps tick from counting.
		if (stage < 5) {
			message.add(Message.create(25, gameData.saveData.names[0] + "\t" + stage));
			timerExpired = false;
			phaseTimer = 18360;
		} else {
			message.add(Message.create(97, gameData.saveData.names[0]));
			timerExpired = false;
			phaseTimer = 0;
		}

	}

	public final void markSeenC(ItemInfo info) {
		// typeId indexes an array sized to gameData.events, so reset or load must have allocated
		// it.
		customerUnlocked[info.typeId] = true;
	}

	public final void addCustomer(Stall stall) {
		stalls.addElement(stall);
	}

	public final void markSeenN(NpcData npc) {
		// typeId indexes an array sized to gameData.npcs, allocated by reset or load.
		productUnlocked[npc.typeId] = true;
	}

	public final void addItem(ItemTemplate item) {
		if (!itemEnabled[item.typeId]) {
			itemEnabled[item.typeId] = true;
		}

		// listMode 0 always appends, so the same id can appear twice. listMode 1 prepends only
		// when the id is absent. Any other mode prepends without checking.
		if (item.listMode == 0) {
			buildingIds.addElement(new Integer(item.typeId));
		} else if (item.listMode == 1) {
			if (buildingIds.indexOf(new Integer(item.typeId)) == -1) {
				buildingIds.insertElementAt(new Integer(item.typeId), 0);
			}
		} else {
			buildingIds.insertElementAt(new Integer(item.typeId), 0);
		}

	}

	/**
	 * Rebuilds state from a stream in the exact order save writes it. Arrays are sized from the
	 * current data tables, so those tables must have the same lengths as when the data was saved.
	 * Any exception is printed and stops the load, keeping whatever was read up to that point. The
	 * saved building ids are appended to whatever buildingIds already holds.
	 */
	public final void load(InputStream stream) {
		// Ad indicator timers are not part of the file. Fresh ones are created before the reads, so
		// applyPromotion has slots to use even when a short save stops the load.
		for(int index = 0; index < 3; ++index) {
			adTimers[index] = new Oscillator();
		}
		try {
			saveVersion = StreamUtil.readInt(stream);
			saveRevision = StreamUtil.readInt(stream);
			saveLayout = StreamUtil.readInt(stream);
			coins = StreamUtil.readInt(stream);
			wealthCounter = StreamUtil.readInt(stream);
			priceBase = StreamUtil.readInt(stream);
			priceRange = StreamUtil.readInt(stream);
			// Per-building arrays are allocated before the reads so each loop below has somewhere
			// to store.
			itemStock = new int[gameData.buildings.length];
			itemEnabled = new boolean[gameData.buildings.length];
			itemSoldOut = new boolean[gameData.buildings.length];
			itemStockFlag = new boolean[gameData.buildings.length];

			int index;
			for(index = 0; index < gameData.buildings.length; ++index) {
				itemStock[index] = StreamUtil.readInt(stream);
			}

			for(index = 0; index < gameData.buildings.length; ++index) {
				itemEnabled[index] = StreamUtil.readBoolean(stream);
			}

			for(index = 0; index < gameData.buildings.length; ++index) {
				itemSoldOut[index] = StreamUtil.readBoolean(stream);
			}

			for(index = 0; index < gameData.buildings.length; ++index) {
				itemStockFlag[index] = StreamUtil.readBoolean(stream);
			}

			dayCounter = StreamUtil.readInt(stream);
			arrivalCount = StreamUtil.readInt(stream);

			int inner;
			for(index = 0; index < goalsMet.length; ++index) {
				goalsMet[index] = StreamUtil.readBoolean(stream);
			}

			stage = StreamUtil.readInt(stream);
			adBudgetB = StreamUtil.readInt(stream);
			peakSales = StreamUtil.readInt(stream);

			for(index = 0; index < 12; ++index) {
				counters[index] = StreamUtil.readInt(stream);
			}

			// Nesting order is year, category, month, then the A/B pair. save uses the same order.
			for(index = 0; index < statHistory.length; ++index) {
				for(inner = 0; inner < statHistory[index].length; ++inner) {
					for(int month = 0; month < statHistory[index][inner].length; ++month) {
						statHistory[index][inner][month][0] = StreamUtil.readInt(stream);
						statHistory[index][inner][month][1] = StreamUtil.readInt(stream);
					}
				}
			}

			sales = StreamUtil.readInt(stream);
			extraSales = StreamUtil.readInt(stream);

			for(index = 0; index < catSales.length; ++index) {
				catSales[index] = StreamUtil.readInt(stream);
			}

			for(index = 0; index < statSamples.length; ++index) {
				statSamples[index] = StreamUtil.readInt(stream);
			}

			for(index = 0; index < statBuckets.length; ++index) {
				statBuckets[index] = StreamUtil.readInt(stream);
			}

			// These static fields are shared by all instances, so loading overwrites them for
			// everyone.
			frenzyFlag = StreamUtil.readInt(stream);
			frenzyTimer = StreamUtil.readInt(stream);
			mood = StreamUtil.readInt(stream);
			moodGoal = StreamUtil.readInt(stream);
			targetTimer = StreamUtil.readInt(stream);
			targetDrift = StreamUtil.readInt(stream);
			target = StreamUtil.readInt(stream);
			stockCounts = new int[gameData.mapObjects.length];
			stockAvailable = new boolean[gameData.mapObjects.length];
			stockSoldOut = new boolean[gameData.mapObjects.length];

			for(index = 0; index < gameData.mapObjects.length; ++index) {
				stockCounts[index] = StreamUtil.readInt(stream);
			}

			for(index = 0; index < gameData.mapObjects.length; ++index) {
				stockAvailable[index] = StreamUtil.readBoolean(stream);
			}

			for(index = 0; index < gameData.mapObjects.length; ++index) {
				stockSoldOut[index] = StreamUtil.readBoolean(stream);
			}

			adFlagsA = new boolean[gameData.rooms.length];
			adFlagsB = new boolean[gameData.rooms.length];
			adFlagsC = new boolean[gameData.rooms.length];
			adFlagsD = new boolean[gameData.rooms.length];

			for(index = 0; index < gameData.rooms.length; ++index) {
				adFlagsA[index] = StreamUtil.readBoolean(stream);
			}

			for(index = 0; index < gameData.rooms.length; ++index) {
				adFlagsB[index] = StreamUtil.readBoolean(stream);
			}

			for(index = 0; index < gameData.rooms.length; ++index) {
				adFlagsC[index] = StreamUtil.readBoolean(stream);
			}

			for(index = 0; index < gameData.rooms.length; ++index) {
				adFlagsD[index] = StreamUtil.readBoolean(stream);
			}

			productUnlocked = new boolean[gameData.npcs.length];

			for(index = 0; index < gameData.npcs.length; ++index) {
				productUnlocked[index] = StreamUtil.readBoolean(stream);
			}

			customerUnlocked = new boolean[gameData.events.length];

			for(index = 0; index < gameData.events.length; ++index) {
				customerUnlocked[index] = StreamUtil.readBoolean(stream);
			}

			for(index = 0; index < slotLevels.length; ++index) {
				slotLevels[index] = StreamUtil.readInt(stream);
			}

			weatherToday = StreamUtil.readInt(stream);
			weatherNext = StreamUtil.readInt(stream);
			// Replaced with a fresh three-entry array, so the starting weights are dropped in
			// favour of the saved ones.
			weatherWeights = new int[3];

			for(index = 0; index < weatherWeights.length; ++index) {
				weatherWeights[index] = StreamUtil.readInt(stream);
			}

			middleWindowFlag = StreamUtil.readBoolean(stream);
			middleWindowCount = StreamUtil.readInt(stream);
			middleWindowMode = StreamUtil.readInt(stream);
			System.out.println("flg_middleWindow = " + middleWindowFlag + ", cnt_middleWindow = " + middleWindowCount + ", mode_middleWindow = " + middleWindowMode);

			// Count-prefixed list, matching save, which writes buildingIds.size() first.
			int eventCount = StreamUtil.readInt(stream);
			for(index = 0; index < eventCount; ++index) {
				buildingIds.addElement(new Integer(StreamUtil.readInt(stream)));
			}

			frenzyCounter.readState(stream);
			tickPhase = StreamUtil.readInt(stream);
			statWeightA = StreamUtil.readInt(stream);
			statWeightB = StreamUtil.readInt(stream);
			statWeightC = StreamUtil.readInt(stream);
			statWeightD = StreamUtil.readInt(stream);
			achievementBits = StreamUtil.readInt(stream);
			achievementBitsB = StreamUtil.readInt(stream);
			achievementBitsC = StreamUtil.readInt(stream);
			menuBits = StreamUtil.readInt(stream);
			statusBits = StreamUtil.readInt(stream);

			for(index = 0; index < adActive.length; ++index) {
				adActive[index] = StreamUtil.readBoolean(stream);
			}

			timerExpired = StreamUtil.readBoolean(stream);
			phaseTimer = StreamUtil.readInt(stream);
			// Derived totals such as totalQuality and activeAds are not saved. refreshStats
			// rebuilds them from the loaded stalls and unlock flags.
			MapCamera.instance().layoutBounds();
			getInstance().refreshStats();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Writes every persisted field in the order load reads it; any field added here needs the
	 * matching read at the same position. The per-table arrays must exist, so reset or load has to
	 * run first. Stream errors reach the caller, unlike load, which swallows them.
	 */
	public final void save(OutputStream stream) throws IOException {
		StreamUtil.writeInt(stream, saveVersion);
		StreamUtil.writeInt(stream, saveRevision);
		StreamUtil.writeInt(stream, saveLayout);
		StreamUtil.writeInt(stream, coins);
		StreamUtil.writeInt(stream, wealthCounter);
		StreamUtil.writeInt(stream, priceBase);
		StreamUtil.writeInt(stream, priceRange);

		int index;
		for(index = 0; index < gameData.buildings.length; ++index) {
			StreamUtil.writeInt(stream, itemStock[index]);
		}

		for(index = 0; index < gameData.buildings.length; ++index) {
			StreamUtil.writeBoolean(stream, itemEnabled[index]);
		}

		for(index = 0; index < gameData.buildings.length; ++index) {
			StreamUtil.writeBoolean(stream, itemSoldOut[index]);
		}

		for(index = 0; index < gameData.buildings.length; ++index) {
			StreamUtil.writeBoolean(stream, itemStockFlag[index]);
		}

		StreamUtil.writeInt(stream, dayCounter);
		StreamUtil.writeInt(stream, arrivalCount);

		int inner;
		for(index = 0; index < goalsMet.length; ++index) {
			StreamUtil.writeBoolean(stream, goalsMet[index]);
		}

		StreamUtil.writeInt(stream, stage);
		StreamUtil.writeInt(stream, adBudgetB);
		StreamUtil.writeInt(stream, peakSales);

		for(index = 0; index < counters.length; ++index) {
			StreamUtil.writeInt(stream, counters[index]);
		}

		for(index = 0; index < statHistory.length; ++index) {
			for(inner = 0; inner < statHistory[index].length; ++inner) {
				for(int month = 0; month < statHistory[index][inner].length; ++month) {
					StreamUtil.writeInt(stream, statHistory[index][inner][month][0]);
					StreamUtil.writeInt(stream, statHistory[index][inner][month][1]);
				}
			}
		}

		StreamUtil.writeInt(stream, sales);
		StreamUtil.writeInt(stream, extraSales);

		for(index = 0; index < catSales.length; ++index) {
			StreamUtil.writeInt(stream, catSales[index]);
		}

		for(index = 0; index < statSamples.length; ++index) {
			StreamUtil.writeInt(stream, statSamples[index]);
		}

		for(index = 0; index < statBuckets.length; ++index) {
			StreamUtil.writeInt(stream, statBuckets[index]);
		}

		StreamUtil.writeInt(stream, frenzyFlag);
		StreamUtil.writeInt(stream, frenzyTimer);
		StreamUtil.writeInt(stream, mood);
		StreamUtil.writeInt(stream, moodGoal);
		StreamUtil.writeInt(stream, targetTimer);
		StreamUtil.writeInt(stream, targetDrift);
		StreamUtil.writeInt(stream, target);

		for(index = 0; index < gameData.mapObjects.length; ++index) {
			StreamUtil.writeInt(stream, stockCounts[index]);
		}

		for(index = 0; index < gameData.mapObjects.length; ++index) {
			StreamUtil.writeBoolean(stream, stockAvailable[index]);
		}

		for(index = 0; index < gameData.mapObjects.length; ++index) {
			StreamUtil.writeBoolean(stream, stockSoldOut[index]);
		}

		for(index = 0; index < gameData.rooms.length; ++index) {
			StreamUtil.writeBoolean(stream, adFlagsA[index]);
		}

		for(index = 0; index < gameData.rooms.length; ++index) {
			StreamUtil.writeBoolean(stream, adFlagsB[index]);
		}

		for(index = 0; index < gameData.rooms.length; ++index) {
			StreamUtil.writeBoolean(stream, adFlagsC[index]);
		}

		for(index = 0; index < gameData.rooms.length; ++index) {
			StreamUtil.writeBoolean(stream, adFlagsD[index]);
		}

		for(index = 0; index < gameData.npcs.length; ++index) {
			StreamUtil.writeBoolean(stream, productUnlocked[index]);
		}

		for(index = 0; index < gameData.events.length; ++index) {
			StreamUtil.writeBoolean(stream, customerUnlocked[index]);
		}

		for(index = 0; index < slotLevels.length; ++index) {
			StreamUtil.writeInt(stream, slotLevels[index]);
		}

		StreamUtil.writeInt(stream, weatherToday);
		StreamUtil.writeInt(stream, weatherNext);

		for(index = 0; index < weatherWeights.length; ++index) {
			StreamUtil.writeInt(stream, weatherWeights[index]);
		}

		StreamUtil.writeBoolean(stream, middleWindowFlag);
		StreamUtil.writeInt(stream, middleWindowCount);
		StreamUtil.writeInt(stream, middleWindowMode);
		// The id count goes first so load knows how many ints follow.
		StreamUtil.writeInt(stream, buildingIds.size());

		for(index = 0; index < buildingIds.size(); ++index) {
			StreamUtil.writeInt(stream, ((Integer)buildingIds.elementAt(index)).intValue());
		}

		frenzyCounter.writeState(stream);
		StreamUtil.writeInt(stream, tickPhase);
		StreamUtil.writeInt(stream, statWeightA);
		StreamUtil.writeInt(stream, statWeightB);
		StreamUtil.writeInt(stream, statWeightC);
		StreamUtil.writeInt(stream, statWeightD);
		StreamUtil.writeInt(stream, achievementBits);
		StreamUtil.writeInt(stream, achievementBitsB);
		StreamUtil.writeInt(stream, achievementBitsC);
		StreamUtil.writeInt(stream, menuBits);
		StreamUtil.writeInt(stream, statusBits);

		for(index = 0; index < adActive.length; ++index) {
			StreamUtil.writeBoolean(stream, adActive[index]);
		}

		StreamUtil.writeBoolean(stream, timerExpired);
		StreamUtil.writeInt(stream, phaseTimer);
	}

	public final void drawEffects(Painter p) {
		int x = TownScreen.canvas.getWidth() - 7 - TownScreen.canvas.getMarginX();
		int baseY = TownScreen.canvas.getHeight() - 29;

		for(int slot = 0; slot < adRunning.length; ++slot) {
			if (adRunning[slot] && adAge[slot] >= stageTicks[0]) {
				if (adAge[slot] < stageTicks[1]) {
					this.drawDelta(p, adPower[slot], x, baseY + 2 - adTimers[slot].value / 10000);
				} else if (adAge[slot] < stageTicks[2]) {
					int y = baseY + 2 - adTimers[slot].value / 10000;
					if (y > baseY) {
						y = baseY;
					}

					this.drawDelta(p, adPower[slot], x, y);
				} else {
					this.drawDelta(p, adPower[slot], x, baseY);
				}
			}
		}

	}

	/**
	 * Sets up a new game. Money and gauge get defaults, with sales at half the cap, 10000. Unlock
	 * arrays are allocated and seeded from the table flags, the ad timers are recreated, and the
	 * calendar-dependent mood fields restart. buildingIds is appended to, not cleared.
	 */
	public final void reset() {
		coins = 10;
		priceBase = 1000;
		priceRange = 1000;
		sales = this.getCap() / 2;
		itemStock = new int[gameData.buildings.length];
		itemEnabled = new boolean[gameData.buildings.length];
		itemSoldOut = new boolean[gameData.buildings.length];
		itemStockFlag = new boolean[gameData.buildings.length];

		int index;
		for(index = 0; index < gameData.buildings.length; ++index) {
			if (gameData.buildings[index] != null) {
				// Buildings with flag 1 or initial stock start enabled and listed in buildingIds.
				// Cost 0 marks a building sold out. Null table entries are skipped.
				if (gameData.buildings[index].hasFlag(1) || gameData.buildings[index].initialStock > 0) {
					itemEnabled[index] = true;
					buildingIds.addElement(new Integer(index));
				}

				if (gameData.buildings[index].initialStock > 0) {
					itemStock[index] = gameData.buildings[index].initialStock;
				}

				if (gameData.buildings[index].cost == 0) {
					itemSoldOut[index] = true;
				}

				itemStockFlag[index] = false;
			}
		}

		stockCounts = new int[gameData.mapObjects.length];
		stockAvailable = new boolean[gameData.mapObjects.length];
		stockSoldOut = new boolean[gameData.mapObjects.length];

		for(index = 0; index < gameData.mapObjects.length; ++index) {
			// Map objects with flag 1 start available; null entries are skipped.
			if (gameData.mapObjects[index] != null && gameData.mapObjects[index].hasFlag(1)) {
				stockAvailable[index] = true;
			}
		}

		adFlagsA = new boolean[gameData.rooms.length];
		adFlagsB = new boolean[gameData.rooms.length];
		adFlagsC = new boolean[gameData.rooms.length];
		adFlagsD = new boolean[gameData.rooms.length];

		for(index = 0; index < gameData.rooms.length; ++index) {
			if (gameData.rooms[index] != null) {
				if (gameData.rooms[index].hasFlag(1)) {
					adFlagsA[index] = true;
				}

				// A room's price is kept in its rank column.
				if (gameData.rooms[index].rank == 0) {
					adFlagsD[index] = true;
				}
			}
		}

		productUnlocked = new boolean[gameData.npcs.length];

		// Each NPC with flag bit 1 starts unlocked through markSeenN.
		for(index = 0; index < gameData.npcs.length; ++index) {
			productUnlocked[index] = false;
			if (BitFlags.isSet(gameData.npcs[index].flags, 1)) {
				this.markSeenN(gameData.npcs[index]);
			}
		}

		customerUnlocked = new boolean[gameData.events.length];

		for(index = 0; index < gameData.events.length; ++index) {
			customerUnlocked[index] = false;
			if (gameData.events[index] != null && BitFlags.isSet(gameData.events[index].flags, 1)) {
				this.markSeenC(gameData.events[index]);
			}
		}

		// -1 marks an empty slot; monthlyUpdate skips these.
		for(index = 0; index < slotLevels.length; ++index) {
			slotLevels[index] = -1;
		}

		weatherToday = 0;
		weatherNext = 0;
		stage = 0;
		// The first mood goal is drawn after 4 updateMood calls. Until then mood stays at 50
		// because drift is 0.
		targetTimer = 4;
		mood = 50;
		moodGoal = 50;
		targetDrift = 0;
		adTimers = new Oscillator[3];
		adRunning = new boolean[3];
		adAge = new int[3];

		for(index = 0; index < 3; ++index) {
			adTimers[index] = new Oscillator();
		}

		// Sets achievement bit 67108864 on top of whatever bits are already present.
		achievementBits = BitFlags.set(achievementBits, 67108864);
		statusBits = BitFlags.clear(statusBits, 4);
		statusBits = BitFlags.clear(statusBits, 8);
		phaseTimer = 0;
		timerExpired = false;
	}

	public final void advanceTime(int elapsed) {
		// 10800 ticks make one period, 4 periods a month and 12 months a year. For example, 10700
		// stored ticks plus 200 elapsed gives 100 ticks in the next period. From period 3, that
		// rolls into the next month at period 0.
		int ticks = gameData.saveData.values[4] + elapsed;
		int year = gameData.saveData.values[1];
		int month = gameData.saveData.values[2];
		int period = gameData.saveData.values[3];

		for(; ticks >= 10800; ticks -= 10800) {
			++period;
			if (period >= 4) {
				++month;
				period = 0;
				if (month >= 12) {
					++year;
					month = 0;
				}
			}
		}

		// The carried year and month are stored here, the period and ticks after the close-time check below.
		gameData.saveData.values[1] = year;
		gameData.saveData.values[2] = month;

		// One-time carry-over of unlocks into the system save when year 16, month 4 begins.
		++year;
		if (year == 16) {
			++month;
			if (month == 4) {
				if (period + 1 == 1) {
					if (!BitFlags.isSet(achievementBits, 1)) {
						achievementBits = BitFlags.set(achievementBits, 1);
						gameData.networkHandler.post(Message.create(1, "15"));
						gameData.networkHandler.post(new Message(15));

						try {
							// Reads blob 0 as one flag per building, ORs in enabled kind-0
							// buildings with listMode 1, and writes it back. Blob 1 gets the same
							// for rooms from adFlagsA. Both are persisted afterwards.
							boolean[] unlockedBuildings = new boolean[gameData.buildings.length];
							ByteArrayInputStream buildingInput = new ByteArrayInputStream(gameData.sysSave.blobs[0]);

							int index;
							for(index = 0; index < unlockedBuildings.length; ++index) {
								unlockedBuildings[index] = StreamUtil.readBoolean(buildingInput);
							}

							buildingInput.close();

							for(index = 0; index < gameData.buildings.length; ++index) {
								if (itemEnabled[index] && gameData.buildings[index].kind == 0 && gameData.buildings[index].listMode == 1) {
									unlockedBuildings[index] = true;
								}
							}

							ByteArrayOutputStream buildingOutput = new ByteArrayOutputStream();

							for(index = 0; index < unlockedBuildings.length; ++index) {
								StreamUtil.writeBoolean(buildingOutput, unlockedBuildings[index]);
							}

							gameData.sysSave.blobs[0] = buildingOutput.toByteArray();
							buildingOutput.close();
							boolean[] unlockedRooms = new boolean[gameData.rooms.length];
							ByteArrayInputStream roomInput = new ByteArrayInputStream(gameData.sysSave.blobs[1]);

							for(index = 0; index < unlockedRooms.length; ++index) {
								unlockedRooms[index] = StreamUtil.readBoolean(roomInput);
							}

							roomInput.close();

							for(index = 0; index < gameData.rooms.length; ++index) {
								if (adFlagsA[index]) {
									unlockedRooms[index] = true;
								}
							}

							ByteArrayOutputStream roomOutput = new ByteArrayOutputStream();

							for(index = 0; index < unlockedRooms.length; ++index) {
								StreamUtil.writeBoolean(roomOutput, unlockedRooms[index]);
							}

							gameData.sysSave.blobs[1] = roomOutput.toByteArray();
							roomOutput.close();
							gameData.persistSysSave();
						} catch (Exception e) {
							e.printStackTrace();
						}

						// These flags are set even if the blob merge threw, because the exception
						// is caught just above.
						gameData.saveData.values[12] = 1;
						gameData.sysSave.values[11] = 1;
					}
				}
			}
		}

		// isCloseTime still reads the old period and ticks, which are stored below. So the closing
		// notice shows only on the call where the new time first crosses period 3 at 25 percent.
		if (!this.isCloseTime()) {
			int percent = MathUtil.interpolateInt(ticks, 0, 10800, 0, 100, true);
			boolean closing = period >= closeHour / 100 && (period != closeHour / 100 || percent >= closeHour % 100);
			if (closing) {
				gameData.networkHandler.showNotice("到了关店时间了。", 1);
			}
		}

		gameData.saveData.values[3] = period;
		gameData.saveData.values[4] = ticks;
	}

	/**
	 * The second tween starts at a vertical offset of y * 10000. drawBubbles divides offsets by
	 * 10000 when placing glyphs.
	 */
	public final void spawnBubble(int x, int y, int delay) {
		bubbles[bubbleIndex].start(75, 0, 0, 0, 14, delay + 22, 0, x, y + 200);
		bubbleIndex = (bubbleIndex + 1) % bubbles.length;
		bubbles[bubbleIndex].start(75, 1, 0, y * 10000, 22, delay, 0, x, 200);
		bubbleIndex = (bubbleIndex + 1) % bubbles.length;
	}

	public final void addStatB(int amount, int category, boolean addToTotal) {
		// Column 1 counterpart of addStatA for the current month.
		statHistory[0][category][gameData.saveData.values[2]][1] += amount;
		if (addToTotal) {
			statHistory[0][5][gameData.saveData.values[2]][1] += amount;
		}

	}

	public final void removeCustomer(Stall stall) {
		stalls.removeElement(stall);
	}

	public final void removeItem(ItemTemplate item) {
		if (item.listMode == 2) {
			// Only listMode 2 ids are removed, and removeElement drops only the first matching
			// entry.
			buildingIds.removeElement(new Integer(item.typeId));
		}

	}

	public final void drawBubbles(Painter p) {
		// shakeTicks counts down one per draw call. While it is positive, every bubble is shifted
		// right by half of the canvas width beyond 240.
		if (TownScreen.shakeTicks > 0) {
			TownScreen.shaking = true;
			TownScreen.shakeTicks--;
		} else {
			TownScreen.shaking = false;
		}

		int shakeOffset = 0;
		if (TownScreen.shaking) {
			shakeOffset = (TownScreen.canvas.getWidth() - 240) / 2;
		}

		for(int index = 0; index < this.bubbles.length; ++index) {
			// Only active tweens whose delay has reached 0 are drawn. Types 0 and 2 play frames
			// 1..6 across their duration; types 1 and 3 draw frame 0 following the vertical
			// offset. Types 2 and 3 take map positions through MapCamera, while types 0 and 1 use
			// screen positions.
			if (this.bubbles[index].active && this.bubbles[index].delay <= 0) {
				if (this.bubbles[index].originY != 0 && this.bubbles[index].originY != 2) {
					if (this.bubbles[index].originY == 1 || this.bubbles[index].originY == 3) {
						// Half the rolls give no jitter. The other half give +1 for even values
						// and -1 for odd ones, so the glyph wobbles by one pixel.
						int roll = MathUtil.randomBelow(100);
						int jitter = 0;
						if (roll < 50) {
							jitter = roll % 2 == 0 ? 1 : -1;
						}

						if (this.bubbles[index].originY == 1) {
							int drawX = jitter + this.bubbles[index].anchor[0] + shakeOffset;
							int baseY = this.bubbles[index].anchor[1];
							AppData.drawGlyph(p, drawX, this.bubbles[index].offset[1] / 10000 + baseY, gameData.fontSecondary.images[39], gameData.fontSecondary.regions[75], 0);
						} else if (this.bubbles[index].originY == 3) {
							int[] screenPos = MapCamera.toScreenPos(this.bubbles[index].anchor);
							int drawX = jitter + screenPos[0] + shakeOffset;
							int baseY = screenPos[1];
							AppData.drawGlyph(p, drawX, this.bubbles[index].offset[1] / 10000 + baseY, gameData.fontSecondary.images[39], gameData.fontSecondary.regions[75], 0);
						}
					}
				} else {
					int frame = MathUtil.interpolateInt(this.bubbles[index].elapsed, 0, this.bubbles[index].duration - 1, 1, 6, true);
					if (this.bubbles[index].originY == 0) {
						AppData.drawGlyph(p, this.bubbles[index].anchor[0] + shakeOffset, this.bubbles[index].anchor[1], gameData.fontSecondary.images[39], gameData.fontSecondary.regions[75], frame);
					} else if (this.bubbles[index].originY == 2) {
						int[] screenPos = MapCamera.toScreenPos(this.bubbles[index].anchor);
						AppData.drawGlyph(p, screenPos[0] + shakeOffset, screenPos[1], gameData.fontSecondary.images[39], gameData.fontSecondary.regions[75], frame);
					}
				}
			}
		}

	}

	/**
	 * Checks the current stage's task against the given year and month: category 1 sales, stall
	 * count, message queue size, and whether a stall of the required building exists. Flags only
	 * ever turn true here. Batch id 1 forces all four true. At stage 5 nothing is checked. The
	 * shared goalsMet array itself is returned.
	 */
	public final boolean[] getEventFlags(int year, int month) {
		if (stage != 5) {
			Effect task = gameData.tasks[stage];
			if (statHistory[year][1][month][0] >= task.left) {
				goalsMet[0] = true;
			}

			if (stalls.size() >= task.right) {
				goalsMet[1] = true;
			}

			Message.prepare(2);
			if (Message.queue.size() >= task.top) {
				goalsMet[2] = true;
			}

			for(int index = 0; index < stalls.size(); ++index) {
				Stall stall = (Stall)stalls.elementAt(index);
				if (task.bottom == stall.tile.card.typeId) {
					goalsMet[3] = true;
					break;
				}
			}

			if (Effect.batchId == 1) {
				for(int index = 0; index < goalsMet.length; ++index) {
					goalsMet[index] = true;
				}
			}

			return goalsMet;
		} else {
			return goalsMet;
		}
	}

	// Returns the lowest tier number not yet taken by a stall of the given building.
	public final int findMostCommonChoice(int buildingId) {
		// Collects the tiers already used for this building and tries 0, 1, 2 upward. For example,
		// tiers {0, 1, 3} give 2. The search ends because the list is finite.
		Vector tiers = new Vector();

		for(int index = 0; index < stalls.size(); ++index) {
			Stall stall = (Stall)stalls.elementAt(index);
			if (stall.tile.card.typeId == buildingId) {
				tiers.addElement(new Integer(stall.tier));
			}
		}

		if (tiers.size() != 0) {
			int candidate = 0;
			while (true) {
				boolean free = true;

				for(int index = 0; index < tiers.size(); ++index) {
					if (candidate == ((Integer)tiers.elementAt(index)).intValue()) {
						free = false;
						break;
					}
				}

				if (free) {
					return candidate;
				}

				++candidate;
			}
		}

		return 0;
	}

	public final int computeScore(Stall stall) {
		// adBudgetB picks the task, capped at the last one, so values past the table reuse the
		// final task.
		int taskIndex = this.adBudgetB;
		if (taskIndex > gameData.tasks.length - 1) {
			taskIndex = gameData.tasks.length - 1;
		}

		Effect task = gameData.tasks[taskIndex];
		int income = 0;

		for(int month = 0; month < 12; ++month) {
			income += stall.incomeByDay[0][month];
		}

		// Each input is mapped into 0..100 across the task's range and clamped: yearly income,
		// quality and capped price.
		int incomeScore = MathUtil.interpolateInt(income, task.minRange[0], task.minRange[1], 0, 100, true);
		int qualityScore = MathUtil.interpolateInt(MathUtil.scaleToSpeed(stall.getCappedQuality()), task.maxRange[0], task.maxRange[1], 0, 100, true);
		int priceScore = MathUtil.interpolateInt(MathUtil.scaleToSpeed(stall.getCappedPrice()), task.startPos[0], task.startPos[1], 0, 100, true);
		// Weights are 60/20/20 and the result is truncated. For example, 100, 50 and 0 give 70.
		// With upper 100 and endPos 0..50, that maps to 35.
		int score = (int)(((float)incomeScore * 0.6F + (float)qualityScore * 0.2F + (float)priceScore * 0.2F) / 1.0F);
		// With adBudgetB 4 the scale tops out at 93, so a weighted score of 93 already earns
		// endPos[1].
		int upper = this.adBudgetB == 4 ? 93 : 100;
		score = MathUtil.interpolateInt(score, 0, upper, task.endPos[0], task.endPos[1], true);
		return Effect.sequence == 1 ? task.endPos[1] : score;
	}

	public final int indexOfItem(ItemTemplate item) {
		return this.itemList.indexOf(item);
	}

	public final void updateBubbles() {
		for(int index = 0; index < this.bubbles.length; ++index) {
			this.bubbles[index].step();
		}

	}

	public final void checkAchievements() {
		// The first time stage reaches 3, bit 2 is set and GameState is reset to waiting.
		if (stage >= 3 && !BitFlags.isSet(achievementBits, 2)) {
			achievementBits = BitFlags.set(achievementBits, 2);
			GameState.getInstance().resetToWait();
		}

	}

	public final void addCoins(int amount) {
		// coins caps at 9999, but wealthCounter keeps the full amount. For example, 9990 plus 20
		// leaves coins at 9999 and adds 20 to wealthCounter.
		coins = AppData.minInt(coins + amount, 9999);
		wealthCounter += amount;
	}

	public final void countEmptyStall(Stall stall) {
		++emptyStallCount;
		// The event fires only on exactly the tenth call, and bit 256 keeps it to once.
		if (emptyStallCount == 10 && !BitFlags.isSet(achievementBitsC, 256)) {
			achievementBitsC = BitFlags.set(achievementBitsC, 256);
			AppData.getInstance().runEvent(14, stall.tile.card.name);
		}

	}

	public final void endYear() {
		// Year 0 is copied into year 1 and then cleared, so year 1 always holds the previous
		// year. monthlyUpdate reads it for January.
		for(int category = 0; category < this.statHistory[0].length; ++category) {
			for(int month = 0; month < statHistory[0][category].length; ++month) {
				this.statHistory[1][category][month][0] = this.statHistory[0][category][month][0];
				this.statHistory[1][category][month][1] = this.statHistory[0][category][month][1];
				this.statHistory[0][category][month][0] = 0;
				this.statHistory[0][category][month][1] = 0;
			}
		}

		// Each stall gets rollDay after the statistics shift.
		for(int index = 0; index < this.stalls.size(); ++index) {
			((Stall)this.stalls.elementAt(index)).rollDay();
		}

		this.dayCounter = 0;
	}

	public final void removeCoins(int amount) {
		// coins floors at 0; wealthCounter is not reduced.
		coins = AppData.maxInt(coins - amount, 0);
	}

	public final int sumStat(int month) {
		// Sums row 0 of each stall's incomeByDay for the month index 0..11.
		int total = 0;

		for(int index = 0; index < this.stalls.size(); ++index) {
			total += ((Stall)this.stalls.elementAt(index)).incomeByDay[0][month];
		}

		return total;
	}

	/**
	 * Monthly settlement. The weather rolled earlier takes effect and is announced, the month's
	 * counter resets, and stalls collect rewards. Fees are charged for fee-bearing grid cells and
	 * for filled event slots. NPC selections are redrawn per area, and peakSales takes last
	 * month's sales if higher.
	 */
	public final void monthlyUpdate() {
		weatherToday = weatherNext;
		if (weatherToday == 2 && !BitFlags.isSet(achievementBits, 4096)) {
			achievementBits = BitFlags.set(achievementBits, 4096);
			gameData.networkHandler.post(Message.create(59, (String)null));
		}

		if (weatherToday == 2) {
			gameData.networkHandler.showNotice(rainMessages[MathUtil.randomBelow(rainMessages.length)], 120);
		} else if (weatherToday == 3) {
			gameData.networkHandler.showNotice(snowMessages[MathUtil.randomBelow(snowMessages.length)], 120);
		}

		counters[gameData.saveData.values[2]] = 0;

		for(int index = 0; index < stalls.size(); ++index) {
			((Stall)stalls.elementAt(index)).collectReward();
		}

		BattleSlot[][] cells = MapGrid.getInstance().cells;

		// The grid is scanned as a fixed 20 rows by 30 columns. Active cells with a kind 4 card,
		// or with a pending kind 2 or 3 card, are charged their first fee and booked under
		// addStatB category 1.
		for(int row = 0; row < 20; ++row) {
			for(int column = 0; column < 30; ++column) {
				if (cells[row][column].active) {
					if (cells[row][column].card != null && cells[row][column].card.kind == 4) {
						this.addStatB(cells[row][column].card.fees[0], 1, true);
						gameData.subtractMoney(cells[row][column].card.fees[0]);
					}

					if (cells[row][column].pendingCard != null && (cells[row][column].pendingCard.kind == 2 || cells[row][column].pendingCard.kind == 3)) {
						this.addStatB(cells[row][column].pendingCard.fees[0], 1, true);
						gameData.subtractMoney(cells[row][column].pendingCard.fees[0]);
					}
				}
			}
		}

		gameData.networkHandler.showNotice("支付维护费补充库存", 60);

		for(int slot = 0; slot < slotLevels.length; ++slot) {
			// Empty slots (-1) are skipped; each filled slot charges its event's cost under
			// category 2.
			if (slotLevels[slot] != -1) {
				gameData.subtractMoney(gameData.events[slotLevels[slot]].cost);
				this.addStatB(gameData.events[slotLevels[slot]].cost, 2, true);
			}
		}

		LaneTrack.getInstance().startMoving();

		for(int index = 0; index < gameData.npcs.length; ++index) {
			gameData.npcs[index].selected = false;
		}

		// Per area except index 1, unlocked NPCs share 100 points. picks = (100 -
		// statBuckets[bucket]) / share. Areas 0, 2 and 3 use buckets 0, 1 and 2. For example, 4
		// candidates give share 25, and a bucket of 40 gives 2 picks. A single candidate gives
		// share 100, so picks is 0 for any bucket from 20 to 100.
		if (GameState.getInstance().isActive()) {
			Vector candidates = new Vector();

			for(int areaIndex = 0; areaIndex < gameData.areas.length; ++areaIndex) {
				if (areaIndex != 1) {
					AreaData area = gameData.areas[areaIndex];
					if (candidates.size() > 0) {
						candidates.removeAllElements();
					}

					for(int npcIndex = 0; npcIndex < gameData.npcs.length; ++npcIndex) {
						if (gameData.npcs[npcIndex].areaId == area.id && productUnlocked[npcIndex]) {
							candidates.addElement(gameData.npcs[npcIndex]);
						}
					}

					if (candidates.size() != 0) {
						int share = 100 / candidates.size();
						int bucket;
						if (areaIndex > 1) {
							bucket = areaIndex - 1;
						} else {
							bucket = areaIndex;
						}

						int picks;
						if (share != 0) {
							picks = (100 - statBuckets[bucket]) / share;
						} else {
							picks = 0;
						}

						for(int pick = 0; pick < picks; ++pick) {
							// The draw range n - picks + 1 stays fixed. After k < picks
							// selections, n - k unselected remain, which is more than the largest
							// draw, so each pick marks exactly one NPC.
							int chosen = MathUtil.randomBelow(candidates.size() - picks + 1);
							int position = 0;

							for(int index = 0; index < candidates.size(); ++index) {
								NpcData npc = (NpcData)candidates.elementAt(index);
								if (!npc.selected) {
									if (chosen == position) {
										npc.selected = true;
										break;
									}

									++position;
								}
							}
						}
					}
				}
			}
		}

		int lastMonthSales;
		// In month 0 the previous month is December of the copied year.
		if (gameData.saveData.values[2] == 0) {
			lastMonthSales = this.statHistory[1][1][11][0];
		} else {
			lastMonthSales = this.statHistory[0][1][gameData.saveData.values[2] - 1][0];
		}

		if (peakSales < lastMonthSales) {
			peakSales = lastMonthSales;
		}

	}

	public final void rollWeather() {
		// Picks by weight. The first weather whose running sum exceeds the roll wins. For example,
		// the starting weights total 2650, and a roll below 2500 picks weather 0.
		int roll = MathUtil.randomBelow(weatherWeights[0] + weatherWeights[1] + weatherWeights[2]);
		int cumulative = 0;

		for(int index = 0; index < weatherWeights.length; ++index) {
			cumulative += weatherWeights[index];
			if (roll < cumulative) {
				weatherNext = index;
				break;
			}
		}

		// Adjusts weights by the picked index before any conversion to 3. For example, picking 0
		// from 2500, 100, 50 gives 2360, 120, 60. The picked weight never falls below 1.
		weatherWeights[weatherNext] += -weatherSteps[weatherNext] * 2;
		weatherWeights[(weatherNext + 1) % 3] += weatherSteps[(weatherNext + 1) % 3];
		weatherWeights[(weatherNext + 2) % 3] += weatherSteps[(weatherNext + 2) % 3];
		if (weatherWeights[weatherNext] <= 0) {
			weatherWeights[weatherNext] = 1;
		}

		int nextMonth = (gameData.saveData.values[2] + 1) % 12;
		// Rain rolled for a month in season 3 turns into snow half the time.
		if (weatherNext == 2 && monthToSeason(nextMonth) == 3 && MathUtil.randomBelow(100) < 50) {
			weatherNext = 3;
		}

		// While the stored year is 0 or 1, rain and snow are replaced by weather 1.
		if (gameData.saveData.values[1] + 1 <= 2 && (weatherNext == 2 || weatherNext == 3)) {
			weatherNext = 1;
		}

		TownScreen.markDirty();
		// Projects next month's mood as mood plus drift. It is clamped with year and month
		// advanced one month ahead: 41..79 through one-based month 10 of the first year, 21..79
		// through month 4 of the second, and 0..100 after that.
		target = mood;
		target += targetDrift;
		int upper = 100;
		int year = gameData.saveData.values[1];
		int month = (gameData.saveData.values[2] + 1) % 12;
		if (month == 0) {
			++year;
		}

		int lower;
		if (year + 1 == 1 && month + 1 <= 10) {
			lower = 41;
			upper = 79;
		} else if (year + 1 == 2 && month + 1 <= 4) {
			lower = 21;
			upper = 79;
		} else {
			lower = 0;
		}

		if (target < lower) {
			target = lower;
		}

		if (target > upper) {
			target = upper;
		}

	}

	public final ItemTemplate getItem(int index) {
		return (ItemTemplate)this.itemList.elementAt(index);
	}

	public final void updateMood() {
		// Per-period mood step: apply drift, clamp, and when targetTimer runs out, draw a new
		// goal. Then fire mood achievements, scene checks and stall delays. On period index 1 it
		// also charges and applies the active ads.
		mood += targetDrift;
		// One-based month count. For example, year 0 month 0 gives 13, which clamps mood to
		// 41..79. Year 3 month 3 gives 52, which widens it to 21..79, and 100 or more allows
		// 0..100.
		int monthIndex = (gameData.saveData.values[1] + 1) * 12 + (gameData.saveData.values[2] + 1);
		int lower;
		int upper;
		if (monthIndex < 52) {
			lower = 41;
			upper = 79;
		} else if (monthIndex < 100) {
			lower = 21;
			upper = 79;
		} else {
			lower = 0;
			upper = 100;
		}

		if (mood < lower) {
			mood = lower;
			targetDrift = 0;
		}

		if (mood > upper) {
			mood = upper;
			targetDrift = 0;
		}

		--targetTimer;
		if (targetTimer <= 0) {
			int moodLevel = mood / 20;
			if (moodLevel > 4) {
				moodLevel = 4;
			}

			// Low mood levels add to the bonus and high levels subtract. Level 2 resets it to 0.
			if (moodLevel == 0) {
				reputationBonus += 15;
			} else if (moodLevel == 1) {
				reputationBonus += 10;
			} else if (moodLevel == 3) {
				--reputationBonus;
			} else if (moodLevel == 4) {
				reputationBonus -= 7;
			} else {
				reputationBonus = 0;
			}

			// The new timer is 2 or 3 calls; it also divides the drift below, so it is never 0.
			targetTimer = MathUtil.randomBelow(2) + 2;
			int roll = MathUtil.randomBelow(reputationBonus + 100);
			int step = 0;

			// step is the first threshold index the roll falls under. A roll past all five gives
			// step 0. For example, with no bonus a roll of 65 passes 7, 19 and 59 and stops at 84,
			// giving step 3.
			while (true) {
				if (step >= moodThresholds.length) {
					step = 0;
					break;
				}

				int threshold = moodThresholds[step];
				if (step >= 3 && reputationBonus > 0) {
					threshold += reputationBonus;
				}

				if (roll < threshold) {
					break;
				}

				++step;
			}

			// Step 2 keeps the current 20-point band and each step moves it by 20. For example,
			// mood 47 with step 3 gives 60..80 and a goal drawn from 60..79. Mood 10 with step 0
			// clamps both ends to 0, giving goal 0.
			int bandBase = mood / 20 * 20;
			int bandLow = bandBase + (step - 2) * 20;
			int bandHigh = (step - 2) * 20 + (bandBase + 20);
			if (bandLow < 0) {
				bandLow = 0;
			}

			if (bandLow > 100) {
				bandLow = 100;
			}

			if (bandHigh < 0) {
				bandHigh = 0;
			}

			if (bandHigh > 100) {
				bandHigh = 100;
			}

			if (bandLow == bandHigh) {
				moodGoal = bandLow;
			} else {
				moodGoal = MathUtil.randomBelow(bandHigh - bandLow) + bandLow;
			}

			// Integer division rounds toward zero. For example, goal 70 from mood 47 over 3 calls
			// moves mood by 7 per call.
			targetDrift = (moodGoal - mood) / targetTimer;
		}

		// Mood in 20..39 sets bit 2048 and posts message 58 once. Below 20, bit 128 of
		// achievementBitsC runs event 16 once.
		if (mood / 20 == 1 && !BitFlags.isSet(achievementBits, 2048)) {
			achievementBits = BitFlags.set(achievementBits, 2048);
			gameData.networkHandler.post(Message.create(58, (String)null));
		}

		if (mood / 20 == 0 && !BitFlags.isSet(achievementBitsC, 128)) {
			achievementBitsC = BitFlags.set(achievementBitsC, 128);
			AppData.getInstance().runEvent(16, AppData.getInstance().saveData.names[0]);
		}

		// At the first period of each month, outside a frenzy, the scene check uses 2 for low mood
		// and 3 otherwise.
		if (gameData.saveData.values[3] == 0 && frenzyFlag == 0) {
			if (mood / 20 == 0) {
				gameData.checkScene(2);
			} else {
				gameData.checkScene(3);
			}
		}

		for(int index = 0; index < stalls.size(); ++index) {
			((Stall)stalls.elementAt(index)).tickDelay();
		}

		if (statWeightB > 0) {
			--statWeightB;
		}

		this.updateCustomers();
		// Ads settle on period index 1. Higher mood picks a lower adEffects column. For example,
		// ads 0 and 2 at mood 50 use column 2, for an effect of 400 + 500 = 900 and a cost of 10 +
		// 320 = 330.
		if (gameData.saveData.values[3] + 1 == 2) {
			int moodLevel = mood / 20;
			int effectColumn = 4 - (moodLevel > 4 ? 4 : moodLevel);
			int totalCost = 0;
			int totalEffect = 0;

			for(int ad = 0; ad < adEffects.length; ++ad) {
				if (adActive[ad]) {
					totalCost += adEffects[ad][5];
					totalEffect += adEffects[ad][effectColumn];
				}
			}

			if (totalCost != 0) {
				gameData.subtractMoney(totalCost);
				this.addStatB(totalCost, 4, false);
				int percent = MathUtil.interpolateInt(totalEffect, 0, this.getCap(), 0, 100, true);
				// A combined effect under 1 percent of the cap shows a different notice and, once,
				// message 90 guarded by bit 512.
				if (percent == 0) {
					gameData.networkHandler.showNotice("现在只有一个宣传效果", 15);
					if (!BitFlags.isSet(achievementBitsB, 512)) {
						achievementBitsB = BitFlags.set(achievementBitsB, 512);
						gameData.networkHandler.post(Message.create(90, (String)null));
					}
				} else {
					String notice = StringUtils.fill(Localizer.localize("进行了宣传。人气<0>提高"), String.valueOf(percent));
					gameData.networkHandler.showNotice(notice, 15);
				}
			}

			if (totalEffect != 0) {
				// The summed effect goes in as kind 9, which is raw, so during a frenzy the money
				// is still charged but sales does not change.
				this.applyPromotion(9, totalEffect);
			}
		}

	}

	public final int getFloorBonus(int floor) {
		// Floors 5-8 read slot 2, 9-12 slot 1, 13-16 slot 0, and any other floor slot 3. An empty
		// slot returns -1.
		return floor >= 5 && floor <= 8 ? slotLevels[2] : (floor >= 9 && floor <= 12 ? slotLevels[1] : (floor >= 13 && floor <= 16 ? slotLevels[0] : slotLevels[3]));
	}

	public final void refreshStats() {
		// Rebuilds totals that are not saved. totalVisitors sums getCappedPrice, and averagePrice
		// is the truncated mean of getStock. activeAds counts unlocked NPCs of areas other than 1
		// whose level is below their area's and whose state is 1.
		totalQuality = 0;
		totalVisitors = 0;
		totalRating = 0;
		totalMaintenance = 0;
		totalSpent = 0;
		averagePrice = 0;
		if (stalls.size() > 0) {
			Stall stall;
			for(int index = 0; index < stalls.size(); ++index) {
				stall = (Stall)stalls.elementAt(index);
				totalQuality += stall.getCappedQuality();
				totalVisitors += stall.getCappedPrice();
				totalRating += stall.getRating();
				totalMaintenance += stall.getMaintenance();
				totalSpent += stall.getCappedReward();
				averagePrice += stall.getStock();
			}

			averagePrice /= stalls.size();
		}

		activeAds = 0;

		for(int areaIndex = 0; areaIndex < gameData.areas.length; ++areaIndex) {
			if (areaIndex != 1) {
				AreaData area = gameData.areas[areaIndex];

				for(int npcIndex = 0; npcIndex < gameData.npcs.length; ++npcIndex) {
					if (gameData.npcs[npcIndex].areaId == area.id && productUnlocked[npcIndex] && gameData.npcs[npcIndex].level < area.level && gameData.npcs[npcIndex].state == 1) {
						++activeAds;
					}
				}
			}
		}

	}

	/**
	 * Counts facilities on the fixed 20 by 30 grid. Pending cards count once, at their anchor
	 * cell: kind 2 goes to deliveredOrders and the rest to ordersSeen.
	 */
	public final void countShelves() {
		deliveredOrders = 0;
		ordersSeen = 0;
		fulfilledOrders = 0;
		BattleSlot[][] cells = MapGrid.getInstance().cells;

		for(int row = 0; row < 20; ++row) {
			for(int column = 0; column < 30; ++column) {
				// A facility counts once, at the cell whose slotCols[1] and slotRows[1] point to
				// itself.
				if (cells[row][column].pendingCard != null && cells[row][column].slotCols[1] == column && cells[row][column].slotRows[1] == row) {
					if (cells[row][column].pendingCard.kind == 2) {
						++deliveredOrders;
					} else {
						++ordersSeen;
					}
				}
			}
		}

		// Scans column by column. After counting an active kind 4 cell, ++row skips the cell below
		// it, so kind 4 cells at rows 4 and 5 count once, and rows 4 to 6 count twice.
		for(int column = 0; column < 30; ++column) {
			for(int row = 0; row < 20; ++row) {
				if (cells[row][column].active && cells[row][column].card != null && cells[row][column].card.kind == 4) {
					++fulfilledOrders;
					++row;
				}
			}
		}

	}

	public final int getCap() {
		// capBonus and extraSales can only raise the cap up to maxCap.
		int cap = baseCap + capBonus * extraSales;
		return cap > maxCap ? maxCap : cap;
	}

	public final boolean hasStall(int buildingId) {
		for(int index = 0; index < stalls.size(); ++index) {
			if (((Stall)stalls.elementAt(index)).tile.card.typeId == buildingId) {
				return true;
			}
		}

		return false;
	}

	public final void updateAdTimers() {
		// Only running slots advance; a slot stops once its age reaches stageTicks[3], 31.
		for(int slot = 0; slot < adRunning.length; ++slot) {
			if (adRunning[slot]) {
				adTimers[slot].tick();
				++adAge[slot];
				if (adAge[slot] >= stageTicks[3]) {
					adRunning[slot] = false;
				}
			}
		}

	}

	public final boolean isCloseTime() {
		// Converts ticks into a percentage of the period. For example, 2700 of 10800 is 25, so
		// period 3 at 2700 ticks is closing time, as is period 2 never. advanceTime rolls over at
		// period 4, so later periods do not occur.
		int percent = MathUtil.interpolateInt(gameData.saveData.values[4], 0, 10800, 0, 100, true);
		return gameData.saveData.values[3] >= closeHour / 100 && (gameData.saveData.values[3] != closeHour / 100 || percent >= closeHour % 100);
	}

	public final boolean hasBuilding(int buildingId) {
		// Checks three places in order: the unlocked id list, the stalls, and for ids 6, 7 and 8
		// also the active grid cells.
		int index;
		if (this.buildingIds.size() > 0) {
			for(index = 0; index < this.buildingIds.size(); ++index) {
				if (buildingId == ((Integer)this.buildingIds.elementAt(index)).intValue()) {
					return true;
				}
			}
		}

		for(index = 0; index < this.stalls.size(); ++index) {
			if (((Stall)this.stalls.elementAt(index)).tile.card.typeId == buildingId) {
				return true;
			}
		}

		if (buildingId == 6 || buildingId == 7 || buildingId == 8) {
			BattleSlot[][] cells = MapGrid.getInstance().cells;

			for(int row = 0; row < 20; ++row) {
				for(int column = 0; column < 30; ++column) {
					if (cells[row][column].active && cells[row][column].card != null && cells[row][column].card.typeId == buildingId) {
						return true;
					}
				}
			}
		}

		return false;
	}

	public final boolean isLateTime() {
		// Same test as isCloseTime with lateHour: true from 60 percent into period 2, 6480 ticks,
		// and throughout period 3.
		int percent = MathUtil.interpolateInt(gameData.saveData.values[4], 0, 10800, 0, 100, true);
		return gameData.saveData.values[3] >= lateHour / 100 && (gameData.saveData.values[3] != lateHour / 100 || percent >= lateHour % 100);
	}

	public final int sumHeadcount() {
		int total = 0;

		for(int index = 0; index < this.stalls.size(); ++index) {
			// Sums entry [1][11] of each stall's incomeByDay.
			total += ((Stall)this.stalls.elementAt(index)).incomeByDay[1][11];
		}

		return total;
	}

	public final void buildItemList() {
		if (this.itemList.size() > 0) {
			this.itemList.removeAllElements();
		}

		// Rebuilt from scratch: every building in category 5, in table order.
		for(int index = 0; index < gameData.buildings.length; ++index) {
			if (gameData.buildings[index].category == 5) {
				this.itemList.addElement(gameData.buildings[index]);
			}
		}

	}

	public final void computeWeights() {
		// Each category gets 100 divided by its building count, and empty categories get 0. For
		// example, 4 buildings in category 2 weigh 25 each. Every building category must lie in
		// 0..6.
		this.weightTable = new float[7];
		float[] categoryCounts = new float[7];

		int index;
		for(index = 0; index < gameData.buildings.length; ++index) {
			categoryCounts[gameData.buildings[index].category] += 1.0F;
		}

		for(index = 0; index < this.weightTable.length; ++index) {
			if (categoryCounts[index] != 0.0F) {
				this.weightTable[index] = 100.0F / categoryCounts[index];
			} else {
				this.weightTable[index] = 0.0F;
			}
		}

	}

	/**
	 * Weights each stall by (level + 8) times its category weight, leaving out category 6. For
	 * example, level 2 with weight 25 gives 250. statSamples gets each category's percentage of
	 * the total. Results 0..2 blend 60 percent of the sales score with 40 percent of area 0, 2 or
	 * 3 progress; result 3 maps the sales score into 22..67.
	 */
	public final int[] computeStats() {
		int[] result = new int[4];

		int index;
		for(index = 0; index < 7; ++index) {
			catSales[index] = 0;
			statSamples[index] = 0;
		}

		int totalWeight = 0;
		for(index = 0; index < stalls.size(); ++index) {
			Stall stall = (Stall)stalls.elementAt(index);
			int category = stall.tile.card.category;
			if (category != 6) {
				int weight = (int)((float)(stall.level * 1 + 8) * this.weightTable[category]);
				catSales[category] += weight;
				totalWeight = weight + totalWeight;
			}
		}

		for(index = 0; index < statSamples.length; ++index) {
			if (index != 6) {
				// With no weighted stalls every share is 0, which keeps the division from using
				// zero.
				if (totalWeight == 0) {
					statSamples[index] = 0;
				} else {
					statSamples[index] = catSales[index] * 100 / totalWeight;
				}
			}
		}

		int salesTotal = 0;

		for(index = 0; index < catSales.length; ++index) {
			salesTotal += catSales[index];
		}

		int salesScore = MathUtil.interpolateInt(salesTotal, 0, 20000, 0, 1000, true);
		int firstAreaScore = MathUtil.interpolateInt(gameData.areas[0].level, 0, gameData.areas[0].members.size(), 0, 1000, true);
		int thirdAreaScore = MathUtil.interpolateInt(gameData.areas[2].level, 0, gameData.areas[2].members.size(), 0, 1000, true);
		int fourthAreaScore = MathUtil.interpolateInt(gameData.areas[3].level, 0, gameData.areas[3].members.size(), 0, 1000, true);
		result[0] = (salesScore * 60 + firstAreaScore * 40) / 100;
		result[1] = (salesScore * 60 + thirdAreaScore * 40) / 100;
		result[2] = (fourthAreaScore * 40 + salesScore * 60) / 100;
		result[3] = MathUtil.interpolateInt(salesScore, 0, 1000, 22, 67, true);
		return result;
	}

	/**
	 * Each bucket maps its stat from center - spread .. center + spread into 20..100. For example,
	 * a stat equal to its center gives 60 and a matrix entry of 40. monthlyUpdate later reads
	 * these buckets to decide how many NPCs to pick.
	 */
	public final void updateCustomers() {
		int[] stats = this.computeStats();
		int spread = stats[3];
		GameState state = GameState.getInstance();
		int firstCenter = state.offsets[0] + state.ranks[0] + state.score;
		int secondCenter = state.offsets[1] + state.ranks[1] + state.score;
		int thirdCenter = state.offsets[2] + state.ranks[2] + state.score;
		this.statBuckets[0] = MathUtil.interpolateInt(stats[0], firstCenter - spread, firstCenter + spread, 20, 100, true);
		this.statBuckets[1] = MathUtil.interpolateInt(stats[1], secondCenter - spread, secondCenter + spread, 20, 100, true);
		this.statBuckets[2] = MathUtil.interpolateInt(stats[2], thirdCenter - spread, thirdCenter + spread, 20, 100, true);
		state.matrix[0][0] = 100 - this.statBuckets[0];
		state.matrix[0][1] = 100 - this.statBuckets[1];
		state.matrix[0][2] = 100 - this.statBuckets[2];
	}

	/**
	 * Returns the stall with the highest yearly income from row 0. Ties keep the earlier stall,
	 * and when no income is above 0 the first stall is returned.
	 */
	public final Stall findTopCustomer() {
		if (this.stalls.size() == 0) {
			return null;
		} else {
			int bestIncome = 0;
			int bestIndex = 0;

			for(int index = 0; index < this.stalls.size(); ++index) {
				Stall stall = (Stall)this.stalls.elementAt(index);
				int income = 0;

				for(int month = 0; month < 12; ++month) {
					income += stall.incomeByDay[0][month];
				}

				if (income > bestIncome) {
					bestIndex = index;
					bestIncome = income;
				}
			}

			return (Stall)this.stalls.elementAt(bestIndex);
		}
	}

	/**
	 * Each record is a raw value with a scaled copy truncated to long: totals[0] times 0.1, queue
	 * size times 1000, arrivals times 10, lifetime wealth times 10, and enabled buildings of kinds
	 * 0, 6, 7 and 8 times 1000.
	 */
	public final void updateStatRecords() {
		this.statRecords[0][0] = (long)gameData.saveData.totals[0];
		this.statRecords[0][1] = (long)((float)this.statRecords[0][0] * 0.1F);
		Message.prepare(2);
		this.statRecords[1][0] = (long)Message.queue.size();
		this.statRecords[1][1] = (long)((float)this.statRecords[1][0] * 1000.0F);
		this.statRecords[2][0] = (long)this.arrivalCount;
		this.statRecords[2][1] = (long)((float)this.statRecords[2][0] * 10.0F);
		this.statRecords[3][0] = (long)this.wealthCounter;
		this.statRecords[3][1] = (long)((float)this.statRecords[3][0] * 10.0F);
		int unlockedCount = 0;

		for(int index = 0; index < this.itemEnabled.length; ++index) {
			if ((gameData.buildings[index].kind == 0 || gameData.buildings[index].kind == 6 || gameData.buildings[index].kind == 8 || gameData.buildings[index].kind == 7) && this.itemEnabled[index]) {
				++unlockedCount;
			}
		}

		this.statRecords[4][0] = (long)unlockedCount;
		this.statRecords[4][1] = (long)((float)this.statRecords[4][0] * 1000.0F);
	}

	public final void countArrival() {
		// Message 66 fires on the first arrival and event 10 on the thousandth, each once thanks
		// to its bit.
		++this.arrivalCount;
		if (this.arrivalCount == 1 && !BitFlags.isSet(this.achievementBits, 131072)) {
			this.achievementBits = BitFlags.set(this.achievementBits, 131072);
			gameData.networkHandler.post(Message.create(66, (String)null));
		}

		if (this.arrivalCount == 1000 && !BitFlags.isSet(this.achievementBitsC, 8)) {
			this.achievementBitsC = BitFlags.set(this.achievementBitsC, 8);
			AppData.getInstance().runEvent(10, AppData.getInstance().saveData.names[0]);
		}

	}

	public final void unlockAchievements() {
		try {
			// Reads the level of area 1 and unlocks each building whose level is reached through
			// addItem.
			AreaData area = gameData.areas[1];
			// Area 1 levels 2, 7, 9, 10 and 11 unlock buildings 6, 7, 66, 84 and 8. hasBuilding
			// prevents adding one twice. An exception silently stops the remaining unlocks.
			if (area.level >= 2 && !this.hasBuilding(6)) {
				this.addItem(gameData.buildings[6]);
			}

			if (area.level >= 7 && !this.hasBuilding(7)) {
				this.addItem(gameData.buildings[7]);
			}

			if (area.level >= 9 && !this.hasBuilding(66)) {
				this.addItem(gameData.buildings[66]);
			}

			if (area.level >= 10 && !this.hasBuilding(84)) {
				this.addItem(gameData.buildings[84]);
			}

			if (area.level >= 11 && !this.hasBuilding(8)) {
				this.addItem(gameData.buildings[8]);
			}
		} catch (Exception e) {
		}

	}
}
