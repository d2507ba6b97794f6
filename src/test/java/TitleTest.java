/*
 * Covers the title flow: the splash, the animated title, its six-entry menu, the sound toggle kept
 * in the SND record store, the help and about pages, and exit. Before each test the emulator
 * starts, and waitForMenu holds until the title band has slid up by at least the height of title
 * image 9. Only then are keys pressed.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.Test;

/** Start, title menu, sound, help and about, exit. */
public class TitleTest {
    @Before
    public void title() {
        Emu.start();
        waitForMenu();
    }

    static void waitForMenu() {
        // Ready means screen 2, images loaded and titleBandY at or above minus the height of image
        // 9.
        Emu.waitFor(() -> Game.screenState == 2 && Game.titleImages != null
                && iApp.canvas.titleBandY <= -Game.titleImages[9].getHeight());
    }

    static void choose(int index) {
        while (iApp.canvas.menuIndex != index) Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
    }

    @Test
    public void splashThenAnimatedTitle() {
        // A restart shows the splash, screen 1, before the title.
        Emu.restart();
        assertEquals(1, Game.screenState);
        assertNotNull(Game.splashImage);
        waitForMenu();
        for (int i = 0; i < Game.titleImages.length; i++) assertNotNull("/m" + i + ".png", Game.titleImages[i]);
        assertNotNull(Game.arrowImages[0]);
    }

    @Test
    public void leftAndRightWrapThroughTheSixEntries() {
        while (iApp.canvas.menuIndex != 0) Emu.press(Emu.LEFT);
        // LEFT from 0 wraps to 5, and RIGHT from 5 wraps back to 0.
        Emu.press(Emu.LEFT);
        assertEquals(5, iApp.canvas.menuIndex);
        Emu.press(Emu.RIGHT);
        assertEquals(0, iApp.canvas.menuIndex);
        Emu.press(Emu.RIGHT);
        assertEquals(1, iApp.canvas.menuIndex);
    }

    @Test
    public void soundTogglesAndIsKeptInTheStoreAcrossAStart() throws Exception {
        assertEquals(1, Game.soundSetting);
        choose(2);
        assertEquals(0, Game.soundSetting);
        choose(5);
        Emu.waitFor(() -> !Emu.running());
        RecordStore store = RecordStore.openRecordStore("SND", false);
        assertEquals(0, store.getRecord(1)[0]);
        store.closeRecordStore();
        Game.soundSetting = 1; // statics as a new process starts them
        Game.frameCounter = 0;
        Emu.restart();
        waitForMenu();
        // After the reset to 1, reading 0 shows the value came back from record 1 of SND.
        assertEquals(0, Game.soundSetting);
        choose(2);
        assertEquals(1, Game.soundSetting);
    }

    @Test
    public void helpAndAboutShowTheirTextAndGoBack() {
        choose(3);
        assertEquals(3, Game.screenState);
        assertArrayEquals(Game.wrapText(Game.storyText[0], Game.screenWidth - 20), Game.messageLines);
        for (String line : Game.messageLines) { // each line narrower than the page, in the character widths wrapText adds
            int width = 0;
            for (char c : line.toCharArray()) width += Game.font.charWidth(c);
            // Each line must be strictly narrower than the page, which is 20 px less than the
            // screen width.
            assertTrue(line, width < Game.screenWidth - 20);
        }
        Emu.waitFor(() -> iApp.canvas.scrollOffset < -20); // the page scrolls by itself
        Emu.press(Emu.SOFT_R);
        assertEquals(2, Game.screenState);
        choose(4);
        assertArrayEquals(Game.wrapText(Game.storyText[1], Game.screenWidth - 20), Game.messageLines);
        // The help page had scrolled below -20, so an about page starting above that shows the
        // offset is reset.
        assertTrue("the second page starts at its top", iApp.canvas.scrollOffset > -20);
        Emu.press(Emu.FIRE);
        assertEquals(2, Game.screenState);
    }

    @Test
    public void exitEndsTheMidlet() {
        choose(5);
        Emu.waitFor(() -> !Emu.running());
    }
}
