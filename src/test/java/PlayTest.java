import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New game, walking, script events, the boss and the script engine's rules, in order through one
 * game: the game's state is static, so one game runs per test class (each class gets its own JVM).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static Game game;
    static boolean loadingShown;

    @BeforeClass
    public static void newGame() {
        newGame(false);
    }

    /** Starts the game and picks 新的开始; with skip, the intro is cut short by the * key. */
    static void newGame(boolean skip) {
        Emu.start();
        TitleTest.waitForMenu();
        game = iApp.canvas;
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> Game.screenState != 2);
        loadingShown = Game.screenState == 9;
        if (skip) {
            Emu.waitFor(() -> Game.skipEnabled);
            Emu.press(Canvas.KEY_STAR);
            idle();
        }
    }

    /** Pages through dialogues with fire until the screen is reached (play: once the script has ended). */
    static void until(int screen) {
        Emu.waitFor(() -> {
            if (Game.screenState == 8) Emu.press(Emu.FIRE);
            return Game.screenState == screen && (screen != 6 || Game.scriptState == 5);
        });
    }

    static void idle() {
        until(6);
    }

    /** Puts the player on a tile as script command 8 does, out of harm's way. */
    static void place(int col, int row) {
        Game.player.hp = 99999;
        game.executeCommand("8 " + col + "," + row);
    }

    static Sprite actorOfType(int type) {
        for (int i = 0; i < Game.actorCount; i++) if (Game.actors[i].index == type) return Game.actors[i];
        return null;
    }

    @Test
    public void a_newGameLoadsTheFirstScene() {
        assertTrue(loadingShown);
        Emu.waitFor(() -> Game.screenState == 6);
        assertNotNull(Game.player);
        assertEquals(24, iApp.canvas.mapCols);
        assertNotNull("the NPC", actorOfType(11));
        assertNotNull("the boss", actorOfType(10));
        int enemies = 0;
        for (int i = 0; i < Game.actorCount; i++) if (Game.actors[i].index >= 5 && Game.actors[i].index <= 9) enemies++;
        assertTrue("map and script enemies", enemies >= 4);
        assertEquals(0, iApp.canvas.findVariableValue("s"));
    }

    @Test
    public void b_scriptEventsRunTheIntroAndTheNpc() {
        Emu.waitFor(() -> Game.screenState == 8);
        assertNotNull("the speaker's face", Game.speakerFaceImage);
        until(12);
        Emu.press(Emu.FIRE);
        idle();
        assertEquals(4, game.findVariableValue("gs"));
        assertNotNull("the hit-key prompt", Game.hitImages);
        Sprite npc = actorOfType(11);
        place(npc.worldX / 16 - 1, npc.worldY / 16);
        Emu.hold(Emu.RIGHT, 600);
        Emu.waitFor(() -> Game.screenState == 8);
        until(6);
        Emu.waitFor(() -> game.findVariableValue("s") == 1);
    }

    @Test
    public void c_walkingScrollsAndWallsBlock() {
        place(10, 9);
        int x = Game.player.worldX, y = Game.player.worldY, scroll = game.offsetX;
        Emu.hold(Emu.RIGHT, 500);
        assertTrue(Game.player.worldX > x);
        assertNotEquals("keys pair into diagonals", y, Game.player.worldY);
        assertNotEquals("the map scrolls", scroll, game.offsetX);
        place(1, 1);
        x = Game.player.worldX;
        Emu.hold(Emu.LEFT, 500);
        assertTrue("the west wall stops him", Game.player.worldX >= x - 4);
    }

    @Test
    public void d_commandTileRunsItsScriptOnlyOnceTheScriptHasEnded() {
        idle();
        place(16, 9);
        game.executeCommand("J 200"); // a running script: the tile must wait
        Emu.hold(Emu.RIGHT, 700);
        assertNotEquals("/altar.s", game.scriptPath);
        game.executeCommand(">");
        place(16, 9);
        Emu.hold(Emu.RIGHT, 700);
        assertEquals("/altar.s", game.scriptPath);
        // a tile whose script leaves him on it: once that has ended, his next step there does not fire it again
        idle();
        game.addVariable("steps", 0);
        game.commandNames[game.indexOfCommand(9 * 24 + 18)] = "step.s";
        place(17, 9);
        for (int i = 0; i < 20 && !"/step.s".equals(game.scriptPath); i++) Emu.press(Emu.RIGHT);
        idle();
        Emu.press(Emu.RIGHT);
        idle();
        assertEquals(1, game.findVariableValue("steps"));
    }

    @Test
    public void z_theBossFallRunsEndAndReturnsToTheTitle() {
        idle();
        Sprite boss = actorOfType(10);
        boss.dead = false;
        place(boss.worldX / 16 - 1, boss.worldY / 16);
        game.executeCommand("5 d_r"); // face the boss on his right, as FightTest.nextToEnemy() does
        boss.hp = 1;
        for (int i = 0; i < 20 && Game.screenState == 6; i++) Emu.hold(Emu.FIRE, 100);
        Emu.waitFor(() -> Game.screenState == 12);
        Emu.press(Emu.FIRE);
        Emu.waitFor(() -> Game.screenState == 2);
    }

    @Test
    public void e_scriptRulesAssignCompareAndJump() {
        idle();
        game.executeCommand("1 /rules.s");
        idle();
        assertEquals(10, game.findVariableValue("add"));
        assertEquals(4, game.findVariableValue("sub"));
        assertEquals(21, game.findVariableValue("mul"));
        assertEquals(2, game.findVariableValue("div"));
        assertEquals(1, game.findVariableValue("mod"));
        assertEquals(7, game.findVariableValue("copy"));
        assertEquals("a true condition runs its block", 1, game.findVariableValue("taken"));
        assertEquals("a false condition skips to <", 0, game.findVariableValue("skipped"));
        assertEquals("= jumps past the line", 0, game.findVariableValue("jumped"));
        assertEquals("&& needs no space before it", 1, game.findVariableValue("both"));
        assertEquals("a script that is not there is passed over", 1, game.findVariableValue("after"));
    }
}
