/*
 * Exercises the two merchant shops of the first scene. The item shop, screen 25, trades with
 * itemBox, and the equipment shop, screen 26, trades with bag. Each test opens a shop by walking
 * into a merchant or by running its script with command 1. It waits for shopPanel to stop, presses
 * keys and checks gold and the target array. close waits for the panel to be released on the
 * return to play, and the tests run in name order on one shared game.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The merchants of the first scene open the shops; buying and selling follow the prices. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    static Game game;

    @BeforeClass
    public static void newGame() {
        PlayTest.newGame(true);
        game = PlayTest.game;
    }

    static Sprite merchant(String script) {
        // Matches a merchant by the script name held in bankName, and returns null when none
        // matches.
        for (int i = 0; i < Game.actorCount; i++) if (script.equals(Game.actors[i].bankName)) return Game.actors[i];
        return null;
    }

    /** Runs a merchant's script and waits for its shop to stand still. */
    static void open(String script, int screen) {
        PlayTest.idle();
        game.executeCommand("1 " + script);
        // The screen alone is not enough. Keys are pressed only once the panel has stopped moving.
        Emu.waitFor(() -> Game.screenState == screen && game.shopPanel.stopped);
    }

    /** Moves the cursor from the first entry of the left list to the first of the right list and opens it. */
    static void pickFirstShopEntry() {
        // Two RIGHTs move from the first left entry to the first right one, and FIRE opens its buy
        // box, screen 28.
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        assertEquals(28, Game.screenState);
    }

    static void close() {
        Emu.press(Emu.SOFT_R);
        Emu.waitFor(() -> game.shopPanel == null); // released once back in play
        assertEquals(6, Game.screenState);
    }

    @Test
    public void a_theItemMerchantOpensTheShopAndBuyingFillsTheBox() {
        PlayTest.idle();
        Sprite m = merchant("/items.s");
        PlayTest.place(m.worldX / 16, m.worldY / 16 + 2);
        // Moved 20 px beside the hero, so walking up touches only the item merchant and the
        // category must come out as 25.
        merchant("/arms.s").worldX = Game.player.worldX + 20; // near, but not touched: his script must not run
        Emu.hold(Emu.UP, 600);
        Emu.waitFor(() -> Game.screenState == 25 && game.shopPanel.stopped);
        assertEquals(25, Game.itemCategory);
        Game.player.gold = 25;
        Game.itemBox[0] = 0;
        pickFirstShopEntry();
        // FIRE confirms the purchase: 25 gold minus item 1's price of 10 leaves 15, and the item
        // goes into box cell 0 and onto boxPage.
        Emu.press(Emu.FIRE);
        assertEquals(25, Game.screenState);
        assertEquals("item 1 costs 10", 15, Game.player.gold);
        assertEquals(1, Game.itemBox[0]);
        assertEquals("the box page shows it", 1, Game.boxPage[0]);
        close();
    }

    @Test
    public void b_buyingNeedsGoldAndRoomInTheBox() {
        open("/items.s", 25);
        // 9 gold is one short of item 1's price, so buying shows screen 29 and changes nothing.
        // FIRE then dismisses it.
        Game.player.gold = 9;
        Arrays.fill(Game.itemBox, (byte) 0);
        pickFirstShopEntry();
        Emu.press(Emu.FIRE);
        assertEquals("金钱不够！", 29, Game.screenState);
        assertEquals(9, Game.player.gold);
        assertEquals(0, Game.itemBox[0]);
        Emu.press(Emu.FIRE);
        assertEquals(25, Game.screenState);
        // A box full of item 2 together with 100 gold tests the room check alone: screen 31
        // appears and the gold is unchanged.
        Arrays.fill(Game.itemBox, (byte) 2);
        Game.player.gold = 100;
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        assertEquals("箱子已满！", 31, Game.screenState);
        assertEquals(100, Game.player.gold);
        Emu.press(Emu.FIRE);
        assertEquals(25, Game.screenState);
        close();
    }

    @Test
    public void c_sellingReturnsHalfThePriceAndEmptiesTheSlot() {
        Arrays.fill(Game.itemBox, (byte) 0);
        // Selling into an empty purse shows the half price plainly: item 3 at 30 returns 15.
        Game.itemBox[3] = 3; // price 30
        open("/items.s", 25);
        Game.player.gold = 0;
        // DOWN and RIGHT reach box cell 3 in the left list. FIRE opens screen 27, and FIRE again
        // sells.
        Emu.press(Emu.DOWN);
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        assertEquals(27, Game.screenState);
        Emu.press(Emu.FIRE);
        assertEquals(25, Game.screenState);
        assertEquals(15, Game.player.gold);
        assertEquals(0, Game.itemBox[3]);
        assertEquals(0, Game.boxPage[3]);
        close();
    }

    @Test
    public void d_theEquipmentShopBuysIntoTheBagAndSellsFromIt() {
        Arrays.fill(Game.bag, (byte) 0);
        open("/arms.s", 26);
        assertEquals(26, Game.itemCategory);
        Game.player.gold = 10;
        pickFirstShopEntry();
        Emu.press(Emu.FIRE);
        assertEquals(0, Game.player.gold);
        // Equipment 1 at 10 gold spends it all and lands in bag cell 0, which candidates also
        // shows. Selling it back returns 5.
        assertEquals("equipment 1 costs 10", 1, Game.bag[0]);
        assertEquals(1, Game.candidates[0]);
        Emu.press(Emu.LEFT);
        Emu.press(Emu.LEFT);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        assertEquals(5, Game.player.gold);
        assertEquals(0, Game.bag[0]);
        close();
        // After closing, candidates is back to a length of 3.
        assertEquals("the equipment panel's window again", 3, Game.candidates.length);
    }

    @Test
    public void e_fromLevelSixEveryEquipmentWareIsOneTheTablesHold() {
        // At level 6, every non-zero ware id must be a valid index into equipmentStats.
        Game.player.heroLevel = 6;
        open("/arms.s", 26);
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.RIGHT);
        int last = -1;
        for (int i = 0; i < 20; i++, Emu.press(Emu.DOWN)) { // page the right list to its end
            for (int k = 0; k < Game.shopWares.length; k++) {
                if (Game.shopWares[k] != 0) {
                    assertTrue("ware id " + Game.shopWares[k], Game.shopWares[k] <= Game.equipmentStats.length);
                    // Wares sit two to a row, so a ware's position is its top row times 2 plus its
                    // column k.
                    last = Math.max(last, Game.shopRightTopRow * 2 + k);
                }
            }
        }
        while (Game.shopRightPos / 2 > last / 2) Emu.press(Emu.UP);
        // After backing up to the last ware's row, RIGHT reaches it when it is in the second
        // column.
        if (last % 2 == 1) Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        assertEquals("the last ware's buy box", 28, Game.screenState);
    }
}
