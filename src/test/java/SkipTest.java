/*
 * Checks that * during the intro reaches play with gs at 4, s still 0 and skipping switched off
 * again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The * key skips the intro. */
public class SkipTest {
    @Test
    public void starSkipsTheIntro() {
        PlayTest.newGame(true);
        assertEquals(4, PlayTest.game.findVariableValue("gs"));
        assertEquals(0, PlayTest.game.findVariableValue("s"));
        assertFalse(Game.skipEnabled);
    }

}
