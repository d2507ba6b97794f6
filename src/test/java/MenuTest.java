/*
 * Plays one game through the in-game menu panels, the pause menu with its save, and a continue
 * from the title, with name order fixing the sequence because the state is static. open and back
 * drive the left-soft-key menu and wait for its slide to settle (stopped, finished) before the
 * next keys. b_ fills the hero's stats, bag, box, skills and a script variable with distinctive
 * values and saves them to the ROLE record store. c_ continues from the title and expects each of
 * those values back.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** In order through one game: the game menu, the pause menu with its save, continue. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static Game game;

    @BeforeClass
    public static void play() {
        PlayTest.newGame(true);
        game = PlayTest.game;
        // Puts the hero on tile 10,9 with hp 99999 before any menu is used.
        PlayTest.place(10, 9);
    }

    /** Opens entry i of the game menu (left soft key). */
    static void open(int entry) {
        Emu.press(Emu.SOFT_L);
        // Screen 15 with stopped set means the menu has finished sliding in. RIGHT then steps
        // selectedIndex to the wanted entry.
        Emu.waitFor(() -> Game.screenState == 15 && game.gameMenu.stopped);
        while (game.gameMenu.selectedIndex != entry) Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> game.gameMenu.finished); // its slide out sets screenState once more, at its end
    }

    static void back() {
        // The first SOFT_R leaves the panel for the menu, and the second leaves the menu for play,
        // screen 6. Each waits for its state.
        Emu.press(Emu.SOFT_R);
        Emu.waitFor(() -> Game.screenState == 15 && game.gameMenu.stopped);
        Emu.press(Emu.SOFT_R);
        Emu.waitFor(() -> Game.screenState == 6);
    }

    @Test
    public void a_gameMenuPanels() {
        open(0);
        assertEquals(16, Game.screenState);
        back();
        // equipment: wear a weapon from the bag, take it off; one above the hero's level is refused
        Game.bag[0] = 4;
        // Bag cell 0 holds item 4, which adds 10 attack. Cell 1 holds item 3, which the level
        // check refuses with screen 30.
        Game.bag[1] = 3;
        int attack = Game.player.attackPower;
        open(1);
        // Four DOWNs reach the bag list, and FIRE twice picks an entry and confirms it.
        for (int i = 0; i < 4; i++) Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        assertEquals(4, Game.equipped[1]);
        assertEquals(attack + 10, Game.player.attackPower);
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        assertEquals("等级不够！", 30, Game.screenState);
        // FIRE dismisses the refusal. UP and two LEFTs return to the worn weapon, and FIRE twice
        // takes it off, putting item 4 back in bag cell 0.
        Emu.press(Emu.FIRE);
        Emu.press(Emu.UP);
        Emu.press(Emu.LEFT);
        Emu.press(Emu.LEFT);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        assertEquals(0, Game.equipped[1]);
        assertEquals(attack, Game.player.attackPower);
        assertEquals(4, Game.bag[0]);
        back();
        // reopened after a scroll, the list shows the page its cursor is on; a weapon with extra
        // hits (items 5 to 7) swapped for a plain one takes the hits away
        for (int i = 0; i < 6; i++) Game.bag[i] = (byte) (10 + i);
        // Item 6 is a weapon with an extra hit and item 4 a plain one. Level 5 allows both.
        Game.bag[0] = 6;
        Game.bag[1] = 4;
        Game.player.heroLevel = 5;
        open(1);
        for (int i = 0; i < 4; i++) Emu.press(Emu.DOWN);
        // Four RIGHTs scroll the bag list. After reopening, candidates must show the row under
        // itemCursor, offset by itemRowBase.
        for (int i = 0; i < 4; i++) Emu.press(Emu.RIGHT);
        back();
        open(1);
        assertEquals(Game.bag[Game.itemCursor], Game.candidates[Game.itemCursor - Game.itemRowBase]);
        for (int i = 0; i < 4; i++) Emu.press(Emu.DOWN);
        // Five LEFTs bring the cursor back to item 6 in cell 0. Wearing it sets hitCount to 1, and
        // swapping it for item 4 clears it.
        for (int i = 0; i < 5; i++) Emu.press(Emu.LEFT);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        assertEquals(1, Game.player.hitCount);
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        assertEquals(4, Game.equipped[1]);
        assertEquals(0, Game.player.hitCount);
        back();
        // items: a potion restores hp and leaves its cell
        Game.itemBox[0] = 1;
        Game.player.hp = 10;
        open(2);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        assertEquals(10 + Game.consumableStats[0][1], Game.player.hp);
        assertEquals(0, Game.itemBox[0]);
        back();
        // skills: learning costs points; without them the popup says so
        game.skillPoints = Game.skillStats[0][3];
        game.skillLevels[0] = 0;
        open(3);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        assertEquals(1, game.skillLevels[0]);
        assertEquals(0, game.skillPoints);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        assertEquals("没有足够的技能点", 34, Game.screenState);
        Emu.press(Emu.FIRE);
        game.skillPoints = 5;
        // At the cap in column 2, with points to spare, a raise must be refused without spending
        // any. The loop dismisses screen 23 until screen 19 returns.
        game.skillLevels[0] = Game.skillStats[0][2];
        Emu.waitFor(() -> {
            if (Game.screenState == 23) Emu.press(Emu.FIRE);
            return Game.screenState == 19;
        });
        Emu.press(Emu.FIRE);
        assertEquals("at its cap a skill is not raised", Game.skillStats[0][2], game.skillLevels[0]);
        assertEquals(5, game.skillPoints);
        back();
        // task text
        open(4);
        assertEquals(24, Game.screenState);
        // The task text is expected wrapped at width 100 into messageLines.
        assertArrayEquals(Game.wrapText(Game.taskTexts[game.taskIndex], 100), Game.messageLines);
        back();
    }

    @Test
    public void b_pauseMenuReturnsTogglesSoundSavesAndQuits() throws Exception {
        // SOFT_R in play opens the pause menu, screen 11, and FIRE on its first entry returns to
        // play.
        Emu.press(Emu.SOFT_R);
        assertEquals(11, Game.screenState);
        Emu.press(Emu.FIRE);
        assertEquals(6, Game.screenState);
        int sound = Game.soundSetting;
        // The second entry flips soundSetting between 0 and 1.
        Emu.press(Emu.SOFT_R);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        assertEquals(1 - sound, Game.soundSetting);
        // Distinct values for every saved field let c_ tell restored data from defaults. Tile
        // 12,10 is checked later through worldX / 16 and worldY / 16.
        PlayTest.place(12, 10);
        Sprite p = Game.player;
        p.heroLevel = 7;
        p.experience = 123;
        p.experienceNeeded = 140;
        p.hp = 77;
        p.maxHp = 160;
        p.attackPower = 33;
        p.defence = 12;
        p.gold = 45;
        Game.bag[5] = 9;
        Game.equipped[2] = 6;
        Game.itemBox[4] = 2;
        game.skillPoints = 3;
        game.skillLevels[3] = 2;
        game.setVariable("s", 1);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        // Screen 32 shows during the save, after which ROLE holds exactly one record.
        assertEquals(32, Game.screenState);
        Emu.waitFor(() -> Game.screenState == 6);
        RecordStore store = RecordStore.openRecordStore("ROLE", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        Emu.press(Emu.SOFT_R);
        while (game.menuIndex != 3) Emu.press(Emu.DOWN);
        // The fourth entry quits to the title and empties the bag, so c_ sees only what the save
        // restores.
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> Game.screenState == 2);
        assertEquals("the bag is emptied", 0, Game.bag[5]);
    }

    @Test
    public void c_continueRestoresTheSavedGame() {
        // Cleared so that reading 2 afterwards can only come from the save.
        game.skillLevels[3] = 0;
        TitleTest.waitForMenu();
        // Title entry 1 continues the saved game.
        TitleTest.choose(1);
        PlayTest.idle();
        Sprite p = Game.player;
        assertArrayEquals(new int[] {7, 123, 140, 77, 160, 33, 12, 45, 3},
                new int[] {p.heroLevel, p.experience, p.experienceNeeded, p.hp, p.maxHp, p.attackPower, p.defence, p.gold, game.skillPoints});
        assertEquals(9, Game.bag[5]);
        assertEquals(6, Game.equipped[2]);
        assertEquals(2, Game.itemBox[4]);
        assertEquals(2, game.skillLevels[3]);
        assertEquals(1, game.findVariableValue("s"));
        // Tiles are 16 px, so integer division recovers the saved tile.
        assertEquals(12, Game.player.worldX / 16);
        assertEquals(10, Game.player.worldY / 16);
    }
}
