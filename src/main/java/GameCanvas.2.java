/*
 * Runs the game's full-screen canvas and holds nearly all game state as fields, most of them
 * static so other classes can reach them directly. The constructor picks a layout mode from the
 * reported screen height, allocates the inventory arrays, loads the splash image, empties the
 * actor and effect pools and then starts a thread on this object. The methods shown drive a black
 * bottom curtain (handleKey picks a motion and drawPendingNotice advances it once per frame),
 * load, draw and free key-prompt hit images, pause or resume music when visibility changes, and
 * map device key codes to one common set. Every draw method paints through the static graphics
 * field, so that field must be assigned before any of them runs.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * The constructor hands this object to a new Thread, so its run method works on that thread at the
 * same time as the key and paint callbacks, and both sides read and write the shared fields below.
 */
public class GameCanvas extends Canvas implements Runnable {
    // ============ 文字菜单项 ============
    public static final String[] actionLabels = {"按动", "键跳过动画"};
    public static final String[] transformMessages = {"变成威猛的独角龙! ", "变回到 ",
                                                      "攻击: ", " 防御: "};
    // 主菜单项
    public static String[] menuItems = {"新的开始", "旧的回忆", "声音：", "游戏帮助",
                                   "关于游戏", "退出游戏"};
    public static String noRecordText = "没有记录";
    // 暂停菜单项
    public static String[] pauseMenuItems = {"返回游戏", "声音：", "保存游戏", "退出游戏"};
    public static final String[] levelUpMessages = {"下等级未达到，不可以升级", "可以升级"};
    // 属性文字
    public static final String[] statLabels = {"血", "内力"};

    public static String[] dialogLines2;

    public static final byte[] dropItemIds = {0, 1, 3, 4, 8, 9, 10, 13};

    public static final byte[] itemIds = {0, 1, 3, 4, 5};

    /**
     * Holds 16 rows of 7 values each. The first column groups the rows into categories 0 to 3,
     * with three, five, five and three rows in turn.
     */
    public static final int[][] monsterStats = {
        {0, 3, 0, 20, 5, 10, 0},
              {0, 10, 0, 20, 10, 30, 2},
              {0, 20, 0, 20, 20, 80, 10},
              {1, 0, 10, 0, 0, 15, 0},
              {1, 0, 20, 0, 0, 30, 1},
              {1, 0, 40, 0, 0, 50, 5},
              {1, 0, 60, 0, 0, 80, 10},
              {1, 0, 100, 0, 0, 120, 16},
              {2, 5, 0, 20, 5, 10, 0},
              {2, 15, 0, 35, 8, 20, 4},
              {2, 30, 0, 40, 10, 40, 6},
              {2, 60, 0, 60, 20, 80, 12},
              {2, 100, 0, 80, 40, 130, 30},
              {3, 8, 0, 20, 0, 20, 0},
              {3, 15, 0, 20, 10, 0, 7},
              {3, 30, 0, 20, 25, 0, 13}
    };

    /**
     * Holds 8 rows of 6 values each. The first column splits them into two groups of four, marked
     * 0 and 1.
     */
    public static final int[][] armorStats = {
        {0, 20, 0, 0, 0, 10},
              {0, 30, 0, 0, 0, 20},
              {0, 60, 0, 0, 0, 30},
              {0, 100, 0, 0, 0, 40},
              {1, 0, 0, 0, 20, 15},
              {1, 0, 0, 0, 30, 20},
              {1, 0, 0, 0, 60, 30},
              {1, 0, 0, 0, 80, 35}
    };

    public static final int[][] levelTable = {
        {0, 30, 6, 2},
              {30, 20, 4, 6},
              {35, 25, 6, 8},
              {40, 30, 5, 10},
              {50, 35, 4, 13},
              {60, 40, 5, 15},
              {70, 45, 5, 20},
              {80, 30, 6, 30}
    };

