/*
 * Runs a J2ME game screen that loads scenes, maps and images, keeps the player and other sprites
 * in shared static arrays, and saves or restores the hero through a record store. setPaused starts
 * a session: it loads the common images and scenes, then either runs the new-game scripts or
 * restores a saved role. loadMap parses a map into tile tables and sizes an off-screen buffer.
 * getCachedImage and removeImage share a small image cache that both map loading and the player's
 * type change rely on. keyPressed only records key codes and times, and it ignores input while the
 * loading flag is set.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
   public static final String[] actionLabels = new String[]{"按动", "键跳过动画"};
   public static final String[] transformMessages = new String[]{"变成威猛的独角龙! ", "变回到 ", "攻击: ", " 防御: "};
   public static final String[] characterNames = new String[]{"帕索", "西塔", "医士罗杰"};
   public static String noRecordText = "没有记录";
   public static final String[] onOffLabels = new String[]{"关", "开"};
   public static final String[] dragonMessages = new String[]{"龙兽是不能得到", "罗杰的帮助的！"};
   public static final String[] statNames = new String[]{"生命", "力量", "防御", "内力提升", "需要等级"};
   public static final String[] statLabels = new String[]{"血", "内力"};
   public static String[] menuLabels;
   public static final int[][] levelTable = new int[][]{{0, 30, 6, 2}, {30, 20, 4, 6}, {35, 25, 6, 8}, {40, 30, 5, 10}, {50, 35, 4, 13}, {60, 40, 5, 15}, {70, 45, 5, 20}, {80, 30, 6, 30}};
   public static byte screenSubState;
   public static byte screenState;
   public boolean loading;
   /**
    * Uses the MIDP constants FACE_SYSTEM, STYLE_BOLD and SIZE_MEDIUM. wrapText measures line
    * widths with this font.
    */
   public static final Font font = Font.getFont(0, 1, 0);
   public static long frameDelay;
   public static Scene currentScene;
   public static Scene commonScene;
   public static int screenWidth;
   public static int screenHeight;
   public static Image[] backgroundTiles;
   public static Image bgImage;
   public static Image deadImage;
   public static Image attackImage;
   public static Image[] arrowImages;
   public static Image[] effectImages;
   public static Image iconImage;
   public static Image buttonImage;
   public static Image[] iconImages;
   public static Image[] armorImages;
   public static Image numberImage;
   public static Image armImage;
   public static Image[] babyImages;
   /**
    * This is reset to 400 whenever the player's type is rebuilt, set to 0 by setPaused and
    * restored from the saved role.
    */
   public static int energyScale = 400;
   public byte[][] equipTable;
   public byte[][] itemTable;
   public Image backImage;
   public static Sprite player;
   public static int actorCount;
   public static int effectCount;
   /**
    * actorCount and effectCount count the filled slots in these fixed arrays. loadMap always puts
    * the player in actors[0].
    */
   public static Sprite[] actors = new Sprite[200];
   public static Barrage[] effects = new Barrage[200];
   public int offsetX;
   public int offsetY;
   public int mapCols;
   public int mapRows;
   public int tileWidth;
   public int tileHeight;
   public int animFrame;
   public int hitCount;
   public static byte cacheCount;
   /**
    * cacheCount is the highest slot index used plus one. Slots that removeImage frees are blanked
    * but still counted, so getCachedImage can reuse them.
    */
   public static byte cacheSize = 20;
   /**
    * The static field is reached through a null-typed expression, which is legal and does not
    * throw, so both arrays get cacheSize entries.
    */
   public static String[] cacheKeys = new String[((GameCanvas)null).cacheSize];
   public static Image[] cacheImages = new Image[((GameCanvas)null).cacheSize];
   public int goldAmount;
   public String inputText;
   public int loadStep;
   public static String[] messageLines;
   public int curFrame;
   public int menuCursor;
   public boolean isDialogOpen;
   public boolean isShopOpen;
   public int keyCode;
   public int prevKeyCode;
   public long lastTickTime;
   public long keyTime;
   public Image backgroundTile;
   public static Graphics g_global;
   public static Graphics graphics;
   public int bufferWidth;
   public int bufferHeight;
   public boolean drawing;
   public static byte[] equipped;
   public static byte[] candidates;
   public static byte[] bag;
   public static byte[] armFlags;
   public static byte[] ornamentSlots;
   public static byte[] equipBytes;
   public static byte[] petBytes;
   public boolean firstRun = true;
   public int mapCapacity;
   private static int babyCount;
   private static Particle[] particles = new Particle[50];
   private static int particleTimer;
   public String[] commandNames;
   public int[] commandIds;
   public static int cursorX = 0;
   public static int currentType = 0;
   public boolean confirmPending = false;
   public int selectedIndex;
   public int heroIndex = 0;
   public int labelOffset = 0;
   public static int gameState = 2;
   public int labelWidth;
   public int skillPoints;
   public int gems = 0;
   public int[] skillLevels = new int[8];
   public int coins = 0;
   public int buffTimer;
   public int debuffTimer;
   public String roleName = "";
   public String commandText = "";
   public boolean dialogOpen;

   /**
    * Draws the text four times, offset by one pixel left, right, up and down in the outline
    * colour, then draws it unshifted in the fill colour on top. Anchor 20 is TOP|LEFT. The static
    * graphics field must already point at the target surface.
    */
   public static void drawOutlinedString(String text, int x, int y, int outlineColor, int fillColor) {
      graphics.setColor(outlineColor);
      graphics.drawString(text, x - 1, y, 20);
      graphics.drawString(text, x + 1, y, 20);
      graphics.drawString(text, x, y - 1, 20);
      graphics.drawString(text, x, y + 1, 20);
      graphics.setColor(fillColor);
      graphics.drawString(text, x, y, 20);
   }

   /**
    * Breaks text into lines by adding up character widths. A line ends when the running width
    * reaches totalWidth or a newline appears. For example, with 10-pixel characters and width 30,
    * "abcd" yields "ab" and "cd".
    */
   public static String[] wrapText(String s, int totalWidth) {
      int t1 = 0;
      int whiteNum = 0;
      int sum = 0;
      int counter = 0;
      Vector vc = new Vector();
      // The added newline forces the last partial line to be emitted. An empty input therefore
      // returns one empty line.
      s = new StringBuffer(String.valueOf(s)).append('\n').toString();

      for(int av = 0; av < s.length(); ++av) {
         sum += font.charWidth(s.charAt(av));
         if (sum >= totalWidth || s.charAt(av) == '\n') {
            vc.addElement(new String(s.substring(t1, av)));
            // On a width break the overflowing character is not consumed and starts the next line.
            // On a newline, t1 moves past it so the break character is dropped.
            t1 = av;
            if (s.charAt(av) == '\n') {
               t1++;
            }

            ++counter;
            sum = 0;
         }
      }

      String[] backStr = new String[vc.size()];

      for(int i = 0; i < vc.size(); ++i) {
         backStr[i] = (String)vc.elementAt(i);
      }

      return backStr;
   }

   /**
    * Restores the hero from record 1 of "ROLE". It reads script variables, then role fields, then
    * player stats, then four length-prefixed arrays. Any exception, including a stored count
    * larger than an array, is caught and only logged, which leaves whatever was already read in
    * place.
    */
   public void loadRole() {
      try {
         RecordStore rs = RecordStore.openRecordStore("ROLE", true);
         if (rs.getNumRecords() > 0) {
            ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
            DataInputStream dis = new DataInputStream(bais);
            // Variables are cleared before reading so the saved set replaces the current one
            // instead of merging with it.
            clearVariables();
            int count = dis.readInt();

            for(int i = 0; i < count; ++i) {
               addVariable(dis.readUTF(), dis.readInt());
            }

            this.roleName = dis.readUTF();
            this.commandText = dis.readUTF();
            this.coins = dis.readInt();
            this.skillPoints = dis.readInt();
            this.gems = dis.readInt();
            cursorX = dis.readInt();
            currentType = dis.readInt();
            energyScale = dis.readInt();
            this.buffTimer = dis.readInt();
            this.debuffTimer = dis.readInt();
            // A player must exist before its stats are read. It is built from the currentType
            // value just restored.
            if (player == null) {
               player = new Sprite(currentType, 0);
               player.heroFlag = 1;
               System.out.println(new StringBuffer("null current_type=").append(currentType).toString());
            }

            System.out.println(new StringBuffer("current_type=").append(currentType).toString());
            player.attack = dis.readInt();
            player.cooldown = dis.readInt();
            player.stunTime = dis.readInt();
            player.posX = dis.readInt();
            player.hp = dis.readInt();
            player.maxHp = dis.readInt();
            player.rangeX = dis.readInt();
            player.rangeY = dis.readInt();
            player.jumpPower = dis.readInt();
            player.gravity = dis.readInt();
            count = dis.readInt();

            for(int i = 0; i < count; ++i) {
               this.skillLevels[i] = dis.readInt();
            }

            count = dis.readInt();

            // equipped, bag and ornamentSlots must already be allocated, as setPaused does on
            // first run. The stored counts must not exceed their lengths.
            for(int i = 0; i < count; ++i) {
               equipped[i] = dis.readByte();
            }

            count = dis.readInt();

            for(int i = 0; i < count; ++i) {
               bag[i] = dis.readByte();
            }

            count = dis.readInt();

            for(int i = 0; i < count; ++i) {
               ornamentSlots[i] = dis.readByte();
            }

            dis.close();
            bais.close();
         }

         rs.closeRecordStore();
      } catch (Exception e) {
         System.out.println("Can't load Role RMS");
      }

   }

   /**
    * Writes the hero into record 1 of "ROLE", overwriting it if it exists and adding it otherwise.
    * Each variable-length block is preceded by its count.
    */
   public void saveGame() {
      try {
         RecordStore rs = RecordStore.openRecordStore("ROLE", true);
         ByteArrayOutputStream bais = new ByteArrayOutputStream();
         DataOutputStream das = new DataOutputStream(bais);
         // The variable block is written from the particles array, counting particleTimer entries
         // of name and value.
         das.writeInt(particleTimer);

         for(int b = 0; b < particleTimer; ++b) {
            das.writeUTF(particles[b].name);
            das.writeInt(particles[b].value);
         }

         das.writeUTF(this.roleName);
         das.writeUTF(this.commandText);
         das.writeInt(this.coins);
         das.writeInt(this.skillPoints);
         das.writeInt(this.gems);
         das.writeInt(cursorX);
         das.writeInt(currentType);
         das.writeInt(energyScale);
         // player position is stored in tiles
         das.writeInt(player.worldX / this.tileWidth);
         das.writeInt(player.worldY / this.tileHeight);
         das.writeInt(player.attack);
         das.writeInt(player.cooldown);
         das.writeInt(player.stunTime);
         das.writeInt(player.posX);
         das.writeInt(player.hp);
         das.writeInt(player.maxHp);
         das.writeInt(player.rangeX);
         das.writeInt(player.rangeY);
         das.writeInt(player.jumpPower);
         das.writeInt(player.gravity);
         // The skill count is written as a fixed 8 because skillLevels always has eight entries.
         das.writeInt(8);

         int i;
         for(i = 0; i < 8; ++i) {
            das.writeInt(this.skillLevels[i]);
         }

         das.writeInt(equipped.length);

         for(i = 0; i < equipped.length; ++i) {
            das.writeByte(equipped[i]);
         }

         das.writeInt(bag.length);

         for(i = 0; i < bag.length; ++i) {
            das.writeByte(bag[i]);
         }

         das.writeInt(ornamentSlots.length);

         for(i = 0; i < ornamentSlots.length; ++i) {
            das.writeByte(ornamentSlots[i]);
         }

         byte[] roleInfo = bais.toByteArray();
         if (rs.getNumRecords() > 0) {
            rs.setRecord(1, roleInfo, 0, roleInfo.length);
         } else {
            rs.addRecord(roleInfo, 0, roleInfo.length);
         }

         bais.close();
         rs.closeRecordStore();
      } catch (Exception e) {
         System.out.println("Can't save Role RMS");
      }

   }

   /**
    * Starts a session. The flag chooses between a fresh game and restoring the saved role. Globals
    * are reset first, then shared images are loaded from resources and the "/m.pak" and "/co.pak"
    * scenes. Any image resource that fails to load is silently skipped.
    */
   public void setPaused(boolean paused) {
      this.startLoad("");
      this.menuCursor = 10;
      cursorX = 0;
      currentType = 0;
      energyScale = 0;
      gameState = 2;
      // Gives a negative offset equal to the first skill label's width plus 10.
      this.labelOffset = -font.stringWidth(skillTable[this.heroIndex][0]) - 10;

      try {
         attackImage = Image.createImage("/attack.png");
         bgImage = Image.createImage("/bgj.png");
         deadImage = Image.createImage("/dead.png");
         backgroundTiles = new Image[8];

         for(int i = 0; i < 8; ++i) {
            backgroundTiles[i] = Image.createImage(new StringBuffer("/diaRect").append(i).append(".png").toString());
         }
      } catch (Exception e) {
      }

      this.isDialogOpen = false;
      messageLines = null;
      currentScene = new Scene("/m.pak");
      effectImages = new Image[2];
      effectImages[0] = currentScene.getImage("/hp0.png");
      effectImages[1] = currentScene.getImage("/hp1.png");
      iconImage = currentScene.getImage("/map.png");
      babyImages = new Image[5];
      babyImages[0] = this.loadImage("/icon.png");
      babyImages[1] = this.loadImage("/icon1.png");
      babyImages[2] = this.loadImage("/babyBack.png");
      babyImages[3] = this.loadImage("/babyHp.png");
      babyImages[4] = this.loadImage("/babyTime.png");
      iconImages = new Image[2];
      iconImages[0] = currentScene.getImage("/skill0.png");
      iconImages[1] = currentScene.getImage("/skill1.png");
      this.loadSprites();
      // The "/m.pak" scene is closed once its images and sprites are taken. The common scene
      // opened next stays open for the scripts.
      currentScene.close();
      commonScene = new Scene("/co.pak");
      this.offsetX = this.offsetY = 0;
      this.curFrame = 0;
      // The inventory arrays are allocated only once per canvas, so later calls keep the current
      // contents.
      if (this.firstRun) {
         for(int i = 0; i < this.skillLevels.length; ++i) {
            this.skillLevels[i] = 0;
         }

         this.gems = 0;
         this.skillPoints = 0;
         equipped = new byte[4];
         bag = new byte[36];
         ornamentSlots = new byte[36];
         petBytes = new byte[12];
         candidates = new byte[3];
         armFlags = new byte[9];
         equipBytes = new byte[6];
         this.firstRun = false;
      }

      // A new game clears the variables, runs "/var.s", steps the script babyCount times and then
      // runs "/start.s". A restore reads the role, reopens its saved scene and runs the script
      // named in commandText.
      if (!paused) {
         clearVariables();
         this.checkCondition(commonScene, "/var.s");

         for(int i = 0; i < babyCount; ++i) {
            this.runScriptStep();
         }

         this.checkCondition(commonScene, "/start.s");
      } else {
         this.loadRole();
         this.loadSaveSlot(this.roleName);
         this.checkCondition(currentScene, this.commandText);
      }

      // Clearing this flag lets keyPressed accept input again.
      this.loading = false;
   }

   /**
    * Drops every actor and replaces both cache arrays with empty ones of cacheSize. Calling
    * System.gc between the two steps lets the old images be reclaimed first.
    */
   public static void clearImageCache() {
      for(int i = 0; i < actorCount; ++i) {
         actors[i] = null;
      }

      actorCount = 0;
      cacheKeys = null;
      cacheImages = null;
      System.gc();
      cacheKeys = new String[cacheSize];
      cacheImages = new Image[cacheSize];
      cacheCount = 0;
   }

   /**
    * Looks up an image by path content. On a miss, it takes the last slot that removeImage
    * blanked, if there is one, and otherwise appends. The image comes from the scene when the
    * scene contains the path, and from the canvas loader otherwise. Callers must keep distinct
    * cached paths within cacheSize.
    */
   public static Image getCachedImage(Scene scene, String path) {
      int found = -1;

      for(int i = 0; i < cacheCount; ++i) {
         if (path.compareTo(cacheKeys[i]) == 0) {
            found = i;
            break;
         }
      }

      if (found == -1) {
         // reuse a slot freed by removeImage, otherwise append
         int freeSlot = -1;

         for(int i = 0; i < cacheCount; ++i) {
            // This is a reference comparison. removeImage stores the same "" literal, and
            // identical literals are one interned object, so blanked slots match.
            if (cacheKeys[i] == "") {
               freeSlot = i;
            }
         }

         int slot = cacheCount;
         if (freeSlot != -1) {
            slot = freeSlot;
         }

         cacheKeys[slot] = path;
         if (scene != null && scene.indexOf(path) >= 0) {
            cacheImages[slot] = scene.getImage(path);
         } else {
            cacheImages[slot] = iApp.canvas.loadImage(path);
         }

         // Only an appended slot raises cacheCount. A reused slot is already counted.
         if (freeSlot == -1) {
            ++cacheCount;
            return cacheImages[cacheCount - 1];
         } else {
            return cacheImages[slot];
         }
      } else {
         return cacheImages[found];
      }
   }

   /**
    * Blanks every cache entry for the path or for its variant with the last four characters
    * replaced by "f.png", so "/hero.png" also clears "/herof.png". cacheCount is not lowered, so
    * the slots stay available for reuse. Paths shorter than four characters throw.
    */
   public void removeImage(String path) {
      for(int i = 0; i < cacheCount; ++i) {
         if (path.compareTo(cacheKeys[i]) == 0 || new StringBuffer(String.valueOf(path.substring(0, path.length() - 4))).append("f.png").toString().compareTo(cacheKeys[i]) == 0) {
            cacheKeys[i] = "";
            cacheImages[i] = null;
         }
      }

   }

   /**
    * Treats the role name as the path of the scene to open. It empties both caches first, so only
    * the button and number images outlive the switch.
    */
   public void loadSaveSlot(String roleName) {
      this.roleName = roleName;
      clearImageCache();
      this.clearMapImages();
      if (buttonImage == null) {
         buttonImage = this.loadImage("/load.png");
      }

      if (numberImage == null) {
         numberImage = this.loadImage("/number.png");
      }

      currentScene = new Scene(roleName);
      screenState = 9;
      this.curFrame = 0;
   }

   /**
    * Resets the view and sprites and makes the player actors[0]. It then parses the map file,
    * using goldAmount as the read cursor. The file holds columns, rows, tile width and tile height
    * as one byte each. Next come two bytes per cell, then a command list. The method always
    * returns true, and a malformed file throws.
    */
   public boolean loadMap(String filePath, String imagePath) {
      this.offsetX = this.offsetY = 0;
      this.dialogOpen = false;
      this.drawing = true;
      this.confirmPending = false;
      this.heroIndex = 0;
      this.selectedIndex = 0;
      this.labelWidth = font.stringWidth(new StringBuffer(String.valueOf(skillTable[this.heroIndex][0])).append(this.skillLevels[this.heroIndex]).append("级").toString()) + 10;

      int i;
      for(i = 0; i < actorCount; ++i) {
         actors[i] = null;
      }

      for(i = 0; i < effectCount; ++i) {
         effects[i] = null;
      }

      actorCount = effectCount = 0;
      armorImages = null;
      this.itemTable = this.equipTable = (byte[][])null;
      clearImageCache();
      this.clearMapImages();
      System.gc();
      this.loadStep = 0;
      if (player == null) {
         player = new Sprite(currentType, 0);
         player.heroFlag = 1;
      }

      player.reset();
      actors[actorCount++] = player;
      this.goldAmount = 0;
      this.loadMapImage(imagePath);
      byte[] fileData = currentScene.readData(filePath);
      // Each header value is a signed byte, so any value above 127 reads as negative.
      this.mapCols = fileData[this.goldAmount++];
      this.mapRows = fileData[this.goldAmount++];
      this.tileWidth = fileData[this.goldAmount++];
      this.tileHeight = fileData[this.goldAmount++];
      this.equipTable = new byte[this.mapCols][this.mapRows];
      this.itemTable = new byte[this.mapCols][this.mapRows];

      int n;
      // Rows form the outer loop, but the tables are indexed [column][row]. Each cell holds an
      // equipTable byte followed by an itemTable byte.
      for(n = 0; n < this.mapRows; ++n) {
         for(i = 0; i < this.mapCols; ++i) {
            this.equipTable[i][n] = fileData[this.goldAmount++];
            this.itemTable[i][n] = fileData[this.goldAmount++];
         }
      }

      byte commandCount = fileData[this.goldAmount++];
      this.commandNames = new String[commandCount];
      this.commandIds = new int[commandCount];

      for(i = 0; i < commandCount; ++i) {
         // Each command ID is 16 bits, high byte first. The low byte is masked because bytes are
         // signed. For example, bytes 1 and -1 give 256 + 255 = 511.
         int commandId = fileData[this.goldAmount++] << 8 | fileData[this.goldAmount++] & 255;
         byte commandLen = fileData[this.goldAmount++];
         this.commandIds[i] = commandId;
         // Decodes the name bytes with the platform's default encoding, then moves the cursor past
         // them.
         this.commandNames[i] = new String(fileData, this.goldAmount, commandLen);
         this.goldAmount += commandLen;
      }

      Object obj = null;
      this.inputText = imagePath;
      // Sizes the scroll buffer with one spare tile beyond the screen, or two when the screen is
      // not a whole number of tiles. With 16-pixel tiles, a width of 176 gives 12 columns and a
      // width of 180 gives 13.
      if (screenWidth % this.tileWidth == 0) {
         this.animFrame = screenWidth / this.tileWidth + 1;
      } else {
         this.animFrame = screenWidth / this.tileWidth + 2;
      }

      if (screenHeight % this.tileHeight == 0) {
         this.hitCount = screenHeight / this.tileHeight + 1;
      } else {
         this.hitCount = screenHeight / this.tileHeight + 2;
      }

      this.backgroundTile = Image.createImage(this.animFrame * this.tileWidth, this.hitCount * this.tileHeight);
      this.bufferWidth = this.backgroundTile.getWidth();
      this.bufferHeight = this.backgroundTile.getHeight();
      g_global = this.backgroundTile.getGraphics();
      // Counts the tiles in the tileset image, except "/4.png", which is fixed at 50. For example,
      // a 64x48 image with 16-pixel tiles gives 4 * 3 = 12.
      if (imagePath.compareTo("/4.png") == 0) {
         this.mapCapacity = 50;
      } else {
         this.mapCapacity = this.backImage.getWidth() / this.tileWidth * (this.backImage.getHeight() / this.tileHeight);
      }

      return true;
   }

   /**
    * Empties the effects array and releases the map's tile image.
    */
   public void clearMapImages() {
      for(int b = 0; b < effectCount; ++b) {
         effects[b] = null;
      }

      effectCount = 0;
      this.backImage = null;
      System.gc();
   }

   public void loadMapImage(String imageName) {
      this.backImage = currentScene.getImage(imageName);
      System.gc();
   }

   // maps keypad digits onto the matching navigation and fire key codes
   public static int keyToAction(int keyCode) {
      int none = -1;
      int action;
      // The digits 2, 4, 5, 6 and 8 (codes 50 to 56) share results with the negative codes. -6
      // also maps to -5, and -7 passes through. Unlisted codes return -1, the same result as the 2
      // key, so the two cannot be told apart.
      switch(keyCode) {
      case -7:
         action = -7;
         break;
      case -6:
      case -5:
      case 53:
         action = -5;
         break;
      case -4:
      case 54:
         action = -4;
         break;
      case -3:
      case 52:
         action = -3;
         break;
      case -2:
      case 56:
         action = -2;
         break;
      case -1:
      case 50:
         action = -1;
         break;
      default:
         action = -1;
         break;
      }

      return action;
   }

   /**
    * Runs only while player.state is 0. It stores the two arguments in cursorX and currentType,
    * then rebuilds the player as sprite type targetY. The sprite's image and its "f" variant are
    * evicted from the cache so the new type loads its own.
    */
   public void setCameraTarget(int targetX, int targetY) {
      if (player.state != 0) {
         return;
      }

      cursorX = targetX;
      currentType = targetY;
      // The fields are copied to locals before the old sprite is dropped, because the new Sprite
      // starts from its own defaults.
      int wx = player.worldX;
      int wy = player.worldY;
      int ox = player.offsetX;
      int oy = player.offsetY;
      int att = player.attack;
      int cd = player.cooldown;
      int sta = player.stunTime;
      int pos = player.posX;
      int hp = player.hp;
      int mhp = player.maxHp;
      int mx = player.moveX;
      int my = player.moveY;
      int rx = player.rangeX;
      int ry = player.rangeY;
      int jp = player.jumpPower;
      int grav = player.gravity;
      byte dir = player.pose;
      this.removeImage(new StringBuffer(String.valueOf(player.dirPath)).append(".png").toString());
      player = null;
      actors[0] = null;
      System.gc();
      // rebuild the player as the new type, carrying over its state
      player = new Sprite(currentType, 0);
      player.worldX = wx;
      player.worldY = wy;
      player.offsetX = ox;
      player.offsetY = oy;
      player.pose = dir;
      player.attack = att;
      player.cooldown = cd;
      player.stunTime = sta;
      player.posX = pos;
      player.hp = hp;
      player.maxHp = mhp;
      player.moveX = mx;
      player.moveY = my;
      player.rangeX = rx;
      player.rangeY = ry;
      player.jumpPower = jp;
      player.gravity = grav;
      // The new sprite goes back into slot 0, which loadMap reserves for the player.
      actors[0] = player;
      energyScale = 400;
   }

   /**
    * Ignores keys while loading. Otherwise it keeps the previous key code and press time alongside
    * the new ones, so the gap between presses is keyTime minus lastTickTime, and it raises
    * isShopOpen on every accepted press.
    */
   public final void keyPressed(int code) {
      if (!this.loading) {
         this.isShopOpen = true;
         this.prevKeyCode = this.keyCode;
         this.keyCode = code;
         this.lastTickTime = this.keyTime;
         this.keyTime = System.currentTimeMillis();
      }
   }

}
