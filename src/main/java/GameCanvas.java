/*
 * Holds the game's fixed Chinese interface text as public static arrays on a Canvas subclass, so
 * other code can read labels, menus, story pages and item and skill data by index without an
 * instance. Most tables are final arrays whose order is the contract: callers pick an entry by its
 * position, so reordering or inserting entries shifts the meaning of every later index. The few
 * arrays that are not final can be reassigned at run time.
 */
import javax.microedition.lcdui.Canvas;

public class GameCanvas extends Canvas implements Runnable {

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
    public static final String[] statLabels = new String[] { "血", "内力" };
    /**
     * These two arrays are never initialised here and stay null until some other code assigns
     * them.
     */
    public static String[] dialogLines2;
    public static String[] menuLabels;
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
}