    // ============ 引擎实例 ============
    public static byte cursorColumn;
    public static byte itemCategory;
    public static byte returnState;
    public static byte screenState;
    public boolean soundOn;
    public boolean running;
    public boolean leftHeld, rightHeld, loading, fireHeld;
    public boolean battleOver, bossAlive;

    // ============ 字体 ============
    public static final Font font = Font.getFont(0, 1, 0);
    public static final Font boldFont = Font.getFont(0, 1, 0);
    public static final int fontHeight = font.getHeight();

    public static final int largeFontHeight = boldFont.getHeight();

    public static boolean debugMode = false;
    private Thread gameThread;
    /**
     * The constructor sets this to 20 before it starts the game thread.
     */
    public static long frameDelay; // 帧延迟
    public static Scene currentScene;
    public static Scene dataLoader;
    public static int screenWidth, screenHeight; // 屏幕尺寸
    public static Random random = new Random(); // 随机生成器

    // Resources
    public static Image backgroundImage;
    public static Image[] backgroundTiles;
    public static Image mapImage;
    public static Image bgImage;
    public static Image deadImage;
    // Text resources
    public static String[] dialogLines;
    public int dialogIndex;
    public int dialogStep;
    public int dialogCharCount;
    public int dialogSide;
    public boolean dialogDone;

    // Image resources
    public static Image attackImage;
    public static Image cursorImage;
    public static Image splashImage;
    public static Image[] frameImages;
    public static Image[] arrowImages;
    public static Image[] effectImages;
    public static Image iconImage;
    public static Image buttonImage;
    public static Image[] cellImages;
    public static Image[] listImages;
    public static Image[] iconImages;
    public static Image[] armorImages;
    public static Image overlayImage;
    public static Image hpBarImage;
    public static Image numberImage;
    public static Image boxImage2;
    public static Image borderImage;
    public static Image armImage;
    public static Image goldIcon;
    public static Image[] buttonImages;
    public static Image arrowImage;
    public static Image[] barParts;
    public static Image boxImage;
    public static Image[] monsterImages;
    public static Image[] babyImages;

    // Game data
    public static byte difficulty = 1;
    public static int energyScale = 400;
    public byte mapLayer = 0;
    public byte[][] equipTable;
    public byte[][] itemTable;

    public static byte[] saveData;

    // 地图参数
    public static byte tileSize = 28;
    // Animation
    public Image imgBuf;
    /**
     * drawHitEffects type 1 reads worldX, worldY, cellW and cellH from this sprite, so it must be
     * set before that effect is drawn.
     */
    public static Sprite player;
    public static int actorCount;
    public static int effectCount;
    /**
     * Fixed pools of 200 slots. The constructor nulls every slot, because static arrays keep their
     * contents from any earlier canvas.
     */
    public static Sprite[] actors = new Sprite[200];
    public static Barrage[] effects = new Barrage[200];

    // Player stats
    public byte playerLevel = 2;
    public int offsetX, offsetY;
    public int mapCols, mapRows;
    public int tileWidth, tileHeight;
    public int animFrame;
    public int hitCount;
    // Caches
    public static byte cacheCount;
    /**
     * This one value sizes both cache arrays, so a key and its image share the same index.
     */
    public static byte cacheSize = 20;
    public static String[] cacheKeys = new String[cacheSize];
    public static Image[] cacheImages = new Image[cacheSize];
    public int frameCount, collisionIndex;
    public boolean blocked, inBattle;

    public int goldAmount, expAmount;
    public String inputText;
    public int loadStep;
    public int fontSize = 6;
    public boolean finished = true;
    public static int frameCounter;
    public int menuIndex = 0;

    public static String[] messageLines;
    /**
     * Derived from the font height. For example, a fontHeight of 16 gives 16 * 5 + 26 = 106.
     */
    public static final int lineHeight = fontHeight * 5 + 26;
    public static int menuWidth;
    public static int menuHeight;
    public int curFrame;
    public int menuCursor;

    // Game-specific fields
    public boolean isDialogOpen, isShopOpen;
    public int keyCode;
    public int prevKeyCode;
    public long lastTickTime, keyTime;
    public Player bgmPlayer;

