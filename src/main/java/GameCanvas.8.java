/*
 * Draws the in-game overlays of a tile-map game on a MIDP canvas and moves the player across that
 * map. Every draw method paints through the shared static graphics and reads the static player,
 * screen size and images, so graphics must be set before any of them runs. A tap goes handleTap,
 * then tryMove, which probes map tiles through isWalkable and checks overlaps with actors on
 * screen, then moveFocus. moveFocus either scrolls the map with scrollMap or moves the player on
 * screen. offsetX and offsetY hold the map scroll, which stays between the screen size minus the
 * map size and zero, and the scrolling, range and focus checks all share it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    public static final String[] transformMessages = {"变成威猛的独角龙! ", "变回到 ", "攻击: ", " 防御: "};
    public static String noRecordText = "没有记录";
    public static final String[] equipSlotNames = {"颈链", "武器", "胸甲", "手指", "装备"};
    public static final String[] shopTitles = {"物品店铺", "装备店铺"};
    public static final String[] buyOptions = {"买进", "取消"};
    public static final String[] sellOptions = {"卖出", "取消"};
    public static String[] pauseMenuItems = {"返回游戏", "声音：", "保存游戏", "退出游戏"};
    public static final String[] onOffLabels = {"关", "开"};
    public static final String[] skillInfoLabels = {"伤害：", "消耗魔法：", "最大等级：", "需要技能点："};
    public static final String[] skillUpgradeErrors = {"没有足够的技能点", "不可以升级！"};
    public static final String[] artErrors = {"不能使用此法术！", "法力不够！"};
    public static final String[] dragonMessages = {"龙兽是不能得到", "罗杰的帮助的！"};
    public static final String[] infoTabs = {"属性", "说明"};
    public static final String[] barLabels = {"血", "内力"};
    public static String[] textLines;
    public static final String[] itemColumnNames = {"ID", "道具名字", "生命", "力量", "防御", "内力", "佩带部位", "道具描述"};
    /**
     * Picks entries of itemColumnNames by position, so 0, 1, 3, 4, 5 choose ID, name, 力量, 防御 and
     * 内力, skipping 生命 at index 2.
     */
    public static final byte[] itemColumnIndices = {0, 1, 3, 4, 5};
    // One row per skill: damage, mana cost, max level, skill points needed
    public static final int[][] skillStats = {{0, 30, 6, 2}, {30, 20, 4, 6}, {35, 25, 6, 8}, {40, 30, 5, 10}, {50, 35, 4, 13},
            {60, 40, 5, 15}, {70, 45, 5, 20}, {80, 30, 6, 30}};
    public boolean isActive;
    /**
     * In MIDP constants (0, 1, 0) means system face, bold style, medium size; altFont uses the
     * same arguments.
     */
    public static final Font font = Font.getFont(0, 1, 0);
    public static final Font altFont = Font.getFont(0, 1, 0);
    /**
     * Used as the row spacing of menus and labels, and with 6 added as the height of the message
     * bar.
     */
    public static final int fontHeight = font.getHeight();
    public static Scene currentScene;
    public static int screenWidth;
    public static int screenHeight;
    public static Image[] backgroundTiles;
    public static Image[] statusBarImages;
    public static Image iconImage;
    public static Image[] listImages;
    public static Image[] iconImages;
    public static Image[] babyImages;
    /**
     * Indexes onOffLabels to show the on/off text of pause menu item 1, so it must stay 0 or 1
     * there.
     */
    public static byte difficulty = 1;
    /**
     * drawHeroes clips babyImages[4] to width * energyScale / 400, so 400 shows the full bar and
     * 200 shows half.
     */
    public static int energyScale = 400;
    /**
     * Indexed [tileX][tileY]; isWalkable needs this value above zero and itemTable's value at
     * least zero.
     */
    public byte[][] equipTable;
    public byte[][] itemTable;
    public static Sprite player;
    public static int actorCount;
    /**
     * Fixed capacity of 200 slots; only the first actorCount entries are scanned by the lookups
     * and tryMove.
     */
    public static Sprite[] actors = new Sprite[200];
    public static MapObject[] mapObjects = new MapObject[200];
    /**
     * Scroll of the map in pixels: zero at the left edge, down to screenWidth - mapCols *
     * tileWidth at the right; a world x shows on screen at worldX + offsetX.
     */
    public int offsetX;
    public int offsetY;
    public int mapCols;
    public int mapRows;
    public int tileWidth;
    public int tileHeight;
    /**
     * Reset to -1 by handleTap; tryMove sets it to the team of the actor touched, or to the moving
     * sprite's team when a battle overlap is found.
     */
    public int actorIndex;
    /**
     * tryMove sets it to 0 before each tile probe, so after a blocked move it is 0, and after an
     * off-map move it stays -1.
     */
    public int collisionIndex;
    public boolean blocked;
    public boolean inBattle;
    /**
     * handleTap keeps the last tile index here so a tile command fires only once until the player
     * steps onto another tile.
     */
    public int expAmount;
    public static int frameCounter;
    public int menuIndex = 0;
    public static int menuWidth;
    public static int menuHeight;
    public long lastTime;
    public static Graphics graphics;
    /**
     * When 3, pause item 1 is shown without its on/off suffix.
     */
    public static int gameMode;
    public static int gameState;
    /**
     * Parallel to commandIds: indexOfCommand matches an id and only accepts the slot when this
     * name is non-null.
     */
    public String[] commandNames;
    public int[] commandIds;
    public String messageText;
    public int messageWidth;
    /**
     * Left x of the clip the scrolling message text is drawn in, keeping the text clear of the
     * "消息：" label.
     */
    public int lastHeal;
    /**
     * While true, drawMessageBar paints and animates the bar; hideMessage clears it.
     */
    public boolean isDefeated;
    /**
     * Vertical slide offset of the bar text: 0 when fully shown, -(fontHeight + 6) when fully
     * hidden.
     */
    public int messageY;
    /**
     * Pixels the bar slides per frame; it is multiplied by the direction in attackSpeed.
     */
    public int attackRange = 5;
    /**
     * Slide direction of the message bar: positive slides it in, -1 slides it out.
     */
    public int attackSpeed = 1;
    public boolean isAnimating;
    /**
     * Current x of the scrolling message text; it falls by 3 pixels per frame.
     */
    public int animSpeed;
    public int comboTimer = 0;
    /**
     * 1 while the message text is scrolling, 0 before it starts and after the pass ends.
     */
    public int lastDamage;
    public int heroIndex = 0;
    public int labelOffset = 0;
    public int comboScore = 0;
    /**
     * State of the skill label slide in drawEnemies: 0 in, 1 hold, 2 out.
     */
    public static int labelState = 2;
    public int auxCount;
    public int labelWidth;
    /**
     * Counts rows at the bottom of the icon column drawEnemies leaves without the iconImages[1]
     * overlay.
     */
    public int gems = 0;
    public boolean running;
    /**
     * Frames the spell error has shown; drawSpellWarning never resets it, so whoever sets running
     * must zero it for a full display.
     */
    public int spellWarnTicks;
    public boolean fightStarted;
    public int deathTimer;
    public boolean autoCharge;
    public int frameCount;
    public boolean isBossDead;
    public int dragonWarnTicks;
    /**
     * Picks which artErrors message drawSpellWarning shows.
     */
    public byte errorIndex = 0;
    /**
     * Current level of each of the eight skills, shown in the sliding label.
     */
    public int[] skillLevels = new int[8];
    public int pendingValue;
    public String commandText = "";

    // Slides the message bar in, scrolls the message text once, then slides it out
    public void drawMessageBar() {
        if (isDefeated) {
            drawPanelFrame(backgroundTiles, 0, 0, screenWidth, fontHeight + 6);
            // Once the bar has fully slid in and scrolling has not started, the text is placed at
            // the right screen edge to begin its pass.
            if (attackSpeed > 0 && lastDamage == 0 && messageY >= 0) {
                messageY = 0;
                isAnimating = true;
                animSpeed = screenWidth;
                lastDamage = 1;
                comboTimer = 0;
            }
            // Slides in steps of attackRange: with fontHeight 12 the bar is 18 high, so from -18
            // it goes -13, -8, -3, 2, and the check above then snaps 2 back to 0. Sliding out goes
            // 0, -5 and on to -20.
            if (attackSpeed > 0 && messageY < 0 || attackSpeed < 0 && messageY > -(fontHeight + 6)) {
                messageY += attackSpeed * attackRange;
            }
            graphics.setClip(0, 0, screenWidth, fontHeight + 6);
            graphics.setColor(0xffff00);
            graphics.drawString("消息：", 4, messageY + 3, 20);
            if (lastDamage >= 1) {
                animSpeed -= 3;
                // The clip runs from lastHeal to 4 pixels short of the right edge, so the text
                // never covers the label.
                graphics.setClip(lastHeal, 3, screenWidth - lastHeal - 4, fontHeight + 6);
                graphics.setColor(0xffffff);
                graphics.drawString(new StringBuffer(messageText).toString(), animSpeed, messageY + 3, 20);
                // The pass ends once the text x falls below minus its width minus the clip width;
                // with screenWidth 176, lastHeal 40 and messageWidth 100 the limit is -232, which
                // takes 136 frames from 176 at 3 pixels each.
                if (animSpeed < -messageWidth - (screenWidth - lastHeal - 4)) {
                    comboTimer++;
                    animSpeed = screenWidth;
                    // After one full pass the scroll stops and the bar turns to slide out.
                    if (comboTimer >= 1) {
                        lastDamage = 0;
                        attackSpeed = -1;
                    }
                }
            }
            // Fully slid out, so the bar is switched off.
            if (attackSpeed < 0 && messageY <= -(fontHeight + 6)) {
                hideMessage();
            }
        }
    }

    public void hideMessage() {
        isDefeated = false;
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
        // Clips the bar to rangeX / rangeY of its 94 pixels, so 30 of 60 shows 47 pixels. rangeY
        // must not be zero.
        graphics.setClip(x + 41, y + 13, 94 * player.rangeX / player.rangeY, 15);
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
        graphics.drawImage(statusBarImages[0], x, y, 20);
        graphics.setClip(rightX, y, statusBarImages[0].getWidth() / 2, statusBarImages[0].getHeight());
        graphics.drawImage(statusBarImages[0], rightX - statusBarImages[0].getWidth() / 2, y, 20);
        int halfW = statusBarImages[1].getWidth() / 2;
        int barH = statusBarImages[1].getHeight();
        // The orb fills from the bottom. With barH 40 and hp 25 of 100, the clip is 10 pixels high
        // and starts 30 below the top. maxHp must not be zero.
        graphics.setClip(x + 4, y + 11 + (barH - player.hp * barH / player.maxHp), halfW, player.hp * barH / player.maxHp);
        graphics.drawImage(statusBarImages[1], x + 4, y + 11, 20);
        // The second orb draws the same image shifted left by half its width, so only its right
        // half shows, filled by moveX / moveY.
        graphics.setClip(x + 156, y + 11 + (barH - player.moveX * barH / player.moveY), halfW, player.moveX * barH / player.moveY);
        graphics.drawImage(statusBarImages[1], x + 156 - halfW, y + 11, 20);
    }

    public void drawHud() {
        graphics.setClip(screenWidth - iconImage.getWidth(), 4, iconImage.getWidth(), iconImage.getHeight());
        graphics.drawImage(iconImage, screenWidth - iconImage.getWidth(), 4, 20);
        graphics.setColor(65280);
        // Scales the player position onto a 20-pixel minimap: worldX 320 on a 640-pixel-wide map
        // gives dotX 10.
        int dotX = 20 * player.worldX / (mapCols * tileWidth);
        int dotY = 20 * player.worldY / (mapRows * tileHeight);
        // The dot is drawn for two frames and hidden for two, so it blinks.
        if (frameCounter / 2 % 2 == 0) {
            graphics.fillRect(screenWidth - iconImage.getWidth() + 7 + dotX, 10 + dotY, 1, 1);
        }
    }

    /**
     * Shows the artErrors message picked by errorIndex in the screen centre while running is set,
     * and clears it after more than 20 frames.
     */
    public void drawSpellWarning() {
        if (running) {
            spellWarnTicks++;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xff0000);
            graphics.drawString(artErrors[errorIndex], (screenWidth - font.stringWidth(artErrors[errorIndex])) / 2, (screenHeight - fontHeight) / 2, 20);
            if (spellWarnTicks > 20) {
                running = false;
            }
        }
    }

    /**
     * Shows a centred "体力值不够！" warning while autoCharge is set; frameCount is never reset here,
     * and the flag clears after more than 10 frames.
     */
    public void drawDamageNumbers() {
        if (autoCharge) {
            frameCount++;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xff0000);
            graphics.drawString("体力值不够！", (screenWidth - font.stringWidth("体力值不够！")) / 2, (screenHeight - fontHeight) / 2, 20);
            if (frameCount > 10) {
                autoCharge = false;
            }
        }
    }

    /**
     * Shows the two dragonMessages lines, one row apart, while isBossDead is set, and clears the
     * flag after more than 20 frames.
     */
    public void drawDragonWarning() {
        if (isBossDead) {
            dragonWarnTicks++;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xff0000);
            graphics.drawString(dragonMessages[0], (screenWidth - font.stringWidth(dragonMessages[0])) / 2, (screenHeight - fontHeight) / 2, 20);
            graphics.drawString(dragonMessages[1], (screenWidth - font.stringWidth(dragonMessages[1])) / 2, (screenHeight - fontHeight) / 2 + fontHeight, 20);
            if (dragonWarnTicks > 20) {
                isBossDead = false;
            }
        }
    }

    /**
     * Shows a centred menu warning while fightStarted is set and clears it after more than 20
     * frames, counting in deathTimer.
     */
    public void drawMenuWarning() {
        if (fightStarted) {
            deathTimer++;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xff0000);
            graphics.drawString("不能使用菜单选项！", (screenWidth - font.stringWidth("不能使用菜单选项！")) / 2, (screenHeight - fontHeight) / 2, 20);
            if (deathTimer > 20) {
                fightStarted = false;
            }
        }
    }

    /**
     * Draws a column of eight 16-pixel icon rows at the left edge, with a sliding label beside the
     * selected row that shows that skill's name and level.
     */
    public void drawEnemies() {
        int x = 0;
        int y = 40;
        int cellW = 16;
        int cellH = 16;
        int labelX = x + cellW;
        // Skill 0 sits on the bottom row 7 and skill 7 on the top row 0.
        int labelY = y + (7 - heroIndex) * cellH + 1;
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
                // Holds for 21 frames; comboScore is not reset here, so a new slide-in needs it
                // zeroed.
                if (++comboScore > 20) {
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
        graphics.drawString(new StringBuffer().append(skillTable[heroIndex][0]).append(skillLevels[heroIndex]).append("级").toString(), labelOffset + 5, labelY, 20);
        graphics.setColor(0xc39e6a);
        // The column is painted after the label so it hides the part of the label still sliding
        // behind it.
        graphics.fillRect(x, y, cellW + 3, cellH * 8 + 3);
        graphics.setColor(0x52482f);
        graphics.fillRect(x + 1, y + 1, cellW + 1, cellH * 8 + 1);
        graphics.drawImage(iconImages[0], x + 1, y + 1, 20);
        for (int row = 7; row >= 0; row--) {
            // With gems 3, rows 0 to 4 get the overlay and the bottom rows 5 to 7 stay bare.
            if (row < 8 - gems) {
                graphics.drawImage(iconImages[1], x + 1, y + row * cellH + 1, 20);
            }
        }
        drawGlowBorder(x + 1, labelY, cellW, cellH);
    }

    public void drawHeroes() {
        // Drawn only for player.index 0 to 3: image 0 for 0 and 1, image 1 for 2 and 3.
        if (player.index <= 3) {
            graphics.drawImage(babyImages[player.index <= 1 ? 0 : 1], 0, 8, 20);
            graphics.drawImage(babyImages[2], babyImages[0].getWidth(), 8 + babyImages[0].getHeight() - 10, 20);
            graphics.drawImage(babyImages[2], babyImages[0].getWidth() - 4, 8 + babyImages[0].getHeight() - 4, 20);
            // Two bars under the portrait are clipped by width: babyImages[3] by spawnCount /
            // speedCap (speedCap must not be zero) and babyImages[4] by energyScale / 400.
            graphics.setClip(babyImages[0].getWidth(), 8 + babyImages[0].getHeight() - 10, babyImages[2].getWidth() * player.spawnCount / player.speedCap, babyImages[2].getHeight());
            graphics.drawImage(babyImages[3], babyImages[0].getWidth(), 8 + babyImages[0].getHeight() - 10, 20);
            graphics.setClip(babyImages[0].getWidth() - 4, 8 + babyImages[0].getHeight() - 4, babyImages[4].getWidth() * energyScale / 400, babyImages[4].getHeight());
            graphics.drawImage(babyImages[4], babyImages[0].getWidth() - 4, 8 + babyImages[0].getHeight() - 4, 20);
        }
    }

    public void drawMenuPanel(int x, int y) {
        drawPanelFrame(listImages, x, y, menuWidth, menuHeight);
        graphics.setClip(x, y, menuWidth, menuHeight);
        String label = "";
        for (int i = 0; i < pauseMenuItems.length; i++) {
            graphics.setColor(0xffff00);
            String unused = "";
            String text = pauseMenuItems[i];
            // Item 1 gets the on/off text from difficulty appended, except in gameMode 3.
            if (gameMode != 3 && i == 1) {
                text = new StringBuffer().append(pauseMenuItems[i]).append(onOffLabels[difficulty]).toString();
            }
            // The selected row is drawn with an outline in place of plain text.
            if (i == menuIndex) {
                drawOutlinedString(text, x + 9, y + 10 + i * fontHeight, 0xff0000, 0xffff00);
            } else {
                graphics.drawString(text, x + 9, y + 10 + i * fontHeight, 20);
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

    public void handleTap(int key) {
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
        // A command tile fires only when the tile differs from the last one and gameState is 5. It
        // then runs "/name" through checkCondition and skips movement.
        if (commandIndex != -1 && expAmount != tileIndex && gameState == 5) {
            commandText = new StringBuffer().append("/").append(commandNames[commandIndex]).toString();
            checkCondition(currentScene, commandText);
            return;
        }
        expAmount = tileIndex;
        byte savedPose = player.pose;
        // Tries each key in player.keys in turn, moving for every one tryMove accepts, then
        // restores the pose the tap set.
        for (int i = 0; i < player.keys.length; i++) {
            player.setPoseAlt(player.keys[i]);
            if (tryMove(player)) {
                moveFocus(player.keys[i]);
            }
        }
        player.setPose((int) savedPose);
    }

    // Probes the tiles under the moved hitbox, then looks for overlaps with nearby actors
    public boolean tryMove(Sprite sprite) {
        collisionIndex = -1;
        blocked = false;
        inBattle = false;
        int index = 0;
        // Despite their names, right and bottom are the hitbox's left and top edges in world
        // pixels.
        int right = sprite.worldX + sprite.hitX;
        int bottom = sprite.worldY + sprite.hitY;
        int left = sprite.worldX;
        int top = sprite.worldY;
        // Pose 1 tests up and 2 down by step; 3 and 4 test left and right by twice step, matching
        // the doubled horizontal moves in revertStep and scrollMap.
        switch (sprite.pose) {
            case 1:
                bottom -= sprite.step;
                top -= sprite.step;
                break;
            case 2:
                bottom += sprite.step;
                top += sprite.step;
                break;
            case 3:
                right -= 2 * sprite.step;
                left -= 2 * sprite.step;
                break;
            case 4:
                right += 2 * sprite.step;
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
        if (!isWalkable((right + sprite.hitW / 2) / tileWidth, bottom / tileHeight)) {
            blocked = true;
            return false;
        }
        collisionIndex = index;
        if (!isWalkable((right + sprite.hitW / 2) / tileWidth, (bottom + sprite.hitH) / tileHeight)) {
            blocked = true;
            return false;
        }
        collisionIndex = index;
        if (!isWalkable(right / tileWidth, (bottom + sprite.hitH / 2) / tileHeight)) {
            blocked = true;
            return false;
        }
        collisionIndex = index;
        if (!isWalkable((right + sprite.hitW) / tileWidth, (bottom + sprite.hitH / 2) / tileHeight)) {
            blocked = true;
            return false;
        }
        collisionIndex = index;
        if (!isWalkable(right / tileWidth, bottom / tileHeight)) {
            blocked = true;
            return false;
        }
        collisionIndex = index;
        if (!isWalkable((right + sprite.hitW) / tileWidth, bottom / tileHeight)) {
            blocked = true;
            return false;
        }
        collisionIndex = index;
        if (!isWalkable((right + sprite.hitW) / tileWidth, (bottom + sprite.hitH) / tileHeight)) {
            blocked = true;
            return false;
        }
        collisionIndex = index;
        if (!isWalkable(right / tileWidth, (bottom + sprite.hitH) / tileHeight)) {
            blocked = true;
            return false;
        }
        collisionIndex = index;
        if (!isWalkable((right + sprite.hitW / 2) / tileWidth, (bottom + sprite.hitH / 2) / tileHeight)) {
            blocked = true;
            return false;
        }
        int hitFlag = 1;
        // Only living actors of another team that are on screen and within two tiles on each axis
        // are tested against five hitbox points.
        for (int i = 0; i < actorCount; i++) {
            if (!actors[i].dead && isInRange(actors[i])) {
                int dx = Math.abs(actors[i].worldX - sprite.worldX) / tileWidth;
                int dy = Math.abs(actors[i].worldY - sprite.worldY) / tileHeight;
                if (actors[i].team != sprite.team && dx < 2 && dy < 2) {
                    if (actors[i].inAttackBox(right, bottom)) {
                        hitFlag = 0;
                    } else if (actors[i].inAttackBox(right + sprite.hitW, bottom)) {
                        hitFlag = 0;
                    } else if (actors[i].inAttackBox(right, bottom + sprite.hitH)) {
                        hitFlag = 0;
                    } else if (actors[i].inAttackBox(right + sprite.hitW, bottom + sprite.hitH)) {
                        hitFlag = 0;
                    } else if (actors[i].inAttackBox(right + sprite.hitW / 2, bottom + sprite.hitH / 2)) {
                        hitFlag = 0;
                    }
                    if (hitFlag == 0) {
                        // An attacking sprite touching a living actor runs that actor's bankName
                        // condition. Otherwise, touching the actor in slot 0 while alive sets
                        // inBattle.
                        if (sprite.attack == 1 && actors[i].hp > 0) {
                            actorIndex = actors[i].team;
                            checkCondition(currentScene, actors[i].bankName);
                        } else if (sprite.attack != 1 && i == 0 && sprite.hp > 0) {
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
    public void revertStep(Sprite sprite) {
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
        if (tileX >= 0 && tileX < mapCols && tileY >= 0 && tileY < mapRows && equipTable[tileX][tileY] > 0 && itemTable[tileX][tileY] >= 0) {
            return true;
        }
        return false;
    }

    public boolean isInRange(Sprite sprite) {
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
}
