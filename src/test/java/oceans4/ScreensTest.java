/*
 * Tests drive the Oceans4 MIDlet through the statically imported emulator helpers and check the
 * screens outside play: the language wheel, main menu, level menu, high scores, help, credits and
 * exit. Each test starts a midlet, sends keys, then asserts on the midlet's fields or on pixels
 * from a screenshot. Expected texts come from resource files read with lines. Several tests quit
 * one midlet and start another, relying on quit to write the record store that the next start
 * reads back.
 */
package oceans4;

import static oceans4.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The screens outside play, through Oceans4 as MicroEmulator runs it. */
public class ScreensTest {

    /**
     * Each language gets a fresh midlet. A wait that follows a key is cut by 300 ms. Even indexes
     * confirm with FIRE and odd ones with OK, so both keys are covered; index 1, for example,
     * presses RIGHT, sleeps 3100 ms, then presses OK.
     */
    @Test
    public void theWheelGivesTheMenusInTheLanguageStoppedAboveTheArrow() throws Exception {
        // the wheel turns 2 degrees a frame, 4 with left or right; frames take 100 ms or more,
        // so each wait lands in the sector of its label, towards its far end
        String[] codes = {"E", "S", "I", "F", "D"};
        int[] keys = {0, RIGHT, LEFT, LEFT, RIGHT};
        int[] waits = {1000, 3400, 1750, 3500, 5200};
        for (int i = 0; i < codes.length; i++) {
            Oceans4 midlet = start();
            if (keys[i] != 0) {
                press(keys[i]);
            }
            Thread.sleep(waits[i] - (keys[i] != 0 ? 300 : 0));
            press(i % 2 == 0 ? FIRE : OK);
            // The menu can appear after a delay, so this polls for up to 10 seconds before reading
            // any text.
            waitFor(() -> midlet.screen.state == midlet.screen.stateMenu, 10000);
            String[] expected = lines("/menuTexts_" + codes[i] + ".txt");
            // languageIndex counts from 1, hence the minus one into languageCodes.
            assertEquals(codes[i], midlet.languageCodes[midlet.languageIndex - 1]);
            for (int line = 2; line <= 7; line++) {
                assertEquals(expected[line], midlet.screen.texts[line]);
            }
            quit(midlet);
        }
    }

