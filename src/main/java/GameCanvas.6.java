/*
 * Game canvas for a tile-map role-playing screen. It builds pop-up info and status boxes by
 * filling messageLines, menuWidth and menuHeight and switching the static screenState. It draws
 * the two-layer map through a wrap-around off-screen buffer, redrawing only the newly visible rows
 * and columns. It also turns held-key flags into diagonal moves and turns nearby sprites toward
 * the player. bufferGraphics, backgroundTile, backImage and the map tables must be set before
 * drawBackground runs. Setting drawing to true forces one full buffer rebuild.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    public static final String[] transformMessages = {"变成威猛的独角龙! ", "变回到 ", "攻击: ", " 防御: "};
    public static String noRecordText = "没有记录";
    public boolean soundOn;
    public boolean running;
    public boolean leftHeld;
    public boolean rightHeld;
    public boolean fireHeld;
    public boolean battleOver;
    public boolean bossAlive;
    /**
     * Holds the screenState that was current when openItemInfo opened a detail box, so the box can
     * go back to it.
     */
    public static byte returnState;
    public static Image armImage;

    public static final String[] buyOptions = {"买进", "取消"};

    public static final String[] levelUpMessages = {"下等级未达到，不可以升级", "可以升级"};
    public static final String[] skillInfoLabels = {"伤害：", "消耗魔法：", "最大等级：", "需要技能点："};
    public static final String[] skillErrors = {"没有足够的技能点", "不可以升级！"};
    public static final String[] detailHeaders = {"属性", "说明"};
    public static final String[] statNames = {"生命", "力量", "防御", "内力提升", "需要等级"};
    public static final String[] statLabels = {"血", "内力"};

    /**
     * Row index is the skill index used with selectedSkill and skillLevels, so the eight rows must
     * stay in step with the eight-entry skillLevels array.
     */
    public static final int[][] levelTable = {
            //伤害 消耗魔法  最大等级  需要技能点
            {0, 30, 6, 2},
            {30, 20, 4, 6},
            {35, 25, 6, 8},
            {40, 30, 5, 10},
            {50, 35, 4, 13},
            {60, 40, 5, 15},
            {70, 45, 5, 20},
            {80, 30, 6, 30}
    };

    public static final String[] onOffLabels = {"关", "开"};

    //mode
    public static byte screenState;

    public static Image[] buttonImages;

    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final int fontHeight = font.getHeight();

    //根据不同的手机，有不同的屏幕尺寸
    public static int screenWidth;
    public static int screenHeight;

    public static Image[] cellImages;

    public static Image[] listImages;

    public static Image[] effectImages;

    public static Image cursorImage;

    public static Image[] monsterImages;

    //装载地图信息的表格
    public byte[][] equipTable, itemTable;

    public Image backImage;

    //声明精灵
    public static Sprite player;
    //控制全局偏移量
    public int offsetX, offsetY;
    //地图的封装
    public int mapCols, mapRows, tileWidth, tileHeight, animFrame, hitCount;

    /**
     * blocked and inBattle are read in canAct after each tryMove call to choose between reversing,
     * reverting or marking the sprite as able to move.
     */
    public boolean blocked, inBattle;//判断精灵是否碰到地图

    public static int frameCounter;

    public int scrollOffset = 0;//滚动条

    public static String[] messageLines;

    //限制list显示的内容
    public static final int lineHeight = (fontHeight * 5) + 26;
    public static int menuWidth;
    public static int menuHeight;

    public boolean isShopOpen;
    //地图缓存图
    public Image backgroundTile;

    //缓存图片和图形
    public static Graphics bufferGraphics, graphics;
    //缓存基准值
    public int cachedLeft, cachedTop, cachedRight, cachedBottom;
    //缓存图片大小
    public int bufferWidth, bufferHeight;
    //是否需要重绘
    public boolean drawing;

    //游戏菜单滑板
    public Slider gameMenu;

    /**
     * The item arrays hold 1-based ids, and 0 is never turned into an index here. openItemInfo
     * subtracts one before indexing the stat and name tables.
     */
    public static byte[] equipped, candidates, armFlags, equipBytes;

    public static int equipColumn, itemBase, itemRowBase, armScroll, armCursor, animTimer, tickCount, comboCount, bossPhase, cursorCol2;

    public int mapCapacity;

    public int attackRange = 5;

    public int selectedSkill;

    public int gems = 0;

    //技能等级
    public int[] skillLevels = new int[8];

    public int menuChoice = 0;

    /**
     * Resets the pop-up counters and records the return screen before anything else. Variant -1
     * builds the skill box. Variants 0 to 5 only pick a 1-based item id from one of the item
     * arrays, and the shared code below formats it. Variant -1 matches neither formatting branch,
     * so its skill text survives.
     */
    public void openItemInfo(int variant) {
        frameCounter = 0;
        animTimer = 0;
        scrollOffset = 0;
        returnState = screenState;
        int turn = 0;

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
            animTimer = 1;

            //最大等级判断
            if (skillLevels[selectedSkill] >= levelTable[selectedSkill][2]) {
                extra = "已经达到最大等级，不能再升级";
            }

            // Upgrade needs selectedSkill not above gems and the level below its cap. Example:
            // skill 2 at level 4 with cap 6 and gems 3 passes. A skill at its cap fails here, so
            // the max-level message is never overwritten.
            if (selectedSkill <= gems && skillLevels[selectedSkill] < levelTable[selectedSkill][2]) {
                extra = levelUpMessages[1];//可以升级
                menuChoice = 1;//"确认"可以点击
                animTimer = 0;//可以点击确认
            }

            //未学习的技能需要消耗技能点学会
            String stats = skillTable[selectedSkill][1] + '\n' + skillInfoLabels[0] + levelTable[selectedSkill][0] + '\n' + skillInfoLabels[1] + levelTable[selectedSkill][1] + '\n' + skillInfoLabels[2] + levelTable[selectedSkill][2] + '\n' + "技能等级：" + skillLevels[selectedSkill] + '\n' + extra + '\n';
            // Only a skill that has not been learned (level 0) also shows the skill points needed
            // from column 3.
            if (skillLevels[selectedSkill] == 0) {
                stats += skillInfoLabels[3] + levelTable[selectedSkill][3] + '\n';
            }
            messageLines = wrapText(stats, 100);//自动换行
            screenState = 19;
        }
        // 进入武器查看
        else if (variant == 0) {
            // 前四个是配备，后面是候选
            if (equipColumn < 4) {
                turn = equipped[equipColumn] - 1;
            } else {
                turn = candidates[itemBase - itemRowBase] - 1;
            }
            screenState = 18;
        }
        //进入道具查看
        else if (variant == 1) {
            // Three items per scroll row. Example: armCursor 7 with armScroll 2 gives slot 1.
            turn = armFlags[armCursor - armScroll * 3] - 1;
            screenState = 21;
        }
        //道具查看，价格减半
        else if (variant == 2) {
            // Two items per row here. Variant 4 uses the same formula on candidates.
            turn = armFlags[tickCount - comboCount * 2] - 1;
            screenState = 27;
        }
        //道具查看
        else if (variant == 3) {
            turn = equipBytes[bossPhase - cursorCol2 * 2] - 1;
            screenState = 28;
        }
        // 武器查看，价格减半
        else if (variant == 4) {
            turn = candidates[tickCount - comboCount * 2] - 1;
            screenState = 27;
        }
        // 装备查看
        else if (variant == 5) {
            turn = equipBytes[bossPhase - cursorCol2 * 2] - 1;
            screenState = 28;
        }

        int value = 0;//道具价格
        String stats;

        // Variants 0, 4 and 5 read monsterStats and equipmentTable. Variants 1 to 3 read
        // armorStats and consumableTable.
        if (variant == 0 || variant == 4 || variant == 5) {
            // 武器或者装备
            value = monsterStats[turn][5];//价格
            if (variant == 4) {
                // Integer halving rounds down. Example: a price of 45 is shown as 22.
                value = value / 2;
            }
            stats = detailHeaders[0] + "：" + equipmentTable[turn][2] + "\n" + detailHeaders[1] + "：" + equipmentTable[turn][3] + "\n" + statNames[0] + "：" + "+" + monsterStats[turn][1] + "\n" + statNames[1] + "：" + "+" + monsterStats[turn][2] + "\n" + statNames[2] + "：" + "+" + monsterStats[turn][3] + "\n" + statNames[3] + "：" + monsterStats[turn][4] + "\n" + statNames[4] + "：" + "+" + monsterStats[turn][6] + "\n" + "价格" + "：" + value + "金币";
            messageLines = wrapText(stats, 100);//自动换行
        } else if (variant >= 1 && variant <= 3) {
            // 道具
            value = armorStats[turn][5];
            if (variant == 2) value /= 2;
            String bonus = "";
            // Column 0 picks which bonus line appears. Type 0 shows column 1, type 1 shows column
            // 4, and any other type adds no bonus line.
            if (armorStats[turn][0] == 0) {
                bonus = statLabels[0] + "：" + "+" + armorStats[turn][1] + "\n";//回血的道具
            } else if (armorStats[turn][0] == 1) {
                bonus = statLabels[1] + "：" + "+" + armorStats[turn][4] + "\n";//内力的道具
            }
            messageLines = wrapText(detailHeaders[0] + "：" + consumableTable[turn][1] + "\n" + detailHeaders[1] + "：" + consumableTable[turn][2] + "\n" + bonus + "价格" + "：" + value + "金币", 100);
        }
        menuWidth = 138;
        // Height is the five-line text area plus one more font line and a 20 pixel margin.
        menuHeight = lineHeight + fontHeight + 20;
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
    public Image[] loadPlayerImages() {
        Image[] resultImages = new Image[3];
        for (int j = 0; j < 3; j++) {
            resultImages[j] = loadImage("/p" + j + ".png");
        }
        return resultImages;
    }

    /**
     * Builds gameMenu from gameMenu.png, passing positions one image height below and above the
     * bottom edge. It also loads p0 to p2 into monsterImages and enters screen state 15.
     */
    public void initGameMenu() {
        //下面的工具转换栏
        cursorImage = loadImage("/dao.png");
        cellImages = new Image[1];
        cellImages[0] = loadImage("/gameMenu.png");//图
        gameMenu = new Slider(cellImages, null, 0, screenHeight + cellImages[0].getHeight(), 0, screenHeight - cellImages[0].getHeight(), 0, -5, 20, (byte) 1);
        monsterImages = loadPlayerImages();
        screenState = 15;
        frameCounter = 0;
    }

    /**
     * Any key release clears every input flag at once, so a key still held loses its flag until it
     * is pressed again.
     */
    public final void keyReleased(int keyCode) {
        this.isShopOpen = false;
        this.bossAlive = false;
        this.battleOver = false;
        this.fireHeld = false;
        this.rightHeld = false;
        this.leftHeld = false;
        this.running = false;
        this.soundOn = false;
    }

    /**
     * soundOn with leftHeld or rightHeld sends 5 or 6, and running with leftHeld or rightHeld
     * sends 7 or 8. The first matching pair wins, so the order of checks sets priority when more
     * flags are held.
     */
    public void handleDiagonalInput() {
        //斜上
        if (soundOn && leftHeld) {
            handleTap(5);
        }
        //斜上
        else if (soundOn && rightHeld) {
            handleTap(6);
        }
        //斜下
        else if (running && leftHeld) {
            handleTap(7);
        }
        //斜下
        else if (running && rightHeld) {
            handleTap(8);
        }
    }

    /**
     * Faces the sprite toward the player when it is close, then tries each direction in s.keys and
     * restores the original pose. The sprite's state becomes 1 only when inBattle was set after at
     * least one attempt.
     */
    public boolean canAct(Sprite s) {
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
        boolean canMove = false;
        byte currentState = s.pose;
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
                    revertStep(s);
                }
            }
            if (inBattle) canMove = true;
        }
        // Puts back the pose saved before the trial moves, so the loop never changes which way the
        // sprite ends up facing.
        s.setPose(currentState);
        if (canMove) {
            s.setState((byte) 1);
        }
        return false;
    }

    //利用循环缓存图绘制地图背景，只补绘新进入视野的行列
    public void drawBackground() {

        // animFrame and hitCount are the buffer's column and row counts, so each map cell (c, r)
        // lives at buffer cell (c mod animFrame, r mod hitCount). Example: offsetX -40 with
        // tileWidth 16 gives first column 2.
        int offsetCol = -offsetX / tileWidth;
        int endCol = offsetCol + animFrame - 1;
        int offsetRow = -offsetY / tileHeight;
        int endRow = offsetRow + hitCount - 1;


        if (drawing)//需要整体重绘
        {
            drawing = false;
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
            int turn, sn;
            // Scrolling left redraws from the new first column up to just before the old one. The
            // cap at endCol stops a jump wider than the buffer from drawing the same buffer cell
            // twice.
            if (offsetCol < cachedLeft) {
                turn = offsetCol;
                sn = cachedLeft - 1;
                if (sn > endCol) {
                    sn = endCol;
                }
            } else {
                // Scrolling right starts after the old last column. After a long jump it starts
                // instead at the new first column.
                turn = cachedRight + 1;
                sn = endCol;
                if (turn < offsetCol) {
                    turn = offsetCol;
                }
            }
            drawTiles(turn, cachedTop, sn, cachedBottom);
            cachedLeft = offsetCol;
            cachedRight = endCol;
        }

        if (cachedTop != offsetRow) {
            //纵向滚动：补绘新出现的行
            int turn, sn;
            if (offsetRow < cachedTop) {
                turn = offsetRow;
                sn = cachedTop - 1;
                if (sn > endRow) {
                    sn = endRow;
                }
            } else {
                turn = cachedBottom + 1;
                sn = endRow;
                if (turn < offsetRow) {
                    turn = offsetRow;
                }
            }
            drawTiles(cachedLeft, turn, cachedRight, sn);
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
                graphics.drawImage(backgroundTile, -bufferLeft, -bufferTop, Graphics.TOP | Graphics.LEFT);
            } else {
                //展示top
                graphics.setClip(0, 0, screenWidth, bufferHeight - bufferTop);
                graphics.drawImage(backgroundTile, -bufferLeft, -bufferTop, Graphics.TOP | Graphics.LEFT);
                //展示bottom
                graphics.setClip(0, bufferHeight - bufferTop, screenWidth, bufferBottom);
                graphics.drawImage(backgroundTile, -bufferLeft, bufferHeight - bufferTop, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            if (bufferBottom > bufferTop) {
                //展示LEFT
                graphics.setClip(0, 0, bufferWidth - bufferLeft, screenHeight);
                graphics.drawImage(backgroundTile, -bufferLeft, -bufferTop, Graphics.TOP | Graphics.LEFT);
                //展示RIGHT
                graphics.setClip(bufferWidth - bufferLeft, 0, bufferRight, screenHeight);
                graphics.drawImage(backgroundTile, bufferWidth - bufferLeft, -bufferTop, Graphics.TOP | Graphics.LEFT);

            } else {
                //展示LEFT TOP
                graphics.setClip(0, 0, bufferWidth - bufferLeft, bufferHeight - bufferTop);
                graphics.drawImage(backgroundTile, -bufferLeft, -bufferTop, Graphics.TOP | Graphics.LEFT);
                //展示RIGHT TOP
                graphics.setClip(bufferWidth - bufferLeft, 0, bufferRight, bufferHeight - bufferTop);
                graphics.drawImage(backgroundTile, bufferWidth - bufferLeft, -bufferTop, Graphics.TOP | Graphics.LEFT);

                //展示LEFT_BOTTOM
                graphics.setClip(0, bufferHeight - bufferTop, bufferWidth - bufferLeft, bufferBottom);
                graphics.drawImage(backgroundTile, -bufferLeft, bufferHeight - bufferTop, Graphics.TOP | Graphics.LEFT);

                //展示RIGHT_BOTTOM
                graphics.setClip(bufferWidth - bufferLeft, bufferHeight - bufferTop, bufferRight, bufferBottom);
                graphics.drawImage(backgroundTile, bufferWidth - bufferLeft, bufferHeight - bufferTop, Graphics.TOP | Graphics.LEFT);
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
        int idx = backImage.getWidth() / tileWidth;
        bufferGraphics.setColor(0);
        //绘制二级缓存的每一个位置
        for (int i = startCol; i <= endCol; i++) {
            if (i < 0 || i >= mapCols) continue;
            sx = (i % animFrame) * tileWidth;
            for (int j = startRow; j <= endRow; j++) {
                if (j < 0 || j >= mapRows) continue;
                sy = (j % hitCount) * tileHeight;
                int idx1 = equipTable[i][j];
                if (idx1 < 0) idx1 *= -1;
                // Example: with 10 tiles per tileset row, the value 23 gives column 2, row 2.
                int col = (idx1 - 1) % idx;//横坐标
                int row = (idx1 - 1) / idx;//纵坐标
                int tx = col * tileWidth;//图片横坐标
                int ty = row * tileHeight;//图片纵坐标
                bufferGraphics.setClip(sx, sy, tileWidth, tileHeight);
                if (idx1 != 0) {
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    bufferGraphics.drawRegion(backImage, tx, ty, tileWidth, tileHeight, 0, sx, sy, 20);
                } else if (idx1 == 0) {
                    // Index 0 clears the cell with the black colour set before the loop, so the
                    // base layer always overwrites the old buffer contents.
                    bufferGraphics.fillRect(sx, sy, tileWidth, tileHeight);
                }


                idx1 = itemTable[i][j];
                if (idx1 < 0) idx1 *= -1;
                col = (idx1 - 1) % idx;//横坐标
                row = (idx1 - 1) / idx;//纵坐标
                tx = col * tileWidth;//图片横坐标
                ty = row * tileHeight;//图片纵坐标
                // The upper layer is drawn over the base tile without clearing, and only for
                // values from 1 to mapCapacity - 1. The clip set for the base tile still bounds
                // it.
                if (idx1 != 0 && idx1 <= mapCapacity - 1) {
                    bufferGraphics.drawRegion(backImage, tx, ty, tileWidth, tileHeight, 0, sx, sy, 20);
                }


            }
        }
    }

}
