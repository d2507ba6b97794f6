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
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    /**
     * Selects which shop grid holds the cursor: 0 is the left grid and 1 is the right grid.
     */
    public static byte cursorColumn;
    public static byte screenState;
    public static Sprite player;
    public static Graphics graphics;
    public static byte itemCategory;
    /**
     * Item ids in the four equipment cells; an id below 1 leaves the cell empty.
     */
    public static byte[] equipped;
    /**
     * Candidate item ids: entries 0-2 fill the lower row of the equipment screen, and entries 0-5
     * fill the left shop grid in category 26.
     */
    public static byte[] candidates;
    /**
     * Item ids for the 3x3 grid on screens 20/21 and for the left shop grid in category 25, so it
     * needs at least nine entries.
     */
    public static byte[] armFlags;
    /**
     * Item ids for the six cells of the right shop grid.
     */
    public static byte[] equipBytes;
    public static int equipColumn;
    public static int itemBase;
    public static int itemRowBase;
    public static int armScroll;
    public static int armCursor;
    public static int tickCount;
    public static int comboCount;
    public static int bossPhase;
    public static int cursorCol2;
    public static int screenHeight;
    public static int screenWidth;
    public static Image[] iconImages;
    public static Image overlayImage;
    public static Image hpBarImage;
    public static Image numberImage;
    public static Image boxImage2;
    public static Image borderImage;
    public static Image armImage;
    public static Image goldIcon;
    public static Image arrowImage;
    public static Image[] barParts;
    public static Image boxImage;
    /**
     * Bold system font; size 0 is Font.SIZE_MEDIUM in MIDP.
     */
    public static final Font font = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_BOLD, 0);
    public static final int fontHeight = font.getHeight();
    /**
     * Despite the name, these values are the x offsets of the eight skill-tree nodes on screen 23.
     */
    public int[] enemyHp = { 50, 50, 50, 100, 100, 100, 100, 100 };
    /**
     * Y offsets of the same eight skill nodes; index 0 is the lowest node and also anchors the
     * skill-points text.
     */
    public int[] enemyOffsetY = { 145, 122, 99, 145, 122, 99, 76, 53 };
    public int selectedSkill;
    public int labelWidth;
    public int[] skillLevels = new int[8];
    public int skillPoints;
    /**
     * Number of unlocked skill nodes; nodes whose index is at least this value get the lock
     * overlay.
     */
    public int gems = 0;
    /**
     * Drives the moving gradient in drawGlowBorder; it goes up by one on every call.
     */
    public int glowPhase;
    /**
     * Read by the highlight code as frameCounter / 2 % 2, so the selection border shifts by one
     * pixel every two frames.
     */
    public static int frameCounter;
    public static final String characterNames[] = {"帕索", "西塔", "医士罗杰"};
    public static final String slotNames[] = { "颈链", "武器", "胸甲", "手指", "装备" };
    public static final String shopNames[] = { "物品店铺", "装备店铺" };

    public static String[] messageLines;
    public static final String[] statLabels = { "血", "内力" };

    public static final String[] transformMessages = { "变成威猛的独角龙! ",
            "变回到 ","攻击: "," 防御: "  };

    /**
     * Cell positions for the equipment screen: indices 0-3 are the equipped slots and 4-6 are the
     * candidate row.
     */
    public int[] buttonX = { 68, 21, 67, 114, 45, 74, 103 };
    public int[] buttonY = { 18, 48, 83, 46, 145, 145, 145 };
    /**
     * Used as the x offset of the slot-name label, while hudX supplies its y offset.
     */
    public int hudY = 72;
    public int hudX = 55;

    // Draws the menu screen selected by screenState.
    public void drawScreen(int offsetX, int offsetY, int width, int height) {
        int line = 0;
        switch(screenState) {
            case 16: {
                // Centres the background overlay on the screen, shifted by the caller's offset.
                int panelX = offsetX + (screenWidth - overlayImage.getWidth()) / 2;
                int panelY = offsetY + (screenHeight - overlayImage.getHeight()) / 2;
                // Assumes the number strip holds 11 glyphs of equal width.
                int digitWidth = numberImage.getWidth() / 11;
                // The stats image is split into five rows, and each text row below sits rowHeight
                // + 3 pixels beneath the one before.
                int rowHeight = hpBarImage.getHeight() / 5;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(overlayImage, panelX, panelY, Graphics.TOP | Graphics.LEFT);
                int statsX = offsetX + (screenWidth - hpBarImage.getWidth()) / 2 - 10;
                int statsY = offsetY + (screenHeight - hpBarImage.getHeight()) / 2 + 10;
                graphics.drawImage(hpBarImage, statsX, statsY, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(16776960);
                // Two player.index values map to each name, so indices 0-5 cover the three
                // entries.
                graphics.drawString(characterNames[player.index / 2], statsX + 35, statsY, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("" + player.cooldown + " 级", statsX + hpBarImage.getWidth(), statsY, Graphics.TOP | Graphics.LEFT);
                drawNumberString("" + player.hp + "/" + player.maxHp, numberImage, statsX + 35, statsY + rowHeight + 3, digitWidth);
                drawNumberString("" + player.moveX + "/" + player.moveY, numberImage, statsX + 35, statsY + (rowHeight + 3) * 2, digitWidth);
                drawNumberString("" + player.rangeX + "/" + player.rangeY, numberImage, statsX + 35, statsY + (rowHeight + 3) * 3, digitWidth);
                drawNumberString("" + player.jumpPower, numberImage, statsX + 35, statsY + (rowHeight + 3) * 4, digitWidth);
                drawNumberString("" + player.gravity, numberImage, statsX + hpBarImage.getWidth(), statsY + (rowHeight + 3) * 4, digitWidth);
                break;
            }
            case 17:
            case 18:
            case 30: {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // The track is 70 pixels plus the thumb width, and the thumb sits at itemBase * 2,
                // so itemBase values from 0 to 35 keep it inside the track.
                int barWidth = 70 + barParts[2].getWidth();
                int barHeight = barParts[2].getHeight();
                int barX = (screenWidth - barWidth) / 2;
                // Places the bar 5 pixels under the candidate row; buttonY[length - 3] is
                // buttonY[4], which is 145.
                int barY = offsetY + buttonY[this.buttonY.length - 3] + boxImage2.getHeight() + 5;
                graphics.setColor(786432);
                graphics.fillRect(barX, barY, barWidth, barHeight);
                graphics.setColor(0);
                // The inner black fill is inset by one pixel top and bottom, so the darker outer
                // fill shows as thin edges.
                graphics.fillRect(barX, barY + 1, barWidth, barHeight - 2);
                graphics.drawImage(barParts[0], barX - barParts[0].getWidth(), barY - 2, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(barParts[1], barX + barWidth, barY - 2, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(barParts[2], barX + itemBase * 2, barY, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(boxImage, offsetX + (screenWidth - boxImage.getWidth()) / 2, offsetY + 20, Graphics.TOP | Graphics.LEFT);
                int iconsPerRow = arrowImage.getWidth() / 24;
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
                for(slot = 0; slot < this.buttonX.length; ++slot) {
                    cellX = offsetX + this.buttonX[slot];
                    int cellY = offsetY + this.buttonY[slot];
                    rowKind = 0;
                    if (slot >= 4) {
                        rowKind = 1;
                    }

                    graphics.setClip(cellX, cellY, boxImage2.getWidth(), boxImage2.getWidth());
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
                        graphics.drawImage(arrowImage, iconX - 24 * ((iconId - 1) % iconsPerRow), iconY - 24 * ((iconId - 1) / iconsPerRow), Graphics.TOP | Graphics.LEFT);
                    }
                }

                for(slot = 0; slot < this.buttonX.length; ++slot) {
                    cellX = offsetX + this.buttonX[slot];
                    int cellY = offsetY + this.buttonY[slot];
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
                        } else if (slot == 4 + (itemBase - itemRowBase)) {
                            graphics.drawImage(borderImage, cellX + boxImage2.getWidth() / 2 + frameCounter / 2 % 2, cellY + boxImage2.getHeight() / 2 + frameCounter / 2 % 2, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }

                graphics.setClip(offsetX + this.hudY, offsetY + this.hudX, 50, 30);
                // Clamps the name index to the last entry, so any equipColumn of 4 or more shows
                // slotNames[4].
                drawOutlinedString(slotNames[equipColumn > slotNames.length - 1 ? slotNames.length - 1 : equipColumn], offsetX + this.hudY, offsetY + this.hudX, 16711680, 16777215);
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
                // Draws all nine boxes, and an icon from armImage wherever armFlags holds an id of
                // 1 or more.
                for(cell = 0; cell < 9; ++cell) {
                    int cellX = offsetX + gridX + boxImage2.getWidth() * (cell % columns);
                    cellY = offsetY + 60 + boxImage2.getHeight() * (cell / columns);
                    graphics.setClip(cellX, cellY, boxImage2.getWidth(), boxImage2.getHeight());
                    graphics.drawImage(boxImage2, cellX, cellY, Graphics.TOP | Graphics.LEFT);
                    if (armFlags[cell] >= 1) {
                        int iconX = cellX + (boxImage2.getWidth() - 24) / 2;
                        int iconY = cellY + (boxImage2.getHeight() - 24) / 2;
                        graphics.setClip(iconX, iconY, 24, 24);
                        graphics.drawImage(armImage, iconX - 24 * ((armFlags[cell] - 1) % iconsPerRow), iconY - 24 * ((armFlags[cell] - 1) / iconsPerRow), Graphics.TOP | Graphics.LEFT);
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
                graphics.drawString("剩余技能点：" + this.skillPoints, offsetX + (screenWidth - font.stringWidth("剩余技能点：" + this.skillPoints)) / 2, offsetY + this.enemyOffsetY[0] + 25, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(16777215);
                // Connector lines: a vertical line through node centres from node 0 to node 2,
                // another from node 3 to node 7, and a horizontal line at mid-height from node 2
                // to node 5.
                graphics.drawLine(offsetX + this.enemyHp[0] + nodeWidth / 2, offsetY + this.enemyOffsetY[0], offsetX + this.enemyHp[2] + nodeWidth / 2, offsetY + this.enemyOffsetY[2]);
                graphics.drawLine(offsetX + this.enemyHp[3] + nodeWidth / 2, offsetY + this.enemyOffsetY[3], offsetX + this.enemyHp[7] + nodeWidth / 2, offsetY + this.enemyOffsetY[7]);
                graphics.drawLine(offsetX + this.enemyHp[2], offsetY + this.enemyOffsetY[2] + nodeHeight / 2, offsetX + this.enemyHp[5], offsetY + this.enemyOffsetY[5] + nodeHeight / 2);

                // Each node gets an outline rectangle and then a filled background before any
                // icons are drawn on top.
                for(int node = 0; node < this.enemyHp.length; ++node) {
                    graphics.setColor(12820074);
                    graphics.drawRect(offsetX + this.enemyHp[node] - 2, offsetY + this.enemyOffsetY[node] - 2, nodeWidth + 2, nodeHeight + 2);
                    graphics.setColor(5392431);
                    graphics.fillRect(offsetX + this.enemyHp[node] - 1, offsetY + this.enemyOffsetY[node] - 1, nodeWidth + 1, nodeHeight + 1);
                }

                for(int node = 0; node < this.enemyHp.length; ++node) {
                    graphics.setClip(offsetX + this.enemyHp[node], offsetY + this.enemyOffsetY[node], nodeWidth, nodeHeight);
                    // iconImages[0] is treated as a vertical strip of 16-pixel tiles, shifted up
                    // by (7 - node) tiles, so node 7 shows the top tile and node 0 shows the
                    // eighth.
                    graphics.drawImage(iconImages[0], offsetX + this.enemyHp[node], offsetY + this.enemyOffsetY[node] - (this.enemyHp.length - 1 - node) * nodeHeight, Graphics.TOP | Graphics.LEFT);
                    if (node >= this.gems) {
                        graphics.drawImage(iconImages[1], offsetX + this.enemyHp[node], offsetY + this.enemyOffsetY[node], Graphics.TOP | Graphics.LEFT);
                    }
                }

                // Glows around the selected node, using the same 2-pixel margin as the outline
                // rectangles.
                drawGlowBorder(offsetX + this.enemyHp[this.selectedSkill] - 2, offsetY + this.enemyOffsetY[this.selectedSkill] - 2, nodeWidth + 2, nodeHeight + 2);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // Stores the label width (text plus 10 pixels of padding) so the yellow pill can
                // be centred over the node.
                this.labelWidth = font.stringWidth(skillTable[this.selectedSkill][0] + this.skillLevels[this.selectedSkill] + "级") + 10;
                int labelX = offsetX + this.enemyHp[this.selectedSkill] + (nodeWidth - this.labelWidth) / 2;
                // The label sits fontHeight + 8 pixels above the node, which leaves room for its 4
                // pixels of padding.
                int labelY = offsetY + this.enemyOffsetY[this.selectedSkill] - fontHeight - 8;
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
                // Draws player.barWidth as the gold amount, with a fixed digit width of 7.
                drawNumberString("" + player.barWidth, numberImage, offsetX + 15 + goldIcon.getWidth() + 5, offsetY + 42, 7);
                int cellWidth = boxImage2.getWidth();
                int cellHeight = boxImage2.getHeight();

                int cell;
                int cellX;
                int cellY;
                // The left grid is 2 columns by 3 rows at offsetX + 10. Its ids come from armFlags
                // in category 25 or from candidates in category 26, and kind is reused as the id
                // of each cell.
                for(cell = 0; cell < 6; ++cell) {
                    cellX = offsetX + 10 + cell % 2 * cellWidth;
                    cellY = offsetY + 60 + cell / 2 * cellHeight;
                    graphics.setClip(cellX, cellY, cellWidth, cellHeight);
                    graphics.drawImage(boxImage2, cellX, cellY, Graphics.TOP | Graphics.LEFT);
                    if (itemCategory == 25) {
                        kind = armFlags[cell];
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
                    // is tickCount minus two cells per scrolled row in comboCount.
                    if ((screenState == 25 || screenState == 26) && cursorColumn == 0 && tickCount - comboCount * 2 == cell) {
                        graphics.setClip(cursorX + boxImage2.getWidth() / 2 + frameCounter / 2 % 2, cursorY + boxImage2.getHeight() / 2 + frameCounter / 2 % 2, boxImage2.getWidth(), boxImage2.getHeight());
                        graphics.drawImage(borderImage, cursorX + boxImage2.getWidth() / 2 + frameCounter / 2 % 2, cursorY + boxImage2.getHeight() / 2 + frameCounter / 2 % 2, Graphics.TOP | Graphics.LEFT);
                    }
                }

                // The right grid has the same 2x3 layout at offsetX + 100 and always draws ids
                // from equipBytes, using the armImage sheet.
                for(cell = 0; cell < 6; ++cell) {
                    cursorX = offsetX + 100 + cell % 2 * cellWidth;
                    cursorY = offsetY + 60 + cell / 2 * cellHeight;
                    graphics.setClip(cursorX, cursorY, cellWidth, cellHeight);
                    graphics.drawImage(boxImage2, cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
                    if (equipBytes[cell] >= 1) {
                        int iconX = cursorX + (cellWidth - 24) / 2;
                        int iconY = cursorY + (cellHeight - 24) / 2;
                        graphics.setClip(iconX, iconY, 24, 24);
                        graphics.drawImage(armImage, iconX - 24 * ((equipBytes[cell] - 1) % iconsPerRow), iconY - 24 * ((equipBytes[cell] - 1) / iconsPerRow), Graphics.TOP | Graphics.LEFT);
                    }
                }

                for(cell = 0; cell < 6; ++cell) {
                    cursorX = offsetX + 100 + cell % 2 * cellWidth;
                    cursorY = offsetY + 60 + cell / 2 * cellHeight;
                    // The right-grid cursor shows when cursorColumn is 1. Its cell is bossPhase
                    // minus two cells per scrolled row in cursorCol2.
                    if ((screenState == 25 || screenState == 26) && cursorColumn == 1 && bossPhase - cursorCol2 * 2 == cell) {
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
        // For example, {0, 0, 1, 2} gives 258. Because & binds tighter than |, only the last byte
        // is masked with 255.
        return intBytes[0] << 24 | intBytes[1] << 16 | intBytes[2] << 8 | intBytes[3] & 255;
    }

}