    @Test
    public void mainMenuMovesOverItsItemsAndOpensThem() throws Exception {
        Oceans4 midlet = startInEnglish();
        // the background runs evenly from colorEnd on the top row to colorStart on the bottom one
        int y = midlet.screen.height * 3 / 4;
        int[] pixel = new int[1];
        shot(midlet).getRGB(pixel, 0, 1, midlet.screen.width / 5, y, 1, 1);
        for (int c = 0; c < 3; c++) {
            int end = midlet.colorEnd[c];
            int expected = end + (midlet.colorStart[c] - end) * (y + 1) / midlet.screen.height;
            // c = 0, 1 and 2 shift by 16, 8 and 0, reading red, green and blue.
            assertEquals(expected, pixel[0] >> (16 - 8 * c) & 255, 2);
        }
        // 56 and 50 are Canvas.KEY_NUM8 and KEY_NUM2, which move like DOWN and UP. UP from 0 wraps
        // to 5 and DOWN from 5 wraps to 0, so the menu has six items.
        int[] keys = {DOWN, 56, DOWN, UP, 50, UP, UP, DOWN};
        int[] selected = {1, 2, 3, 2, 1, 0, 5, 0};
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
            assertEquals(selected[i], midlet.selections[0]);
        }
        // Item 1 opens menu state 1, and DOWN then FIRE there returns to state 0.
        press(DOWN);
        press(OK);
        assertEquals(1, midlet.menuState);
        press(DOWN);
        press(FIRE);
        assertEquals(0, midlet.menuState);
        quit(midlet);
    }

    @Test
    public void levelMenuSetsOneToFourCrabsAndTheRecordKeepsIt() throws Exception {
        Oceans4 midlet = startInEnglish();
        press(DOWN);
        press(FIRE);
        assertEquals(1, midlet.menuState);
        // Four RIGHT presses cap the level at 4 whatever the stored level is, and four KEY_NUM4
        // presses floor it at 1.
        for (int i = 0; i < 4; i++) {
            press(RIGHT);
        }
        assertEquals(4, midlet.level);
        assertEquals(4, crabs(midlet));
        for (int i = 0; i < 4; i++) {
            press(Canvas.KEY_NUM4);
        }
        assertEquals(1, midlet.level);
        press(Canvas.KEY_NUM6);
        press(Canvas.KEY_NUM6);
        assertEquals(3, midlet.level);
        assertEquals(3, crabs(midlet));
        press(DOWN);
        press(FIRE);
        assertEquals(0, midlet.menuState);
        quit(midlet);

        // A new start reads level 3 back from the record.
        Oceans4 next = startInEnglish();
        assertEquals(3, next.level);
        quit(next);
    }

    /** The crabs painted in a row under the level's text. */
    static int crabs(Oceans4 midlet) {
        Image shot = shot(midlet);
        // The crab row lies 10 pixels below the bottom of the level item's text.
        int y = midlet.itemY[1][0] + midlet.screen.font.getHeight() + 5 + 5;
        int[] row = new int[midlet.screen.width];
        shot.getRGB(row, 0, row.length, 0, y, row.length, 1);
        int count = 0;
        // Only pixels whose left neighbour lacks the crab colour are counted, so each crab counts
        // once; alpha is masked off, and a crab starting at x = 0 is not counted.
        for (int x = 1; x < row.length; x++) {
            if ((row[x] & 0xFFFFFF) == 0xE04020 && (row[x - 1] & 0xFFFFFF) != 0xE04020) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void highScoresShowTheTableFromTheRecordStore() throws Exception {
        // The table is changed directly in memory, so the next start can only show it if quit
        // saved it.
        Oceans4 midlet = startInEnglish();
        midlet.scoreNames[0] = "MARINA";
        midlet.scores[0] = 950;
        quit(midlet);

        Oceans4 next = startInEnglish();
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(next.screen.stateScores, next.screen.state);
        assertEquals("MARINA", next.scoreNames[0]);
        assertEquals(950, next.scores[0]);
        press(OK);
        assertEquals(next.screen.stateMenu, next.screen.state);
        quit(next);
    }

    @Test
    public void helpScrollsHeldBackOrSpedUpAndLeavesWithFive() throws Exception {
        Oceans4 midlet = startInEnglish();
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        // The help lines arrive later, so this waits for them.
        waitFor(() -> midlet.textLines != null, 5000);
        assertEquals(lines("/help_E.txt")[0], midlet.textLines[0]);
        int y = midlet.scrollY;
        Thread.sleep(500);
        assertTrue(midlet.scrollY < y);

        // While 2 is held, scrollY rises, so the text runs backwards.
        display().keyPressed(Canvas.KEY_NUM2);
        Thread.sleep(1000);
        y = midlet.scrollY;
        Thread.sleep(300);
        assertTrue(midlet.scrollY > y);
        display().keyReleased(Canvas.KEY_NUM2);

        display().keyPressed(Canvas.KEY_NUM8);
        Thread.sleep(1000);
        // Holding 8 for a second reaches maxScroll, and releasing it drops back to baseScroll
        // within 300 ms.
        assertEquals(midlet.maxScroll, midlet.scrollSpeed);
        display().keyReleased(Canvas.KEY_NUM8);
        Thread.sleep(300);
        assertEquals(midlet.baseScroll, midlet.scrollSpeed);

        press(Canvas.KEY_NUM5);
        assertNull(midlet.textLines);
        assertEquals(midlet.screen.stateMenu, midlet.screen.state);
        quit(midlet);
    }

    @Test
    public void creditsShowTheVersion() throws Exception {
        Oceans4 midlet = startInEnglish();
        // Two UP presses wrap from item 0 to item 4.
        press(UP);
        press(UP);
        press(FIRE);
        waitFor(() -> midlet.textLines != null, 5000);
        assertEquals("Version " + System.getProperty("oceans4.version"), midlet.textLines[5]);
        press(FIRE);
        assertNull(midlet.textLines);
        quit(midlet);
    }

    @Test
    public void exitAsksNoReturnsYesSavesAndEnds() throws Exception {
        Oceans4 midlet = startInEnglish();
        press(UP);
        press(FIRE);
        // Exit opens a question in menu state 4, and FIRE answers no and returns to state 0.
        assertEquals(4, midlet.menuState);
        press(FIRE);
        assertEquals(0, midlet.menuState);
        quit(midlet);
        assertFalse(midlet.thread.isAlive());
        quit(startInEnglish());
        // After two saves the store still holds one record, so each save replaces the last.
        assertEquals(1, records());
    }

    static int records() throws Exception {
        // Passing true creates the store if none exists, so the count can be 0 instead of
        // throwing.
        RecordStore store = RecordStore.openRecordStore("summer", true);
        int count = store.getNumRecords();
        store.closeRecordStore();
        return count;
    }
}
