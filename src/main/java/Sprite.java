/*
 * Loads one character's stats from a fixed-size record in Game.spriteData and its sheets from a
 * path built from Game.spriteDirs, then draws, animates, moves and hit-tests it. Each sheet is a
 * grid in which frame picks the column and pose - 5 picks the row, so cellW and cellH must be
 * recomputed whenever columns or the state changes, which setState does. setState switches between
 * idle (0) and attack (1); for indices 0 and 2 it shifts the sprite and its attack box when an
 * attack starts and undoes the shift on return. draw ages the sprite and returns it to idle once
 * age passes lifeTime.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One character or enemy. Its stats come from Game.spriteData and its sheets are loaded by index.
 * Indices up to 10 get one sheet per state, and indices 5 to 10 also draw a health bar. Higher
 * indices get a single sheet and never advance frames.
 */
public class Sprite {
    public int index;
    /**
     * Barrage.checkHit only damages sprites whose team differs from the barrage's.
     */
    public int team;
    public String name;
    public String facePath;
    public int heroFlag;
    public int hp;
    public int maxHp;
    public int mana;
    public int maxMana;
    public int charge;
    public int maxCharge;
    public int rows;
    /**
     * Grid size of the current sheet; setState changes columns, while rows stays as read from the
     * record.
     */
    public int columns;
    /**
     * Pixels per vertical move; horizontal moves use twice this.
     */
    public int step;
    public int attackPower;
    public int defence;
    public int gold;
    public int heroLevel;
    public int experience;
    public int experienceNeeded;
    /**
     * Offsets added on entering an attack, then negated and added again on return to idle, so the
     * net move cancels.
     */
    public int shiftX;
    public int shiftY;
    public int hitShiftX;
    public int hitShiftY;
    public String dirPath;

    public int hitCount;
    /**
     * While false, both inBody and inAttackBox report no hit.
     */
    public boolean active;
    /**
     * state indexes sheets, so it may be 1 only when sheets has two entries (index <= 10).
     */
    public byte state = 0;
    public byte lastState;

    /**
     * age counts draws since the last state change, and lifeTime is how many draws an attack
     * lasts, 0 while idle.
     */
    public int age;
    public int lifeTime;
    /**
     * Counts draws up to 10; an attack may start only at 10, and starting one resets it to 0.
     */
    public int chargeTicks;
    /**
     * 20 means no damage hint; Barrage.checkHit sets it to 0 and draw counts it up by 4, so a hint
     * lasts five draws.
     */
    public int hintTimer = 20;
    public int damageValue;
    public int hintX;
    /**
     * 20 means no text; draw counts it up by 2 from 0 and picks textColors[textTimer / 2 - 1],
     * using the ten colours in order.
     */
    public int textTimer = 20;
    public int textX;
    public String text = "";
    public static final int[] textColors = new int[] {
        0xff0000, 0xfd1111, 0xfd1111, 0xfd1111, 0xfd2121,
        0xfd3131, 0xfd4141, 0xfd5151, 0xfd6161, 0xfd7171
    };
    /**
     * Two direction codes for the diagonal pose, set by setPose for poses 5 to 8; poses 1 to 4
     * leave them as they were.
     */
    public byte[] keys = new byte[2];
    /**
     * Distance moved through steer, checked against its bounds, while worldX and worldY hold the
     * drawn position.
     */
    public int offsetX;
    public int offsetY;
    public int worldX;
    public int worldY;
    /**
     * Poses 5 to 8 choose sheet row pose - 5 and the matching daoImages entry.
     */
    public byte pose;
    public Image[] sheets;
    public Image[] daoImages;
    public int imgW;
    public int imgH;

    public int cellW;
    public int cellH;

    /**
     * Attack box relative to worldX and worldY, read from the record and moved by hitShiftX and
     * hitShiftY during an attack.
     */
    public int hitX;
    public int hitY;
    public int hitW;
    public int hitH;
    public int frame;
    public int dataPos;
    public boolean dead;
    public String bankName;
    public String label;
    /**
     * False for indices above 10, which keeps draw from advancing frame.
     */
    public boolean canFlip = true;
    public int dragonMeter = 0;
    public int dragonMeterMax = 100;

