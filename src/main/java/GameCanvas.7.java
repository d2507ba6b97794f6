/*
 * Draws every screen of the game through one Canvas, choosing what to paint each frame from the
 * static screenState. Each paint call clears the screen and draws one state: the splash, the
 * animated title and menu, the loading bar, the typed dialogue box, the credits, or the in-game
 * world. The world view is the backdrop, depth-sorted actors, effects and HUD, with slide-in
 * Slider panels and message boxes on top. Many counters advance inside paint itself, so each
 * repaint is also one step of those animations. A separate method frees panel images once their
 * panels report finished, and showMessage primes the state used for the scrolling message bar.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared state is mostly static, so helper draw methods and other classes read the same
 * screenState, graphics, frameCounter and actor tables that paint uses.
 */
public class GameCanvas extends Canvas implements Runnable {

    /**
     * Index 0 is appended after the player name on transformation, index 1 goes before the name on
     * reverting, and indexes 2 and 3 label jumpPower and gravity in both messages.
     */
    public static final String[] transformMessages = {"变成威猛的独角龙! ", "变回到 ", "攻击: ", " 防御: "};
    /**
     * On the title menu, entry 2 gets onOffLabels[difficulty] appended unless gameMode is 3, and
     * entry 1 is replaced by noRecordText when hasRecords is false.
     */
    public static String[] menuItems = {"新的开始", "旧的回忆", "声音：", "游戏帮助", "关于游戏", "退出游戏"};
    public static String noRecordText = "没有记录";
    public static final String[] shopNames = {"物品店铺", "装备店铺"};
    public static final String[] sellOptions = {"卖出", "取消"};
    public static String[] pauseMenuItems = {"返回游戏", "声音：", "保存游戏", "退出游戏"};
    /**
     * Indexed by difficulty on the title menu, so difficulty must stay 0 or 1.
     */
    public static final String[] onOffLabels = {"关", "开"};
    public static final String[] skillInfoLabels = {"伤害：", "消耗魔法：", "最大等级：", "需要技能点："};
    public static final String[] skillErrors = {"没有足够的技能点", "不可以升级！"};
    public static final String[] artErrors = {"不能使用此法术！", "法力不够！"};
    public static final String[] dragonMessages = {"龙兽是不能得到", "罗杰的帮助的！"};
    public static final String[] detailHeaders = {"属性", "说明"};
    public static final String[] statLabels = {"血", "内力"};
    public static String[] dialogLines2;
    public static final String[] itemColumns = {"ID", "道具名字", "生命", "力量", "防御", "内力", "佩带部位", "道具描述"};
    public static byte itemCategory = 0;
    /**
     * Picks the paint branch: 1 splash, 2 title, 3 full-screen text panel, 9 loading bar, 6 play,
     * 8 dialogue, 11 menu, 12 credits, 13 and 33 result boxes, 15 to 34 panel and notice screens.
     */
    public static byte screenState;
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Used as the line pitch for the credits and the two-line error notices.
     */
    public static final int fontHeight = font.getHeight();
    public static int screenWidth, screenHeight;
    public static Image backgroundImage;
    public static Image[] backgroundTiles;
    public static Image mapImage;
    public static String[] dialogLines;
    /**
     * dialogIndex is the first of the two visible dialogue lines, dialogStep (0 or 1) is the line
     * being typed, and dialogCharCount is how many of its characters are shown.
     */
    public int dialogIndex, dialogStep, dialogCharCount;
    public int dialogSide;
    public boolean dialogDone;
    public static Image cursorImage, splashImage;
    public static Image[] frameImages, arrowImages;
    public static Image buttonImage;
    public static Image[] slopeTiles, listImages;
    public static Image boxImage3, chainOverlayImage, numberImage, chainRowImage, chainCellImage, tabLeftImage, hpTrackImage, equipSlotImage;
    public static Image[] bubbleImages;
    public static Image chainGridImage;
    public static Image[] bodyFrames;
    public static byte difficulty = 1;
    /**
     * Counted down by one per paint in state 6 while player.index is 1 or 3, so 400 gives 400
     * frames before the revert message.
     */
    public static int energyScale = 400;
    public static Sprite player;
    public static int actorCount, effectCount;
    /**
     * Slots 0 to actorCount-1 are read in paint without a null check, so they must all hold
     * sprites; effects slots up to effectCount may be null.
     */
    public static Sprite[] actors = new Sprite[200];
    public static Barrage[] effects = new Barrage[200];
    /**
     * Passed to every actor and effect draw call as the view offset.
     */
    public int offsetX, offsetY, collisionIndex;
    public static int frameCounter;
    public int menuIndex = 0;
    public static String[] messageLines;
    public static int menuWidth, menuHeight;
    public int curFrame, menuCursor;
    public static Graphics graphics;
    public boolean drawing;
    public static int gameMode;
    /**
     * Any non-null panel is updated every frame in the panel states and dropped by
     * releaseScreenResources once its finished flag is set.
     */
    public Slider gameMenu, equipPanel2, settingsButton, equipPanel, armPanel, backButton, buttonPanel;
    /**
     * States 13 and 33 replace these with fresh zeroed arrays of 4, 36, 36 and 12 bytes before
     * restarting.
     */
    public static byte[] equipped, bag, ornamentSlots, petBytes;
    public static int tickCount;
    /**
     * Set to 1 at the end of every paint call.
     */
    public static int frameReady = 0;
    public boolean hasRecords = false;
    /**
     * On the title screen scrollY and currentLevel are both moved by deathCount on every paint
     * that draws them.
     */
    public int scrollY, currentLevel, deathCount;
    public static int loadCounter;
    public static int cursorX = 0, currentType = 0;
    public boolean effectActive = false, confirmPending = false;
    public int docTimer;
    public String messageText;
    public int messageWidth, lastHeal;
    public boolean isDefeated;
    public int messageY, attackRange = 5, attackSpeed = 1, lastDamage;
    public int bossHp;
    public String[] creditLines;
    public String floatingText = "";
    public int pendingAction = 0;
    public boolean introDone;
    public boolean isHitEffectOn;
    public int hitEffectType;
    public boolean dialogOpen;
    public int clearedRole, clearRank;

