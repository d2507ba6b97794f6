/*
 * Holds the game's shared state and the routines that draw panels, run combat and queue visual
 * effects on a MIDP canvas. Static fields keep the scene, the 200-slot actor and effect pools, the
 * images and the item and shop cursors, and drawing and game logic both read them. drawDialogPanel
 * draws a bordered panel whose contents depend on screenState: scrolling text, then the icon and
 * name of an item, skill or shop entry with two buttons. resolveAttack finds one victim for an
 * attacker's swing and applies damage. A kill by the player calls dropLoot to roll a reward, and
 * hit, skill and dragon visuals go into the effects pool through addEffect. startRoleDialog and
 * showText wrap text and switch screenState, while loadPage, loadItemStates and fillSequence copy
 * one page of stored item codes into the arrays the panels read.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable {
    public static final String[] transformMessages = { "变成威猛的独角龙! ", "变回到 ", "攻击: ", " 防御: " };
    public static String noRecordText = "没有记录";

    public static final String[] buyOptions = { "买进", "取消" };
    public static final String[] sellOptions = { "卖出", "取消" };
    public static final String[] levelUpMessages = { "下等级未达到，不可以升级", "可以升级" };
    public static final String[] statLabels = { "血", "内力" };
    /**
     * Row numbers into equipmentTable that dropLoot can award on a roll of 2; the bag stores each
     * one plus 1.
     */
    public static final byte[] dropItemIds = new byte[] { 0, 1, 3, 4, 8, 9, 10, 13 };
    /**
     * Row numbers into consumableTable that dropLoot can award on a roll of 1; each is passed to
     * addOrnament plus 1.
     */
    public static final byte[] itemIds = new byte[] { 0, 1, 3, 4, 5 };
    /**
     * One row per skill, indexed by skill number 0 to 7 in useSkill: column 0 is base damage and
     * column 1 is the mana cost, checked against player.moveX and then taken through addMana.
     */
    public static final int[][] levelTable = {
            { 0, 30, 6, 2 }, { 30, 20, 4, 6 }, { 35, 25, 6, 8 },
            { 40, 30, 5, 10 }, { 50, 35, 4, 13 }, { 60, 40, 5, 15 },
            { 70, 45, 5, 20 }, { 80, 30, 6, 30 }
    };
    public static byte itemCategory;
    public static byte screenState;// 当前页面状态
    public boolean running;
    public boolean loading;
    /**
     * Font.getFont(0, 1, 0) asks for the system face, bold style, medium size; its height drives
     * every line spacing below.
     */
    public static final Font font = Font.getFont(0, 1, 0);
    public static final int fontHeight = font.getHeight(); // 文本高度
    public static Scene currentScene;// 场景数据
    public static int screenWidth;// 屏幕宽度
    public static int screenHeight;// 屏幕高度
    public static Random random = new Random();// 随机数对象
    public static Image backgroundImage;// 对话头像图片
    public static Image mapImage;
    public static Image deadImage;
    public static String[] dialogLines; // 对话每行文本
    public int dialogIndex;
    public int dialogStep;
    public int dialogCharCount;
    public int dialogSide;
    public boolean dialogDone;
    public static Image[] listImages;// 面板边框图片
    public static Image[] iconImages;
    public static Image[] armorImages;
    public static Image armImage;
    public static Image[] buttonImages;// 按钮底图和箭头图
    public static Image arrowImage;
    public static Image boxImage;

    public static Sprite player;// 玩家
    public static int actorCount;// 剧中人物数量
    public static int effectCount;// 特效数量
    /**
     * Fixed pools with no growth; actorCount and effectCount mark how many leading slots are in
     * use.
     */
    public static Sprite[] actors = new Sprite[200];// 剧中人物
    public static Barrage[] effects = new Barrage[200];// 特效

    public byte playerLevel = 2;
    public static int frameCounter; // 帧（用于节奏）计数器
    public static String[] messageLines;
    /**
     * The status box is five text lines plus a 26-pixel header, so with a 16-pixel font it is 106
     * pixels tall and leaves 80 pixels for scrolling text.
     */
    public static final int lineHeight = fontHeight * 5 + 26;// 状态框高度
    public Player bgmPlayer;
    public static Graphics graphics;// 绘图操作对象
    public Slider backButton;

    /**
     * Values 0 to 7 that fillSequence copies, plus 1, into equipBytes to build the shop list.
     */
    public static final byte[] indexArray = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7 };
    /**
     * The item arrays below hold a table row number plus 1, and the drawing code subtracts 1
     * before indexing a table.
     */
    public static byte[] equipped; // 装备
    /**
     * One page of the bag, filled by loadPage; the equipment panel reads candidates[itemBase -
     * itemRowBase].
     */
    public static byte[] candidates;
    public static byte[] bag; // 完整列表
    /**
     * One page of ornamentSlots, filled by loadItemStates, read at armCursor - armScroll * 3 in
     * the item panel.
     */
    public static byte[] armFlags;
    public static byte[] ornamentSlots;
    public static byte[] equipBytes;
    public static int equipColumn = 0;
    public static int itemBase = 0;
    public static int itemRowBase = 0;
    public static int armScroll = 0;
    public static int armCursor = 0;
    public static int animTimer;
    public static int tickCount;
    public static int comboCount;
    public static int bossPhase;
    public static int cursorCol2;
    public int scrollOffset = 0; // 文字滚动当前已滚动的距离
    public int scrollSpeed = -4; // 文字滚动速度，负数（往上提）
    public int selectedSkill; // 当前选中的技能
    public boolean isFlying;// 技能无法使用时置为 true
    public int hitCooldown;
    // 技能无法使用的原因：0 未学会，1 内力不足
    public byte errorIndex = 0;
    public int[] skillLevels = new int[8];// 技能等级
    public int rightSlot = 0;
    // 剧中角色名称
    public static final String[] heroNames = { "帕索", "西塔", "医生", "士兵", "龙族国王", "人类国王", "巴姆" };
    // 与角色名称对应的头像文件名
    public static final String[] faceFiles = { "/rFace", "/girlFace", "/doctorFace", "/soliderFace",
            "/dragonKingFace", "/peoKingFace", "/baMuFace" };
    public String[] creditLines;
    public boolean isSoundOn;
    /**
     * Set to 0 by useSkill when skill 0 is cast; the code shown never sets any other value.
     */
    public int attackTarget = -1;
    /**
     * Set by resolveAttack once the player's spawnCount reaches speedCap, with clearedRole and
     * clearRank telling which role and rank were reached.
     */
    public boolean dialogOpen;
    public int clearedRole;
    public int clearRank;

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
                graphics.drawString(lines[k], x + 4, y + scrollOffset + 5 + k * fontHeight, 20);
            }
        } else {
            // Other states scroll inside the status box below its 26-pixel header. Text starts at
            // the box bottom (y + lineHeight) and rises by scrollSpeed every second frame.
            graphics.setClip(x + 2, y + 26, w - 4, lineHeight - 26);
            if (frameCounter % 2 == 0) {
                scrollOffset += scrollSpeed;
                // Short text stops once it has climbed the box's inner height, so the first line
                // rests at the box top. Long text stops once it has climbed its own height, so the
                // last line rests at the box bottom. With a 16-pixel font, 3 lines (48 px) stop at
                // -80, and 10 lines (160 px) stop at -160. The limit is measured from messageLines
                // even though lines are drawn.
                if (messageLines.length * fontHeight <= lineHeight - 26) {
                    if (scrollOffset < -(lineHeight - 26)) {
                        scrollOffset -= scrollSpeed;
                    }
                } else if (scrollOffset < -messageLines.length * fontHeight) {
                    scrollOffset -= scrollSpeed;
                }
            }
            for (k = 0; k < lines.length; k++) {
                graphics.drawString(lines[k], x + 5, y + lineHeight + scrollOffset + k * fontHeight, 20);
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
                int cols = arrowImage.getWidth() / 24; // 图标图每行 24 像素一个
                int idx;
                // Columns 0 to 3 are the worn equipment slots; higher columns point into the
                // current bag page.
                if (equipColumn < 4) {
                    idx = equipped[equipColumn] - 1;
                } else {
                    idx = candidates[itemBase - itemRowBase] - 1;
                }
                graphics.drawImage(arrowImage, x + 8 - idx % cols * 24, y + 4 - idx / cols * 24, 20);
                graphics.setClip(x, y, w, h);
                graphics.setColor(0xFFFF00);
                // 显示选中图标右侧的名称
                graphics.drawString(equipmentTable[idx][1], x + 8 + 24 + 10, y + 4, 20);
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
                    if (animTimer == k) {
                        // The selected button (animTimer equals its index) moves 1 pixel right
                        // every other pair of frames, which gives the shake.
                        sx = frameCounter / 2 % 2;
                    }
                    // k = 0 puts the button 8 pixels in from the left edge, and k = 1 puts it 8
                    // pixels in from the right edge.
                    x2 = 8 + x + k * (w - buttonImages[0].getWidth() - 16) + sx;
                    y2 = y + h - buttonImages[0].getHeight() - 8;
                    graphics.setClip(x2, y2, buttonImages[0].getWidth(), buttonImages[0].getHeight());
                    graphics.drawImage(buttonImages[0], x2, y2, 20);
                    // buttonImages[1]有4帧
                    int x3 = x2 + (buttonImages[0].getWidth() - buttonImages[1].getWidth()) / 2;
                    int y3 = y2;
                    if (k == 1) {
                        imgYoffset = 2;
                    }
                    graphics.setClip(x3, y3, buttonImages[1].getWidth(), buttonImages[1].getHeight() / 4);
                    graphics.drawImage(buttonImages[1], x3, y3 - imgYoffset * buttonImages[1].getHeight() / 4, 20);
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
                graphics.drawImage(iconImages[0], x + 8, y + 8 - (7 - selectedSkill) * 16, 20);
                graphics.setClip(x, y, 120, lineHeight);
                graphics.setColor(0xFFFF00);
                graphics.drawString(skillTable[selectedSkill][0], x + 8 + 24 + 10,
                        y + 8, 20);
                int x4 = 0, y4 = 0;
                // The left button uses frame 3 and the right button frame 2. When rightSlot is 0,
                // only the right button is drawn.
                int y3 = 3;
                int sx = 0;
                k = 0;
                // rightSlot 为 0 时不画左边按钮
                if (rightSlot == 0) {
                    k = 1;
                }
                for (; k < 2; k++) {
                    sx = 0;
                    if (animTimer == k) {
                        sx = frameCounter / 2 % 2;
                    }
                    x4 = 8 + x + k * (w - buttonImages[0].getWidth() - 16) + sx;
                    y4 = y + h - buttonImages[0].getHeight() - 8;
                    graphics.setClip(x4, y4, buttonImages[0].getWidth(), buttonImages[0].getHeight());
                    graphics.drawImage(buttonImages[0], x4, y4, 20);
                    int x5 = x4 + (buttonImages[0].getWidth() - buttonImages[1].getWidth()) / 2;
                    int y5 = y4;
                    if (k == 1) {
                        y3 = 2;
                    }
                    graphics.setClip(x5, y5, buttonImages[1].getWidth(), buttonImages[1].getHeight() / 4);
                    graphics.drawImage(buttonImages[1], x5, y5 - y3 * buttonImages[1].getHeight() / 4, 20);
                }
                break;
            }
            case 21: {
                int cols2 = armImage.getWidth() / 24;
                // 当前位置的物品
                int idx2 = armFlags[armCursor - armScroll * 3] - 1;
                graphics.drawImage(armImage, x + 8 - idx2 % cols2 * 24, y + 4 - idx2 / cols2 * 24, 20);
                graphics.setClip(x, y, w, h);
                graphics.setColor(0xFFFF00);
                graphics.drawString(consumableTable[idx2][0], x + 8 + 24 + 10, y + 4, 20);
                k = 0;
                // The left button shows frame 0 and the right button frame 2.
                int imgYoffset = 0;
                int x2 = 0;
                int y2 = 0;
                // 画两个按钮，选中的一个抖动
                for (; k < 2; k++) {
                    int sx = 0;

                    if (animTimer == k) {
                        sx = frameCounter / 2 % 2;
                    }
                    x2 = 8 + x + k * (w - buttonImages[0].getWidth() - 16) + sx;
                    y2 = y + h - buttonImages[0].getHeight() - 8;
                    graphics.setClip(x2, y2, buttonImages[0].getWidth(), buttonImages[0].getHeight());
                    graphics.drawImage(buttonImages[0], x2, y2, 20);
                    int x3 = x2 + (buttonImages[0].getWidth() - buttonImages[1].getWidth()) / 2;
                    int y3 = y2;
                    if (k == 1) {
                        imgYoffset = 2;
                    }
                    graphics.setClip(x3, y3, buttonImages[1].getWidth(), buttonImages[1].getHeight() / 4);
                    graphics.drawImage(buttonImages[1], x3, y3 - imgYoffset * buttonImages[1].getHeight() / 4, 20);
                }
                break;
            }
            case 27: // 卖出
            case 28: { // 买进
                int cols3 = armImage.getWidth() / 24;
                // Selling reads the item page for category 25 or the bag page for category 26,
                // with two entries per cursor row. Buying reads the shop list built by
                // fillSequence.
                if (screenState == 27) {
                    if (itemCategory == 25) {
                        index = armFlags[tickCount - comboCount * 2] - 1;
                    } else if (itemCategory == 26) {
                        index = candidates[tickCount - comboCount * 2] - 1;
                    }
                } else if (screenState == 28) {
                    index = equipBytes[bossPhase - cursorCol2 * 2] - 1;
                }
                // Drawn at x + 2, y + 2 while the clip is still the icon window set above.
                graphics.drawImage(armImage, x + 2 - index % cols3 * 24, y + 2 - index / cols3 * 24, 20);
                graphics.setClip(x, y, w, h);
                graphics.setColor(0x00FF00);
                String s2 = "";
                // The name follows the category, not the screen: 25 uses consumableTable column 0,
                // and 26 uses equipmentTable column 1.
                if (itemCategory == 25) {
                    s2 = consumableTable[index][0];
                } else if (itemCategory == 26) {
                    s2 = equipmentTable[index][1];
                }
                graphics.drawString(s2, x + 2 + 24 + 10, y + 2, 20);
                String[] labels = sellOptions; // 卖出，取消
                if (screenState == 28) {
                    labels = buyOptions; // 买进，取消
                }
                // Text labels replace the button images here. The selected one turns red and
                // shakes, and the second label is pushed against the right edge by its own width.
                for (int n = 0; n < labels.length; n++) {
                    graphics.setColor(0xFFFF00);
                    int sx2 = 0;
                    if (animTimer == n) {
                        graphics.setColor(0xFF0000);
                        sx2 = frameCounter / 2 % 2;
                    }
                    graphics.drawString(labels[n], x + 5 + n * (w -
                            font.stringWidth(labels[n]) - 5) + sx2, y + h - fontHeight - 4, 20);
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
                                && Math.abs(centerX - targetX) <= 30 && isInRange(actors[t])) {
                            boolean hit = false;
                            // Poses 5 and 7 probe points at 0, 1/4 and 1/2 of the attacker's
                            // width; poses 6 and 8 probe mostly at 3/4 and the full width. The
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
                                        int damage = attacker.jumpPower - actors[t].gravity;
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
                                            .inBody(attacker.worldX,
                                                    attacker.worldY + attacker.cellH / 2)
                                            || actors[t]
                                            .inBody(attacker.worldX
                                                            + attacker.cellW * 3 / 4,
                                                    attacker.worldY + attacker.cellH / 2)
                                            || actors[t]
                                            .inBody(attacker.worldX + attacker.cellW,
                                                    attacker.worldY + attacker.cellH / 2)
                                            || actors[t]
                                            .inBody(attacker.worldX,
                                                    attacker.worldY + attacker.cellH * 2 / 3)
                                            || actors[t]
                                            .inBody(attacker.worldX
                                                            + attacker.cellW * 3 / 4,
                                                    attacker.worldY + attacker.cellH * 2 / 3)
                                            || actors[t]
                                            .inBody(attacker.worldX + attacker.cellW,
                                                    attacker.worldY + attacker.cellH * 2 / 3)) {
                                        int damage = attacker.jumpPower - actors[t].gravity;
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
                                // A kill means hp fell below zero, after which hp is clamped to 0.
                                // Only sprites not on team 0 are flagged dead, so team-0 sprites,
                                // the player included, are left for other code to handle.
                                if (actors[t].hp < 0) {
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

                                    addHitEffect(actors[t]);
                                    // Killing the actor with index 10 loads the end scene.
                                    if (actors[t].index == 10) {
                                        goToEndScene();
                                    }
                                } else {
                                    // On a non-lethal hit, the number shown is the attacker's
                                    // jumpPower, not the damage actually taken. Resetting
                                    // hintTimer once it has reached 20 restarts its display, and a
                                    // timer still running is left alone.
                                    actors[t].damageValue = attacker.jumpPower;
                                    if (actors[t].hintTimer >= 20) {
                                        actors[t].hintTimer = 0;
                                    }
                                }

                                if (attacker == player && (player.index == 0 || player.index == 2)) {
                                    // Every hit by the player in role 0 or 2 adds a fifth of the
                                    // victim's jumpPower, for example 45 / 5 = 9. On reaching
                                    // speedCap the value is clamped and the dialog flags are set,
                                    // with rank 1 for role 0 and rank 3 for role 2.
                                    player.spawnCount = player.spawnCount + actors[t].jumpPower / 5;
                                    if (player.spawnCount >= player.speedCap) {
                                        player.spawnCount = player.speedCap;
                                        int mode = 1;
                                        if (player.index == 2) {
                                            mode = 3;
                                        }

                                        dialogOpen = true;
                                        clearedRole = player.index;
                                        clearRank = mode;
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
     * Rewards the player for a kill. Defence adds to stunTime, then a roll of 0 to 4 picks the
     * prize: 0 gold, 1 a consumable, 2 equipment, 3 or 4 energy.
     */
    public void dropLoot(Sprite victim) {
        player.stunTime += victim.gravity;
        int roll = Math.abs(random.nextInt()) % 5;
        boolean leveled = false;
        if (roll >= 3) {
            addEnergy(victim.jumpPower);
        }

        if (roll == 0) {
            // Gold is a tenth of the victim's jumpPower, rounded down, so a victim with 45 gives
            // 4.
            player.barWidth += victim.jumpPower / 10;
            player.text = "得到金币 " + victim.jumpPower / 10;
        } else if (roll == 1) {
            int pick = Math.abs(random.nextInt()) % itemIds.length;
            // Codes are stored as row + 1. When addOrnament returns false, the "box full" message
            // is shown instead.
            if (addOrnament((byte) (itemIds[pick] + 1))) {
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
        if (levelUp(player.cooldown)) {
            leveled = true;
            player.text = "升级到" + player.cooldown + "级";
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
     * Skill numbers outside 0 to 7 are ignored. On failure isFlying is set, hitCooldown restarts
     * at 0 and errorIndex records the reason, and no mana is spent.
     */
    public void useSkill(int skill) {
        if (skill >= 0 && skill < 8) {
            if (skillLevels[skill] > 0) {
                // player.moveX acts as current mana here. Skill 2 needs 25 and fails with
                // errorIndex 1 below that.
                if (player.moveX < levelTable[skill][1]) {
                    isFlying = true;
                    hitCooldown = 0;
                    errorIndex = 1;
                } else {
                    int frame = 0;
                    if (skill == 0) {
                        attackTarget = skill;
                    }

                    // The cost is taken before the effect is built. Damage grows by 3 per skill
                    // level, so skill 2 at level 2 deals 35 + 6 = 41.
                    addMana(-levelTable[skill][1]);
                    int damage = levelTable[skill][0] + 3 * skillLevels[skill];
                    switch (skill) {
                        case 0: {
                            // Each cast replaces armorImages with a fresh one-element array
                            // holding that skill's picture. Skill 0 also starts at frame 2.
                            armorImages = new Image[1];
                            armorImages[0] = loadImage("/mg0.png");
                            frame = 2;
                            break;
                        }
                        case 1: {
                            armorImages = new Image[1];
                            armorImages[0] = loadImage("/mg1.png");
                            break;
                        }
                        case 2: {
                            armorImages = new Image[1];
                            armorImages[0] = loadImage("/mg2.png");
                            break;
                        }
                        case 3: {
                            armorImages = new Image[1];
                            armorImages[0] = loadImage("/mg3.png");
                            break;
                        }
                        case 4: {
                            armorImages = new Image[1];
                            armorImages[0] = loadImage("/mg4.png");
                            break;
                        }
                        case 5: {
                            armorImages = new Image[1];
                            armorImages[0] = loadImage("/mg5.png");
                            break;
                        }
                        case 6: {
                            armorImages = new Image[1];
                            armorImages[0] = loadImage("/mg6.png");
                            break;
                        }
                        case 7: {
                            armorImages = new Image[1];

                            armorImages[0] = loadImage("/mg6.png");
                            break;
                        }
                        default:
                            break;
                    }

                    // The skill effect starts at the player's top-left position, with type equal
                    // to the skill number and team 0.
                    addEffect(new Barrage(armorImages[0], player.worldX, player.worldY, damage, skill, 0,
                            (byte) frame));
                }
            } else {
                isFlying = true;
                hitCooldown = 0;
                errorIndex = 0;
            }
        }
    }

    public void addHitEffect(Sprite target) {
        // The death picture is placed at the target with no damage and type -1, belonging to the
        // target's team.
        addEffect(new Barrage(deadImage, target.worldX, target.worldY, 0, -1, target.team, (byte) 1));
    }

    public void goToEndScene() {
        // The scene change is routed through checkCondition with the end script name, using the
        // current scene.
        checkCondition(currentScene, "/end.s");
    }

    /**
     * Uses the shared armorImages slot just as skills do, and places a type -3 effect at the
     * player that carries the player's jumpPower and team.
     */
    public void spawnDragon() {
        armorImages = new Image[1];
        armorImages[0] = loadImage("/dragon0.png");
        addEffect(new Barrage(armorImages[0], player.worldX, player.worldY, player.jumpPower, -3, player.team,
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
            backgroundImage = loadImage(faceFiles[index] + ".png");
            mapImage = loadImage("/p.png");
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
        creditLines = wrapText(text, screenWidth - 20);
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
     * Copies one page of ornamentSlots into armFlags, with the same bound: start + armFlags.length
     * must fit within ornamentSlots.
     */
    public void loadItemStates(int start) {
        for (int i = 0; i < armFlags.length; i++) {
            armFlags[i] = ornamentSlots[start + i];
        }
    }

    /**
     * Builds shop codes as value + 1 and pads with 0 past the end of indexArray. With start 6 and
     * four slots, the result is 7, 8, 0, 0.
     */
    public void fillSequence(int start) {
        for (int i = 0; i < equipBytes.length; i++) {
            if (i + start < indexArray.length) {
                equipBytes[i] = (byte) (indexArray[i + start] + 1);
            } else {
                equipBytes[i] = 0;
            }
        }
    }

}