    public Sprite(int index, int teamId) {
        team = teamId;
        this.index = index;
        name = Game.spriteNames[index];
        // Each record is Game.spriteRecordSize bytes, after a 2-byte header. The shorts below must be read
        // in this order.
        dataPos = 2 + index * Game.spriteRecordSize;
        // Read only to move dataPos past the first field.
        readShort();
        heroFlag = readShort();
        hp = readShort();
        maxHp = hp;
        mana = readShort();
        maxMana = mana;
        charge = readShort();
        maxCharge = charge;
        gold = 100;
        rows = readShort();
        columns = readShort();
        step = readShort();
        attackPower = readShort();
        defence = readShort();
        hitX = readShort();
        hitY = readShort();
        hitW = readShort();
        hitH = readShort();
        dirPath = new StringBuffer().append("/").append(Game.spriteDirs[index]).toString();
        facePath = new StringBuffer().append(dirPath).append("Face.png").toString();
        dead = false;
        hitCount = 0;
        Scene bank;
        // A sheet packed in Game.dataLoader is preferred, otherwise the current scene supplies it;
        // only the single-sheet branch for indices above 10 passes this bank to loadImage.
        if (Game.dataLoader != null && Game.dataLoader.indexOfFile(new StringBuffer().append(dirPath).append(".png").toString()) >= 0) {
            bank = Game.dataLoader;
        } else {
            bank = Game.currentScene;
        }
        // These indices load a state 0 sheet and an f sheet for state 1; index 0 also loads four
        // overlays, one for each pose from 5 to 8.
        if (this.index <= 10) {
            sheets = new Image[2];
            if (this.index == 0) {
                sheets[0] = Game.loadImage(null, new StringBuffer().append(dirPath).append(".png").toString());
                sheets[1] = Game.loadImage(null, new StringBuffer().append(dirPath).append("f.png").toString());
                daoImages = new Image[4];
                daoImages[0] = Game.loadImage(null, new StringBuffer().append(dirPath).append("Dao0.png").toString());
                daoImages[1] = Game.loadImage(null, new StringBuffer().append(dirPath).append("Dao1.png").toString());
                daoImages[2] = Game.loadImage(null, new StringBuffer().append(dirPath).append("Dao2.png").toString());
                daoImages[3] = Game.loadImage(null, new StringBuffer().append(dirPath).append("Dao3.png").toString());
                imgW = daoImages[0].getWidth();
                imgH = daoImages[0].getHeight();
            } else {
                sheets[0] = Game.loadImage(null, new StringBuffer().append(dirPath).append(".png").toString());
                sheets[1] = Game.loadImage(null, new StringBuffer().append(dirPath).append("f.png").toString());
            }
        } else {
            canFlip = false;
            sheets = new Image[1];
            sheets[0] = Game.loadImage(bank, new StringBuffer().append(dirPath).append(".png").toString());
        }
        // columns and rows must be nonzero. For example, a 96x128 sheet with 3 columns and 4
        // rows gives 32x32 cells.
        cellW = sheets[0].getWidth() / columns;
        cellH = sheets[0].getHeight() / rows;
        reset();
    }

    // Reads a big-endian unsigned 16-bit value from the character table.
    private int readShort() {
        byte hi = Game.spriteData[dataPos];
        dataPos++;
        byte lo = Game.spriteData[dataPos];
        dataPos++;
        // Masking with 0xFF stops sign extension of the bytes: 0x01 and 0xF4 give 500.
        return (hi & 0xFF) << 8 | lo & 0xFF;
    }

    /**
     * Puts the sprite at the world origin in pose 5 and idle state; hp, frame, columns and shifts
     * are left alone.
     */
    public void reset() {
        offsetY = 0;
        offsetX = 0;
        worldY = 0;
        worldX = 0;
        setPose(5);
        state = 0;
        lastState = 0;
        active = true;
    }

