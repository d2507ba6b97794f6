/*
 * Drives one game, started once with the intro skipped, through combat, levelling, inventory
 * limits, skills, the special attack, form changes and finally the hero's death, checking the
 * game's static fields after simulated key presses. Every test shares that state, so JUnit's name
 * order fixes the sequence, and z_ runs last because the death leaves the game at the title.
 * nextToEnemy sets up each fight by placing the hero and a living enemy side by side.
 * strikeUntilDead then repeats the fire key while keeping the hero's hp topped up.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** In order through one game: combat, skills, the special, forms; the hero's death last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
    /**
     * Points at PlayTest's game until play() replaces it with the canvas of the newly started
     * game.
     */
    static Game game = PlayTest.game;

    @BeforeClass
    public static void play() {
        // Passing true waits until skipping is allowed and then presses *, so the tests begin in
        // play with the intro done.
        PlayTest.newGame(true);
        game = PlayTest.game;
    }

    /** A living enemy of the scene, brought within the hero's reach on his right. */
    static Sprite nextToEnemy() {
        // Scans actors in slot order and takes the first one that is non-null, not dead and has an
        // index of 5 to 9, the range PlayTest also counts as enemies.
        for (int i = 0; i < Game.actorCount; i++) {
            Sprite s = Game.actors[i];
            if (s != null && s.index >= 5 && s.index <= 9 && !s.dead) {
                // place sets the hero's hp to 99999 and puts him on tile 10,9, and command 5 d_r
                // turns him right, so the enemy, set 12 px to the right and 4 px up, stands in
                // front of his strike.
                PlayTest.place(10, 9);
                game.executeCommand("5 d_r");
                s.worldX = Game.player.worldX + 12;
                s.worldY = Game.player.worldY - 4;
                return s;
            }
        }
        // Reached only when every actor in that index range is null or dead.
        throw new AssertionError("no enemy left");
    }

    /** The hero's form; the player is briefly null while changePlayerType rebuilds him. */
    static int form() {
        Sprite p = Game.player;
        // -1 lets waitFor conditions keep polling through the rebuild instead of dereferencing
        // null.
        return p == null ? -1 : p.index;
    }

    static void strikeUntilDead(Sprite enemy) {
        // Capped at 60 presses of 100 ms, so a strike that never lands fails the assertion instead
        // of hanging. hp is refilled each round so that counterattacks cannot end the game
        // mid-test.
        for (int i = 0; i < 60 && !enemy.dead; i++) {
            Game.player.hp = 99999;
            Emu.hold(Emu.FIRE, 100);
        }
        assertTrue("the enemy falls", enemy.dead);
    }

    @Test
    public void a_strikesKillAndAKillPaysAndRaisesTheLevel() {
        Sprite enemy = nextToEnemy();
        int level = Game.player.heroLevel, exp = Game.player.experience;
        Game.player.experience = Game.player.experienceNeeded - 1; // one kill short of the next level
        enemy.hp = 30;
        Emu.hold(Emu.FIRE, 100);
        // Waiting for damageValue proves that the first press landed before the kill loop starts.
        Emu.waitFor(() -> enemy.damageValue > 0);
        strikeUntilDead(enemy);
        Emu.waitFor(() -> Game.player.heroLevel == level + 1);
        assertTrue(Game.player.experience > exp);
        // The level-up text carries the new level, built here as level + 1.
        assertEquals("升级到" + (level + 1) + "级", Game.player.text);
    }

    @Test
    public void a_damageIsAttackLessDefenceWithAFloorOfThreeToSeven() {
        Sprite enemy = nextToEnemy();
        enemy.hp = 10000;
        // Defence 9 below attack makes each normal hit take exactly 9, so the hp lost is a
        // multiple of 9 even if several hits landed before the check.
        enemy.defence = Game.player.attackPower - 9;
        Emu.waitFor(() -> Game.player.state == 0);
        Emu.hold(Emu.FIRE, 100);
        Emu.waitFor(() -> enemy.hp < 10000);
        assertEquals(0, (10000 - enemy.hp) % 9);
        // Defence above attack forces the floor case, so each hp drop seen within 600 ms must lie
        // between 3 and 7.
        enemy.defence = Game.player.attackPower + 50;
        int hits = 0;
        for (int i = 0; i < 5; i++) {
            Emu.waitFor(() -> Game.player.state == 0);
            Emu.hold(Emu.FIRE, 0);
            long end = System.currentTimeMillis() + 600;
            // Polls every 2 ms and counts each separate hp change as one hit, moving the baseline
            // so that consecutive hits are measured one by one.
            for (int hp = enemy.hp; System.currentTimeMillis() < end; Emu.sleep(2)) {
                if (enemy.hp != hp) {
                    assertTrue("floor damage " + (hp - enemy.hp), hp - enemy.hp >= 3 && hp - enemy.hp <= 7);
                    hp = enemy.hp;
                    hits++;
                }
            }
        }
        assertTrue(hits > 0);
    }

    @Test
    public void a_levelThresholdsFollowTheirBands() {
        // With experienceNeeded fixed at 240, the upper bands are predictable: level 15 gives 240
        // + 1200/40 = 270, level 25 gives 240 + 24 = 264, level 99 gives 240 + 2 = 242, and level
        // 100 adds nothing.
        Game.player.experienceNeeded = 240;
        assertEquals(80, game.levelCost(3));
        assertEquals(220, game.levelCost(10));
        assertEquals(240 + 240 * 5 / 40, game.levelCost(15));
        assertEquals(240 + 240 * 5 / 50, game.levelCost(25));
        assertEquals(240 + 240 / 120, game.levelCost(99));
        assertEquals(240, game.levelCost(100));
    }

    @Test
    public void a_aFullBoxRefusesAndAFullBagKeepsWhatItHas() {
        // Keeps the real arrays so that the swap to fresh 36-cell arrays can be undone at the end.
        byte[] box = Game.itemBox, bag = Game.bag;
        Game.itemBox = new byte[36];
        Game.bag = new byte[36];
        // 35 copies of item 1 and one of item 2 fill all 36 cells. The next add returns false and
        // cell 35 still holds 2.
        for (int i = 0; i < 35; i++) assertTrue(game.addToBox((byte) 1));
        assertTrue(game.addToBox((byte) 2));
        assertFalse("箱子已满！", game.addToBox((byte) 3));
        assertEquals(2, Game.itemBox[35]);
        // 36 adds fill the bag with 1 to 16 repeating, which leaves 4 in cell 35 (35 % 16 + 1 =
        // 4). The extra add of 16 must not overwrite it.
        for (int i = 0; i < 36; i++) game.addToBag((byte) (i % 16 + 1));
        game.addToBag((byte) 16);
        assertEquals(4, Game.bag[35]);
        Game.itemBox = box;
        Game.bag = bag;
    }

    @Test
    public void b_skillsPickCastAndRefuse() {
        int skill = game.activeSkill;
        // * cycles the active skill and wraps from 7 back to 0.
        Emu.press(Canvas.KEY_STAR);
        assertEquals((skill + 1) % 8, game.activeSkill);
        // At level 0 the # key refuses the spell. At level 1 with 100 mana it casts and subtracts
        // the cost held in column 1 of skillStats.
        game.skillLevels[game.activeSkill] = 0;
        Emu.press(Canvas.KEY_POUND);
        assertTrue(game.spellWarnShown);
        assertEquals("不能使用此法术！", Game.artErrors[game.errorIndex]);
        game.skillLevels[game.activeSkill] = 1;
        Game.player.mana = 100;
        Emu.press(Canvas.KEY_POUND);
        assertEquals(100 - Game.skillStats[game.activeSkill][1], Game.player.mana);
        Game.player.mana = 0;
        Emu.press(Canvas.KEY_POUND);
        assertEquals("法力不够！", Game.artErrors[game.errorIndex]);
    }

    @Test
    public void c_specialNeedsAFullBarThenHitsWhatIsOnScreen() {
        Emu.waitFor(() -> !game.spellWarnShown); // the spell warning has gone
        Sprite enemy = nextToEnemy();
        // With an empty charge, 7 only raises the warning. With charge at maxCharge it spends the
        // whole bar and starts the effect.
        Game.player.charge = 0;
        Emu.press(Canvas.KEY_NUM7);
        assertTrue("体力值不够！", game.chargeWarnShown);
        Game.player.charge = Game.player.maxCharge;
        int hp = enemy.hp;
        Emu.press(Canvas.KEY_NUM7);
        assertEquals(0, Game.player.charge);
        assertTrue(game.effectActive);
        Emu.waitFor(() -> !game.effectActive && enemy.hp != hp); // endEffect clears the flag, then deals
        // The special takes a flat 200 from the enemy. The hero started at 99999 from place and
        // must stay above 99999 - 200.
        assertEquals(hp - 200, enemy.hp);
        assertTrue("the hero is spared", Game.player.hp > 99999 - 200);
    }

    @Test
    public void d_formsSwitchTurnIntoTheDragonAndCallTheDoctor() {
        // An odd gold amount shows the value is carried across when 1 switches to form 2 and 0
        // switches back to form 0.
        Game.player.gold = 37;
        Emu.press(Canvas.KEY_NUM1);
        assertEquals(2, Game.player.index);
        assertEquals("gold goes with the change of form", 37, Game.player.gold);
        Emu.press(Canvas.KEY_NUM0);
        assertEquals(0, Game.player.index);
        assertEquals(37, Game.player.gold);
        Sprite enemy = nextToEnemy();
        // A meter one short of full fills on the next strikes, and enemy hp of 99999 keeps the
        // enemy standing so the strikes keep landing.
        Game.player.dragonMeter = Game.player.dragonMeterMax - 1;
        enemy.hp = 99999;
        // Stops as soon as form() leaves 0, including the -1 seen during the rebuild.
        for (int i = 0; i < 60 && form() == 0; i++) Emu.hold(Emu.FIRE, 100);
        Emu.waitFor(() -> form() != -1); // the loop may end while changePlayerType rebuilds him
        assertEquals("the full meter turns him into the dragon", 1, Game.player.index);
        nextToEnemy(); // in the breath's path: one that hits is gone within two frames, so its burn is checked
        int hp = enemy.hp;
        Emu.press(Canvas.KEY_NUM5);
        Emu.waitFor(() -> enemy.hp < hp); // only the fire breath hurts him now
        // A timer of 1 runs out almost at once and returns the hero to form 0.
        Game.dragonTimeLeft = 1;
        Emu.waitFor(() -> form() == 0);
        // Pressing 3 with no mana fails with error index 1. With 40 mana it switches him to form
        // 4, which later returns to form 0 with his hp raised.
        Game.player.mana = 0;
        Emu.press(Canvas.KEY_NUM3);
        assertEquals(1, game.errorIndex);
        Game.player.mana = 40;
        Game.player.hp = 10;
        Emu.press(Canvas.KEY_NUM3);
        assertEquals(4, Game.player.index);
        Emu.waitFor(() -> form() == 0);
        assertTrue("healed", Game.player.hp > 10);
    }

    @Test
    public void z_theHerosDeathShowsDefeatThenTheTitle() {
        // Leaves the hero beside a living enemy. With 1 hp and no defence its next hit kills him,
        // and the game passes through screen 13 to the title, screen 2.
        Sprite enemy = nextToEnemy();
        Game.player.hp = 1;
        Game.player.defence = 0;
        Emu.waitFor(() -> Game.screenState == 13);
        Emu.waitFor(() -> Game.screenState == 2);
    }
}
