/*
 * Holds the game's fixed Chinese interface text as public static arrays on a Canvas subclass, so
 * other code can read labels, menus, story pages and item and skill data by index without an
 * instance. Most tables are final arrays whose order is the contract: callers pick an entry by its
 * position, so reordering or inserting entries shifts the meaning of every later index. The few
 * arrays that are not final can be reassigned at run time.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The constructor hands this object to a new Thread, so its run method works on that thread at the
 * same time as the key and paint callbacks, and both sides read and write the shared fields below.
 */
public class Game extends Canvas implements Runnable {

    public static final String[] taskTexts = new String[] {
            "任务一：找到山洞,躲避巴姆的追杀。", "任务二：找到巴姆，并摧毁巴姆的阴谋！" };
    /**
     * The two halves are meant to surround a key name, so the prompt reads as press, key, then the
     * rest of the sentence.
     */
    public static final String[] actionLabels = new String[] { "按动", "键跳过动画" };
    /**
     * These are fragments for building a sentence around a character name and attack and defence
     * numbers, not whole messages.
     */
    public static final String[] transformMessages = new String[] {
            "变成威猛的独角龙! ", "变回到 ", "攻击: ", " 防御: " };
    public static final String[] characterNames = new String[] { "帕索", "西塔",
            "医士罗杰" };
    /**
     * Each element is one full page of text with its own embedded newlines, so the line breaks
     * come from the strings, not from the caller.
     */
    public static final String[] storyText = new String[] {
            "\n\n故事背景：人族与龙族本已和平共处几个世纪，一次人龙欢庆的宴会上龙王被害，人类国王被诬陷为凶手，龙族巴姆决定消灭人类，主角龙战士帕索觉得事出有因，为了弄清事情真相，他站在了人类一边......\n按键帮助：\n方向键及2、4、6、8键: 四方向行走\n左软键：游戏菜单、确定\n右软键：系统菜单、取消\nOk和5键：砍杀\n0键：变身帕索\n1键：变身西塔\n3键：变身罗杰\n*键切换魔法\n#键使用魔法\n气槽满后，单击7键，必杀\n",
            "\n发行商：示例发行公司\n\n客服电话：\n010-00000000\n客服手机：\n13800000000\n客服信箱：\nsupport@publisher.example\n公司网址：\nwww.publisher.example\n" };
    /**
     * Not final, so the array can be replaced. The third entry ends in a colon and is a prefix for
     * a sound setting value.
     */
    public static String[] menuItems = new String[] { "新的开始", "旧的回忆",
            "声音：", "游戏帮助", "关于游戏", "退出游戏" };
    public static String noRecordText = "没有记录";
    public static final String[] slotNames = new String[] { "颈链", "武器", "胸甲",
            "手指", "装备" };
    public static final String[] shopNames = new String[] { "物品店铺", "装备店铺" };
    public static final String[] buyOptions = new String[] { "买进", "取消" };
    public static final String[] sellOptions = new String[] { "卖出", "取消" };
    /**
     * The second entry is the same sound prefix as in the main menu.
     */
    public static String[] pauseMenuItems = new String[] { "返回游戏", "声音：",
            "保存游戏", "退出游戏" };
    /**
     * Index 0 is off and index 1 is on, so a zero or one setting value maps straight onto the
     * label.
     */
    public static final String[] onOffLabels = new String[] { "关", "开" };
    /**
     * Index 0 is the refusal and index 1 the approval, matching a false or true check.
     */
    public static final String[] levelUpMessages = new String[] {
            "下等级未达到，不可以升级", "可以升级" };
    public static final String[] skillInfoLabels = new String[] { "伤害：",
            "消耗魔法：", "最大等级：", "需要技能点：" };
    public static final String[] skillErrors = new String[] { "没有足够的技能点",
            "不可以升级！" };
    public static final String[] artErrors = new String[] { "不能使用此法术！",
            "法力不够！" };
    public static final String[] dragonMessages = new String[] {
            "龙兽是不能得到", "罗杰的帮助的！" };
    public static final String[] detailHeaders = new String[] { "属性", "说明" };
    public static final String[] statNames = new String[] { "生命", "力量", "防御",
            "内力提升", "需要等级" };
    // 属性文字
    public static final String[] statLabels = new String[] { "血", "内力" };
    /**
     * These two arrays are never initialised here and stay null until some other code assigns
     * them.
     */
    public static String[] spriteNames;
    public static String[] spriteDirs;
    public static String[] hintMessages = new String[] {
            "游戏提示，* 键: 切换魔法，# 键：使用当前选中魔法，5 键和OK键：攻击敌人，7键：气槽满时可释放必杀，0键：变身帕索、1键：变身西塔、3键：变身罗杰",
            "今天天气不错！", "人族又发生战争了！",
            "魔龙帝国宫殿上空乌云密布，闪电交加，一场风暴即将而来！",
            "听说人类有个叫移动之星的地方，很繁华，有机会一定去看看！",
            "前方危机重重，要多加小心！" };
    /**
     * Each of the 8 rows is a pair: skill name at index 0, description at index 1.
     */
    public static final String[][] skillTable = new String[][] {
            { "护气功", "可以保护自己身体，强身健体。" },
            { "长生决", "攻击速度快！" },
            { "霹雳斩", "攻击范围大，可有效攻击敌人！" },
            { "日月神剑", "强大的魔法攻击，使敌人魔法减弱。" },
            { "炎龙魔法", "爆发火山一样的力量！" },
            { "水魔法", "召唤水神，降低敌人攻击力量！" },
            { "地域魔龙", "神剑夺魂。" }, { "如来魔骤", "万物皆臣服！" } };
    public static final String[] itemColumns = new String[] { "ID", "道具名字",
            "生命", "力量", "防御", "内力", "佩带部位", "道具描述" };
    /**
     * There are 16 rows, each holding an id string, a name, a slot label and a description; the id
     * text equals the row index, from "0" to "15". Some names carry a trailing space, which
     * changes their width if the text is measured.
     */
    public static final String[][] equipmentTable = new String[][] {
            { "0", "红绸头巾 ", "头饰物",
                    "佩带饰品，效果因人而异，同时也是身份的象征。" },
            { "1", "金头圈", "头饰物",
                    "由难得一见的红宝石串联做成，极其珍贵，一般为王公贵族所有，据说佩带后有神秘效果，能提高自身的能力。" },
            { "2", "银头圈 ", "头饰物",
                    "绿松石为稀世珍宝，百年难寻，串联成串的更是难得一见，有镇魂辟邪的作用，可以激发自己身体内的潜在能量。" },
            { "3", "短刀", "武器 ",
                    "江湖侠客通常所佩带的宝剑，削铁如泥，产自龙泉，由此而得名。" },
            { "4", "铸铁宝剑 ", "武器",
                    "用稀有的乌金所铸造的剑，剑身漆黑光亮，锋利异常，难得一见，是宝剑中的上品。" },
            { "5", "玄铁宝剑 ", "武器",
                    "玄铁乃是天外飞石，坠落入地后为人所寻获，百年难寻。铸成宝剑威力惊人，且坚固异常，但自身重量极大，须武功高强的人才能运用自如。" },
            { "6", "八卦剑", "武器",
                    "战国传说中的五把名剑之一，为荆轲刺杀秦王而专门制作，剑身短小，但威力惊人。持此剑者有万夫不当之勇。" },
            { "7", "七星剑 ", "武器",
                    "三国名相诸葛亮所使用的宝剑，剑身铸有北斗七星，每次刺出风雷阵阵，威力不同凡响，可杀群敌于须臾之间。" },
            { "8", "鹿质皮袄", "胸甲",
                    "一般的防具商店出售的最普通的防具，防御力普通。" },
            { "9", "勇者皮袄", "胸甲",
                    "由铁匠为人专门定制的盔甲，能承受较高的攻击，但穿着笨重，影响灵活性，并不为大众所喜欢。" },
            { "10", "黄金凯甲", "胸甲",
                    "由宫廷匠人专门研究的战斗用盔甲，防御力高，穿着灵活，是专门供军队的将领使用的盔甲。" },
            { "11", "圣衣盔甲", "胸甲",
                    "防御力极高，据传说还有提升使用人战斗力的效果，是瓦岗军头领翟让曾经使用过的盔甲，后为人所盗，不明去向。" },
            { "12", "战神盔甲", "胸甲",
                    "外表普通，传说为女娲用补天石为伏羲制作的盔甲，穿戴后有许多神秘的效果，历代帝王都在寻找，但始终没有任何线索。" },
            { "13", "金色戒指 ", "手指",
                    "用上等翡翠所加工成的戒指，佩带后可以增加精力。" },
            { "14", "蓝宝石戒指 ", "手指",
                    "新疆和田所产上等白玉加工而成，十分名贵，能提高使用者的气血值，使其精力旺盛。" },
            { "15", "翡翠戒指 ", "手指",
                    "珍贵的玛瑙制作戒指，据说有很多效果，能使人精神振奋，提高攻击力。" } };
    /**
     * There are 8 rows, each holding a name, a type label and a description; all rows share the
     * same type label.
     */
    public static final String[][] consumableTable = new String[][] {
            { "神龙苹果", "使用物品", "世上罕见一种百年水果，能迅速恢复血气。" },
            { "珍珠琵琶", "使用物品",
                    "此种果子,百年才结一次，恢复人体血气，效果非常显著,比大苹果更佳。" },
            { "金玉米", "使用物品",
                    "大补之物,功效是普通玉米的千倍，有补足人体血气之功效。" },
            { "牛排", "使用物品", "采用高超的技术,做出的强身健体之物品" },
            { "花露草", "使用物品", "回复体力，使人精神爽，发挥更大的威力。" },
            { "四叶草", "使用物品", "可以迅速恢复体气，效果更好。" },
            { "天王草", "使用物品", "药中王后，是百年一得的宝药。" },
            { "红莲草", "使用物品",
                    "非常珍贵的药草,是草药中的极品,可以迅速恢复魔力。" } };

    /**
     * Row numbers into equipmentTable that dropLoot can award on a roll of 2; the bag stores each
     * one plus 1.
     */
    public static final byte[] dropItemIds = {0, 1, 3, 4, 8, 9, 10, 13};

    /**
     * Row numbers into consumableTable that dropLoot can award on a roll of 1; each is passed to
     * addToBox plus 1.
     */
    public static final byte[] itemIds = {0, 1, 3, 4, 5};