    public Image backgroundTile;
    public static Graphics bufferGraphics, graphics;
    public int cachedLeft, cachedTop, cachedRight, cachedBottom;
    public int bufferWidth, bufferHeight;
    public boolean drawing;
    public static int gameMode;
    /**
     * keyMapFrom and keyMapTo are parallel arrays of 7 entries; mapKeyCode turns keyMapFrom[i]
     * into keyMapTo[i].
     */
    public static final byte[] keyMapFrom =
        {1, 6, 2, 5, 20, 22, 21};
    public static final byte[] keyMapTo =
        {-1, -2, -3, -4, -5, -6, -7};
    public Slider gameMenu;
    public Slider equipPanel2;
    public Slider settingsButton;
    public Slider equipPanel;
    public Slider armPanel;
    public Slider backButton;
    public Slider buttonPanel;

    /**
     * buttonX and buttonY are parallel arrays; entry i of each gives one point, and both hold 7
     * entries.
     */
    public int[] buttonX = {68, 21, 67, 114, 45, 74, 103};
    public int[] buttonY = {18, 48, 83, 46, 145, 145, 145};
    public int hudY = 72;
    public int hudX = 55;

    /**
     * The two rows have different lengths, 9 and 11, so code must take each row's own length and
     * not assume a fixed width.
     */
    public static final byte[][] levelSlots = {
        {0, 1, 2, 5, 6, 7, 10, 13, 14},
              {2, 3, 4, 7, 8, 9, 11, 12, 14, 15, 16}
    };
    public static final byte[] indexArray = {0, 1, 2, 3, 4, 5, 6, 7};

    public static byte[] equipped;
    public static byte[] candidates;
    public static byte[] bag;
    public static byte[] armFlags;
    public static byte[] ornamentSlots;
    public static byte[] equipBytes;
    public static byte[] petBytes;

    // ============ 状态变量 ============
    public static int damageDealt;
    public static int equipColumn;
    public static int itemBase;
    public static int itemRowBase;
    public static int armScroll;
    public static int armCursor;
    public static int animTimer;
    public static int tickCount;
    public static int comboCount;
    public static int bossPhase;
    public static int cursorCol2;

    public boolean firstRun = true;
    public int scrollOffset = 0;
    public int scrollSpeed = -4;
    public static int frameReady = 0;
    public boolean isRunning = true;
    public boolean hasRecords = false;
    public int mapCapacity;
    public int currentStage, currentLevel, deathCount;
    public static int loadCounter;
    private static String[] recentLogs = new String[100];
    private static int babyCount;
    private static int logIndex;

    // 粒子效果
    private static Particle[] particles = new Particle[50];
    private static int particleCount;
    private static int particleTimer;
    private boolean firstLaunch = true;
    public String[] commandNames;
    public int[] commandIds;

    public static int cursorX = 0;
    public static int currentType = 0;
    /**
     * arcXs and arcYs are parallel: their rows have lengths 8, 11 and 10 in both arrays, so
     * (arcXs[r][i], arcYs[r][i]) forms a point.
     */
    public static int[][] arcXs = {
        {21, 40, 58, 89, 110, 126, 147, 167},
              {13, 30, 10, 20, 47, 78, 90, 93, 122, 129, 159},
              {0, 29, 56, 59, 58, 60, 81, 78, 83, 110}
    };
    public static int[][] arcYs = {
        {97, 107, 113, 104, 117, 108, 97, 113},
              {208, 176, 143, 92, 103, 108, 85, 55, 62, 29, 31},
              {140, 144, 142, 130, 94, 77, 54, 21, 7, 4}
    };
    public boolean effectActive = false;
    public Image[] effectFrames;
    public int effectDuration;
    public int combo = 0;
    public int effectBaseX, effectBaseY;
    public int effectTick;
    public boolean confirmPending = false;
    public int docPhase = 0;
    public Image[] docImages;
    public int docTimer;
    public int docSpeed = 5;
    public int docRadius;
    public int docRadiusStep = 20;
    public String messageText;
    public int messageWidth;
    public int lastHeal;
    public boolean isDefeated;
    public int messageY;
    public int attackRange = 5;
    public int attackSpeed = 1;
    public boolean isAnimating;
    public int animSpeed;

