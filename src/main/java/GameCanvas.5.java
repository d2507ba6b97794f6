/*
 * Dispatches one pending key press per call through a screen-state machine held in the static
 * screenState byte. The screens are the title menu, help and about text, in-game play, dialogue,
 * the pause menu, an in-game submenu with its equipment, ornament, skill, task and trade panels,
 * and item detail popups. update() acts only while isShopOpen is set, and clears it at the end so
 * each key is handled once. Codes are first translated by mapKeyCode and, in most list screens, by
 * keyToAction. Screens share static cursors, slot arrays and image fields, so entering a screen
 * loads the images its panel uses and leaving it drops them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
	// 基础常量表
	public static final String[] actionLabels = { "按动", "键跳过动画" };
	public static final String[] transformMessages = { "变成威猛的独角龙! ", "变回到 ", "攻击: ", " 防御: " };
	public static final String[] characterNames = { "帕索", "西塔", "医士罗杰" };
	public static String[] menuItems = { "新的开始", "旧的回忆", "声音：", "游戏帮助", "关于游戏", "退出游戏" };
	public static String noRecordText = "没有记录";
	public static String[] pauseMenuItems = { "返回游戏", "声音：", "保存游戏", "退出游戏" };
	public static final String[] onOffLabels = { "关", "开" };
	public static final String[] levelUpMessages = { "下等级未达到，不可以升级", "可以升级" };
	public static final String[] skillErrors = { "没有足够的技能点", "不可以升级！" };
	public static final String[] artErrors = { "不能使用此法术！", "法力不够！" };
	public static final String[] statLabels = { "血", "内力" };
	/**
	 * Which of the two side-by-side lists in screens 25 and 26 holds the cursor: 0 is the left
	 * list (tickCount/comboCount) and 1 is the right list (cursorPos2/cursorCol2).
	 */
	public static byte cursorColumn;
	/**
	 * Compared against 25 and 26 in the trade screens to choose which openItemInfo variant a
	 * confirm opens.
	 */
	public static byte itemCategory;
	/**
	 * Screen that popups 27 and 28 and message screens 29, 30, 31 and 34 go back to.
	 */
	public static byte returnState;
	/**
	 * Screen code that update() switches on. A value with no case only consumes the key.
	 */
	public static byte screenState;
	public boolean soundOn;
	public boolean running;
	public boolean leftHeld;
	public boolean rightHeld;
	public boolean battleOver;
	/**
	 * Font.getFont(0, 1, 0) is FACE_SYSTEM, STYLE_BOLD, SIZE_MEDIUM. Every label width and menu
	 * size below is measured with it.
	 */
	public static final Font font = Font.getFont(0, 1, 0);
	public static final int fontHeight = font.getHeight();
	public static Scene currentScene;
	public static int screenWidth;
	public static int screenHeight;
	public static Image backgroundImage;
	public static Image mapImage;
	public static String[] dialogLines;
	public int dialogIndex;
	public int dialogStep;
	public int dialogCharCount;
	public boolean dialogDone;
	public static Image[] frameImages;
	public static Image[] arrowImages;
	public static Image[] effectImages;
	public static Image[] listImages;
	public static Image[] iconImages;
	public static Image overlayImage;
	public static Image hpBarImage;
	public static Image numberImage;
	public static Image boxImage2;
	public static Image borderImage;
	public static Image armImage;
	public static Image[] buttonImages;
	public static Image arrowImage;
	public static Image[] barParts;
	public static Image boxImage;
	public static Image[] monsterImages;
	public static Sprite player;
	public int offsetX;
	public int bossPhase;
	public boolean active;
	/**
	 * Cursor for the title and pause menus. It wraps at both ends.
	 */
	public int menuIndex = 0;
	public static String[] messageLines;
	public static int menuWidth;
	public static int menuHeight;
	public boolean isShopOpen;
	public int keyCode;
	/**
	 * When 3, the title and pause menus have no sound item, so every later item is handled one
	 * index lower than in the other branch.
	 */
	public static int gameMode;
	public Slider gameMenu;
	public Slider equipPanel2;
	public Slider settingsButton;
	public Slider equipPanel;
	public Slider armPanel;
	public Slider backButton;
	public Slider buttonPanel;
	/**
	 * equipped holds the four worn slots. The pause menu's new-game item reallocates it, bag,
	 * ornamentSlots and petBytes as empty arrays.
	 */
	public static byte[] equipped;
	/**
	 * Visible window of list entries, indexed by itemBase - itemRowBase in the equip screen or pos
	 * - col*2 in trade. A value of at least 1 marks an entry that can be opened.
	 */
	public static byte[] candidates;
	public static byte[] bag;
	/**
	 * Nine-entry window (three rows of three) over the ornament grid, filled by loadItemStates and
	 * indexed by armCursor - armScroll*3.
	 */
	public static byte[] armFlags;
	public static byte[] ornamentSlots;
	public static byte[] storageSlots;
	public static byte[] petBytes;
	public static int damageDealt;
	/**
	 * Equip screen cursor. Values 0 to 3 select a worn slot, and 4 or more means the cursor is in
	 * the item list.
	 */
	public static int equipColumn;
	/**
	 * itemBase is the selected list entry, from 0 to 35. itemRowBase is the first visible row,
	 * kept so that itemBase - itemRowBase stays between 0 and 2.
	 */
	public static int itemBase;
	public static int itemRowBase;
	public static int armScroll;
	public static int armCursor;
	public static int animTimer;
	/**
	 * tickCount and comboCount are the left-list position and first visible row in screens 25 and
	 * 26. cursorPos2 and cursorCol2 hold the same pair for the right list.
	 */
	public static int tickCount;
	public static int comboCount;
	public static int cursorPos2;
	public static int cursorCol2;
	public boolean firstRun = true;
	public int frameCount = 0;
	public boolean hasRecords = false;
	public int currentLevel;
	public static int currentType = 0;
	public boolean effectActive = false;
	public boolean confirmPending = false;
	public int heroIndex = 0;
	public int labelOffset = 0;
	public int labelTimer = 0;
	public static int labelPhase = 2;
	public int selectedSkill;
	public int labelWidth;
	public boolean isFlying;
	public int hitCooldown;
	public boolean fightStarted;
	public int deathTimer;
	public boolean autoCharge;
	public int bossHp;
	public boolean isBossDead;
	public int dragonWarnTicks;
	public byte errorIndex = 0;
	/**
	 * Level of each of the eight skills that heroIndex and selectedSkill step through, shown in
	 * the skill label.
	 */
	public int[] skillLevels = new int[8];
	public int equipSlot = 0;
	/**
	 * Used as the index of the task text shown in screen 24.
	 */
	public int coins = 0;
	public boolean isPlayingMusic;
	public String commandText = "";
	public boolean introDone;
	public static boolean debugUnlocked;

	/**
	 * Handles the code stored in keyCode for the current screen. It must be called after keyCode
	 * is set and isShopOpen raised; all paths except the star shortcut end by clearing isShopOpen.
	 */
	public void update() {
		if (!isShopOpen) {
			return;
		}
		// Every case label below compares against the translated value, not the raw key code.
		keyCode = mapKeyCode(keyCode);
		// With debugUnlocked set, the star key (42, Canvas.KEY_STAR) jumps into a scripted start.
		// It drops hit images, loads /1.pak, sets script variables s=0 and gs=4, and runs /1.s on
		// the current scene. Clearing the flag makes this work only once.
		if (debugUnlocked && keyCode == 42) {
			introDone = false;
			debugUnlocked = false;
			releaseHitImages();
			loadSaveSlot("/1.pak");
			setVariable("s", 0);
			setVariable("gs", 4);
			commandText = "/1.s";
			checkCondition(currentScene, commandText);
			return;
		}
		switch (screenState) {
		case 2:
			// The title menu ignores keys until currentLevel is at or below minus the height of
			// frameImages[9].
			if (currentLevel <= -frameImages[9].getHeight()) {
				switch (keyToAction(keyCode)) {
				case -5:
					if (gameMode == 3) {
						switch (menuIndex) {
						case 0:
							// The title image arrays are dropped and System.gc requested before
							// setPaused(false), so memory is freed before loading. firstRun is set
							// for the new game.
							arrowImages = null;
							frameImages = null;
							System.gc();
							firstRun = true;
							setPaused(false);
							break;
						case 1:
							// Loading acts only when hasRecords is true; otherwise the key does
							// nothing.
							if (hasRecords) {
								arrowImages = null;
								frameImages = null;
								isPlayingMusic = true;
								setPaused(true);
							}
							break;
						case 2:
						case 3:
							try {
								// Help and About load list0.png to list7.png. If one fails, the
								// later entries stay null and the text screen still opens.
								listImages = new Image[8];
								for (int i = 0; i < 8; i++) {
									listImages[i] = Image
											.createImage("/list" + i + ".png");
								}
							} catch (Exception e) {
								// 图片加载失败，保持原状
							}
							// menuIndex - 2 maps items 2 and 3 to storyText entries 0 and 1.
							// Without the sound item this offset is one less than in the branch
							// below.
							messageLines = wrapText(storyText[menuIndex - 2],
									screenWidth - 20);
							frameCount = 0;
							screenState = 3;
							break;
						case 4:
							iApp.exitGame();
							break;
						default:
							break;
						}
					} else {
						switch (menuIndex) {
						case 0:
							arrowImages = null;
							frameImages = null;
							System.gc();
							firstRun = true;
							setPaused(false);
							break;
						case 1:
							if (hasRecords) {
								arrowImages = null;
								frameImages = null;
								isPlayingMusic = true;
								setPaused(true);
							}
							break;
						case 2:
							toggleSound();
							break;
						case 3:
						case 4:
							try {
								listImages = new Image[8];
								for (int i = 0; i < 8; i++) {
									listImages[i] = Image
											.createImage("/list" + i + ".png");
								}
							} catch (Exception e) {
								// 图片加载失败，保持原状
							}
							messageLines = wrapText(storyText[menuIndex - 3],
									screenWidth - 20);
							frameCount = 0;
							screenState = 3;
							break;
						case 5:
							iApp.exitGame();
							break;
						default:
							break;
						}
					}
					break;
				case -4:
					// Wraps using menuItems.length. With the six items listed above, moving past
					// index 5 returns to 0, and moving below 0 goes to 5.
					if (++menuIndex > menuItems.length - 1) {
						menuIndex = 0;
					}
					break;
				case -3:
					if (--menuIndex < 0) {
						menuIndex = menuItems.length - 1;
					}
					break;
				default:
					break;
				}
			}
			break;
		case 3:
			// Either -7 or a confirm closes the text, drops the wrapped lines and frame images,
			// and returns to the title menu.
			if (keyCode == -7 || keyToAction(keyCode) == -5) {
				messageLines = null;
				listImages = null;
				screenState = 2;
				break;
			}
			break;
		case 6:
			// In-play screen. Keys open menus, change form, or set the movement flags soundOn,
			// running, leftHeld and rightHeld; this method only ever sets those flags.
			switch (keyCode) {
			case -7:
				releaseHitImages();
				try {
					listImages = new Image[8];
					for (int i = 0; i < 8; i++) {
						listImages[i] = Image.createImage("/list" + i + ".png");
					}
				} catch (Exception e) {
					// 列表初始化失败
				}

				// The pause box is the widest pause label plus 18 pixels wide, and one font line
				// per label plus 20 tall. With four labels and a 12-pixel font that gives 4*12+20
				// = 68.
				menuWidth = font.stringWidth(pauseMenuItems[0]);
				for (int i = 0; i < pauseMenuItems.length; i++) {
					if (font.stringWidth(pauseMenuItems[i]) > menuWidth) {
						menuWidth = font.stringWidth(pauseMenuItems[i]);
					}
				}
				menuWidth += 18;
				menuHeight = fontHeight * pauseMenuItems.length + 20;

				menuIndex = 0;
				screenState = 11;
				break;
			case -6:
				// Forms 0 and 2 open the in-game submenu. Forms 1 and 3 set fightStarted and
				// restart deathTimer.
				if (player.form == 0 || player.form == 2) {
					releaseHitImages();
					initGameMenu();
					break;
				}
				if (player.form == 1 || player.form == 3) {
					fightStarted = true;
					deathTimer = 0;
					break;
				}
				break;
			case -5:
			case 53:
				// Acts only once script variable gs is at least 4 and the form is 0 to 3. Forms 0
				// and 2 call setState(1) on the player; forms 1 and 3 call spawnDragon.
				if (getVariable("gs") >= 4) {
					if (player.form <= 3) {
						if (player.form != 0 && player.form != 2) {
							spawnDragon();
						} else {
							player.setState((byte) 1);
						}
					}
				}
				break;
			case -4:
			case 54:
				// The digit keys 6, 4, 8 and 2 (54, 52, 56, 50) set the same flag pairs as the
				// negative codes they share a case with.
				soundOn = true;
				rightHeld = true;
				break;
			case -3:
			case 52:
				running = true;
				leftHeld = true;
				break;
			case -2:
			case 56:
				running = true;
				rightHeld = true;
				break;
			case -1:
			case 50:
				soundOn = true;
				leftHeld = true;
				break;
			case 35:
				// The pound key (35, Canvas.KEY_POUND) uses the skill whose label heroIndex
				// currently shows.
				useSkill(heroIndex);
				break;
			case 42:
				// Star cycles heroIndex through 0 to 7 and restarts the label animation.
				// labelOffset starts at 5 minus the name width, and labelWidth covers the name,
				// level and 级 suffix plus 10 pixels.
				if (++heroIndex > 7) {
					heroIndex = 0;
				}
				labelTimer = 0;
				labelOffset = 5
						- font.stringWidth(skillTable[heroIndex][0]);
				labelPhase = 0;
				labelWidth = font.stringWidth(skillTable[heroIndex][0]
						+ skillLevels[heroIndex] + "级") + 10;
				break;
			case 55:
				// Key 7 is ignored while an effect runs. With a full charge it fires initEffect
				// and empties charge. Otherwise it turns on autoCharge, unless autoCharge or
				// isFlying is already set. Both acting paths reset bossHp to 0.
				if (effectActive) {
					break;
				}
				if (player.charge >= player.maxCharge) {
					initEffect();
					player.charge = 0;
					bossHp = 0;
					break;
				}
				if (autoCharge || isFlying) {
					break;
				}
				autoCharge = true;
				bossHp = 0;
				break;
			case 49:
				// Keys 1 and 0 request form 2 or form 0 through setCameraTarget, and skip if the
				// player already has that form.
				if (player.form == 2) {
					break;
				}
				setCameraTarget(currentType, 2);
				break;
			case 48:
				if (player.form == 0) {
					break;
				}
				setCameraTarget(currentType, 0);
				break;
			case 51:
				// Key 3 does nothing while confirmPending is set. In forms other than 0 and 2 it
				// sets isBossDead once and restarts dragonWarnTicks. In forms 0 and 2 it needs 40
				// mana to go to form 4 and call startDocument; otherwise it sets isFlying, resets
				// hitCooldown and sets errorIndex to 1.
				if (!confirmPending) {
					if (player.form != 0 && player.form != 2) {
						if (!isBossDead) {
							isBossDead = true;
							dragonWarnTicks = 0;
						}
					} else {
						if (player.mana >= 40) {
							setCameraTarget(currentType, 4);
							startDocument();
						} else {
							isFlying = true;
							hitCooldown = 0;
							errorIndex = 1;
						}
						break;
					}
				}
			}
			break;
		case 8:
			// Dialogue advances two lines per key, and only after dialogDone is set. When
			// dialogIndex + dialogStep reaches the last index, the scene ends instead. For
			// example, with 5 lines and dialogStep 0, index 0 goes to 2, 2 goes to 4, and at 4 (4
			// >= 4) the images are dropped and play resumes in screen 6.
			if (dialogDone) {
				if (dialogIndex + dialogStep >= dialogLines.length - 1) {
					bossPhase = -1;
					backgroundImage = null;
					mapImage = null;
					System.gc();
					setScriptState((byte) 3);
					screenState = 6;
					break;
				}
				dialogDone = false;
				dialogIndex += 2;
				dialogStep = 0;
				dialogCharCount = 0;
			}
			break;
		case 11:
			// The pause menu moves with -1 and -2, wrapping on pauseMenuItems.length, and leaves
			// with -7.
			switch (keyToAction(keyCode)) {
			case -7:
				menuIndex = 0;
				listImages = null;
				screenState = 6;
				break;
			case -5:
				if (gameMode == 3) {
					switch (menuIndex) {
					case 0:
						menuIndex = 0;
						listImages = null;
						screenState = 6;
						break;
					case 1:
						showStatusPopup(4);
						break;
					case 2:
						// The new-game item replaces the four worn slots, the 36-entry bag and
						// ornament arrays and the 12 pet bytes with empty arrays. It then calls
						// releaseResources(true) and initGame, so none of the old inventory
						// carries over.
						equipped = new byte[4];
						bag = new byte[36];
						ornamentSlots = new byte[36];
						petBytes = new byte[12];
						releaseResources(true);
						initGame();
						break;
					}
				} else {
					switch (menuIndex) {
					case 0:
						listImages = null;
						menuIndex = 0;
						screenState = 6;
						break;
					case 1:
						toggleSound();
						break;
					case 2:
						showStatusPopup(4);
						break;
					case 3:
						equipped = new byte[4];
						bag = new byte[36];
						ornamentSlots = new byte[36];
						petBytes = new byte[12];
						releaseResources(true);
						initGame();
						break;
					}
				}
				break;
			case -2:
				if (++menuIndex > pauseMenuItems.length - 1) {
					menuIndex = 0;
				}
				break;
			case -1:
				if (--menuIndex < 0) {
					menuIndex = pauseMenuItems.length - 1;
				}
				break;
			default:
				break;
			}
			break;

		case 12:
			setScriptState((byte) 3);
			screenState = 6;
			break;

		case 15:
			// gameMenu gets every raw key first. Each confirmed item builds its panel Slider
			// starting at y = -screenHeight, loads that panel's images, and sends -6 to gameMenu.
			// It then stores the target screen in both screenState and gameMenu.resultCode.
			gameMenu.handleInput(keyCode);
			switch (keyToAction(keyCode)) {
			case -5:
				switch (gameMenu.selectedIndex) {
				case 0:
					overlayImage = loadImage(player.facePath);
					hpBarImage = loadImage("/roleState.png");
					numberImage = loadImage("/number.png");
					settingsButton = new Slider(monsterImages, null, 0,
							-screenHeight, 0, 0, 0, 8, 20, (byte) 2);
					gameMenu.handleInput(-6);
					screenState = 16;
					gameMenu.resultCode = 16;
					break;
				case 1:
					damageDealt = 0;
					equipColumn = 0;
					// The equip panel starts with both cursors at zero, and loadPage(0) fills the
					// candidates window. bx0 to bx2 are its bar pieces.
					loadPage(0);
					arrowImage = loadImage("/equipImg.png");
					boxImage = loadImage("/roleEquip.png");
					boxImage2 = loadImage("/box.png");
					borderImage = loadImage("/boxIndex.png");
					barParts = new Image[3];
					barParts[0] = loadImage("/bx0.png");
					barParts[1] = loadImage("/bx1.png");
					barParts[2] = loadImage("/bx2.png");
					equipPanel = new Slider(monsterImages, null, 0, -screenHeight,
							0, 0, 0, 8, 20, (byte) 2);
					gameMenu.handleInput(-6);
					screenState = 17;
					gameMenu.resultCode = 17;
					break;
				case 2:
					armScroll = 0;
					armCursor = 0;
					// The ornament panel gets a fresh nine-entry armFlags window filled from entry
					// 0. px0 to px2 are its bar pieces.
					armFlags = new byte[9];
					loadItemStates(0);
					armImage = loadImage("/arm.png");
					boxImage2 = loadImage("/box.png");
					borderImage = loadImage("/boxIndex.png");
					barParts = new Image[3];
					barParts[0] = loadImage("/px0.png");
					barParts[1] = loadImage("/px1.png");
					barParts[2] = loadImage("/px2.png");
					armPanel = new Slider(monsterImages, null, 0, -screenHeight, 0,
							0, 0, 8, 20, (byte) 2);
					gameMenu.handleInput(-6);
					screenState = 20;
					gameMenu.resultCode = 20;
					break;
				case 3:
					equipPanel2 = new Slider(monsterImages, null, 0, -screenHeight,
							0, 0, 0, 8, 20, (byte) 2);
					gameMenu.handleInput(-6);
					selectedSkill = 0;
					labelWidth = font.stringWidth(skillTable[selectedSkill][0]) + 10;
					screenState = 23;
					gameMenu.resultCode = 23;
					break;
				case 4:
					// coins selects the task text, which is wrapped to 100 pixels.
					messageLines = wrapText(taskTexts[coins], 100);
					buttonPanel = new Slider(monsterImages, null, 0, -screenHeight,
							0, 0, 0, 8, 20, (byte) 2);
					gameMenu.handleInput(-6);
					screenState = 24;
					gameMenu.resultCode = 24;
					break;
				}
				break;
			case -7:
				gameMenu.handleInput(-6);
				break;
			}
			break;

		case 16:
			// Closing a panel rebuilds the submenu, sends -6 to the panel, and sets its resultCode
			// to 15, the submenu screen.
			if (keyCode == -7) {
				initGameMenu();
				settingsButton.handleInput(-6);
				settingsButton.resultCode = 15;
			}
			break;

		case 17:
			keyCode = keyToAction(keyCode);
			if (keyCode == -7) {
				initGameMenu();
				equipPanel.handleInput(-6);
				equipPanel.resultCode = 15;
				// Puts the submenu cursor back on the item that opened this panel.
				gameMenu.selectedIndex = 1;
			} else if (keyCode == -1) {
				if (equipColumn < 4) {
					if (--equipColumn < 0) {
						equipColumn = 0;
					}
				} else {
					equipColumn = 3;
				}
			} else if (keyCode == -2) {
				if (equipColumn < 4) {
					equipColumn++;
				}
			} else if (keyCode == -3) {
				if (equipColumn < 4) {
					if (--equipColumn < 0) {
						equipColumn = 0;
					}
				} else {
					// In the list, itemBase is clamped to 0..35. itemRowBase follows it so the
					// cursor stays within three visible rows, and loadPage refills the window. For
					// example, itemBase 2 with itemRowBase 0 goes to 3 on -4; since 3-0 > 2,
					// itemRowBase becomes 1 and loadPage(1) runs.
					if (--itemBase < 0) {
						itemBase = 0;
					}
					if (itemBase < itemRowBase) {
						itemRowBase--;
						if (itemRowBase < 0) {
							itemRowBase = 0;
						}
						loadPage(itemRowBase);
					}
				}
			} else if (keyCode == -4) {
				if (equipColumn < 4) {
					if (equipColumn < 4) {
						equipColumn++;
					}
				} else {
					if (++itemBase > 35) {
						itemBase = 35;
					}
					if (itemBase - itemRowBase > 2) {
						itemRowBase++;
						if (itemRowBase > 33) {
							itemRowBase = 33;
						}
						loadPage(itemRowBase);
					}
				}
			} else if (keyCode == -5) {
				// Details open only for an occupied entry: equipped[equipColumn] for a worn slot,
				// or candidates at the row offset in the list.
				boolean canOpen = false;
				if (equipColumn < 4) {
					if (equipped[equipColumn] >= 1) {
						canOpen = true;
					}
				} else if (candidates[itemBase - itemRowBase] >= 1) {
					canOpen = true;
				}
				if (canOpen) {
					openItemInfo(0);
					screenState = 18;
				}
			}
			break;

		case 18:
			if (keyCode == -7) {
				// -7 drops the popup images and returns to the list. -3 and -4 set animTimer to 0
				// or 1, and confirm or key 5 passes the choice to updateState.
				buttonImages = null;
				screenState = 17;
			} else if (keyCode == -3) {
				animTimer = 0;
			} else if (keyCode == -4) {
				animTimer = 1;
			} else if (keyCode == -5 || keyCode == 53) {
				updateState();
			}
			break;

		case 19:
			if (keyCode == -7) {
				listImages = null;
				buttonImages = null;
				screenState = 23;
			} else if (keyCode == -3) {
				// In the skill popup, -3 and -4 change animTimer only when equipSlot is 1.
				if (equipSlot == 1) {
					animTimer = 0;
				}
			} else if (keyCode == -4) {
				if (equipSlot == 1) {
					animTimer = 1;
				}
			} else if (keyCode == -5 || keyCode == 53) {
				updateState();
			}
			break;

		case 20:
			keyCode = keyToAction(keyCode);
			if (keyCode == -7) {
				initGameMenu();
				armPanel.handleInput(-6);
				armPanel.resultCode = 15;
				gameMenu.selectedIndex = 2;
			} else if (keyCode == -1) {
				// The ornament grid has three columns, so -1 and -2 move a whole row and undo any
				// move outside 0..ornamentSlots.length-1. With 36 slots, cursor 34 + 3 = 37 > 35,
				// so it stays at 34. armScroll keeps the cursor row within three visible rows, and
				// loadItemStates(armScroll*3) refills the window.
				armCursor -= 3;
				if (armCursor < 0) {
					armCursor += 3;
				}
				if (armCursor / 3 < armScroll) {
					armScroll--;
					if (armScroll < 0) {
						armScroll = 0;
					}
					loadItemStates(armScroll * 3);
				}
			} else if (keyCode == -2) {
				armCursor += 3;
				if (armCursor > ornamentSlots.length - 1) {
					armCursor -= 3;
				}
				if (armCursor / 3 - armScroll > 2) {
					armScroll++;
					if (armScroll > (ornamentSlots.length - 1) / 3) {
						armScroll = (ornamentSlots.length - 1) / 3;
					}
					loadItemStates(armScroll * 3);
				}
			} else if (keyCode == -3) {
				// armCursor/3*3 is the start of the current row, so from cursor 7 only 6 and 8 can
				// be reached.
				if (armCursor > armCursor / 3 * 3) {
					armCursor--;
				}
			} else if (keyCode == -4) {
				if (armCursor < armCursor / 3 * 3 + 2) {
					armCursor++;
				}
			} else if (keyCode == -5) {
				if (armFlags[armCursor - armScroll * 3] >= 1) {
					openItemInfo(1);
					screenState = 21;
				}
			}
			break;

		case 21:
			if (keyCode == -7) {
				buttonImages = null;
				screenState = 20;
			} else if (keyCode == -3) {
				animTimer = 0;
			} else if (keyCode == -4) {
				animTimer = 1;
			} else if (keyCode == -5 || keyCode == 53) {
				updateState();
			}
			break;

		case 23:
			keyCode = keyToAction(keyCode);
			if (keyCode == -5) {
				openItemInfo(-1);
				screenState = 19;
			} else if (keyCode == -7) {
				initGameMenu();
				equipPanel2.handleInput(-6);
				equipPanel2.resultCode = 15;
				gameMenu.selectedIndex = 3;
			} else if (keyCode == -1) {
				// -1 raises and -2 lowers selectedSkill, clamped to 0..7. -3 jumps back 3 only
				// from 3 to 5, and -4 jumps forward 3 only from 0 to 2.
				if (++selectedSkill > 7) {
					selectedSkill = 7;
				}
			} else if (keyCode == -2) {
				if (--selectedSkill < 0) {
					selectedSkill = 0;
				}
			} else if (keyCode == -3) {
				if (selectedSkill >= 3 && selectedSkill <= 5) {
					selectedSkill -= 3;
				}
			} else if (keyCode == -4 && selectedSkill <= 2) {
				selectedSkill += 3;
			}
			break;

		case 24:
			if (keyCode == -7) {
				initGameMenu();
				buttonPanel.handleInput(-6);
				buttonPanel.resultCode = 15;
				gameMenu.selectedIndex = 4;
			}
			break;

		case 25:
		case 26:
			keyCode = keyToAction(keyCode);
			// 取当前所在列的游标位置与滚动行
			int pos = 0;
			int col = 0;
			// pos is the absolute entry index and col the first visible row, with two entries per
			// row. Each list keeps its own pair, which the branch stores back after moving.
			if (cursorColumn == 0) {
				pos = tickCount;
				col = comboCount;
			} else {
				pos = cursorPos2;
				col = cursorCol2;
			}
			// startPos keeps the position before the move; startPos/2*2 is the first entry of its
			// row.
			int startPos = pos;

			switch (keyCode) {
			case -7:
				backButton.handleInput(-6);
				break;
			case -5:
				// Details open only for a filled entry at pos - col*2 in the visible window. The
				// left list checks armFlags (category 25) or candidates (26), and the right list
				// checks storageSlots. The openItemInfo variant depends on list and category.
				if (cursorColumn == 0) {
					if (itemCategory == 25) {
						if (armFlags[pos - col * 2] >= 1) {
							openItemInfo(2);
						}
					} else if (itemCategory == 26) {
						if (candidates[pos - col * 2] >= 1) {
							openItemInfo(4);
						}
					}
				} else if (cursorColumn == 1) {
					if (storageSlots[pos - col * 2] >= 1) {
						if (itemCategory == 25) {
							openItemInfo(3);
						} else if (itemCategory == 26) {
							openItemInfo(5);
						}
					}
				}
				break;
			case -4:
				// 右
				if (pos < startPos / 2 * 2 + 2) {
					pos++;
				}
				if (cursorColumn == 0) {
					// 左侧列表
					if (pos >= startPos / 2 * 2 + 2) {
						// 切换到右侧
						tickCount = startPos / 2 * 2 + 1;
						comboCount = col;
						cursorPos2 = cursorCol2 * 2
								+ (tickCount / 2 - comboCount) * 2;
						cursorColumn = 1;
					} else {
						tickCount = pos;
						comboCount = col;
					}
				} else {
					// 右侧列表
					if (pos >= startPos / 2 * 2 + 2) {
						// In the right list, the move stops at the second entry of the row.
						pos = startPos / 2 * 2 + 1;
					}
					cursorPos2 = pos;
					cursorCol2 = col;
				}
				break;
			case -3:
				// 左
				if (pos >= startPos / 2 * 2) {
					pos--;
				}
				if (cursorColumn == 1) {
					// 右侧列表
					if (pos < startPos / 2 * 2) {
						// 切换到左侧
						cursorPos2 = startPos / 2 * 2;
						cursorCol2 = col;
						tickCount = comboCount * 2
								+ (cursorPos2 / 2 - cursorCol2) * 2 + 1;
						cursorColumn = 0;
					} else {
						cursorPos2 = pos;
						cursorCol2 = col;
					}
				} else {
					// 左侧列表
					if (pos < startPos / 2 * 2) {
						pos = startPos / 2 * 2;
					}
					tickCount = pos;
					comboCount = col;
				}
				break;
			case -2:
				// 下
				pos += 2;
				if (pos > ornamentSlots.length - 1) {
					pos -= 2;
				}
				if (pos / 2 - col > 2) {
					col++;
					if (col > (ornamentSlots.length - 1) / 2 - 2) {
						col = (ornamentSlots.length - 1) / 2 - 2;
					}
					if (cursorColumn == 0) {
						if (screenState == 26) {
							loadPage(col * 2);
						} else {
							loadItemStates(col * 2);
						}
					} else {
						if (screenState == 26) {
							fillMenuOptions(col * 2);
						} else {
							fillSequence(col * 2);
						}
					}
				}
				if (cursorColumn == 0) {
					tickCount = pos;
					comboCount = col;
				} else {
					cursorPos2 = pos;
					cursorCol2 = col;
				}
				break;
			case -1:
				// 上
				pos -= 2;
				if (pos < 0) {
					pos += 2;
				}
				if (pos / 2 < col) {
					if (--col < 0) {
						col = 0;
					}
					if (cursorColumn == 0) {
						if (screenState == 26) {
							loadPage(col * 2);
						} else {
							loadItemStates(col * 2);
						}
					} else {
						if (screenState == 26) {
							fillMenuOptions(col * 2);
						} else {
							fillSequence(col * 2);
						}
					}
				}
				if (cursorColumn == 0) {
					tickCount = pos;
					comboCount = col;
				} else {
					cursorPos2 = pos;
					cursorCol2 = col;
				}
				break;
			}
			break;

		case 27:
		case 28:
			if (keyCode == -7) {
				// Item popups 27 and 28 go back to whichever screen set returnState.
				screenState = returnState;
			} else if (keyCode == -3) {
				animTimer = 0;
			} else if (keyCode == -4) {
				animTimer = 1;
			} else if (keyCode == -5 || keyCode == 53) {
				updateState();
			}
			break;

		case 29:
		case 30:
		case 31:
		case 34:
			// Message screens 29, 30, 31 and 34 close only on -5 and drop listImages.
			if (keyCode == -5) {
				listImages = null;
				screenState = returnState;
			}
			break;
		}
		// Marks the key as handled, so later calls do nothing until a new key sets isShopOpen
		// again.
		isShopOpen = false;
	}
}
