/*
 * Animates a panel that slides in along one axis at growing speed, stops at a target point, and on
 * the -5 action slides back out the way it came. Once it passes the far edge it writes resultCode
 * into Game.screenState and finishes, after which update, handleInput and render all do nothing.
 * update moves the panel and detects the stop and the exit, handleInput starts the exit and moves
 * a five-slot selection in mode 1, and render draws the panel with a cursor in mode 1 or as a
 * tiled panel in mode 2.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Slider {
    public int x;
    public int y;
    public int range;
    public static final int baseSpeed = Game.fontHeight;
    public static final int doubleSpeed = 2 * baseSpeed;
    public int stopX;
    public int stopY;
    public Image[] frames;
    public int tick;
    public int velX;
    public int velY;
    public int accY;
    public int accX;
    public byte mode = 0;
    public static byte defaultMode = 0;
    public static byte activeMode = 1;
    public byte initialMode;
    /**
     * Sign and axis of motion: 2 or -2 horizontal, 1 or -1 vertical, following the sign of the
     * velocity, and 0 once stopped.
     */
    public byte direction = -1;
    /**
     * Direction of entry; update treats direction equal to it as arriving and direction opposite
     * to it as leaving.
     */
    public byte lastDirection;
    public boolean stopped;
    public boolean finished;
    /**
     * Written to Game.screenState when the exit finishes; the constructor sets 6.
     */
    public byte resultCode;
    /**
     * Cursor slot in mode 1, kept within 0 to 4 by wrapping.
     */
    public int selectedIndex;
    public boolean locked = false;

    /**
     * endX is the horizontal stop, kept in stopX, and endY the vertical stop, kept in stopY. A
     * nonzero velX overrides a vertical setup. With both velocities zero, direction stays -1.
     */
    public Slider(Image[] images, String[] attackNames, int startX, int startY, int endX, int endY, int velX, int velY, int range, byte mode) {
        stopped = false;
        finished = false;
        initialMode = defaultMode;
        lastDirection = -1;
        resultCode = 6;
        frames = images;
        x = startX;
        y = startY;
        stopX = endX;
        stopY = endY;
        this.velX = velX;
        this.velY = velY;
        this.range = range;
        this.mode = mode;
        // Upward entry speeds up by only 3 per update, the other directions by 20: from velY -10
        // the panel rises 10, then 13, then 16 pixels.
        if (this.velY < 0) {
            accY = -3;
        } else if (this.velY > 0) {
            accY = 20;
            direction = 1;
            lastDirection = 1;
        }
        if (this.velX < 0) {
            accX = -20;
            direction = -2;
            lastDirection = -2;
        } else if (this.velX > 0) {
            accX = 20;
            direction = 2;
            lastDirection = 2;
        }
    }

    /**
     * Each update moves by the current velocity and then adds the acceleration, so speed grows
     * linearly. An arriving panel snaps to its stop once it passes it; a leaving panel finishes
     * once it passes the far edge.
     */
    public void update() {
        if (finished) {
            return;
        }
        switch (direction) {
            case -2:
            case 2:
                x += velX;
                velX += accX;
                // Entered moving left, so arrival means passing stopX leftward, and the exit runs
                // right until x passes the screen width.
                if (lastDirection == -2) {
                    if (direction == lastDirection) {
                        if (x < stopX) {
                            x = stopX;
                            direction = 0;
                        }
                    } else if (x > Game.screenWidth) {
                        x = Game.screenWidth;
                        finished = true;
                        Game.screenState = resultCode;
                    }
                } else if (direction == lastDirection) {
                    if (x > stopX) {
                        x = stopX;
                        direction = 0;
                    }
                } else if (x < -Game.screenWidth) {
                    x = -Game.screenWidth;
                    finished = true;
                    Game.screenState = resultCode;
                }
                break;
            case -1:
            case 1:
                y += velY;
                velY += accY;
                // range is the extra distance beyond the top or bottom edge that a vertical exit
                // must cover before it finishes.
                if (lastDirection == -1) {
                    if (direction == lastDirection) {
                        if (y < stopY) {
                            y = stopY;
                            direction = 0;
                        }
                    } else if (y > Game.screenHeight + range) {
                        y = Game.screenHeight + range;
                        finished = true;
                        Game.screenState = resultCode;
                    }
                } else if (direction == lastDirection) {
                    if (y > stopY) {
                        y = stopY;
                        direction = 0;
                    }
                } else if (y < -range) {
                    y = -range;
                    finished = true;
                    Game.screenState = resultCode;
                }
                break;
            case 0:
                // render uses tick / 2 % 2 to nudge the cursor by one pixel every two updates.
                tick++;
                stopped = true;
                break;
        }
    }

    public void handleInput(int key) {
        if (finished) {
            return;
        }
        // Input is ignored while sliding, including during the exit, because only update's stop
        // case sets stopped.
        if (stopped) {
            switch (Game.keyToAction(key)) {
                case -5:
                    // Slide back out the way it came in.
                    stopped = false;
                    // lastDirection is kept, so update sees the opposite direction as leaving;
                    // zero velocity and negated acceleration start the exit from rest, speeding
                    // away from the stop.
                    direction = (byte) (-lastDirection);
                    velY = 0;
                    velX = 0;
                    accY = -accY;
                    accX = -accX;
                    break;
            }
            if (mode == 1) {
                // -4 raises and -3 lowers the slot, wrapping past 4 to 0 and below 0 to 4.
                switch (Game.keyToAction(key)) {
                    case -4:
                        selectedIndex++;
                        if (selectedIndex > 4) {
                            selectedIndex = 0;
                        }
                        break;
                    case -3:
                        selectedIndex--;
                        if (selectedIndex < 0) {
                            selectedIndex = 4;
                        }
                        break;
                }
            }
        }
    }

    public void render() {
        if (finished) {
            return;
        }
        Game.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        switch (mode) {
            case 1:
                Game.graphics.setClip(x, y, frames[0].getWidth(), frames[0].getHeight());
                Game.graphics.drawImage(frames[0], x, y, Graphics.TOP | Graphics.LEFT);
                for (int slot = 0; slot < 5; slot++) {
                    // Slots are 40 pixels apart starting 13 pixels left of the panel, plus the
                    // wobble; the end slots move 10 pixels inward, so slot 0 on a panel at x 50
                    // draws at 47 or 48.
                    int slotX = x + 40 * slot - 13 + tick / 2 % 2;
                    if (slot == selectedIndex) {
                        if (slot == 0) {
                            slotX += 10;
                        } else if (slot == 4) {
                            slotX -= 10;
                        }
                        Game.graphics.drawImage(Game.cursorImage, slotX, y + 10, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;
            case 2:
                // Mode 2 draws frames as a tiled panel the size of the screen at the current
                // position.
                iApp.canvas.drawTiledPanel(frames, x, y, Game.screenWidth, Game.screenHeight);
                break;
        }
    }
}
