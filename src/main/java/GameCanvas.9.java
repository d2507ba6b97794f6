/*
 * Holds the game's shared state as statics and fields: the sprite and effect pools, map tables,
 * camera offsets and loaded images, plus helpers that paint panels through the shared graphics
 * context. A load runs as startLoad, which enters the loading screen (state 9) and fetches its
 * images, then finishLoad, which may spawn sprites from itemTable, drops the loading images, may
 * re-centre the camera through relayout and switches to state 6. releaseResources empties the
 * pools and image references between scenes. The panel painters draw through graphics directly, so
 * it must be assigned before they run.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

	// ================= Constants & Definitions =================

	// Feedback/Status Strings
	public static final String[] actionLabels = { "按动", "键跳过动画" };
	public static final String[] transformMessages = { "变成威猛的独角龙! ", "变回到 ", "攻击: ", " 防御: " };
	public static final String[] onOffLabels = { "关", "开" };
	public static final String[] statLabels = { "血", "内力" };

	public static final int[][] levelTable = {
			{ 0, 30, 6, 2 },
			{ 30, 20, 4, 6 },
			{ 35, 25, 6, 8 },
			{ 40, 30, 5, 10 },
			{ 50, 35, 4, 13 },
			{ 60, 40, 5, 15 },
			{ 70, 45, 5, 20 },
			{ 80, 30, 6, 30 }
	};

	// Screen state: 9 while loading, 6 once loading has finished
	public static byte screenState;
	public boolean loading;

	public static Scene dataLoader;

	// ================= Game Assets (Images) =================

	public static int screenWidth;
	public static Random random = new Random();

	public static Image[] backgroundTiles;
	public static Image bgImage;

	public static Image deadImage, attackImage;

	public static Image cursorImage;

	public static Image[] effectImages;

	// Loading screen image
	public static Image buttonImage;

	public static Image[] cellImages;
	public static Image[] listImages;

	public static Image[] armorImages;

	public static Image overlayImage;

	public static Image hpBarImage, numberImage;

	// ================= Map Data =================

	public byte[][] equipTable;
	public byte[][] itemTable;

	public Image backImage;

	public static Sprite player;
	public static int actorCount;
	public static int effectCount;
	/**
	 * Fixed pools of 200 slots; only the first actorCount / effectCount entries are live, and
	 * spawnSprite writes at index actorCount with no bounds check, so a 201st actor throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static Sprite[] actors = new Sprite[200];
	public static Barrage[] effects = new Barrage[200];

	// Camera & Tile Logic
	public int offsetX;
	public int offsetY;
	public int mapCols;
	public int mapRows;
	public int tileWidth;
	public int tileHeight;

	public String inputText;

	/**
	 * Incremented before every spawn and passed to the Sprite constructor, so each new sprite gets
	 * a value one higher than the last; releaseResources does not reset it.
	 */
	public int loadStep;
	public boolean finished = true;

	public static int frameCounter;
	public int curFrame;
	public Image backgroundTile;
	public static Graphics graphics;
	public int mapCapacity;

	private static int particleCount;

	public boolean isDefeated;
	public int selectedSkill;

	public boolean isVibrating;
	public boolean isLocked;
	/**
	 * buffTimer and debuffTimer are the column and row that finishLoad hands to relayout when
	 * isPlayingMusic is set.
	 */
	public int buffTimer;
	public int debuffTimer;
	public boolean isPlayingMusic;

	public String floatingText = "";

	/**
	 * Reset camera/player, then move the focus to the map tile coordinates (columns, rows).
	 */
	public void relayout(int columns, int rows) {
		offsetY = 0;
		offsetX = 0;
		player.reset();
		int tileX = 0;
		// Calls moveFocus until the accumulated distance reaches the target pixel, so the call
		// count is the ceiling of columns*tileWidth over 2*step; columns 2, tileWidth 16, step 4
		// gives 4 calls. Both loops require player.step > 0 to end.
		while (tileX < columns * tileWidth) {
			moveFocus(3);
			tileX += player.step * 2;
		}
		int tileY = 0;
		// Vertical steps advance by step, not 2*step: rows 3, tileHeight 16, step 4 gives 12
		// calls.
		while (tileY < rows * tileHeight) {
			moveFocus(1);
			tileY += player.step;
		}
	}

	public void releaseResources(boolean p) {
		if (p) {
			player = null;
		}

		// Only live slots are cleared; the counts are zeroed afterwards so later spawns start
		// again at index 0.
		for (int i = 0; i < actorCount; i++)
			actors[i] = null;

		for (int i = 0; i < effectCount; i++)
			effects[i] = null;

		actorCount = 0;
		effectCount = 0;

		// buttonImage is left as is here; finishLoad is what drops it.
		armorImages = null;
		attackImage = null;
		bgImage = null;
		deadImage = null;
		numberImage = null;
		backgroundTiles = null;
		inputText = null;
		listImages = null;
		backImage = null;
		effectImages = null;
		backgroundTile = null;
		overlayImage = null;
		hpBarImage = null;
		cellImages = null;
		cursorImage = null;

		clearImageCache();

		itemTable = equipTable = (byte[][]) null;

		dataLoader = null;

		System.gc();
	}

	/**
	 * Spawn an actor at tile coordinates.
	 */
	public Sprite spawnSprite(int type, int pose, int col, int row, String bankName, String label) {
		loadStep++;
		Sprite obj = new Sprite(type, loadStep);
		obj.setPose(pose);
		// Centres the sprite on the tile corner: col 3, tileWidth 16, cellW 24 gives worldX 48 -
		// 12 = 36.
		obj.worldX = col * tileWidth - obj.cellW / 2;
		obj.worldY = row * tileHeight - obj.cellH / 2;
		obj.bankName = bankName;
		obj.label = label;
		actors[actorCount] = obj;
		actorCount++;
		return obj;
	}

	/**
	 * Spawn an actor at raw pixel coordinates.
	 */
	public Sprite spawnSprite(int type, int pose, int x, int y, String flip) {
		loadStep++;
		Sprite obj = new Sprite(type, loadStep);
		obj.setPose(pose);
		obj.worldX = x;
		obj.worldY = y;

		// flip must not be null; only the exact string "false" clears canFlip, any other value
		// keeps what the constructor set.
		if (flip.compareTo("false") == 0) {
			obj.canFlip = false;
		}
		obj.bankName = "";
		obj.label = "";
		actors[actorCount] = obj;
		actorCount++;
		return obj;
	}

	// ================= Resource Loading =================

	/**
	 * Enter the Loading screen and initialize load parameters.
	 */
	public void startLoad(String message) {
		loading = true;
		isLocked = false;
		isVibrating = false;
		frameCounter = 0;
		curFrame = 0;
		// Images load only when absent, so repeated startLoad calls reuse them; finishLoad nulls
		// both, so the next load after a finish fetches them again.
		if (buttonImage == null) {
			buttonImage = loadImage("/load.png");
		}
		if (numberImage == null) {
			numberImage = loadImage("/number.png");
		}
		floatingText = message;
		finished = false;
		screenState = 9;
	}

	/**
	 * Transition out of the Loading screen and into gameplay.
	 */
	public void finishLoad() {
		// Spawn sprites for map cells whose value exceeds mapCapacity
		if (isVibrating) {
			for (int i = 0; i < mapCols; i++) {
				for (int j = 0; j < mapRows; j++) {
					// itemTable is indexed [column][row]; a cell above mapCapacity spawns type
					// value - (mapCapacity + 1), so mapCapacity 10 and a cell of 13 give type 2.
					// The unsigned shift makes the pose non-negative, putting it in 1..536870912.
					// Bank name and label are left null.
					if (itemTable[i][j] > mapCapacity) {
						spawnSprite(itemTable[i][j] - (mapCapacity + 1), (random.nextInt() >>> 1) / 4 + 1, i, j, null, null);
					}
				}
			}
		}
		finished = true;
		buttonImage = null;
		numberImage = null;
		dataLoader = null;
		System.gc();
		// Re-centres on the stored column and row once, then clears the flag so later loads skip
		// it unless it is set again.
		if (isPlayingMusic) {
			relayout(buffTimer, debuffTimer);
			isPlayingMusic = false;
		}
		loading = false;
		screenState = 6;
		System.out.println("loadFinish");
	}

	/**
	 * Draws a bordered panel frame from corner and edge images.
	 */
	public final void drawPanelFrame(Image[] imgs, int x, int y, int w, int h) {
		// The fill runs under a clip inset by 2 pixels, so only the interior is painted; the clip
		// is then widened 1 pixel past the panel for the border.
		graphics.setClip(x + 2, y + 2, w - 4, h - 4);
		graphics.setColor(4002306);
		graphics.fillRect(x, y, w, h);
		graphics.setClip(x - 1, y - 1, w + 2, h + 2);
		// All eight pieces are placed by the size of imgs[0]: 0 top-left, 1 top edge, 2 top-right,
		// 3 left edge, 4 right edge, 5 bottom-left, 6 bottom edge, 7 bottom-right.
		int width = imgs[0].getWidth();
		int height = imgs[0].getHeight();
		// In screenState 8 or when isDefeated, a two-line drawn border replaces the tiled edges;
		// the corners are still drawn on top.
		if (screenState == 8 || isDefeated) {
			graphics.setColor(14399061);
			graphics.drawLine(x, y, x + w - 1, y);
			graphics.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
			graphics.drawLine(x, y, x, y + h - 1);
			graphics.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
			graphics.setColor(7162112);
			graphics.drawLine(x, y + 1, x + w - 1, y + 1);
			graphics.drawLine(x, y + h - 2, x + w - 1, y + h - 2);
			graphics.drawLine(x + 1, y, x + 1, y + h - 1);
			graphics.drawLine(x + w - 2, y, x + w - 2, y + h - 1);
		} else {
			int totalW = w - width * 2;
			// One extra tile covers the remainder: w 100 and width 8 give totalW 84 and 11 tiles
			// ending at x + 96, past the right corner at x + 92, which is drawn last and hides the
			// overlap.
			int countX = totalW / width + 1;
			for (int col = 0; col < countX; col++) {
				graphics.drawImage(imgs[1], x + width + width * col, y, 20);
				graphics.drawImage(imgs[6], x + width + width * col, y + h - height, 20);
			}
			int totalH = h - height * 2;
			int countY = totalH / height + 1;
			for (int row = 0; row < countY; row++) {
				graphics.drawImage(imgs[3], x, y + height + height * row, 20);
				graphics.drawImage(imgs[4], x + w - width, y + height + height * row, 20);
			}
		}
		graphics.drawImage(imgs[0], x, y, 20);
		graphics.drawImage(imgs[2], x + w - width, y, 20);
		graphics.drawImage(imgs[5], x, y + h - height, 20);
		graphics.drawImage(imgs[7], x + w - width, y + h - height, 20);
	}

	/**
	 * Draws tiled panel background (fills area with textures).
	 */
	public void drawTiledPanel(Image[] imgs, int x, int y, int w, int h) {
		graphics.setColor(3211267);
		graphics.fillRect(x, y, w, h);
		int totalW = w / imgs[1].getWidth();
		// imgs[1] is read as four stacked strips of height tileH; the top edge shows strip 0, and
		// the bottom edge shifts the image up three strips so strip 3 lands in the clip.
		int tileH = imgs[1].getHeight() / 4;
		for (int col = 0; col < totalW; col++) {
			graphics.setClip(x + col * imgs[1].getWidth(), y, imgs[1].getWidth(), tileH);
			graphics.drawImage(imgs[1], x + col * imgs[1].getWidth(), y, 20);
			graphics.setClip(x + col * imgs[1].getWidth(), y + h - tileH, imgs[1].getWidth(), tileH);
			graphics.drawImage(imgs[1], x + col * imgs[1].getWidth(), y + h - tileH - tileH * 3, 20);
		}
		int halfW = imgs[1].getWidth() / 2;
		int halfH = imgs[1].getHeight() / 2;
		// Side pieces show the left and right halves of imgs[1], drawn halfH/2 higher so its
		// vertical middle shows; the right one is drawn at x + w - 2*halfW so its right half falls
		// inside the clip.
		for (int row = 0; row < h / halfH; row++) {
			graphics.setClip(x, y + row * halfH, halfW, halfH);
			graphics.drawImage(imgs[1], x, y + row * halfH - halfH / 2, 20);
			graphics.setClip(x + w - halfW, y + row * halfH, halfW, halfH);
			graphics.drawImage(imgs[1], x + w - halfW - halfW, y + row * halfH - halfH / 2, 20);
		}
		// Each corner shows the matching quarter of imgs[0] by shifting the image so that quarter
		// lies under the clip.
		int cornerW = imgs[0].getWidth() / 2;
		int cornerH = imgs[0].getHeight() / 2;
		graphics.setClip(x, y, cornerW, cornerH);
		graphics.drawImage(imgs[0], x, y, 20);
		graphics.setClip(x + w - cornerW, y, cornerW, cornerH);
		graphics.drawImage(imgs[0], x + w - cornerW - cornerW, y, 20);
		graphics.setClip(x, y + h - cornerH, cornerW, cornerH);
		graphics.drawImage(imgs[0], x, y + h - cornerH - cornerH, 20);
		graphics.setClip(x + w - cornerW, y + h - cornerH, cornerW, cornerH);
		graphics.drawImage(imgs[0], x + w - cornerW - cornerW, y + h - cornerH - cornerH, 20);
		graphics.setClip(x, y, imgs[2].getWidth() / 2, imgs[2].getHeight());
		graphics.drawImage(imgs[2], x, y, 20);
		// The right half of imgs[2] is placed against x + screenWidth, not x + w.
		graphics.setClip(x + screenWidth - imgs[2].getWidth() / 2, y, imgs[2].getWidth() / 2, imgs[2].getHeight());
		graphics.drawImage(imgs[2], x + screenWidth - imgs[2].getWidth(), y, 20);
		drawScreen(x, y, w, h);
	}
}
