/*
 * Drives whole games through the emulator with key taps: a win that is scored and named into the
 * table, a loss, the in-game menu and the pause overlay. Each test starts a fresh Oceans4 in
 * English and ends with quit, which waits for the main menu.
 */
package oceans4;

import static oceans4.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** New game, through Oceans4 as MicroEmulator runs it. */
public class PlayTest {

    /**
     * The level is set before FIRE starts the game, so the computer searches to that depth.
     */
    static Oceans4 newGame(int level) throws Exception {
        Oceans4 midlet = startInEnglish();
        midlet.level = level;
        press(FIRE);
        waitFor(() -> midlet.screen.state == midlet.screen.statePlaying && midlet.screen.playing, 10000);
        return midlet;
    }

    static int balls(GameCanvas screen) {
        // Balls on the board: the 42 cells less the empty ones.
        return screen.columns * screen.rows - screen.emptyHoles();
    }

    /** Moves the waiting ball to the column, drops it and waits for the computer's answer. */
    static void drop(Oceans4 midlet, int column) throws Exception {
        GameCanvas screen = midlet.screen;
        while (screen.previewColumn != column) {
            press(screen.previewColumn < column ? RIGHT : LEFT);
        }
        int before = balls(screen);
        press(FIRE);
        // A move is done when the game has a result, or when both balls are in and the player is
        // to move again.
        waitFor(() -> screen.result != 0 || screen.stage == 0 && balls(screen) == before + 2, 10000);
    }
    @Test
    public void aWonGameScoresAndTheNameEntersTheTableAtItsRank() throws Exception {
        Oceans4 midlet = startInEnglish();
        GameCanvas screen = midlet.screen;
        // A top score of 5000 keeps the win out of first place, so it should rank 1.
        midlet.scores[0] = 5000;
        midlet.level = 1;
        press(FIRE);
        waitFor(() -> screen.introMode == 1, 10000);
        assertEquals(4, midlet.loadingStep);
        waitFor(() -> screen.state == screen.statePlaying, 10000);
        // Player balls go into column 0; at level 1 the computer does not block here, so the
        // fourth ball wins with 7 balls on the board.
        for (int i = 0; i < 4 && screen.result == 0; i++) {
            drop(midlet, 0);
        }
        waitFor(() -> screen.state == screen.stateNameEntry, 5000);
        int score = screen.score;
        // A level 1 win with 35 empty holes: 100 + 350.
        assertEquals(100 + 10 * (42 - 7), score);
        assertEquals(1, screen.rankIndex);
        // 2 twice gives B; after the one-second wait, 3 starts a new letter D, CLEAR removes it,
        // and 9 adds W.
        press(Canvas.KEY_NUM2);
        press(Canvas.KEY_NUM2);
        Thread.sleep(1100);
        press(Canvas.KEY_NUM3);
        press(CLEAR);
        press(Canvas.KEY_NUM9);
        assertEquals("BW", screen.playerName);
        press(OK);
        waitFor(() -> screen.state == screen.stateScores, 5000);
        // Reloads from the record store to see that the entry was saved.
        midlet.loadRecord();
        assertEquals("BW    ", midlet.scoreNames[1]);
        assertEquals(score, midlet.scores[1]);
        assertEquals(5000, midlet.scores[0]);
        press(OK);
        quit(midlet);
    }

    @Test
    public void aLostGameShowsGameOver() throws Exception {
        Oceans4 midlet = newGame(2);
        GameCanvas screen = midlet.screen;
        for (int i = 0; screen.result == 0; i++) {
            // Alternates the two edge columns at level 2 until the game ends, expecting the
            // computer to win.
            drop(midlet, i % 2 == 0 ? 0 : 6);
        }
        waitFor(() -> midlet.menuState == 5, 5000);
        // A lost game scores nothing.
        assertEquals(0, screen.score);
        press(FIRE);
        quit(midlet);
    }

    @Test
    public void theInGameMenuContinuesShowsLevelAndHelpAndQuits() throws Exception {
        Oceans4 midlet = newGame(1);
        GameCanvas screen = midlet.screen;
        drop(midlet, 3);
        // OK is the fire key code -6, which opens the in-game menu mid-game.
        press(OK);
        assertEquals(3, midlet.menuState);
        press(FIRE);
        waitFor(() -> screen.state == screen.statePlaying, 2000);
        // The earlier drop and the computer's answer are still there after continuing.
        assertEquals(2, balls(screen));

        press(OK);
        press(DOWN);
        press(FIRE);
        assertEquals(1, midlet.menuState);
        press(RIGHT);
        // RIGHT on this menu leaves the level at 1 during a game.
        assertEquals(1, midlet.level);
        press(DOWN);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        // The help text is up once textLines is set; key 5 goes back to the in-game menu.
        waitFor(() -> midlet.textLines != null, 5000);
        press(Canvas.KEY_NUM5);
        assertEquals(3, midlet.menuState);
        press(DOWN);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        // The last choice quits to the main menu, and the score stays 0.
        waitFor(() -> midlet.menuState == 0 && !midlet.busy, 5000);
        assertEquals(0, screen.score);
        quit(midlet);
    }

    @Test
    public void pauseShowsTheOverlayUntilStar() throws Exception {
        Oceans4 midlet = newGame(1);
        GameCanvas screen = midlet.screen;
        // Pausing the app shows the overlay; while it is up, keys neither move nor drop the ball
        // until STAR resumes play.
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(screen.overlayVisible);
        press(RIGHT);
        press(FIRE);
        assertEquals(0, screen.previewColumn);
        assertEquals(0, balls(screen));
        press(STAR);
        assertFalse(screen.overlayVisible);
        press(RIGHT);
        assertEquals(1, screen.previewColumn);
        press(OK);
        press(UP);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        quit(midlet);
    }
}
