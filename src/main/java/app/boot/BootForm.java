package app.boot;

import app.hotel.AppData;
import app.map.MathUtil;

import battle.AreaData;
import battle.Effect;
import battle.EventData;
import battle.GuestData;
import battle.ItemInfo;
import battle.ItemTemplate;
import battle.NpcData;
import battle.Notice;
import battle.Product;
import battle.ShopState;
import battle.Tile;

import java.io.InputStream;

import ralrarex.android.net.ResourceLoader;
import ralrarex.android.ui.MessageDialog;
import ralrarex.android.ui.Painter;
import ralrarex.android.ui.Screen;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.Localizer;
import ralrarex.android.util.ResourceArchive;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtils;

// app.boot.BootForm - Boot screen: checks the save values, requests version data
// when needed, loads the game resources on a background thread and shows a progress bar.
// 启动界面 — 检查存档数值，必要时请求版本数据，在后台线程加载游戏资源并显示进度条。
//
// Stages:
// 启动阶段:
//   0 = check the save values                     - 检查存档数值
//   2 = load the game resources                   - 加载游戏资源
//   3 = authentication / version data request     - 认证 / 版本数据请求
//   4 = error screen                              - 错误界面
//   5 = loading finished, hand over               - 加载完成，切换画面
//   6 = version upgrade notice                    - 版本升级提示
public final class BootForm extends BaseForm implements Runnable {
    // Hint text table - 7 entries, each maps to [first, second] index into AppData.labelTexts.
    // 阶段提示文本表 - 7 个条目，每个映射到 AppData.labelTexts 的两个索引。
    private static final int[][] STAGE_HINTS = {
        {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};

    // Error code shown on the error dialog.
    // 错误对话框显示的错误代码。
    //   0 = no error (initial)
    //   1 = version data request failed
    //   2 = resource loading failed
    //   3 = save check failed
    private static int errorCode = 0;

    // Error detail message - paired with errorCode.
    // 错误详情消息 - 与 errorCode 配对使用。
    private static String errorDetail = null;

    // Current stage (see the list above).
    // 当前阶段（见上方列表）。
    private volatile int stage;

    // Images of the loading screen from load.dat.
    // 从 load.dat 加载的加载界面图片。
    private ralrarex.android.ui.ImagePack loadImages;

    // Main game data.
    // 主游戏数据。
    private AppData appData;

    // Input manager.
    // 输入管理器。
    private Screen input;

    // Screen frame loop reference.
    // 屏幕帧循环引用。
    private FrameLoop frameLoop;

    // Counter 0..15 for the trailing dots of the label.
    // 标签末尾圆点的计数器 0..15。
    private int dotTick;

    // Frame counter for the animation.
    // 动画帧计数器。
    private int tick;

    // Loading progress for the progress bar.
    // 进度条的加载进度。
    private volatile int progressTotal;    // 目标步数
    private volatile int progressDone;     // 已完成步数

    // Response of the version data request.
    // 版本数据请求的响应。
    private byte[] versionData;

    // Error message screen shown in stage 4.
    // 阶段 4 显示的错误消息界面。
    private Message errorMessage;

    // Error text for the error dialog.
    // 错误对话框的错误文字。
    private String errorText;

    // Background loading thread.
    // 后台加载线程。
    private Thread loaderThread;

    // Last caught exception - used by the error screen.
    // 最后捕获的异常 - 被错误界面使用。
    private Exception lastError;

    public BootForm() {
        super(0);
    }

    // Set the stage, its hint texts and reset the dot counter.
    // 设置阶段和提示文本，并重置圆点计数器。
    private void setStage(int targetStage) {
        // targetStage must be 0..6, the length of STAGE_HINTS. Every entry is {0, 0}, so each
        // stage passes labelTexts[0] twice.
        int[] hintIds = STAGE_HINTS[targetStage];
        setSoftKeys(AppData.labelTexts[hintIds[0]],
                AppData.labelTexts[hintIds[1]]);
        stage = targetStage;
        // dotTick is reset so the trailing dots restart empty on every stage change.
        dotTick = 0;
    }

    // Loading screen drawing - card, animation, progress bar and label.
    // 加载界面绘制 - 卡片、动画、进度条和标签。
    private void drawLoadingScreen(Painter p, String shadowLabel, int progressDone, int progressTotal) {
        // Background fill.
        // 背景填充。
        p.setColor(Painter.rgb(11, 180, 255));
        // Fills the 240x240 area that paint centres on the display.
        p.fillRect(0.0F, 0.0F, 240.0F, 240.0F);

        p.drawImage(loadImages.images[0], 45.0F, 98.0F);
        loadImages.sprites[0].draw(p, 95.0F, 225.0F, loadImages.images, 5);

        // Frame chosen from the loading progress.
        // 根据加载进度选择帧。
        int craneFrame = MathUtil.interpolateInt(progressDone, 0, progressTotal, 0, 2, true);
        // progressDone is mapped from 0..progressTotal onto frames 0..2 of the same set. Stage 3
        // passes 0 and 0 here.
        loadImages.sprites[0].draw(p, 145.0F, 106.0F, loadImages.images, craneFrame);

        // Alternates between two image regions every 4 frames.
        // 每 4 帧在两个图片区域之间交替。
        if ((tick % 8 / 4) == 0) {
            p.drawRegion(loadImages.images[1], 167.0F, 122.0F, 90, 0, 25, 24);
        } else {
            p.drawRegion(loadImages.images[1], 177.0F, 123.0F, 116, 0, 16, 23);
        }

        // Progress bar: a dark row and four coloured 1px rows, 72px at full progress.
        // 进度条: 一条深色底和四条 1 像素彩色线，满进度时宽 72 像素。
        if (progressTotal > 0) {
            // The width uses integer division: 10 of 31 steps gives 720 / 31 = 23px. The guard
            // keeps stage 3, which passes 0 and 0, from dividing by zero.
            p.setColor(Painter.rgb(64, 40, 50));
            p.fillRect(58.0F, 130.0F, progressDone * 72 / progressTotal, 4.0F);
            p.setColor(Painter.rgb(234, 63, 60));
            p.fillRect(58.0F, 129.0F, progressDone * 72 / progressTotal, 1.0F);
            p.setColor(Painter.rgb(235, 82, 80));
            p.fillRect(58.0F, 130.0F, progressDone * 72 / progressTotal, 1.0F);
            p.setColor(Painter.rgb(235, 110, 107));
            p.fillRect(58.0F, 131.0F, progressDone * 72 / progressTotal, 1.0F);
            p.setColor(Painter.rgb(237, 139, 138));
            p.fillRect(58.0F, 132.0F, progressDone * 72 / progressTotal, 1.0F);
        }

        // Label: shadow text + light text one pixel above.
        // 标签: 阴影文字 + 上移一像素的浅色文字。
        p.setColor(Painter.rgb(20, 60, 120));
        p.drawString(shadowLabel, 58.0F, 110.0F);
        p.setColor(Painter.rgb(240, 240, 240));
        p.drawString(shadowLabel, 58.0F, 109.0F);
    }

    @Override
    public final int onKey(int keyState, int key) {
        // Keys are not handled on this screen, and 0 is returned for every key.
        return 0;
    }

    @Override
    public final void paint(Painter p) {
        super.paint(p);
        // The whole display is cleared first, since it can be larger than the 240x240 area.
        p.setColor(Painter.rgb(11, 180, 255));
        p.fillRect(0.0F, 0.0F, Display.getWidth(), Display.getHeight());
        // These values centre the 240x240 area: a 480x800 display gives 120 and 280.
        p.setOrigin((Display.getWidth() - 240) / 2, (Display.getHeight() - 240) / 2);

        // Stages 0, 4, 5 and 6 draw nothing beyond the fill.
        if (stage == 2) {
            // Loading label, one "." appended for every 4 ticks of the dot counter.
            // 加载标签，圆点计数器每 4 次追加一个 "."。
            String stageLabel = Localizer.localize("\u5f00\u7f57\u6c49\u5316\u7ec4\u51fa\u54c1");
            // dotTick runs 0..15, so 5-8 gives one dot, 9-12 two, 13-15 three, and 0-4 none.
            for (int i = 4; i < dotTick; i += 4) {
                stageLabel += ".";
            }
            drawLoadingScreen(p, stageLabel, progressDone, progressTotal);
        } else if (stage == 3) {
            String condLabel = Localizer.localize("\u8ba4\u8bc1\u4e2d");
            for (int i = 4; i < dotTick; i += 4) {
                condLabel += ".";
            }
            // Passing 0 and 0 hides the progress bar.
            drawLoadingScreen(p, condLabel, 0, 0);
        }

        // Resets the values passed above back to 0, 0 before the frame ends.
        p.setOrigin(0, 0);
    }

    @Override
    public final boolean onEnter() {
        super.onEnter();
        // run() reads appData and sysSave, so these must be fetched before the loader thread
        // starts.
        this.appData = AppData.getInstance();
        this.input = Screen.getInstance();
        this.frameLoop = FrameLoop.getInstance();

        // No save loaded yet: create and store the system save.
        // 尚未加载存档: 创建并保存系统存档。
        if (!appData.isLoaded()) {
            try {
                ResourceLoader loader = ResourceLoader.getPack(0);
                loader.allocate(2048);
                loader.allocate(148480);
            } catch (Throwable error) {
                throw error;
            }
            // The system save has to exist before run() reads sysSave.values[0] and values[5].
            appData.createSysSave();
            appData.persistSysSave();
        }

        this.input.clearKeys();
        this.input.clearTouch();
        this.input.flush();
        this.loadImages = new ralrarex.android.ui.ImagePack();
        this.loadImages.load(ralrarex.android.f.Assets.read("load.dat"));
        // run() only checks the save while stage is 0, so the stage has to be set before start().
        setStage(0);
        // These are cleared so that stage 5 only sees version data from this run, and stage 4
        // shows no earlier text.
        this.errorText = null;
        this.versionData = null;
        // The loader runs beside the frame calls. It writes stage, progress and the error fields,
        // which paint and update read every frame.
        this.loaderThread = new Thread(this);
        this.loaderThread.start();
        return true;
    }

    @Override
    public final void onTouch(int keyState, int direction) {
    }

    @Override
    public final boolean update() {
        try {
            super.update();

            // Key 2 toggles the framework flag.
            // 按键 2 切换框架标志。
            if (this.input.isKeyPressed(2)) {
                ralrarex.a.a.a_2.e = !ralrarex.a.a.a_2.e;
            }

            this.dotTick = (this.dotTick + 1) % 16;
            // Wrapping before Integer.MAX_VALUE keeps tick non-negative, so tick % 8 stays 0..7:
            // ticks 0-3 show the first region, 4-7 the second.
            this.tick = (this.tick + 1) % Integer.MAX_VALUE;
            boolean result;

            if (stage == 4) {
                // Stage 4 = error screen.
                // 阶段 4 = 错误界面。
                if (this.errorMessage != null) {
                    // While bit 0x800 of getFlags() is set, the last exception is logged once per frame.
                    if ((this.input.getFlags() & 0x800) != 0) {
                        appData.logError("ERR[" + lastError + "]");
                    }
                    // errorMessage is built on the first error frame, and later frames only run
                    // frameLoop.popScene().
                    result = frameLoop.popScene();
                } else if (appData.fontPrimary != null) {
                    errorMessage = Message.create(errorText);
                    result = frameLoop.pushScene(errorMessage);
                } else {
                    // Images not loaded: fall back to the framework dialog.
                    // 图片未加载: 使用框架对话框。
                    MessageDialog tipLabel = new MessageDialog(0, "\u9519\u8bef errcode : " + errorCode + "  " + errorDetail);
                    tipLabel.setMessage(errorText);
                    tipLabel.show();
                    frameLoop.popScene();
                    if ((this.input.getFlags() & 0x800) != 0) {
                        frameLoop.pushScene(new ErrorReportForm(this.lastError));
                    }
                    result = true;
                }
            } else if (stage == 6) {
                // Stage 6: version upgrade notice.
                // 阶段 6: 版本升级提示。
                result = frameLoop.popScene();
            } else {
                if (stage == 5) {
                    // versionData is only set by a successful stage 3. Without it, boot goes on
                    // directly.
                    if (versionData == null) {
                        frameLoop.replaceScene(appData.dataStore);
                    } else {
                        // The second line of the version data is a number; above 100 means upgrade.
                        // 版本数据的第二行是数字；大于 100 表示需要升级。
                        int version = Integer.parseInt(
                                StringUtils.split(new String(versionData), "\n")[1]);
                        // The parse above throws on a missing second line or non-numeric text, and
                        // the catch below rethrows it out of update() unchanged. Bytes are decoded with
                        // the platform default charset.
                        if (version > 100) {
                            // With values[5] = 1, the next start loads directly (1 > 0) and drops
                            // it to 0, so the start after that requests again.
                            appData.sysSave.values[5] = 1;
                            appData.persistSysSave();
                            frameLoop.pushScene(Message.create("\u6e38\u620f\u7248\u672c\u5347\u7ea7"));  // 游戏版本升级
                            // From stage 6, update() only calls frameLoop.popScene().
                            setStage(6);
                        } else {
                            frameLoop.replaceScene(appData.dataStore);
                        }
                    }
                }
                // In stages 0, 2, 3 and 5, each call is paced at 50ms while the loader works.
                Thread.sleep(50L);
                result = true;
            }

            return result;
        } catch (Throwable thrown) {
            // Checked exceptions such as InterruptedException from sleep leave update() unchanged
            // through sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final boolean onCover() {
        return super.onCover();
    }

    @Override
    public final boolean onLeave() {
        super.onLeave();
        if (this.loadImages != null) {
            // release() is called on loadImages and the reference is dropped, so a second onLeave() does
            // nothing.
            this.loadImages.release();
        }
        this.loadImages = null;
        return true;
    }

    // Background loading thread: runs the stages 0, 3 and 2 in this order,
    // then switches to stage 5, or to stage 4 on an error.
    // 后台加载线程: 依次执行阶段 0、3、2，然后切换到阶段 5，出错时切换到阶段 4。
    @Override
    public final void run() {
        try {
            // Progress is zeroed first so the bar shows no values from an earlier run.
            progressTotal = 0;
            progressDone = 0;
            // continueBoot stops the later stages once one of them has switched to stage 4.
            boolean continueBoot = true;

            // ---- Stage 0: check the save values ----
            // ---- 阶段 0: 检查存档数值 ----
            if (stage == 0) {
                System.gc();
                try {
                    // values[0] is kept at 100 or more; a lower saved value is raised and stored
                    // at once.
                    if (appData.sysSave.values[0] < 100) {
                        appData.sysSave.values[0] = 100;
                        appData.persistSysSave();
                    }

                    // values[5] <= 0 → request version data first, else load directly.
                    // values[5] <= 0 → 先请求版本数据，否则直接加载。
                    if (appData.sysSave.values[5] <= 0) {
                        // values[5] counts the starts left before the next version request. Stage
                        // 3 sets it to 30 and each full load subtracts 1, so the request runs on
                        // every 30th successful start.
                        setStage(3);
                    } else {
                        setStage(2);
                    }
                } catch (Exception e) {
                    lastError = e;
                    errorText = "\u8bfb\u53d6\u5931\u8d25\u3002";  // 读取失败
                    errorDetail = e.getMessage();
                    // errorCode and errorDetail are static, so they outlive this form and appear
                    // in the fallback dialog title.
                    errorCode = 3;
                    setStage(4);
                    continueBoot = false;
                }
            }

            // ---- Stage 3: version data request ----
            // ---- 阶段 3: 版本数据请求 ----
            if (continueBoot && stage == 3) {
                try {
                    // If the request throws, values[5] stays at 0 or below, so the next start
                    // tries the request again.
                    versionData = AppData.buildRequestBody("-1", "0");
                    appData.sysSave.values[5] = 30;
                    appData.persistSysSave();
                    setStage(2);
                } catch (Exception e) {
                    lastError = e;
                    errorText = AppData.getNetworkMessage();
                    errorCode = 1;
                    setStage(4);
                    continueBoot = false;
                }
            }

            // ---- Stage 2: load images and data tables ----
            // ---- 阶段 2: 加载图片和数据表 ----
            if (continueBoot && stage == 2) {
                try {
                    // 31 is the divisor for the bar; each finished step below adds 1 to
                    // progressDone.
                    progressTotal = 31;
                    progressDone = 0;
                    String[] iconFrameNames = new String[]{
                        "g00.dat", "g01.dat", "g02.dat", "g03.dat", "g04.dat"};

                    try {
                        ResourceLoader loader = ResourceLoader.getPack(1);

                        // Replace the image sets from resource pack 1.
                        // 从资源包 1 重新加载图片集。
                        if (appData.fontPrimary != null) {
                            // Each set already present gets release() before it is replaced, the same
                            // call onLeave() makes on loadImages.
                            appData.fontPrimary.release();
                        }
                        appData.fontPrimary = new ralrarex.android.ui.ImagePack();
                        appData.fontPrimary.load(ResourceLoader.load(1, 1));
                        ++progressDone;
                        if (appData.fontSecondary != null) {
                            appData.fontSecondary.release();
                        }
                        appData.fontSecondary = new ralrarex.android.ui.ImagePack();
                        appData.fontSecondary.load(ResourceLoader.load(1, 2));
                        ++progressDone;
                        if (appData.fontTitle != null) {
                            appData.fontTitle.release();
                        }
                        appData.fontTitle = new ralrarex.android.ui.ImagePack();
                        appData.fontTitle.load(ResourceLoader.load(1, 3));
                        ++progressDone;
                        if (appData.fontSmall != null) {
                            appData.fontSmall.release();
                        }
                        appData.fontSmall = new ralrarex.android.ui.ImagePack();
                        appData.fontSmall.load(ResourceLoader.load(1, 4));
                        ++progressDone;
                        if (appData.fontLarge != null) {
                            appData.fontLarge.release();
                        }
                        appData.fontLarge = new ralrarex.android.ui.ImagePack();
                        appData.fontLarge.load(ResourceLoader.load(1, 5));
                        ++progressDone;
                        if (appData.fontMono != null) {
                            appData.fontMono.release();
                        }
                        appData.fontMono = new ralrarex.android.ui.ImagePack();
                        appData.fontMono.load(ResourceLoader.load(1, 6));
                        ++progressDone;
                        if (appData.dataStore.icons != null) {
                            appData.dataStore.icons.release();
                        }
                        appData.dataStore.icons = new ralrarex.android.ui.ImagePack();
                        appData.dataStore.icons.load(ResourceLoader.load(1, 7));
                        ++progressDone;
                        if (appData.fontBold != null) {
                            appData.fontBold.release();
                        }
                        appData.fontBold = null;
                        appData.fontBold = new ralrarex.android.ui.ImagePack();
                        // Every index in headerIds and footerIds must exist in fontBold.regions, or the
                        // access throws and the load fails with code 2.
                        appData.fontBold.load(AppData.menuLabels[1][8]);
                        for (int i = 0; i < AppData.headerIds.length; ++i) {
                            appData.fontBold.regions[AppData.headerIds[i]].reset();
                            appData.fontBold.regions[AppData.headerIds[i]].setMode(0);
                        }
                        for (int i = 0; i < AppData.footerIds.length; ++i) {
                            appData.fontBold.regions[AppData.footerIds[i]].setMode(1);
                        }

                        // Open the data archive and parse its text tables.
                        // 打开数据档案并解析其中的文本表。
                        byte[] data = loader.read(0);
                        // All tables below come from this archive, and archive.close() runs only after
                        // the last one is read.
                        ResourceArchive archive = new ResourceArchive(data);
                        ++progressDone;

                        String[] tenantData = StringUtils.readLines(archive, "tenant.txt");
                        appData.buildings = new ItemTemplate[tenantData.length];
                        int recordIdx;
                        for (recordIdx = 0; recordIdx < appData.buildings.length; ++recordIdx) {
                            // The record index becomes the ItemTemplate's first argument;
                            // prepareArray(…, 0) returns the array that is kept.
                            appData.buildings[recordIdx] = new ItemTemplate(recordIdx, tenantData[recordIdx]);
                        }
                        appData.buildings = (ItemTemplate[]) AppData.prepareArray(appData.buildings, 0);
                        ++progressDone;

                        ShopState.getInstance().computeWeights();
                        String[] serviceData = StringUtils.readLines(archive, "service.txt");
                        appData.mapObjects = new Product[serviceData.length];
                        for (recordIdx = 0; recordIdx < appData.mapObjects.length; ++recordIdx) {
                            appData.mapObjects[recordIdx] = new Product(serviceData[recordIdx]);
                        }
                        ++progressDone;

                        String[] tileMapData = StringUtils.readLines(archive, "sp_floor.txt");
                        appData.rooms = new Tile[tileMapData.length];
                        for (recordIdx = 0; recordIdx < appData.rooms.length; ++recordIdx) {
                            appData.rooms[recordIdx] = new Tile(tileMapData[recordIdx]);
                        }
                        ++progressDone;

                        String[] zoneData = StringUtils.readLines(archive, "apart_area.txt");
                        appData.areas = new AreaData[zoneData.length];
                        for (recordIdx = 0; recordIdx < appData.areas.length; ++recordIdx) {
                            appData.areas[recordIdx] = new AreaData(zoneData[recordIdx]);
                        }
                        ++progressDone;
                        // Areas and guests must both be parsed before linkAreas, which takes both
                        // arrays.
                        String[] subscriptionData = StringUtils.readLines(archive, "apart_project2.txt");
                        appData.guests = new GuestData[subscriptionData.length];
                        for (recordIdx = 0; recordIdx < appData.guests.length; ++recordIdx) {
                            appData.guests[recordIdx] = new GuestData(subscriptionData[recordIdx]);
                        }
                        ++progressDone;

                        // Link the areas with the projects.
                        // 关联区域和项目。
                        AreaData.linkAreas(appData.areas, appData.guests);
                        String[] customerData = StringUtils.readLines(archive, "customer.txt");
                        appData.npcs = new NpcData[customerData.length];
                        for (recordIdx = 0; recordIdx < appData.npcs.length; ++recordIdx) {
                            appData.npcs[recordIdx] = new NpcData(customerData[recordIdx]);
                        }
                        // prepareTable runs after every NpcData exists; the status loop further
                        // down also reads npcs.
                        NpcData.prepareTable();
                        ++progressDone;

                        String[] commentData = StringUtils.readLines(archive, "customer_comment.txt");
                        appData.items = new Notice[commentData.length];
                        for (recordIdx = 0; recordIdx < appData.items.length; ++recordIdx) {
                            appData.items[recordIdx] = new Notice(commentData[recordIdx]);
                        }
                        ++progressDone;

                        String[] clerkData = StringUtils.readLines(archive, "clerk.txt");
                        appData.events = new ItemInfo[clerkData.length];
                        for (recordIdx = 0; recordIdx < appData.events.length; ++recordIdx) {
                            appData.events[recordIdx] = new ItemInfo(clerkData[recordIdx]);
                        }
                        ++progressDone;

                        String[] rankingData = StringUtils.readLines(archive, "ranking_eva.txt");
                        appData.tasks = new Effect[rankingData.length];
                        for (recordIdx = 0; recordIdx < appData.tasks.length; ++recordIdx) {
                            appData.tasks[recordIdx] = new Effect(rankingData[recordIdx]);
                        }
                        ++progressDone;

                        // Text files split at "|": manual.txt, talk.txt, news.txt, evtmsgs.txt.
                        // 以 "|" 分隔的文本文件: manual.txt, talk.txt, news.txt, evtmsgs.txt。
                        InputStream manualReader = null;
                        try {
                            manualReader = archive.open("manual.txt");
                            byte[] bytes = StreamUtil.readAll(manualReader);
                            // new String(bytes) decodes with the platform default charset, as do
                            // all text reads here.
                            appData.menuItems = StringUtils.split(new String(bytes), "|");
                        } finally {
                            if (manualReader != null) {
                                manualReader.close();
                            }
                        }
                        ++progressDone;

                        InputStream talkReader = null;
                        try {
                            talkReader = archive.open("talk.txt");
                            byte[] bytes = StreamUtil.readAll(talkReader);
                            AppData.extraStrings = StringUtils.split(new String(bytes), "|");
                        } finally {
                            if (talkReader != null) {
                                talkReader.close();
                            }
                        }
                        ++progressDone;

                        InputStream newsReader = null;
                        try {
                            newsReader = archive.open("news.txt");
                            byte[] bytes = StreamUtil.readAll(newsReader);
                            // Each row holds three tab-separated fields: number, text, text.
                            // 每行包含三个以制表符分隔的字段: 数字、文字、文字。
                            String[] rows = StringUtils.split(new String(bytes), "|");
                            // The three arrays share one index per row. A row with fewer than
                            // three tab fields, or with a non-number first field, throws and fails
                            // the load with code 2.
                            appData.scratchInts = new int[rows.length];
                            appData.scratchStrings = new String[rows.length];
                            appData.chatLines = new String[rows.length];
                            for (recordIdx = 0; recordIdx < rows.length; ++recordIdx) {
                                String[] parts = StringUtils.split(rows[recordIdx], "\t");
                                appData.scratchInts[recordIdx] = Integer.parseInt(parts[0]);
                                appData.scratchStrings[recordIdx] = parts[1];
                                appData.chatLines[recordIdx] = parts[2];
                            }
                        } finally {
                            if (newsReader != null) {
                                newsReader.close();
                            }
                        }
                        ++progressDone;

                        String[] eventData = StringUtils.readLines(archive, "events.txt");
                        appData.eventScripts = new EventData[eventData.length];
                        for (recordIdx = 0; recordIdx < eventData.length; ++recordIdx) {
                            appData.eventScripts[recordIdx] = new EventData(eventData[recordIdx]);
                        }
                        // The array returned by prepareArray with 1 replaces the parsed one.
                        appData.eventScripts = (EventData[]) AppData.prepareArray(appData.eventScripts, 1);
                        ++progressDone;

                        InputStream evtMsgReader = null;
                        try {
                            evtMsgReader = archive.open("evtmsgs.txt");
                            byte[] bytes = StreamUtil.readAll(evtMsgReader);
                            appData.shopNames = StringUtils.split(new String(bytes), "|");
                        } finally {
                            if (evtMsgReader != null) {
                                evtMsgReader.close();
                            }
                        }
                        ++progressDone;

                        archive.close();
                        Layout.finish();

                        ++progressDone;

                        // ---- 存档迁移: 如果存档表的长度低于客户数量，扩展它 ----
                        // ---- Save migration: grow save table 2 to the customer count ----
                        if (appData.sysSave.tables[2].length < appData.npcs.length) {
                            // tables[2] holds one byte per customer. Growing keeps the saved
                            // values and fills new customers with 0: 40 entries with 45 customers
                            // become 45, with five zeros.
                            byte[] expanded = new byte[appData.npcs.length];
                            System.arraycopy(appData.sysSave.tables[2], 0, expanded, 0, appData.sysSave.tables[2].length);
                            appData.sysSave.tables[2] = expanded;
                        }

                        // ---- 存档迁移: 如果存档表的长度高于客户数量，裁剪它 ----
                        // ---- Save migration: trim save table 2 to the customer count ----
                        if (appData.sysSave.tables[2].length > appData.npcs.length) {
                            // Trimming drops entries past the customer count: 50 entries with 45
                            // customers keep the first 45.
                            byte[] trimmed = new byte[appData.npcs.length];
                            System.arraycopy(appData.sysSave.tables[2], 0, trimmed, 0, appData.npcs.length);
                            appData.sysSave.tables[2] = trimmed;
                        }

                        // Raise each saved customer state to the level given by its flags
                        // (flag 2 → 2, flag 1 → 1, else 0); lower states are never stored.
                        // 将每个客户的存档状态提升到其标志对应的级别
                        // (标志 2 → 2, 标志 1 → 1, 否则 0)；不会写入更低的状态。
                        for (int npcIndex = NpcData.startIndex;
                             npcIndex < appData.npcs.length; npcIndex++) {
                            // Entries below NpcData.startIndex are never changed. Flag 2 takes
                            // precedence over flag 1, and a saved 2 with only flag 1 set stays 2.
                            int statusIndex = 0;
                            if (BitFlags.isSet(appData.npcs[npcIndex].flags, 2)) {
                                statusIndex = 2;
                            } else if (BitFlags.isSet(appData.npcs[npcIndex].flags, 1)) {
                                statusIndex = 1;
                            }

                            if (npcIndex < appData.sysSave.tables[2].length) {
                                if (appData.sysSave.tables[2][npcIndex] < statusIndex) {
                                    appData.sysSave.tables[2][npcIndex] = (byte) statusIndex;
                                }
                            }
                        }
                    } catch (Exception loadError) {
                        loadError.printStackTrace();
                        // This is rethrown so the outer catch sets code 2 and values[5] is not
                        // decremented.
                        throw loadError;
                    }
                    // If we reach here, everything loaded successfully.
                    // 如果到达这里，一切加载成功。
                    appData.sysSave.values[5]--;
                    // The decrement above runs only after a full load, so a failed start does not
                    // count toward the next version request.
                    appData.persistSysSave();
                } catch (Exception e) {
                    // Any error: remember it, set error code 2, switch to the error stage.
                    // 发生任何错误: 记录它，设置错误代码 2，切换到错误阶段。
                    lastError = e;
                    errorText = "\u8bfb\u53d6\u5931\u8d25\u3002";  // 读取失败
                    errorCode = 2;
                    errorDetail = e.getMessage();
                    setStage(4);
                    continueBoot = false;
                }
            }

            // ---- Loading finished without error ----
            // ---- 加载无错误完成 ----
            if (continueBoot) {
                // Stage 5 is set last, after all tables and the save; update() starts the hand-over as
                // soon as it sees it.
                setStage(5);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        } finally {
            // This is cleared whether the loader ended normally or threw.
            loaderThread = null;
        }
    }

    @Override
    public final String toString() {
        return "BootForm:" + this.stage;
    }

    // Rethrows any throwable without declaring it.
    // 不声明地重新抛出任意异常。
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call, so the compiler accepts throwing checked
        // exceptions. The cast is not checked at runtime, so the original throwable leaves as it
        // is. The return type lets callers write throw sneakyThrow(...), so control flow ends
        // there.
        throw (T) thrown;
    }
}
