/*
 * Builds a group of projectiles and then moves, draws and collides them; kind fixes their count,
 * start points, per-update velocity, lifetime and how many frames the shared image strip holds.
 * update moves each live part by its velocity and ages it, and sets done once no part is left
 * alive. draw exposes one frame of the strip per live part and advances one shared frame counter.
 * checkHit tests live parts against a sprite's body and applies damage, loot, death effect and the
 * end scene.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A group of Missile parts that share one image strip, with kind picking the pattern. Only mode 0
 * deals damage. Mode 2 draws on the player and clears iApp.canvas.attackTarget when done.
 */
public class Barrage {
    /**
     * One entry per projectile, replaced as a whole by setKind; the chosen kind fixes its length
     * at 1, 4 or 8.
     */
    public Missile[] parts;
    public Image image = null;
    public boolean done = false;
    public int frameW;
    public int frameH;
    public int damage;
    public int kind;
    /**
     * Shared animation counter, raised once per draw call, so every part shows the same frame.
     */
    public int frame;
    /**
     * Number of equal-width frames side by side in image; frameW is the image width divided by
     * this.
     */
    public int columns;
    public int originX;
    public int originY;
    /**
     * checkHit ignores targets on this team, and kills made by teams 0 and 2 drop loot.
     */
    public int team;
    public int lastHit = -1;
    public byte mode;

    public Barrage(Image image, int originX, int originY, int damage, int kind, int teamId, byte mode) {
        lastHit = -1;
        this.mode = mode;
        this.damage = damage;
        this.image = image;
        this.originX = originX;
        this.originY = originY;
        frame = 0;
        this.kind = kind;
        team = teamId;
        // Parts are built at once, so image must already be set for every kind except 7.
        setKind(this.kind);
    }