    /**
     * Holds 16 rows of 7 values each. The first column groups the rows into categories 0 to 3,
     * with three, five, five and three rows in turn.
     */
    public static final int[][] equipmentStats = {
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
    public static final int[][] consumableStats = {
        {0, 20, 0, 0, 0, 10},
              {0, 30, 0, 0, 0, 20},
              {0, 60, 0, 0, 0, 30},
              {0, 100, 0, 0, 0, 40},
              {1, 0, 0, 0, 20, 15},
              {1, 0, 0, 0, 30, 20},
              {1, 0, 0, 0, 60, 30},
              {1, 0, 0, 0, 80, 35}
    };

    public static final int[][] skillStats = {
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
    /**
     * Compared against 25 and 26 in the trade screens to choose which openItemInfo variant a
     * confirm opens.
     */
    public static byte itemCategory;
    /**
     * Screen that popups 27 and 28 and message screens 29, 30, 31 and 34 go back to.
     */
    public static byte returnState;
    /**
     * Screen code that update() switches on. A value with no case only consumes the key.
     */
    public static byte screenState;
    public boolean upHeld;
    public boolean downHeld;
    public boolean leftHeld, rightHeld, loading, fireHeld;
    public boolean battleOver, bossAlive;

    // ============ 字体 ============
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Used as the line pitch for the credits and the two-line error notices.
     */
    public static final int fontHeight = font.getHeight();

    public static final int boldFontHeight = boldFont.getHeight();

    public static boolean debugMode = false;
    private Thread gameThread;
    /**
     * The constructor sets this to 20 before it starts the game thread.
     */
    public static long frameDelay; // 帧延迟
    // 场景数据
    public static Scene currentScene;
    public static Scene dataLoader;
    public static int screenWidth, screenHeight; // 屏幕尺寸
    public static Random random = new Random(); // 随机生成器

    // Resources
    public static Image speakerFaceImage;
    public static Image[] backgroundTiles;
    public static Image nextPageImage;
    public static Image hitFlashImage;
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
    public static Image[] titleImages;
    public static Image[] arrowImages;
    public static Image minimapImage;
    // Loading screen image
    public static Image loadBarImage;
    public static Image[] gameMenuImages;
    // 面板边框图片
    public static Image[] listImages;
    public static Image[] iconImages;
    public static Image[] spellImages;
    public static Image roleFaceImage;
    public static Image roleStateImage;
    public static Image numberImage;
    public static Image boxImage2;
    public static Image borderImage;
    public static Image armImage;
    public static Image goldIcon;
    // 按钮底图和箭头图
    public static Image[] buttonImages;
    public static Image equipIcons;
    public static Image[] barParts;
    public static Image boxImage;
    public static Image[] panelImages;
    public static Image[] babyImages;

    // Game data
    public static byte soundSetting = 1;
    /**
     * This is reset to 400 whenever the player's type is rebuilt, set to 0 by startGame and
     * restored from the saved role.
     */
    public static int dragonTimeLeft = 400;
    public byte mapLayer = 0;
    /**
     * Indexed [tileX][tileY]; isWalkable needs this value above zero and upperTiles's value at
     * least zero.
     */
    public byte[][] groundTiles;
    public byte[][] upperTiles;

    public static byte[] spriteData;

    // 地图参数
    public static byte spriteRecordSize = 28;
    /**
     * drawHitEffects type 1 reads worldX, worldY, cellW and cellH from this sprite, so it must be
     * set before that effect is drawn.
     */
    public static Sprite player;
    // 剧中人物数量
    public static int actorCount;
    // 特效数量
    public static int effectCount;
    /**
     * Fixed pools of 200 slots. The constructor nulls every slot, because static arrays keep their
     * contents from any earlier canvas.
     */
    public static Sprite[] actors = new Sprite[200];
    // 特效
    public static Barrage[] effects = new Barrage[200];

    // Player stats
    public byte playerLevel = 2;
    //控制全局偏移量
    public int offsetX, offsetY;
    public int mapCols, mapRows;
    public int tileWidth, tileHeight;
    public int bufferCols;
    public int bufferRows;
    // Caches
    public static byte cacheCount;
    /**
     * This one value sizes both cache arrays, so a key and its image share the same index.
     */
    public static byte cacheSize = 20;
    public static String[] cacheKeys = new String[cacheSize];
    public static Image[] cacheImages = new Image[cacheSize];
    /**
     * tryMove sets it to 0 before each tile probe, so after a blocked move it is 0, and after an
     * off-map move it stays -1.
     */
    public int collisionIndex;
    /**
     * blocked and inBattle are read in moveEnemy after each tryMove call to choose between reversing,
     * reverting or marking the sprite as able to move.
     */
    //判断精灵是否碰到地图
    public boolean blocked, inBattle;

    /**
     * movePlayer keeps the last tile index here so a tile command fires only once until the player
     * steps onto another tile.
     */
    public int mapReadPos, lastTileIndex;
    public String tileImagePath;
    /**
     * Incremented before every spawn and passed to the Sprite constructor, so each new sprite gets
     * a value one higher than the last; releaseResources does not reset it.
     */
    public int lastSpriteId;
    public int fontSize = 6;
    public boolean finished = true;
    /**
     * Read by the highlight code as frameCounter / 2 % 2, so the selection border shifts by one
     * pixel every two frames.
     */
    public static int frameCounter;
    /**
     * Cursor for the title and pause menus. It wraps at both ends.
     */
    public int menuIndex = 0;

    public static String[] messageLines;
    /**
     * Derived from the font height. For example, a fontHeight of 16 gives 16 * 5 + 26 = 106.
     */
    public static final int textBoxHeight = fontHeight * 5 + 26;
    public static int menuWidth;
    public static int menuHeight;
    public int loadProgress;
    public int loadTotal;

    // Game-specific fields
    public boolean isDialogOpen, keyPending;
    public int keyCode;
    public int prevKeyCode;
    public long lastTickTime, keyTime;
    public Player bgmPlayer;

    //地图缓存图
    public Image mapBuffer;
    //缓存图片和图形
    public static Graphics bufferGraphics, graphics;
    //缓存基准值
    public int cachedLeft, cachedTop, cachedRight, cachedBottom;
    //缓存图片大小
    public int bufferWidth, bufferHeight;
    //是否需要重绘
    public boolean fullRedraw;
    /**
     * When 3, the title and pause menus have no sound item, so every later item is handled one
     * index lower than in the other branch.
     */
    public static int gameMode;
    /**
     * keyMapFrom and keyMapTo are parallel arrays of 7 entries; mapKeyCode turns keyMapFrom[i]
     * into keyMapTo[i].
     */
    public static final byte[] keyMapFrom =
        {1, 6, 2, 5, 20, 22, 21};
    public static final byte[] keyMapTo =
        {-1, -2, -3, -4, -5, -6, -7};
    //游戏菜单滑板
    public Slider gameMenu;
    public Slider skillPanel;
    public Slider statusPanel;
    public Slider equipPanel;
    public Slider armPanel;
    public Slider shopPanel;
    public Slider taskPanel;

    /**
     * equipCellX and equipCellY are parallel arrays; entry i of each gives one point, and both hold 7
     * entries.
     */
    public int[] equipCellX = {68, 21, 67, 114, 45, 74, 103};
    public int[] equipCellY = {18, 48, 83, 46, 145, 145, 145};
    /**
     * Used as the x offset of the slot-name label, while slotLabelY supplies its y offset.
     */
    public int slotLabelX = 72;
    public int slotLabelY = 55;

    /**
     * The two rows have different lengths, 9 and 10, so code must take each row's own length and
     * not assume a fixed width.
     */
    public static final byte[][] levelSlots = {
        {0, 1, 2, 5, 6, 7, 10, 13, 14},
              {2, 3, 4, 7, 8, 9, 11, 12, 14, 15}
    };
    /**
     * Values 0 to 7 that fillItemShopList copies, plus 1, into shopWares to build the shop list.
     */
    public static final byte[] itemShopWares = {0, 1, 2, 3, 4, 5, 6, 7};

    /**
     * equipped holds the four worn slots. The pause menu's exit item reallocates it, bag,
     * itemBox and petBytes as empty arrays.
     */
    public static byte[] equipped;
    /**
     * Visible window of list entries, indexed by itemCursor - itemRowBase in the equip screen or pos
     * - col*2 in trade. A value of at least 1 marks an entry that can be opened.
     */
    public static byte[] candidates;
    // 完整列表
    public static byte[] bag;
    /**
     * Nine-entry window (three rows of three) over the item box, filled by loadBoxPage and
     * indexed by armCursor - armScroll*3.
     */
    public static byte[] boxPage;
    public static byte[] itemBox;
    /**
     * Item ids for the six cells of the right shop grid.
     */
    public static byte[] shopWares;
    public static byte[] petBytes;

    // ============ 状态变量 ============
    public static int damageDealt;
    /**
     * Equip screen cursor. Values 0 to 3 select a worn slot, and 4 or more means the cursor is in
     * the item list.
     */
    public static int equipColumn;
    /**
     * itemCursor is the selected list entry, from 0 to 35. itemRowBase is the first visible row,
     * kept so that itemCursor - itemRowBase stays between 0 and 2.
     */
    public static int itemCursor;
    public static int itemRowBase;
    public static int armScroll;
    public static int armCursor;
    /**
     * updateState performs a confirmed action only while this is 0; any other value skips the
     * action but still leaves the state.
     */
    public static int popupChoice;
    /**
     * shopLeftPos and shopLeftTopRow are the left-list position and first visible row in screens 25 and
     * 26. shopRightPos and shopRightTopRow hold the same pair for the right list.
     */
    public static int shopLeftPos;
    public static int shopLeftTopRow;
    public static int shopRightPos;
    public static int shopRightTopRow;

    public boolean firstRun = true;
    //滚动条
    public int scrollOffset = 0;
    // 文字滚动速度，负数（往上提）
    public int scrollSpeed = -4;
    /**
     * Handshake with painting: run spins until this becomes nonzero, then resets it to 0 before
     * timing the frame.
     */
    public static int frameReady = 0;
    public boolean isRunning = true;
    public boolean hasRecords = false;
    public int tileCount;
    public int titleBandY, titleScrollStep;
    /**
     * Script state read by runScriptStep and run: 3 executes a line per frame, 4 pauses for a
     * scripted move or timed wait, and 5 means the script has ended.
     */
    public static int scriptState;

    // 脚本变量
    private static Particle[] scriptVars = new Particle[50];
    private static int nextScriptVarSlot;
    private static int scriptVarCount;
    private boolean firstLaunch = true;
    /**
     * Parallel to commandIds: indexOfCommand matches an id and only accepts the slot when this
     * name is non-null.
     */
    public String[] commandNames;
    public int[] commandIds;

    public static int previousType = 0;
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
    public int arcProgress;
    public int arcRow = 0;
    public int effectBaseX, effectBaseY;
    public int effectTick;
    public boolean healingActive = false;
    /**
     * Stage of the healing effect: 0 counts up docTimer, 1 grows the ring, 2 to 19 flash and spawn
     * particles, and 20 ends it.
     */
    public int docPhase = 0;
    public Image[] docImages;
    public int docTimer;
    public int docSpeed = 5;
    public int docRadius;
    public int docRadiusStep = 20;
    public String messageText;
    public int messageWidth;
    /**
     * Left x of the clip the scrolling message text is drawn in, keeping the text clear of the
     * "消息：" label.
     */
    public int messageLabelWidth;
    /**
     * While true, drawMessageBar paints and animates the bar; hideMessage clears it.
     */
    public boolean messageShown;
    /**
     * Vertical slide offset of the bar text: 0 when fully shown, -(fontHeight + 6) when fully
     * hidden.
     */
    public int messageY;
    /**
     * Pixels the bar slides per frame; it is multiplied by the direction in messageSlideDir.
     */
    public int messageSlideStep = 5;
    /**
     * Slide direction of the message bar: positive slides it in, -1 slides it out.
     */
    public int messageSlideDir = 1;
    public boolean isAnimating;
    /**
     * Current x of the scrolling message text; it falls by 3 pixels per frame.
     */
    public int messageTextX;

    public int messagePassCount = 0;
    /**
     * 1 while the message text is scrolling, 0 before it starts and after the pass ends.
     */
    public int messageScrolling;
    public int hintTicks;
    /**
     * skillNodeXs and skillNodeYs are parallel arrays of 8 entries, indexed the same way.
     */
    public int[] skillNodeXs = {50, 50, 50, 100, 100, 100, 100, 100};
    /**
     * Y offsets of the same eight skill nodes; index 0 is the lowest node and also anchors the
     * skill-points text.
     */
    public int[] skillNodeYs = {145, 122, 99, 145, 122, 99, 76, 53};
    public int activeSkill = 0;
    public int labelOffset = 0;
    public int labelHoldTicks = 0;
    // 当前选中的技能
    public int selectedSkill;
    public int labelWidth;
    public int skillPoints;
    /**
     * Counts rows at the bottom of the icon column drawSkillColumn leaves without the iconImages[1]
     * overlay.
     */
    public int learnedSkillCount = 0;
    /**
     * Drives the moving gradient in drawGlowBorder; it goes up by one on every call.
     */
    public int glowPhase;
    // 技能无法使用时置为 true
    public boolean spellWarnShown;
    /**
     * Frames the spell error has shown; drawSpellWarning never resets it, so whoever sets spellWarnShown
     * must zero it for a full display.
     */
    public int spellWarnTicks;
    public boolean menuWarnShown;
    public int menuWarnTicks;
    public boolean chargeWarnShown;
    public int chargeWarnTicks;
    public boolean dragonWarnShown;
    public int dragonWarnTicks;
    /**
     * Picks which artErrors message drawSpellWarning shows.
     */
    public byte errorIndex = 0;
    /**
     * Level of each of the eight skills that activeSkill and selectedSkill step through, shown in
     * the skill label.
     */
    public int[] skillLevels = new int[8];
    /**
     * heroNames and faceFiles are parallel arrays of 7 entries, so faceFiles[i] is the resource
     * path that goes with heroNames[i].
     */
    public static final String[] heroNames = {"帕索", "西塔", "医生", "士兵", "龙族国王", "人类国王", "巴姆"};
    // 与角色名称对应的头像文件名
    public static final String[] faceFiles =
        {"/rFace", "/girlFace", "/doctorFace", "/soliderFace", "/dragonKingFace", "/peoKingFace", "/baMuFace"};
    public String[] textScreenLines;
    public boolean isSoundOn, spawnMapEnemies, isLocked;
    public int moveDir, moveStep, moveLastStep;
    /**
     * Reset to -1 by movePlayer; tryMove sets it to the team of the actor touched, or to the moving
     * sprite's team when a battle overlap is found.
     */
    public int actorIndex;
    /**
     * Set to 0 by useSkill for skill 0, which stops enemies striking; Barrage resets it to -1.
     */
    public int attackTarget = -1;
    /**
     * Used as the index of the task text shown in screen 24.
     */
    public int taskIndex = 0;
    /**
     * savedTileCol and savedTileRow are the column and row that finishLoad hands to relayout when
     * restoringSave is set.
     */
    public int savedTileCol, savedTileRow;
    public boolean restoringSave;
    public String floatingText = "";
    public String scenePath = "";
    public String scriptPath = "";
    public long frameStartMs;
    public long frameElapsedMs;
    public int curtainMode = 0;
    public boolean curtainShown;
    /**
     * The pixel height of the black bar at the bottom of the screen. drawCurtain clamps it
     * to 30 while rising; when lowering it goes below 0 and stops being drawn.
     */
    public int curtainHeight;
    public int curtainSpeed;
    public boolean scriptWaiting;

    /**
     * loadHitImages sets this and releaseHitImages clears it. After release hitImages is null, so
     * drawHitEffects must only run while this is true.
     */
    public boolean isHitEffectOn; // 特效是否开启
    public int hitEffectFrame; // 特效帧计数
    public int hitEffectType;
    public static Image[] hitImages;
    public static Image[] hitNumImages;
    public static boolean skipEnabled;
    /**
     * Set by resolveAttack once the player's dragonMeter reaches dragonMeterMax, with transformFromType and
     * transformToType telling which type to return to and which dragon type to become.
     */
    public boolean transformPending;
    public int transformFromType;
    public int transformToType;
    public int scrollY;
    /**
     * Buffer of up to 100 non-blank script lines; scriptLineCount is how many are filled and
     * scriptIndex is the next one to run.
     */
    private static String[] scriptLines = new String[100];
    private static int scriptLineCount;
    private static int scriptIndex;
    public int waitCounter;
    public int waitLimit;
   public static Image[] statusBarImages;
   public Image backImage;
   /**
    * State of the skill label slide in drawSkillColumn: 0 in, 1 hold, 2 out.
    */
   public static int labelState = 2;
	public boolean active;
	public int menuChoice = 0;

    /*
     * Runs the game's full-screen canvas and holds nearly all game state as fields, most of them
     * static so other classes can reach them directly. The constructor picks a layout mode from the
     * reported screen height, allocates the inventory arrays, loads the splash image, empties the
     * actor and effect pools and then starts a thread on this object. The methods below drive a black
     * bottom curtain (startCurtain picks a motion and drawCurtain advances it once per frame),
     * load, draw and free key-prompt hit images, pause or resume music when visibility changes, and
     * map device key codes to one common set. Every draw method paints through the static graphics
     * field, so that field must be assigned before any of them runs.
     */

    /**
     * screenWidth is always fixed at 176. Only heights of 182, 144 and 220 pick a mode: 182 gives
     * mode 1 with a height of 204, and 144 gives mode 0 with 208. Any other height is used as
     * reported and leaves gameMode at its current static value.
     */
    public Game() {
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

        // These arrays are static, so building a new canvas resets the equipment, bag, item box
        // and pet data to zeros.
        equipped = new byte[4];
        bag = new byte[36];
        itemBox = new byte[36];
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
    public void startCurtain(int id) {
        // Id 0 starts raising the curtain from 0 at 4 pixels per frame, and id 2 starts lowering
        // it from 30 at -4 per frame. Any other id is stored as is but keeps the current height
        // and speed, and id 1 freezes the curtain where it stands.
        curtainShown = true;
        curtainMode = id;
        if (id == 0) {
            curtainHeight = 0;
            curtainSpeed = 4;
        } else if (id == 2) {
            curtainHeight = 30;
            curtainSpeed = -4;
        }
        scriptState = 4;
    }

    // 绘制底部黑色幕条
    public void drawCurtain() { // 0: 升起
        // 1: 保持
        // 2: 收起
        switch (curtainMode) {
        // Raising: 0, 4, and so on up to 28, then 32, which is clamped to 30. That takes 8 frames,
        // after which the mode switches to hold and scriptState drops to 3.
        case 0:
            curtainHeight += curtainSpeed;
            if (curtainHeight > 30) {
                curtainHeight = 30;
                curtainMode = 1;
                scriptState = 3;
            }
            break;
        case 1:
            break;
        // Lowering: 30, 26, and so on down to 2, then -2. Once the height is below zero, curtainShown
        // is cleared and scriptState set to 3, but the mode stays 2, so later calls keep
        // decreasing the height while drawing nothing.
        case 2:
            curtainHeight += curtainSpeed;
            if (curtainHeight < 0) {
                scriptState = 3;
                curtainShown = false;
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
        // Id 0 allocates one key image and five number images and also sets skipEnabled. Id 1
        // allocates two key images and five number images. Any other id keeps whatever arrays were
        // there before.
        isHitEffectOn = true;
        hitEffectType = id;
        hitEffectFrame = 0;
        if (id == 0) {
            skipEnabled = true;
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
            graphics.drawString(actionLabels[0], startX, screenHeight - 25, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(actionLabels[1], startX + firstWidth + hitImages[0].getWidth() + 6, screenHeight - 25, Graphics.TOP | Graphics.LEFT);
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
                graphics.drawImage(hitImages[0], startX + firstWidth + 3, screenHeight - 25, Graphics.TOP | Graphics.LEFT);
                // The clip is a 6 by 20 cell centred on the key image, so only the top-left part
                // of hitNumImages[4] shows inside it.
                graphics.setClip(startX + firstWidth + 3 + (hitImages[0].getWidth() - 6) / 2,
                        screenHeight - 25 + (hitImages[0].getHeight() - 10) / 2, 6, 20);
                graphics.drawImage(hitNumImages[4], startX + firstWidth + 3 + (hitImages[0].getWidth() - 6) / 2,
                        screenHeight - 25 + (hitImages[0].getHeight() - 10) / 2, Graphics.TOP | Graphics.LEFT);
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
            // hitEffectFrame / 2 % 10 runs from 0 to 9 over each 20 frames. From phase 3 onward,
            // four key icons surround the player, each holding a number image (3, 0, 2 and 1 in
            // turn).
            if (hitEffectFrame / 2 % 10 >= 3) {
                int x = baseX + player.cellW;
                int y = baseY + 10;
                graphics.setClip(x, y, width, height);
                graphics.drawImage(hitImages[0], x, y, Graphics.TOP | Graphics.LEFT);
                x = baseX + player.cellW + (width - numWidth) / 2;
                y = baseY + 10 + (height - numHeight) / 2;
                graphics.setClip(x, y, numWidth, numHeight);
                graphics.drawImage(hitNumImages[3], x, y, Graphics.TOP | Graphics.LEFT);
                x = baseX - hitImages[0].getWidth() + 5;
                y = baseY - 10;
                graphics.setClip(x, y, width, height);
                graphics.drawImage(hitImages[0], x, y, Graphics.TOP | Graphics.LEFT);
                x = baseX - hitImages[0].getWidth() + (width - numWidth) / 2 + 5;
                y = baseY - 10 + (height - numHeight) / 2;
                graphics.setClip(x, y, numWidth, numHeight);
                graphics.drawImage(hitNumImages[0], x, y, Graphics.TOP | Graphics.LEFT);
                x = baseX + 15;
                y = baseY - height + 3;
                graphics.setClip(x, y, width, height);
                graphics.drawImage(hitImages[0], x, y, Graphics.TOP | Graphics.LEFT);
                x = baseX + 15 + (width - numWidth) / 2;
                y = baseY - height + (height - numHeight) / 2 + 3;
                graphics.setClip(x, y, numWidth, numHeight);
                graphics.drawImage(hitNumImages[2], x, y, Graphics.TOP | Graphics.LEFT);
                x = baseX - width + 14;
                y = baseY + player.cellH / 2;
                graphics.setClip(x, y, width, height);
                graphics.drawImage(hitImages[0], x, y, Graphics.TOP | Graphics.LEFT);
                x = baseX - width + (width - numWidth) / 2 + 14;
                y = baseY + player.cellH / 2 + (height - numHeight) / 2;
                graphics.setClip(x, y, numWidth, numHeight);
                graphics.drawImage(hitNumImages[1], x, y, Graphics.TOP | Graphics.LEFT);
            }
            // From phase 5 onward, a slice of hitImages[1] is added at each of four spots. The
            // clip is as wide as hitImages[0], and the image is shifted left by 3, 0, 1 or 2 times
            // 29 pixels, so each spot shows a different slice. This needs the two-image array that
            // id 1 loads.
            if (hitEffectFrame / 2 % 10 >= 5) {
                int x = baseX + player.cellW + hitImages[0].getWidth();
                int y = baseY + 20;
                graphics.setClip(x, y, width, height);
                graphics.drawImage(hitImages[1], x - frameShift * 3, y, Graphics.TOP | Graphics.LEFT);
                x = baseX - hitImages[0].getWidth() - frameShift + 7;
                y = baseY - 25;
                graphics.setClip(x, y, width, height);
                graphics.drawImage(hitImages[1], x, y, Graphics.TOP | Graphics.LEFT);
                x = baseX + 30;
                y = baseY - height - numHeight - 5;
                graphics.setClip(x, y, width, height);
                graphics.drawImage(hitImages[1], x - frameShift, y, Graphics.TOP | Graphics.LEFT);
                x = baseX - width - 2;
                y = baseY + player.cellH / 2 + height - 2;
                graphics.setClip(x, y, width, height);
                graphics.drawImage(hitImages[1], x - frameShift * 2, y, Graphics.TOP | Graphics.LEFT);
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
        if (screenState >= 2 && gameMode != 3) pauseBgm();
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

    /*
     * Runs a script-driven game canvas on its own thread. Each frame of run advances one script line,
     * updates the current screen, repaints and sleeps to hold the frame rate. Script text is split
     * into lines by loadScript, stepped by runScriptStep and dispatched by executeCommand on its
     * first character, with arguments pulled out by getArgument and the separator helpers. Integer
     * script variables live in the shared scriptVars array and feed both assignments and the
     * comparisons in evaluateCondition. The static scriptState gates the script: 3 runs it, 4 pauses
     * it for a scripted move or a timed wait, and 5 marks it finished.
     */

    /**
     * Creates the looping MIDI player from the bundled resource. Any failure is swallowed and
     * leaves bgmPlayer null, and the later start and stop calls then throw inside their own try
     * blocks, where the exception is absorbed too.
     */
    public void loadBgm() {
        try {
            this.bgmPlayer = Manager.createPlayer("0".getClass().getResourceAsStream("/bg.mid"), "audio/midi");
            this.bgmPlayer.realize();
            // Under the MMAPI Player contract, -1 loops indefinitely.
            this.bgmPlayer.setLoopCount(-1);
            this.bgmPlayer.prefetch();
        } catch (Exception exception) {
        }
    }

    /**
     * Does nothing while sound is off (soundSetting 0).
     */
    public void playBgm() {
        if (soundSetting == 0) {
            return;
        }
        try {
            this.bgmPlayer.start();
        } catch (Exception exception) {
        }
    }

    public void pauseBgm() {
        if (soundSetting == 0) {
            return;
        }
        try {
            this.bgmPlayer.stop();
            this.bgmPlayer.realize();
        } catch (Exception exception) {
        }
    }

    /**
     * Stops a playing player first, then frees and closes it and drops the reference so a later
     * loadBgm can create a fresh one.
     */
    public void releaseBgm() {
        if (this.bgmPlayer != null) {
            try {
                if (this.bgmPlayer.getState() == Player.STARTED) {
                    this.bgmPlayer.stop();
                }
            } catch (Exception exception) {
            }
            this.bgmPlayer.deallocate();
            this.bgmPlayer.close();
            this.bgmPlayer = null;
        }
    }

    /**
     * Order matters: music is paused while the switch is still 1, because pauseBgm returns early
     * at 0, and the switch is set to 1 before playBgm for the same reason.
     */
    public void toggleSound() {
        if (soundSetting == 0) {
            soundSetting = 1;
            playBgm();
        } else {
            pauseBgm();
            soundSetting = 0;
        }
    }

    /**
     * Starts from 1 so that a missing, empty or unreadable store leaves sound on.
     */
    public void loadSoundSetting() {
        soundSetting = 1;
        try {
            RecordStore recordStore = RecordStore.openRecordStore("SND", true);
            if (recordStore.getNumRecords() > 0) {
                // Only the first byte of record 1 is read; saveSoundSetting keeps the store to
                // that single record.
                soundSetting = recordStore.getRecord(1)[0];
            }
            recordStore.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    public void saveSoundSetting() {
        byte[] recordData = new byte[1];
        recordData[0] = soundSetting;
        try {
            RecordStore recordStore = RecordStore.openRecordStore("SND", true);
            // Overwrites record 1 once it exists and adds it the first time, so the store never
            // grows past one record.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, recordData, 0, recordData.length);
            } else {
                recordStore.addRecord(recordData, 0, recordData.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    /**
     * The first two bytes of the sprite data form a big-endian count; for example, bytes 0x01 0x02
     * give 258. Both string arrays are sized to that count and filled from the companion text.
     */
    public void loadSprites() {
        spriteData = currentScene.readBytes("/spr.spr");
        int count = (spriteData[0] << 8) | (spriteData[1] & 0xFF);

        spriteNames = new String[count];
        spriteDirs = new String[count];
        readPairs("/spr.sps", count, spriteNames, spriteDirs);

    }

    // Splits '|'-separated text into alternating entries of the two arrays.
    private void readPairs(String path, int count, String[] arr1, String[] arr2) {
        // Reads from currentScene first and falls back to dataLoader when there is no scene or it
        // yields null.
        String text = null;
        if (currentScene != null) {
            text = currentScene.readText(path);
        }
        if (text == null) {
            text = dataLoader.readText(path);
        }
        int lastIndex = 0;
        // k counts fields: even fields go to arr1 and odd ones to arr2, both at k/2, so "a|b|c|d|"
        // gives arr1 {a, c} and arr2 {b, d}. Any text after the final '|' is never stored.
        for (int i = 0, k = 0; i < text.length(); i++) {
            if (text.charAt(i) == '|') {
                if (k % 2 == 0) {
                    arr1[k / 2] = new String(text.substring(lastIndex, i));
                } else {
                    arr2[k / 2] = new String(text.substring(lastIndex, i));
                }
                k++;
                lastIndex = i + 1;


            }
        }
    }

    /**
     * Returns null instead of throwing when the image cannot be created, so callers must allow a
     * null image.
     */
    public Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception ex) {
            System.out.println("Not find Image " + path);
            return null;
        }
    }

    /**
     * Loads the menu artwork from the ma.pak scene, starts the music and checks for saved data,
     * then resets the menu state and moves to screen state 2.
     */
    public void initTitle() {

        frameCounter = 0;
        splashImage = null;
        currentScene = new Scene("/ma.pak");
        // Eleven images, named /m0.png through /m10.png.
        titleImages = new Image[11];
        for (int i = 0; i < titleImages.length; i++) {
            titleImages[i] = currentScene.readImage("/m" + i + ".png");
        }

        arrowImages = new Image[2];
        arrowImages[0] = currentScene.readImage("/menu0.png");
        arrowImages[1] = currentScene.readImage("/menu1.png");

        playBgm();
        checkSaveRecord();

        scrollY = 0;
        titleBandY = screenHeight;
        titleScrollStep = -10;
        menuIndex = 0;
        // The scene reference is dropped once its images are loaded, so later reads through
        // currentScene must cope with null; readPairs does so by falling back to dataLoader.
        currentScene = null;
        screenState = 2;
    }

    /**
     * Opening with create set to true makes an empty store when none exists, so hasRecords is true
     * only when at least one record has been saved.
     */
    public void checkSaveRecord() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("ROLE", true);
            if (recordStore.getNumRecords() > 0) {
                hasRecords = true;
                System.out.println("haveRecord");
            } else {
                hasRecords = false;
                System.out.println("NORecord");
            }
            recordStore.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    /**
     * Case-insensitive search over the scriptVarCount live variables; returns the slot index, or -1
     * when the name is unknown.
     */
    public final int indexOfVariable(String var) {
        for (int i = 0; i < scriptVarCount; i++) {
            if (scriptVars[i].name.toLowerCase().toString().compareTo(var.toLowerCase()) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Handles a single comparison. Operators are tried in list order and the first one present
     * splits the text, with ']' meaning >= and '[' meaning <=. For "hp]10" the left side is looked
     * up as variable hp and the right side, not being a variable, is parsed as 10. The left side
     * is only ever read as a variable, so an unknown name there compares as -1. Text with no
     * operator is false.
     */
    public final boolean evaluateComparison(String expr) {
        int operatorPos = 0;
        String[] operators = {"<", "=", ">", "!", "]", "["};
        int opType = 0;
        operatorPos = -1;
        for (int i = 0; i < operators.length; i++) {
            operatorPos = expr.indexOf(operators[i]);
            if (operatorPos >= 0) {
                opType = i;
                break;
            }
        }
        if (operatorPos == -1) {
            return false;
        }
        int leftVal = getVariableValue(expr.substring(0, operatorPos));
        String rightStr = expr.substring(operatorPos + 1, expr.length());
        int rightVal = getVariableValue(rightStr);
        if (getVariableValue(rightStr) == -1) {
            rightVal = parseIntValue(rightStr);
        }
        switch (opType) {
            case 0:
                return leftVal < rightVal;
            case 1:
                return leftVal == rightVal;
            case 2:
                return leftVal > rightVal;
            case 3:
                return leftVal != rightVal;
            case 4:
                return leftVal >= rightVal;
            case 5:
                return leftVal <= rightVal;
            default:
                return true;
        }
    }

    /**
     * Supports at most one && or one ||, checking && first, and evaluates each side with
     * evaluateComparison; text without either is treated as a single comparison.
     */
    public final boolean evaluateCondition(String expr) {
        String[] conditions = {"&&", "||"};
        int operatorPos = -1;
        int index = -1;

        for (int i = 0; i < conditions.length; i++) {
            operatorPos = expr.indexOf(conditions[i]);
            if (operatorPos >= 0) {
                index = i;
                break;
            }
        }

        if (index >= 0) {
            String leftCondition = expr.substring(0, operatorPos).trim();
            String rightCondition = expr.substring(operatorPos + 2, expr.length()).trim();

            if (index == 0) {
                return evaluateComparison(leftCondition) && evaluateComparison(rightCondition);
            } else {
                return evaluateComparison(leftCondition) || evaluateComparison(rightCondition);
            }
        } else {
            return evaluateComparison(expr);
        }
    }

    /**
     * Maps the four diagonal names to poses 5 to 8; any other text also yields 7, the same as
     * "d_l".
     */
    public int parseDirection(String dir) {
        int res = 7;
        if (dir.compareTo("u_l") == 0) {
            res = 5;
        } else if (dir.compareTo("u_r") == 0) {
            res = 6;
        } else if (dir.compareTo("d_l") == 0) {
            res = 7;
        } else if (dir.compareTo("d_r") == 0) {
            res = 8;
        }
        return res;
    }

    /**
     * Same case-insensitive lookup as indexOfVariable but returns the value, or -1 for an unknown
     * name.
     */
    public final int getVariableValue(String var) {
        for (int i = 0; i < scriptVarCount; i++) {
            if (scriptVars[i].name.toLowerCase().compareTo(var.toLowerCase()) == 0) {
                return scriptVars[i].value;
            }
        }
        return -1;
    }

    /**
     * Integer.valueOf throws NumberFormatException on text that is not a plain decimal integer.
     */
    public static int parseIntValue(String str) {
        return Integer.valueOf(str).intValue();
    }


    // Returns the index-th comma-separated argument of a script command (after its command character).
    public final String getArgument(String s, int index) {
        // Drops the command character, then appends a trailing comma so the last argument also
        // ends at a separator. For "4 12,u_l,3" and index 2, the text becomes "12,u_l,3," and the
        // result is "u_l". Returns null when nothing follows the command character.
        String formatted = new String(s.substring(1, s.length()).trim());

        return formatted.length() > 0 ? getField(formatted + ",", index, ",") : null;
    }

    /**
     * True only when the argument reads "true" in any letter case.
     */
    public final boolean getBooleanArgument(String s, int n) {
        return getArgument(s, n).toLowerCase().compareTo("true") == 0;
    }


    /**
     * An argument naming a variable yields that variable's value; anything else is parsed as a
     * literal integer.
     */
    public final int getIntArgument(String s, int n) {
        String arg = getArgument(s, n).trim();
        int index = indexOfVariable(arg);
        return index >= 0 ? getVariableValue(arg)
                : parseIntValue(getArgument(s, n));
    }

    /**
     * Extracts the index-th field, counting from 1, between delimiters; with "12,u_l,3," and index
     * 2, start is 3 and end is 6.
     */
    public static String getField(String s, int index, String delimiter) {
        int start = findSeparatorStart(s, index, delimiter);
        int end = findSeparatorEnd(s, index, delimiter);

        return new String(s.substring(start, end));
    }

    /**
     * Field 1 starts at 0. Otherwise the start is just past the (index-1)-th delimiter, and -1 is
     * returned when there are fewer delimiters than that.
     */
    public static int findSeparatorStart(String s, int index, String delimiter) {
        if (index == 1) {
            return 0;
        }
        int start = 0;
        int k = 1;
        while (true) {
            start = s.indexOf(delimiter, start);
            if (start == -1) {
                break;
            }
            k++;
            if (k == index) {
                return start + delimiter.length();
            }
            start += delimiter.length();
        }
        return -1;
    }

    /**
     * Returns the position of the index-th delimiter, or the string length when there are fewer,
     * so the last field runs to the end.
     */
    public static int findSeparatorEnd(String s, int index, String delimiter) {
        int k = 0;
        int end = 0;

        while (true) {
            end = s.indexOf(delimiter, end);
            if (end == -1) {
                break;
            }
            k++;
            if (k == index) {
                return end;
            }
            end += delimiter.length();
        }

        return s.length();
    }

  /**
   * Runs one line per call, and only while scriptState is 3. Once every line has run, the buffer
   * is cleared and the state moves to 5.
   */
  public final void runScriptStep() {
        if (scriptState == 3) {
            if (scriptIndex < scriptLineCount) {

                // A '1' line loads another script, which clears the buffer and resets scriptIndex
                // to 0. The index is therefore not advanced afterwards, or the new script's first
                // line would be skipped; a script that is not found advances it itself.
                if (scriptLines[scriptIndex].charAt(0) == '1') {
                    executeCommand(scriptLines[scriptIndex]);
                } else {
                    executeCommand(scriptLines[scriptIndex]);
                    scriptIndex++;
                }
            } else {
                clearScript();
                scriptState = 5;
            }
        }
    }

    // Runs one script line; the first character selects the command.
    public final void executeCommand(String command) {
        // Label lines end with ':' and only serve as jump targets for jumpToLabel, so they execute
        // nothing and leave loadProgress unchanged.
        if (command.charAt(command.length() - 1) == ':') {
            return;
        }
        System.out.println("CID:" + (int) command.charAt(0) + "[" + command + "]");
        switch (command.charAt(0)) {
            case '0':
                openScene(getArgument(command, 1));
                break;
            case '1':
                scriptPath = getArgument(command, 1);
                // A script that neither package holds loads nothing, so the line is passed over.
                if (!loadScript(currentScene, scriptPath)) {
                    scriptIndex++;
                }
                break;

            case '2':
                startLoad(getArgument(command, 1));
                break;
            case '3':
                loadMap(getArgument(command, 1), getArgument(command, 2));
                break;
            case '4':
                // Arguments are an id, a direction name, two integers and two text values, passed
                // to spawnSprite in that order.
                spawnSprite(getIntArgument(command, 1), parseDirection(getArgument(command, 2).toLowerCase()), getIntArgument(command, 3), getIntArgument(command, 4), getArgument(command, 5), getArgument(command, 6));
                break;
            case '5':
                player.setPose(parseDirection(getArgument(command, 1).toLowerCase()));
                break;
            case '6':
                // Sets the pose field directly on the sprite found by numeric id.
                findSpriteById(getIntArgument(command, 1)).pose = (byte) (parseDirection(getArgument(command, 2).toLowerCase()));
                break;
            case '7':
                finishLoad();
                break;
            case '8':
                relayout(getIntArgument(command, 1), getIntArgument(command, 2));
                break;
            case '9':
                startRoleDialog(getArgument(command, 1), getArgument(command, 2), getIntArgument(command, 3));
                break;
            case ':': {
                // Assignment: name = value, or name = a op b with op one of + - * / %
                String[] operatorLabels = {"+", "-", "*", "/", "%"};
                // Example ":hp=hp-5": after stripping the prefix, the name before '=' is "hp" and
                // '-' is found. The left operand reads variable hp and the right operand 5 is
                // parsed, so hp is reduced by 5.
                command = command.substring(1, command.length());
                int varIndex = indexOfVariable(getField(command, 1, "=").trim());
                int equalsIndex = command.indexOf('=');
                int operatorPos = 0;
                int i = 0;
                int operatorType = -1;
                // The operator search scans the whole text, including the name before '=', and the
                // first operator in list order that appears anywhere wins.
                for (i = 0; i < operatorLabels.length; i++) {
                    operatorPos = command.indexOf(operatorLabels[i]);
                    if (operatorPos >= 0) {
                        operatorType = i;
                        break;
                    }
                }
                if (operatorType >= 0) {
                    String left = command.substring(equalsIndex + 1, operatorPos).trim();
                    String right = command.substring(operatorPos + 1, command.length()).trim();
                    int leftValue = getVariableValue(left);
                    if (leftValue == -1) {
                        leftValue = parseIntValue(left);
                    }
                    int rightValue = getVariableValue(right);
                    if (rightValue == -1) {
                        rightValue = parseIntValue(right);
                    }
                    int result = 0;
                    switch (operatorType) {
                        case 0:
                            result = leftValue + rightValue;
                            break;
                        case 1:
                            result = leftValue - rightValue;
                            break;
                        case 2:
                            result = leftValue * rightValue;
                            break;
                        case 3:
                            // Division or remainder by zero prints an error and stores 0.
                            if (rightValue != 0) {
                                result = leftValue / rightValue;
                            } else {
                                System.out.println("cmd error!");
                            }
                            break;
                        case 4:
                            if (rightValue != 0) {
                                result = leftValue % rightValue;
                            } else {
                                System.out.println("cmd error!");
                            }
                    }
                    scriptVars[varIndex].value = result;
                } else {
                    String right = command.substring(equalsIndex + 1, command.length()).trim();
                    int rightIndex = indexOfVariable(right);
                    if (rightIndex >= 0) {
                        scriptVars[varIndex].value = getVariableValue(right);
                    } else {
                        scriptVars[varIndex].value = parseIntValue(right);
                    }
                }
                break;
            }

            case ';':
                // Condition false: skip lines up to the "<" marker
                if (!evaluateCondition(getArgument(command, 1))) {
                    // Skipped lines are counted into both scriptIndex and loadProgress. scriptIndex
                    // stops on the "<" line itself, and runScriptStep's increment then moves past
                    // it. With no "<", the index runs to the end and the script finishes on the
                    // next step.
                    int i = scriptIndex;
                    for (; i < scriptLineCount; i++) {
                        if (scriptLines[i].compareTo("<") == 0) {
                            break;
                        }
                        scriptIndex++;
                        loadProgress++;
                    }
                }
                break;

            case '<':
                break;
            case '=':
                jumpToLabel(getArgument(command, 1));
                break;

            case '>':
                // Ends the script immediately, whatever lines remain.
                scriptState = 5;
                clearScript();
                break;
            case '?':
                addVariable(getArgument(command, 1), getIntArgument(command, 2));
                break;
            case '@':
                // Same shape as command 4 but with a single lowercase text argument.
                spawnSprite(getIntArgument(command, 1), parseDirection(getArgument(command, 2).toLowerCase()), getIntArgument(command, 3), getIntArgument(command, 4), getArgument(command, 5).toLowerCase());
                break;
            case 'A':
                // The named sprite's dead flag is set to the opposite of the boolean argument.
                findSpriteByName(getArgument(command, 1).toLowerCase()).dead = !getBooleanArgument(command, 2);
                break;
            case 'B':
                findSpriteByName(getArgument(command, 1).toLowerCase()).frame = getIntArgument(command, 2);
                break;
            case 'C':
                showText(getArgument(command, 1), getBooleanArgument(command, 2));
                break;
            case 'D':
                spawnMapEnemies = getBooleanArgument(command, 1);
                break;
            case 'E':
                // The named sprite's team value becomes actorIndex, which beginMove and the move
                // loop in run use as the id of the sprite to move.
                actorIndex = findSpriteByName(getArgument(command, 1).toLowerCase()).team;
                beginMove(parseDirection(getArgument(command, 2).toLowerCase()), getIntArgument(command, 3));
                break;

            case 'F':
                taskIndex = getIntArgument(command, 1);
                break;
            case 'G':
                // Releases resources and rebuilds the menu through initTitle, which ends in screen
                // state 2.
                releaseResources(true);
                initTitle();
                break;
            case 'H':
                startCurtain(0);
                loadHitImages(0);
                break;
            case 'I':
                startCurtain(2);
                break;
            case 'J':
                // Pauses the script (state 4) for the given number of frames. run counts
                // waitCounter up and restores state 3 once it exceeds waitLimit, so a limit of 10
                // resumes on the eleventh frame.
                scriptWaiting = true;
                waitCounter = 0;
                waitLimit = getIntArgument(command, 1);
                scriptState = 4;
                break;
            case 'K':
                loadHitImages(1);
                break;
            case 'L':
                skipEnabled = false;
                break;
            case 'M':
                // Opens shop 25 (items: box page and fillItemShopList's list) or 26 (equipment: bag
                // page and fillEquipShopList' list); the six-cell grids read six-entry windows.
                itemCategory = (byte) getIntArgument(command, 1);
                armImage = loadImage("/arm.png");
                goldIcon = loadImage("/gold.png");
                numberImage = loadImage("/number.png");
                panelImages = loadPanelImages();
                boxImage2 = loadImage("/box.png");
                borderImage = loadImage("/boxIndex.png");
                if (itemCategory == 25) {
                    boxPage = new byte[6];
                    loadBoxPage(0);
                    fillItemShopList(0);
                } else {
                    candidates = new byte[6];
                    loadPage(0);
                    fillEquipShopList(0);
                }
                shopLeftPos = 0;
                shopLeftTopRow = 0;
                shopRightPos = 0;
                shopRightTopRow = 0;
                cursorColumn = 0;
                shopPanel = new Slider(panelImages, null, 0, -screenHeight, 0, 0, 0, 8, 20, (byte) 2);
                screenState = itemCategory;
                break;
            default:
                System.out.println("run command");
        }
        // Jumps, save loads and script loads set the line position themselves, so only other
        // commands advance loadProgress by one.
        if (command.charAt(0) != '=' && command.charAt(0) != '0' && command.charAt(0) != '1') {
            loadProgress++;
        }

        // When the next line is a '7' command, loadProgress is set to one less than the line count
        // recorded at load time.
        if (scriptIndex + 1 <= scriptLineCount - 1 && scriptLines[scriptIndex + 1].charAt(0) == '7') {
            loadProgress = loadTotal - 1;
        }
    }

    /**
     * Sets up a scripted move that run plays one frame at a time while the script waits in state
     * 4. The number of frames is step * (tileWidth / speed): with tileWidth 16, speed 4 and step
     * 3, moveLastStep is 11 and moveStep runs 0 through 11, giving twelve frames of 4 pixels, or 3
     * tiles. The division is integer, so a speed above tileWidth yields no movement frames.
     */
    public void beginMove(int dir, int step) {

        this.moveDir = dir;
        moveStep = 0;
        int speed = findSpriteById(actorIndex).step;
        // Actor 0 is not re-posed here; run moves it through movePlayer instead.
        if (actorIndex != 0) {
            findSpriteById(actorIndex).pose = (byte) dir;
        }
        moveLastStep = step * (tileWidth / speed) - 1;
        this.isLocked = true;
        setScriptState((byte) 4);
    }

    public void setScriptState(byte state) {
        scriptState = state;
    }

    /**
     * Appends without checking for an existing name. Lookups return the first match, so a
     * duplicate name is shadowed. Capacity is 50 entries.
     */
    public void addVariable(String name, int value) {
        Particle particle = new Particle();
        particle.name = name;
        particle.value = value;
        scriptVars[nextScriptVarSlot++] = particle;
        scriptVarCount++;
    }

    /**
     * Unlike getVariableValue, this match is case-sensitive; returns -1 when not found.
     */
    public int findVariableValue(String name) {
        for (int i = 0; i < scriptVarCount; i++) {
            if (name.compareTo(scriptVars[i].name) == 0) {
                return scriptVars[i].value;
            }
        }
        return -1;
    }

    /**
     * Case-sensitive; an unknown name changes nothing.
     */
    public void setVariable(String name, int value) {
        for (int i = 0; i < scriptVarCount; i++) {
            if (name.compareTo(scriptVars[i].name) == 0) {
                scriptVars[i].value = value;
                return;
            }
        }
    }

    /**
     * Resets both counters and replaces the array with a fresh 50-slot one.
     */
    public void clearVariables() {
        for (int i = 0; i < scriptVarCount; i++) {
            scriptVars[i] = null;
        }
        scriptVarCount = 0;
        nextScriptVarSlot = 0;
        scriptVars = new Particle[50];
    }

    /**
     * Nulls only the filled lines and rewinds the index and count, leaving the buffer ready for
     * loadScript.
     */
    public void clearScript() {
        for (int i = 0; i < scriptLineCount; i++) {
            scriptLines[i] = null;
        }
        scriptIndex = 0;
        scriptLineCount = 0;
    }


    // Loads the named script into the line buffer, falling back to dataLoader when the container lacks it.
    private boolean loadScript(Scene container, String scriptName) {

        // Blank or null names load nothing and report false, as does a name absent from both the
        // given container and dataLoader.
        if (scriptName == null || scriptName.trim().length() <= 0) {
            return false;
        }

        if (container.findEntry(scriptName) < 0) {
            if (dataLoader == null) {
                return false;
            }
            container = dataLoader;
        }
        // The appended '\r' terminates the last line so the loop below also emits it.
        String buffer = new StringBuffer().append(container.readText(scriptName)).append('\r').toString();

        int headPos = 0;

        clearScript();

        // headPos is left on the '\r' itself, so every following chunk begins with it and trim
        // removes it together with any '\n'. Blank lines are discarded.
        for (int i = 0; i < buffer.length(); i++) {
            if (buffer.charAt(i) == '\r') {
                String line = new String(buffer.substring(headPos, i).trim());
                headPos = i;
                if (line.trim().length() > 0) {
                    scriptLines[scriptLineCount++] = line;
                }
            }
        }

        // Remembers the loaded line count for the '7' look-ahead in executeCommand.
        loadTotal = scriptLineCount;

        setScriptState((byte) 3);
        return true;
    }

    /**
     * Matches "label:" ignoring case and points scriptIndex at that label line; runScriptStep's
     * increment then resumes on the line after it. An unknown label leaves the position unchanged.
     */
    public final void jumpToLabel(String label) {
        for (int i = 0; i < scriptLineCount; i++) {
            if (scriptLines[i].toLowerCase().compareTo(label.toLowerCase() + ":") == 0) {
                scriptIndex = i;
                loadProgress = i;
                return;
            }
        }
    }

    /**
     * The frame loop never exits. Each pass runs one script step, the optional timed wait, update
     * and the screen logic, then repaints and sleeps out the rest of frameDelay.
     */
    public final void run() {
        while (true) {
            if (isRunning) {
                frameStartMs = System.currentTimeMillis();
                frameCounter++;
                runScriptStep();
                if (scriptWaiting) {
                    waitCounter++;
                    if (waitCounter > waitLimit) {
                        scriptWaiting = false;
                        scriptState = 3;
                    }
                }

                update();
                // Screen 1 is the startup sequence timed by frameCounter; screen 6 runs hints,
                // scripted or direct movement and the actor updates.
                switch (screenState) {
                    case 1:
                        if (frameCounter == 4) {
                            if (gameMode != 3) {
                                loadSoundSetting();
                                loadBgm();
                            }
                        } else if (frameCounter == 5) {
                        } else if (frameCounter == 25) {
                            splashImage = loadImage("/sp.png");
                        } else if (frameCounter > 60) {
                            frameDelay = 60L;
                            initTitle();
                            if (gameMode != 3) {
                                playBgm();
                            }
                        }
                        break;
                    case 6:
                        if (healingActive) {
                        } else {
                            // The unsigned shift makes the random value non-negative, so the
                            // modulo gives a valid index. While the counter sits at 30 modulo 600
                            // and messageShown is false, a hint is shown instead of advancing the
                            // counter.
                            if (!messageShown && hintTicks % 600 == 30) {
                                showMessage(hintMessages[(random.nextInt() >>> 1) % hintMessages.length]);
                            } else {
                                hintTicks++;
                            }

                            // A move started by beginMove runs here for moveLastStep + 1 frames, then
                            // unlocks and hands control back to the script by restoring state 3.
                            if (isLocked) {
                                if (moveStep++ <= moveLastStep) {
                                    if (actorIndex == 0) {
                                        movePlayer(moveDir);
                                    } else {
                                        Sprite spr = findSpriteById(actorIndex);
                                        spr.setPoseAlt(moveDir);
                                        // Each of the sprite's keys is tried as an alternative
                                        // pose, and the step is undone whenever tryMove returns
                                        // true; the pose is then set back to the move direction.
                                        for (int i = 0; i < spr.keys.length; i++) {
                                            spr.setPoseAlt(spr.keys[i]);
                                            if (tryMove(spr)) {
                                                advanceStep(spr);
                                            }
                                        }
                                        spr.setPose(moveDir);
                                    }
                                } else {
                                    isLocked = false;
                                    setScriptState((byte) 3);
                                    actorIndex = -1;
                                }

                            } else {
                                handleDiagonalInput();
                            }

                            // Dead or out-of-range actors are skipped. Those with a positive index
                            // are tested against every effect, and indices 5 to 10 act on every
                            // other frame. The player always resolves attacks, while others do so
                            // only when attackTarget is nonzero.
                            for (int i = 0; i < actorCount; i++) {
                                if (actors[i].dead) {
                                    continue;
                                }
                                if (!isOnScreen(actors[i])) {
                                    continue;
                                }
                                if (actors[i].index > 0) {
                                    for (int j = 0; j < effectCount; j++) {
                                        if (effects[j] != null) {
                                            effects[j].checkHit(actors[i]);
                                        }
                                    }
                                }
                                if (actors[i].index >= 5 && actors[i].index <= 10) {
                                    if (frameCounter % 2 == 0) {
                                        moveEnemy(actors[i]);
                                    }
                                }
                                if (actors[i] == player) {
                                    resolveAttack(actors[i]);
                                } else {
                                    if (attackTarget != 0) {
                                        resolveAttack(actors[i]);
                                    }
                                }
                            }
                            break;
                        }
                        break;
                    default:
                }
                releaseScreenResources();
                this.repaint();

                // Wait until the frame has been painted
                while (frameReady == 0) {
                    Thread.yield();
                }
                frameReady = 0;
                frameElapsedMs = System.currentTimeMillis() - frameStartMs;
                try {
                    // Sleeps only the remainder of the frame budget; a frame that already took
                    // longer than frameDelay moves straight on.
                    if (frameElapsedMs < frameDelay) {
                        Thread.sleep(frameDelay - frameElapsedMs);
                    }
                } catch (Exception exception) {

                }
            }
        }
    }

    /*
     * Runs a J2ME game screen that loads scenes, maps and images, keeps the player and other sprites
     * in shared static arrays, and saves or restores the hero through a record store. startGame starts
     * a session: it loads the common images and scenes, then either runs the new-game scripts or
     * restores a saved role. loadMap parses a map into tile tables and sizes an off-screen buffer.
     * loadImage(Scene, String) and removeImage share a small image cache that both map loading and the player's
     * type change rely on. keyPressed only records key codes and times, and it ignores input while the
     * loading flag is set.
     */

   /**
    * Draws the text four times, offset by one pixel left, right, up and down in the outline
    * colour, then draws it unshifted in the fill colour on top. The static
    * graphics field must already point at the target surface.
    */
   public static void drawOutlinedString(String text, int x, int y, int outlineColor, int fillColor) {
      graphics.setColor(outlineColor);
      graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
      graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
      graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
      graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(fillColor);
      graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Breaks text into lines by adding up character widths. A line ends when the running width
    * reaches totalWidth or a newline appears. For example, with 10-pixel characters and width 30,
    * "abcd" yields "ab" and "cd".
    */
   public static String[] wrapText(String s, int totalWidth) {
      int lineStart = 0;
      int sum = 0;
      Vector lines = new Vector();
      // The added newline forces the last partial line to be emitted. An empty input therefore
      // returns one empty line.
      s = new StringBuffer(String.valueOf(s)).append('\n').toString();

      for(int i = 0; i < s.length(); ++i) {
         sum += font.charWidth(s.charAt(i));
         if (sum >= totalWidth || s.charAt(i) == '\n') {
            lines.addElement(new String(s.substring(lineStart, i)));
            // On a width break the overflowing character is not consumed and starts the next line,
            // with its width. On a newline, lineStart moves past it so the break character is dropped.
            lineStart = i;
            if (s.charAt(i) == '\n') {
               lineStart++;
            }

            sum = s.charAt(i) == '\n' ? 0 : font.charWidth(s.charAt(i));
         }
      }

      String[] backStr = new String[lines.size()];

      for(int i = 0; i < lines.size(); ++i) {
         backStr[i] = (String)lines.elementAt(i);
      }

      return backStr;
   }

   /**
    * Restores the hero from record 1 of "ROLE". It reads script variables, then role fields, then
    * player stats, then four length-prefixed arrays. Any exception, including a stored count
    * larger than an array, is caught and only logged, which leaves whatever was already read in
    * place.
    */
   public void loadRole() {
      try {
         RecordStore rs = RecordStore.openRecordStore("ROLE", true);
         if (rs.getNumRecords() > 0) {
            ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
            DataInputStream dis = new DataInputStream(bais);
            // Variables are cleared before reading so the saved set replaces the current one
            // instead of merging with it.
            clearVariables();
            int count = dis.readInt();

            for(int i = 0; i < count; ++i) {
               addVariable(dis.readUTF(), dis.readInt());
            }

            this.scenePath = dis.readUTF();
            this.scriptPath = dis.readUTF();
            this.taskIndex = dis.readInt();
            this.skillPoints = dis.readInt();
            this.learnedSkillCount = dis.readInt();
            previousType = dis.readInt();
            currentType = dis.readInt();
            dragonTimeLeft = dis.readInt();
            this.savedTileCol = dis.readInt();
            this.savedTileRow = dis.readInt();
            // A player must exist before its stats are read. It is built from the currentType
            // value just restored.
            if (player == null) {
               player = new Sprite(currentType, 0);
               player.heroFlag = 1;
               System.out.println(new StringBuffer("null current_type=").append(currentType).toString());
            }

            System.out.println(new StringBuffer("current_type=").append(currentType).toString());
            player.heroFlag = dis.readInt();
            player.heroLevel = dis.readInt();
            player.experience = dis.readInt();
            player.experienceNeeded = dis.readInt();
            player.hp = dis.readInt();
            player.maxHp = dis.readInt();
            player.charge = dis.readInt();
            player.maxCharge = dis.readInt();
            player.attackPower = dis.readInt();
            player.defence = dis.readInt();
            player.gold = dis.readInt();
            count = dis.readInt();

            for(int i = 0; i < count; ++i) {
               this.skillLevels[i] = dis.readInt();
            }

            count = dis.readInt();

            // equipped, bag and itemBox must already be allocated, as startGame does on
            // first run. The stored counts must not exceed their lengths.
            for(int i = 0; i < count; ++i) {
               equipped[i] = dis.readByte();
            }

            count = dis.readInt();

            for(int i = 0; i < count; ++i) {
               bag[i] = dis.readByte();
            }

            count = dis.readInt();

            for(int i = 0; i < count; ++i) {
               itemBox[i] = dis.readByte();
            }

            dis.close();
            bais.close();
         }

         rs.closeRecordStore();
      } catch (Exception e) {
         System.out.println("Can't load Role RMS");
      }

   }

   /**
    * Writes the hero into record 1 of "ROLE", overwriting it if it exists and adding it otherwise.
    * Each variable-length block is preceded by its count.
    */
   public void saveGame() {
      try {
         RecordStore rs = RecordStore.openRecordStore("ROLE", true);
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream das = new DataOutputStream(baos);
         // The variable block is written from the scriptVars array, counting scriptVarCount entries
         // of name and value.
         das.writeInt(scriptVarCount);

         for(int b = 0; b < scriptVarCount; ++b) {
            das.writeUTF(scriptVars[b].name);
            das.writeInt(scriptVars[b].value);
         }

         das.writeUTF(this.scenePath);
         das.writeUTF(this.scriptPath);
         das.writeInt(this.taskIndex);
         das.writeInt(this.skillPoints);
         das.writeInt(this.learnedSkillCount);
         das.writeInt(previousType);
         das.writeInt(currentType);
         das.writeInt(dragonTimeLeft);
         // player position is stored in tiles
         das.writeInt(player.worldX / this.tileWidth);
         das.writeInt(player.worldY / this.tileHeight);
         das.writeInt(player.heroFlag);
         das.writeInt(player.heroLevel);
         das.writeInt(player.experience);
         das.writeInt(player.experienceNeeded);
         das.writeInt(player.hp);
         das.writeInt(player.maxHp);
         das.writeInt(player.charge);
         das.writeInt(player.maxCharge);
         das.writeInt(player.attackPower);
         das.writeInt(player.defence);
         das.writeInt(player.gold);
         // The skill count is written as a fixed 8 because skillLevels always has eight entries.
         das.writeInt(8);

         int i;
         for(i = 0; i < 8; ++i) {
            das.writeInt(this.skillLevels[i]);
         }

         das.writeInt(equipped.length);

         for(i = 0; i < equipped.length; ++i) {
            das.writeByte(equipped[i]);
         }

         das.writeInt(bag.length);

         for(i = 0; i < bag.length; ++i) {
            das.writeByte(bag[i]);
         }

         das.writeInt(itemBox.length);

         for(i = 0; i < itemBox.length; ++i) {
            das.writeByte(itemBox[i]);
         }

         byte[] roleInfo = baos.toByteArray();
         if (rs.getNumRecords() > 0) {
            rs.setRecord(1, roleInfo, 0, roleInfo.length);
         } else {
            rs.addRecord(roleInfo, 0, roleInfo.length);
         }

         baos.close();
         rs.closeRecordStore();
      } catch (Exception e) {
         System.out.println("Can't save Role RMS");
      }

   }

   /**
    * Starts a session. The flag chooses between a fresh game and restoring the saved role. Globals
    * are reset first, then shared images are loaded from resources and the "/m.pak" and "/co.pak"
    * scenes. Any image resource that fails to load is silently skipped.
    */
   public void startGame(boolean restore) {
      this.startLoad("");
      this.loadTotal = 10;
      previousType = 0;
      currentType = 0;
      dragonTimeLeft = 0;
      labelState = 2;
      // Gives a negative offset equal to the first skill label's width plus 10.
      this.labelOffset = -font.stringWidth(skillTable[this.activeSkill][0]) - 10;

      try {
         attackImage = Image.createImage("/attack.png");
         hitFlashImage = Image.createImage("/bgj.png");
         deadImage = Image.createImage("/dead.png");
         backgroundTiles = new Image[8];

         for(int i = 0; i < 8; ++i) {
            backgroundTiles[i] = Image.createImage(new StringBuffer("/diaRect").append(i).append(".png").toString());
         }
      } catch (Exception e) {
      }

      this.isDialogOpen = false;
      messageLines = null;
      currentScene = new Scene("/m.pak");
      statusBarImages = new Image[2];
      statusBarImages[0] = currentScene.getImage("/hp0.png");
      statusBarImages[1] = currentScene.getImage("/hp1.png");
      minimapImage = currentScene.getImage("/map.png");
      babyImages = new Image[5];
      babyImages[0] = this.loadImage("/icon.png");
      babyImages[1] = this.loadImage("/icon1.png");
      babyImages[2] = this.loadImage("/babyBack.png");
      babyImages[3] = this.loadImage("/babyHp.png");
      babyImages[4] = this.loadImage("/babyTime.png");
      iconImages = new Image[2];
      iconImages[0] = currentScene.getImage("/skill0.png");
      iconImages[1] = currentScene.getImage("/skill1.png");
      this.loadSprites();
      // The "/m.pak" scene is closed once its images and sprites are taken. The common scene
      // opened next stays open for the scripts.
      currentScene.close();
      dataLoader = new Scene("/co.pak");
      this.offsetX = this.offsetY = 0;
      this.loadProgress = 0;
      // The inventory arrays are allocated only once per canvas, so later calls keep the current
      // contents.
      if (this.firstRun) {
         for(int i = 0; i < this.skillLevels.length; ++i) {
            this.skillLevels[i] = 0;
         }

         this.learnedSkillCount = 0;
         this.skillPoints = 0;
         equipped = new byte[4];
         bag = new byte[36];
         itemBox = new byte[36];
         petBytes = new byte[12];
         candidates = new byte[3];
         boxPage = new byte[9];
         shopWares = new byte[6];
         this.firstRun = false;
      }

      // A new game clears the variables, runs "/var.s", steps the script scriptLineCount times and then
      // runs "/start.s". A restore reads the role, reopens its saved scene and runs the script
      // named in scriptPath.
      if (!restore) {
         clearVariables();
         this.loadScript(dataLoader, "/var.s");

         for(int i = 0; i < scriptLineCount; ++i) {
            this.runScriptStep();
         }

         this.loadScript(dataLoader, "/start.s");
      } else {
         this.loadRole();
         this.openScene(this.scenePath);
         this.loadScript(currentScene, this.scriptPath);
      }

      // Clearing this flag lets keyPressed accept input again.
      this.loading = false;
   }

   /**
    * Drops every actor and replaces both cache arrays with empty ones of cacheSize. Calling
    * System.gc between the two steps lets the old images be reclaimed first.
    */
   public static void clearImageCache() {
      for(int i = 0; i < actorCount; ++i) {
         actors[i] = null;
      }

      actorCount = 0;
      cacheKeys = null;
      cacheImages = null;
      System.gc();
      cacheKeys = new String[cacheSize];
      cacheImages = new Image[cacheSize];
      cacheCount = 0;
   }

   /**
    * Looks up an image by path content. On a miss, it takes the last slot that removeImage
    * blanked, if there is one, and otherwise appends. The image comes from the scene when the
    * scene contains the path, and from the canvas loader otherwise. Callers must keep distinct
    * cached paths within cacheSize.
    */
   public static Image loadImage(Scene scene, String path) {
      int found = -1;

      for(int i = 0; i < cacheCount; ++i) {
         if (path.compareTo(cacheKeys[i]) == 0) {
            found = i;
            break;
         }
      }

      if (found == -1) {
         // reuse a slot freed by removeImage, otherwise append
         int freeSlot = -1;

         for(int i = 0; i < cacheCount; ++i) {
            // This is a reference comparison. removeImage stores the same "" literal, and
            // identical literals are one interned object, so blanked slots match.
            if (cacheKeys[i] == "") {
               freeSlot = i;
            }
         }

         int slot = cacheCount;
         if (freeSlot != -1) {
            slot = freeSlot;
         }

         cacheKeys[slot] = path;
         if (scene != null && scene.indexOf(path) >= 0) {
            cacheImages[slot] = scene.getImage(path);
         } else {
            cacheImages[slot] = iApp.canvas.loadImage(path);
         }

         // Only an appended slot raises cacheCount. A reused slot is already counted.
         if (freeSlot == -1) {
            ++cacheCount;
            return cacheImages[cacheCount - 1];
         } else {
            return cacheImages[slot];
         }
      } else {
         return cacheImages[found];
      }
   }

   /**
    * Blanks every cache entry for the path or for its variant with the last four characters
    * replaced by "f.png", so "/hero.png" also clears "/herof.png". cacheCount is not lowered, so
    * the slots stay available for reuse. Paths shorter than four characters throw.
    */
   public void removeImage(String path) {
      for(int i = 0; i < cacheCount; ++i) {
         if (path.compareTo(cacheKeys[i]) == 0 || new StringBuffer(String.valueOf(path.substring(0, path.length() - 4))).append("f.png").toString().compareTo(cacheKeys[i]) == 0) {
            cacheKeys[i] = "";
            cacheImages[i] = null;
         }
      }

   }

   /**
    * Treats the role name as the path of the scene to open. It empties both caches first, so only
    * the button and number images outlive the switch.
    */
   public void openScene(String scenePath) {
      this.scenePath = scenePath;
      clearImageCache();
      this.clearMapImages();
      if (loadBarImage == null) {
         loadBarImage = this.loadImage("/load.png");
      }

      if (numberImage == null) {
         numberImage = this.loadImage("/number.png");
      }

      currentScene = new Scene(scenePath);
      screenState = 9;
      this.loadProgress = 0;
   }

   /**
    * Resets the view and sprites and makes the player actors[0]. It then parses the map file,
    * using mapReadPos as the read cursor. The file holds columns, rows, tile width and tile height
    * as one byte each. Next come two bytes per cell, then a command list. The method always
    * returns true, and a malformed file throws.
    */
   public boolean loadMap(String filePath, String imagePath) {
      this.offsetX = this.offsetY = 0;
      this.transformPending = false;
      this.fullRedraw = true;
      this.healingActive = false;
      this.activeSkill = 0;
      this.hintTicks = 0;
      this.labelWidth = font.stringWidth(new StringBuffer(String.valueOf(skillTable[this.activeSkill][0])).append(this.skillLevels[this.activeSkill]).append("级").toString()) + 10;

      int i;
      for(i = 0; i < actorCount; ++i) {
         actors[i] = null;
      }

      for(i = 0; i < effectCount; ++i) {
         effects[i] = null;
      }

      actorCount = effectCount = 0;
      spellImages = null;
      this.upperTiles = this.groundTiles = null;
      clearImageCache();
      this.clearMapImages();
      System.gc();
      this.lastSpriteId = 0;
      if (player == null) {
         player = new Sprite(currentType, 0);
         player.heroFlag = 1;
      }

      player.reset();
      actors[actorCount++] = player;
      this.mapReadPos = 0;
      this.loadMapImage(imagePath);
      byte[] fileData = currentScene.readData(filePath);
      // Each header value is a signed byte, so any value above 127 reads as negative.
      this.mapCols = fileData[this.mapReadPos++];
      this.mapRows = fileData[this.mapReadPos++];
      this.tileWidth = fileData[this.mapReadPos++];
      this.tileHeight = fileData[this.mapReadPos++];
      this.groundTiles = new byte[this.mapCols][this.mapRows];
      this.upperTiles = new byte[this.mapCols][this.mapRows];

      int n;
      // Rows form the outer loop, but the tables are indexed [column][row]. Each cell holds an
      // groundTiles byte followed by an upperTiles byte.
      for(n = 0; n < this.mapRows; ++n) {
         for(i = 0; i < this.mapCols; ++i) {
            this.groundTiles[i][n] = fileData[this.mapReadPos++];
            this.upperTiles[i][n] = fileData[this.mapReadPos++];
         }
      }

      byte commandCount = fileData[this.mapReadPos++];
      this.commandNames = new String[commandCount];
      this.commandIds = new int[commandCount];

      for(i = 0; i < commandCount; ++i) {
         // Each command ID is 16 bits, high byte first. The low byte is masked because bytes are
         // signed. For example, bytes 1 and -1 give 256 + 255 = 511.
         int commandId = fileData[this.mapReadPos++] << 8 | fileData[this.mapReadPos++] & 255;
         byte commandLen = fileData[this.mapReadPos++];
         this.commandIds[i] = commandId;
         // Decodes the name bytes with the platform's default encoding, then moves the cursor past
         // them.
         this.commandNames[i] = new String(fileData, this.mapReadPos, commandLen);
         this.mapReadPos += commandLen;
      }

      this.tileImagePath = imagePath;
      // Sizes the scroll buffer with one spare tile beyond the screen, or two when the screen is
      // not a whole number of tiles. With 16-pixel tiles, a width of 176 gives 12 columns and a
      // width of 180 gives 13.
      if (screenWidth % this.tileWidth == 0) {
         this.bufferCols = screenWidth / this.tileWidth + 1;
      } else {
         this.bufferCols = screenWidth / this.tileWidth + 2;
      }

      if (screenHeight % this.tileHeight == 0) {
         this.bufferRows = screenHeight / this.tileHeight + 1;
      } else {
         this.bufferRows = screenHeight / this.tileHeight + 2;
      }

      this.mapBuffer = Image.createImage(this.bufferCols * this.tileWidth, this.bufferRows * this.tileHeight);
      this.bufferWidth = this.mapBuffer.getWidth();
      this.bufferHeight = this.mapBuffer.getHeight();
      bufferGraphics = this.mapBuffer.getGraphics();
      // Counts the tiles in the tileset image, except "/4.png", which is fixed at 50. For example,
      // a 64x48 image with 16-pixel tiles gives 4 * 3 = 12.
      if (imagePath.compareTo("/4.png") == 0) {
         this.tileCount = 50;
      } else {
         this.tileCount = this.backImage.getWidth() / this.tileWidth * (this.backImage.getHeight() / this.tileHeight);
      }

      return true;
   }

   /**
    * Empties the effects array and releases the map's tile image.
    */
   public void clearMapImages() {
      for(int b = 0; b < effectCount; ++b) {
         effects[b] = null;
      }

      effectCount = 0;
      this.backImage = null;
      System.gc();
   }

   public void loadMapImage(String imageName) {
      this.backImage = currentScene.getImage(imageName);
      System.gc();
   }

   // maps keypad digits onto the matching navigation and fire key codes
   public static int keyToAction(int keyCode) {
      int action;
      // The digits 2, 4, 5, 6 and 8 (codes 50 to 56) share results with the negative codes. -6
      // also maps to -5, and -7 passes through. Unlisted codes return -1, the same result as the 2
      // key, so the two cannot be told apart.
      switch(keyCode) {
      case -7:
         action = -7;
         break;
      case -6:
      case -5:
      case Canvas.KEY_NUM5:
         action = -5;
         break;
      case -4:
      case Canvas.KEY_NUM6:
         action = -4;
         break;
      case -3:
      case Canvas.KEY_NUM4:
         action = -3;
         break;
      case -2:
      case Canvas.KEY_NUM8:
         action = -2;
         break;
      case -1:
      case Canvas.KEY_NUM2:
         action = -1;
         break;
      default:
         action = -1;
         break;
      }

      return action;
   }

   /**
    * Runs only while player.state is 0. It stores the two arguments in previousType and currentType,
    * then rebuilds the player as sprite type newType. The sprite's image and its "f" variant are
    * evicted from the cache so the new type loads its own.
    */
   public void changePlayerType(int returnType, int newType) {
      if (player.state != 0) {
         return;
      }

      previousType = returnType;
      currentType = newType;
      // The fields are copied to locals before the old sprite is dropped, because the new Sprite
      // starts from its own defaults.
      int wx = player.worldX;
      int wy = player.worldY;
      int ox = player.offsetX;
      int oy = player.offsetY;
      int att = player.heroFlag;
      int cd = player.heroLevel;
      int sta = player.experience;
      int pos = player.experienceNeeded;
      int hp = player.hp;
      int mhp = player.maxHp;
      int mx = player.mana;
      int my = player.maxMana;
      int rx = player.charge;
      int ry = player.maxCharge;
      int jp = player.attackPower;
      int grav = player.defence;
      int gold = player.gold;
      byte dir = player.pose;
      this.removeImage(new StringBuffer(String.valueOf(player.dirPath)).append(".png").toString());
      player = null;
      actors[0] = null;
      System.gc();
      // rebuild the player as the new type, carrying over its state
      player = new Sprite(currentType, 0);
      player.worldX = wx;
      player.worldY = wy;
      player.offsetX = ox;
      player.offsetY = oy;
      player.pose = dir;
      player.heroFlag = att;
      player.heroLevel = cd;
      player.experience = sta;
      player.experienceNeeded = pos;
      player.hp = hp;
      player.maxHp = mhp;
      player.mana = mx;
      player.maxMana = my;
      player.charge = rx;
      player.maxCharge = ry;
      player.attackPower = jp;
      player.defence = grav;
      player.gold = gold;
      // The new sprite goes back into slot 0, which loadMap reserves for the player.
      actors[0] = player;
      dragonTimeLeft = 400;
   }

   /**
    * Ignores keys while loading. Otherwise it keeps the previous key code and press time alongside
    * the new ones, so the gap between presses is keyTime minus lastTickTime, and it raises
    * keyPending on every accepted press.
    */
   public final void keyPressed(int code) {
      if (!this.loading) {
         this.keyPending = true;
         this.prevKeyCode = this.keyCode;
         this.keyCode = code;
         this.lastTickTime = this.keyTime;
         this.keyTime = System.currentTimeMillis();
      }
   }

    /*
     * Dispatches one pending key press per call through a screen-state machine held in the static
     * screenState byte. The screens are the title menu, help and about text, in-game play, dialogue,
     * the pause menu, an in-game submenu with its equipment, item box, skill, task and trade panels,
     * and item detail popups. update() acts only while keyPending is set, and clears it at the end so
     * each key is handled once. Codes are first translated by mapKeyCode and, in most list screens, by
     * keyToAction. Screens share static cursors, slot arrays and image fields, so entering a screen
     * loads the images its panel uses and leaving it drops them.
     */

	/**
	 * Handles the code stored in keyCode for the current screen. It must be called after keyCode
	 * is set and keyPending raised; all paths except the star shortcut end by clearing keyPending.
	 */
	public void update() {
		if (!keyPending) {
			return;
		}
		// Every case label below compares against the translated value, not the raw key code.
		keyCode = mapKeyCode(keyCode);
		// With skipEnabled set, the star key (42, Canvas.KEY_STAR) jumps into a scripted start.
		// It drops hit images, loads /1.pak, sets script variables s=0 and gs=4, and runs /1.s on
		// the current scene. Clearing the flag makes this work only once.
		if (skipEnabled && keyCode == Canvas.KEY_STAR) {
			curtainShown = false;
			skipEnabled = false;
			releaseHitImages();
			openScene("/1.pak");
			setVariable("s", 0);
			setVariable("gs", 4);
			scriptPath = "/1.s";
			loadScript(currentScene, scriptPath);
			return;
		}
		switch (screenState) {
		case 2:
			// The title menu ignores keys until titleBandY is at or below minus the height of
			// titleImages[9].
			if (titleBandY <= -titleImages[9].getHeight()) {
				switch (keyToAction(keyCode)) {
				case -5:
					if (gameMode == 3) {
						switch (menuIndex) {
						case 0:
							// The title image arrays are dropped and System.gc requested before
							// startGame(false), so memory is freed before loading. firstRun is set
							// for the new game.
							arrowImages = null;
							titleImages = null;
							System.gc();
							firstRun = true;
							startGame(false);
							break;
						case 1:
							// Loading acts only when hasRecords is true; otherwise the key does
							// nothing.
							if (hasRecords) {
								arrowImages = null;
								titleImages = null;
								restoringSave = true;
								startGame(true);
							}
							break;
						case 2:
						case 3:
							try {
								// Help and About load list0.png to list7.png. If one fails, the
								// later entries stay null and the text screen still opens.
								listImages = new Image[8];
								for (int i = 0; i < 8; i++) {
									listImages[i] = Image
											.createImage("/list" + i + ".png");
								}
							} catch (Exception e) {
								// 图片加载失败，保持原状
							}
							// menuIndex - 2 maps items 2 and 3 to storyText entries 0 and 1.
							// Without the sound item this offset is one less than in the branch
							// below.
							messageLines = wrapText(storyText[menuIndex - 2],
									screenWidth - 20);
							scrollOffset = 0;
							screenState = 3;
							break;
						case 4:
							iApp.exitGame();
							break;
						default:
							break;
						}
					} else {
						switch (menuIndex) {
						case 0:
							arrowImages = null;
							titleImages = null;
							System.gc();
							firstRun = true;
							startGame(false);
							break;
						case 1:
							if (hasRecords) {
								arrowImages = null;
								titleImages = null;
								restoringSave = true;
								startGame(true);
							}
							break;
						case 2:
							toggleSound();
							break;
						case 3:
						case 4:
							try {
								listImages = new Image[8];
								for (int i = 0; i < 8; i++) {
									listImages[i] = Image
											.createImage("/list" + i + ".png");
								}
							} catch (Exception e) {
								// 图片加载失败，保持原状
							}
							messageLines = wrapText(storyText[menuIndex - 3],
									screenWidth - 20);
							scrollOffset = 0;
							screenState = 3;
							break;
						case 5:
							iApp.exitGame();
							break;
						default:
							break;
						}
					}
					break;
				case -4:
					// Wraps using menuItems.length. With the six items listed above, moving past
					// index 5 returns to 0, and moving below 0 goes to 5.
					if (++menuIndex > menuItems.length - 1) {
						menuIndex = 0;
					}
					break;
				case -3:
					if (--menuIndex < 0) {
						menuIndex = menuItems.length - 1;
					}
					break;
				default:
					break;
				}
			}
			break;
		case 3:
			// Either -7 or a confirm closes the text, drops the wrapped lines and frame images,
			// and returns to the title menu.
			if (keyCode == -7 || keyToAction(keyCode) == -5) {
				messageLines = null;
				listImages = null;
				screenState = 2;
				break;
			}
			break;
		case 6:
			// In-play screen. Keys open menus, change form, or set the movement flags upHeld,
			// downHeld, leftHeld and rightHeld; this method only ever sets those flags.
			switch (keyCode) {
			case -7:
				releaseHitImages();
				try {
					listImages = new Image[8];
					for (int i = 0; i < 8; i++) {
						listImages[i] = Image.createImage("/list" + i + ".png");
					}
				} catch (Exception e) {
					// 列表初始化失败
				}

				// The pause box is the widest pause label plus 18 pixels wide, and one font line
				// per label plus 20 tall. With four labels and a 12-pixel font that gives 4*12+20
				// = 68.
				menuWidth = font.stringWidth(pauseMenuItems[0]);
				for (int i = 0; i < pauseMenuItems.length; i++) {
					if (font.stringWidth(pauseMenuItems[i]) > menuWidth) {
						menuWidth = font.stringWidth(pauseMenuItems[i]);
					}
				}
				menuWidth += 18;
				menuHeight = fontHeight * pauseMenuItems.length + 20;

				menuIndex = 0;
				screenState = 11;
				break;
			case -6:
				// Forms 0 and 2 open the in-game submenu. Forms 1 and 3 set menuWarnShown and
				// restart menuWarnTicks.
				if (player.index == 0 || player.index == 2) {
					releaseHitImages();
					initGameMenu();
					break;
				}
				if (player.index == 1 || player.index == 3) {
					menuWarnShown = true;
					menuWarnTicks = 0;
					break;
				}
				break;
			case -5:
			case Canvas.KEY_NUM5:
				// Acts only once script variable gs is at least 4 and the form is 0 to 3. Forms 0
				// and 2 call setState(1) on the player; forms 1 and 3 call spawnFireBreath.
				if (findVariableValue("gs") >= 4) {
					if (player.index <= 3) {
						if (player.index != 0 && player.index != 2) {
							spawnFireBreath();
						} else {
							player.setState((byte) 1);
						}
					}
				}
				break;
			case -4:
			case Canvas.KEY_NUM6:
				// The digit keys 6, 4, 8 and 2 (54, 52, 56, 50) set the same flag pairs as the
				// negative codes they share a case with.
				upHeld = true;
				rightHeld = true;
				break;
			case -3:
			case Canvas.KEY_NUM4:
				downHeld = true;
				leftHeld = true;
				break;
			case -2:
			case Canvas.KEY_NUM8:
				downHeld = true;
				rightHeld = true;
				break;
			case -1:
			case Canvas.KEY_NUM2:
				upHeld = true;
				leftHeld = true;
				break;
			case Canvas.KEY_POUND:
				// The pound key (35, Canvas.KEY_POUND) uses the skill whose label activeSkill
				// currently shows.
				useSkill(activeSkill);
				break;
			case Canvas.KEY_STAR:
				// Star cycles activeSkill through 0 to 7 and restarts the label animation.
				// labelOffset starts at 5 minus the name width, and labelWidth covers the name,
				// level and 级 suffix plus 10 pixels.
				if (++activeSkill > 7) {
					activeSkill = 0;
				}
				labelHoldTicks = 0;
				labelOffset = 5
						- font.stringWidth(skillTable[activeSkill][0]);
				labelState = 0;
				labelWidth = font.stringWidth(skillTable[activeSkill][0]
						+ skillLevels[activeSkill] + "级") + 10;
				break;
			case Canvas.KEY_NUM7:
				// Key 7 is ignored while an effect runs. With a full charge it fires initEffect
				// and empties charge. Otherwise it turns on chargeWarnShown, unless chargeWarnShown or
				// spellWarnShown is already set. Both acting paths reset chargeWarnTicks to 0.
				if (effectActive) {
					break;
				}
				if (player.charge >= player.maxCharge) {
					initEffect();
					player.charge = 0;
					chargeWarnTicks = 0;
					break;
				}
				if (chargeWarnShown || spellWarnShown) {
					break;
				}
				chargeWarnShown = true;
				chargeWarnTicks = 0;
				break;
			case Canvas.KEY_NUM1:
				// Keys 1 and 0 request form 2 or form 0 through changePlayerType, and skip if the
				// player already has that form.
				if (player.index == 2) {
					break;
				}
				changePlayerType(currentType, 2);
				break;
			case Canvas.KEY_NUM0:
				if (player.index == 0) {
					break;
				}
				changePlayerType(currentType, 0);
				break;
			case Canvas.KEY_NUM3:
				// Key 3 does nothing while healingActive is set. In forms other than 0 and 2 it
				// sets dragonWarnShown once and restarts dragonWarnTicks. In forms 0 and 2 it needs 40
				// mana to go to form 4 and call startHealing; otherwise it sets spellWarnShown, resets
				// spellWarnTicks and sets errorIndex to 1.
				if (!healingActive) {
					if (player.index != 0 && player.index != 2) {
						if (!dragonWarnShown) {
							dragonWarnShown = true;
							dragonWarnTicks = 0;
						}
					} else {
						if (player.mana >= 40) {
							changePlayerType(currentType, 4);
							startHealing();
						} else {
							spellWarnShown = true;
							spellWarnTicks = 0;
							errorIndex = 1;
						}
						break;
					}
				}
			}
			break;
		case 8:
			// Dialogue advances two lines per key, and only after dialogDone is set. When
			// dialogIndex + dialogStep reaches the last index, the scene ends instead. For
			// example, with 5 lines and dialogStep 0, index 0 goes to 2, 2 goes to 4, and at 4 (4
			// >= 4) the images are dropped and play resumes in screen 6.
			if (dialogDone) {
				if (dialogIndex + dialogStep >= dialogLines.length - 1) {
					collisionIndex = -1;
					speakerFaceImage = null;
					nextPageImage = null;
					System.gc();
					setScriptState((byte) 3);
					screenState = 6;
					break;
				}
				dialogDone = false;
				dialogIndex += 2;
				dialogStep = 0;
				dialogCharCount = 0;
			}
			break;
		case 11:
			// The pause menu moves with -1 and -2, wrapping on pauseMenuItems.length, and leaves
			// with -7.
			switch (keyToAction(keyCode)) {
			case -7:
				menuIndex = 0;
				listImages = null;
				screenState = 6;
				break;
			case -5:
				if (gameMode == 3) {
					switch (menuIndex) {
					case 0:
						menuIndex = 0;
						listImages = null;
						screenState = 6;
						break;
					case 1:
						showStatusPopup(4);
						break;
					case 2:
						// The exit item replaces the four worn slots, the 36-entry bag and
						// item box arrays and the 12 pet bytes with empty arrays. It then calls
						// releaseResources(true) and initTitle, so none of the old inventory
						// carries over.
						equipped = new byte[4];
						bag = new byte[36];
						itemBox = new byte[36];
						petBytes = new byte[12];
						releaseResources(true);
						initTitle();
						break;
					}
				} else {
					switch (menuIndex) {
					case 0:
						listImages = null;
						menuIndex = 0;
						screenState = 6;
						break;
					case 1:
						toggleSound();
						break;
					case 2:
						showStatusPopup(4);
						break;
					case 3:
						equipped = new byte[4];
						bag = new byte[36];
						itemBox = new byte[36];
						petBytes = new byte[12];
						releaseResources(true);
						initTitle();
						break;
					}
				}
				break;
			case -2:
				if (++menuIndex > pauseMenuItems.length - 1) {
					menuIndex = 0;
				}
				break;
			case -1:
				if (--menuIndex < 0) {
					menuIndex = pauseMenuItems.length - 1;
				}
				break;
			default:
				break;
			}
			break;

		case 12:
			setScriptState((byte) 3);
			screenState = 6;
			break;

		case 15:
			// gameMenu gets every raw key first. Each confirmed item builds its panel Slider
			// starting at y = -screenHeight, loads that panel's images, and sends -6 to gameMenu.
			// It then stores the target screen in both screenState and gameMenu.resultCode.
			gameMenu.handleInput(keyCode);
			switch (keyToAction(keyCode)) {
			case -5:
				switch (gameMenu.selectedIndex) {
				case 0:
					roleFaceImage = loadImage(player.facePath);
					roleStateImage = loadImage("/roleState.png");
					numberImage = loadImage("/number.png");
					statusPanel = new Slider(panelImages, null, 0,
							-screenHeight, 0, 0, 0, 8, 20, (byte) 2);
					gameMenu.handleInput(-6);
					screenState = 16;
					gameMenu.resultCode = 16;
					break;
				case 1:
					damageDealt = 0;
					equipColumn = 0;
					// The equip panel starts with both cursors at zero and the list at its top, and
					// loadPage(0) fills the candidates window. bx0 to bx2 are its bar pieces.
					itemCursor = 0;
					itemRowBase = 0;
					loadPage(0);
					equipIcons = loadImage("/equipImg.png");
					boxImage = loadImage("/roleEquip.png");
					boxImage2 = loadImage("/box.png");
					borderImage = loadImage("/boxIndex.png");
					barParts = new Image[3];
					barParts[0] = loadImage("/bx0.png");
					barParts[1] = loadImage("/bx1.png");
					barParts[2] = loadImage("/bx2.png");
					equipPanel = new Slider(panelImages, null, 0, -screenHeight,
							0, 0, 0, 8, 20, (byte) 2);
					gameMenu.handleInput(-6);
					screenState = 17;
					gameMenu.resultCode = 17;
					break;
				case 2:
					armScroll = 0;
					armCursor = 0;
					// The item box panel gets a fresh nine-entry boxPage window filled from entry
					// 0. px0 to px2 are its bar pieces.
					boxPage = new byte[9];
					loadBoxPage(0);
					armImage = loadImage("/arm.png");
					boxImage2 = loadImage("/box.png");
					borderImage = loadImage("/boxIndex.png");
					barParts = new Image[3];
					barParts[0] = loadImage("/px0.png");
					barParts[1] = loadImage("/px1.png");
					barParts[2] = loadImage("/px2.png");
					armPanel = new Slider(panelImages, null, 0, -screenHeight, 0,
							0, 0, 8, 20, (byte) 2);
					gameMenu.handleInput(-6);
					screenState = 20;
					gameMenu.resultCode = 20;
					break;
				case 3:
					skillPanel = new Slider(panelImages, null, 0, -screenHeight,
							0, 0, 0, 8, 20, (byte) 2);
					gameMenu.handleInput(-6);
					selectedSkill = 0;
					labelWidth = font.stringWidth(skillTable[selectedSkill][0]) + 10;
					screenState = 23;
					gameMenu.resultCode = 23;
					break;
				case 4:
					// taskIndex selects the task text, which is wrapped to 100 pixels.
					messageLines = wrapText(taskTexts[taskIndex], 100);
					taskPanel = new Slider(panelImages, null, 0, -screenHeight,
							0, 0, 0, 8, 20, (byte) 2);
					gameMenu.handleInput(-6);
					screenState = 24;
					gameMenu.resultCode = 24;
					break;
				}
				break;
			case -7:
				gameMenu.handleInput(-6);
				break;
			}
			break;

		case 16:
			// Closing a panel rebuilds the submenu, sends -6 to the panel, and sets its resultCode
			// to 15, the submenu screen.
			if (keyCode == -7) {
				initGameMenu();
				statusPanel.handleInput(-6);
				statusPanel.resultCode = 15;
			}
			break;

		case 17:
			keyCode = keyToAction(keyCode);
			if (keyCode == -7) {
				initGameMenu();
				equipPanel.handleInput(-6);
				equipPanel.resultCode = 15;
				// Puts the submenu cursor back on the item that opened this panel.
				gameMenu.selectedIndex = 1;
			} else if (keyCode == -1) {
				if (equipColumn < 4) {
					if (--equipColumn < 0) {
						equipColumn = 0;
					}
				} else {
					equipColumn = 3;
				}
			} else if (keyCode == -2) {
				if (equipColumn < 4) {
					equipColumn++;
				}
			} else if (keyCode == -3) {
				if (equipColumn < 4) {
					if (--equipColumn < 0) {
						equipColumn = 0;
					}
				} else {
					// In the list, itemCursor is clamped to 0..35. itemRowBase follows it so the
					// cursor stays within three visible rows, and loadPage refills the window. For
					// example, itemCursor 2 with itemRowBase 0 goes to 3 on -4; since 3-0 > 2,
					// itemRowBase becomes 1 and loadPage(1) runs.
					if (--itemCursor < 0) {
						itemCursor = 0;
					}
					if (itemCursor < itemRowBase) {
						itemRowBase--;
						if (itemRowBase < 0) {
							itemRowBase = 0;
						}
						loadPage(itemRowBase);
					}
				}
			} else if (keyCode == -4) {
				if (equipColumn < 4) {
					if (equipColumn < 4) {
						equipColumn++;
					}
				} else {
					if (++itemCursor > 35) {
						itemCursor = 35;
					}
					if (itemCursor - itemRowBase > 2) {
						itemRowBase++;
						if (itemRowBase > 33) {
							itemRowBase = 33;
						}
						loadPage(itemRowBase);
					}
				}
			} else if (keyCode == -5) {
				// Details open only for an occupied entry: equipped[equipColumn] for a worn slot,
				// or candidates at the row offset in the list.
				boolean canOpen = false;
				if (equipColumn < 4) {
					if (equipped[equipColumn] >= 1) {
						canOpen = true;
					}
				} else if (candidates[itemCursor - itemRowBase] >= 1) {
					canOpen = true;
				}
				if (canOpen) {
					openItemInfo(0);
					screenState = 18;
				}
			}
			break;

		case 18:
			if (keyCode == -7) {
				// -7 drops the popup images and returns to the list. -3 and -4 set popupChoice to 0
				// or 1, and confirm or key 5 passes the choice to updateState.
				buttonImages = null;
				screenState = 17;
			} else if (keyCode == -3) {
				popupChoice = 0;
			} else if (keyCode == -4) {
				popupChoice = 1;
			} else if (keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
				updateState();
			}
			break;

		case 19:
			if (keyCode == -7) {
				listImages = null;
				buttonImages = null;
				screenState = 23;
			} else if (keyCode == -3) {
				// In the skill popup, -3 and -4 change popupChoice only when menuChoice is 1.
				if (menuChoice == 1) {
					popupChoice = 0;
				}
			} else if (keyCode == -4) {
				if (menuChoice == 1) {
					popupChoice = 1;
				}
			} else if (keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
				updateState();
			}
			break;

		case 20:
			keyCode = keyToAction(keyCode);
			if (keyCode == -7) {
				initGameMenu();
				armPanel.handleInput(-6);
				armPanel.resultCode = 15;
				gameMenu.selectedIndex = 2;
			} else if (keyCode == -1) {
				// The item box grid has three columns, so -1 and -2 move a whole row and undo any
				// move outside 0..itemBox.length-1. With 36 slots, cursor 34 + 3 = 37 > 35,
				// so it stays at 34. armScroll keeps the cursor row within three visible rows, and
				// loadBoxPage(armScroll*3) refills the window.
				armCursor -= 3;
				if (armCursor < 0) {
					armCursor += 3;
				}
				if (armCursor / 3 < armScroll) {
					armScroll--;
					if (armScroll < 0) {
						armScroll = 0;
					}
					loadBoxPage(armScroll * 3);
				}
			} else if (keyCode == -2) {
				armCursor += 3;
				if (armCursor > itemBox.length - 1) {
					armCursor -= 3;
				}
				if (armCursor / 3 - armScroll > 2) {
					armScroll++;
					if (armScroll > (itemBox.length - 1) / 3) {
						armScroll = (itemBox.length - 1) / 3;
					}
					loadBoxPage(armScroll * 3);
				}
			} else if (keyCode == -3) {
				// armCursor/3*3 is the start of the current row, so from cursor 7 only 6 and 8 can
				// be reached.
				if (armCursor > armCursor / 3 * 3) {
					armCursor--;
				}
			} else if (keyCode == -4) {
				if (armCursor < armCursor / 3 * 3 + 2) {
					armCursor++;
				}
			} else if (keyCode == -5) {
				if (boxPage[armCursor - armScroll * 3] >= 1) {
					openItemInfo(1);
					screenState = 21;
				}
			}
			break;

		case 21:
			if (keyCode == -7) {
				buttonImages = null;
				screenState = 20;
			} else if (keyCode == -3) {
				popupChoice = 0;
			} else if (keyCode == -4) {
				popupChoice = 1;
			} else if (keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
				updateState();
			}
			break;

		case 23:
			keyCode = keyToAction(keyCode);
			if (keyCode == -5) {
				openItemInfo(-1);
				screenState = 19;
			} else if (keyCode == -7) {
				initGameMenu();
				skillPanel.handleInput(-6);
				skillPanel.resultCode = 15;
				gameMenu.selectedIndex = 3;
			} else if (keyCode == -1) {
				// -1 raises and -2 lowers selectedSkill, clamped to 0..7. -3 jumps back 3 only
				// from 3 to 5, and -4 jumps forward 3 only from 0 to 2.
				if (++selectedSkill > 7) {
					selectedSkill = 7;
				}
			} else if (keyCode == -2) {
				if (--selectedSkill < 0) {
					selectedSkill = 0;
				}
			} else if (keyCode == -3) {
				if (selectedSkill >= 3 && selectedSkill <= 5) {
					selectedSkill -= 3;
				}
			} else if (keyCode == -4 && selectedSkill <= 2) {
				selectedSkill += 3;
			}
			break;

		case 24:
			if (keyCode == -7) {
				initGameMenu();
				taskPanel.handleInput(-6);
				taskPanel.resultCode = 15;
				gameMenu.selectedIndex = 4;
			}
			break;

		case 25:
		case 26:
			keyCode = keyToAction(keyCode);
			// 取当前所在列的游标位置与滚动行
			int pos = 0;
			int topRow = 0;
			// pos is the absolute entry index and topRow the first visible row, with two entries per
			// row. Each list keeps its own pair, which the branch stores back after moving.
			if (cursorColumn == 0) {
				pos = shopLeftPos;
				topRow = shopLeftTopRow;
			} else {
				pos = shopRightPos;
				topRow = shopRightTopRow;
			}
			// startPos keeps the position before the move; startPos/2*2 is the first entry of its
			// row.
			int startPos = pos;

			switch (keyCode) {
			case -7:
				shopPanel.handleInput(-6);
				break;
			case -5:
				// Details open only for a filled entry at pos - topRow*2 in the visible window. The
				// left list checks boxPage (category 25) or candidates (26), and the right list
				// checks shopWares. The openItemInfo variant depends on list and category.
				if (cursorColumn == 0) {
					if (itemCategory == 25) {
						if (boxPage[pos - topRow * 2] >= 1) {
							openItemInfo(2);
						}
					} else if (itemCategory == 26) {
						if (candidates[pos - topRow * 2] >= 1) {
							openItemInfo(4);
						}
					}
				} else if (cursorColumn == 1) {
					if (shopWares[pos - topRow * 2] >= 1) {
						if (itemCategory == 25) {
							openItemInfo(3);
						} else if (itemCategory == 26) {
							openItemInfo(5);
						}
					}
				}
				break;
			case -4:
				// 右
				if (pos < startPos / 2 * 2 + 2) {
					pos++;
				}
				if (cursorColumn == 0) {
					// 左侧列表
					if (pos >= startPos / 2 * 2 + 2) {
						// 切换到右侧
						shopLeftPos = startPos / 2 * 2 + 1;
						shopLeftTopRow = topRow;
						shopRightPos = shopRightTopRow * 2
								+ (shopLeftPos / 2 - shopLeftTopRow) * 2;
						cursorColumn = 1;
					} else {
						shopLeftPos = pos;
						shopLeftTopRow = topRow;
					}
				} else {
					// 右侧列表
					if (pos >= startPos / 2 * 2 + 2) {
						// In the right list, the move stops at the second entry of the row.
						pos = startPos / 2 * 2 + 1;
					}
					shopRightPos = pos;
					shopRightTopRow = topRow;
				}
				break;
			case -3:
				// 左
				if (pos >= startPos / 2 * 2) {
					pos--;
				}
				if (cursorColumn == 1) {
					// 右侧列表
					if (pos < startPos / 2 * 2) {
						// 切换到左侧
						shopRightPos = startPos / 2 * 2;
						shopRightTopRow = topRow;
						shopLeftPos = shopLeftTopRow * 2
								+ (shopRightPos / 2 - shopRightTopRow) * 2 + 1;
						cursorColumn = 0;
					} else {
						shopRightPos = pos;
						shopRightTopRow = topRow;
					}
				} else {
					// 左侧列表
					if (pos < startPos / 2 * 2) {
						pos = startPos / 2 * 2;
					}
					shopLeftPos = pos;
					shopLeftTopRow = topRow;
				}
				break;
			case -2:
				// 下
				pos += 2;
				if (pos > itemBox.length - 1) {
					pos -= 2;
				}
				if (pos / 2 - topRow > 2) {
					topRow++;
					if (topRow > (itemBox.length - 1) / 2 - 2) {
						topRow = (itemBox.length - 1) / 2 - 2;
					}
					if (cursorColumn == 0) {
						if (screenState == 26) {
							loadPage(topRow * 2);
						} else {
							loadBoxPage(topRow * 2);
						}
					} else {
						if (screenState == 26) {
							fillEquipShopList(topRow * 2);
						} else {
							fillItemShopList(topRow * 2);
						}
					}
				}
				if (cursorColumn == 0) {
					shopLeftPos = pos;
					shopLeftTopRow = topRow;
				} else {
					shopRightPos = pos;
					shopRightTopRow = topRow;
				}
				break;
			case -1:
				// 上
				pos -= 2;
				if (pos < 0) {
					pos += 2;
				}
				if (pos / 2 < topRow) {
					if (--topRow < 0) {
						topRow = 0;
					}
					if (cursorColumn == 0) {
						if (screenState == 26) {
							loadPage(topRow * 2);
						} else {
							loadBoxPage(topRow * 2);
						}
					} else {
						if (screenState == 26) {
							fillEquipShopList(topRow * 2);
						} else {
							fillItemShopList(topRow * 2);
						}
					}
				}
				if (cursorColumn == 0) {
					shopLeftPos = pos;
					shopLeftTopRow = topRow;
				} else {
					shopRightPos = pos;
					shopRightTopRow = topRow;
				}
				break;
			}
			break;

		case 27:
		case 28:
			if (keyCode == -7) {
				// Item popups 27 and 28 go back to whichever screen set returnState.
				screenState = returnState;
			} else if (keyCode == -3) {
				popupChoice = 0;
			} else if (keyCode == -4) {
				popupChoice = 1;
			} else if (keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
				updateState();
			}
			break;

		case 29:
		case 30:
		case 31:
		case 34:
			// Message screens 29, 30, 31 and 34 close only on -5 and drop listImages.
			if (keyCode == -5) {
				listImages = null;
				screenState = returnState;
			}
			break;
		}
		// Marks the key as handled, so later calls do nothing until a new key sets keyPending
		// again.
		keyPending = false;
	}

    /*
     * Game canvas for a tile-map role-playing screen. It builds pop-up info and status boxes by
     * filling messageLines, menuWidth and menuHeight and switching the static screenState. It draws
     * the two-layer map through a wrap-around off-screen buffer, redrawing only the newly visible rows
     * and columns. It also turns held-key flags into diagonal moves and turns nearby sprites toward
     * the player. bufferGraphics, mapBuffer, backImage and the map tables must be set before
     * drawBackground runs. Setting fullRedraw to true forces one full buffer rebuild.
     */

    /**
     * Resets the pop-up counters and records the return screen before anything else. Variant -1
     * builds the skill box. Variants 0 to 5 only pick a 1-based item id from one of the item
     * arrays, and the shared code below formats it. Variant -1 matches neither formatting branch,
     * so its skill text survives.
     */
    public void openItemInfo(int variant) {
        frameCounter = 0;
        popupChoice = 0;
        scrollOffset = 0;
        returnState = screenState;
        int itemIndex = 0;

        //尝试装载
        try {
            listImages = new Image[8];
            for (int j = 0; j < 8; j++) {
                listImages[j] = Image.createImage("/list" + j + ".png");
            }
        } catch (Exception e) {
        }
        buttonImages = new Image[2];
        buttonImages[0] = loadImage("/select.png");
        buttonImages[1] = loadImage("/use.png");

        //进入技能列表
        if (variant == -1) {
            String extra = levelUpMessages[0];//不可以升级
            //禁用“确认”
            menuChoice = 0;
            // Starts from the locked state, where the confirm choice is off, and is unlocked only
            // by the check below.
            popupChoice = 1;

            //最大等级判断
            if (skillLevels[selectedSkill] >= skillStats[selectedSkill][2]) {
                extra = "已经达到最大等级，不能再升级";
            }

            // Upgrade needs selectedSkill not above learnedSkillCount and the level below its cap. Example:
            // skill 2 at level 4 with cap 6 and learnedSkillCount 3 passes. A skill at its cap fails here, so
            // the max-level message is never overwritten.
            if (selectedSkill <= learnedSkillCount && skillLevels[selectedSkill] < skillStats[selectedSkill][2]) {
                extra = levelUpMessages[1];//可以升级
                menuChoice = 1;//"确认"可以点击
                popupChoice = 0;//可以点击确认
            }

            //未学习的技能需要消耗技能点学会
            String stats = skillTable[selectedSkill][1] + '\n' + skillInfoLabels[0] + skillStats[selectedSkill][0] + '\n' + skillInfoLabels[1] + skillStats[selectedSkill][1] + '\n' + skillInfoLabels[2] + skillStats[selectedSkill][2] + '\n' + "技能等级：" + skillLevels[selectedSkill] + '\n' + extra + '\n';
            // Only a skill that has not been learned (level 0) also shows the skill points needed
            // from column 3.
            if (skillLevels[selectedSkill] == 0) {
                stats += skillInfoLabels[3] + skillStats[selectedSkill][3] + '\n';
            }
            messageLines = wrapText(stats, 100);//自动换行
            screenState = 19;
        }
        // 进入武器查看
        else if (variant == 0) {
            // 前四个是配备，后面是候选
            if (equipColumn < 4) {
                itemIndex = equipped[equipColumn] - 1;
            } else {
                itemIndex = candidates[itemCursor - itemRowBase] - 1;
            }
            screenState = 18;
        }
        //进入道具查看
        else if (variant == 1) {
            // Three items per scroll row. Example: armCursor 7 with armScroll 2 gives slot 1.
            itemIndex = boxPage[armCursor - armScroll * 3] - 1;
            screenState = 21;
        }
        //道具查看，价格减半
        else if (variant == 2) {
            // Two items per row here. Variant 4 uses the same formula on candidates.
            itemIndex = boxPage[shopLeftPos - shopLeftTopRow * 2] - 1;
            screenState = 27;
        }
        //道具查看
        else if (variant == 3) {
            itemIndex = shopWares[shopRightPos - shopRightTopRow * 2] - 1;
            screenState = 28;
        }
        // 武器查看，价格减半
        else if (variant == 4) {
            itemIndex = candidates[shopLeftPos - shopLeftTopRow * 2] - 1;
            screenState = 27;
        }
        // 装备查看
        else if (variant == 5) {
            itemIndex = shopWares[shopRightPos - shopRightTopRow * 2] - 1;
            screenState = 28;
        }

        int value = 0;//道具价格
        String stats;

        // Variants 0, 4 and 5 read equipmentStats and equipmentTable. Variants 1 to 3 read
        // consumableStats and consumableTable.
        if (variant == 0 || variant == 4 || variant == 5) {
            // 武器或者装备
            value = equipmentStats[itemIndex][5];//价格
            if (variant == 4) {
                // Integer halving rounds down. Example: a price of 45 is shown as 22.
                value = value / 2;
            }
            stats = detailHeaders[0] + "：" + equipmentTable[itemIndex][2] + "\n" + detailHeaders[1] + "：" + equipmentTable[itemIndex][3] + "\n" + statNames[0] + "：" + "+" + equipmentStats[itemIndex][1] + "\n" + statNames[1] + "：" + "+" + equipmentStats[itemIndex][2] + "\n" + statNames[2] + "：" + "+" + equipmentStats[itemIndex][3] + "\n" + statNames[3] + "：" + equipmentStats[itemIndex][4] + "\n" + statNames[4] + "：" + "+" + equipmentStats[itemIndex][6] + "\n" + "价格" + "：" + value + "金币";
            messageLines = wrapText(stats, 100);//自动换行
        } else if (variant >= 1 && variant <= 3) {
            // 道具
            value = consumableStats[itemIndex][5];
            if (variant == 2) value /= 2;
            String bonus = "";
            // Column 0 picks which bonus line appears. Type 0 shows column 1, type 1 shows column
            // 4, and any other type adds no bonus line.
            if (consumableStats[itemIndex][0] == 0) {
                bonus = statLabels[0] + "：" + "+" + consumableStats[itemIndex][1] + "\n";//回血的道具
            } else if (consumableStats[itemIndex][0] == 1) {
                bonus = statLabels[1] + "：" + "+" + consumableStats[itemIndex][4] + "\n";//内力的道具
            }
            messageLines = wrapText(detailHeaders[0] + "：" + consumableTable[itemIndex][1] + "\n" + detailHeaders[1] + "：" + consumableTable[itemIndex][2] + "\n" + bonus + "价格" + "：" + value + "金币", 100);
        }
        menuWidth = 138;
        // Height is the five-line text area plus one more font line and a 20 pixel margin.
        menuHeight = textBoxHeight + fontHeight + 20;
    }

    /**
     * Sizes a one-message box as the text width plus 18 by the line count times fontHeight plus
     * 20, then switches to that message's screen state. An unknown variant reloads the list images
     * and changes nothing else. Variants 1 to 3 keep the current frameCounter.
     */
    public void showStatusPopup(int variant) {
        //技能图片
        try {
            listImages = new Image[8];
            for (int j = 0; j < 8; j++) {
                listImages[j] = Image.createImage("/list" + j + ".png");
            }
        } catch (Exception e) {
        }

        if (variant == -2) {
            //技能点不足
            frameCounter = 0;
            menuWidth = font.stringWidth(skillErrors[0]) + 18;//弹框的宽
            // The box is as wide as the first error string but tall enough for both skillErrors
            // lines.
            menuHeight = skillErrors.length * fontHeight + 20;
            screenState = 34;
        } else if (variant == -1) {
            //任务完成
            frameCounter = 0;
            menuWidth = font.stringWidth("任务完成！") + 18;//弹框的宽
            menuHeight = fontHeight + 20;
            screenState = 33;
        } else if (variant == 0) {
            // 打不过
            frameCounter = 0;
            menuWidth = font.stringWidth("战斗失败") + 18;//弹框的宽
            menuHeight = fontHeight + 20;
            screenState = 13;
        } else if (variant == 1) {
            // 购买但没有钱
            menuWidth = font.stringWidth("金钱不够！") + 18;//弹框的宽
            menuHeight = fontHeight + 20;
            screenState = 29;
        } else if (variant == 2) {
            //等级不够
            menuWidth = font.stringWidth("等级不够！") + 18;//弹框的宽
            menuHeight = fontHeight + 20;
            screenState = 30;
        } else if (variant == 3) {
            //箱子满了
            menuWidth = font.stringWidth("箱子已满！") + 18;//弹框的宽
            menuHeight = fontHeight + 20;
            screenState = 31;
        } else if (variant == 4) {
            //储存中
            menuWidth = font.stringWidth("正在保存数据...") + 18;//弹框的宽
            menuHeight = fontHeight + 20;
            frameCounter = 0;
            screenState = 32;
        }
    }

    //显示数字
    public void drawNumberString(String str, Image cellImg, int x, int y, int w) {
        // cellImg is a strip of equal-width glyph cells. Digits map to cells 0 to 9, '/', '+' and
        // '*' share cell 10, and '%', '-' and '#' share cell 11.
        int digit = 0;
        int cellH = cellImg.getHeight();//确定高度
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == '/' || str.charAt(i) == '+' || str.charAt(i) == '*') {
                digit = 10;
            } else if (str.charAt(i) == '%' || str.charAt(i) == '-' || str.charAt(i) == '#') {
                digit = 11;
            } else {
                digit = str.charAt(i) - '0';//根据字符来区分对应的图片
            }
            graphics.setClip(x + i * w, y, w, cellH);//w表示每个字符的宽度
            // Shifting the strip left by digit cells puts the wanted cell under the clip. Example:
            // "12" with w 8 at x 0 draws the strip at -8 for '1', showing pixels 8 to 15 of the
            // strip at 0 to 7. The clip is not reset afterward.
            graphics.drawImage(cellImg, x + (i - digit) * w, y, Graphics.LEFT | Graphics.TOP);//平移图片，使对应字符落在剪切区域内
        }
    }

    //加载角色图片
    public Image[] loadPanelImages() {
        Image[] resultImages = new Image[3];
        for (int j = 0; j < 3; j++) {
            resultImages[j] = loadImage("/p" + j + ".png");
        }
        return resultImages;
    }

    /**
     * Builds gameMenu from gameMenu.png, passing positions one image height below and above the
     * bottom edge. It also loads p0 to p2 into panelImages and enters screen state 15.
     */
    public void initGameMenu() {
        //下面的工具转换栏
        cursorImage = loadImage("/dao.png");
        gameMenuImages = new Image[1];
        gameMenuImages[0] = loadImage("/gameMenu.png");//图
        gameMenu = new Slider(gameMenuImages, null, 0, screenHeight + gameMenuImages[0].getHeight(), 0, screenHeight - gameMenuImages[0].getHeight(), 0, -5, 20, (byte) 1);
        panelImages = loadPanelImages();
        screenState = 15;
        frameCounter = 0;
    }

    /**
     * Any key release clears every input flag at once, so a key still held loses its flag until it
     * is pressed again.
     */
    public final void keyReleased(int keyCode) {
        this.keyPending = false;
        this.bossAlive = false;
        this.battleOver = false;
        this.fireHeld = false;
        this.rightHeld = false;
        this.leftHeld = false;
        this.downHeld = false;
        this.upHeld = false;
    }

    /**
     * upHeld with leftHeld or rightHeld sends 5 or 6, and downHeld with leftHeld or rightHeld
     * sends 7 or 8. The first matching pair wins, so the order of checks sets priority when more
     * flags are held.
     */
    public void handleDiagonalInput() {
        //斜上
        if (upHeld && leftHeld) {
            movePlayer(5);
        }
        //斜上
        else if (upHeld && rightHeld) {
            movePlayer(6);
        }
        //斜下
        else if (downHeld && leftHeld) {
            movePlayer(7);
        }
        //斜下
        else if (downHeld && rightHeld) {
            movePlayer(8);
        }
    }

    /**
     * Faces the sprite toward the player when it is close, then tries each direction in s.keys and
     * restores the original pose. The sprite's state becomes 1 only when inBattle was set after at
     * least one attempt.
     */
    public boolean moveEnemy(Sprite s) {
        if (s.dead || !s.canFlip) return false;//不可执行
        // Distance is counted in whole tiles by integer division. Example: 40 px with tileWidth 16
        // gives 2, which is still in range.
        int disX = Math.abs(s.worldX - player.worldX) / tileWidth;
        int disY = Math.abs(s.worldY - player.worldY) / tileHeight;
        if (disX <= 2 && disY <= 2) {
            // Only strict diagonals set a pose. A sprite sharing the player's row or column keeps
            // its pose.
            if (s.worldX > player.worldX && s.worldY > player.worldY)
                s.setPose(5);//左上
            else if (s.worldX > player.worldX && s.worldY < player.worldY)
                s.setPose(7);//左下
            else if (s.worldX < player.worldX && s.worldY < player.worldY)
                s.setPose(8);//右下
            else if (s.worldX < player.worldX && s.worldY > player.worldY)
                s.setPose(6);//右上
        }
        boolean touchedPlayer = false;
        byte savedPose = s.pose;
        //检测地图
        for (int i = 0; i < s.keys.length; i++) {
            s.setPoseAlt(s.keys[i]);
            //对比移动前和移动后
            if (tryMove(s)) {
                int action = 1;
                if (blocked) {
                    // Directions 1 and 2 swap, and 3 and 4 swap. Any other pose keeps action 1.
                    switch (s.pose) {
                        //方向取反
                        case 1:
                            action = 2;
                            break;
                        case 2:
                            action = 1;
                            break;
                        case 3:
                            action = 4;
                            break;
                        case 4:
                            action = 3;
                            break;
                    }
                    applyDirection(s, (byte) action);
                } else {
                    advanceStep(s);
                }
            }
            if (inBattle) touchedPlayer = true;
        }
        // Puts back the pose saved before the trial moves, so the loop never changes which way the
        // sprite ends up facing.
        s.setPose(savedPose);
        if (touchedPlayer) {
            s.setState((byte) 1);
        }
        return false;
    }

    //利用循环缓存图绘制地图背景，只补绘新进入视野的行列
    public void drawBackground() {

        // bufferCols and bufferRows are the buffer's column and row counts, so each map cell (c, r)
        // lives at buffer cell (c mod bufferCols, r mod bufferRows). Example: offsetX -40 with
        // tileWidth 16 gives first column 2.
        int offsetCol = -offsetX / tileWidth;
        int endCol = offsetCol + bufferCols - 1;
        int offsetRow = -offsetY / tileHeight;
        int endRow = offsetRow + bufferRows - 1;


        if (fullRedraw)//需要整体重绘
        {
            fullRedraw = false;
            bufferGraphics.setColor(0);//绘制黑色的背景
            bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
            //填充整个缓存图
            drawTiles(offsetCol, offsetRow, endCol, endRow);
            cachedLeft = offsetCol;
            cachedRight = endCol;
            cachedTop = offsetRow;
            cachedBottom = endRow;
        }


        // Columns are refreshed first, over the old rows. The row pass below then spans the new
        // column range, so corner cells are covered.
        if (cachedLeft != offsetCol) {
            //横向滚动：补绘新出现的列
            int firstCol, lastCol;
            // Scrolling left redraws from the new first column up to just before the old one. The
            // cap at endCol stops a jump wider than the buffer from drawing the same buffer cell
            // twice.
            if (offsetCol < cachedLeft) {
                firstCol = offsetCol;
                lastCol = cachedLeft - 1;
                if (lastCol > endCol) {
                    lastCol = endCol;
                }
            } else {
                // Scrolling right starts after the old last column. After a long jump it starts
                // instead at the new first column.
                firstCol = cachedRight + 1;
                lastCol = endCol;
                if (firstCol < offsetCol) {
                    firstCol = offsetCol;
                }
            }
            drawTiles(firstCol, cachedTop, lastCol, cachedBottom);
            cachedLeft = offsetCol;
            cachedRight = endCol;
        }

        if (cachedTop != offsetRow) {
            //纵向滚动：补绘新出现的行
            int firstRow, lastRow;
            if (offsetRow < cachedTop) {
                firstRow = offsetRow;
                lastRow = cachedTop - 1;
                if (lastRow > endRow) {
                    lastRow = endRow;
                }
            } else {
                firstRow = cachedBottom + 1;
                lastRow = endRow;
                if (firstRow < offsetRow) {
                    firstRow = offsetRow;
                }
            }
            drawTiles(cachedLeft, firstRow, cachedRight, lastRow);
            cachedTop = offsetRow;
            cachedBottom = endRow;
        }

        //根据偏移量把缓存图分块贴到屏幕上
        int bufferLeft = -offsetX % bufferWidth;
        int bufferRight = (-offsetX + screenWidth) % bufferWidth;
        int bufferTop = -offsetY % bufferHeight;
        int bufferBottom = (-offsetY + screenHeight) % bufferHeight;
        // When the screen window wraps past the buffer edge, the end offset is not greater than
        // the start, so the image is drawn in two or four clipped pieces. Example: bufferWidth
        // 192, screenWidth 176, offsetX -100 gives 100 and 84, so a 92 px left piece and an 84 px
        // right piece are drawn.
        if (bufferRight > bufferLeft) {
            if (bufferBottom > bufferTop) {
                //不跨越缓存图边界，整块绘制
                graphics.drawImage(mapBuffer, -bufferLeft, -bufferTop, Graphics.TOP | Graphics.LEFT);
            } else {
                //展示top
                graphics.setClip(0, 0, screenWidth, bufferHeight - bufferTop);
                graphics.drawImage(mapBuffer, -bufferLeft, -bufferTop, Graphics.TOP | Graphics.LEFT);
                //展示bottom
                graphics.setClip(0, bufferHeight - bufferTop, screenWidth, bufferBottom);
                graphics.drawImage(mapBuffer, -bufferLeft, bufferHeight - bufferTop, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            if (bufferBottom > bufferTop) {
                //展示LEFT
                graphics.setClip(0, 0, bufferWidth - bufferLeft, screenHeight);
                graphics.drawImage(mapBuffer, -bufferLeft, -bufferTop, Graphics.TOP | Graphics.LEFT);
                //展示RIGHT
                graphics.setClip(bufferWidth - bufferLeft, 0, bufferRight, screenHeight);
                graphics.drawImage(mapBuffer, bufferWidth - bufferLeft, -bufferTop, Graphics.TOP | Graphics.LEFT);

            } else {
                //展示LEFT TOP
                graphics.setClip(0, 0, bufferWidth - bufferLeft, bufferHeight - bufferTop);
                graphics.drawImage(mapBuffer, -bufferLeft, -bufferTop, Graphics.TOP | Graphics.LEFT);
                //展示RIGHT TOP
                graphics.setClip(bufferWidth - bufferLeft, 0, bufferRight, bufferHeight - bufferTop);
                graphics.drawImage(mapBuffer, bufferWidth - bufferLeft, -bufferTop, Graphics.TOP | Graphics.LEFT);

                //展示LEFT_BOTTOM
                graphics.setClip(0, bufferHeight - bufferTop, bufferWidth - bufferLeft, bufferBottom);
                graphics.drawImage(mapBuffer, -bufferLeft, bufferHeight - bufferTop, Graphics.TOP | Graphics.LEFT);

                //展示RIGHT_BOTTOM
                graphics.setClip(bufferWidth - bufferLeft, bufferHeight - bufferTop, bufferRight, bufferBottom);
                graphics.drawImage(mapBuffer, bufferWidth - bufferLeft, bufferHeight - bufferTop, Graphics.TOP | Graphics.LEFT);
            }

        }
        // Restores the full-screen clip so later drawing is not cut to the last piece.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws both map layers for the inclusive cell range into the wrap-around buffer. Cells
     * outside the map are skipped and keep whatever the buffer already held. Both tables are
     * indexed column first and hold 1-based tileset indices whose sign is ignored.
     */
    public void drawTiles(int startCol, int startRow, int endCol, int endRow) {
        //单个图块在缓存图中的起始X轴Y轴
        int sx = 0, sy = 0;
        //图块集每行的图块数
        int tilesPerRow = backImage.getWidth() / tileWidth;
        bufferGraphics.setColor(0);
        //绘制二级缓存的每一个位置
        for (int i = startCol; i <= endCol; i++) {
            if (i < 0 || i >= mapCols) continue;
            sx = (i % bufferCols) * tileWidth;
            for (int j = startRow; j <= endRow; j++) {
                if (j < 0 || j >= mapRows) continue;
                sy = (j % bufferRows) * tileHeight;
                int tile = groundTiles[i][j];
                if (tile < 0) tile *= -1;
                // Example: with 10 tiles per tileset row, the value 23 gives column 2, row 2.
                int col = (tile - 1) % tilesPerRow;//横坐标
                int row = (tile - 1) / tilesPerRow;//纵坐标
                int tx = col * tileWidth;//图片横坐标
                int ty = row * tileHeight;//图片纵坐标
                bufferGraphics.setClip(sx, sy, tileWidth, tileHeight);
                if (tile != 0) {
                    bufferGraphics.drawRegion(backImage, tx, ty, tileWidth, tileHeight, 0, sx, sy, Graphics.TOP | Graphics.LEFT);
                } else if (tile == 0) {
                    // Index 0 clears the cell with the black colour set before the loop, so the
                    // base layer always overwrites the old buffer contents.
                    bufferGraphics.fillRect(sx, sy, tileWidth, tileHeight);
                }


                tile = upperTiles[i][j];
                if (tile < 0) tile *= -1;
                col = (tile - 1) % tilesPerRow;//横坐标
                row = (tile - 1) / tilesPerRow;//纵坐标
                tx = col * tileWidth;//图片横坐标
                ty = row * tileHeight;//图片纵坐标
                // The upper layer is drawn over the base tile without clearing, and only for
                // values from 1 to tileCount - 1. The clip set for the base tile still bounds
                // it.
                if (tile != 0 && tile <= tileCount - 1) {
                    bufferGraphics.drawRegion(backImage, tx, ty, tileWidth, tileHeight, 0, sx, sy, Graphics.TOP | Graphics.LEFT);
                }


            }
        }
    }

    /*
     * Draws every screen of the game through one Canvas, choosing what to paint each frame from the
     * static screenState. Each paint call clears the screen and draws one state: the splash, the
     * animated title and menu, the loading bar, the typed dialogue box, the credits, or the in-game
     * world. The world view is the backdrop, depth-sorted actors, effects and HUD, with slide-in
     * Slider panels and message boxes on top. Many counters advance inside paint itself, so each
     * repaint is also one step of those animations. A separate method frees panel images once their
     * panels report finished, and showMessage primes the state used for the scrolling message bar.
     */
    /**
     * Shared state is mostly static, so helper draw methods and other classes read the same
     * screenState, graphics, frameCounter and actor tables that paint uses.
     */

    /**
     * Renders one frame for the current screenState, then draws the overlays that apply to any
     * state (letterbox bars, message bar, curtain, hit effects) and marks the frame ready.
     */
    public final void paint(Graphics g) {
        if (g == null) {
            return;
        }

        // Stored in the static field so the draw helpers called below paint on the same context.
        graphics = g;
        graphics.setFont(font);

        switch (screenState) {
            case 1:
                // Until splashImage is loaded nothing is drawn, leaving whatever the platform
                // shows.
                if (splashImage != null) {
                    // 16777215 is 0xFFFFFF in Graphics' RGB form, a white backdrop behind the
                    // centred splash.
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            case 2:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(titleImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
                // First phase: stacked strips of titleImages[4] slide by titleScrollStep each frame
                // until scrollY reaches -screenHeight.
                if (scrollY > -screenHeight) {
                    int stripHeight = titleImages[4].getHeight();
                    // Whole strips fill the screen; titleImages[5] caps the strip after the last
                    // one, e.g. screenHeight 208 and stripHeight 50 give 4 strips and a cap at
                    // scrollY + 200.
                    int slices = screenHeight / stripHeight;
                    for (int i = 0; i < slices; ++i) {
                        graphics.drawImage(titleImages[4], 0, scrollY + stripHeight * i, Graphics.LEFT | Graphics.TOP);
                    }
                    graphics.drawImage(titleImages[5], 0, scrollY + stripHeight * (screenHeight / stripHeight), Graphics.LEFT | Graphics.TOP);
                    scrollY += titleScrollStep;
                    // Holding frameCounter at 0 here means the flash tests in the else branch
                    // count from the moment the strips are gone.
                    frameCounter = 0;
                } else {
                    graphics.drawImage(titleImages[2], (screenWidth - titleImages[2].getWidth()) / 2, (screenHeight - titleImages[2].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                    // On frames 0, 2 and 4 the titleImages[3] overlay flashes over titleImages[2];
                    // frames 1 and 3 show it alone, and from frame 5 the next phase starts.
                    if (frameCounter <= 4 && frameCounter % 2 == 0) {
                        graphics.drawImage(titleImages[3], (screenWidth - titleImages[3].getWidth()) / 2, (screenHeight - titleImages[3].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                    } else if (frameCounter > 4) {
                        int itemWidth = titleImages[9].getWidth();
                        // The clip starts 17 pixels below titleBandY's row, so the
                        // centred titleImages[1] is revealed only below the moving band.
                        graphics.setClip(0, titleBandY + 17, screenWidth, screenHeight + 17);
                        graphics.drawImage(titleImages[1], (screenWidth - titleImages[1].getWidth()) / 2, (screenHeight - titleImages[1].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                        if (titleBandY > -titleImages[9].getHeight()) {
                            // While the band is above the centred titleImages[2]'s top plus 132,
                            // the frame 9/10 tile repeats across the width, alternating tiles each
                            // frame; lower down a single centred tile is drawn.
                            if (titleBandY < (screenHeight - titleImages[2].getHeight()) / 2 + 132) {
                                for (int i = 0; i < screenWidth / itemWidth; ++i) {
                                    graphics.setClip(itemWidth * i, titleBandY, itemWidth, titleImages[9].getHeight());
                                    graphics.drawImage(titleImages[9 + frameCounter % 2], itemWidth * i, titleBandY, Graphics.LEFT | Graphics.TOP);
                                }
                            } else {
                                graphics.setClip((screenWidth - itemWidth) / 2, titleBandY, itemWidth, titleImages[9].getHeight());
                                graphics.drawImage(titleImages[9 + frameCounter % 2], (screenWidth - itemWidth) / 2, titleBandY, Graphics.LEFT | Graphics.TOP);
                            }
                            // The band only moves while it is above -titleImages[9].getHeight();
                            // once past that, the menu block below takes over.
                            titleBandY += titleScrollStep;
                        }
                    }
                }
                // Clamping titleBandY keeps the menu showing on every later frame, since the
                // test stays true.
                if (titleBandY <= -titleImages[9].getHeight()) {
                    titleBandY = -titleImages[9].getHeight();
                    graphics.drawImage(titleImages[1], (screenWidth - titleImages[1].getWidth()) / 2, (screenHeight - titleImages[1].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                    // titleImages 6 to 8 cycle with frameCounter % 3, giving a three-frame
                    // animation under the title.
                    graphics.drawImage(titleImages[6 + frameCounter % 3], (screenWidth - titleImages[6 + frameCounter % 3].getWidth()) / 2, screenHeight - 60, Graphics.LEFT | Graphics.TOP);
                    int entryWidth = 0;
                    int arrowX = 0;
                    String menuText = "";
                    menuText = menuItems[menuIndex];
                    if (gameMode != 3 && menuIndex == 2) {
                        menuText = menuText + onOffLabels[soundSetting];
                    }
                    if (menuIndex == 1 && !hasRecords) {
                        menuText = noRecordText;
                    }
                    // Arrow positions are always measured from the width of menuItems[0], not the
                    // shown text, so the arrows stay put while the entry changes.
                    entryWidth = font.stringWidth(menuItems[0]);
                    // Example: screenWidth 176 and a 64-pixel entry 0 give 27; the text starts at
                    // 56 and the right arrow at 125, each arrow shifting one pixel on alternate
                    // frames.
                    arrowX = (screenWidth - entryWidth) / 2 - 24 - 5;
                    int arrowY = screenHeight - 52;
                    graphics.drawImage(arrowImages[0], arrowX + frameCounter % 2, arrowY, Graphics.LEFT | Graphics.TOP);
                    graphics.drawImage(arrowImages[1], arrowX + 29 + entryWidth + 5 + (frameCounter + 1) % 2, arrowY, Graphics.LEFT | Graphics.TOP);
                    arrowY -= 7;
                    // Outline and fill colours are 0xFF0000 and 0xFFFF00 in RGB.
                    drawOutlinedString(menuText, arrowX + 29, arrowY + 7, 16711680, 16776960);
                }
                break;
            case 3:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawDialogPanel(messageLines, 0, 0, screenWidth, screenHeight);
                break;
            case 6:
            case 8:
            case 11:
            case 12:
            case 13:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
                // The world is repainted for states 6, 8, 11, 12, 13, 15 and 25 to 34, but for 16,
                // 17, 20, 23 and 24 only while that panel's direction is non-zero; the other panel
                // states skip it and draw only their panels.
                if (screenState == 6 || screenState == 11 || screenState == 12 || screenState == 8 || screenState == 15 || (screenState == 16 && statusPanel.direction != 0) || (screenState == 17 && equipPanel.direction != 0) || (screenState == 20 && armPanel.direction != 0) || (screenState == 23 && skillPanel.direction != 0 || (screenState == 24 && taskPanel.direction != 0) || (screenState == 34) || (screenState == 25) || (screenState == 26) || (screenState == 13) || (screenState == 33) || (screenState == 31) || (screenState == 32))) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    drawBackground();
                    // Flash cycle of three frames: frameCounter % 3 of 0 fills white, 1 fills
                    // black, 2 leaves the backdrop visible.
                    if (effectActive || healingActive) {
                        if (frameCounter % 3 == 0) {
                            graphics.setColor(16777215);
                        } else if (frameCounter % 3 == 1) {
                            graphics.setColor(0);
                        }
                        if (frameCounter % 3 != 2) {
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                        }
                    }
                    drawHealing();
                    // collect visible actors and sort them by their bottom edge so lower ones are drawn on top
                    int[] renderOrder = new int[actorCount];
                    int[] depthValues = new int[actorCount];
                    int visibleCount = 0;
                    // Dead actors and those failing isOnScreen are left out, so visibleCount can be
                    // less than actorCount.
                    for (int j = 0; j < depthValues.length; ++j) {
                        if (!actors[j].dead && isOnScreen(actors[j])) {
                            depthValues[visibleCount] = actors[j].worldY + actors[j].cellH;
                            renderOrder[visibleCount] = j;
                            visibleCount++;
                        }
                    }
                    // Exchange sort, ascending by bottom edge: depths 90, 40, 70 become 40, 70,
                    // 90, and ties keep no guaranteed order.
                    for (int j = 0; j < visibleCount; ++j) {
                        for (int k = j + 1; k < visibleCount; ++k) {
                            if (depthValues[j] > depthValues[k]) {
                                int tempDepth = depthValues[j];
                                depthValues[j] = depthValues[k];
                                depthValues[k] = tempDepth;
                                int tempIndex = renderOrder[j];
                                renderOrder[j] = renderOrder[k];
                                renderOrder[k] = tempIndex;
                            }
                        }
                    }
                    for (int j = 0; j < visibleCount; ++j) {
                        actors[renderOrder[j]].draw(offsetX, offsetY);
                    }
                    // Effects draw after every actor, so they always sit over sprites.
                    for (int j = 0; j < effectCount; ++j) {
                        if (effects[j] != null) {
                            effects[j].draw(offsetX, offsetY);
                        }
                    }
                    // A done effect is still drawn once above before its slot is nulled;
                    // effectCount is not reduced, so later loops keep skipping null slots.
                    for (int j = 0; j < effectCount; ++j) {
                        if (effects[j] != null) {
                            if (effects[j].done) {
                                effects[j] = null;
                            } else {
                                effects[j].update();
                            }
                        }
                    }
                    drawEffect();
                    // floatingText starts as an empty string, so this draws every frame unless
                    // another path sets it to null.
                    if (floatingText != null) {
                        graphics.setClip(0, 0, screenWidth, 80);
                        graphics.setColor(16776960);
                        graphics.drawString(floatingText, 30, 4, Graphics.LEFT | Graphics.TOP);
                    }
                    drawHeroes();
                    drawStatusBars();
                    drawHud();
                    drawSkillColumn();
                    drawSpellWarning();
                    drawChargeWarning();
                    drawMenuWarning();
                    drawDragonWarning();
                    if (screenState == 6) {
                        // transformPending fires the transformation once: it calls changePlayerType with
                        // transformFromType and transformToType, copies player.maxCharge into dragonMeter,
                        // announces the new stats and clears the flag.
                        if (transformPending) {
                            String dragonText = player.name + transformMessages[0];
                            changePlayerType(transformFromType, transformToType);
                            player.dragonMeter = player.maxCharge;
                            showMessage(dragonText + transformMessages[2] + player.attackPower + transformMessages[3] + player.defence);
                            transformPending = false;
                        }
                        // Player index 1 or 3 drains dragonTimeLeft; at zero it calls changePlayerType
                        // with currentType and previousType and shows the revert message.
                        if (player.index == 1 || player.index == 3) {
                            --dragonTimeLeft;
                            if (dragonTimeLeft <= 0) {
                                dragonTimeLeft = 0;
                                if (player.index == 1 || player.index == 3) {
                                    changePlayerType(currentType, previousType);
                                    showMessage(transformMessages[1] + player.name + transformMessages[2] + player.attackPower + transformMessages[3] + player.defence);
                                }
                            }
                        }
                    }
                }
                if (screenState == 11) {
                    drawMenuPanel((screenWidth - menuWidth) / 2, (screenHeight - menuHeight) / 2);
                } else if (screenState == 13 || screenState == 33) {
                    // After 20 frames the result box is replaced by a full restart: inventory
                    // arrays are reset, resources released and initTitle run.
                    if (frameCounter >= 20) {
                        equipped = new byte[4];
                        bag = new byte[36];
                        itemBox = new byte[36];
                        petBytes = new byte[12];
                        releaseResources(true);
                        initTitle();
                        // Leaves the outer switch, so neither the result box nor the inner state
                        // switch is drawn on the restart frame.
                        break;
                    }
                    drawPanelFrame(listImages, (screenWidth - menuWidth) / 2, (screenHeight - menuHeight) / 2, menuWidth, menuHeight);
                    graphics.setColor(14211288);
                    // 14211288 is 0xD8D8D8 in RGB, the text colour shared with the notice boxes.
                    graphics.setClip((screenWidth - menuWidth) / 2, (screenHeight - menuHeight) / 2, menuWidth, menuHeight);
                    String resultText = "";
                    if (screenState == 13) {
                        resultText = "战斗失败";
                    } else {
                        resultText = "任务完成！";
                    }
                    graphics.drawString(resultText, (screenWidth - menuWidth) / 2 + 9, (screenHeight - menuHeight) / 2 + 10, Graphics.LEFT | Graphics.TOP);
                }
                switch (screenState) {
                    case 8: {
                        // The dialogue box is 44 pixels tall at the bottom, with speakerFaceImage
                        // drawn just above it on the left or right edge according to dialogSide.
                        int dialogHeight = 44;
                        drawPanelFrame(backgroundTiles, 0, screenHeight - dialogHeight, screenWidth, dialogHeight);
                        graphics.setClip(0, screenHeight - dialogHeight - speakerFaceImage.getHeight(), screenWidth, speakerFaceImage.getHeight() + dialogHeight);
                        if (dialogSide == 0) {
                            graphics.drawImage(speakerFaceImage, 0, screenHeight - dialogHeight - speakerFaceImage.getHeight(), Graphics.LEFT | Graphics.TOP);
                        } else {
                            graphics.drawImage(speakerFaceImage, screenWidth - speakerFaceImage.getWidth(), screenHeight - dialogHeight - speakerFaceImage.getHeight(), Graphics.LEFT | Graphics.TOP);
                        }
                        if (dialogDone) {
                            // The indicator bobs one pixel every two frames, but stays still once
                            // the current pair reaches the last line.
                            int blink = frameCounter / 2 % 2;
                            if ((dialogIndex + dialogStep) >= (dialogLines.length - 1)) {
                                blink = 0;
                            }
                            graphics.drawImage(nextPageImage, screenWidth - nextPageImage.getWidth() - 4, screenHeight - nextPageImage.getHeight() - 4 + blink, Graphics.LEFT | Graphics.TOP);
                        }
                        graphics.setColor(16777215);
                        // On step 0 only the first line is typed; on step 1 the first line is
                        // shown whole and the second is typed, so dialogIndex + 1 must exist.
                        if (dialogStep == 0) {
                            graphics.drawString(dialogLines[dialogIndex].substring(0, dialogCharCount), 4, screenHeight - dialogHeight + 4, Graphics.LEFT | Graphics.TOP);
                        } else {
                            graphics.drawString(dialogLines[dialogIndex], 4, screenHeight - dialogHeight + 4, Graphics.LEFT | Graphics.TOP);
                            graphics.drawString(dialogLines[dialogIndex + 1].substring(0, dialogCharCount), 4, screenHeight - dialogHeight + 4 + 20, Graphics.LEFT | Graphics.TOP);
                        }
                        // reveal one more character per frame, then move on to the second line
                        if (dialogCharCount <= dialogLines[dialogIndex + dialogStep].length() - 1) {
                            ++dialogCharCount;
                        } else {
                            ++dialogStep;
                            // Example with lines "abc","de" from index 0: the count runs 0 to 3,
                            // step becomes 1 and restarts at 0, runs to 2, then step would be 2,
                            // so it drops back to 1 and dialogDone is set.
                            if (dialogStep <= 1 && (dialogIndex + dialogStep) <= dialogLines.length - 1) {
                                dialogCharCount = 0;
                            } else {
                                --dialogStep;
                                dialogDone = true;
                            }
                        }
                        break;
                    }
                    case 12: {
                        drawPanelFrame(backgroundTiles, 0, 0, screenWidth, screenHeight);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(16777215);
                        // Centres the block vertically, e.g. 5 lines of 16 on a 208-pixel screen
                        // start at y 64.
                        int startY = (screenHeight - fontHeight * textScreenLines.length) / 2;
                        for (int k = 0; k < textScreenLines.length; ++k) {
                            graphics.drawString(textScreenLines[k], 4, startY + fontHeight * k, Graphics.LEFT | Graphics.TOP);
                        }
                        break;
                    }
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 34: {
                        // Every panel is updated even when not rendered, so states 18, 19, 21 and
                        // 27 keep one panel moving while it stays hidden behind the message box.
                        if (gameMenu != null) {
                            gameMenu.update();
                            gameMenu.render();
                        }
                        if (statusPanel != null) {
                            statusPanel.update();
                            statusPanel.render();
                        }
                        if (equipPanel != null) {
                            equipPanel.update();
                            if (screenState != 18) {
                                equipPanel.render();
                            }
                        }
                        if (armPanel != null) {
                            armPanel.update();
                            if (screenState != 21) {
                                armPanel.render();
                            }
                        }
                        if (skillPanel != null) {
                            skillPanel.update();
                            if (screenState != 19) {
                                skillPanel.render();
                            }
                        }
                        if (taskPanel != null) {
                            taskPanel.update();
                            taskPanel.render();
                        }
                        if (shopPanel != null) {
                            shopPanel.update();
                            if (screenState != 27) {
                                shopPanel.render();
                            }
                        }
                        if (screenState == 19 || screenState == 18 || screenState == 21 || screenState == 27 || screenState == 28) {
                            drawDialogPanel(messageLines, (screenWidth - menuWidth) / 2, (screenHeight - menuHeight) / 2, menuWidth, menuHeight);
                        }
                        // Notice states share one framed box; 34 prints the two skill errors on
                        // two lines, the others print one line.
                        if (screenState == 29 || screenState == 30 || screenState == 31 || screenState == 32 || screenState == 34) {
                            int msgX = (screenWidth - menuWidth) / 2;
                            int msgY = (screenHeight - menuHeight) / 2;
                            drawPanelFrame(listImages, msgX, msgY, menuWidth, menuHeight);
                            graphics.setColor(14211288);
                            graphics.setClip(msgX + 9, msgY + 10, menuWidth, menuHeight);
                            if (screenState == 34) {
                                graphics.drawString(skillErrors[0], msgX + 9, msgY + 10, Graphics.LEFT | Graphics.TOP);
                                graphics.drawString(skillErrors[1], msgX + 9, msgY + 10 + fontHeight, Graphics.LEFT | Graphics.TOP);
                            } else if (screenState == 29) {
                                graphics.drawString("金钱不够！", msgX + 9, msgY + 10, Graphics.LEFT | Graphics.TOP);
                            } else if (screenState == 30) {
                                graphics.drawString("等级不够！", msgX + 9, msgY + 10, Graphics.LEFT | Graphics.TOP);
                            } else if (screenState == 31) {
                                graphics.drawString("箱子已满！", msgX + 9, msgY + 10, Graphics.LEFT | Graphics.TOP);
                            } else if (screenState == 32) {
                                // The clip is widened so the full text shows; on frame 0 the text
                                // is painted, frame 1 runs saveGame, and any later frame drops
                                // listImages and returns to play state 6.
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                                graphics.drawString("正在保存数据...", msgX + 9, msgY + 10, Graphics.LEFT | Graphics.TOP);
                                if (frameCounter == 1) {
                                    saveGame();
                                } else if (frameCounter > 1) {
                                    listImages = null;
                                    screenState = 6;
                                }
                            }
                        }
                        break;
                    }
                }
                break;
            // Loading screen: a bar and percentage drawn from loadProgress out of loadTotal - 1.
            case 9:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setClip(20, screenHeight - 50, loadBarImage.getWidth(), 16);
                graphics.drawImage(loadBarImage, 20, screenHeight - 50, Graphics.LEFT | Graphics.TOP);
                // Clamping keeps the bar and percentage at most full; loadTotal must be at least
                // 2 or the divisions below are by zero.
                if (loadProgress > loadTotal - 1) {
                    loadProgress = loadTotal - 1;
                }
                // The bar image holds two 16-pixel rows; the upper shows the empty track and the
                // lower, clipped to 120 * loadProgress / (loadTotal - 1) pixels, the fill, e.g.
                // loadProgress 5 of loadTotal 11 gives 60 pixels.
                graphics.setClip(20, screenHeight - 50, 120 * loadProgress / (loadTotal - 1), 16);
                graphics.drawImage(loadBarImage, 20, screenHeight - 50 - 16, Graphics.LEFT | Graphics.TOP);
                // The same ratio scaled to 100 gives the percent digits, e.g. 50, centred on the
                // bar using the font width.
                drawNumberString("" + 100 * loadProgress / (loadTotal - 1), numberImage,
                        20 + (loadBarImage.getWidth() - font.stringWidth("" + 100 * loadProgress / (loadTotal - 1))) / 2,
                        screenHeight - 50 + (loadBarImage.getHeight() / 2 - 10) / 2, 7);
                drawNumberString("%", numberImage, (20 + loadBarImage.getWidth() / 2 + font.stringWidth("" + 100 * loadProgress / (loadTotal - 1)) + 4), screenHeight - 50 + (loadBarImage.getHeight() / 2 - 10) / 2, 7);
                graphics.setClip(40, screenHeight - 80, 100, 30);
                graphics.setColor(65280);
                graphics.drawString("数据读取中...", 40, screenHeight - 70, Graphics.LEFT | Graphics.TOP);
                break;
        }
        // While healingActive, black bars docTimer pixels tall close in from top and bottom over
        // any state.
        if (healingActive) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, docTimer);
            graphics.fillRect(0, screenHeight - docTimer, screenWidth, docTimer);
        }
        // The message bar only appears in play once the variable "gs" is at least 4.
        if (screenState == 6 && findVariableValue("gs") >= 4) {
            drawMessageBar();
        }
        if (curtainShown) {
            drawCurtain();
        }
        if (isHitEffectOn) {
            // Hit effects need both isHitEffectOn and either curtainMode or hitEffectType equal
            // to 1.
            if (curtainMode == 1 || hitEffectType == 1) {
                drawHitEffects();
            }
        }
        frameReady = 1;
        // graphics holds g only for the length of this call.
        graphics = null;
    }

    /**
     * Drops Slider panels whose finished flag is set, together with the images they used; panels
     * are only checked in states 6 and 15, so any finishing elsewhere stay until one of these
     * states.
     */
    public void releaseScreenResources() {
        switch (screenState) {
            case 6:
                if (gameMenu != null) {
                    // Several images are shared between panels, so releasing one panel also nulls
                    // images another may still use, such as numberImage for both shopPanel and
                    // statusPanel.
                    if (gameMenu.finished) {
                        gameMenu = null;
                        panelImages = null;
                        gameMenuImages = null;
                        cursorImage = null;
                    }
                }
                if (shopPanel != null) {
                    if (shopPanel.finished) {
                        shopPanel = null;
                        // Resetting itemCategory puts the next opened panel back on category 0.
                        itemCategory = 0;
                        // The equipment panel pages the bag through a three-entry window.
                        candidates = new byte[3];
                        armImage = null;
                        goldIcon = null;
                        numberImage = null;
                        panelImages = null;
                        boxImage2 = null;
                        borderImage = null;
                    }
                }
                break;
            case 15:
                if (statusPanel != null) {
                    if (statusPanel.finished) {
                        statusPanel = null;
                        roleFaceImage = null;
                        roleStateImage = null;
                        numberImage = null;
                    }
                }
                if (equipPanel != null) {
                    if (equipPanel.finished) {
                        boxImage = null;
                        equipPanel = null;
                        equipIcons = null;
                        boxImage2 = null;
                        borderImage = null;
                        barParts = null;
                    }
                }
                if (armPanel != null) {
                    if (armPanel.finished) {
                        armPanel = null;
                        armImage = null;
                        boxImage2 = null;
                        barParts = null;
                    }
                }
                if (skillPanel != null) {
                    if (skillPanel.finished) {
                        skillPanel = null;
                    }
                }
                if (taskPanel != null) {
                    if (taskPanel.finished) {
                        taskPanel = null;
                    }
                }
                break;
        }
    }

    /**
     * Starts a new message for the message bar by storing the text and its pixel width and
     * resetting messageSlideStep, messageSlideDir and messageScrolling to 5, 1 and 0.
     */
    public void showMessage(String msg) {
        // Starts one line height plus 6 pixels above the top edge, fully off-screen.
        messageY = -(fontHeight + 6);
        messageSlideStep = 5;
        messageScrolling = 0;
        messageText = msg;
        messageWidth = font.stringWidth(messageText);
        // messageLabelWidth holds the pixel width of the label prefix, measured in the same font as the
        // message.
        messageLabelWidth = font.stringWidth("消息：");
        messageSlideDir = 1;
        // messageShown is set true on every call, regardless of its previous value.
        messageShown = true;
    }

    /*
     * Draws the in-game overlays of a tile-map game on a MIDP canvas and moves the player across that
     * map. Every draw method paints through the shared static graphics and reads the static player,
     * screen size and images, so graphics must be set before any of them runs. A move goes movePlayer,
     * then tryMove, which probes map tiles through isWalkable and checks overlaps with actors on
     * screen, then moveFocus. moveFocus either scrolls the map with scrollMap or moves the player on
     * screen. offsetX and offsetY hold the map scroll, which stays between the screen size minus the
     * map size and zero, and the scrolling, range and focus checks all share it.
     */

    // Slides the message bar in, scrolls the message text once, then slides it out
    public void drawMessageBar() {
        if (messageShown) {
            drawPanelFrame(backgroundTiles, 0, 0, screenWidth, fontHeight + 6);
            // Once the bar has fully slid in and scrolling has not started, the text is placed at
            // the right screen edge to begin its pass.
            if (messageSlideDir > 0 && messageScrolling == 0 && messageY >= 0) {
                messageY = 0;
                isAnimating = true;
                messageTextX = screenWidth;
                messageScrolling = 1;
                messagePassCount = 0;
            }
            // Slides in steps of messageSlideStep: with fontHeight 12 the bar is 18 high, so from -18
            // it goes -13, -8, -3, 2, and the check above then snaps 2 back to 0. Sliding out goes
            // 0, -5 and on to -20.
            if (messageSlideDir > 0 && messageY < 0 || messageSlideDir < 0 && messageY > -(fontHeight + 6)) {
                messageY += messageSlideDir * messageSlideStep;
            }
            graphics.setClip(0, 0, screenWidth, fontHeight + 6);
            graphics.setColor(0xffff00);
            graphics.drawString("消息：", 4, messageY + 3, Graphics.TOP | Graphics.LEFT);
            if (messageScrolling >= 1) {
                messageTextX -= 3;
                // The clip runs from messageLabelWidth to 4 pixels short of the right edge, so the text
                // never covers the label.
                graphics.setClip(messageLabelWidth, 3, screenWidth - messageLabelWidth - 4, fontHeight + 6);
                graphics.setColor(0xffffff);
                graphics.drawString(messageText, messageTextX, messageY + 3, Graphics.TOP | Graphics.LEFT);
                // The pass ends once the text x falls below minus its width minus the clip width;
                // with screenWidth 176, messageLabelWidth 40 and messageWidth 100 the limit is -232, which
                // takes 136 frames from 176 at 3 pixels each.
                if (messageTextX < -messageWidth - (screenWidth - messageLabelWidth - 4)) {
                    messagePassCount++;
                    messageTextX = screenWidth;
                    // After one full pass the scroll stops and the bar turns to slide out.
                    if (messagePassCount >= 1) {
                        messageScrolling = 0;
                        messageSlideDir = -1;
                    }
                }
            }
            // Fully slid out, so the bar is switched off.
            if (messageSlideDir < 0 && messageY <= -(fontHeight + 6)) {
                hideMessage();
            }
        }
    }

    public void hideMessage() {
        messageShown = false;
        System.gc();
    }

    public void drawStatusBars() {
        int x = 0;
        // The frame image is drawn in two halves, the left half at the left edge and the right
        // half at the right edge, so it fits any screen width.
        int rightX = screenWidth - statusBarImages[0].getWidth() / 2;
        int y = screenHeight - statusBarImages[0].getHeight();
        graphics.setClip(x, y, screenWidth, statusBarImages[0].getHeight());
        graphics.setColor(0x382010);
        graphics.fillRect(x + 41, y + 13, 94, 14);
        // Clips the bar to charge / maxCharge of its 94 pixels, so 30 of 60 shows 47 pixels. maxCharge
        // must not be zero.
        graphics.setClip(x + 41, y + 13, 94 * player.charge / player.maxCharge, 15);
        // 47 strips of 2 pixels fill the 94-pixel bar; green falls from 255 to 45 across it,
        // giving a yellow-to-orange gradient.
        for (int i = 0; i < 47; i++) {
            graphics.setColor(255, 255 * (56 - i) / 56, 0);
            graphics.fillRect(x + 41 + i * 2, y + 13, 2, 15);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xd89038);
        graphics.drawRect(x + 39, y + 11, 98, 18);
        graphics.setColor(0xf8e060);
        graphics.drawRect(x + 40, y + 12, 96, 16);
        graphics.setColor(0x702000);
        graphics.drawRect(x + 41, y + 13, 94, 14);
        graphics.setClip(x, y, statusBarImages[0].getWidth() / 2, statusBarImages[0].getHeight());
        graphics.drawImage(statusBarImages[0], x, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(rightX, y, statusBarImages[0].getWidth() / 2, statusBarImages[0].getHeight());
        graphics.drawImage(statusBarImages[0], rightX - statusBarImages[0].getWidth() / 2, y, Graphics.TOP | Graphics.LEFT);
        int halfW = statusBarImages[1].getWidth() / 2;
        int barH = statusBarImages[1].getHeight();
        // The orb fills from the bottom. With barH 40 and hp 25 of 100, the clip is 10 pixels high
        // and starts 30 below the top. maxHp must not be zero.
        graphics.setClip(x + 4, y + 11 + (barH - player.hp * barH / player.maxHp), halfW, player.hp * barH / player.maxHp);
        graphics.drawImage(statusBarImages[1], x + 4, y + 11, Graphics.TOP | Graphics.LEFT);
        // The second orb draws the same image shifted left by half its width, so only its right
        // half shows, filled by mana / maxMana.
        graphics.setClip(x + 156, y + 11 + (barH - player.mana * barH / player.maxMana), halfW, player.mana * barH / player.maxMana);
        graphics.drawImage(statusBarImages[1], x + 156 - halfW, y + 11, Graphics.TOP | Graphics.LEFT);
    }

    public void drawHud() {
        graphics.setClip(screenWidth - minimapImage.getWidth(), 4, minimapImage.getWidth(), minimapImage.getHeight());
        graphics.drawImage(minimapImage, screenWidth - minimapImage.getWidth(), 4, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(65280);
        // Scales the player position onto a 20-pixel minimap: worldX 320 on a 640-pixel-wide map
        // gives dotX 10.
        int dotX = 20 * player.worldX / (mapCols * tileWidth);
        int dotY = 20 * player.worldY / (mapRows * tileHeight);
        // The dot is drawn for two frames and hidden for two, so it blinks.
        if (frameCounter / 2 % 2 == 0) {
            graphics.fillRect(screenWidth - minimapImage.getWidth() + 7 + dotX, 10 + dotY, 1, 1);
        }
    }

    /**
     * Shows the artErrors message picked by errorIndex in the screen centre while spellWarnShown is set,
     * and clears it after more than 20 frames.
     */
    public void drawSpellWarning() {
        if (spellWarnShown) {
            spellWarnTicks++;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xff0000);
            graphics.drawString(artErrors[errorIndex], (screenWidth - font.stringWidth(artErrors[errorIndex])) / 2, (screenHeight - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
            if (spellWarnTicks > 20) {
                spellWarnShown = false;
            }
        }
    }

    /**
     * Shows a centred "体力值不够！" warning while chargeWarnShown is set; chargeWarnTicks is never reset here,
     * and the flag clears after more than 10 frames.
     */
    public void drawChargeWarning() {
        if (chargeWarnShown) {
            chargeWarnTicks++;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xff0000);
            graphics.drawString("体力值不够！", (screenWidth - font.stringWidth("体力值不够！")) / 2, (screenHeight - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
            if (chargeWarnTicks > 10) {
                chargeWarnShown = false;
            }
        }
    }

    /**
     * Shows the two dragonMessages lines, one row apart, while dragonWarnShown is set, and clears the
     * flag after more than 20 frames.
     */
    public void drawDragonWarning() {
        if (dragonWarnShown) {
            dragonWarnTicks++;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xff0000);
            graphics.drawString(dragonMessages[0], (screenWidth - font.stringWidth(dragonMessages[0])) / 2, (screenHeight - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(dragonMessages[1], (screenWidth - font.stringWidth(dragonMessages[1])) / 2, (screenHeight - fontHeight) / 2 + fontHeight, Graphics.TOP | Graphics.LEFT);
            if (dragonWarnTicks > 20) {
                dragonWarnShown = false;
            }
        }
    }

    /**
     * Shows a centred menu warning while menuWarnShown is set and clears it after more than 20
     * frames, counting in menuWarnTicks.
     */
    public void drawMenuWarning() {
        if (menuWarnShown) {
            menuWarnTicks++;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xff0000);
            graphics.drawString("不能使用菜单选项！", (screenWidth - font.stringWidth("不能使用菜单选项！")) / 2, (screenHeight - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
            if (menuWarnTicks > 20) {
                menuWarnShown = false;
            }
        }
    }

    /**
     * Draws a column of eight 16-pixel icon rows at the left edge, with a sliding label beside the
     * selected row that shows that skill's name and level.
     */
    public void drawSkillColumn() {
        int x = 0;
        int y = 40;
        int cellW = 16;
        int cellH = 16;
        int labelX = x + cellW;
        // Skill 0 sits on the bottom row 7 and skill 7 on the top row 0.
        int labelY = y + (7 - activeSkill) * cellH + 1;
        // 0: label slides in, 1: label holds, 2: label slides back out
        switch (labelState) {
            case 0:
                labelOffset += 8;
                // The label stops with its left edge at the column's right edge, then holds.
                if (labelOffset > labelX) {
                    labelOffset = labelX;
                    labelState = 1;
                }
                break;
            case 1:
                // Holds for 21 frames; labelHoldTicks is not reset here, so a new slide-in needs it
                // zeroed.
                if (++labelHoldTicks > 20) {
                    labelState = 2;
                }
                break;
            case 2:
                labelOffset -= 8;
                // Clamps at labelWidth + 5 pixels left of the column edge, so the column drawn
                // afterwards covers the whole label.
                if (labelOffset < labelX - labelWidth - 5) {
                    labelOffset = labelX - labelWidth - 5;
                }
                break;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffff00);
        graphics.fillRoundRect(labelOffset, labelY, labelWidth, fontHeight, 2, 4);
        graphics.setColor(0);
        graphics.drawString(new StringBuffer().append(skillTable[activeSkill][0]).append(skillLevels[activeSkill]).append("级").toString(), labelOffset + 5, labelY, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0xc39e6a);
        // The column is painted after the label so it hides the part of the label still sliding
        // behind it.
        graphics.fillRect(x, y, cellW + 3, cellH * 8 + 3);
        graphics.setColor(0x52482f);
        graphics.fillRect(x + 1, y + 1, cellW + 1, cellH * 8 + 1);
        graphics.drawImage(iconImages[0], x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        for (int row = 7; row >= 0; row--) {
            // With learnedSkillCount 3, rows 0 to 4 get the overlay and the bottom rows 5 to 7 stay bare.
            if (row < 8 - learnedSkillCount) {
                graphics.drawImage(iconImages[1], x + 1, y + row * cellH + 1, Graphics.TOP | Graphics.LEFT);
            }
        }
        drawGlowBorder(x + 1, labelY, cellW, cellH);
    }

    public void drawHeroes() {
        // Drawn only for player.index 0 to 3: image 0 for 0 and 1, image 1 for 2 and 3.
        if (player.index <= 3) {
            graphics.drawImage(babyImages[player.index <= 1 ? 0 : 1], 0, 8, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(babyImages[2], babyImages[0].getWidth(), 8 + babyImages[0].getHeight() - 10, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(babyImages[2], babyImages[0].getWidth() - 4, 8 + babyImages[0].getHeight() - 4, Graphics.TOP | Graphics.LEFT);
            // Two bars under the portrait are clipped by width: babyImages[3] by dragonMeter /
            // dragonMeterMax (dragonMeterMax must not be zero) and babyImages[4] by dragonTimeLeft / 400.
            graphics.setClip(babyImages[0].getWidth(), 8 + babyImages[0].getHeight() - 10, babyImages[2].getWidth() * player.dragonMeter / player.dragonMeterMax, babyImages[2].getHeight());
            graphics.drawImage(babyImages[3], babyImages[0].getWidth(), 8 + babyImages[0].getHeight() - 10, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(babyImages[0].getWidth() - 4, 8 + babyImages[0].getHeight() - 4, babyImages[4].getWidth() * dragonTimeLeft / 400, babyImages[4].getHeight());
            graphics.drawImage(babyImages[4], babyImages[0].getWidth() - 4, 8 + babyImages[0].getHeight() - 4, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawMenuPanel(int x, int y) {
        drawPanelFrame(listImages, x, y, menuWidth, menuHeight);
        graphics.setClip(x, y, menuWidth, menuHeight);
        for (int i = 0; i < pauseMenuItems.length; i++) {
            graphics.setColor(0xffff00);
            String text = pauseMenuItems[i];
            // Item 1 gets the on/off text from soundSetting appended, except in gameMode 3.
            if (gameMode != 3 && i == 1) {
                text = new StringBuffer().append(pauseMenuItems[i]).append(onOffLabels[soundSetting]).toString();
            }
            // The selected row is drawn with an outline in place of plain text.
            if (i == menuIndex) {
                drawOutlinedString(text, x + 9, y + 10 + i * fontHeight, 0xff0000, 0xffff00);
            } else {
                graphics.drawString(text, x + 9, y + 10 + i * fontHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Returns the first slot whose id matches and whose name is set, or -1.
     */
    public int indexOfCommand(int commandId) {
        for (int i = 0; i < commandIds.length; i++) {
            if (commandId == commandIds[i] && commandNames[i] != null) {
                return i;
            }
        }
        return -1;
    }

    public void movePlayer(int key) {
        // A player in state 1 ignores taps.
        if (player.state == 1) {
            return;
        }
        player.setPose(key);
        actorIndex = -1;
        // Tile index of the hitbox centre, row times mapCols plus column. With 16-pixel tiles,
        // mapCols 20 and a centre at x 70, y 40, that is row 2, column 4, index 44.
        int tileIndex = (player.worldY + player.hitY + player.hitH / 2) / tileHeight * mapCols + (player.worldX + player.hitX + player.hitW / 2) / tileWidth;
        int commandIndex = indexOfCommand(tileIndex);
        // A command tile fires only when the tile differs from the last one and scriptState is 5. It
        // then becomes the last tile, runs "/name" through loadScript and skips movement.
        if (commandIndex != -1 && lastTileIndex != tileIndex && scriptState == 5) {
            lastTileIndex = tileIndex;
            scriptPath = new StringBuffer().append("/").append(commandNames[commandIndex]).toString();
            loadScript(currentScene, scriptPath);
            return;
        }
        lastTileIndex = tileIndex;
        byte savedPose = player.pose;
        // Tries each key in player.keys in turn, moving for every one tryMove accepts, then
        // restores the pose the move set.
        for (int i = 0; i < player.keys.length; i++) {
            player.setPoseAlt(player.keys[i]);
            if (tryMove(player)) {
                moveFocus(player.keys[i]);
            }
        }
        player.setPose(savedPose);
    }

    // Probes the tiles under the moved hitbox, then looks for overlaps with nearby actors
    public boolean tryMove(Sprite sprite) {
        collisionIndex = -1;
        blocked = false;
        inBattle = false;
        int index = 0;
        // hitLeft and hitTop are the hitbox's left and top edges in world pixels; left and top
        // are the cell's.
        int hitLeft = sprite.worldX + sprite.hitX;
        int hitTop = sprite.worldY + sprite.hitY;
        int left = sprite.worldX;
        int top = sprite.worldY;
        // Pose 1 tests up and 2 down by step; 3 and 4 test left and right by twice step, matching
        // the doubled horizontal moves in advanceStep and scrollMap.
        switch (sprite.pose) {
            case 1:
                hitTop -= sprite.step;
                top -= sprite.step;
                break;
            case 2:
                hitTop += sprite.step;
                top += sprite.step;
                break;
            case 3:
                hitLeft -= 2 * sprite.step;
                left -= 2 * sprite.step;
                break;
            case 4:
                hitLeft += 2 * sprite.step;
                left += 2 * sprite.step;
                break;
        }
        // The whole cell must stay inside the map; only team 0 has actorIndex cleared on this
        // failure.
        if (left < 0 || top < 0 || left + sprite.cellW >= mapCols * tileWidth || top + sprite.cellH >= mapRows * tileHeight) {
            if (sprite.team == 0) {
                actorIndex = -1;
            }
            return false;
        }
        collisionIndex = index;
        // Nine probes cover the hitbox corners, edge midpoints and centre, so no tile the hitbox
        // would cover can slip between them.
        if (!isWalkable((hitLeft + sprite.hitW / 2) / tileWidth, hitTop / tileHeight)) {
            blocked = true;
            return false;
        }
        collisionIndex = index;
        if (!isWalkable((hitLeft + sprite.hitW / 2) / tileWidth, (hitTop + sprite.hitH) / tileHeight)) {
            blocked = true;
            return false;
        }
        collisionIndex = index;
        if (!isWalkable(hitLeft / tileWidth, (hitTop + sprite.hitH / 2) / tileHeight)) {
            blocked = true;
            return false;
        }
        collisionIndex = index;
        if (!isWalkable((hitLeft + sprite.hitW) / tileWidth, (hitTop + sprite.hitH / 2) / tileHeight)) {
            blocked = true;
            return false;
        }
        collisionIndex = index;
        if (!isWalkable(hitLeft / tileWidth, hitTop / tileHeight)) {
            blocked = true;
            return false;
        }
        collisionIndex = index;
        if (!isWalkable((hitLeft + sprite.hitW) / tileWidth, hitTop / tileHeight)) {
            blocked = true;
            return false;
        }
        collisionIndex = index;
        if (!isWalkable((hitLeft + sprite.hitW) / tileWidth, (hitTop + sprite.hitH) / tileHeight)) {
            blocked = true;
            return false;
        }
        collisionIndex = index;
        if (!isWalkable(hitLeft / tileWidth, (hitTop + sprite.hitH) / tileHeight)) {
            blocked = true;
            return false;
        }
        collisionIndex = index;
        if (!isWalkable((hitLeft + sprite.hitW / 2) / tileWidth, (hitTop + sprite.hitH / 2) / tileHeight)) {
            blocked = true;
            return false;
        }
        // Only living actors of another team that are on screen and within two tiles on each axis
        // are tested against five hitbox points, each actor on its own.
        for (int i = 0; i < actorCount; i++) {
            int hitFlag = 1;
            if (!actors[i].dead && isOnScreen(actors[i])) {
                int dx = Math.abs(actors[i].worldX - sprite.worldX) / tileWidth;
                int dy = Math.abs(actors[i].worldY - sprite.worldY) / tileHeight;
                if (actors[i].team != sprite.team && dx < 2 && dy < 2) {
                    if (actors[i].inAttackBox(hitLeft, hitTop)) {
                        hitFlag = 0;
                    } else if (actors[i].inAttackBox(hitLeft + sprite.hitW, hitTop)) {
                        hitFlag = 0;
                    } else if (actors[i].inAttackBox(hitLeft, hitTop + sprite.hitH)) {
                        hitFlag = 0;
                    } else if (actors[i].inAttackBox(hitLeft + sprite.hitW, hitTop + sprite.hitH)) {
                        hitFlag = 0;
                    } else if (actors[i].inAttackBox(hitLeft + sprite.hitW / 2, hitTop + sprite.hitH / 2)) {
                        hitFlag = 0;
                    }
                    if (hitFlag == 0) {
                        // The hero touching a living actor runs that actor's bankName script.
                        // Otherwise, touching the actor in slot 0 while alive sets inBattle.
                        if (sprite.heroFlag == 1 && actors[i].hp > 0) {
                            actorIndex = actors[i].team;
                            loadScript(currentScene, actors[i].bankName);
                        } else if (sprite.heroFlag != 1 && i == 0 && sprite.hp > 0) {
                            inBattle = true;
                            actorIndex = sprite.team;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Maps directions 1 to 4 onto the same pose; any other value leaves the pose alone.
     */
    public void applyDirection(Sprite sprite, byte direction) {
        switch (direction) {
            case 1:
                sprite.setPose(1);
                break;
            case 2:
                sprite.setPose(2);
                break;
            case 3:
                sprite.setPose(3);
                break;
            case 4:
                sprite.setPose(4);
                break;
        }
    }

    /**
     * Shifts an active sprite by the same per-pose amounts tryMove probes, twice step on the
     * horizontal; a null or inactive sprite is left unchanged.
     */
    public void advanceStep(Sprite sprite) {
        if (sprite == null) {
            return;
        }
        if (sprite.active) {
            switch (sprite.pose) {
                case 1:
                    sprite.worldY -= sprite.step;
                    break;
                case 2:
                    sprite.worldY += sprite.step;
                    break;
                case 3:
                    sprite.worldX -= 2 * sprite.step;
                    break;
                case 4:
                    sprite.worldX += 2 * sprite.step;
                    break;
            }
        }
    }

    public boolean isWalkable(int tileX, int tileY) {
        // Tiles outside the map are never walkable, which also keeps the table indices in range.
        if (tileX >= 0 && tileX < mapCols && tileY >= 0 && tileY < mapRows && groundTiles[tileX][tileY] > 0 && upperTiles[tileX][tileY] >= 0) {
            return true;
        }
        return false;
    }

    public boolean isOnScreen(Sprite sprite) {
        // Tests the sprite's cell against the visible area in world pixels, which starts at
        // -offsetX and -offsetY.
        if (sprite.worldX + sprite.cellW > -offsetX && sprite.worldY + sprite.cellH > -offsetY && sprite.worldX < -offsetX + screenWidth && sprite.worldY < -offsetY + screenHeight) {
            return true;
        }
        return false;
    }

    public boolean isDirectionAllowed(int direction) {
        // Uses the player's on-screen position. Scrolling toward a side is allowed only once the
        // player's centre has reached the screen centre from that side; with halfW 88 and centre x
        // 60, direction 3 is refused.
        int centerX = player.offsetX + player.cellW / 2;
        int centerY = player.offsetY + player.cellH / 2;
        int halfW = screenWidth / 2;
        int halfH = screenHeight / 2;
        if (direction == 3) {
            if (centerX < halfW) {
                return false;
            }
            return true;
        }
        if (direction == 4) {
            if (centerX > halfW) {
                return false;
            }
            return true;
        }
        if (direction == 1) {
            if (centerY < halfH) {
                return false;
            }
            return true;
        }
        if (direction == 2) {
            if (centerY > halfH) {
                return false;
            }
            return true;
        }
        return true;
    }

    public Sprite findSpriteById(int id) {
        if (id < 0) {
            return null;
        }
        for (int i = 0; i < actorCount; i++) {
            // Matches on team, so a negative id returns null at once and the first actor with that
            // team wins.
            if (actors[i].team == id) {
                return actors[i];
            }
        }
        return null;
    }

    public Sprite findSpriteByName(String name) {
        if (name == null) {
            return null;
        }
        for (int i = 0; i < actorCount; i++) {
            // compareTo returning 0 means equal text; every scanned actor needs a non-null name.
            if (actors[i].name.compareTo(name) == 0) {
                return actors[i];
            }
        }
        return null;
    }

    public boolean scrollMap(int direction, int amount) {
        switch (direction) {
            case 1:
                // The same as offsetY > screenHeight - mapRows * tileHeight. The result is clamped
                // there, and false means the map is already at that edge.
                if (offsetY - amount > screenHeight - mapRows * tileHeight - amount) {
                    offsetY -= amount;
                    if (offsetY < screenHeight - mapRows * tileHeight) {
                        offsetY = screenHeight - mapRows * tileHeight;
                    }
                    return true;
                }
                return false;
            case 2:
                if (offsetY < 0) {
                    offsetY += amount;
                    if (offsetY > 0) {
                        offsetY = 0;
                    }
                    return true;
                }
                return false;
            case 3:
                if (offsetX > screenWidth - mapCols * tileWidth) {
                    // Horizontal scroll moves twice amount. With screenWidth 176 and a 320-pixel
                    // map the limit is -144, so offsetX -140 with amount 4 goes to -148 and clamps
                    // to -144.
                    offsetX -= 2 * amount;
                    if (offsetX < screenWidth - mapCols * tileWidth) {
                        offsetX = screenWidth - mapCols * tileWidth;
                    }
                    return true;
                }
                return false;
            case 4:
                if (offsetX < 0) {
                    offsetX += 2 * amount;
                    if (offsetX > 0) {
                        offsetX = 0;
                    }
                    return true;
                }
                return false;
        }
        // Directions other than 1 to 4 report success without scrolling.
        return true;
    }

    // Scrolls the map while the player stays centred, otherwise moves the player on screen
    private void moveFocus(int key) {
        if (isDirectionAllowed(key)) {
            if (scrollMap(key, player.step)) {
                // The map scrolled, so only the player's world position advances and it stays at
                // the same screen spot.
                player.moveStep(key);
            } else {
                // At a map edge or off centre the player moves on screen, bounded by the screen
                // rectangle.
                player.steer(key, 0, 0, screenWidth, screenHeight);
            }
        } else {
            player.steer(key, 0, 0, screenWidth, screenHeight);
        }
    }

    /*
     * Holds the game's shared state as statics and fields: the sprite and effect pools, map tables,
     * camera offsets and loaded images, plus helpers that paint panels through the shared graphics
     * context. A load runs as startLoad, which enters the loading screen (state 9) and fetches its
     * images, then finishLoad, which may spawn sprites from upperTiles, drops the loading images, may
     * re-centre the camera through relayout and switches to state 6. releaseResources empties the
     * pools and image references between scenes. The panel painters draw through graphics directly, so
     * it must be assigned before they run.
     */

	/**
	 * Reset camera/player, then move the focus to the map tile coordinates (columns, rows).
	 */
	public void relayout(int columns, int rows) {
		offsetY = 0;
		offsetX = 0;
		player.reset();
		int movedX = 0;
		// Calls moveFocus until the accumulated distance reaches the target pixel, so the call
		// count is the ceiling of columns*tileWidth over 2*step; columns 2, tileWidth 16, step 4
		// gives 4 calls. Both loops require player.step > 0 to end.
		while (movedX < columns * tileWidth) {
			moveFocus(3);
			movedX += player.step * 2;
		}
		int movedY = 0;
		// Vertical steps advance by step, not 2*step: rows 3, tileHeight 16, step 4 gives 12
		// calls.
		while (movedY < rows * tileHeight) {
			moveFocus(1);
			movedY += player.step;
		}
	}

	public void releaseResources(boolean dropPlayer) {
		if (dropPlayer) {
			player = null;
		}

		// Only live slots are cleared; the counts are zeroed afterwards so later spawns start
		// again at index 0.
		for (int i = 0; i < actorCount; i++)
			actors[i] = null;

		for (int i = 0; i < effectCount; i++)
			effects[i] = null;

		actorCount = 0;
		effectCount = 0;

		// loadBarImage is left as is here; finishLoad is what drops it.
		spellImages = null;
		attackImage = null;
		hitFlashImage = null;
		deadImage = null;
		numberImage = null;
		backgroundTiles = null;
		tileImagePath = null;
		listImages = null;
		backImage = null;
		statusBarImages = null;
		mapBuffer = null;
		roleFaceImage = null;
		roleStateImage = null;
		gameMenuImages = null;
		cursorImage = null;

		clearImageCache();

		upperTiles = groundTiles = null;

		dataLoader = null;

		System.gc();
	}

	/**
	 * Spawn an actor at tile coordinates.
	 */
	public Sprite spawnSprite(int type, int pose, int col, int row, String bankName, String label) {
		lastSpriteId++;
		Sprite obj = new Sprite(type, lastSpriteId);
		obj.setPose(pose);
		// Centres the sprite on the tile corner: col 3, tileWidth 16, cellW 24 gives worldX 48 -
		// 12 = 36.
		obj.worldX = col * tileWidth - obj.cellW / 2;
		obj.worldY = row * tileHeight - obj.cellH / 2;
		obj.bankName = bankName;
		obj.label = label;
		actors[actorCount] = obj;
		actorCount++;
		return obj;
	}

	/**
	 * Spawn an actor at raw pixel coordinates.
	 */
	public Sprite spawnSprite(int type, int pose, int x, int y, String flip) {
		lastSpriteId++;
		Sprite obj = new Sprite(type, lastSpriteId);
		obj.setPose(pose);
		obj.worldX = x;
		obj.worldY = y;

		// flip must not be null; only the exact string "false" clears canFlip, any other value
		// keeps what the constructor set.
		if (flip.compareTo("false") == 0) {
			obj.canFlip = false;
		}
		obj.bankName = "";
		obj.label = "";
		actors[actorCount] = obj;
		actorCount++;
		return obj;
	}

	// ================= Resource Loading =================

	/**
	 * Enter the Loading screen and initialize load parameters.
	 */
	public void startLoad(String message) {
		loading = true;
		isLocked = false;
		spawnMapEnemies = false;
		frameCounter = 0;
		loadProgress = 0;
		// Images load only when absent, so repeated startLoad calls reuse them; finishLoad nulls
		// both, so the next load after a finish fetches them again.
		if (loadBarImage == null) {
			loadBarImage = loadImage("/load.png");
		}
		if (numberImage == null) {
			numberImage = loadImage("/number.png");
		}
		floatingText = message;
		finished = false;
		screenState = 9;
	}

	/**
	 * Transition out of the Loading screen and into gameplay.
	 */
	public void finishLoad() {
		// Spawn sprites for map cells whose value exceeds tileCount
		if (spawnMapEnemies) {
			for (int i = 0; i < mapCols; i++) {
				for (int j = 0; j < mapRows; j++) {
					// upperTiles is indexed [column][row]; a cell above tileCount spawns type
					// value - (tileCount + 1), so tileCount 10 and a cell of 13 give type 2.
					// The unsigned shift makes the pose non-negative, putting it in 1..536870912.
					// Bank name and label are left null.
					if (upperTiles[i][j] > tileCount) {
						spawnSprite(upperTiles[i][j] - (tileCount + 1), (random.nextInt() >>> 1) / 4 + 1, i, j, null, null);
					}
				}
			}
		}
		finished = true;
		loadBarImage = null;
		numberImage = null;
		dataLoader = null;
		System.gc();
		// Re-centres on the stored column and row once, then clears the flag so later loads skip
		// it unless it is set again.
		if (restoringSave) {
			relayout(savedTileCol, savedTileRow);
			restoringSave = false;
		}
		loading = false;
		screenState = 6;
		System.out.println("loadFinish");
	}

	/**
	 * Draws a bordered panel frame from corner and edge images.
	 */
	public final void drawPanelFrame(Image[] imgs, int x, int y, int w, int h) {
		// The fill runs under a clip inset by 2 pixels, so only the interior is painted; the clip
		// is then widened 1 pixel past the panel for the border.
		graphics.setClip(x + 2, y + 2, w - 4, h - 4);
		graphics.setColor(4002306);
		graphics.fillRect(x, y, w, h);
		graphics.setClip(x - 1, y - 1, w + 2, h + 2);
		// All eight pieces are placed by the size of imgs[0]: 0 top-left, 1 top edge, 2 top-right,
		// 3 left edge, 4 right edge, 5 bottom-left, 6 bottom edge, 7 bottom-right.
		int width = imgs[0].getWidth();
		int height = imgs[0].getHeight();
		// In screenState 8 or when messageShown, a two-line drawn border replaces the tiled edges;
		// the corners are still drawn on top.
		if (screenState == 8 || messageShown) {
			graphics.setColor(14399061);
			graphics.drawLine(x, y, x + w - 1, y);
			graphics.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
			graphics.drawLine(x, y, x, y + h - 1);
			graphics.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
			graphics.setColor(7162112);
			graphics.drawLine(x, y + 1, x + w - 1, y + 1);
			graphics.drawLine(x, y + h - 2, x + w - 1, y + h - 2);
			graphics.drawLine(x + 1, y, x + 1, y + h - 1);
			graphics.drawLine(x + w - 2, y, x + w - 2, y + h - 1);
		} else {
			int totalW = w - width * 2;
			// One extra tile covers the remainder: w 100 and width 8 give totalW 84 and 11 tiles
			// ending at x + 96, past the right corner at x + 92, which is drawn last and hides the
			// overlap.
			int countX = totalW / width + 1;
			for (int col = 0; col < countX; col++) {
				graphics.drawImage(imgs[1], x + width + width * col, y, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(imgs[6], x + width + width * col, y + h - height, Graphics.TOP | Graphics.LEFT);
			}
			int totalH = h - height * 2;
			int countY = totalH / height + 1;
			for (int row = 0; row < countY; row++) {
				graphics.drawImage(imgs[3], x, y + height + height * row, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(imgs[4], x + w - width, y + height + height * row, Graphics.TOP | Graphics.LEFT);
			}
		}
		graphics.drawImage(imgs[0], x, y, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(imgs[2], x + w - width, y, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(imgs[5], x, y + h - height, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(imgs[7], x + w - width, y + h - height, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws tiled panel background (fills area with textures).
	 */
	public void drawTiledPanel(Image[] imgs, int x, int y, int w, int h) {
		graphics.setColor(3211267);
		graphics.fillRect(x, y, w, h);
		int countX = w / imgs[1].getWidth();
		// imgs[1] is read as four stacked strips of height tileH; the top edge shows strip 0, and
		// the bottom edge shifts the image up three strips so strip 3 lands in the clip.
		int tileH = imgs[1].getHeight() / 4;
		for (int col = 0; col < countX; col++) {
			graphics.setClip(x + col * imgs[1].getWidth(), y, imgs[1].getWidth(), tileH);
			graphics.drawImage(imgs[1], x + col * imgs[1].getWidth(), y, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(x + col * imgs[1].getWidth(), y + h - tileH, imgs[1].getWidth(), tileH);
			graphics.drawImage(imgs[1], x + col * imgs[1].getWidth(), y + h - tileH - tileH * 3, Graphics.TOP | Graphics.LEFT);
		}
		int halfW = imgs[1].getWidth() / 2;
		int halfH = imgs[1].getHeight() / 2;
		// Side pieces show the left and right halves of imgs[1], drawn halfH/2 higher so its
		// vertical middle shows; the right one is drawn at x + w - 2*halfW so its right half falls
		// inside the clip.
		for (int row = 0; row < h / halfH; row++) {
			graphics.setClip(x, y + row * halfH, halfW, halfH);
			graphics.drawImage(imgs[1], x, y + row * halfH - halfH / 2, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(x + w - halfW, y + row * halfH, halfW, halfH);
			graphics.drawImage(imgs[1], x + w - halfW - halfW, y + row * halfH - halfH / 2, Graphics.TOP | Graphics.LEFT);
		}
		// Each corner shows the matching quarter of imgs[0] by shifting the image so that quarter
		// lies under the clip.
		int cornerW = imgs[0].getWidth() / 2;
		int cornerH = imgs[0].getHeight() / 2;
		graphics.setClip(x, y, cornerW, cornerH);
		graphics.drawImage(imgs[0], x, y, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(x + w - cornerW, y, cornerW, cornerH);
		graphics.drawImage(imgs[0], x + w - cornerW - cornerW, y, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(x, y + h - cornerH, cornerW, cornerH);
		graphics.drawImage(imgs[0], x, y + h - cornerH - cornerH, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(x + w - cornerW, y + h - cornerH, cornerW, cornerH);
		graphics.drawImage(imgs[0], x + w - cornerW - cornerW, y + h - cornerH - cornerH, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(x, y, imgs[2].getWidth() / 2, imgs[2].getHeight());
		graphics.drawImage(imgs[2], x, y, Graphics.TOP | Graphics.LEFT);
		// The right half of imgs[2] is placed against the panel's right edge, x + w.
		graphics.setClip(x + w - imgs[2].getWidth() / 2, y, imgs[2].getWidth() / 2, imgs[2].getHeight());
		graphics.drawImage(imgs[2], x + w - imgs[2].getWidth(), y, Graphics.TOP | Graphics.LEFT);
		drawScreen(x, y, w, h);
	}

    /*
     * Renders the stats, equipment, item grid, shop, skill tree and message screens of a MIDP game
     * onto the shared static graphics context, picking the layout from screenState. Everything drawn
     * is read from static and instance fields that must be set before drawScreen runs: graphics must
     * be the current paint target, and the images, cursor indices and item arrays must already be
     * filled. Item icons come from tile sheets of 24-pixel cells viewed through a 24x24 clip.
     * Highlights are either borderImage, nudged by frameCounter, or the animated outline from
     * drawGlowBorder, which advances its own phase each call. readBigEndianInt is a standalone helper
     * for turning stored bytes into an int.
     */

    // Draws the menu screen selected by screenState.
    public void drawScreen(int offsetX, int offsetY, int width, int height) {
        int line = 0;
        switch(screenState) {
            case 16: {
                // Centres the background overlay on the screen, shifted by the caller's offset.
                int panelX = offsetX + (screenWidth - roleFaceImage.getWidth()) / 2;
                int panelY = offsetY + (screenHeight - roleFaceImage.getHeight()) / 2;
                // Assumes the number strip holds 11 glyphs of equal width.
                int digitWidth = numberImage.getWidth() / 11;
                // The stats image is split into five rows, and each text row below sits rowHeight
                // + 3 pixels beneath the one before.
                int rowHeight = roleStateImage.getHeight() / 5;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(roleFaceImage, panelX, panelY, Graphics.TOP | Graphics.LEFT);
                int statsX = offsetX + (screenWidth - roleStateImage.getWidth()) / 2 - 10;
                int statsY = offsetY + (screenHeight - roleStateImage.getHeight()) / 2 + 10;
                graphics.drawImage(roleStateImage, statsX, statsY, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(16776960);
                // Two player.index values map to each name, so indices 0-5 cover the three
                // entries.
                graphics.drawString(characterNames[player.index / 2], statsX + 35, statsY, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("" + player.heroLevel + " 级", statsX + roleStateImage.getWidth(), statsY, Graphics.TOP | Graphics.LEFT);
                drawNumberString("" + player.hp + "/" + player.maxHp, numberImage, statsX + 35, statsY + rowHeight + 3, digitWidth);
                drawNumberString("" + player.mana + "/" + player.maxMana, numberImage, statsX + 35, statsY + (rowHeight + 3) * 2, digitWidth);
                drawNumberString("" + player.charge + "/" + player.maxCharge, numberImage, statsX + 35, statsY + (rowHeight + 3) * 3, digitWidth);
                drawNumberString("" + player.attackPower, numberImage, statsX + 35, statsY + (rowHeight + 3) * 4, digitWidth);
                drawNumberString("" + player.defence, numberImage, statsX + roleStateImage.getWidth(), statsY + (rowHeight + 3) * 4, digitWidth);
                break;
            }
            case 17:
            case 18:
            case 30: {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // The track is 70 pixels plus the thumb width, and the thumb sits at itemCursor * 2,
                // so itemCursor values from 0 to 35 keep it inside the track.
                int barWidth = 70 + barParts[2].getWidth();
                int barHeight = barParts[2].getHeight();
                int barX = (screenWidth - barWidth) / 2;
                // Places the bar 5 pixels under the candidate row; equipCellY[length - 3] is
                // equipCellY[4], which is 145.
                int barY = offsetY + equipCellY[this.equipCellY.length - 3] + boxImage2.getHeight() + 5;
                graphics.setColor(786432);
                graphics.fillRect(barX, barY, barWidth, barHeight);
                graphics.setColor(0);
                // The inner black fill is inset by one pixel top and bottom, so the darker outer
                // fill shows as thin edges.
                graphics.fillRect(barX, barY + 1, barWidth, barHeight - 2);
                graphics.drawImage(barParts[0], barX - barParts[0].getWidth(), barY - 2, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(barParts[1], barX + barWidth, barY - 2, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(barParts[2], barX + itemCursor * 2, barY, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(boxImage, offsetX + (screenWidth - boxImage.getWidth()) / 2, offsetY + 20, Graphics.TOP | Graphics.LEFT);
                int iconsPerRow = equipIcons.getWidth() / 24;
                int slotColumn = 0;
                int slotRow = 0;
                int slotIndex = 0;

                int slot;
                int cellX;
                int rowKind;
                int iconState;
                int iconId;
                // First pass draws every cell box and its icon; the cursor is drawn in a second
                // pass so no later cell covers it.
                for(slot = 0; slot < this.equipCellX.length; ++slot) {
                    cellX = offsetX + this.equipCellX[slot];
                    int cellY = offsetY + this.equipCellY[slot];
                    rowKind = 0;
                    if (slot >= 4) {
                        rowKind = 1;
                    }

                    graphics.setClip(cellX, cellY, boxImage2.getWidth(), boxImage2.getHeight());
                    graphics.drawImage(boxImage2, cellX, cellY, Graphics.TOP | Graphics.LEFT);
                    iconState = 0;
                    // Slots 0-3 read equipped and slots 4-6 read candidates[slot - 4]; an id of 0
                    // or below leaves the box empty.
                    if (slot < 4 && equipped[slot] >= 1 || slot >= 4 && candidates[slot - 4] >= 1) {
                        iconId = 0;
                        if (slot < 4 && equipped[slot] >= 1) {
                            iconId = equipped[slot];
                        } else {
                            iconId = candidates[slot - 4];
                        }

                        int iconX = cellX + (boxImage2.getWidth() - 24) / 2;
                        int iconY = cellY + (boxImage2.getHeight() - 24) / 2;
                        graphics.setClip(iconX, iconY, 24, 24);
                        // Picks tile iconId - 1 from the sheet by shifting the whole image left
                        // and up under the 24x24 clip. For example, with 5 tiles per row, id 7
                        // gives column 1 and row 1, so the sheet is drawn at iconX - 24, iconY -
                        // 24.
                        graphics.drawImage(equipIcons, iconX - 24 * ((iconId - 1) % iconsPerRow), iconY - 24 * ((iconId - 1) / iconsPerRow), Graphics.TOP | Graphics.LEFT);
                    }
                }

                for(slot = 0; slot < this.equipCellX.length; ++slot) {
                    cellX = offsetX + this.equipCellX[slot];
                    int cellY = offsetY + this.equipCellY[slot];
                    rowKind = 0;
                    if (slot >= 4) {
                        rowKind = 1;
                    }

                    // The cursor appears only on screen 17; screens 18 and 30 show the same grid
                    // without it.
                    if (screenState == 17) {
                        // The border is drawn from the cell's centre, not its corner, and moves by
                        // frameCounter / 2 % 2 pixels.
                        graphics.setClip(cellX + boxImage2.getWidth() / 2 + frameCounter / 2 % 2, cellY + boxImage2.getHeight() / 2 + frameCounter / 2 % 2, boxImage2.getWidth(), boxImage2.getHeight());
                        if (equipColumn < 4) {
                            if (slot == equipColumn) {
                                graphics.drawImage(borderImage, cellX + boxImage2.getWidth() / 2 + frameCounter / 2 % 2, cellY + boxImage2.getHeight() / 2 + frameCounter / 2 % 2, Graphics.TOP | Graphics.LEFT);
                            }
                        } else if (slot == 4 + (itemCursor - itemRowBase)) {
                            graphics.drawImage(borderImage, cellX + boxImage2.getWidth() / 2 + frameCounter / 2 % 2, cellY + boxImage2.getHeight() / 2 + frameCounter / 2 % 2, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }

                graphics.setClip(offsetX + this.slotLabelX, offsetY + this.slotLabelY, 50, 30);
                // Clamps the name index to the last entry, so any equipColumn of 4 or more shows
                // slotNames[4].
                drawOutlinedString(slotNames[equipColumn > slotNames.length - 1 ? slotNames.length - 1 : equipColumn], offsetX + this.slotLabelX, offsetY + this.slotLabelY, 16711680, 16777215);
                break;
            }
            case 20:
            case 21: {
                int iconsPerRow = armImage.getWidth() / 24;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                int columns = 3;
                // Centres a three-column grid horizontally; its top row starts 60 pixels below
                // offsetY.
                int gridX = (screenWidth - boxImage2.getWidth() * columns) / 2;
                int row = 0;
                int column = 0;
                // Vertical scroll track of 55 pixels plus the thumb height, placed 5 pixels right
                // of the grid and centred on it vertically.
                int barHeight = 55 + barParts[2].getHeight();
                int barWidth = barParts[2].getWidth();
                int barX = offsetX + gridX + boxImage2.getWidth() * 3 + 5;
                int barY = offsetY + 60 + (boxImage2.getHeight() * 3 - barHeight) / 2;
                graphics.setColor(786432);
                graphics.fillRect(barX, barY, barWidth, barHeight);
                graphics.setColor(0);
                graphics.fillRect(barX + 1, barY, barWidth - 2, barHeight);
                graphics.drawImage(barParts[0], barX - 2, barY - barParts[0].getHeight(), Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(barParts[1], barX - 2, barY + barHeight, Graphics.TOP | Graphics.LEFT);
                // The thumb moves 5 pixels per grid row of armCursor; for example, armCursor 7 is
                // row 2, so the thumb is 10 pixels down.
                graphics.drawImage(barParts[2], barX, barY + armCursor / 3 * 5, Graphics.TOP | Graphics.LEFT);

                int cell;
                int cellY;
                // Draws all nine boxes, and an icon from armImage wherever boxPage holds an id of
                // 1 or more.
                for(cell = 0; cell < 9; ++cell) {
                    int cellX = offsetX + gridX + boxImage2.getWidth() * (cell % columns);
                    cellY = offsetY + 60 + boxImage2.getHeight() * (cell / columns);
                    graphics.setClip(cellX, cellY, boxImage2.getWidth(), boxImage2.getHeight());
                    graphics.drawImage(boxImage2, cellX, cellY, Graphics.TOP | Graphics.LEFT);
                    if (boxPage[cell] >= 1) {
                        int iconX = cellX + (boxImage2.getWidth() - 24) / 2;
                        int iconY = cellY + (boxImage2.getHeight() - 24) / 2;
                        graphics.setClip(iconX, iconY, 24, 24);
                        graphics.drawImage(armImage, iconX - 24 * ((boxPage[cell] - 1) % iconsPerRow), iconY - 24 * ((boxPage[cell] - 1) / iconsPerRow), Graphics.TOP | Graphics.LEFT);
                    }
                }

                for(cell = 0; cell < 9; ++cell) {
                    int cellX = offsetX + gridX + boxImage2.getWidth() * (cell % columns);
                    cellY = offsetY + 60 + boxImage2.getHeight() * (cell / columns);
                    // The highlighted cell is the cursor's position relative to the scrolled view.
                    // For example, armCursor 7 with armScroll 1 gives cell 4. The highlight shows
                    // only on screen 20.
                    if (screenState == 20 && armCursor - armScroll * 3 == cell) {
                        graphics.setClip(cellX + boxImage2.getWidth() / 2 + frameCounter / 2 % 2, cellY + boxImage2.getHeight() / 2 + frameCounter / 2 % 2, boxImage2.getWidth(), boxImage2.getHeight());
                        graphics.drawImage(borderImage, cellX + boxImage2.getWidth() / 2 + frameCounter / 2 % 2, cellY + boxImage2.getHeight() / 2 + frameCounter / 2 % 2, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;
            }
            case 23: {
                int nodeWidth = 16;
                int nodeHeight = 16;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(16776960);
                // The remaining skill points are centred horizontally, 25 pixels below node 0.
                graphics.drawString("剩余技能点：" + this.skillPoints, offsetX + (screenWidth - font.stringWidth("剩余技能点：" + this.skillPoints)) / 2, offsetY + this.skillNodeYs[0] + 25, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(16777215);
                // Connector lines: a vertical line through node centres from node 0 to node 2,
                // another from node 3 to node 7, and a horizontal line at mid-height from node 2
                // to node 5.
                graphics.drawLine(offsetX + this.skillNodeXs[0] + nodeWidth / 2, offsetY + this.skillNodeYs[0], offsetX + this.skillNodeXs[2] + nodeWidth / 2, offsetY + this.skillNodeYs[2]);
                graphics.drawLine(offsetX + this.skillNodeXs[3] + nodeWidth / 2, offsetY + this.skillNodeYs[3], offsetX + this.skillNodeXs[7] + nodeWidth / 2, offsetY + this.skillNodeYs[7]);
                graphics.drawLine(offsetX + this.skillNodeXs[2], offsetY + this.skillNodeYs[2] + nodeHeight / 2, offsetX + this.skillNodeXs[5], offsetY + this.skillNodeYs[5] + nodeHeight / 2);

                // Each node gets an outline rectangle and then a filled background before any
                // icons are drawn on top.
                for(int node = 0; node < this.skillNodeXs.length; ++node) {
                    graphics.setColor(12820074);
                    graphics.drawRect(offsetX + this.skillNodeXs[node] - 2, offsetY + this.skillNodeYs[node] - 2, nodeWidth + 2, nodeHeight + 2);
                    graphics.setColor(5392431);
                    graphics.fillRect(offsetX + this.skillNodeXs[node] - 1, offsetY + this.skillNodeYs[node] - 1, nodeWidth + 1, nodeHeight + 1);
                }

                for(int node = 0; node < this.skillNodeXs.length; ++node) {
                    graphics.setClip(offsetX + this.skillNodeXs[node], offsetY + this.skillNodeYs[node], nodeWidth, nodeHeight);
                    // iconImages[0] is treated as a vertical strip of 16-pixel tiles, shifted up
                    // by (7 - node) tiles, so node 7 shows the top tile and node 0 shows the
                    // eighth.
                    graphics.drawImage(iconImages[0], offsetX + this.skillNodeXs[node], offsetY + this.skillNodeYs[node] - (this.skillNodeXs.length - 1 - node) * nodeHeight, Graphics.TOP | Graphics.LEFT);
                    if (node >= this.learnedSkillCount) {
                        graphics.drawImage(iconImages[1], offsetX + this.skillNodeXs[node], offsetY + this.skillNodeYs[node], Graphics.TOP | Graphics.LEFT);
                    }
                }

                // Glows around the selected node, using the same 2-pixel margin as the outline
                // rectangles.
                drawGlowBorder(offsetX + this.skillNodeXs[this.selectedSkill] - 2, offsetY + this.skillNodeYs[this.selectedSkill] - 2, nodeWidth + 2, nodeHeight + 2);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // Stores the label width (text plus 10 pixels of padding) so the yellow pill can
                // be centred over the node.
                this.labelWidth = font.stringWidth(skillTable[this.selectedSkill][0] + this.skillLevels[this.selectedSkill] + "级") + 10;
                int labelX = offsetX + this.skillNodeXs[this.selectedSkill] + (nodeWidth - this.labelWidth) / 2;
                // The label sits fontHeight + 8 pixels above the node, which leaves room for its 4
                // pixels of padding.
                int labelY = offsetY + this.skillNodeYs[this.selectedSkill] - fontHeight - 8;
                graphics.setColor(16776960);
                graphics.fillRoundRect(labelX, labelY, this.labelWidth, fontHeight + 4, 2, 4);
                graphics.setColor(0);
                graphics.drawString(skillTable[this.selectedSkill][0] + this.skillLevels[this.selectedSkill] + "级", labelX + 5, labelY + 2, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 24:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(14211288);

                for(line = 0; line < messageLines.length; ++line) {
                    // Lines are spaced fontHeight + 5 apart and the block is centred vertically.
                    // For example, 3 lines at fontHeight 12 make a block 51 pixels tall. Each line
                    // starts at a fixed x of (screenWidth - 100) / 2.
                    graphics.drawString(messageLines[line], offsetX + (screenWidth - 100) / 2, offsetY + (screenHeight - (fontHeight + 5) * messageLines.length) / 2 + line * (fontHeight + 5), Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 31: {
                int iconsPerRow = armImage.getWidth() / 24;
                int cursorX = 0;
                int cursorY = 0;
                int kind = 0;
                // Limits the header drawing to a 60-pixel-tall strip at the top for the title, the
                // gold icon and the amount.
                graphics.setClip(offsetX, offsetY, screenWidth, 300 - 240);
                // Category 25 uses shop title 0 and category 26 uses title 1; any other category
                // keeps title 0.
                if (itemCategory == 25) {
                    kind = 0;
                } else if (itemCategory == 26) {
                    kind = 1;
                }

                drawOutlinedString(shopNames[kind], offsetX + (screenWidth - font.stringWidth(shopNames[kind])) / 2, offsetY + 10, 16711680, 16776960);
                graphics.drawImage(goldIcon, offsetX + 15, offsetY + 40, Graphics.TOP | Graphics.LEFT);
                // Draws player.gold as the gold amount, with a fixed digit width of 7.
                drawNumberString("" + player.gold, numberImage, offsetX + 15 + goldIcon.getWidth() + 5, offsetY + 42, 7);
                int cellWidth = boxImage2.getWidth();
                int cellHeight = boxImage2.getHeight();

                int cell;
                int cellX;
                int cellY;
                // The left grid is 2 columns by 3 rows at offsetX + 10. Its ids come from boxPage
                // in category 25 or from candidates in category 26, and kind is reused as the id
                // of each cell.
                for(cell = 0; cell < 6; ++cell) {
                    cellX = offsetX + 10 + cell % 2 * cellWidth;
                    cellY = offsetY + 60 + cell / 2 * cellHeight;
                    graphics.setClip(cellX, cellY, cellWidth, cellHeight);
                    graphics.drawImage(boxImage2, cellX, cellY, Graphics.TOP | Graphics.LEFT);
                    if (itemCategory == 25) {
                        kind = boxPage[cell];
                    } else if (itemCategory == 26) {
                        kind = candidates[cell];
                    }

                    if (kind >= 1) {
                        int iconX = cellX + (cellWidth - 24) / 2;
                        int iconY = cellY + (cellHeight - 24) / 2;
                        graphics.setClip(iconX, iconY, 24, 24);
                        graphics.drawImage(armImage, iconX - 24 * ((kind - 1) % iconsPerRow), iconY - 24 * ((kind - 1) / iconsPerRow), Graphics.TOP | Graphics.LEFT);
                    }
                }

                for(cell = 0; cell < 6; ++cell) {
                    cursorX = offsetX + 10 + cell % 2 * cellWidth;
                    cursorY = offsetY + 60 + cell / 2 * cellHeight;
                    // The left-grid cursor shows when cursorColumn is 0 on screens 25/26. Its cell
                    // is shopLeftPos minus two cells per scrolled row in shopLeftTopRow.
                    if ((screenState == 25 || screenState == 26) && cursorColumn == 0 && shopLeftPos - shopLeftTopRow * 2 == cell) {
                        graphics.setClip(cursorX + boxImage2.getWidth() / 2 + frameCounter / 2 % 2, cursorY + boxImage2.getHeight() / 2 + frameCounter / 2 % 2, boxImage2.getWidth(), boxImage2.getHeight());
                        graphics.drawImage(borderImage, cursorX + boxImage2.getWidth() / 2 + frameCounter / 2 % 2, cursorY + boxImage2.getHeight() / 2 + frameCounter / 2 % 2, Graphics.TOP | Graphics.LEFT);
                    }
                }

                // The right grid has the same 2x3 layout at offsetX + 100 and always draws ids
                // from shopWares, using the armImage sheet.
                for(cell = 0; cell < 6; ++cell) {
                    cursorX = offsetX + 100 + cell % 2 * cellWidth;
                    cursorY = offsetY + 60 + cell / 2 * cellHeight;
                    graphics.setClip(cursorX, cursorY, cellWidth, cellHeight);
                    graphics.drawImage(boxImage2, cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
                    if (shopWares[cell] >= 1) {
                        int iconX = cursorX + (cellWidth - 24) / 2;
                        int iconY = cursorY + (cellHeight - 24) / 2;
                        graphics.setClip(iconX, iconY, 24, 24);
                        graphics.drawImage(armImage, iconX - 24 * ((shopWares[cell] - 1) % iconsPerRow), iconY - 24 * ((shopWares[cell] - 1) / iconsPerRow), Graphics.TOP | Graphics.LEFT);
                    }
                }

                for(cell = 0; cell < 6; ++cell) {
                    cursorX = offsetX + 100 + cell % 2 * cellWidth;
                    cursorY = offsetY + 60 + cell / 2 * cellHeight;
                    // The right-grid cursor shows when cursorColumn is 1. Its cell is shopRightPos
                    // minus two cells per scrolled row in shopRightTopRow.
                    if ((screenState == 25 || screenState == 26) && cursorColumn == 1 && shopRightPos - shopRightTopRow * 2 == cell) {
                        graphics.setClip(cursorX + boxImage2.getWidth() / 2 + frameCounter / 2 % 2, cursorY + boxImage2.getHeight() / 2 + frameCounter / 2 % 2, boxImage2.getWidth(), boxImage2.getHeight());
                        graphics.drawImage(borderImage, cursorX + boxImage2.getWidth() / 2 + frameCounter / 2 % 2, cursorY + boxImage2.getHeight() / 2 + frameCounter / 2 % 2, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;
            }
            default:
                break;
        }

    }

    // Animated selection border: red to yellow, green on the skill screen (23).
    public void drawGlowBorder(int x, int y, int width, int height) {
        // The clip extends 8 pixels past the box so the 2-pixel-thick bottom and right edges are
        // not cut off.
        graphics.setClip(x, y, width + 8, height + 8);
        int i;
        int j;
        if (screenState != 23) {
            for(i = 0; i < width; ++i) {
                // The green channel runs along the edge from 0 up to almost 255, giving red
                // through yellow. For example, with width 18 and glowPhase 0, i = 0 gives (255, 0,
                // 0) and i = 1 gives green 240. Width and height must be positive, or the modulo
                // throws ArithmeticException.
                graphics.setColor(255, 255 * ((width - i + this.glowPhase) % width) / width, 0);
                graphics.fillRect(x + i, y, 1, 2);
                // The bottom edge is walked in reverse and the left edge bottom to top, so the
                // gradient runs around the box in one direction.
                graphics.fillRect(x + width - 1 - i, y + height, 1, 2);
            }

            for(j = 0; j < height; ++j) {
                graphics.setColor(255, 255 * ((height - j + this.glowPhase) % height) / height, 0);
                graphics.fillRect(x + width - 1, y + j, 2, 1);
                graphics.fillRect(x, y + height - 1 - j, 2, 1);
            }
        } else {
            for(i = 0; i < width; ++i) {
                // Same gradient with no red, so on the skill screen it fades from black to green.
                graphics.setColor(0, 255 * ((width - i + this.glowPhase) % width) / width, 0);
                graphics.fillRect(x + i, y, 1, 2);
                graphics.fillRect(x + width - 1 - i, y + height, 1, 2);
            }

            for(j = 0; j < height; ++j) {
                graphics.setColor(0, 255 * ((height - j + this.glowPhase) % height) / height, 0);
                graphics.fillRect(x + width - 1, y + j, 2, 1);
                graphics.fillRect(x, y + height - 1 - j, 2, 1);
            }
        }

        // Advancing the phase shifts every gradient by one pixel on the next call, which makes the
        // colour appear to travel around the box.
        ++this.glowPhase;
    }


    // Packs the first four bytes into an int, most significant byte first.
    public static int readBigEndianInt(byte[] intBytes) {
        // The array needs at least four elements, or an ArrayIndexOutOfBoundsException is thrown.
        // For example, {0, 0, 1, 2} gives 258. The lower three bytes are masked with 255, so a byte
        // of 0x80 or above adds its own bits and no sign bits.
        return intBytes[0] << 24 | (intBytes[1] & 255) << 16 | (intBytes[2] & 255) << 8 | intBytes[3] & 255;
    }

    /*
     * Holds the game's shared state and the routines that draw panels, run combat and queue visual
     * effects on a MIDP canvas. Static fields keep the scene, the 200-slot actor and effect pools, the
     * images and the item and shop cursors, and drawing and game logic both read them. drawDialogPanel
     * draws a bordered panel whose contents depend on screenState: scrolling text, then the icon and
     * name of an item, skill or shop entry with two buttons. resolveAttack finds one victim for an
     * attacker's swing and applies damage. A kill by the player calls dropLoot to roll a reward, and
     * hit, skill and dragon visuals go into the effects pool through addEffect. startRoleDialog and
     * showText wrap text and switch screenState, while loadPage, loadBoxPage and fillItemShopList copy
     * one page of stored item codes into the arrays the panels read.
     */

    /**
     * Draws the frame and text, then picks the icon area's contents by screenState (18 equipment,
     * 19 skill, 21 item, 27 sell, 28 buy). The current colour is saved first and restored at the
     * end so callers keep theirs. Every block re-clips before drawing, because icons and button
     * frames come from sprite sheets and the clip rectangle is what cuts out a single cell.
     */
    public void drawDialogPanel(String[] lines, int x, int y, int w, int h) {
        // 绘制边框
        drawPanelFrame(listImages, x, y, w, h);
        int color = graphics.getColor();
        graphics.setColor(0xD8D8D8);
        int k;
        // State 3 shows a long page that creeps upward until its bottom reaches the screen limit.
        if (screenState == 3) {
            graphics.setClip(x, y + 5, w, h - 10);
            // 如果底部超框，文字再往上滚
            if (10 + fontHeight * lines.length > screenHeight - scrollOffset) {
                scrollOffset -= 2;
                if (10 + fontHeight * lines.length <= screenHeight - scrollOffset) {
                    scrollOffset += 2;
                }
            }
            for (k = 0; k < lines.length; k++) {
                graphics.drawString(lines[k], x + 4, y + scrollOffset + 5 + k * fontHeight, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // Other states scroll inside the status box below its 26-pixel header. Text starts at
            // the box bottom (y + textBoxHeight) and rises by scrollSpeed every second frame.
            graphics.setClip(x + 2, y + 26, w - 4, textBoxHeight - 26);
            if (frameCounter % 2 == 0) {
                scrollOffset += scrollSpeed;
                // Short text stops once it has climbed the box's inner height, so the first line
                // rests at the box top. Long text stops once it has climbed its own height, so the
                // last line rests at the box bottom. With a 16-pixel font, 3 lines (48 px) stop at
                // -80, and 10 lines (160 px) stop at -160. The limit is measured from messageLines
                // even though lines are drawn.
                if (messageLines.length * fontHeight <= textBoxHeight - 26) {
                    if (scrollOffset < -(textBoxHeight - 26)) {
                        scrollOffset -= scrollSpeed;
                    }
                } else if (scrollOffset < -messageLines.length * fontHeight) {
                    scrollOffset -= scrollSpeed;
                }
            }
            for (k = 0; k < lines.length; k++) {
                graphics.drawString(lines[k], x + 5, y + textBoxHeight + scrollOffset + k * fontHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
        k = 0;
        // 左上角图标区域
        graphics.setClip(x + 8, y + 4, 24, 24);
        int index = 0;
        switch (screenState) {
            case 18: {
                // Stored codes are row + 1, so 1 is subtracted first. With a 120-pixel-wide sheet
                // (5 cells per row), code 8 gives idx 7, which is column 2 and row 1, so the sheet
                // is shifted left 48 and up 24.
                int cols = equipIcons.getWidth() / 24; // 图标图每行 24 像素一个
                int idx;
                // Columns 0 to 3 are the worn equipment slots; higher columns point into the
                // current bag page.
                if (equipColumn < 4) {
                    idx = equipped[equipColumn] - 1;
                } else {
                    idx = candidates[itemCursor - itemRowBase] - 1;
                }
                graphics.drawImage(equipIcons, x + 8 - idx % cols * 24, y + 4 - idx / cols * 24, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(x, y, w, h);
                graphics.setColor(0xFFFF00);
                // 显示选中图标右侧的名称
                graphics.drawString(equipmentTable[idx][1], x + 8 + 24 + 10, y + 4, Graphics.TOP | Graphics.LEFT);
                k = 0;
                // buttonImages[1] is four frames stacked vertically. The left button shows frame 1
                // for a worn slot and frame 0 for a bag item, and the right button always shows
                // frame 2.
                int imgYoffset = 1;
                if (equipColumn >= 4) {
                    imgYoffset = 0;
                }
                int x2 = 0, y2 = 0; // 绘制两个大按钮坐标
                for (; k < 2; k++) {
                    int sx = 0;
                    // 选中的按钮左右抖动
                    if (popupChoice == k) {
                        // The selected button (popupChoice equals its index) moves 1 pixel right
                        // every other pair of frames, which gives the shake.
                        sx = frameCounter / 2 % 2;
                    }
                    // k = 0 puts the button 8 pixels in from the left edge, and k = 1 puts it 8
                    // pixels in from the right edge.
                    x2 = 8 + x + k * (w - buttonImages[0].getWidth() - 16) + sx;
                    y2 = y + h - buttonImages[0].getHeight() - 8;
                    graphics.setClip(x2, y2, buttonImages[0].getWidth(), buttonImages[0].getHeight());
                    graphics.drawImage(buttonImages[0], x2, y2, Graphics.TOP | Graphics.LEFT);
                    // buttonImages[1]有4帧
                    int x3 = x2 + (buttonImages[0].getWidth() - buttonImages[1].getWidth()) / 2;
                    int y3 = y2;
                    if (k == 1) {
                        imgYoffset = 2;
                    }
                    graphics.setClip(x3, y3, buttonImages[1].getWidth(), buttonImages[1].getHeight() / 4);
                    graphics.drawImage(buttonImages[1], x3, y3 - imgYoffset * buttonImages[1].getHeight() / 4, Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            case 19: {
                // 技能图标的背景方形底色
                graphics.setClip(x + 6, y + 6, 24, 24);
                graphics.setColor(0x52482F);
                graphics.fillRect(x + 7, y + 7, 18, 18);
                graphics.setClip(x + 8, y + 8, 16, 16);
                // The skill sheet is 16-pixel cells stacked vertically, with skill 7 in the top
                // cell; shifting up by (7 - selectedSkill) * 16 puts skill 0 eight cells down.
                graphics.drawImage(iconImages[0], x + 8, y + 8 - (7 - selectedSkill) * 16, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(x, y, 120, textBoxHeight);
                graphics.setColor(0xFFFF00);
                graphics.drawString(skillTable[selectedSkill][0], x + 8 + 24 + 10,
                        y + 8, Graphics.TOP | Graphics.LEFT);
                int x4 = 0, y4 = 0;
                // The left button uses frame 3 and the right button frame 2. When menuChoice is 0,
                // only the right button is drawn.
                int imgYoffset = 3;
                int sx = 0;
                k = 0;
                // menuChoice 为 0 时不画左边按钮
                if (menuChoice == 0) {
                    k = 1;
                }
                for (; k < 2; k++) {
                    sx = 0;
                    if (popupChoice == k) {
                        sx = frameCounter / 2 % 2;
                    }
                    x4 = 8 + x + k * (w - buttonImages[0].getWidth() - 16) + sx;
                    y4 = y + h - buttonImages[0].getHeight() - 8;
                    graphics.setClip(x4, y4, buttonImages[0].getWidth(), buttonImages[0].getHeight());
                    graphics.drawImage(buttonImages[0], x4, y4, Graphics.TOP | Graphics.LEFT);
                    int x5 = x4 + (buttonImages[0].getWidth() - buttonImages[1].getWidth()) / 2;
                    int y5 = y4;
                    if (k == 1) {
                        imgYoffset = 2;
                    }
                    graphics.setClip(x5, y5, buttonImages[1].getWidth(), buttonImages[1].getHeight() / 4);
                    graphics.drawImage(buttonImages[1], x5, y5 - imgYoffset * buttonImages[1].getHeight() / 4, Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            case 21: {
                int cols2 = armImage.getWidth() / 24;
                // 当前位置的物品
                int idx2 = boxPage[armCursor - armScroll * 3] - 1;
                graphics.drawImage(armImage, x + 8 - idx2 % cols2 * 24, y + 4 - idx2 / cols2 * 24, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(x, y, w, h);
                graphics.setColor(0xFFFF00);
                graphics.drawString(consumableTable[idx2][0], x + 8 + 24 + 10, y + 4, Graphics.TOP | Graphics.LEFT);
                k = 0;
                // The left button shows frame 0 and the right button frame 2.
                int imgYoffset = 0;
                int x2 = 0;
                int y2 = 0;
                // 画两个按钮，选中的一个抖动
                for (; k < 2; k++) {
                    int sx = 0;

                    if (popupChoice == k) {
                        sx = frameCounter / 2 % 2;
                    }
                    x2 = 8 + x + k * (w - buttonImages[0].getWidth() - 16) + sx;
                    y2 = y + h - buttonImages[0].getHeight() - 8;
                    graphics.setClip(x2, y2, buttonImages[0].getWidth(), buttonImages[0].getHeight());
                    graphics.drawImage(buttonImages[0], x2, y2, Graphics.TOP | Graphics.LEFT);
                    int x3 = x2 + (buttonImages[0].getWidth() - buttonImages[1].getWidth()) / 2;
                    int y3 = y2;
                    if (k == 1) {
                        imgYoffset = 2;
                    }
                    graphics.setClip(x3, y3, buttonImages[1].getWidth(), buttonImages[1].getHeight() / 4);
                    graphics.drawImage(buttonImages[1], x3, y3 - imgYoffset * buttonImages[1].getHeight() / 4, Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            case 27: // 卖出
            case 28: { // 买进
                int cols3 = armImage.getWidth() / 24;
                // Selling reads the item page for category 25 or the bag page for category 26,
                // with two entries per cursor row. Buying reads the shop list built by
                // fillItemShopList.
                if (screenState == 27) {
                    if (itemCategory == 25) {
                        index = boxPage[shopLeftPos - shopLeftTopRow * 2] - 1;
                    } else if (itemCategory == 26) {
                        index = candidates[shopLeftPos - shopLeftTopRow * 2] - 1;
                    }
                } else if (screenState == 28) {
                    index = shopWares[shopRightPos - shopRightTopRow * 2] - 1;
                }
                // Drawn at x + 8, y + 4 while the clip is still the icon window set above.
                graphics.drawImage(armImage, x + 8 - index % cols3 * 24, y + 4 - index / cols3 * 24, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(x, y, w, h);
                graphics.setColor(0x00FF00);
                String itemName = "";
                // The name follows the category, not the screen: 25 uses consumableTable column 0,
                // and 26 uses equipmentTable column 1.
                if (itemCategory == 25) {
                    itemName = consumableTable[index][0];
                } else if (itemCategory == 26) {
                    itemName = equipmentTable[index][1];
                }
                graphics.drawString(itemName, x + 2 + 24 + 10, y + 2, Graphics.TOP | Graphics.LEFT);
                String[] labels = sellOptions; // 卖出，取消
                if (screenState == 28) {
                    labels = buyOptions; // 买进，取消
                }
                // Text labels replace the button images here. The selected one turns red and
                // shakes, and the second label is pushed against the right edge by its own width.
                for (int n = 0; n < labels.length; n++) {
                    graphics.setColor(0xFFFF00);
                    int sx2 = 0;
                    if (popupChoice == n) {
                        graphics.setColor(0xFF0000);
                        sx2 = frameCounter / 2 % 2;
                    }
                    graphics.drawString(labels[n], x + 5 + n * (w -
                            font.stringWidth(labels[n]) - 5) + sx2, y + h - fontHeight - 4, Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            default:
                break;
        }
        graphics.setColor(color);
    }

    /**
     * Only attackers with index at most 10 that are alive and in state 1 strike. Each call damages
     * at most one target and returns right after the first hit.
     */
    public void resolveAttack(Sprite attacker) {
        if (attacker.index <= 10 && !attacker.dead) {
            if (attacker.state == 1) {
                int centerY = attacker.worldY + attacker.cellH / 2;
                int centerX = attacker.worldX + attacker.cellW / 2;

                for (int t = 0; t < actorCount; t++) {
                    // A team-0 attacker only considers actors with index 5 to 10, while an
                    // attacker with index 5 or above considers every actor.
                    if ((attacker.team == 0 && actors[t].index >= 5 && actors[t].index <= 10) || attacker.index >= 5) {
                        int targetY = actors[t].worldY + actors[t].cellH / 2;
                        int targetX = actors[t].worldX + actors[t].cellW / 2;
                        // A cheap prefilter comes first: the two sprite centres must be within 30
                        // pixels on both axes before the nine-point body test runs.
                        if (!actors[t].dead && actors[t] != attacker && Math.abs(centerY - targetY) <= 30
                                && Math.abs(centerX - targetX) <= 30 && isOnScreen(actors[t])) {
                            boolean hit = false;
                            // Poses 5 and 7 probe points at 0, 1/4 and 1/2 of the attacker's
                            // width; poses 6 and 8 probe at 1/2, 3/4 and the full width. The
                            // rows tested are the top, middle and two-thirds height. Any other
                            // pose never hits.
                            switch (attacker.pose) {
                                case 5:
                                case 7:
                                    if (actors[t].inBody(attacker.worldX, attacker.worldY)
                                            || actors[t].inBody(attacker.worldX + attacker.cellW / 4, attacker.worldY)
                                            || actors[t]
                                            .inBody(attacker.worldX + attacker.cellW / 2,
                                                    attacker.worldY)
                                            || actors[t].inBody(attacker.worldX, attacker.worldY + attacker.cellH / 2)
                                            || actors[t]
                                            .inBody(attacker.worldX + attacker.cellW / 4,
                                                    attacker.worldY + attacker.cellH / 2)
                                            || actors[t]
                                            .inBody(attacker.worldX + attacker.cellW / 2,
                                                    attacker.worldY + attacker.cellH / 2)
                                            || actors[t]
                                            .inBody(attacker.worldX,
                                                    attacker.worldY + attacker.cellH * 2 / 3)
                                            || actors[t]
                                            .inBody(attacker.worldX + attacker.cellW / 4,
                                                    attacker.worldY + attacker.cellH * 2 / 3)
                                            || actors[t]
                                            .inBody(attacker.worldX + attacker.cellW / 2,
                                                    attacker.worldY + attacker.cellH * 2 / 3)) {
                                        // Damage is attack minus the target's defence, for example
                                        // 20 - 8 = 12. When that is 0 or less, an unsigned shift
                                        // keeps the random value non-negative, so the damage
                                        // becomes 3 to 7.
                                        int damage = attacker.attackPower - actors[t].defence;
                                        if (damage <= 0) {
                                            damage = (random.nextInt() >>> 1) % 5 + 3;
                                        }

                                        actors[t].hp -= damage;
                                        hit = true;
                                    }
                                    break;
                                case 6:
                                case 8:
                                    if (actors[t].inBody(attacker.worldX + attacker.cellW / 2,
                                            attacker.worldY) || actors[t]
                                            .inBody(attacker.worldX
                                                    + attacker.cellW * 3 / 4, attacker.worldY)
                                            || actors[t].inBody(attacker.worldX + attacker.cellW,
                                            attacker.worldY) || actors[t]
                                            .inBody(attacker.worldX + attacker.cellW / 2,
                                                    attacker.worldY + attacker.cellH / 2)
                                            || actors[t]
                                            .inBody(attacker.worldX
                                                            + attacker.cellW * 3 / 4,
                                                    attacker.worldY + attacker.cellH / 2)
                                            || actors[t]
                                            .inBody(attacker.worldX + attacker.cellW,
                                                    attacker.worldY + attacker.cellH / 2)
                                            || actors[t]
                                            .inBody(attacker.worldX + attacker.cellW / 2,
                                                    attacker.worldY + attacker.cellH * 2 / 3)
                                            || actors[t]
                                            .inBody(attacker.worldX
                                                            + attacker.cellW * 3 / 4,
                                                    attacker.worldY + attacker.cellH * 2 / 3)
                                            || actors[t]
                                            .inBody(attacker.worldX + attacker.cellW,
                                                    attacker.worldY + attacker.cellH * 2 / 3)) {
                                        int damage = attacker.attackPower - actors[t].defence;
                                        if (damage <= 0) {
                                            damage = (random.nextInt() >>> 1) % 5 + 3;
                                        }

                                        actors[t].hp -= damage;
                                        hit = true;
                                    }
                                    break;
                                default:
                                    break;
                            }

                            if (hit) {
                                // A kill means hp fell to 0 or below, after which hp is clamped to 0.
                                // Only sprites not on team 0 are flagged dead, so team-0 sprites,
                                // the player included, are left for other code to handle.
                                if (actors[t].hp <= 0) {
                                    actors[t].hp = 0;
                                    if (actors[t].team != 0) {
                                        actors[t].dead = true;
                                    }

                                    // Loot only drops when the player kills something while in
                                    // role index 0 or 2.
                                    if (attacker == player
                                            && (attacker.index == 0 || attacker.index == 2)) {
                                        dropLoot(actors[t]);
                                    }

                                    if (actors[t] == player) {
                                        showStatusPopup(0);
                                    } else if (actors[t].index == 9) {
                                    }

                                    addDeathEffect(actors[t]);
                                    // Killing the actor with index 10 loads the end scene.
                                    if (actors[t].index == 10) {
                                        goToEndScene();
                                    }
                                } else {
                                    // On a non-lethal hit, the number shown is the attacker's
                                    // attackPower, not the damage actually taken. Resetting
                                    // hintTimer once it has reached 20 restarts its display, and a
                                    // timer still running is left alone.
                                    actors[t].damageValue = attacker.attackPower;
                                    if (actors[t].hintTimer >= 20) {
                                        actors[t].hintTimer = 0;
                                    }
                                }

                                if (attacker == player && (player.index == 0 || player.index == 2)) {
                                    // Every hit by the player in role 0 or 2 adds a fifth of the
                                    // victim's attackPower, for example 45 / 5 = 9. On reaching
                                    // dragonMeterMax the value is clamped and the transform flags are set,
                                    // with dragon type 1 for role 0 and 3 for role 2.
                                    player.dragonMeter = player.dragonMeter + actors[t].attackPower / 5;
                                    if (player.dragonMeter >= player.dragonMeterMax) {
                                        player.dragonMeter = player.dragonMeterMax;
                                        int dragonType = 1;
                                        if (player.index == 2) {
                                            dragonType = 3;
                                        }

                                        transformPending = true;
                                        transformFromType = player.index;
                                        transformToType = dragonType;
                                    }
                                }

                                return;
                            }
                        }

                        // 非玩家的攻击只检测第一个符合条件的目标
                        if (attacker != player) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Rewards the player for a kill. Defence adds to experience, then a roll of 0 to 4 picks the
     * prize: 0 gold, 1 a consumable, 2 equipment, 3 or 4 energy.
     */
    public void dropLoot(Sprite victim) {
        player.experience += victim.defence;
        int roll = Math.abs(random.nextInt()) % 5;
        boolean leveled = false;
        if (roll >= 3) {
            addEnergy(victim.attackPower);
        }

        if (roll == 0) {
            // Gold is a tenth of the victim's attackPower, rounded down, so a victim with 45 gives
            // 4.
            player.gold += victim.attackPower / 10;
            player.text = "得到金币 " + victim.attackPower / 10;
        } else if (roll == 1) {
            int pick = Math.abs(random.nextInt()) % itemIds.length;
            // Codes are stored as row + 1. When addToBox returns false, the "box full" message
            // is shown instead.
            if (addToBox((byte) (itemIds[pick] + 1))) {
                player.text = "得到" + consumableTable[itemIds[pick]][0];
            } else {
                player.text = "箱子已满！";
            }
        } else if (roll == 2) {
            int pick = Math.abs(random.nextInt()) % dropItemIds.length;
            addToBag((byte) (dropItemIds[pick] + 1));
            player.text = "得到" + equipmentTable[dropItemIds[pick]][1];
        }

        // A level-up message replaces any item message set above.
        if (levelUp(player.heroLevel)) {
            leveled = true;
            player.text = "升级到" + player.heroLevel + "级";
        }

        // A roll of 3 or 4 sets no message, so the text timer only restarts when an item or a
        // level-up was announced and the previous message has finished (timer at least 20).
        if ((roll <= 2 || leveled) && player.textTimer >= 20) {
            player.textTimer = 0;
        }
    }

    /**
     * Puts the effect into the first null slot below effectCount so freed slots are reused; with
     * no gap it appends. Once effectCount reaches 200 the append throws
     * ArrayIndexOutOfBoundsException.
     */
    public void addEffect(Barrage effect) {
        boolean replaced = false;

        for (int k = 0; k < effectCount; k++) {
            if (effects[k] == null) {
                effects[k] = effect;
                replaced = true;
                break;
            }
        }

        if (!replaced) {
            effects[effectCount] = effect;
            ++effectCount;
        }
    }

    /**
     * Skill numbers outside 0 to 7 are ignored. On failure spellWarnShown is set, spellWarnTicks restarts
     * at 0 and errorIndex records the reason, and no mana is spent.
     */
    public void useSkill(int skill) {
        if (skill >= 0 && skill < 8) {
            if (skillLevels[skill] > 0) {
                // player.mana acts as current mana here. Skill 2 needs 25 and fails with
                // errorIndex 1 below that.
                if (player.mana < skillStats[skill][1]) {
                    spellWarnShown = true;
                    spellWarnTicks = 0;
                    errorIndex = 1;
                } else {
                    int frame = 0;
                    if (skill == 0) {
                        attackTarget = skill;
                    }

                    // The cost is taken before the effect is built. Damage grows by 3 per skill
                    // level, so skill 2 at level 2 deals 35 + 6 = 41.
                    addMana(-skillStats[skill][1]);
                    int damage = skillStats[skill][0] + 3 * skillLevels[skill];
                    switch (skill) {
                        case 0: {
                            // Each cast replaces spellImages with a fresh one-element array
                            // holding that skill's picture. Skill 0 also starts at frame 2.
                            spellImages = new Image[1];
                            spellImages[0] = loadImage("/mg0.png");
                            frame = 2;
                            break;
                        }
                        case 1: {
                            spellImages = new Image[1];
                            spellImages[0] = loadImage("/mg1.png");
                            break;
                        }
                        case 2: {
                            spellImages = new Image[1];
                            spellImages[0] = loadImage("/mg2.png");
                            break;
                        }
                        case 3: {
                            spellImages = new Image[1];
                            spellImages[0] = loadImage("/mg3.png");
                            break;
                        }
                        case 4: {
                            spellImages = new Image[1];
                            spellImages[0] = loadImage("/mg4.png");
                            break;
                        }
                        case 5: {
                            spellImages = new Image[1];
                            spellImages[0] = loadImage("/mg5.png");
                            break;
                        }
                        case 6: {
                            spellImages = new Image[1];
                            spellImages[0] = loadImage("/mg6.png");
                            break;
                        }
                        case 7: {
                            spellImages = new Image[1];

                            spellImages[0] = loadImage("/mg6.png");
                            break;
                        }
                        default:
                            break;
                    }

                    // The skill effect starts at the player's top-left position, with type equal
                    // to the skill number and team 0.
                    addEffect(new Barrage(spellImages[0], player.worldX, player.worldY, damage, skill, 0,
                            (byte) frame));
                }
            } else {
                spellWarnShown = true;
                spellWarnTicks = 0;
                errorIndex = 0;
            }
        }
    }

    public void addDeathEffect(Sprite target) {
        // The death picture is placed at the target with no damage and type -1, belonging to the
        // target's team.
        addEffect(new Barrage(deadImage, target.worldX, target.worldY, 0, -1, target.team, (byte) 1));
    }

    public void goToEndScene() {
        // The scene change is routed through loadScript with the end script name, using the
        // current scene.
        loadScript(currentScene, "/end.s");
    }

    /**
     * Uses the shared spellImages slot just as skills do, and places a type -3 effect at the
     * player that carries the player's attackPower and team.
     */
    public void spawnFireBreath() {
        spellImages = new Image[1];
        spellImages[0] = loadImage("/dragon0.png");
        addEffect(new Barrage(spellImages[0], player.worldX, player.worldY, player.attackPower, -3, player.team,
                (byte) 0));
    }

    /**
     * heroNames and faceFiles are parallel arrays, so the matched position picks the face picture.
     * An unknown name only clears loading and opens no dialog.
     */
    public void startRoleDialog(String role, String text, int side) {
        int index = -1;

        for (int i = 0; i < heroNames.length; i++) {
            if (role.compareTo(heroNames[i]) == 0) {
                index = i;
                break;
            }
        }

        loading = false;
        if (index != -1) {
            dialogSide = side;
            // The typewriter counters and done flag are reset so the new text starts from its
            // first character.
            dialogStep = 0;
            dialogIndex = 0;
            dialogCharCount = 0;
            dialogDone = false;
            speakerFaceImage = loadImage(faceFiles[index] + ".png");
            nextPageImage = loadImage("/p.png");
            // Text is wrapped 20 pixels narrower than the screen to leave room for the panel
            // edges.
            dialogLines = wrapText(text, screenWidth - 20);
            // Switches drawing to the dialog screen (state 8) and moves the script to state 4.
            screenState = 8;
            setScriptState((byte) 4);
        }
    }

    /**
     * Wraps the text the same way as dialogs, keeps the sound flag for later and switches to
     * screen state 12.
     */
    public void showText(String text, boolean soundOn) {
        textScreenLines = wrapText(text, screenWidth - 20);
        isSoundOn = soundOn;
        screenState = 12;
        setScriptState((byte) 4);
    }

    // 从 bag 中取出从 start 开始的一页物品
    public void loadPage(int start) {
        for (int i = 0; i < candidates.length; i++) {
            candidates[i] = bag[start + i];
        }
    }

    /**
     * Copies one page of itemBox into boxPage, with the same bound: start + boxPage.length
     * must fit within itemBox.
     */
    public void loadBoxPage(int start) {
        for (int i = 0; i < boxPage.length; i++) {
            boxPage[i] = itemBox[start + i];
        }
    }

    /**
     * Builds shop codes as value + 1 and pads with 0 past the end of itemShopWares. With start 6 and
     * four slots, the result is 7, 8, 0, 0.
     */
    public void fillItemShopList(int start) {
        for (int i = 0; i < shopWares.length; i++) {
            if (i + start < itemShopWares.length) {
                shopWares[i] = (byte) (itemShopWares[i + start] + 1);
            } else {
                shopWares[i] = 0;
            }
        }
    }

    /*
     * Keeps the game's shared state and runs its item, equipment, shop, levelling and two timed spell
     * effects. Item ids in the slot arrays are 1-based indexes into equipmentStats or consumableStats, and 0
     * marks an empty slot. updateState carries out the pending action for the current screenState, and
     * every equipment change goes through applyItemStats with a +1 or -1 sign so that player stats
     * stay in step with what is worn. Each effect has three steps: a start method loads its images, a
     * draw method is called once per frame through the static graphics, and an end method frees the
     * images and applies the result.
     */

    /**
     * Copies shop entries from startIndex onward into shopWares, shifting each to a 1-based id
     * and padding with 0 past the end of the row; for example, startIndex 8 on row 0 gives 15 and
     * then zeros.
     */
    public void fillEquipShopList(int startIndex) {
        int tableRow = 0;
        if (player.heroLevel > 5) {
            tableRow = 1;
        }
        for (int k = 0; k < shopWares.length; k++) {
            if (k + startIndex < levelSlots[tableRow].length) {
                shopWares[k] = (byte)(levelSlots[tableRow][k + startIndex] + 1);
            } else {
                shopWares[k] = 0;
            }
        }
    }

    public void updateState() {
        // Frees the list and button images before the state change, so screens that use them must
        // reload them.
        listImages = null;
        buttonImages = null;
        System.gc();
        boolean success;
        switch (screenState) {
            // Equip or unequip: columns below 4 are worn slots and anything else is a bag entry.
            // On failure the popup is shown and the state stays 18.
            case 18:
                if (popupChoice == 0) {
                    if (equipColumn < 4) {
                        success = unequipToBag(equipColumn);
                    } else {
                        success = equipFromBag(itemCursor - itemRowBase);
                    }
                    if (!success) {
                        showStatusPopup(2);
                        break;
                    }
                }
                screenState = 17;
                break;
            // Skill upgrade. When menuChoice is 0 it leaves at once without spending anything.
            case 19:
                if (menuChoice == 0) {
                    screenState = 23;
                    break;
                }
                if (popupChoice == 0) {
                    // Learning a skill from level 0 costs column 3 of its row and adds a gem,
                    // capped at 8. For example, skill 1 with 7 points becomes level 1 with 1 point
                    // left.
                    if (this.skillLevels[this.selectedSkill] == 0) {
                        if (this.skillPoints >= skillStats[this.selectedSkill][3]) {
                            this.skillLevels[this.selectedSkill]++;
                            if (this.skillLevels[this.selectedSkill] > skillStats[this.selectedSkill][2]) {
                                this.skillLevels[this.selectedSkill] = skillStats[this.selectedSkill][2];
                            }
                            this.skillPoints -= skillStats[this.selectedSkill][3];
                            this.learnedSkillCount++;
                            if (this.learnedSkillCount > 8) {
                                this.learnedSkillCount = 8;
                            }
                            if (this.skillPoints < 0) {
                                this.skillPoints = 0;
                            }
                            screenState = 23;
                            break;
                        }
                        showStatusPopup(-2);
                        break;
                    }
                    // A skill that is already learned costs one point per level, and its level is
                    // clamped to column 2; at the cap the point is still spent.
                    if (this.skillPoints > 0) {
                        this.skillLevels[this.selectedSkill]++;
                        if (this.skillLevels[this.selectedSkill] > skillStats[this.selectedSkill][2]) {
                            this.skillLevels[this.selectedSkill] = skillStats[this.selectedSkill][2];
                        }
                        this.skillPoints--;
                        if (this.skillPoints < 0) {
                            this.skillPoints = 0;
                        }
                        screenState = 23;
                        break;
                    }
                    // Not enough points: the popup is shown and screenState stays 19.
                    showStatusPopup(-2);
                    break;
                }
                screenState = 23;
                break;
            case 21:
                if (popupChoice == 0) {
                    // The page-relative entry is used to pick the effect, but the absolute slot
                    // armCursor is the one cleared, which keeps the two arrays aligned for the
                    // current page.
                    useConsumable(boxPage[armCursor - armScroll * 3] - 1);
                    itemBox[armCursor] = 0;
                    loadBoxPage(armScroll * 3);
                }
                screenState = 20;
                break;
            // Sell: refunds half of price column 5 with integer division, so a price of 30 returns
            // 15 and a price of 1 returns 0, then empties the slot and refreshes the page.
            case 27:
                if (popupChoice == 0) {
                    if (itemCategory == 25) {
                        player.gold += consumableStats[itemBox[shopLeftPos] - 1][5] / 2;
                        itemBox[shopLeftPos] = 0;
                        loadBoxPage(shopLeftTopRow * 2);
                    } else if (itemCategory == 26) {
                        player.gold += equipmentStats[bag[shopLeftPos] - 1][5] / 2;
                        bag[shopLeftPos] = 0;
                        loadPage(shopLeftTopRow * 2);
                    }
                }
                screenState = returnState;
                break;
            // Buy: the chosen item goes into the first empty slot. Finding a slot sets loadCurrent
            // even when gold falls short, so the page is still refreshed before the gold popup.
            case 28:
                if (popupChoice == 0) {
                    boolean notEnoughGold = false;
                    boolean loadCurrent = false;
                    if (itemCategory == 25) {
                        int k = 0;
                        while (k < itemBox.length) {
                            if (itemBox[k] == 0) {
                                if (player.gold < consumableStats[shopWares[shopRightPos - (shopRightTopRow * 2)] - 1][5]) {
                                    notEnoughGold = true;
                                } else {
                                    itemBox[k] = shopWares[shopRightPos - (shopRightTopRow * 2)];
                                    player.gold -= consumableStats[shopWares[shopRightPos - (shopRightTopRow * 2)] - 1][5];
                                }
                                loadCurrent = true;
                                // This break leaves only the slot search, not the switch.
                                break;
                            } else {
                                k++;
                            }
                        }
                        if (loadCurrent) {
                            loadBoxPage(shopLeftTopRow * 2);
                        } else {
                            // no free slot
                            showStatusPopup(3);
                            break;
                        }
                    } else if (itemCategory == 26) {
                        int k = 0;
                        while (k < bag.length) {
                            if (bag[k] == 0) {
                                if (player.gold < equipmentStats[shopWares[shopRightPos - (shopRightTopRow * 2)] - 1][5]) {
                                    notEnoughGold = true;
                                } else {
                                    bag[k] = shopWares[shopRightPos - (shopRightTopRow * 2)];
                                    player.gold -= equipmentStats[shopWares[shopRightPos - (shopRightTopRow * 2)] - 1][5];
                                }
                                loadCurrent = true;
                                break;
                            } else {
                                k++;
                            }
                        }
                        if (loadCurrent) {
                            loadPage(shopLeftTopRow * 2);
                        } else {
                            // no free slot
                            showStatusPopup(3);
                            break;
                        }
                    }
                    // A slot was found but gold was short, so the screen stays on 28 after popup
                    // 1.
                    if (notEnoughGold) {
                        showStatusPopup(1);
                        break;
                    }
                    screenState = returnState;
                    break;
                }
                // Any other popupChoice value cancels the purchase and returns without a change.
                screenState = returnState;
                break;
            default:
                break;
        }
    }

    /**
     * Moves a worn item into the first empty bag cell and then removes its stats. It must read
     * equipped[slot] before clearing it, so the removal uses the item's real row. With a full bag
     * it returns false and changes nothing.
     */
    public boolean unequipToBag(int slot) {
        boolean found = false;
        int k = 0;
        while (k < bag.length) {
            if (bag[k] == 0) {
                bag[k] = equipped[slot];
                if (slot == 1) {
                    player.hitCount = 0;
                }
                found = true;
                break;
            } else {
                k++;
            }
        }
        if (found) {
            applyItemStats(equipped[slot] - 1, -1);
            equipped[slot] = 0;
            loadPage(itemRowBase);
            return true;
        }
        return false;
    }

    /**
     * slot indexes the current page of candidates, while the bag cell written is the absolute
     * itemCursor. Column 0 of the item row gives the worn slot, and column 6 is the minimum
     * player.heroLevel required.
     */
    public boolean equipFromBag(int slot) {
        int target = equipmentStats[candidates[slot] - 1][0];
        if (player.heroLevel >= equipmentStats[candidates[slot] - 1][6]) {
            if (equipped[target] == 0) {
                equipped[target] = candidates[slot];
                bag[itemCursor] = 0;
                applyItemStats(equipped[target] - 1, 1);
            } else {
                // Swap: the old item's stats come off before the new one's go on, and the old item
                // takes the bag cell of the new one, so no free cell is needed.
                byte previous = equipped[target];
                applyItemStats(equipped[target] - 1, -1);
                equipped[target] = candidates[slot];
                bag[itemCursor] = previous;
                applyItemStats(equipped[target] - 1, 1);
            }
            // Items 5 to 7 in slot 1 set hitCount to 1 to 3; item index 6, for example, gives 2. Any
            // other weapon resets it to 0, as taking the weapon off does.
            if (target == 1 && equipped[target] - 1 >= 5 && equipped[target] - 1 <= 7) {
                player.hitCount = (equipped[target] - 1) - 4;
            } else if (target == 1) {
                player.hitCount = 0;
            }
            loadPage(itemRowBase);
            return true;
        }
        return false;
    }

    /**
     * sign is +1 to wear and -1 to remove, and the pair must match so totals return exactly. Types
     * 0, 2 and 3 change maxHp (column 1) and defence (column 3); type 1 changes attackPower (column
     * 2).
     */
    public void applyItemStats(int itemIndex, int sign) {
        switch(equipmentStats[itemIndex][0]) {
            case 0:
            case 2:
            case 3:
                player.maxHp += equipmentStats[itemIndex][1] * sign;
                player.defence += equipmentStats[itemIndex][3] * sign;
                return;
            case 1:
                player.attackPower += equipmentStats[itemIndex][2] * sign;
                return;
            default:
                return;
        }
    }

    /**
     * Type 0 restores health from column 1, and type 1 restores mana from column 4; any other
     * type does nothing.
     */
    public void useConsumable(int itemIndex) {
        switch(consumableStats[itemIndex][0]) {
            case 0:
                addHealth(consumableStats[itemIndex][1]);
                return;
            case 1:
                addMana(consumableStats[itemIndex][4]);
                return;
            default:
                return;
        }
    }

    /**
     * Clamps hp into 0..maxHp; a negative amount works as damage.
     */
    public void addHealth(int amount) {
        player.hp += amount;
        if (player.hp > player.maxHp) {
            player.hp = player.maxHp;
        } else if (player.hp < 0) {
            player.hp = 0;
        }
    }

    /**
     * Same clamp on mana, with maxMana as its ceiling; finishHealing passes -30, which floors at 0.
     */
    public void addMana(int amount) {
        player.mana += amount;
        if (player.mana > player.maxMana) {
            player.mana = player.maxMana;
        } else if (player.mana < 0) {
            player.mana = 0;
        }
    }

    /**
     * Same clamp on charge, with maxCharge as its ceiling.
     */
    public void addEnergy(int amount) {
        player.charge += amount;
        if (player.charge > player.maxCharge) {
            player.charge = player.maxCharge;
        } else if (player.charge < 0) {
            player.charge = 0;
        }
    }

    /**
     * Returns false when every item box slot is full, so callers can react.
     */
    public boolean addToBox(byte item) {
        for (int k = 0; k < itemBox.length; k++) {
            if (itemBox[k] == 0) {
                itemBox[k] = item;
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike addToBox, drops the item silently when the bag is full.
     */
    public void addToBag(byte item) {
        for (int k = 0; k < bag.length; k++) {
            if (bag[k] == 0) {
                bag[k] = item;
                return;
            }
        }
    }

    // Experience needed for the level after the given one.
    public int levelCost(int level) {
        // Levels up to 10 use a flat table, so level 3 gives 80. Higher bands add a share of the
        // current threshold experienceNeeded that shrinks toward each band's top: level 15 with experienceNeeded 240 gives
        // 240 + 240*5/40 = 270.
        if (level <= 10) {
            return (level + 1) * 20;
        }
        if (level < 20) {
            return player.experienceNeeded + ((player.experienceNeeded * (20 - level)) / 40);
        }
        if (level < 30) {
            return player.experienceNeeded + ((player.experienceNeeded * (30 - level)) / 50);
        }
        if (level < 40) {
            return player.experienceNeeded + ((player.experienceNeeded * (40 - level)) / 60);
        }
        if (level < 50) {
            return player.experienceNeeded + ((player.experienceNeeded * (50 - level)) / 70);
        }
        if (level < 60) {
            return player.experienceNeeded + ((player.experienceNeeded * (60 - level)) / 80);
        }
        if (level < 70) {
            return player.experienceNeeded + ((player.experienceNeeded * (70 - level)) / 90);
        }
        if (level < 80) {
            return player.experienceNeeded + ((player.experienceNeeded * (80 - level)) / 100);
        }
        if (level < 90) {
            return player.experienceNeeded + ((player.experienceNeeded * (90 - level)) / 110);
        }
        if (level < 100) {
            return player.experienceNeeded + ((player.experienceNeeded * (100 - level)) / 120);
        }
        // From level 100 on, the threshold stays the same.
        return player.experienceNeeded;
    }

    public boolean levelUp(int level) {
        // experienceNeeded is the experience threshold. Experience is never deducted, so the next call
        // compares against the new threshold.
        if (player.experience < player.experienceNeeded) {
            return false;
        }
        // The new threshold comes from the level before it is incremented.
        player.experienceNeeded = levelCost(player.heroLevel);
        player.heroLevel++;
        skillPoints += 2;
        // take off equipment bonuses so the base stats can be raised and capped
        byte[] saved = new byte[4];
        for (int i = 0; i < 4; i++) {
            saved[i] = equipped[i];
            if (equipped[i] > 0) {
                applyItemStats(equipped[i] - 1, -1);
            }
        }
        // Caps apply to base stats only, since bonuses are off at this point. hp is refilled to
        // that base maxHp before the bonuses return.
        if (level <= 100) {
            player.maxHp += 2;
            player.attackPower++;
            player.defence++;
            if (player.maxHp > 200) {
                player.maxHp = 200;
            }
            if (player.attackPower > 150) {
                player.attackPower = 150;
            }
            if (player.defence > 100) {
                player.defence = 100;
            }
            player.hp = player.maxHp;
        }
        for (int i = 0; i < 4; i++) {
            if (saved[i] > 0) {
                applyItemStats(saved[i] - 1, 1);
            }
        }
        return true;
    }

    public void initEffect() {
        this.effectActive = true;
        // Picks one of the three rows of arcXs and arcYs.
        this.arcRow = Math.abs(random.nextInt()) % 3;
        // Stores the negated scroll offset, so effectBaseX + offsetX at draw time is the scroll
        // since the start, and the path moves with the map.
        this.effectBaseX = -this.offsetX;
        this.effectBaseY = -this.offsetY;
        this.arcProgress = 0;
        this.effectFrames = new Image[2];
        this.effectFrames[0] = loadImage("/mg70.png");
        this.effectFrames[1] = loadImage("/mg71.png");
    }

    public void drawEffect() {
        if (this.effectActive) {
            // The path is fully shown, so the effect ends and deals its damage; this check also
            // keeps idx below from going negative.
            if (this.arcProgress >= arcXs[this.arcRow].length) {
                endEffect();
                return;
            }

            for (int n = 0; n < 20; n++) {
                // The unsigned shift keeps the value non-negative so the modulo gives a valid
                // position; screenWidth and screenHeight must be non-zero.
                int x = (random.nextInt() >>> 1) % screenWidth;
                int y = (random.nextInt() >>> 1) % screenHeight;
                // Clipping to half the width shows one of two frames packed side by side in the
                // image, and effectTick alternates between them.
                graphics.setClip(x, y, this.effectFrames[1].getWidth() / 2, this.effectFrames[1].getHeight());
                graphics.drawImage(this.effectFrames[1], x - (((this.effectTick % 2) * this.effectFrames[1].getWidth()) / 2), y, Graphics.TOP | Graphics.LEFT);
            }
            this.effectTick++;

            int imgIdx = 0;
            int idx;
            // Draws the path backwards from its last point. The furthest point reached is the head
            // and uses frame 0, and the trail uses frame 1.
            for (idx = arcXs[this.arcRow].length - 1; idx >= (arcXs[this.arcRow].length - 1) - this.arcProgress; idx--) {
                if (idx == (arcXs[this.arcRow].length - 1) - this.arcProgress) {
                    imgIdx = 0;
                } else {
                    imgIdx = 1;
                }
                graphics.setClip(this.effectBaseX + this.offsetX + arcXs[this.arcRow][idx], this.effectBaseY + this.offsetY + arcYs[this.arcRow][idx], this.effectFrames[imgIdx].getWidth(), this.effectFrames[imgIdx].getHeight());
                graphics.drawImage(this.effectFrames[imgIdx], this.effectBaseX + this.offsetX + arcXs[this.arcRow][idx], this.effectBaseY + this.offsetY + arcYs[this.arcRow][idx], Graphics.TOP | Graphics.LEFT);
            }

            // Grows one point every other frame, so the 8-point path takes about 16 frames.
            if (frameCounter % 2 == 0) {
                this.arcProgress++;
            }
        }
    }

    public void endEffect() {
        this.effectActive = false;
        this.effectFrames = null;
        System.gc();
        // Slot 0 is the player, who casts the spell and is spared.
        for (int idx = 1; idx < actorCount; idx++) {
            // Only living actors in range lose 200 hp; this method does not check for death
            // itself.
            if (!actors[idx].dead && isOnScreen(actors[idx])) {
                actors[idx].hp -= 200;
            }
        }
    }

    /**
     * loading and healingActive stay set until finishHealing clears them.
     */
    public void startHealing() {
        this.loading = true;
        this.healingActive = true;
        this.docPhase = 0;
        this.docRadius = 0;
        this.docTimer = 0;
        this.docImages = new Image[2];
        this.docImages[0] = loadImage("/doc0.png");
        this.docImages[1] = loadImage("/doc1.png");
    }

    public void drawHealing() {
        if (this.healingActive) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (this.docPhase == 0) {
                // With docSpeed 5, the wait lasts eight frames before the ring starts.
                this.docTimer += this.docSpeed;
                if (this.docTimer >= 40) {
                    this.docPhase = 1;
                }
            } else {
                graphics.setColor(255, 255, 255);
                if (this.docPhase == 1) {
                    // The radius is checked before it grows, so the frame that switches to phase 2
                    // draws no ring.
                    if (this.docRadius >= screenHeight / 2) {
                        this.docPhase = 2;
                    } else {
                        this.docRadius += this.docRadiusStep;
                        graphics.drawArc((player.worldX + this.offsetX) + (player.cellW / 2) - (this.docRadius / 2), (player.worldY + this.offsetY) + (player.cellH / 2) - (this.docRadius / 2), this.docRadius, this.docRadius, 0, 360);
                    }
                } else if (this.docPhase < 2 || this.docPhase >= 20) {
                    if (this.docPhase >= 20) {
                        finishHealing();
                    }
                } else {
                    // The phase is raised before the parity test, so flashes fall on phases 4, 6
                    // and so on up to 20, nine in all, over 18 frames.
                    this.docPhase++;
                    if (this.docPhase % 2 == 0) {
                        graphics.fillArc(this.offsetX + player.worldX - 10, this.offsetY + player.worldY - 10, mapCols + 20, mapRows + 20, 0, 360);
                    }

                    for (int n = 0; n < 4; n++) {
                        // random.nextInt() % n can be negative, so particles spread to both sides
                        // of the player's cell centre, up to cellW / 2 + 4 pixels away. Eight are
                        // added each frame.
                        addEffect(new Barrage(this.docImages[0], (player.worldX + (player.cellW / 2)) + (random.nextInt() % ((player.cellW / 2) + 5)), (player.worldY + (player.cellH / 2)) + (random.nextInt() % ((player.cellH / 2) + 5)), 0, -2, player.team, (byte) 1));
                        addEffect(new Barrage(this.docImages[1], (player.worldX + (player.cellW / 2)) + (random.nextInt() % ((player.cellW / 2) + 5)), (player.worldY + (player.cellH / 2)) + (random.nextInt() % ((player.cellH / 2) + 5)), 0, -2, player.team, (byte) 1));
                    }
                }
            }
        }
    }

    public void finishHealing() {
        this.healingActive = false;
        this.docImages = null;
        System.gc();
        this.loading = false;
        int healAmount = 40;
        // Health and mana are changed before the message is built, so it shows the updated hp
        // against maxHp.
        changePlayerType(currentType, previousType);
        addHealth(healAmount);
        addMana(-30);
        showMessage(new StringBuffer().append("\u5f97\u5230\u533b\u751f\u7f57\u6770\u7684\u9b54\u6cd5\u6062\u590d\uff0c").append(player.name).append("\u589e\u52a0\u751f\u547d:").append(healAmount).append("\uff0c").append("\u5f53\u524d\u751f\u547d:").append(player.hp).append("/").append(player.maxHp).toString());
    }

    /**
     * Sprite.setState calls this when an attack pose starts; nothing happens then.
     */
    public void onAttackStart() {
    }
}
