/*
 * Keeps the game's shared state and runs its item, equipment, shop, levelling and two timed spell
 * effects. Item ids in the slot arrays are 1-based indexes into monsterStats or armorStats, and 0
 * marks an empty slot. updateState carries out the pending action for the current screenState, and
 * every equipment change goes through applyItemStats with a +1 or -1 sign so that player stats
 * stay in step with what is worn. Each effect has three steps: a start method loads its images, a
 * draw method is called once per frame through the static graphics, and an end method frees the
 * images and applies the result.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    public static final String[] actionLabels = new String[]{"\u6309\u52a8", "\u952e\u8df3\u8fc7\u52a8\u753b"};
    public static final String[] characterNames = new String[]{"\u5e15\u7d22", "\u897f\u5854", "\u533b\u58eb\u7f57\u6770"};
    public static String[] menuItems = new String[]{"\u65b0\u7684\u5f00\u59cb", "\u65e7\u7684\u56de\u5fc6", "\u58f0\u97f3\uff1a", "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
    public static String noRecordText = "\u6ca1\u6709\u8bb0\u5f55";
    public static final String[] slotNames = new String[]{"\u9888\u94fe", "\u6b66\u5668", "\u80f8\u7532", "\u624b\u6307", "\u88c5\u5907"};
    /**
     * Picks which list the buy and sell cases in updateState work on: 25 means ornamentSlots
     * priced from armorStats, and 26 means bag priced from monsterStats.
     */
    public static byte itemCategory = 0;
    /**
     * State that updateState restores after a buy or sell, whether or not it succeeded.
     */
    public static byte returnState = 0;
    public static byte screenState = 0;
    public boolean running = false;
    public boolean loading = false;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static Random random = new Random();
    public static Image backgroundImage;
    public static Image[] listImages;
    public static Image[] iconImages;
    public static Image[] buttonImages;
    public byte[][] equipTable;
    public byte[][] itemTable;
    public static Sprite player;
    public static int actorCount;
    /**
     * Fixed capacity of 200; only the first actorCount entries are live, and endEffect walks just
     * that prefix.
     */
    public static Sprite[] actors = new Sprite[200];
    public byte playerLevel = (byte)2;
    public int offsetX;
    public int offsetY;
    public int mapCols;
    public int mapRows;
    public static int frameCounter;
    public static Graphics graphics;
    public boolean drawing;
    public Slider backButton;
    /**
     * Two tables of 0-based shop entries; fillMenuOptions reads row 1 once player.cooldown is
     * above 5 and row 0 otherwise.
     */
    public static final byte[][] levelSlots = new byte[][]{{(byte)0, (byte)1, (byte)2, (byte)5, (byte)6, (byte)7, (byte)10, (byte)13, (byte)14}, {(byte)2, (byte)3, (byte)4, (byte)7, (byte)8, (byte)9, (byte)11, (byte)12, (byte)14, (byte)15, (byte)16}};
    public static final String[] sellOptions = new String[]{"\u5356\u51fa", "\u53d6\u6d88"};
    /**
     * Worn items by slot, holding 1-based ids into monsterStats; levelUp treats only indexes 0 to
     * 3 as equipment.
     */
    public static byte[] equipped;
    /**
     * Page-relative view of bag; equipFromBag reads it with a page offset but writes back to
     * bag[itemBase].
     */
    public static byte[] candidates;
    public static byte[] bag;
    /**
     * Page-relative copy of ornamentSlots, three entries per page, so it is read at armCursor -
     * armScroll * 3.
     */
    public static byte[] archImages;
    public static byte[] ornamentSlots;
    /**
     * Shop listing filled by fillMenuOptions with 1-based ids, where 0 ends the list; the buy case
     * indexes it at bossPhase - cursorCol2 * 2.
     */
    public static byte[] equipBytes;
    public static int equipColumn = 0;
    public static int itemBase = 0;
    public static int itemRowBase = 0;
    public static int armScroll = 0;
    public static int armCursor = 0;
    /**
     * updateState performs a confirmed action only while this is 0; any other value skips the
     * action but still leaves the state.
     */
    public static int animTimer = 0;
    public static int tickCount = 0;
    public static int comboCount = 0;
    public static int bossPhase = 0;
    public static int cursorCol2 = 0;
    public static final String[] levelUpMessages = new String[]{"\u4e0b\u7b49\u7ea7\u672a\u8fbe\u5230\uff0c\u4e0d\u53ef\u4ee5\u5347\u7ea7", "\u53ef\u4ee5\u5347\u7ea7"};
    public static final String[] skillErrors = new String[]{"\u6ca1\u6709\u8db3\u591f\u7684\u6280\u80fd\u70b9", "\u4e0d\u53ef\u4ee5\u5347\u7ea7\uff01"};
    public static final String[] statLabels = new String[]{"\u8840", "\u5185\u529b"};
    // Per skill: column 2 is the maximum skill level, column 3 the points needed to learn it.
    public static final int[][] levelTable = new int[][]{{0, 30, 6, 2}, {30, 20, 4, 6}, {35, 25, 6, 8}, {40, 30, 5, 10}, {50, 35, 4, 13}, {60, 40, 5, 15}, {70, 45, 5, 20}, {80, 30, 6, 30}};
    public static int cursorX = 0;
    public static int currentType = 0;
    /**
     * Three point paths for the spell effect, paired index by index with arcYs, so each row must
     * have the same length in both tables (8, 11 and 10).
     */
    public static int[][] arcXs = new int[][]{{21, 40, 58, 89, 110, 126, 147, 167}, {13, 30, 10, 20, 47, 78, 90, 93, 122, 129, 159}, {0, 29, 56, 59, 58, 60, 81, 78, 83, 110}};
    public static int[][] arcYs = new int[][]{{97, 107, 113, 104, 117, 108, 97, 113}, {208, 176, 143, 92, 103, 108, 85, 55, 62, 29, 31}, {140, 144, 142, 130, 94, 77, 54, 21, 7, 4}};
    public boolean effectActive = false;
    public Image[] effectFrames;
    public int effectDuration;
    public int combo = 0;
    public int effectBaseX;
    public int effectBaseY;
    public int effectTick;
    public boolean confirmPending = false;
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
    public int selectedSkill;
    public int skillPoints;
    public int gems = 0;
    public int hitCooldown;
    /**
     * One level per levelTable row, so both must keep eight entries.
     */
    public int[] skillLevels = new int[8];
    public int skillPending = 0;

    /**
     * Copies shop entries from startIndex onward into equipBytes, shifting each to a 1-based id
     * and padding with 0 past the end of the row; for example, startIndex 8 on row 0 gives 15 and
     * then zeros.
     */
    public void fillMenuOptions(int startIndex) {
        int tableRow = 0;
        if (player.cooldown > 5) {
            tableRow = 1;
        }
        for (int k = 0; k < equipBytes.length; k++) {
            if (k + startIndex < levelSlots[tableRow].length) {
                equipBytes[k] = (byte)(levelSlots[tableRow][k + startIndex] + 1);
            } else {
                equipBytes[k] = (byte)0;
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
                if (animTimer == 0) {
                    if (equipColumn < 4) {
                        success = unequipToBag(equipColumn);
                    } else {
                        success = equipFromBag(itemBase - itemRowBase);
                    }
                    if (!success) {
                        showStatusPopup(2);
                        break;
                    }
                }
                screenState = (byte)17;
                break;
            // Skill upgrade. When skillPending is 0 it leaves at once without spending anything.
            case 19:
                if (skillPending == 0) {
                    screenState = (byte)23;
                    break;
                }
                if (animTimer == 0) {
                    // Learning a skill from level 0 costs column 3 of its row and adds a gem,
                    // capped at 8. For example, skill 1 with 7 points becomes level 1 with 1 point
                    // left.
                    if (this.skillLevels[this.selectedSkill] == 0) {
                        if (this.skillPoints >= levelTable[this.selectedSkill][3]) {
                            this.skillLevels[this.selectedSkill]++;
                            if (this.skillLevels[this.selectedSkill] > levelTable[this.selectedSkill][2]) {
                                this.skillLevels[this.selectedSkill] = levelTable[this.selectedSkill][2];
                            }
                            this.skillPoints -= levelTable[this.selectedSkill][3];
                            this.gems++;
                            if (this.gems > 8) {
                                this.gems = 8;
                            }
                            if (this.skillPoints < 0) {
                                this.skillPoints = 0;
                            }
                            screenState = (byte)23;
                            break;
                        }
                        showStatusPopup(-2);
                        break;
                    }
                    // A skill that is already learned costs one point per level, and its level is
                    // clamped to column 2; at the cap the point is still spent.
                    if (this.skillPoints > 0) {
                        this.skillLevels[this.selectedSkill]++;
                        if (this.skillLevels[this.selectedSkill] > levelTable[this.selectedSkill][2]) {
                            this.skillLevels[this.selectedSkill] = levelTable[this.selectedSkill][2];
                        }
                        this.skillPoints--;
                        if (this.skillPoints < 0) {
                            this.skillPoints = 0;
                        }
                        screenState = (byte)23;
                        break;
                    }
                    // Not enough points: the popup is shown and screenState stays 19.
                    showStatusPopup(-2);
                    break;
                }
                screenState = (byte)23;
                break;
            case 21:
                if (animTimer == 0) {
                    // The page-relative entry is used to pick the effect, but the absolute slot
                    // armCursor is the one cleared, which keeps the two arrays aligned for the
                    // current page.
                    applyEffect(archImages[armCursor - armScroll * 3] - 1);
                    ornamentSlots[armCursor] = (byte)0;
                    loadItemStates(armScroll * 3);
                }
                screenState = (byte)20;
                break;
            // Sell: refunds half of price column 5 with integer division, so a price of 30 returns
            // 15 and a price of 1 returns 0, then empties the slot and refreshes the page.
            case 27:
                if (animTimer == 0) {
                    if (itemCategory == (byte) 25) {
                        player.gold += armorStats[ornamentSlots[tickCount] - 1][5] / 2;
                        ornamentSlots[tickCount] = (byte) 0;
                        loadItemStates(comboCount * 2);
                    } else if (itemCategory == (byte) 26) {
                        player.gold += monsterStats[bag[tickCount] - 1][5] / 2;
                        bag[tickCount] = (byte) 0;
                        loadPage(comboCount * 2);
                    }
                }
                screenState = returnState;
                break;
            // Buy: the chosen item goes into the first empty slot. Finding a slot sets loadCurrent
            // even when gold falls short, so the page is still refreshed before the gold popup.
            case 28:
                if (animTimer == 0) {
                    boolean notEnoughGold = false;
                    boolean loadCurrent = false;
                    if (itemCategory == (byte) 25) {
                        int k = 0;
                        while (k < ornamentSlots.length) {
                            if (ornamentSlots[k] == 0) {
                                if (player.gold < armorStats[equipBytes[bossPhase - (cursorCol2 * 2)] - 1][5]) {
                                    notEnoughGold = true;
                                } else {
                                    ornamentSlots[k] = equipBytes[bossPhase - (cursorCol2 * 2)];
                                    player.gold -= armorStats[equipBytes[bossPhase - (cursorCol2 * 2)] - 1][5];
                                }
                                loadCurrent = true;
                                // This break leaves only the slot search, not the switch.
                                break;
                            } else {
                                k++;
                            }
                        }
                        if (loadCurrent) {
                            loadItemStates(comboCount * 2);
                        } else {
                            // no free slot
                            showStatusPopup(3);
                            break;
                        }
                    } else if (itemCategory == (byte) 26) {
                        int k = 0;
                        while (k < bag.length) {
                            if (bag[k] == 0) {
                                if (player.gold < monsterStats[equipBytes[bossPhase - (cursorCol2 * 2)] - 1][5]) {
                                    notEnoughGold = true;
                                } else {
                                    bag[k] = equipBytes[bossPhase - (cursorCol2 * 2)];
                                    player.gold -= monsterStats[equipBytes[bossPhase - (cursorCol2 * 2)] - 1][5];
                                }
                                loadCurrent = true;
                                break;
                            } else {
                                k++;
                            }
                        }
                        if (loadCurrent) {
                            loadPage(comboCount * 2);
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
                // Any other animTimer value cancels the purchase and returns without a change.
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
            equipped[slot] = (byte) 0;
            loadPage(itemRowBase);
            return true;
        }
        return false;
    }

    /**
     * slot indexes the current page of candidates, while the bag cell written is the absolute
     * itemBase. Column 0 of the item row gives the worn slot, and column 6 is the minimum
     * player.cooldown required.
     */
    public boolean equipFromBag(int slot) {
        int target = monsterStats[candidates[slot] - 1][0];
        if (player.cooldown >= monsterStats[candidates[slot] - 1][6]) {
            if (equipped[target] == (byte) 0) {
                equipped[target] = candidates[slot];
                bag[itemBase] = (byte) 0;
                applyItemStats(equipped[target] - 1, 1);
            } else {
                // Swap: the old item's stats come off before the new one's go on, and the old item
                // takes the bag cell of the new one, so no free cell is needed.
                byte previous = equipped[target];
                applyItemStats(equipped[target] - 1, -1);
                equipped[target] = candidates[slot];
                bag[itemBase] = previous;
                applyItemStats(equipped[target] - 1, 1);
            }
            // Items 5 to 7 in slot 1 set hitCount to 1 to 3; item index 6, for example, gives 2.
            if (target == 1 && equipped[target] - 1 >= 5 && equipped[target] - 1 <= 7) {
                player.hitCount = (equipped[target] - 1) - 4;
            }
            loadPage(itemRowBase);
            return true;
        }
        return false;
    }

    /**
     * sign is +1 to wear and -1 to remove, and the pair must match so totals return exactly. Types
     * 0, 2 and 3 change maxHp (column 1) and gravity (column 3); type 1 changes jumpPower (column
     * 2).
     */
    public void applyItemStats(int itemIndex, int sign) {
        switch(monsterStats[itemIndex][0]) {
            case 0:
            case 2:
            case 3:
                player.maxHp += monsterStats[itemIndex][1] * sign;
                player.gravity += monsterStats[itemIndex][3] * sign;
                return;
            case 1:
                player.jumpPower += monsterStats[itemIndex][2] * sign;
                return;
            default:
                return;
        }
    }

    /**
     * Type 0 restores health from column 1, and type 1 restores moveX from column 4; any other
     * type does nothing.
     */
    public void applyEffect(int effectIndex) {
        switch(armorStats[effectIndex][0]) {
            case 0:
                addHealth(armorStats[effectIndex][1]);
                return;
            case 1:
                addMana(armorStats[effectIndex][4]);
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
     * Same clamp on moveX, with moveY as its ceiling; finishHealing passes -30, which floors at 0.
     */
    public void addMana(int amount) {
        player.moveX += amount;
        if (player.moveX > player.moveY) {
            player.moveX = player.moveY;
        } else if (player.moveX < 0) {
            player.moveX = 0;
        }
    }

    /**
     * Same clamp on rangeX, with rangeY as its ceiling.
     */
    public void addEnergy(int amount) {
        player.rangeX += amount;
        if (player.rangeX > player.rangeY) {
            player.rangeX = player.rangeY;
        } else if (player.rangeX < 0) {
            player.rangeX = 0;
        }
    }

    /**
     * Returns false when every ornament slot is full, so callers can react.
     */
    public boolean addOrnament(byte o) {
        for (int k = 0; k < ornamentSlots.length; k++) {
            if (ornamentSlots[k] == (byte) 0) {
                ornamentSlots[k] = o;
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike addOrnament, drops the item silently when the bag is full.
     */
    public void addToBag(byte item) {
        for (int k = 0; k < bag.length; k++) {
            if (bag[k] == (byte) 0) {
                bag[k] = item;
                return;
            }
        }
    }

    // Experience needed for the level after the given one.
    public int levelCost(int level) {
        // Levels up to 10 use a flat table, so level 3 gives 80. Higher bands add a share of the
        // current threshold posX that shrinks toward each band's top: level 15 with posX 240 gives
        // 240 + 240*5/40 = 270.
        if (level <= 10) {
            return (level + 1) * 20;
        }
        if (level < 20) {
            return player.posX + ((player.posX * (20 - level)) / 40);
        }
        if (level < 30) {
            return player.posX + ((player.posX * (30 - level)) / 50);
        }
        if (level < 40) {
            return player.posX + ((player.posX * (40 - level)) / 60);
        }
        if (level < 50) {
            return player.posX + ((player.posX * (50 - level)) / 70);
        }
        if (level < 60) {
            return player.posX + ((player.posX * (60 - level)) / 80);
        }
        if (level < 70) {
            return player.posX + ((player.posX * (70 - level)) / 90);
        }
        if (level < 80) {
            return player.posX + ((player.posX * (80 - level)) / 100);
        }
        if (level < 90) {
            return player.posX + ((player.posX * (90 - level)) / 110);
        }
        if (level < 100) {
            return player.posX + ((player.posX * (100 - level)) / 120);
        }
        // From level 100 on, the threshold stays the same.
        return player.posX;
    }

    public boolean levelUp(int levelLimit) {
        // posX is the experience threshold. Experience is never deducted, so the next call
        // compares against the new threshold.
        if (player.exp < player.posX) {
            return false;
        }
        // The new threshold comes from the level before it is incremented.
        player.posX = levelCost(player.cooldown);
        player.cooldown++;
        skillPoints += 2;
        // take off equipment bonuses so the base stats can be raised and capped
        byte[] saved = new byte[4];
        for (int i = 0; i < 4; i++) {
            saved[i] = equipped[i];
            if (equipped[i] > (byte)0) {
                applyItemStats(equipped[i] - 1, -1);
            }
        }
        // Caps apply to base stats only, since bonuses are off at this point. hp is refilled to
        // that base maxHp before the bonuses return.
        if (levelLimit <= 100) {
            player.maxHp += 2;
            player.jumpPower++;
            player.gravity++;
            if (player.maxHp > 200) {
                player.maxHp = 200;
            }
            if (player.jumpPower > 150) {
                player.jumpPower = 150;
            }
            if (player.gravity > 100) {
                player.gravity = 100;
            }
            player.hp = player.maxHp;
        }
        for (int i = 0; i < 4; i++) {
            if (saved[i] > (byte)0) {
                applyItemStats(saved[i] - 1, 1);
            }
        }
        return true;
    }

    public void initEffect() {
        this.effectActive = true;
        // Picks one of the three rows of arcXs and arcYs.
        this.combo = Math.abs(random.nextInt()) % 3;
        // Stores the negated scroll offset, so effectBaseX + offsetX at draw time is the scroll
        // since the start, and the path moves with the map.
        this.effectBaseX = -this.offsetX;
        this.effectBaseY = -this.offsetY;
        this.effectDuration = 0;
        this.effectFrames = new Image[2];
        this.effectFrames[0] = loadImage("/mg70.png");
        this.effectFrames[1] = loadImage("/mg71.png");
    }

    public void drawEffect() {
        if (this.effectActive) {
            // The path is fully shown, so the effect ends and deals its damage; this check also
            // keeps idx below from going negative.
            if (this.effectDuration >= arcXs[this.combo].length) {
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
                graphics.drawImage(this.effectFrames[1], x - (((this.effectTick % 2) * this.effectFrames[1].getWidth()) / 2), y, 20);
            }
            this.effectTick++;

            int imgIdx = 0;
            int idx;
            // Draws the path backwards from its last point. The furthest point reached is the head
            // and uses frame 0, and the trail uses frame 1. Anchor 20 is TOP|LEFT.
            for (idx = arcXs[this.combo].length - 1; idx >= (arcXs[this.combo].length - 1) - this.effectDuration; idx--) {
                if (idx == (arcXs[this.combo].length - 1) - this.effectDuration) {
                    imgIdx = 0;
                } else {
                    imgIdx = 1;
                }
                graphics.setClip(this.effectBaseX + this.offsetX + arcXs[this.combo][idx], this.effectBaseY + this.offsetY + arcYs[this.combo][idx], this.effectFrames[imgIdx].getWidth(), this.effectFrames[imgIdx].getHeight());
                graphics.drawImage(this.effectFrames[imgIdx], this.effectBaseX + this.offsetX + arcXs[this.combo][idx], this.effectBaseY + this.offsetY + arcYs[this.combo][idx], 20);
            }

            // Grows one point every other frame, so the 8-point path takes about 16 frames.
            if (frameCounter % 2 == 0) {
                this.effectDuration++;
            }
        }
    }

    public void endEffect() {
        this.effectActive = false;
        this.effectFrames = null;
        System.gc();
        for (int idx = 0; idx < actorCount; idx++) {
            // Only living actors in range lose 200 hp; this method does not check for death
            // itself.
            if (!actors[idx].dead && isInRange(actors[idx])) {
                Sprite sprite = actors[idx];
                sprite.hp -= 200;
            }
        }
    }

    /**
     * loading and confirmPending stay set until finishHealing clears them.
     */
    public void startDocument() {
        this.loading = true;
        this.confirmPending = true;
        this.docPhase = 0;
        this.docRadius = 0;
        this.docTimer = 0;
        this.docImages = new Image[2];
        this.docImages[0] = loadImage("/doc0.png");
        this.docImages[1] = loadImage("/doc1.png");
    }

    public void drawDocument() {
        if (this.confirmPending) {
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
        this.confirmPending = false;
        this.docImages = null;
        System.gc();
        this.loading = false;
        int healAmount = 40;
        // Health and mana are changed before the message is built, so it shows the updated hp
        // against maxHp.
        setCameraTarget(currentType, cursorX);
        addHealth(healAmount);
        addMana(-30);
        showMessage(new StringBuffer().append("\u5f97\u5230\u533b\u751f\u7f57\u6770\u7684\u9b54\u6cd5\u6062\u590d\uff0c").append(player.name).append("\u589e\u52a0\u751f\u547d:").append(healAmount).append("\uff0c").append("\u5f53\u524d\u751f\u547d:").append(player.hp).append("/").append(player.maxHp).toString());
    }
}