    /**
     * x and y are the camera offset. The damage hint is handled before the dead check, so a hint
     * already running keeps rising after death.
     */
    public void draw(int x, int y) {
        int drawX = x + worldX;
        int drawY = y + worldY;
        if (index >= 0 && index < 10 && hintTimer < 20) {
            if (hintTimer == 0) {
                // hintX is fixed on the hint's first draw, so the number rises straight up even if
                // the sprite moves.
                hintX = drawX + (cellW - Game.boldFont.stringWidth(new StringBuffer().append("-").append(damageValue).toString())) / 2;
            }
            hintTimer += 4;
            iApp.canvas.drawNumberString(new StringBuffer().append("-").append(damageValue).toString(), Game.attackImage, hintX, drawY - Game.attackImage.getHeight() - hintTimer, 10);
        }
        if (dead) {
            return;
        }
        age++;
        chargeTicks++;
        // Capped at 10, the value setState needs before an attack may start.
        if (chargeTicks > 10) {
            chargeTicks = 10;
        }
        Game.graphics.setClip(drawX, drawY, cellW, cellH);
        // Shifting the sheet left by frame % columns cells and up by (pose - 5) % rows cells puts
        // one cell in the clip: with 32x32 cells, frame 4 over 3 columns and pose 6, the sheet
        // moves 32 left and 32 up.
        Game.graphics.drawImage(sheets[state], drawX - frame % columns * cellW, drawY - (pose - 5) % rows * cellH, Graphics.TOP | Graphics.LEFT);
        Game.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        // The hint block above has just raised hintTimer from 0 to 4, so the flash shows only on
        // the first draw of each hint.
        if (index < 10 && hintTimer == 4) {
            int ox = drawX + cellW / 2;
            int oy = drawY + cellH / 2 - Game.hitFlashImage.getHeight();
            Game.graphics.drawImage(Game.hitFlashImage, ox, oy, Graphics.TOP | Graphics.LEFT);
        }
        // The overlay is drawn on the second attack frame with an offset per pose; pose must be 5
        // to 8 here because it indexes daoImages.
        if (index == 0 && state == 1 && frame == 1) {
            int ox = drawX;
            int oy = drawY;
            switch (pose) {
                case 5:
                    ox = drawX - 8;
                    oy = drawY - 4;
                    break;
                case 6:
                    ox = drawX + 8;
                    oy = drawY - 4;
                    break;
                case 7:
                    ox = drawX - 8;
                    oy = drawY + 8;
                    break;
                case 8:
                    ox = drawX + 18;
                    oy = drawY + 16;
                    break;
            }
            Game.graphics.drawImage(daoImages[pose - 5], ox, oy, Graphics.TOP | Graphics.LEFT);
        }
        // lifeTime is 0 while idle, so only a running attack ends here, on the first draw where
        // age passes lifeTime.
        if (lifeTime > 0 && age > lifeTime) {
            setState((byte) 0);
        }
        // frame advances only while Game.frameCounter is odd, so at most once every other draw.
        if (canFlip && Game.frameCounter % 2 == 1) {
            frame++;
        }
        if (index >= 5) {
            if (index <= 10) {
                // The bar sits 6 pixels above the sprite, and the clip width hp * 20 / maxHp cuts
                // the red-to-yellow gradient: 30 of 60 hp shows 10 pixels.
                int barW = 20;
                Game.graphics.setColor(0);
                Game.graphics.drawRect(drawX + (cellW - barW) / 2 - 1, drawY - 7, barW + 1, 4);
                Game.graphics.setClip(drawX + (cellW - barW) / 2, drawY - 6, hp * barW / maxHp, 3);
                for (int i = 0; i < barW; i++) {
                    Game.graphics.setColor(255, 255 * i / barW, 0);
                    Game.graphics.fillRect(drawX + (cellW - barW) / 2 + i, drawY - 6, 1, 3);
                }
                Game.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
            }
        } else if (index == 0 && textTimer < 20) {
            if (textTimer == 0) {
                textX = drawX + (cellW - Game.boldFont.stringWidth(text)) / 2;
            }
            textTimer += 2;
            Game.graphics.setColor(textColors[textTimer / 2 - 1]);
            Game.graphics.drawString(text, textX, drawY - Game.boldFontHeight - textTimer, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Refuses an attack until chargeTicks reaches 10 and refuses any change while age is at most
     * lifeTime, so an attack runs in full, and a change from idle needs at least one draw since
     * the last change.
     */
    public void setState(byte state) {
        if (state == 1 && chargeTicks < 10) {
            return;
        }
        if (age <= lifeTime) {
            return;
        }
        this.state = state;
        if (this.state == 1) {
            chargeTicks = 0;
            iApp.canvas.onAttackStart();
        }
        switch (this.state) {
            case 0:
                // Negating the shifts before the additions below moves the sprite and its attack
                // box back by what the attack added.
                lifeTime = 0;
                age = 0;
                shiftX = -shiftX;
                shiftY = -shiftY;
                hitShiftX = -hitShiftX;
                hitShiftY = -hitShiftY;
                if (index == 0) {
                    frame = 1;
                    columns = 3;
                } else if (index == 2) {
                    frame = 1;
                    columns = 3;
                } else {
                    // Other types take back the column count of their record, the seventh short.
                    dataPos = 2 + index * Game.spriteRecordSize + 12;
                    columns = readShort();
                }
                break;
            case 1:
                frame = 0;
                age = 0;
                if (index == 0) {
                    columns = 2;
                } else if (index == 2) {
                    columns = 2;
                } else {
                    columns = 2;
                }
                // The attack lasts as many draws as it has columns: with 2 columns, draw ends it
                // on the third draw, when age reaches 3.
                lifeTime = columns;
                // Shifts are set only when coming from idle, and only for indices 0 and 2; other
                // indices keep their current shifts, which start at zero.
                if (lastState == 0) {
                    switch (index) {
                        case 0:
                        case 2:
                            switch (pose) {
                                case 5:
                                    shiftX = -12;
                                    shiftY = -10;
                                    hitShiftX = 16;
                                    hitShiftY = 14;
                                    break;
                                case 6:
                                    shiftX = 4;
                                    shiftY = -10;
                                    hitShiftX = 0;
                                    hitShiftY = 4;
                                    break;
                                case 7:
                                    shiftX = -14;
                                    shiftY = -10;
                                    hitShiftX = 10;
                                    hitShiftY = 4;
                                    break;
                                case 8:
                                    shiftX = -2;
                                    shiftY = -10;
                                    hitShiftX = 6;
                                    hitShiftY = 6;
                                    break;
                            }
                            break;
                    }
                }
                break;
        }
        worldX += shiftX;
        worldY += shiftY;
        hitX += hitShiftX;
        hitY += hitShiftY;
        // Recomputed because both the sheet and columns may have changed, and draw's clip and
        // offsets depend on them.
        cellW = sheets[this.state].getWidth() / columns;
        cellH = sheets[this.state].getHeight() / rows;
        lastState = this.state;
    }

    /**
     * Bounds are checked before the step, so the offset can pass a bound by up to one step: with
     * maxY 10 and step 4, offsetY runs 0, 4, 8, 12.
     */
    public void steer(int dir, int minX, int minY, int maxX, int maxY) {
        switch (dir) {
            case 1:
                if (offsetY < maxY) {
                    offsetY += step;
                    moveStep(dir);
                }
                break;
            case 2:
                if (offsetY > minY) {
                    offsetY -= step;
                    moveStep(dir);
                }
                break;
            case 3:
                if (offsetX < maxX) {
                    offsetX += 2 * step;
                    moveStep(dir);
                }
                break;
            case 4:
                if (offsetX > minX) {
                    offsetX -= 2 * step;
                    moveStep(dir);
                }
                break;
        }
    }

    /**
     * 1 and 2 raise and lower worldY by step, 3 and 4 raise and lower worldX by twice step,
     * matching the offsets steer keeps.
     */
    public void moveStep(int dir) {
        switch (dir) {
            case 1:
                worldY += step;
                break;
            case 2:
                worldY -= step;
                break;
            case 3:
                worldX += 2 * step;
                break;
            case 4:
                worldX -= 2 * step;
                break;
        }
    }

    /**
     * Edges are inclusive: hitX 4 with hitW 10 accepts x from worldX + 4 to worldX + 14.
     */
    public boolean inAttackBox(int x, int y) {
        return active && x >= worldX + hitX && y >= worldY + hitY && x <= worldX + hitX + hitW && y <= worldY + hitY + hitH;
    }

    /**
     * Bounds are inclusive, so a 32-pixel cell accepts 33 columns of points.
     */
    public boolean inBody(int x, int y) {
        return active && x >= worldX && y >= worldY && x <= worldX + cellW && y <= worldY + cellH;
    }

    /**
     * Values outside 1 to 8 leave pose unchanged, and poses 1 to 4 leave keys unchanged.
     */
    public void setPose(int pose) {
        switch (pose) {
            case 1:
                this.pose = 1;
                break;
            case 2:
                this.pose = 2;
                break;
            case 3:
                this.pose = 3;
                break;
            case 4:
                this.pose = 4;
                break;
            case 5:
                this.pose = 5;
                keys[0] = 2;
                keys[1] = 4;
                break;
            case 6:
                this.pose = 6;
                keys[0] = 2;
                keys[1] = 3;
                break;
            case 7:
                this.pose = 7;
                keys[0] = 1;
                keys[1] = 4;
                break;
            case 8:
                this.pose = 8;
                keys[0] = 1;
                keys[1] = 3;
                break;
        }
    }

    /**
     * Sets the opposite pose: 1 with 2, 3 with 4, 5 with 8 and 6 with 7. For diagonals keys are
     * then overwritten with the pair of the requested pose, so pose 5 becomes 8 but keeps keys 2
     * and 4.
     */
    public void setPoseAlt(int pose) {
        switch (pose) {
            case 1:
                setPose(2);
                break;
            case 2:
                setPose(1);
                break;
            case 3:
                setPose(4);
                break;
            case 4:
                setPose(3);
                break;
            case 5:
                setPose(8);
                keys[0] = 2;
                keys[1] = 4;
                break;
            case 6:
                setPose(7);
                keys[0] = 2;
                keys[1] = 3;
                break;
            case 7:
                setPose(6);
                keys[0] = 1;
                keys[1] = 4;
                break;
            case 8:
                setPose(5);
                keys[0] = 1;
                keys[1] = 3;
                break;
        }
    }
}