    /**
     * Velocity pairs are pixels per update, and the last Missile argument is the number of updates
     * a part lives. A part with life 30 moves 31 times before dying, so an axis part at 4 per
     * update covers 124 pixels.
     */
    public void setKind(int kind) {
        switch (kind) {
            case -4:
                parts = new Missile[1];
                parts[0] = new Missile(originX, originY, 0, -2, 4);
                columns = 1;
                break;
            case -3:
                int dx = 0;
                int dy = 0;
                int ox = originX;
                int oy = originY;
                // The player's pose picks the launch corner and direction: poses 5 and 6 fire
                // upward to the left and right, 7 and 8 downward, and any other pose leaves a
                // motionless shot at the origin.
                switch (Game.player.pose) {
                    case 5:
                        dx = -10;
                        dy = -5;
                        ox = originX - 5;
                        oy = originY - 5;
                        break;
                    case 6:
                        dx = 10;
                        dy = -5;
                        ox = originX + 20;
                        oy = originY - 5;
                        break;
                    case 7:
                        dx = -10;
                        dy = 5;
                        ox = originX - 8;
                        break;
                    case 8:
                        dx = 10;
                        dy = 5;
                        ox = originX + 20;
                        break;
                }
                parts = new Missile[1];
                parts[0] = new Missile(ox, oy, dx, dy, 6);
                columns = 6;
                break;
            case -2:
                parts = new Missile[1];
                parts[0] = new Missile(originX, originY, 0, -2, 4);
                columns = 1;
                break;
            case -1:
                parts = new Missile[1];
                parts[0] = new Missile(originX, originY, 0, 0, 4);
                columns = 4;
                break;
            case 0:
                parts = new Missile[1];
                parts[0] = new Missile(originX, originY, 0, 0, 100);
                columns = 5;
                break;
            case 1:
                parts = new Missile[4];
                parts[0] = new Missile(originX, originY, -4, 0, 30);
                parts[1] = new Missile(originX, originY, 4, 0, 30);
                parts[2] = new Missile(originX, originY, 0, -4, 30);
                parts[3] = new Missile(originX, originY, 0, 4, 30);
                columns = 2;
                break;
            case 2:
                parts = new Missile[4];
                parts[0] = new Missile(originX, originY, -4, 0, 30);
                parts[1] = new Missile(originX, originY, 4, 0, 30);
                parts[2] = new Missile(originX, originY, 0, -4, 30);
                parts[3] = new Missile(originX, originY, 0, 4, 30);
                columns = 2;
                break;
            case 3:
                parts = new Missile[8];
                parts[0] = new Missile(originX, originY, -4, 0, 30);
                parts[1] = new Missile(originX, originY, 4, 0, 30);
                parts[2] = new Missile(originX, originY, 0, -4, 30);
                parts[3] = new Missile(originX, originY, 0, 4, 30);
                parts[4] = new Missile(originX, originY, -3, 3, 30);
                parts[5] = new Missile(originX, originY, -3, -3, 30);
                parts[6] = new Missile(originX, originY, 3, 3, 30);
                parts[7] = new Missile(originX, originY, 3, -3, 30);
                columns = 5;
                break;
            case 4:
                parts = new Missile[8];
                parts[0] = new Missile(originX, originY, -4, 0, 30);
                parts[1] = new Missile(originX, originY, 4, 0, 30);
                parts[2] = new Missile(originX, originY, 0, -4, 30);
                parts[3] = new Missile(originX, originY, 0, 4, 30);
                parts[4] = new Missile(originX, originY, -3, 3, 30);
                parts[5] = new Missile(originX, originY, -3, -3, 30);
                parts[6] = new Missile(originX, originY, 3, 3, 30);
                parts[7] = new Missile(originX, originY, 3, -3, 30);
                columns = 3;
                break;
            case 5:
                parts = new Missile[8];
                parts[0] = new Missile(originX, originY, -4, 0, 30);
                parts[1] = new Missile(originX, originY, 4, 0, 30);
                parts[2] = new Missile(originX, originY, 0, -4, 30);
                parts[3] = new Missile(originX, originY, 0, 4, 30);
                parts[4] = new Missile(originX, originY, -3, 3, 30);
                parts[5] = new Missile(originX, originY, -3, -3, 30);
                parts[6] = new Missile(originX, originY, 3, 3, 30);
                parts[7] = new Missile(originX, originY, 3, -3, 30);
                columns = 2;
                break;
            case 6:
                parts = new Missile[8];
                parts[0] = new Missile(originX, originY, -4, 0, 30);
                parts[1] = new Missile(originX, originY, 4, 0, 30);
                parts[2] = new Missile(originX, originY, 0, -4, 30);
                parts[3] = new Missile(originX, originY, 0, 4, 30);
                parts[4] = new Missile(originX, originY, -3, 3, 30);
                parts[5] = new Missile(originX, originY, -3, -3, 30);
                parts[6] = new Missile(originX, originY, 3, 3, 30);
                parts[7] = new Missile(originX, originY, 3, -3, 30);
                columns = 2;
                break;
            case 7:
                parts = new Missile[4];
                // All four parts start together at the screen's right edge at the top and drift
                // down-left at 4 pixels per axis per update.
                int startY = 0;
                parts[0] = new Missile(Game.screenWidth, startY, -4, 4, 30);
                parts[1] = new Missile(Game.screenWidth, startY, -4, 4, 30);
                parts[2] = new Missile(Game.screenWidth, startY, -4, 4, 30);
                parts[3] = new Missile(Game.screenWidth, startY, -4, 4, 30);
                columns = 1;
                break;
        }
        // Kind 7 skips this step, so frameW and frameH keep their earlier values, zero on a new
        // Barrage.
        if (kind != 7) {
            // A 120-pixel strip with kind 0's five columns gives 24-pixel frames; the strip's full
            // height is one frame.
            frameW = image.getWidth() / columns;
            frameH = image.getHeight();
        }
    }

