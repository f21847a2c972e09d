/*
 * Checks the board rules on a GameCanvas built directly on a running emulated Oceans4: wins in all
 * four directions, a full column and a draw, the computer's choice at each level, the loading
 * balls, and the score table saved to the record. Each board test makes a fresh board with
 * newBoard, and the drops helper runs outcome after every ball.
 */
package oceans4;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that play rests on. */
public class BoardTest {
    static Oceans4 midlet;
    GameCanvas board;

    @BeforeClass
    public static void startMidlet() throws Exception {
        midlet = Emulator.startInEnglish();
    }

    @AfterClass
    public static void quitMidlet() throws Exception {
        Emulator.quit(midlet);
    }

    /** Drops the colour into each column in turn; the outcome of the last drop. */
    int drops(int colour, int... columns) {
        int outcome = 0;
        for (int i = 0; i < columns.length; i++) {
            outcome = board.outcome(board.drop(columns[i], colour));
        }
        return outcome;
    }

    GameCanvas newBoard() {
        board = new GameCanvas(midlet);
        board.buildBoard();
        return board;
    }

    @Test
    public void fourOfOneColourWinsInARowAColumnAndBothDiagonals() {
        newBoard();
        assertEquals(0, drops(1, 0, 1, 2));
        assertEquals(1, drops(1, 3));

        newBoard();
        assertEquals(0, drops(2, 5, 5, 5));
        assertEquals(2, drops(2, 5));

        newBoard();
        // Stairs of one, two and three computer balls in columns 1 to 3 lift the player's four
        // onto the north-east diagonal, rows 0 to 3.
        drops(2, 1, 2, 2, 3, 3, 3);
        assertEquals(0, drops(1, 0, 1, 2));
        assertEquals(1, drops(1, 3));

        newBoard();
        // Mirror stairs for the north-west diagonal, with the player's balls going leftwards from
        // column 6.
        drops(2, 5, 4, 4, 3, 3, 3);
        assertEquals(0, drops(1, 6, 5, 4));
        assertEquals(1, drops(1, 3));
    }

    @Test
    public void aFullColumnTakesNothingAndAFullBoardIsADraw() {
        newBoard();
        for (int row = 0; row < board.rows; row++) {
            for (int column = 0; column < board.columns; column++) {
                // Colours change every two columns and every row, so no row holds more than two
                // side by side; the 42nd ball fills the board and gives the draw, 3.
                int outcome = drops(1 + (row + column / 2) % 2, column);
                boolean last = row == board.rows - 1 && column == board.columns - 1;
                assertEquals(last ? 3 : 0, outcome);
            }
        }
        assertNull(board.drop(0, 1));
        assertNull(board.lowestFree(0));
    }

    @Test
    public void theComputerTakesItsFourAtEveryLevelAndBlocksFromLevelTwo() {
        for (int level = 1; level <= 4; level++) {
            newBoard();
            // Both sides have three in a row; the computer's own four in column 3 scores 10000
            // before any replies are searched, so even level 1 takes it.
            drops(2, 0, 1, 2);
            drops(1, 6, 6, 6);
            assertEquals(3, board.chooseColumn(2, level));
            // Still six balls after the search, because every drop it tried was undone.
            assertEquals(42 - 6, board.emptyHoles());
        }
        for (int level = 2; level <= 4; level++) {
            newBoard();
            // Only the player threatens column 3; from depth 2 the search sees that reply and
            // blocks it.
            drops(1, 0, 1, 2);
            drops(2, 0, 1, 6);
            assertEquals(3, board.chooseColumn(2, level));
        }
    }

    @Test
    public void eachLoadingStepShowsOneBallMore() {
        newBoard();
        board.setReferenceSize(128, 160);
        board.init();
        board.loadImage(1, "palla");
        board.cellWidth = 16;
        board.halfCellWidth = 8;
        // Paints each step into an image and counts the pixels of the tested colour along row
        // centerY, which crosses the middle of the balls: step + 1 balls of width 16.
        for (int step = 0; step < 4; step++) {
            midlet.loadingStep = step;
            Image shot = Image.createImage(board.width, board.height);
            board.paint(shot.getGraphics());
            int[] row = new int[board.width];
            shot.getRGB(row, 0, row.length, 0, board.centerY, row.length, 1);
            int lit = 0;
            for (int x = 0; x < row.length; x++) {
                lit += (row[x] & 0xFFFFFF) == 0xF0D000 ? 1 : 0;
            }
            assertEquals((step + 1) * board.cellWidth, lit);
        }
        // Set back to -1 so that paint draws no loading balls in later tests.
        midlet.loadingStep = -1;
    }

    @Test
    public void aScoreEntersTheTableAtItsRankAndSurvivesTheRecord() {
        for (int i = 0; i < midlet.scoreCount; i++) {
            // A descending table, from 900 down in steps of 100.
            midlet.scores[i] = 900 - 100 * i;
            midlet.scoreNames[i] = "NAME" + i + " ";
        }
        midlet.level = 2;
        // 750 goes in at rank 2 and pushes the rest down one, so the old 100 at index 8 moves to
        // 9; names come back padded with spaces to six characters.
        midlet.insertScore(2, "ZOE", 750);
        midlet.saveRecord();
        // resetScores and level 1 make the reload visible: the saved record must bring back level
        // 2 and the table.
        midlet.resetScores();
        midlet.level = 1;
        midlet.loadRecord();
        assertEquals(2, midlet.level);
        assertEquals("NAME1 ", midlet.scoreNames[1]);
        assertEquals("ZOE   ", midlet.scoreNames[2]);
        assertEquals(750, midlet.scores[2]);
        assertEquals("NAME2 ", midlet.scoreNames[3]);
        assertEquals(700, midlet.scores[3]);
        assertEquals(100, midlet.scores[9]);
    }
}