    /**
     * Renders one frame for the current screenState, then draws the overlays that apply to any
     * state (letterbox bars, message bar, pending notice, hit effects) and marks the frame ready.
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
                graphics.drawImage(frameImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
                // First phase: stacked strips of frameImages[4] slide by deathCount each frame
                // until scrollY reaches -screenHeight.
                if (scrollY > -screenHeight) {
                    int stripHeight = frameImages[4].getHeight();
                    // Whole strips fill the screen; frameImages[5] caps the strip after the last
                    // one, e.g. screenHeight 208 and stripHeight 50 give 4 strips and a cap at
                    // scrollY + 200.
                    int slices = screenHeight / stripHeight;
                    for (int i = 0; i < slices; ++i) {
                        graphics.drawImage(frameImages[4], 0, scrollY + stripHeight * i, Graphics.LEFT | Graphics.TOP);
                    }
                    graphics.drawImage(frameImages[5], 0, scrollY + stripHeight * (screenHeight / stripHeight), Graphics.LEFT | Graphics.TOP);
                    scrollY += deathCount;
                    // Holding frameCounter at 0 here means the flash tests in the else branch
                    // count from the moment the strips are gone.
                    frameCounter = 0;
                } else {
                    graphics.drawImage(frameImages[2], (screenWidth - frameImages[2].getWidth()) / 2, (screenHeight - frameImages[2].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                    // On frames 0, 2 and 4 the frameImages[3] overlay flashes over frameImages[2];
                    // frames 1 and 3 show it alone, and from frame 5 the next phase starts.
                    if (frameCounter <= 4 && frameCounter % 2 == 0) {
                        graphics.drawImage(frameImages[3], (screenWidth - frameImages[3].getWidth()) / 2, (screenHeight - frameImages[3].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                    } else if (frameCounter > 4) {
                        int itemWidth = frameImages[9].getWidth();
                        // The clip starts 17 pixels above... below currentLevel's row, so the
                        // centred frameImages[1] is revealed only below the moving band.
                        graphics.setClip(0, currentLevel + 17, screenWidth, screenHeight + 17);
                        graphics.drawImage(frameImages[1], (screenWidth - frameImages[1].getWidth()) / 2, (screenHeight - frameImages[1].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                        if (currentLevel > -frameImages[9].getHeight()) {
                            // While the band is above the centred frameImages[2]'s top plus 132,
                            // the frame 9/10 tile repeats across the width, alternating tiles each
                            // frame; lower down a single centred tile is drawn.
                            if (currentLevel < (screenHeight - frameImages[2].getHeight()) / 2 + 132) {
                                for (int i = 0; i < screenWidth / itemWidth; ++i) {
                                    graphics.setClip(itemWidth * i, currentLevel, itemWidth, frameImages[9].getHeight());
                                    graphics.drawImage(frameImages[9 + frameCounter % 2], itemWidth * i, currentLevel, Graphics.LEFT | Graphics.TOP);
                                }
                            } else {
                                graphics.setClip((screenWidth - itemWidth) / 2, currentLevel, itemWidth, frameImages[9].getHeight());
                                graphics.drawImage(frameImages[9 + frameCounter % 2], (screenWidth - itemWidth) / 2, currentLevel, Graphics.LEFT | Graphics.TOP);
                            }
                            // The band only moves while it is above -frameImages[9].getHeight();
                            // once past that, the menu block below takes over.
                            currentLevel += deathCount;
                        }
                    }
                }
                // Clamping currentLevel keeps the menu showing on every later frame, since the
                // test stays true.
                if (currentLevel <= -frameImages[9].getHeight()) {
                    currentLevel = -frameImages[9].getHeight();
                    graphics.drawImage(frameImages[1], (screenWidth - frameImages[1].getWidth()) / 2, (screenHeight - frameImages[1].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                    // frameImages 6 to 8 cycle with frameCounter % 3, giving a three-frame
                    // animation under the title.
                    graphics.drawImage(frameImages[6 + frameCounter % 3], (screenWidth - frameImages[6 + frameCounter % 3].getWidth()) / 2, screenHeight - 60, Graphics.LEFT | Graphics.TOP);
                    int menuWidth1 = 0;
                    int cursorWidth = 0;
                    String menuText = "";
                    menuText = menuItems[menuIndex];
                    if (gameMode != 3 && menuIndex == 2) {
                        menuText = menuText + onOffLabels[difficulty];
                    }
                    if (menuIndex == 1 && !hasRecords) {
                        menuText = noRecordText;
                    }
                    // Arrow positions are always measured from the width of menuItems[0], not the
                    // shown text, so the arrows stay put while the entry changes.
                    menuWidth1 = font.stringWidth(menuItems[0]);
                    // Example: screenWidth 176 and a 64-pixel entry 0 give 27; the text starts at
                    // 56 and the right arrow at 125, each arrow shifting one pixel on alternate
                    // frames.
                    cursorWidth = (screenWidth - menuWidth1) / 2 - 24 - 5;
                    int cursorHeight = screenHeight - 52;
                    graphics.drawImage(arrowImages[0], cursorWidth + frameCounter % 2, cursorHeight, Graphics.LEFT | Graphics.TOP);
                    graphics.drawImage(arrowImages[1], cursorWidth + 29 + menuWidth1 + 5 + (frameCounter + 1) % 2, cursorHeight, Graphics.LEFT | Graphics.TOP);
                    cursorHeight -= 7;
                    // Outline and fill colours are 0xFF0000 and 0xFFFF00 in RGB.
                    drawOutlinedString(menuText, cursorWidth + 29, cursorHeight + 7, 16711680, 16776960);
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
                if (screenState == 6 || screenState == 11 || screenState == 12 || screenState == 8 || screenState == 15 || (screenState == 16 && settingsButton.direction != 0) || (screenState == 17 && equipPanel.direction != 0) || (screenState == 20 && armPanel.direction != 0) || (screenState == 23 && equipPanel2.direction != 0 || (screenState == 24 && buttonPanel.direction != 0) || (screenState == 34) || (screenState == 25) || (screenState == 26) || (screenState == 13) || (screenState == 33) || (screenState == 31) || (screenState == 32))) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    drawBackground();
                    // Flash cycle of three frames: frameCounter % 3 of 0 fills white, 1 fills
                    // black, 2 leaves the backdrop visible.
                    if (effectActive || confirmPending) {
                        if (frameCounter % 3 == 0) {
                            graphics.setColor(16777215);
                        } else if (frameCounter % 3 == 1) {
                            graphics.setColor(0);
                        }
                        if (frameCounter % 3 != 2) {
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                        }
                    }
                    drawDocument();
                    // collect visible actors and sort them by their bottom edge so lower ones are drawn on top
                    int[] renderOrder = new int[actorCount];
                    int[] depthValues = new int[actorCount];
                    int visibleCount = 0;
                    // Dead actors and those failing isInRange are left out, so visibleCount can be
                    // less than actorCount.
                    for (int j = 0; j < depthValues.length; ++j) {
                        if (!actors[j].dead && isInRange(actors[j])) {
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
                    drawEnemies();
                    drawSpellWarning();
                    drawDamageNumbers();
                    drawMenuWarning();
                    drawDragonWarning();
                    if (screenState == 6) {
                        // dialogOpen fires the transformation once: it calls setCameraTarget with
                        // clearedRole and clearRank, copies player.rangeY into spawnCount,
                        // announces the new stats and clears the flag.
                        if (dialogOpen) {
                            String dragonText = player.name + transformMessages[0];
                            setCameraTarget(clearedRole, clearRank);
                            player.spawnCount = player.rangeY;
                            showMessage(dragonText + transformMessages[2] + player.jumpPower + transformMessages[3] + player.gravity);
                            dialogOpen = false;
                        }
                        // Player index 1 or 3 drains energyScale; at zero it calls setCameraTarget
                        // with currentType and cursorX and shows the revert message.
                        if (player.index == 1 || player.index == 3) {
                            --energyScale;
                            if (energyScale <= 0) {
                                energyScale = 0;
                                if (player.index == 1 || player.index == 3) {
                                    setCameraTarget(currentType, cursorX);
                                    showMessage(transformMessages[1] + player.name + transformMessages[2] + player.jumpPower + transformMessages[3] + player.gravity);
                                }
                            }
                        }
                    }
                }
                if (screenState == 11) {
                    drawMenuPanel((screenWidth - menuWidth) / 2, (screenHeight - menuHeight) / 2);
                } else if (screenState == 13 || screenState == 33) {
                    // After 20 frames the result box is replaced by a full restart: inventory
                    // arrays are reset, resources released and initGame run.
                    if (frameCounter >= 20) {
                        equipped = new byte[4];
                        bag = new byte[36];
                        ornamentSlots = new byte[36];
                        petBytes = new byte[12];
                        releaseResources(true);
                        initGame();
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
                        // The dialogue box is 44 pixels tall at the bottom, with backgroundImage
                        // drawn just above it on the left or right edge according to dialogSide.
                        int dialogHeight = 44;
                        drawPanelFrame(backgroundTiles, 0, screenHeight - dialogHeight, screenWidth, dialogHeight);
                        graphics.setClip(0, screenHeight - dialogHeight - backgroundImage.getHeight(), screenWidth, backgroundImage.getHeight() + dialogHeight);
                        if (dialogSide == 0) {
                            graphics.drawImage(backgroundImage, 0, screenHeight - dialogHeight - backgroundImage.getHeight(), Graphics.LEFT | Graphics.TOP);
                        } else {
                            graphics.drawImage(backgroundImage, screenWidth - backgroundImage.getWidth(), screenHeight - dialogHeight - backgroundImage.getHeight(), Graphics.LEFT | Graphics.TOP);
                        }
                        if (dialogDone) {
                            // The indicator bobs one pixel every two frames, but stays still once
                            // the current pair reaches the last line.
                            int blink = frameCounter / 2 % 2;
                            if ((dialogIndex + dialogStep) >= (dialogLines.length - 1)) {
                                blink = 0;
                            }
                            graphics.drawImage(mapImage, screenWidth - mapImage.getWidth() - 4, screenHeight - mapImage.getHeight() - 4 + blink, Graphics.LEFT | Graphics.TOP);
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
                        int startY = (screenHeight - fontHeight * creditLines.length) / 2;
                        for (int k = 0; k < creditLines.length; ++k) {
                            graphics.drawString(creditLines[k], 4, startY + fontHeight * k, Graphics.LEFT | Graphics.TOP);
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
                        if (settingsButton != null) {
                            settingsButton.update();
                            settingsButton.render();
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
                        if (equipPanel2 != null) {
                            equipPanel2.update();
                            if (screenState != 19) {
                                equipPanel2.render();
                            }
                        }
                        if (buttonPanel != null) {
                            buttonPanel.update();
                            buttonPanel.render();
                        }
                        if (backButton != null) {
                            backButton.update();
                            if (screenState != 27) {
                                backButton.render();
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
            // Loading screen: a bar and percentage drawn from curFrame out of menuCursor - 1.
            case 9:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setClip(20, screenHeight - 50, buttonImage.getWidth(), 16);
                graphics.drawImage(buttonImage, 20, screenHeight - 50, Graphics.LEFT | Graphics.TOP);
                // Clamping keeps the bar and percentage at most full; menuCursor must be at least
                // 2 or the divisions below are by zero.
                if (curFrame > menuCursor - 1) {
                    curFrame = menuCursor - 1;
                }
                // The bar image holds two 16-pixel rows; the upper shows the empty track and the
                // lower, clipped to 120 * curFrame / (menuCursor - 1) pixels, the fill, e.g.
                // curFrame 5 of menuCursor 11 gives 60 pixels.
                graphics.setClip(20, screenHeight - 50, 120 * curFrame / (menuCursor - 1), 16);
                graphics.drawImage(buttonImage, 20, screenHeight - 50 - 16, Graphics.LEFT | Graphics.TOP);
                // The same ratio scaled to 100 gives the percent digits, e.g. 50, centred on the
                // bar using the font width.
                drawNumberString("" + 100 * curFrame / (menuCursor - 1), numberImage,
                        20 + (buttonImage.getWidth() - font.stringWidth("" + 100 * curFrame / (menuCursor - 1))) / 2,
                        screenHeight - 50 + (buttonImage.getHeight() / 2 - 10) / 2, 7);
                drawNumberString("%", numberImage, (20 + buttonImage.getWidth() / 2 + font.stringWidth("" + 100 * curFrame / (menuCursor - 1)) + 4), screenHeight - 50 + (buttonImage.getHeight() / 2 - 10) / 2, 7);
                graphics.setClip(40, screenHeight - 80, 100, 30);
                graphics.setColor(65280);
                graphics.drawString("数据读取中...", 40, screenHeight - 70, Graphics.LEFT | Graphics.TOP);
                break;
        }
        // While confirmPending, black bars docTimer pixels tall close in from top and bottom over
        // any state.
        if (confirmPending) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, docTimer);
            graphics.fillRect(0, screenHeight - docTimer, screenWidth, docTimer);
        }
        // The message bar only appears in play once the variable "gs" is at least 4.
        if (screenState == 6 && findVariableValue("gs") >= 4) {
            drawMessageBar();
        }
        if (introDone) {
            drawPendingNotice();
        }
        if (isHitEffectOn) {
            // Hit effects need both isHitEffectOn and either pendingAction or hitEffectType equal
            // to 1.
            if (pendingAction == 1 || hitEffectType == 1) {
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
                    // images another may still use, such as numberImage for both backButton and
                    // settingsButton.
                    if (gameMenu.finished) {
                        gameMenu = null;
                        bodyFrames = null;
                        slopeTiles = null;
                        cursorImage = null;
                    }
                }
                if (backButton != null) {
                    if (backButton.finished) {
                        backButton = null;
                        // Resetting itemCategory puts the next opened panel back on category 0.
                        itemCategory = 0;
                        tabLeftImage = null;
                        hpTrackImage = null;
                        numberImage = null;
                        bodyFrames = null;
                        chainRowImage = null;
                        chainCellImage = null;
                    }
                }
                break;
            case 15:
                if (settingsButton != null) {
                    if (settingsButton.finished) {
                        settingsButton = null;
                        boxImage3 = null;
                        chainOverlayImage = null;
                        numberImage = null;
                    }
                }
                if (equipPanel != null) {
                    if (equipPanel.finished) {
                        chainGridImage = null;
                        equipPanel = null;
                        equipSlotImage = null;
                        chainRowImage = null;
                        chainCellImage = null;
                        bubbleImages = null;
                    }
                }
                if (armPanel != null) {
                    if (armPanel.finished) {
                        armPanel = null;
                        tabLeftImage = null;
                        chainRowImage = null;
                        bubbleImages = null;
                    }
                }
                if (equipPanel2 != null) {
                    if (equipPanel2.finished) {
                        equipPanel2 = null;
                    }
                }
                if (buttonPanel != null) {
                    if (buttonPanel.finished) {
                        buttonPanel = null;
                    }
                }
                break;
        }
    }

    /**
     * Starts a new message for the message bar by storing the text and its pixel width and
     * resetting attackRange, attackSpeed and lastDamage to 5, 1 and 0.
     */
    public void showMessage(String msg) {
        // Starts one line height plus 6 pixels above the top edge, fully off-screen.
        messageY = -(fontHeight + 6);
        attackRange = 5;
        lastDamage = 0;
        messageText = msg;
        messageWidth = font.stringWidth(messageText);
        // lastHeal holds the pixel width of the label prefix, measured in the same font as the
        // message.
        lastHeal = font.stringWidth("消息：");
        attackSpeed = 1;
        // isDefeated is set true on every call, regardless of its previous value.
        isDefeated = true;
    }


}