    public int comboTimer = 0;
    public int lastDamage;
    public int selectedIndex;
    /**
     * enemyHp and enemyOffsetY are parallel arrays of 8 entries, indexed the same way.
     */
    public int[] enemyHp = {50, 50, 50, 100, 100, 100, 100, 100};
    public int[] enemyOffsetY = {145, 122, 99, 145, 122, 99, 76, 53};
    public int heroIndex = 0;
    public int labelOffset = 0;
    public int comboScore = 0;
    public static int gameState = 2;
    public int selectedSkill;
    public int labelWidth;
    public int skillPoints;
    public int gems = 0;
    public int glowPhase;
    public boolean isFlying;
    public int hitCooldown;
    public boolean fightStarted;
    public int deathTimer;
    public boolean autoCharge;
    public int bossHp;
    public boolean isBossDead;
    public int dragonWarnTicks;
    public byte errorIndex = 0;
    public int[] skillLevels = new int[8];
    public int sceneTimer = 0;
    /**
     * heroNames and faceFiles are parallel arrays of 7 entries, so faceFiles[i] is the resource
     * path that goes with heroNames[i].
     */
    public static final String[] heroNames = {"帕索", "西塔", "医生", "士兵", "龙族国王", "人类国王", "巴姆"};
    public static final String[] faceFiles =
        {"/rFace", "/girlFace", "/doctorFace", "/soliderFace", "/dragonKingFace", "/peoKingFace", "/baMuFace"};
    public String[] creditLines;
    public boolean isSoundOn, isVibrating, isLocked;
    public int lastSelect, moveStep, hintIndex;
    public int actorIndex;
    public int attackTarget = -1;
    public int coins = 0;
    public int buffTimer, debuffTimer;
    public boolean isPlayingMusic;
    public String floatingText = "";
    public String roleName = "";
    public String commandText = "";
    public long frameStartMs;
    public long frameElapsedMs;
    public int pendingAction = 0;
    public boolean introDone;
    /**
     * The pixel height of the black bar at the bottom of the screen. drawPendingNotice clamps it
     * to 30 while rising; when lowering it goes below 0 and stops being drawn.
     */
    public int curtainHeight;
    public int curtainSpeed;
    public int waitElapsed;
    public int foodCount;
    public boolean isHelpOpen;

    /**
     * loadHitImages sets this and releaseHitImages clears it. After release hitImages is null, so
     * drawHitEffects must only run while this is true.
     */
    public boolean isHitEffectOn; // 特效是否开启
    public int hitEffectFrame; // 特效帧计数
    public int hitEffectType;
    public static Image[] hitImages;
    public static Image[] hitNumImages;
    public static boolean debugUnlocked;
    public boolean dialogOpen;
    public int clearedRole;
    public int clearRank;

