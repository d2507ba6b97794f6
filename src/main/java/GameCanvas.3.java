/*
 * Runs a script-driven game canvas on its own thread. Each frame of run advances one script line,
 * updates the current screen, repaints and sleeps to hold the frame rate. Script text is split
 * into lines by checkCondition, stepped by runScriptStep and dispatched by executeCommand on its
 * first character, with arguments pulled out by formatName and the separator helpers. Integer
 * script variables live in the shared particles array and feed both assignments and the
 * comparisons in evaluateCondition. The static loadCounter gates the script: 3 runs it, 4 pauses
 * it for a scripted move or a timed wait, and 5 marks it finished.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
    public static final String[] actionLabels = {
            "按动", "键跳过动画",
    };
    public static final String[] transformMessages = {
            "变成威猛的独角龙! ",
            "变回到 ",
            "攻击: ",
            " 防御: "
    };
    public static String noRecordText = "没有记录";
    public static final String[] buyOptions = {
            "买进", "取消"
    };
    public static final String[] artErrors = {
            "不能使用此法术！", "法力不够！"
    };
    public static final String[] statNames = {
            "生命", "力量", "防御", "内力提升", "需要等级"
    };
    public static final String[] statLabels = {
            "血", "内力"
    };
    public static String[] dialogLines2;
    public static String[] menuLabels;

    public static final byte[] dropItemIds = {
            0, 1, 3, 4, 8, 9, 10, 13
    };
    public static final byte[] itemIds = {
            0, 1, 3, 4, 5
    };
    /**
     * Eight rows of four values each. The leading zeros in 06, 04 and 05 make those octal
     * literals, which for single digits below 8 have the same value as decimal.
     */
    public static final int[][] levelTable = {
            {0, 30, 06, 2}, {30, 20, 04, 6},
            {35, 25, 06, 8}, {40, 30, 05, 10},
            {50, 35, 04, 13}, {60, 40, 05, 15},
            {70, 45, 05, 20}, {80, 30, 06, 30}
    };

    public static byte returnState;
    public static byte screenState;

    public boolean battleOver;

    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, 0);
    public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, 0);

    private Thread gameThread;
    public static long frameDelay;
    public static Scene currentScene;

    public static Scene dataLoader;
    public static int screenHeight;

    public static Random random = new Random();
    public static String[] dialogLines;
    public static Image splashImage;
    public static Image[] frameImages;
    public static Image[] arrowImages;
    public static Image[] effectImages;

    public static Image[] iconImages;
    /**
     * Acts as the sound switch: 0 silences the music helpers and 1, the default, lets them play.
     */
    public static byte difficulty = 1;
    public static byte[] saveData;
    public static Sprite player;
    public static int actorCount;
    public static int effectCount;
    /**
     * Fixed capacity of 200 each; actorCount and effectCount say how many leading slots are in
     * use.
     */
    public static Sprite[] actors = new Sprite[200];
    public static Barrage[] effects = new Barrage[200];

    public int tileWidth;
    public boolean inBattle;


    public static int frameCounter;
    public int menuIndex = 0;
    public int curFrame;
    public int menuCursor;
    public long keyTime;
    public Player bgmPlayer;

    public static int gameMode;
    public static int tickCount;
    /**
     * Handshake with painting: run spins until this becomes nonzero, then resets it to 0 before
     * timing the frame.
     */
    public static int frameReady = 0;
    public boolean isRunning = true;
    public boolean hasRecords = false;
    public int currentStage;
    public int currentLevel;
    public int deathCount;
    /**
     * Script state read by runScriptStep and run: 3 executes a line per frame, 4 pauses for a
     * scripted move or timed wait, and 5 means the script has ended.
     */
    public static int loadCounter;
    /**
     * Buffer of up to 100 non-blank script lines; scriptLineCount is how many are filled and
     * scriptIndex is the next one to run.
     */
    private static String[] scriptLines = new String[100];
    private static int scriptLineCount;
    private static int scriptIndex;
    /**
     * Script variables, each a name and an int value, with capacity 50. particleCount is the next
     * free slot for addVariable and particleTimer bounds every lookup; both move together.
     */
    private static Particle[] particles = new Particle[50];
    private static int particleCount;
    private static int particleTimer;
    public int actNo = 0;
    public int interpolateStep = 0;
    public boolean confirmPending = false;
    public boolean isDefeated;
    public int attackRange = 5;
    public int spawnLevel = 1;
    public int selectedIndex;
    public int[] skillLevels = new int[8];
    public int keyHoldCount = 0;
    public boolean isVibrating;
    public boolean isLocked;
    public int lastSelect;
    public int moveStep;
    public int hintIndex;
    public int actorIndex;
    public int attackTarget = -1;
    public int coins = 0;
    public String commandText = "";
    public long frameStartMs;
    public long frameElapsedMs;
    public int waitCounter;
    public int waitLimit;
    public boolean isHelpOpen;
    public static boolean debugUnlocked;

    /**
     * Creates the looping MIDI player from the bundled resource. Any failure is swallowed and
     * leaves bgmPlayer null, and the later start and stop calls then throw inside their own try
     * blocks, where the exception is absorbed too.
     */
    public void loadBgm() {
        try {
            this.bgmPlayer = Manager.createPlayer("0".getClass().getResourceAsStream("/bg.mid"), "audio/midi");
            this.bgmPlayer.realize();
            // Under the MMAPI Player contract, -1 loops indefinitely.
            this.bgmPlayer.setLoopCount(-1);
            this.bgmPlayer.prefetch();
        } catch (Exception exception) {
        }
    }

    /**
     * Does nothing while sound is off (difficulty 0).
     */
    public void playBgm() {
        if (difficulty == 0) {
            return;
        }
        try {
            this.bgmPlayer.start();
        } catch (Exception exception) {
        }
    }

    public void pauseBgm() {
        if (difficulty == 0) {
            return;
        }
        try {
            this.bgmPlayer.stop();
            this.bgmPlayer.realize();
        } catch (Exception exception) {
        }
    }

    /**
     * Stops a playing player first, then frees and closes it and drops the reference so a later
     * loadBgm can create a fresh one.
     */
    public void releaseBgm() {
        if (this.bgmPlayer != null) {
            try {
                if (this.bgmPlayer.getState() == Player.STARTED) {
                    this.bgmPlayer.stop();
                }
            } catch (Exception exception) {
            }
            this.bgmPlayer.deallocate();
            this.bgmPlayer.close();
            this.bgmPlayer = null;
        }
    }

    /**
     * Order matters: music is paused while the switch is still 1, because pauseBgm returns early
     * at 0, and the switch is set to 1 before playBgm for the same reason.
     */
    public void toggleSound() {
        if (difficulty == 0) {
            difficulty = 1;
            playBgm();
        } else {
            pauseBgm();
            difficulty = 0;
        }
    }

    /**
     * Starts from 1 so that a missing, empty or unreadable store leaves sound on.
     */
    public void loadSoundSetting() {
        difficulty = 1;
        try {
            RecordStore recordStore = RecordStore.openRecordStore("SND", true);
            if (recordStore.getNumRecords() > 0) {
                // Only the first byte of record 1 is read; saveSoundSetting keeps the store to
                // that single record.
                difficulty = recordStore.getRecord(1)[0];
            }
            recordStore.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    public void saveSoundSetting() {
        byte[] recordData = new byte[1];
        recordData[0] = difficulty;
        try {
            RecordStore recordStore = RecordStore.openRecordStore("SND", true);
            // Overwrites record 1 once it exists and adds it the first time, so the store never
            // grows past one record.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, recordData, 0, recordData.length);
            } else {
                recordStore.addRecord(recordData, 0, recordData.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    /**
     * The first two bytes of the sprite data form a big-endian count; for example, bytes 0x01 0x02
     * give 258. Both string arrays are sized to that count and filled from the companion text.
     */
    public void loadSprites() {
        saveData = currentScene.readBytes("/spr.spr");
        int value = (saveData[0] << 8) | (saveData[1] & 0xFF);

        dialogLines2 = new String[value];
        menuLabels = new String[value];
        drawTextBox("/spr.sps", value, dialogLines2, menuLabels);

    }

    // Splits '|'-separated text into alternating entries of the two arrays.
    private void drawTextBox(String content, int lineNumber, String[] arr1, String[] arr2) {
        // Reads from currentScene first and falls back to dataLoader when there is no scene or it
        // yields null.
        String c = null;
        if (currentScene != null) {
            c = currentScene.readText(content);
        }
        if (c == null) {
            c = dataLoader.readText(content);
        }
        int lastIndex = 0;
        // k counts fields: even fields go to arr1 and odd ones to arr2, both at k/2, so "a|b|c|d|"
        // gives arr1 {a, c} and arr2 {b, d}. Any text after the final '|' is never stored.
        for (int i = 0, k = 0; i < c.length(); i++) {
            if (c.charAt(i) == '|') {
                if (k % 2 == 0) {
                    arr1[k / 2] = new String(c.substring(lastIndex, i));
                } else {
                    arr2[k / 2] = new String(c.substring(lastIndex, i));
                }
                k++;
                lastIndex = i + 1;


            }
        }
    }

    /**
     * Returns null instead of throwing when the image cannot be created, so callers must allow a
     * null image.
     */
    public Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception ex) {
            System.out.println("Not find Image " + path);
            return null;
        }
    }

    /**
     * Loads the menu artwork from the ma.pak scene, starts the music and checks for saved data,
     * then resets the menu state and moves to screen state 2.
     */
    public void initGame() {

        frameCounter = 0;
        splashImage = null;
        currentScene = new Scene("/ma.pak");
        // Eleven images, named /m0.png through /m10.png.
        frameImages = new Image[11];
        for (int i = 0; i < frameImages.length; i++) {
            frameImages[i] = currentScene.readImage("/m" + i + ".png");
        }

        arrowImages = new Image[2];
        arrowImages[0] = currentScene.readImage("/menu0.png");
        arrowImages[1] = currentScene.readImage("/menu1.png");

        playBgm();
        checkSaveRecord();

        currentStage = 0;
        currentLevel = screenHeight;
        deathCount = -10;
        menuIndex = 0;
        // The scene reference is dropped once its images are loaded, so later reads through
        // currentScene must cope with null; drawTextBox does so by falling back to dataLoader.
        currentScene = null;
        screenState = 2;
    }

    /**
     * Opening with create set to true makes an empty store when none exists, so hasRecords is true
     * only when at least one record has been saved.
     */
    public void checkSaveRecord() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("ROLE", true);
            if (recordStore.getNumRecords() > 0) {
                hasRecords = true;
                System.out.println("haveRecord");
            } else {
                hasRecords = false;
                System.out.println("NORecord");
            }
            recordStore.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    /**
     * Case-insensitive search over the particleTimer live variables; returns the slot index, or -1
     * when the name is unknown.
     */
    public final int indexOfVariable(String var) {
        for (int i = 0; i < particleTimer; i++) {
            if (particles[i].name.toLowerCase().toString().compareTo(var.toLowerCase()) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Handles a single comparison. Operators are tried in list order and the first one present
     * splits the text, with ']' meaning >= and '[' meaning <=. For "hp]10" the left side is looked
     * up as variable hp and the right side, not being a variable, is parsed as 10. The left side
     * is only ever read as a variable, so an unknown name there compares as -1. Text with no
     * operator is false.
     */
    public final boolean evaluateComparison(String expr) {
        String left = "";
        int operatorPos = 0;
        String[] operators = {"<", "=", ">", "!", "]", "["};
        int opType = 0;
        operatorPos = -1;
        for (int i = 0; i < operators.length; i++) {
            operatorPos = expr.indexOf(operators[i]);
            if (operatorPos >= 0) {
                opType = i;
                break;
            }
        }
        if (operatorPos == -1) {
            return false;
        }
        int leftVal = getVariableValue(expr.substring(0, operatorPos));
        String rightStr = expr.substring(operatorPos + 1, expr.length());
        int rightVal = getVariableValue(rightStr);
        String rightExpr = rightStr;
        if (getVariableValue(rightExpr) == -1) {
            rightVal = parseIntValue(rightExpr);
        }
        switch (opType) {
            case 0:
                return leftVal < rightVal;
            case 1:
                return leftVal == rightVal;
            case 2:
                return leftVal > rightVal;
            case 3:
                return leftVal != rightVal;
            case 4:
                return leftVal >= rightVal;
            case 5:
                return leftVal <= rightVal;
            default:
                return true;
        }
    }

    /**
     * Supports at most one && or one ||, checking && first, and evaluates each side with
     * evaluateComparison; text without either is treated as a single comparison.
     */
    public final boolean evaluateCondition(String expr) {
        String[] conditions = {"&&", "||"};
        int result = -1;
        int index = -1;

        for (int i = 0; i < conditions.length; i++) {
            result = expr.indexOf(conditions[i]);
            if (result >= 0) {
                index = i;
                break;
            }
        }

        if (index >= 0) {
            String leftCondition = expr.substring(0, result - 1).trim();
            String rightCondition = expr.substring(result + 2, expr.length()).trim();

            if (index == 0) {
                return evaluateComparison(leftCondition) && evaluateComparison(rightCondition);
            } else {
                return evaluateComparison(leftCondition) || evaluateComparison(rightCondition);
            }
        } else {
            return evaluateComparison(expr);
        }
    }

    /**
     * Maps the four diagonal names to poses 5 to 8; any other text also yields 7, the same as
     * "d_l".
     */
    public int parseDirection(String dir) {
        int res = 7;
        if (dir.compareTo("u_l") == 0) {
            res = 5;
        } else if (dir.compareTo("u_r") == 0) {
            res = 6;
        } else if (dir.compareTo("d_l") == 0) {
            res = 7;
        } else if (dir.compareTo("d_r") == 0) {
            res = 8;
        }
        return res;
    }

    /**
     * Same case-insensitive lookup as indexOfVariable but returns the value, or -1 for an unknown
     * name.
     */
    public final int getVariableValue(String var) {
        for (int i = 0; i < particleTimer; i++) {
            if (particles[i].name.toLowerCase().compareTo(var.toLowerCase()) == 0) {
                return particles[i].value;
            }
        }
        return -1;
    }

    /**
     * Integer.valueOf throws NumberFormatException on text that is not a plain decimal integer.
     */
    public static int parseIntValue(String str) {
        return Integer.valueOf(str).intValue();
    }


    // Returns the index-th comma-separated argument of a script command (after its command character).
    public final String formatName(String s, int index) {
        // Drops the command character, then appends a trailing comma so the last argument also
        // ends at a separator. For "4 12,u_l,3" and index 2, the text becomes "12,u_l,3," and the
        // result is "u_l". Returns null when nothing follows the command character.
        String formatted = new String(s.substring(1, s.length()).trim());

        return formatted.length() > 0 ? buildLabel(formatted + ",", index, ",") : null;
    }

    /**
     * True only when the argument reads "true" in any letter case.
     */
    public final boolean getBooleanArgument(String s, int n) {
        return formatName(s, n).toLowerCase().compareTo("true") == 0;
    }


    /**
     * An argument naming a variable yields that variable's value; anything else is parsed as a
     * literal integer.
     */
    public final int getIntArgument(String s, int n) {
        String arg = formatName(s, n).trim();
        int index = indexOfVariable(arg);
        return index >= 0 ? getVariableValue(arg)
                : parseIntValue(formatName(s, n));
    }

    /**
     * Extracts the index-th field, counting from 1, between delimiters; with "12,u_l,3," and index
     * 2, start is 3 and end is 6.
     */
    public static String buildLabel(String s, int index, String delimiter) {
        int start = findSeparatorStart(s, index, delimiter);
        int end = findSeparatorEnd(s, index, delimiter);

        return new String(s.substring(start, end));
    }

    /**
     * Field 1 starts at 0. Otherwise the start is just past the (index-1)-th delimiter, and -1 is
     * returned when there are fewer delimiters than that.
     */
    public static int findSeparatorStart(String s, int index, String delimiter) {
        if (index == 1) {
            return 0;
        }
        int start = 0;
        int k = 1;
        while (true) {
            start = s.indexOf(delimiter, start);
            if (start == -1) {
                break;
            }
            k++;
            if (k == index) {
                return start + delimiter.length();
            }
            start += delimiter.length();
        }
        return -1;
    }

    /**
     * Returns the position of the index-th delimiter, or the string length when there are fewer,
     * so the last field runs to the end.
     */
    public static int findSeparatorEnd(String s, int index, String delimiter) {
        int k = 0;
        int end = 0;

        while (true) {
            end = s.indexOf(delimiter, end);
            if (end == -1) {
                break;
            }
            k++;
            if (k == index) {
                return end;
            }
            end += delimiter.length();
        }

        return s.length();
    }

  /**
   * Runs one line per call, and only while loadCounter is 3. Once every line has run, the buffer
   * is cleared and the state moves to 5.
   */
  public final void runScriptStep() {
        if (loadCounter == 3) {
            if (scriptIndex < scriptLineCount) {

                // A '1' line loads another script, which clears the buffer and resets scriptIndex
                // to 0. The index is therefore not advanced afterwards, or the new script's first
                // line would be skipped.
                if (scriptLines[scriptIndex].charAt(0) == '1') {
                    executeCommand(scriptLines[scriptIndex]);
                } else {
                    executeCommand(scriptLines[scriptIndex]);
                    scriptIndex++;
                }
            } else {
                clearScript();
                loadCounter = 5;
            }
        }
    }

    // Runs one script line; the first character selects the command.
    public final void executeCommand(String command) {
        // Label lines end with ':' and only serve as jump targets for jumpToLabel, so they execute
        // nothing and leave curFrame unchanged.
        if (command.charAt(command.length() - 1) == ':') {
            return;
        }
        System.out.println("CID:" + (int) command.charAt(0) + "[" + command + "]");
        switch (command.charAt(0)) {
            case '0':
                loadSaveSlot(formatName(command, 1));
                break;
            case '1':
                commandText = formatName(command, 1);
                checkCondition(currentScene, commandText);
                break;

            case '2':
                startLoad(formatName(command, 1));
                break;
            case '3':
                loadMap(formatName(command, 1), formatName(command, 2));
                break;
            case '4':
                // Arguments are an id, a direction name, two integers and two text values, passed
                // to spawnSprite in that order.
                spawnSprite(getIntArgument(command, 1), parseDirection(formatName(command, 2).toLowerCase()), getIntArgument(command, 3), getIntArgument(command, 4), formatName(command, 5), formatName(command, 6));
                break;
            case '5':
                player.setPose(parseDirection(formatName(command, 1).toLowerCase()));
                break;
            case '6':
                // Sets the pose field directly on the sprite found by numeric id.
                findSpriteById(getIntArgument(command, 1)).pose = (byte) (parseDirection(formatName(command, 2).toLowerCase()));
                break;
            case '7':
                finishLoad();
                break;
            case '8':
                relayout(getIntArgument(command, 1), getIntArgument(command, 2));
                break;
            case '9':
                startRoleDialog(formatName(command, 1), formatName(command, 2), getIntArgument(command, 3));
                break;
            case ':': {
                // Assignment: name = value, or name = a op b with op one of + - * / %
                String[] operatorLabels = {"+", "-", "*", "/", "%"};
                // Example ":hp=hp-5": after stripping the prefix, the name before '=' is "hp" and
                // '-' is found. The left operand reads variable hp and the right operand 5 is
                // parsed, so hp is reduced by 5.
                command = command.substring(1, command.length());
                int varIndex = indexOfVariable(buildLabel(command, 1, "=").trim());
                int equalsIndex = command.indexOf('=');
                int operatorPos = 0;
                int i = 0;
                int operatorType = -1;
                // The operator search scans the whole text, including the name before '=', and the
                // first operator in list order that appears anywhere wins.
                for (i = 0; i < operatorLabels.length; i++) {
                    operatorPos = command.indexOf(operatorLabels[i]);
                    if (operatorPos >= 0) {
                        operatorType = i;
                        break;
                    }
                }
                if (operatorType >= 0) {
                    String left = command.substring(equalsIndex + 1, operatorPos).trim();
                    String right = command.substring(operatorPos + 1, command.length()).trim();
                    int leftValue = getVariableValue(left);
                    if (leftValue == -1) {
                        leftValue = parseIntValue(left);
                    }
                    int rightValue = getVariableValue(right);
                    if (rightValue == -1) {
                        rightValue = parseIntValue(right);
                    }
                    int result = 0;
                    switch (operatorType) {
                        case 0:
                            result = leftValue + rightValue;
                            break;
                        case 1:
                            result = leftValue - rightValue;
                            break;
                        case 2:
                            result = leftValue * rightValue;
                            break;
                        case 3:
                            // Division or remainder by zero prints an error and stores 0.
                            if (rightValue != 0) {
                                result = leftValue / rightValue;
                            } else {
                                System.out.println("cmd error!");
                            }
                            break;
                        case 4:
                            if (rightValue != 0) {
                                result = leftValue % rightValue;
                            } else {
                                System.out.println("cmd error!");
                            }
                    }
                    particles[varIndex].value = result;
                } else {
                    String right = command.substring(equalsIndex + 1, command.length()).trim();
                    int rightIndex = indexOfVariable(right);
                    if (rightIndex >= 0) {
                        particles[varIndex].value = getVariableValue(right);
                    } else {
                        particles[varIndex].value = parseIntValue(right);
                    }
                }
                break;
            }

            case ';':
                // Condition false: skip lines up to the "<" marker
                if (!evaluateCondition(formatName(command, 1))) {
                    // Skipped lines are counted into both scriptIndex and curFrame. scriptIndex
                    // stops on the "<" line itself, and runScriptStep's increment then moves past
                    // it. With no "<", the index runs to the end and the script finishes on the
                    // next step.
                    int i = scriptIndex;
                    for (; i < scriptLineCount; i++) {
                        if (scriptLines[i].compareTo("<") == 0) {
                            break;
                        }
                        scriptIndex++;
                        curFrame++;
                    }
                }
                break;

            case '<':
                break;
            case '=':
                jumpToLabel(formatName(command, 1));
                break;

            case '>':
                // Ends the script immediately, whatever lines remain.
                loadCounter = 5;
                clearScript();
                break;
            case '?':
                addVariable(formatName(command, 1), getIntArgument(command, 2));
                break;
            case '@':
                // Same shape as command 4 but with a single lowercase text argument.
                spawnSpriteWithFlag(getIntArgument(command, 1), parseDirection(formatName(command, 2).toLowerCase()), getIntArgument(command, 3), getIntArgument(command, 4), formatName(command, 5).toLowerCase());
                break;
            case 'A':
                // The named sprite's dead flag is set to the opposite of the boolean argument.
                findSpriteByName(formatName(command, 1).toLowerCase()).dead = !getBooleanArgument(command, 2);
                break;
            case 'B':
                findSpriteByName(formatName(command, 1).toLowerCase()).frame = getIntArgument(command, 2);
                break;
            case 'C':
                showText(formatName(command, 1), getBooleanArgument(command, 2));
                break;
            case 'D':
                isVibrating = getBooleanArgument(command, 1);
                break;
            case 'E':
                // The named sprite's team value becomes actorIndex, which beginMove and the move
                // loop in run use as the id of the sprite to move.
                actorIndex = findSpriteByName(formatName(command, 1).toLowerCase()).team;
                beginMove(parseDirection(formatName(command, 2).toLowerCase()), getIntArgument(command, 3));
                break;

            case 'F':
                coins = getIntArgument(command, 1);
                break;
            case 'G':
                // Releases resources and rebuilds the menu through initGame, which ends in screen
                // state 2.
                releaseResources(true);
                initGame();
                break;
            case 'H':
                handleKey(0);
                loadHitImages(0);
                break;
            case 'I':
                handleKey(2);
                break;
            case 'J':
                // Pauses the script (state 4) for the given number of frames. run counts
                // waitCounter up and restores state 3 once it exceeds waitLimit, so a limit of 10
                // resumes on the eleventh frame.
                isHelpOpen = true;
                waitCounter = 0;
                waitLimit = getIntArgument(command, 1);
                loadCounter = 4;
                break;
            case 'K':
                loadHitImages(1);
                break;
            case 'L':
                debugUnlocked = false;
                break;
            default:
                System.out.println("run command");
        }
        // Jumps, save loads and script loads set the line position themselves, so only other
        // commands advance curFrame by one.
        if (command.charAt(0) != '=' && command.charAt(0) != '0' && command.charAt(0) != '1') {
            curFrame++;
        }

        // When the next line is a '7' command, curFrame is set to one less than the line count
        // recorded at load time.
        if (scriptIndex + 1 <= scriptLineCount - 1 && scriptLines[scriptIndex + 1].charAt(0) == '7') {
            curFrame = menuCursor - 1;
        }
    }

    /**
     * Sets up a scripted move that run plays one frame at a time while the script waits in state
     * 4. The number of frames is step * (tileWidth / speed): with tileWidth 16, speed 4 and step
     * 3, hintIndex is 11 and moveStep runs 0 through 11, giving twelve frames of 4 pixels, or 3
     * tiles. The division is integer, so a speed above tileWidth yields no movement frames.
     */
    public void beginMove(int dir, int step) {

        this.lastSelect = dir;
        moveStep = 0;
        int playerSpeed = findSpriteById(actorIndex).step;
        // Actor 0 is not re-posed here; run moves it through handleTap instead.
        if (actorIndex != 0) {
            findSpriteById(actorIndex).pose = (byte) dir;
        }
        hintIndex = step * (tileWidth / playerSpeed) - 1;
        this.isLocked = true;
        setScriptState((byte) 4);
    }

    public void setScriptState(byte var) {
        loadCounter = var;
    }

    /**
     * Appends without checking for an existing name. Lookups return the first match, so a
     * duplicate name is shadowed. Capacity is 50 entries.
     */
    public void addVariable(String name, int value) {
        Particle particle = new Particle();
        particle.name = name;
        particle.value = value;
        particles[particleCount++] = particle;
        particleTimer++;
    }

    /**
     * Unlike getVariableValue, this match is case-sensitive; returns -1 when not found.
     */
    public int findVariableValue(String name) {
        for (int i = 0; i < particleTimer; i++) {
            if (name.compareTo(particles[i].name) == 0) {
                return particles[i].value;
            }
        }
        return -1;
    }

    /**
     * Case-sensitive; an unknown name changes nothing.
     */
    public void setVariable(String name, int value) {
        for (int i = 0; i < particleTimer; i++) {
            if (name.compareTo(particles[i].name) == 0) {
                particles[i].value = value;
                return;
            }
        }
    }

    /**
     * Resets both counters and replaces the array with a fresh 50-slot one.
     */
    public void clearVariables() {
        for (int i = 0; i < particleTimer; i++) {
            particles[i] = null;
        }
        particleTimer = 0;
        particleCount = 0;
        particles = new Particle[50];
    }

    /**
     * Nulls only the filled lines and rewinds the index and count, leaving the buffer ready for
     * checkCondition.
     */
    public void clearScript() {
        for (int i = 0; i < scriptLineCount; i++) {
            scriptLines[i] = null;
        }
        scriptIndex = 0;
        scriptLineCount = 0;
    }


    // Loads the named script into the line buffer, falling back to dataLoader when the container lacks it.
    private boolean checkCondition(Scene container, String scriptName) {

        // Blank or null names load nothing and report false, as does a name absent from both the
        // given container and dataLoader.
        if (scriptName == null || scriptName.trim().length() <= 0) {
            return false;
        }

        if (container.findEntry(scriptName) < 0) {
            if (dataLoader == null) {
                return false;
            }
            container = dataLoader;
        }
        // The appended '\r' terminates the last line so the loop below also emits it.
        String buffer = new StringBuffer().append(container.readText(scriptName)).append('\r').toString();

        int headPos = 0, tailPos = 0;

        clearScript();

        // headPos is left on the '\r' itself, so every following chunk begins with it and trim
        // removes it together with any '\n'. Blank lines are discarded.
        for (int i = 0; i < buffer.length(); i++) {
            if (buffer.charAt(i) == '\r') {
                String temp = new String(buffer.substring(headPos, i).trim());
                headPos = i;
                if (temp.trim().length() > 0) {
                    scriptLines[scriptLineCount++] = temp;
                }
            }
        }

        // Remembers the loaded line count for the '7' look-ahead in executeCommand.
        menuCursor = scriptLineCount;

        setScriptState((byte) 3);
        return true;
    }

    /**
     * Matches "label:" ignoring case and points scriptIndex at that label line; runScriptStep's
     * increment then resumes on the line after it. An unknown label leaves the position unchanged.
     */
    public final void jumpToLabel(String label) {
        for (int i = 0; i < scriptLineCount; i++) {
            if (scriptLines[i].toLowerCase().compareTo(label.toLowerCase() + ":") == 0) {
                scriptIndex = i;
                curFrame = i;
                return;
            }
        }
    }

    /**
     * The frame loop never exits. Each pass runs one script step, the optional timed wait, update
     * and the screen logic, then repaints and sleeps out the rest of frameDelay.
     */
    public final void run() {
        while (true) {
            if (isRunning) {
                frameStartMs = System.currentTimeMillis();
                frameCounter++;
                runScriptStep();
                if (isHelpOpen) {
                    waitCounter++;
                    if (waitCounter > waitLimit) {
                        isHelpOpen = false;
                        loadCounter = 3;
                    }
                }

                update();
                // Screen 1 is the startup sequence timed by frameCounter; screen 6 runs hints,
                // scripted or direct movement and the actor updates.
                switch (screenState) {
                    case 1:
                        if (frameCounter == 4) {
                            if (gameMode != 3) {
                                loadSoundSetting();
                                loadBgm();
                            }
                        } else if (frameCounter == 5) {
                        } else if (frameCounter == 25) {
                            splashImage = loadImage("/sp.png");
                        } else if (frameCounter > 60) {
                            frameDelay = 60L;
                            initGame();
                            if (gameMode != 3) {
                                playBgm();
                            }
                        }
                        break;
                    case 6:
                        if (confirmPending) {
                        } else {
                            // The unsigned shift makes the random value non-negative, so the
                            // modulo gives a valid index. While the counter sits at 30 modulo 600
                            // and isDefeated is false, a hint is shown instead of advancing the
                            // counter.
                            if (!isDefeated && selectedIndex % 600 == 30) {
                                showMessage(hintMessages[(random.nextInt() >>> 1) % hintMessages.length]);
                            } else {
                                selectedIndex++;
                            }

                            // A move started by beginMove runs here for hintIndex + 1 frames, then
                            // unlocks and hands control back to the script by restoring state 3.
                            if (isLocked) {
                                if (moveStep++ <= hintIndex) {
                                    if (actorIndex == 0) {
                                        handleTap(lastSelect);
                                    } else {
                                        Sprite spr = findSpriteById(actorIndex);
                                        spr.setPoseAlt(lastSelect);
                                        // Each of the sprite's keys is tried as an alternative
                                        // pose, and the step is undone whenever tryMove returns
                                        // true; the pose is then set back to the move direction.
                                        for (int i = 0; i < spr.keys.length; i++) {
                                            spr.setPoseAlt(spr.keys[i]);
                                            if (tryMove(spr)) {
                                                revertStep(spr);
                                            }
                                        }
                                        spr.setPose(lastSelect);
                                    }
                                } else {
                                    isLocked = false;
                                    setScriptState((byte) 3);
                                    actorIndex = -1;
                                }

                            } else {
                                handleDiagonalInput();
                            }

                            // Dead or out-of-range actors are skipped. Those with a positive index
                            // are tested against every effect, and indices 5 to 10 act on every
                            // other frame. The player always resolves attacks, while others do so
                            // only when attackTarget is nonzero.
                            for (int i = 0; i < actorCount; i++) {
                                if (actors[i].dead) {
                                    continue;
                                }
                                if (!isInRange(actors[i])) {
                                    continue;
                                }
                                if (actors[i].index > 0) {
                                    for (int j = 0; j < effectCount; j++) {
                                        if (effects[j] != null) {
                                            effects[j].checkHit(actors[i]);
                                        }
                                    }
                                }
                                if (actors[i].index >= 5 && actors[i].index <= 10) {
                                    if (frameCounter % 2 == 0) {
                                        canAct(actors[i]);
                                    }
                                }
                                if (actors[i] == player) {
                                    resolveAttack(actors[i]);
                                } else {
                                    if (attackTarget != 0) {
                                        resolveAttack(actors[i]);
                                    }
                                }
                            }
                            break;
                        }
                        break;
                    default:
                }
                releaseScreenResources();
                this.repaint();

                // Wait until the frame has been painted
                while (frameReady == 0) {
                    Thread.yield();
                }
                frameReady = 0;
                frameElapsedMs = System.currentTimeMillis() - frameStartMs;
                try {
                    // Sleeps only the remainder of the frame budget; a frame that already took
                    // longer than frameDelay moves straight on.
                    if (frameElapsedMs < frameDelay) {
                        Thread.sleep(frameDelay - frameElapsedMs);
                    }
                } catch (Exception exception) {

                }
            }
        }
    }
}