    /**
     * x and y are the camera offset added to every position. The clip opens one frame, and the
     * strip is drawn frameW * (frame % columns) pixels to the left: with frameW 24 and frame 7
     * over 5 columns it shifts 48 pixels and shows frame 2.
     */
    public void draw(int x, int y) {
        for (int p = 0; p < parts.length; p++) {
            if (!parts[p].dead) {
                // Once the player is dead, mode 2 parts fall back to their own positions.
                if (mode == 2 && !Game.player.dead) {
                    // Effects in mode 2 follow the player instead of their own position.
                    Game.graphics.setClip(Game.player.worldX + x + (Game.player.cellW - frameW) / 2, Game.player.worldY + y + (Game.player.cellH - frameH), frameW, frameH);
                    Game.graphics.drawImage(image, Game.player.worldX + x + (Game.player.cellW - frameW) / 2 - frameW * (frame % columns), Game.player.worldY + y + (Game.player.cellH - frameH), Graphics.TOP | Graphics.LEFT);
                } else {
                    Game.graphics.setClip(parts[p].x + x, parts[p].y + y, frameW, frameH);
                    Game.graphics.drawImage(image, parts[p].x + x - frameW * (frame % columns), parts[p].y + y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // Counts calls rather than live parts, so animation speed follows how often draw runs.
        frame++;
    }

    /**
     * A part that dies in this pass still counts as alive, so done is set one call later, when the
     * loop finds no live part at all.
     */
    public void update() {
        int alive = 0;
        for (int p = 0; p < parts.length; p++) {
            if (!parts[p].dead) {
                parts[p].x += parts[p].dx;
                parts[p].y += parts[p].dy;
                parts[p].age++;
                if (parts[p].age > parts[p].life) {
                    parts[p].dead = true;
                }
                alive++;
            }
        }
        if (alive == 0) {
            done = true;
            if (mode == 2) {
                iApp.canvas.attackTarget = -1;
            }
        }
    }

    /**
     * Stops at the first live part that touches an opposing target, so one call spends at most one
     * part and deals damage at most once.
     */
    public void checkHit(Sprite target) {
        if (done || mode != 0) {
            return;
        }
        for (int p = 0; p < parts.length; p++) {
            int px = parts[p].x;
            int py = parts[p].y;
            // Probes are the frame's top-centre, left-middle, right-middle, bottom-centre and
            // centre: a 24x24 frame at (100,50) tests (112,50), (100,62), (124,62), (112,74) and
            // (112,62).
            if (team != target.team && !parts[p].dead && (target.inBody(px + frameW / 2, py) || target.inBody(px, py + frameH / 2) || target.inBody(px + frameW, py + frameH / 2) || target.inBody(px + frameW / 2, py + frameH) || target.inBody(px + frameW / 2, py + frameH / 2))) {
                // The part is spent on contact even when the target's index is above 10 and so
                // takes no damage.
                parts[p].dead = true;
                if (target.index <= 10) {
                    // target.defence is subtracted: damage 50 against 20 leaves 30.
                    int dmg = damage - target.defence;
                    if (dmg <= 0) {
                        // Defense equal to or above the attack still deals 10..19 damage.
                        dmg = (Game.random.nextInt() >>> 1) % 10 + 10;
                    }
                    target.hp -= dmg;
                    // A drop to zero or below kills.
                    if (target.hp <= 0) {
                        // Clamped so the health bar in Sprite.draw never gets a negative width.
                        target.hp = 0;
                        target.dead = true;
                        if (team == 0 || team == 2) {
                            iApp.canvas.dropLoot(target);
                        }
                        iApp.canvas.addDeathEffect(target);
                        if (target.index == 10) {
                            iApp.canvas.goToEndScene();
                        }
                        return;
                    }
                    // Only non-lethal hits reach this; the raw damage, not dmg after defence,
                    // becomes the number Sprite.draw floats above the target.
                    target.damageValue = damage;
                    // Setting hintTimer from 20 to 0 starts the hint that Sprite.draw counts back
                    // up to 20; a hit landing while a hint is still running leaves the timer
                    // alone.
                    if (target.hintTimer >= 20) {
                        target.hintTimer = 0;
                        return;
                    }
                    return;
                }
                return;
            }
        }
    }
}