    /**
     * screenWidth is always fixed at 176. Only heights of 182, 144 and 220 pick a mode: 182 gives
     * mode 1 with a height of 204, and 144 gives mode 0 with 208. Any other height is used as
     * reported and leaves gameMode at its current static value.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        screenWidth = 176;
        screenHeight = getHeight();
        if (screenHeight == 182) { gameMode = 1; screenHeight = 204; }
        else if (screenHeight == 144) { gameMode = 0; screenHeight = 208; }
        else if (screenHeight == 220) { gameMode = 2; screenHeight = 220; }

        // None of the height checks above assign 3, so this branch only runs when gameMode already
        // holds 3. It drops the sound entries from both menus, and showNotify and hideNotify also
        // skip music in that mode.
        if (gameMode == 3) { // 去掉声音选项
            menuItems = new String[]{"新的开始", "旧的回忆", "游戏帮助", "关于游戏", "退出游戏"};
            pauseMenuItems = new String[]{"返回游戏", "保存游戏", "退出游戏"};
        } else if (gameMode == 1) { // 替换故事与按键说明
            storyText[0] = "\n\n故事背景：人族与龙族本已和平共处几个世纪，一次人龙欢庆的宴会上龙王被害，人类国王被诬陷为凶手，龙族巴姆决定消灭人类，主角龙战士帕索觉得事出有因，为了弄清事情真相，他站在了人类一边......\n按键帮助：\n方向键及2、4、6、8键: 四方向行走\n左软键：游戏菜单、确定\n右软键：系统菜单、取消\nOk和5键：砍杀\n0键：变身帕索\n1键：变身西塔\n3键：变身罗杰\n*键切换魔法\n#键使用魔法\n气槽满后，单击7键，必杀\n";
        }

        // These arrays are static, so building a new canvas resets the equipment, bag, ornament
        // and pet data to zeros.
        equipped = new byte[4];
        bag = new byte[36];
        ornamentSlots = new byte[36];
        petBytes = new byte[12];

        splashImage = loadImage("/logo.png");
        // Starting at state 1 keeps showNotify and hideNotify from touching music until the state
        // reaches 2 or more.
        screenState = 1;
        for (int i = 0; i < actors.length; i++) actors[i] = null;
        for (int i = 0; i < effects.length; i++) effects[i] = null;

        // The delay and every other field are set before the thread starts, so the loop sees them
        // from its first frame.
        frameDelay = 20;
        gameThread = new Thread(this);
        gameThread.start();
    }

    // 开始升起或收起底部幕条
    public void handleKey(int id) {
        // Id 0 starts raising the curtain from 0 at 4 pixels per frame, and id 2 starts lowering
        // it from 30 at -4 per frame. Any other id is stored as is but keeps the current height
        // and speed, and id 1 freezes the curtain where it stands.
        introDone = true;
        pendingAction = id;
        if (id == 0) {
            curtainHeight = 0;
            curtainSpeed = 4;
        } else if (id == 2) {
            curtainHeight = 30;
            curtainSpeed = -4;
        }
        loadCounter = 4;
    }

    // 绘制底部黑色幕条
    public void drawPendingNotice() { // 0: 升起
        // 1: 保持
        // 2: 收起
        switch (pendingAction) {
        // Raising: 0, 4, and so on up to 28, then 32, which is clamped to 30. That takes 8 frames,
        // after which the mode switches to hold and loadCounter drops to 3.
        case 0:
            curtainHeight += curtainSpeed;
            if (curtainHeight > 30) {
                curtainHeight = 30;
                pendingAction = 1;
                loadCounter = 3;
            }
            break;
        case 1:
            break;
        // Lowering: 30, 26, and so on down to 2, then -2. Once the height is below zero, introDone
        // is cleared and loadCounter set to 3, but the mode stays 2, so later calls keep
        // decreasing the height while drawing nothing.
        case 2:
            curtainHeight += curtainSpeed;
            if (curtainHeight < 0) {
                loadCounter = 3;
                introDone = false;
            }
            break;
        }
        // The clip is reset to the full screen because other draw code, such as drawHitEffects,
        // leaves small clips behind. fillRect draws nothing when curtainHeight is zero or less.
        graphics.setColor(0X00000000);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, screenHeight - curtainHeight, screenWidth, curtainHeight);
    }

    // 加载击打特效图片
    public void loadHitImages(int id) {
        // Id 0 allocates one key image and five number images and also sets debugUnlocked. Id 1
        // allocates two key images and five number images. Any other id keeps whatever arrays were
        // there before.
        isHitEffectOn = true;
        hitEffectType = id;
        hitEffectFrame = 0;
        if (id == 0) {
            debugUnlocked = true;
            hitImages = new Image[1];
            hitNumImages = new Image[5];
        } else if (id == 1) {
            hitImages = new Image[2];
            hitNumImages = new Image[5];
        }
        // Loads /hit0.png onward and /hitNum0.png to /hitNum4.png. Any failure, including a null
        // array, is swallowed, so the slots after the failing one stay null.
        try {
            for (int i = 0; i < hitImages.length; i++) {
                hitImages[i] = Image.createImage(new StringBuffer().append("/hit").append(i).append(".png").toString());
            }
            for (int i = 0; i < hitNumImages.length; i++) {
                hitNumImages[i] = Image.createImage(new StringBuffer().append("/hitNum").append(i).append(".png").toString());
            }
        } catch (Exception e) {
        }
    }

    // 绘制击打特效
    public void drawHitEffects() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        switch (hitEffectType) {
        // Lays out text 0, a 3-pixel gap, the key image, a 3-pixel gap and text 1, centred as one
        // row. For example, with text widths 24 and 60 and a 20-pixel image: 176 - (24 + 60 + 20 +
        // 6) = 66, so the row starts at x = 33.
        case 0: {
            int firstWidth = font.stringWidth(actionLabels[0]);
            int secondWidth = font.stringWidth(actionLabels[1]);
            int startX = (screenWidth - (firstWidth + secondWidth + hitImages[0].getWidth() + 6)) / 2;
            graphics.setColor(0xFF0000);
            graphics.drawString(actionLabels[0], startX, screenHeight - 25, 20);
            graphics.drawString(actionLabels[1], startX + firstWidth + hitImages[0].getWidth() + 6, screenHeight - 25, 20);
            // 按键图标闪烁
            boolean visible = false;
            // In every 20-frame cycle the icon shows on all frames except those with remainder 9
            // and 11, which gives a short flicker around remainder 10.
            if (hitEffectFrame % 20 > 8 && hitEffectFrame % 20 < 12) {
                if (hitEffectFrame % 2 == 0) {
                    visible = true;
                }
            } else {
                visible = true;
            }
            if (visible) {
                graphics.drawImage(hitImages[0], startX + firstWidth + 3, screenHeight - 25, 20);
                // The clip is a 6 by 20 cell centred on the key image, so only the top-left part
                // of hitNumImages[4] shows inside it.
                graphics.setClip(startX + firstWidth + 3 + (hitImages[0].getWidth() - 6) / 2,
                        screenHeight - 25 + (hitImages[0].getHeight() - 10) / 2, 6, 20);
                graphics.drawImage(hitNumImages[4], startX + firstWidth + 3 + (hitImages[0].getWidth() - 6) / 2,
                        screenHeight - 25 + (hitImages[0].getHeight() - 10) / 2, 20);
            }
            break;
        }
        case 1: {
            // Positions are the player's screen coordinates, found by adding the map offset to the
            // world position.
            int baseX = offsetX + player.worldX;
            int baseY = offsetY + player.worldY;
            int width = hitImages[0].getWidth();
            int height = hitImages[0].getHeight();
            int numWidth = 6;
            int numHeight = 10;
            int frameShift = 29;
            int extra = 19;
            // hitEffectFrame / 2 % 10 runs from 0 to 9 over each 20 frames. From phase 3 onward,
            // four key icons surround the player, each holding a number image (3, 0, 2 and 1 in
            // turn).
            if (hitEffectFrame / 2 % 10 >= 3) {
                int x = baseX + player.cellW;
                int y = baseY + 10;
                graphics.setClip(x, y, width, height);
                graphics.drawImage(hitImages[0], x, y, 20);
                x = baseX + player.cellW + (width - numWidth) / 2;
                y = baseY + 10 + (height - numHeight) / 2;
                graphics.setClip(x, y, numWidth, numHeight);
                graphics.drawImage(hitNumImages[3], x, y, 20);
                x = baseX - hitImages[0].getWidth() + 5;
                y = baseY - 10;
                graphics.setClip(x, y, width, height);
                graphics.drawImage(hitImages[0], x, y, 20);
                x = baseX - hitImages[0].getWidth() + (width - numWidth) / 2 + 5;
                y = baseY - 10 + (height - numHeight) / 2;
                graphics.setClip(x, y, numWidth, numHeight);
                graphics.drawImage(hitNumImages[0], x, y, 20);
                x = baseX + 15;
                y = baseY - height + 3;
                graphics.setClip(x, y, width, height);
                graphics.drawImage(hitImages[0], x, y, 20);
                x = baseX + 15 + (width - numWidth) / 2;
                y = baseY - height + (height - numHeight) / 2 + 3;
                graphics.setClip(x, y, numWidth, numHeight);
                graphics.drawImage(hitNumImages[2], x, y, 20);
                x = baseX - width + 14;
                y = baseY + player.cellH / 2;
                graphics.setClip(x, y, width, height);
                graphics.drawImage(hitImages[0], x, y, 20);
                x = baseX - width + (width - numWidth) / 2 + 14;
                y = baseY + player.cellH / 2 + (height - numHeight) / 2;
                graphics.setClip(x, y, numWidth, numHeight);
                graphics.drawImage(hitNumImages[1], x, y, 20);
            }
            // From phase 5 onward, a slice of hitImages[1] is added at each of four spots. The
            // clip is as wide as hitImages[0], and the image is shifted left by 3, 0, 1 or 2 times
            // 29 pixels, so each spot shows a different slice. This needs the two-image array that
            // id 1 loads.
            if (hitEffectFrame / 2 % 10 >= 5) {
                int x = baseX + player.cellW + hitImages[0].getWidth();
                int y = baseY + 20;
                graphics.setClip(x, y, width, height);
                graphics.drawImage(hitImages[1], x - frameShift * 3, y, 20);
                x = baseX - hitImages[0].getWidth() - frameShift + 7;
                y = baseY - 25;
                graphics.setClip(x, y, width, height);
                graphics.drawImage(hitImages[1], x, y, 20);
                x = baseX + 30;
                y = baseY - height - numHeight - 5;
                graphics.setClip(x, y, width, height);
                graphics.drawImage(hitImages[1], x - frameShift, y, 20);
                x = baseX - width - 2;
                y = baseY + player.cellH / 2 + height - 2;
                graphics.setClip(x, y, width, height);
                graphics.drawImage(hitImages[1], x - frameShift * 2, y, 20);
            }
            // The images are freed once the frame count passes 50, which is on the 52nd call. The
            // count still goes up afterwards, but the flag stops further drawing.
            if (hitEffectFrame > 50) {
                releaseHitImages();
            }
            break;
        }
        default:
            break;
        }
        hitEffectFrame++;
    }

    /**
     * Only hitImages is dropped; hitNumImages keeps its images until the next load replaces the
     * array. System.gc is only a request.
     */
    public void releaseHitImages() {
        isHitEffectOn = false;
        hitImages = null;
        System.gc();
    }

    public void showNotify() {
        // Music is left alone during the splash state (below 2) and in mode 3. Both notify methods
        // set frameReady to 1.
        if (screenState >= 2 && gameMode != 3) playBgm();
        frameReady = 1;
    }

    public void hideNotify() {
        if (screenState >= 2 && gameMode != 3) pauseMusic();
        frameReady = 1;
        // Sends a release for the last stored key code, so a key that was down when the canvas was
        // hidden does not stay down.
        keyReleased(keyCode);
    }

    // 将机型按键码映射为统一按键码
    public static int mapKeyCode(int k) {
        // In mode 1 the sign is dropped before the table lookup. For example, -6 becomes 6, which
        // is index 1, so the result is -2. A code not in the table comes back as its positive
        // value.
        if (gameMode == 1) {
            k = Math.abs(k);
            for (int i = 0; i < keyMapFrom.length; i++) {
                if (k == keyMapFrom[i]) return keyMapTo[i];
            }
        }
        // This applies in every mode. In mode 1 a raw -11 has already become 11 and been returned,
        // so only codes that are -11 after the step above, such as raw -11 in other modes, turn
        // into -7.
        if (k == -11) k = -7;
        return k;
    }
}
