/*
 * Runs a small mobile game shell on one thread: the constructor builds the canvas and starts a
 * thread, and that thread goes through a splash, a spinning language picker, loading of localized
 * menu texts and images, the main menu loop, a final save and exit. Each menu, score or text
 * screen is a blocking loop that polls the canvas keys, updates shared fields such as menuState,
 * selections, the two bobbing sprite positions or scrollY, then flushes and waits about 100 ms per
 * frame. The paint methods draw from those same fields. Text files are read into one shared byte
 * buffer, word-wrapped to the screen width and split into lines. Scores, names and the level are
 * stored as one fixed-size little-endian record, whose id loadRecord finds and saveRecord later
 * overwrites.
 */
package oceans4;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Acts as both the MIDlet and the Runnable for the game thread; its run method drives every screen
 * in turn, so each loop here blocks that thread until the user leaves it.
 */
public class Oceans4 extends MIDlet implements Runnable {
    /**
     * Suffixes of the localized resource files; languageIndex is 1-based, so entries are read as
     * languageCodes[languageIndex - 1].
     */
    String[] languageCodes;
    int languageIndex;
    /**
     * Load phase handed to the canvas: -1 while drawProgress shows its bar, 0 to 3 after each
     * resource group in playGame, 4 during the intro animation.
     */
    int loadingStep;
    int textBufferSize;

    /**
     * Shared buffer for every text file; loadTextFile refills it with newlines first, so readLines
     * stops at the end of the loaded text. It holds at most textBufferSize bytes of a file.
     */
    byte[] textBuffer;
    /**
     * Gradient end points as RGB: drawBackground starts near colorEnd on the top row and reaches
     * about colorStart on the bottom row.
     */
    int[] colorStart;
    int[] colorEnd;
    /**
     * Frame column for each of the two menu sprites, set by paintItem from the sprite's angle.
     */
    int[] directions;
    /**
     * Width of one frame per sprite: the shared fish strip is cut in quarters for sprite 0 and in
     * halves for sprite 1, see loadMenuImages.
     */
    int[] sizeX;
    int[] sizeY;
    /**
     * Horizontal positions of the two sprites; sprite 1 is placed 20 pixels behind sprite 0 and
     * both advance by velocity each frame.
     */
    int[] posX;
    int[] posY;
    int[] velocity;
    /**
     * Phase in degrees, 0 to 359, derived from each sprite's x; it indexes the canvas sine table
     * and decides whether the sprite is drawn behind or in front of the text.
     */
    int[] angles;
    /**
     * Vertical drift used on the score screen; grows by waveStep per frame and wraps to 0 once
     * past the screen height.
     */
    int waveOffset;
    int waveStep;
    /**
     * Index of the active menu into itemCounts, selections, itemY and itemIds; the run loops set
     * it to 0, 1, 3, 4 or 5 and paintMenu draws the matching rows.
     */
    int menuState;
    int menuCount;
    /**
     * Rows per menu; each value must match the length of the same row of itemIds.
     */
    int[] itemCounts;
    /**
     * Highlighted row per menu. The confirm menu (4) starts on row 2 and the message menu (5) on
     * row 1, their first rows that are not blank.
     */
    int[] selections;
    /**
     * Top y of each row per menu, filled by layoutMenus once the font and screen height are known.
     */
    int[][] itemY;
    /**
     * Index into screen.texts for each row; -1 marks a blank row that is not drawn.
     */
    int[][] itemIds;
    /**
     * Upper bound for level, which the level menu keeps in 1..maxLevel and which is saved with the
     * scores.
     */
    int maxLevel;
    int level;
    int lineCount;
    int[] lineY;
    /**
     * Three rows of the name entry screen, rebuilt on each paintNameEntry call and placed at
     * lineY.
     */
    String[] nameEntryLines;
    /**
     * Counters moving in opposite directions by creditSpeed on each paintNameEntry call and
     * wrapping at the screen height.
     */
    int scrollX1;
    int scrollX2;
    int creditSpeed;
    int scoreCount;
    int nameLength;
    /**
     * Compared with nameLength by enterName to decide whether a key is passed on.
     */
    int inputLength;
    /**
     * Ten best entries by slot; names are kept padded with spaces to nameLength characters.
     */
    String[] scoreNames;
    int[] scores;
    String[] textLines;
    /**
     * Loop flag for showText; paintText also clears it once the last line has scrolled off.
     */
    boolean scrolling;
    /**
     * Scroll speed in pixels per frame: baseScroll when no key is held, from -maxScroll to
     * maxScroll while up or down is held; negative values move the text down.
     */
    int baseScroll;
    int maxScroll;
    int scrollSpeed;
    /**
     * First line index showText draws; the text starts with this line at the bottom of the screen.
     */
    int helpScroll;
    int starCount;
    int selectedItem;
    /**
     * True while playGame runs; meanwhile the level menu ignores left and right and greys the
     * level stars.
     */
    boolean busy;
    /**
     * Degrees the language wheel turns per frame before any direction key; turnStep then becomes
     * twice this value, forward or backward.
     */
    int angleStep;
    int turnStep;
    String recordStoreName;
    /**
     * Fixed size of the single saved record; the data takes 10 * (6 + 4) + 4 = 104 bytes with the
     * default sizes and the rest stays zero.
     */
    int recordSize;
    /**
     * Read cursor shared by readInt and readString; loadRecord resets it before parsing.
     */
    int readPos;
    GameCanvas screen;
    boolean started;
    Display display;
    Thread thread;
    /**
     * Id of the score record, found by loadRecord or returned by addRecord in saveRecord.
     */
    int recordId;
    /**
     * Per-language help line where showText starts when opened from the game.
     */
    int[] helpStartLines;
    int scrollY;
    /**
     * Lines are drawn while their y is at least this value, one font height above the top edge.
     */
    int scrollLimit;

    /**
     * Sets every default, builds the canvas and starts the game thread here, independent of
     * startApp.
     */
    public Oceans4() {
        started = false;
        thread = null;
        languageCodes = new String[] {"E", "I", "F", "D", "S"};
        languageIndex = 0;
        loadingStep = -1;
        textBufferSize = 6000;
        textBuffer = new byte[textBufferSize];
        colorStart = new int[] {246, 135, 237}; //campi 246 135 237
        colorEnd = new int[] {13, 40, 185}; //13 40 185
        sizeX = new int[2];
        sizeY = new int[2];
        posX = new int[2];
        posY = new int[2];
        velocity = new int[] {4, 4};
        directions = new int[] {0, 0};
        angles = new int[2];
        waveOffset = 0;
        waveStep = 3;
        menuState = 0;
        menuCount = 6;
        itemCounts = new int[] {6, 2, 5, 4, 4, 3};
        selections = new int[] {0, 0, 0, 0, 2, 1};
        itemY = new int[menuCount][];
        itemIds = new int[][] {
                {2, 3, 4, 5, 6, 7},
                {9, 7},
                {10, 11, 12, 13, 7},
                {14, 3, 5, 15},
                {-1, 16, 17, 18},
                {-1, 25, -1}
        };
        maxLevel = 4;
        level = 1;
        lineCount = 3;
        nameEntryLines = new String[lineCount];
        lineY = new int[lineCount];
        scrollX1 = -1000;
        scrollX2 = 1000;
        creditSpeed = 2;
        scoreCount = 10;
        nameLength = 6;
        inputLength = 0;
        scoreNames = new String[scoreCount];
        scores = new int[scoreCount];
        textLines = null;
        scrolling = false;
        baseScroll = 2;
        maxScroll = 5;
        scrollSpeed = baseScroll;
        helpScroll = 0;
        starCount = 0;
        selectedItem = 1;
        busy = false;
        angleStep = 2;
        turnStep = angleStep;
        recordStoreName = "summer";
        recordSize = 2048;
        readPos = 0;
        helpStartLines = new int[] {0, 0, 0, 0, 0};
        screen = new GameCanvas(this);
        display = Display.getDisplay(this);
        thread = new Thread(this);
        // From here runIntro runs on the new thread.
        thread.start();
    }

    /**
     * Measures the bytes from lineStart up to, not including, currentPos in the canvas font and
     * reports whether they exceed the screen width less a 10 pixel margin; with noWrap set it
     * always returns false, so menu texts are never split. Example: on a 128 pixel wide screen the
     * limit is 118 pixels.
     */
    final boolean lineTooWide(int lineStart, int currentPos, boolean noWrap) {
        if (noWrap == true) {
            return false;
        }

        String line = new String(textBuffer, lineStart, currentPos - lineStart);
        return screen.font.stringWidth(line) > (screen.width - 10);
    }

    /**
     * Drops the menu images in slots 0 to 6 before the game loads its own, then asks the VM to
     * collect them.
     */
    final void clearImages() {
        screen.images[0] = null;
        screen.images[1] = null;
        screen.images[2] = null;
        screen.images[3] = null;
        screen.images[4] = null;
        screen.images[5] = null;
        screen.images[6] = null;
        System.gc();
    }

    /**
     * Loads credits (textKind 0) or help (1) for the chosen language, then scrolls it upward until
     * fire or 5 is pressed or paintText finds the last line gone; holding up slows and then
     * reverses the scroll, holding down speeds it up. The line array is dropped when the loop
     * ends.
     */
    final void showText(int textKind, boolean fromGame) {
        drawProgress(30);

        int countRighe = 0;
        int infoIndex = 0;
        helpScroll = 0;

        if (textKind == 0) { //0 - credits
            //carica credits in base alla lingua
            countRighe = loadTextFile(
                    "/credits_" + languageCodes[languageIndex - 1] + ".txt", -1, -1, false);
            drawProgress(60);
            textLines = readLines(countRighe);
            infoIndex = 5;
            textLines[infoIndex] += getAppProperty("MIDlet-Version");
        } else if (textKind == 1) { //1 - help
            //carica help in base alla lingua
            countRighe = loadTextFile(
                    "/help_" + languageCodes[languageIndex - 1] + ".txt", -1, -1, false);
            drawProgress(60);
            textLines = readLines(countRighe);

            if (fromGame == true) {
                // Opened from the game, the help can start at a later line for this language.
                helpScroll = helpStartLines[languageIndex - 1];
            }
        }

        drawProgress(100);
        // Puts line helpScroll at the bottom edge; lines are 20 pixels apart. Example: height 160
        // and helpScroll 0 give 159.
        scrollY = screen.height - 1 - helpScroll * 20;
        scrollLimit = -screen.font.getHeight();
        drawBackground();
        scrolling = true;
        boolean moveDown = false;
        boolean fastScroll = false;

        while (scrolling == true) {
            screen.update();
            Thread.yield();

            // The text moves before input is read, so a speed change takes effect on the next
            // frame.
            scrollY -= scrollSpeed;

            if (screen.isKeyPressed(Canvas.KEY_NUM5) || screen.actions[Canvas.FIRE]
                    || screen.isKeyPressed(screen.fireKey)) {
                scrolling = false;
                screen.clearKeys();
            } else if (screen.actions[Canvas.UP] || screen.isKeyPressed(Canvas.KEY_NUM2)) {
                // Held up: speed falls by one per frame down to -maxScroll, so the text slows,
                // stops and then runs backward.
                moveDown = true;
            } else if (screen.actions[Canvas.DOWN] || screen.isKeyPressed(Canvas.KEY_NUM8)) {
                fastScroll = true;
            } else {
                // No key held: the flags clear and the speed returns to baseScroll at once.
                screen.clearKeys();
                moveDown = false;
                fastScroll = false;
                scrollSpeed = baseScroll;
            }

            // fastScroll wins when both flags are set. Example: holding down from speed 2 gives 3,
            // 4, 5 and then stays at 5.
            if (fastScroll == true) {
                if (scrollSpeed < maxScroll) {
                    scrollSpeed++;
                }
            } else if (moveDown == true) {
                if (scrollSpeed > -maxScroll) {
                    scrollSpeed--;
                }
            }

            screen.flush();
            screen.waitFrame(100);
        }

        textLines = null;
        System.gc();
    }

    /**
     * Draws the visible lines centred (anchor 17 is top and horizontal centre) inside a clip that
     * spares the footer row, then two arrows that move away from their rest positions by how far
     * the speed differs from baseScroll, and finally the footer text.
     */
    final void paintText(Graphics g) {
        g.setColor(0xFFFFFF);
        g.setClip(0, 0, screen.width, screen.height - screen.font.getHeight() - 2);

        for (int n = helpScroll; n < textLines.length; n++) {
            int y = scrollY + n * 20;

            // Only lines between one font height above the top and the bottom edge are drawn.
            if (y >= scrollLimit && y < screen.height) {
                g.drawString(textLines[n], screen.centerX, y, 17);
            }

            //the text ends once the last line has scrolled past the top
            if (n == textLines.length - 1 && y < scrollLimit) {
                scrolling = false;
            }
        }

        g.setClip(0, 0, screen.width, screen.height);
        // up is zero or negative and down zero or positive; at speed 5 with base 2, down is 3 and
        // the lower arrow sits 3 pixels lower.
        int up = Math.min(scrollSpeed - baseScroll, 0);
        int down = Math.max(scrollSpeed - baseScroll, 0);
        screen.drawImage(g, 4, screen.width - 1, screen.centerY - 2 + up, 40);
        screen.drawImage(g, 6, screen.width - 1, screen.centerY + 2 + down, 24);
        screen.drawOutlinedText(g, screen.texts[22], 1, screen.height - screen.font.getHeight(),
                Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0xCEEFFF);
    }

    /**
     * Two-choice menu on rows 2 and 3 of menu 4, starting on row 2; up and down move between them
     * without wrapping. Returns true only when fire is pressed on row 3.
     */
    final boolean runConfirmMenu() {
        selections[4] = 2;
        menuState = 4;
        boolean quit = false;
        boolean done = false;
        screen.clear();
        drawBackground();
        screen.flush();
        // Both sprites restart at the left edge of the selected row.
        layoutItem(selections[4], 0);
        layoutItem(selections[4], 1);

        while (done == false) {
            Thread.yield();
            screen.update();
            animateItem(4, selections[4]);
            screen.flush();
            screen.waitFrame(100);

            if (screen.actions[Canvas.FIRE] || screen.isKeyPressed(screen.fireKey)) {
                screen.clearKeys();

                if (selections[4] == 3) {
                    quit = true;
                }

                done = true;
            } else if (screen.actions[Canvas.DOWN] || screen.isKeyPressed(Canvas.KEY_NUM8)) {
                screen.actions[Canvas.DOWN] = false;
                screen.releaseKey(Canvas.KEY_NUM8);
                if (selections[4] == 2) {
                    selections[4] = 3;
                }
                layoutItem(selections[4], 0);
                layoutItem(selections[4], 1);
            } else if (screen.actions[Canvas.UP] || screen.isKeyPressed(Canvas.KEY_NUM2)) {
                screen.actions[Canvas.UP] = false;
                screen.releaseKey(Canvas.KEY_NUM2);
                if (selections[4] == 3) {
                    selections[4] = 2;
                }
                layoutItem(selections[4], 0);
                layoutItem(selections[4], 1);
            }
        }

        return quit;
    }

    /**
     * Shows menu 5 with its sprites swimming over row 1 and waits only for fire.
     */
    final void showMessageScreen() {
        menuState = 5;
        boolean done = false;
        screen.reset();
        screen.clear();
        drawBackground();
        screen.flush();
        layoutItem(selections[5], 0);
        layoutItem(selections[5], 1);

        while (done == false) {
            Thread.yield();
            screen.update();
            animateItem(5, selections[5]);

            if (screen.actions[Canvas.FIRE] || screen.isKeyPressed(screen.fireKey)) {
                screen.clearKeys();
                done = true;
            }

            screen.flush();
            screen.waitFrame(100);
        }
    }

    /**
     * Menu 1 has two rows: on row 0 left and right change level within 1..maxLevel and refresh the
     * preview unless busy is set; fire closes the menu only on row 1. Up and down wrap through the
     * rows.
     */
    final void runLevelMenu() {
        selections[1] = 0;
        menuState = 1;
        boolean done = false;
        screen.clear();
        drawBackground();
        screen.flush();
        layoutItem(selections[1], 0);
        layoutItem(selections[1], 1);

        while (done == false) {
            Thread.yield();
            screen.update();
            animateItem(1, selections[1]);
            screen.flush();
            screen.waitFrame(100);

            if (screen.actions[Canvas.FIRE] || screen.isKeyPressed(screen.fireKey)) {
                screen.clearKeys();

                if (selections[1] == 1) {
                    done = true;
                }
            } else if (screen.actions[Canvas.DOWN] || screen.isKeyPressed(Canvas.KEY_NUM8)) {
                screen.actions[Canvas.DOWN] = false;
                screen.releaseKey(Canvas.KEY_NUM8);
                // Wraps: with two rows, 1 + 1 gives 0.
                selections[1] = (selections[1] + 1) % itemCounts[1];
                layoutItem(selections[1], 0);
                layoutItem(selections[1], 1);
            } else if (screen.actions[Canvas.UP] || screen.isKeyPressed(Canvas.KEY_NUM2)) {
                screen.actions[Canvas.UP] = false;
                screen.releaseKey(Canvas.KEY_NUM2);
                // Adding itemCounts keeps the value non-negative before the modulo: 0 - 1 + 2
                // gives 1.
                selections[1] = (selections[1] - 1 + itemCounts[1]) % itemCounts[1];
                layoutItem(selections[1], 0);
                layoutItem(selections[1], 1);
            } else if (screen.actions[Canvas.LEFT] || screen.isKeyPressed(Canvas.KEY_NUM4)) {
                screen.actions[Canvas.LEFT] = false;
                screen.releaseKey(Canvas.KEY_NUM4);
                if (selections[1] == 0 && busy == false) {
                    if (level > 1) {
                        level--;
                    }
                    screen.updatePreview();
                }
            } else if (screen.actions[Canvas.RIGHT] || screen.isKeyPressed(Canvas.KEY_NUM6)) {
                screen.actions[Canvas.RIGHT] = false;
                screen.releaseKey(Canvas.KEY_NUM6);
                if (selections[1] == 0 && busy == false) {
                    if (level < maxLevel) {
                        level++;
                    }
                    screen.updatePreview();
                }
            }
        }
    }

    /**
     * Empty table: every name is nameLength spaces and every score 0.
     */
    final void resetScores() {
        for (int i = 0; i < scoreCount; i++) {
            scoreNames[i] = "";

            for (int j = 0; j < nameLength; j++) {
                scoreNames[i] += " ";
            }

            scores[i] = 0;
        }
    }

    /**
     * Reads the saved record if the store holds any, otherwise starts an empty table; loading also
     * sets level and recordId.
     */
    final void loadScores() {
        if (hasSave() == false) {
            resetScores();
        } else {
            loadRecord();
        }
    }

    /**
     * Serialises ten names of nameLength bytes, each followed by a 4-byte little-endian score,
     * then the level, into a recordSize buffer. The store is created if needed; with no record one
     * is added and its id kept, otherwise the record at recordId is overwritten. Every exception
     * is caught and ignored, so a failed save leaves no trace.
     */
    final void saveRecord() {
        RecordStore rms = null;
        byte[] buffer = new byte[recordSize];

        try {
            rms = RecordStore.openRecordStore(recordStoreName, true);
        } catch (Exception e) {
        }

        int offset = 0;

        for (int i = 0; i < scoreCount; i++) {
            offset = writeString(scoreNames[i], buffer, offset);
            offset = writeInt(scores[i], buffer, offset);
        }

        // With the default sizes the level follows the last score at offset 100.
        writeInt(level, buffer, offset);

        try {
            if (rms.getNumRecords() == 0) {
                // addRecord already writes the buffer; the setRecord below writes it again.
                recordId = rms.addRecord(buffer, 0, recordSize);
            }

            rms.setRecord(recordId, buffer, 0, recordSize);
        } catch (Exception e) {
        }

        try {
            rms.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Reads a resource into textBuffer byte by byte, counting one line per newline and one per
     * soft break it inserts when the current line gets wider than the screen. With inizioByte and
     * fineByte not -1 it reads only that span; -1 for both reads the whole file. Returns the line
     * count that readLines needs; only IOException is caught.
     */
    final int loadTextFile(String nomeFile, long inizioByte, long fineByte,
            boolean noWrap) {
        int i;

        // Pre-filling with newlines makes any unread tail read as line ends.
        for (i = 0; i < textBufferSize; i++) {
            textBuffer[i] = '\n';
        }

        // A span larger than the buffer is refused with zero lines.
        if ((fineByte - inizioByte) > textBufferSize) {
            return 0; //errore
        }

        byte ch = 0;
        int linesLoaded = 0;
        InputStream is = this.getClass().getResourceAsStream(nomeFile);
        int lineStart = 0;
        int bufferPos = 0;
        boolean eof = false;

        try {
            if (inizioByte != -1) {
                is.skip(inizioByte);
            }

            // read() is narrowed to a byte, so end of stream shows as -1.
            ch = (byte) is.read();

            if (ch == -1) {
                eof = true;
            }

            if (inizioByte != -1 && fineByte != -1) {
                // An empty span ends the read before anything is stored.
                eof |= 0 >= (fineByte - inizioByte);
            }

            while (!eof) {
                textBuffer[bufferPos++] = ch;

                if (ch == '\n') {
                    lineStart = bufferPos;
                    linesLoaded++;
                } else if (lineTooWide(lineStart, bufferPos - 1, noWrap)) {
                    // Walks back from the current byte to the nearest space after lineStart.
                    // Example: when the quick brown passes the limit, the space before brown
                    // becomes a carriage return and brown begins the next line.
                    i = bufferPos;

                    while (textBuffer[i - 1] != ' ' && (i - 1) > lineStart) {
                        i--;
                    }

                    // With no space in the line it stays unbroken and the check repeats on each
                    // later byte until a space or newline appears.
                    if (textBuffer[i - 1] == ' ') {
                        lineStart = i;
                        textBuffer[i - 1] = '\r';
                        linesLoaded++;
                    }
                }

                ch = (byte) is.read();

                if (ch == -1) {
                    eof = true;
                }

                if (inizioByte != -1 && fineByte != -1) {
                    eof |= bufferPos >= (fineByte - inizioByte);
                }
            }

            is.close();
        } catch (IOException ioe) {
        }

        return linesLoaded;
    }

    /**
     * Opens the store without creating it; a missing store and an empty one both give false. The
     * store is closed only when records were found.
     */
    final boolean hasSave() {
        RecordStore rms = null;
        int numRecord = 0;

        try {
            rms = RecordStore.openRecordStore(recordStoreName, false);
            numRecord = rms.getNumRecords();
        } catch (Exception e) {
        }

        if (numRecord > 0) {
            try {
                rms.closeRecordStore();
            } catch (Exception e) {
            }
        }

        return numRecord > 0;
    }

    /**
     * Loads the four resource groups, updating the loading step after each, plays the intro
     * animation, then runs the game on the canvas with busy set. The preview is placed after group
     * 0 because its y uses the preview image height and halfCellWidth that group sets.
     */
    final void playGame() {
        loadResources(0);
        beginTransition(0);
        loadResources(1);
        beginTransition(1);
        loadResources(2);
        beginTransition(2);
        loadResources(3);
        beginTransition(3);
        runIntroAnimation();
        busy = true;
        screen.stage = 0;
        screen.placePreview(0, (screen.fieldHeight - screen.imageHeight(41)) + (screen.halfCellWidth));
        screen.state = screen.statePlaying;
        screen.setPlaying(true);
        screen.runGame();
        screen.setPlaying(false);
        screen.finishGame();
        busy = false;
    }

    /**
     * Whole life of the app on the game thread: size setup, splash, language wheel, localized menu
     * texts with wrapping off so each file line is one text entry, common and menu images behind a
     * progress bar, then the main menu. When the menu returns the scores are saved and the MIDlet
     * ends.
     */
    final void runIntro() {
        screen.setReferenceSize(128, 160);
        screen.fieldHeight = screen.height - 20;
        screen.init();
        screen.reset();
        showSplash();
        // spinWheel returns 1 to 5, matching the 1-based use of languageCodes.
        languageIndex = spinWheel();
        screen.texts = readLines(loadTextFile("/menuTexts_" + languageCodes[languageIndex - 1]
                + ".txt", -1, -1, true));
        screen.state = screen.stateLoading;
        drawProgress(30);
        screen.loadCommonImages();
        drawProgress(60);
        loadMenuImages();
        drawProgress(100);
        runMainMenu();
        saveRecord();
        destroyApp(false);
    }

    /**
     * Spins five icons 72 degrees apart around the screen centre until fire is pressed and returns
     * the chosen language as 1..5. Left or up turns the wheel backward, right or down forward,
     * each at twice angleStep degrees per frame.
     */
    final int spinWheel() {
        int currentIndex = 0;
        int chosen = 0;
        boolean done = false;
        int[] textPosX = new int[5];
        int[] textPosY = new int[5];
        int i = 0;
        int angle = 0;
        screen.clearKeys();
        screen.loadImage(19, "freccia");

        while (done == false) {
            screen.update();

            if (screen.actions[Canvas.LEFT] || screen.actions[Canvas.UP]) {
                screen.actions[Canvas.LEFT] = false;
                screen.actions[Canvas.UP] = false;
                // 356 modulo 360 acts as -4, turning the wheel backward while angle stays in
                // 0..359.
                turnStep = 360 - 2 * angleStep;
            } else if (screen.actions[Canvas.RIGHT] || screen.actions[Canvas.DOWN]) {
                screen.actions[Canvas.RIGHT] = false;
                screen.actions[Canvas.DOWN] = false;
                turnStep = 2 * angleStep;
            } else if (screen.actions[Canvas.FIRE] || screen.isKeyPressed(screen.fireKey)) {
                screen.fullRepaint = true;
                screen.actions[Canvas.FIRE] = false;
                screen.releaseKey(screen.fireKey);
                // The 72 degree sector of angle picks the language. Example: angle 100 gives 100 /
                // 72 = 1 and (7 - 2) % 5 = 0, which becomes 5; angle 30 gives (7 - 1) % 5 = 1.
                chosen = (7 - ((angle / 72) + 1)) % 5;

                if (chosen == 0) {
                    chosen = 5;
                }

                done = true;
            }

            if (done == false) {
                angle = (angle + turnStep) % 360;
            } else {
                // On selection the wheel snaps to 12 degrees into its sector for the last frame.
                angle = ((angle / 72) * 72) + 12;
            }

            screen.clear();

            for (i = 0; i < 5; i++) {
                currentIndex = ((angle + i * 72) % 360);
                // Sine and cosine table values are divided by 4 for the radius; x is shifted left
                // by 10 pixels.
                textPosX[i] = (screen.centerX - 4 * 5 / 2) + (screen.sine[currentIndex] >> 2);
                textPosY[i] = (screen.centerY - 5) + (screen.cosine[currentIndex] >> 2);
                screen.drawIcon(i + 1, textPosX[i], textPosY[i], 1);
            }

            screen.drawImage(screen.bufferGraphics, 19, screen.centerX, screen.height - 2, 33);
            screen.drawOutlinedText(screen.bufferGraphics, "ok", 1, screen.height - screen.font.getHeight() - 1,
                    Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0xCEEFFF);
            screen.flush();
            screen.waitFrame(100);
        }

        // The final frame stays on screen for two seconds before the arrow image is freed.
        screen.pauseFor(2000);
        screen.images[19] = null;
        System.gc();
        return chosen;
    }

    /**
     * Shows the image in slot 2, then the one in slot 0, centred (anchor 3) for two seconds each,
     * then frees both.
     */
    final void showSplash() {
        screen.loadImage(0, "splash");
        screen.loadImage(2, "micrologo");
        screen.clear();
        screen.fullRepaint = true;
        screen.drawImage(screen.bufferGraphics, 2, screen.centerX, screen.centerY, 3);
        screen.flush();
        screen.pauseFor(2000);

        screen.clear();
        screen.drawImage(screen.bufferGraphics, 0, screen.centerX, screen.centerY, 3);
        screen.flush();
        screen.pauseFor(2000);

        screen.images[0] = null;
        screen.images[2] = null;
        System.gc();
    }

    /**
     * Six-row main menu with wrapping: row 0 starts the game, 1 the level menu, 2 the score table,
     * 3 the help, 4 the credits and 5 the quit confirmation. Each action runs its own blocking
     * loop and the menu redraws its background afterwards. Scores load first so the level menu and
     * score table see saved values.
     */
    final void runMainMenu() {
        loadScores();
        selections[0] = 0;
        layoutMenus();
        screen.state = screen.stateMenu;
        boolean done = false;
        screen.reset();
        screen.clear();
        drawBackground();
        screen.flush();
        layoutItem(selections[0], 0);
        layoutItem(selections[0], 1);

        while (!done) {
            Thread.yield();
            screen.update();
            animateItem(0, selections[0]);
            screen.flush();
            screen.waitFrame(100);

            if (screen.actions[Canvas.FIRE] || screen.isKeyPressed(screen.fireKey)) {
                screen.clearKeys();

                if (selections[0] == 0) {
                    screen.state = screen.stateLoading;
                    // Shows the loading screen, then frees the menu images before the game loads
                    // its own.
                    beginTransition(-1);
                    clearImages();
                    playGame();
                    menuState = 0;
                    // Game images replaced the menu images, so those are loaded again.
                    loadMenuImages();
                    screen.state = screen.stateMenu;
                    drawBackground();
                    screen.flush();
                } else if (selections[0] == 1) {
                    runLevelMenu();
                    menuState = 0;
                    drawBackground();
                    screen.flush();
                } else if (selections[0] == 2) {
                    screen.state = screen.stateScores;
                    showScores();
                    screen.state = screen.stateMenu;
                    menuState = 0;
                    drawBackground();
                    screen.flush();
                } else if (selections[0] == 3) {
                    screen.state = screen.stateText;
                    showText(1, false);
                    screen.state = screen.stateMenu;
                    menuState = 0;
                    drawBackground();
                    screen.flush();
                } else if (selections[0] == 4) {
                    screen.state = screen.stateText;
                    showText(0, false);
                    screen.state = screen.stateMenu;
                    menuState = 0;
                    drawBackground();
                    screen.flush();
                } else if (selections[0] == 5) {
                    // The loop ends only when the confirm menu returns true.
                    done = runConfirmMenu();
                    menuState = 0;

                    if (done == false) {
                        drawBackground();
                        screen.flush();
                    }
                }
            } else if (screen.actions[Canvas.DOWN] || screen.isKeyPressed(Canvas.KEY_NUM8)) {
                screen.actions[Canvas.DOWN] = false;
                screen.releaseKey(Canvas.KEY_NUM8);
                selections[0] = (selections[0] + 1) % itemCounts[0];
                layoutItem(selections[0], 0);
                layoutItem(selections[0], 1);
            } else if (screen.actions[Canvas.UP] || screen.isKeyPressed(Canvas.KEY_NUM2)) {
                screen.actions[Canvas.UP] = false;
                screen.releaseKey(Canvas.KEY_NUM2);
                selections[0] = (selections[0] - 1 + itemCounts[0]) % itemCounts[0];
                layoutItem(selections[0], 0);
                layoutItem(selections[0], 1);
            }
        }
    }

    /**
     * Shows the table while the two sprites drift right and down the screen, placed first at the
     * left edge by layoutItem(-1, ...). Only the fireKey code ends it, not the FIRE game action.
     */
    final void showScores() {
        drawBackground();
        layoutItem(-1, 0);
        layoutItem(-1, 1);
        waveOffset = 0;
        boolean quit = false;

        while (!quit) {
            Thread.yield();
            screen.update();

            if (screen.isKeyPressed(screen.fireKey)) {
                screen.releaseKey(screen.fireKey);
                quit = true;
            }

            updateWave();
            screen.flush();
            screen.waitFrame(100);
        }
    }

    /**
     * Row height splits the area below a 20 pixel header into scoreCount rows less 2 pixels.
     * Example: height 160 gives 140 / 10 - 2 = 12. The rank ends at x 10, the name starts at x 20
     * and the points end 10 pixels from the right.
     */
    final void paintScores(Graphics g) {
        screen.drawOutlinedText(g, screen.texts[23], screen.centerX, 2, 17, 0xFFFFFF, 0xCEEFFF);
        int rowHeight = (screen.height - 20) / scoreCount - 2;
        g.setColor(0xFFFFFF);

        for (int i = 0; i < scoreCount; i++) {
            String rank = Integer.toString(i + 1);
            g.drawString(rank, 10 - screen.font.stringWidth(rank), 20 + i * rowHeight,
                    Graphics.TOP | Graphics.LEFT);
            g.drawString(scoreNames[i], 20, 20 + i * rowHeight, Graphics.TOP | Graphics.LEFT);
            String points = Integer.toString(scores[i]);
            g.drawString(points, screen.width - 10 - screen.font.stringWidth(points), 20 + i * rowHeight,
                    Graphics.TOP | Graphics.LEFT);
        }

        screen.drawOutlinedText(g, screen.texts[22], 1, screen.height - screen.font.getHeight(),
                Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0xCEEFFF);
    }

    /**
     * Puts four x values in sprite 0's lows one cell width apart, from two cells left of centre to
     * one cell right, with y half a cell above centre in highs, then plays introFrameCount frames
     * with per-frame delays, forcing a full repaint each frame, and finally resets introFrame to
     * -1 and introMode to 0.
     */
    final void runIntroAnimation() {
        //animazione intro
        screen.reset();
        loadingStep = 4;
        screen.sprites[0] = new IntQuad();
        screen.sprites[0].lows[3] = screen.centerX + screen.cellWidth;
        screen.sprites[0].lows[2] = screen.centerX;
        screen.sprites[0].lows[1] = screen.centerX - screen.cellWidth;
        screen.sprites[0].lows[0] = screen.centerX - 2 * screen.cellWidth;

        for (int i = 0; i < 4; i++) {
            screen.sprites[0].highs[i] = screen.centerY - screen.halfCellWidth;
            screen.sprites[0].values[i] = 2;
        }

        screen.introMode = 1;
        screen.introFrame = 0;

        while (screen.introFrame < screen.introFrameCount) {
            screen.fullRepaint = true;
            screen.flush();
            screen.waitFrame(screen.introFrameDelays[screen.introFrame]);
            screen.introFrame++;
        }

        screen.introFrame = -1;
        screen.introMode = 0;
    }

    /**
     * Fills the back buffer with a vertical gradient row by row using fixed-point steps scaled by
     * 512, clamps each channel to 0..255, marks the background ready and draws the decorations
     * with the menu palette, restoring the previous palette after.
     */
    final void drawBackground() {
        screen.bufferGraphics.setColor(0x0000FF);
        screen.bufferGraphics.setClip(0, 0, screen.width, screen.height);
        int[] colorStep = new int[3];

        for (int i = 0; i < 3; i++) {
            // Example: height 160 gives a red step of (246 - 13) * 512 / 160 = 745; on the bottom
            // row 745 * 160 >> 9 = 232, so red is 245, and on the top row 745 >> 9 = 1 gives 14.
            colorStep[i] = (colorStart[i] - colorEnd[i]) * 512 / screen.height;
        }

        for (int i = 0; i < screen.height; i++) {
            //calcola i valori del colore in base allo step
            int newRed = colorEnd[0] + (colorStep[0] * (i + 1) >> 9); //divide 512
            int newGreen = colorEnd[1] + (colorStep[1] * (i + 1) >> 9); //divide 512
            int newBlue = colorEnd[2] + (colorStep[2] * (i + 1) >> 9); //divide 512
            int red = Math.min(255, Math.max(0, newRed));
            int green = Math.min(255, Math.max(0, newGreen));
            int blue = Math.min(255, Math.max(0, newBlue));

            screen.bufferGraphics.setColor(red, green, blue);
            screen.bufferGraphics.drawLine(0, i, screen.width, i); //horizontal lines
        }

        screen.backgroundReady = true;
        int savedPalette = screen.palette;
        screen.palette = screen.menuPalette;
        screen.drawDecorations();
        screen.palette = savedPalette;
    }

    /**
     * Draws the active menu: one cell of image 5 for the confirm menu, then the sprites in the
     * back half of their swing, the row texts, the remaining sprites, extras for menus 1 and 2,
     * and a footer.
     */
    final void paintMenu(Graphics g) {
        if (menuState == 4) {
            // Image 5 is cut into cells 2 * half wide; drawing it frame * half to the left of the
            // clip shows cell 1 when frame is 3 and cell 2 when it is 5, counting from 0.
            int half = screen.imageWidth(5) / 10;
            int frame = 3;

            if (selections[4] == 3) {
                frame = 5;
            }

            int top = 2 + screen.imageOffset(1);
            g.setClip(screen.centerX - half, top, 2 * half, 2 * half);
            screen.drawImage(g, 5, screen.centerX - frame * half, top, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, screen.width, screen.height);
        }

        //items in the back half of their swing are drawn behind the text
        for (int i = 0; i < 2; i++) {
            if (angles[i] >= 0 && angles[i] < 180) {
                paintItem(g, selections[menuState], i);
            }
        }

        for (int i = 0; i < itemCounts[menuState]; i++) {
            if (itemIds[menuState][i] > -1) {
                int anchor = 17;
                int x = screen.centerX;

                // Row 3 of menu 2 is drawn left-aligned at x 3 (anchor 20) with starCount stars
                // after its text.
                if (menuState == 2 && i == 3) {
                    x = 3;
                    anchor = 20;
                }

                screen.drawOutlinedText(g, screen.texts[itemIds[menuState][i]], x, itemY[menuState][i], anchor,
                        0xFFFFFF, 0xCEEFFF);

                if (menuState == 2 && i == 3) {
                    int textWidth = screen.font.stringWidth(screen.texts[itemIds[menuState][i]]);

                    for (int j = 1; j <= starCount; j++) {
                        screen.drawImage(g, 2, textWidth + 10 + (j - 1) * (screen.imageWidth(2) + 2),
                                itemY[menuState][i], Graphics.TOP | Graphics.LEFT);

                        if (selectedItem == 0) {
                            screen.drawImage(g, 3, textWidth + 10 + (j - 1) * (screen.imageWidth(2) + 2),
                                    itemY[menuState][i], Graphics.TOP | Graphics.LEFT);
                        }
                    }
                } else if (menuState == 1 && i == 0) {
                    // The first star lands at centerX - 2 * (star width + 2), so a full row of
                    // four stars sits about centred below the text; image 3 is drawn over each
                    // while busy.
                    int left = screen.centerX - 2 * (screen.imageWidth(2) + 2) - 10;

                    for (int j = 1; j <= level; j++) {
                        screen.drawImage(g, 2, left + 10 + (j - 1) * (screen.imageWidth(2) + 2),
                                itemY[menuState][i] + screen.font.getHeight() + 5, Graphics.TOP | Graphics.LEFT);

                        if (busy) {
                            screen.drawImage(g, 3, left + 10 + (j - 1) * (screen.imageWidth(2) + 2),
                                    itemY[menuState][i] + screen.font.getHeight() + 5, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
        }

        for (int i = 0; i < 2; i++) {
            if (angles[i] >= 180 && angles[i] < 360) {
                paintItem(g, selections[menuState], i);
            }
        }

        // Marker image 4 sits 10 pixels right of the centred text of selectedItem.
        if (menuState == 2) {
            int half = screen.font.stringWidth(screen.texts[itemIds[menuState][selectedItem]]) >> 1;
            screen.drawImage(g, 4, screen.centerX + half + 10, itemY[menuState][selectedItem] - 3,
                    Graphics.TOP | Graphics.LEFT);
        }

        if (menuState == 5) {
            screen.drawOutlinedText(g, screen.texts[22], 1, screen.height - screen.font.getHeight(),
                    Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0xCEEFFF);
            return;
        }

        screen.drawOutlinedText(g, screen.texts[53], 1, screen.height - screen.font.getHeight(),
                Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0xCEEFFF);
    }

    /**
     * Advances the two wrap counters, builds the three rows from the score and the name typed so
     * far, centres each, adds an underscore cursor while the name is shorter than nameLength, and
     * draws two footers, one at the left and one at the right (anchor 24 is top right).
     */
    final void paintNameEntry(Graphics g) {
        // scrollX1 runs upward and restarts at the screen height once below minus the height of
        // image 4; scrollX2 runs the other way.
        if (scrollX1 < -screen.imageHeight(4)) {
            scrollX1 = screen.height;
        }

        if (scrollX2 > screen.height) {
            scrollX2 = -screen.imageHeight(6);
        }

        scrollX1 -= creditSpeed;
        scrollX2 += creditSpeed;
        nameEntryLines[0] = screen.texts[19] + " " + screen.score + "!";
        nameEntryLines[1] = screen.texts[20];
        nameEntryLines[2] = screen.playerName;
        g.setColor(0xFFFFFF);

        for (int i = 0; i < lineCount; i++) {
            int x = screen.centerX - screen.font.stringWidth(nameEntryLines[i]) / 2;
            g.drawString(nameEntryLines[i], x, lineY[i], Graphics.TOP | Graphics.LEFT);
            int cursorX = x + screen.font.stringWidth(nameEntryLines[i]);

            //cursor after the name while there is room left
            if (i == 2 && screen.playerName.length() < nameLength) {
                g.drawString("_", cursorX, lineY[i], Graphics.TOP | Graphics.LEFT);
            }
        }

        screen.drawOutlinedText(g, screen.texts[21], 1, screen.height - screen.font.getHeight() - 1,
                Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0xCEEFFF);
        screen.drawOutlinedText(g, screen.texts[22], screen.width - 1, screen.height - screen.font.getHeight() - 1,
                24, 0xFFFFFF, 0xCEEFFF);
    }

    /**
     * Advances both sprites along row selezioneIndex of menu selezioneY, bobbing around its y by
     * the sine of each angle shifted right by 5. Example: posX 40 gives angle 400 % 360 = 40. When
     * the trailing sprite 1 reaches the right bound both restart at the left of the row. The
     * bounds use menuState, so callers pass the active menu as selezioneY.
     */
    final void animateItem(int selezioneY, int selezioneIndex) {
        int i = itemY[selezioneY][selezioneIndex];

        for (int j = 0; j < 2; j++) {
            posX[j] += velocity[j];
            angles[j] = Math.abs(posX[j] * 10) % 360;
            posY[j] = i + (screen.sine[angles[j]] >> 5);
        }

        //recicla palle
        if (isOutRight(selezioneIndex, 1) == true) {
            layoutItem(selezioneIndex, 0);
            layoutItem(selezioneIndex, 1);
        }
    }

    /**
     * Places sprite colonna at the left edge of row riga's text (x 3 for row 3 of menu 2), with
     * sprite 1 twenty pixels further left; riga -1 means the whole screen, with sprite 0 at x 0.
     * Example: centerX 64 and a text 60 pixels wide give 34 and 14.
     */
    final void layoutItem(int riga, int colonna) {
        if (riga == -1) {
            posX[colonna] = 0;

            if (colonna == 1) {
                posX[colonna] -= 20;
            }

            return;
        }

        int metaLunghezza = (screen.font.stringWidth(screen.texts[itemIds[menuState][riga]]) >> 1);

        if (menuState == 2 && (riga == 3)) {
            posX[colonna] = 3;
        } else {
            posX[colonna] = (screen.centerX - metaLunghezza);
        }

        if (colonna == 1) {
            posX[colonna] -= 20;
        }
    }

    /**
     * True while the sprite is left of the start of the row text, or left of x 0 for riga -1;
     * paintItem hides sprites in that state.
     */
    final boolean isOutLeft(int riga, int colonna) {
        if (riga == -1) {
            if (posX[colonna] < 0) {
                return true;
            }

            return false;
        }

        int metaLunghezza = (screen.font.stringWidth(screen.texts[itemIds[menuState][riga]]) >> 1);

        if (menuState == 2 && (riga == 3)) {
            if (posX[colonna] < 3) {
                return true;
            }

            return false;
        }

        if (posX[colonna] < screen.centerX - metaLunghezza) {
            return true;
        }

        return false;
    }

    /**
     * True once the sprite's frame would pass the end of the row text, or once its x passes the
     * screen width for riga -1. Example: centerX 64, half text width 30 and sprite width 16 give a
     * bound of 78, which sprite 1 starting at 14 reaches after 16 frames at speed 4.
     */
    final boolean isOutRight(int riga, int colonna) {
        if (riga == -1) {
            if (posX[colonna] > screen.width) {
                return true;
            }

            return false;
        }

        int metaLunghezza = (screen.font.stringWidth(screen.texts[itemIds[menuState][riga]]) >> 1);

        if (menuState == 2 && (riga == 3)) {
            if (posX[colonna] >= 3 + 2 * metaLunghezza - sizeX[colonna]) {
                return true;
            }

            return false;
        }

        if (posX[colonna] >= screen.centerX + metaLunghezza - sizeX[colonna]) {
            return true;
        }

        return false;
    }

    /**
     * Spreads each menu's rows evenly from y 5. Example: height 160, font height 12, six rows:
     * (160 + 12 - 10) / 6 - 1 = 26, giving 5, 31, 57, 83, 109 and 135. The three name rows use the
     * same formula without the minus one, 54, giving 5, 59 and 113. Resets menuState to the main
     * menu.
     */
    final void layoutMenus() {
        int i = 0;

        for (i = 0; i < menuCount; i++) {
            itemY[i] = new int[itemCounts[i]];
            int step = ((screen.height + screen.font.getHeight() - 5 * 2) / itemCounts[i]) - 1;

            for (int j = 0; j < itemCounts[i]; j++) {
                itemY[i][j] = 5 + (j) * step;
            }
        }

        //name entry rows
        int step = ((screen.height + screen.font.getHeight() - 5 * 2) / lineCount);

        for (i = 0; i < lineCount; i++) {
            lineY[i] = 5 + (i) * step;
        }

        menuState = 0;
    }

    /**
     * Picks a frame column from the angle in 90 degree bands centred on 90, 180, 270 and 0
     * degrees, then draws that frame through a clip the size of one frame. Sprite 1's cell is
     * twice as wide, so its columns 2 and 3 fold onto 0 and 1. Nothing is drawn while the sprite
     * is outside the row bounds.
     */
    final void paintItem(Graphics g, int riga, int colonna) {
        if (angles[colonna] >= 0 && angles[colonna] < 45) {
            directions[colonna] = 3;
        } else if (angles[colonna] >= 45 && angles[colonna] < 135) {
            directions[colonna] = 0;
        } else if (angles[colonna] >= 135 && angles[colonna] < 225) {
            directions[colonna] = 1;
        } else if (angles[colonna] >= 225 && angles[colonna] < 315) {
            directions[colonna] = 2;
        } else if (angles[colonna] >= 315 && angles[colonna] < 360) {
            directions[colonna] = 3;
        }

        if (colonna == 1) {
            if (directions[colonna] == 2) {
                directions[colonna] = 0;
            } else if (directions[colonna] == 3) {
                directions[colonna] = 1;
            }
        }

        if (isOutLeft(riga, colonna) == false && isOutRight(riga, colonna) == false) {
            g.setClip(posX[colonna], posY[colonna], sizeX[colonna], sizeY[colonna]);
            // Shifting the image left by column times frame width brings the wanted frame under
            // the clip.
            screen.drawImage(g, colonna, posX[colonna] - directions[colonna] * sizeX[colonna],
                    posY[colonna], Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, screen.width, screen.height);
        }
    }

    /**
     * Four-row menu 3: row 0 returns false to resume, row 1 opens the level menu, row 2 the help
     * from the per-language start line, row 3 the confirm menu, whose true result is returned. Up
     * and down wrap. menuState is set back to 3 after each sub-screen because those change it.
     */
    final boolean runInGameMenu() {
        selections[3] = 0;
        menuState = 3;
        boolean quit = false;
        boolean done = false;
        screen.clear();
        drawBackground();
        screen.flush();
        layoutItem(selections[3], 0);
        layoutItem(selections[3], 1);

        while (done == false) {
            Thread.yield();
            screen.update();
            animateItem(3, selections[3]);
            screen.flush();
            screen.waitFrame(100);

            if (screen.actions[Canvas.FIRE] || screen.isKeyPressed(screen.fireKey)) {
                screen.clearKeys();

                if (selections[3] == 0) {
                    done = true;
                } else if (selections[3] == 1) {
                    runLevelMenu();
                    menuState = 3;
                    drawBackground();
                    screen.flush();
                } else if (selections[3] == 2) {
                    screen.state = screen.stateText;
                    showText(1, true);
                    screen.state = screen.stateMenu;
                    menuState = 3;
                    drawBackground();
                    screen.flush();
                } else if (selections[3] == 3) {
                    quit = runConfirmMenu();
                    menuState = 3;

                    if (quit == false) {
                        drawBackground();
                        screen.flush();
                    } else {
                        done = true;
                    }
                }
            } else if (screen.actions[Canvas.DOWN] || screen.isKeyPressed(Canvas.KEY_NUM8)) {
                screen.actions[Canvas.DOWN] = false;
                screen.releaseKey(Canvas.KEY_NUM8);
                selections[3] = (selections[3] + 1) % itemCounts[3];
                layoutItem(selections[3], 0);
                layoutItem(selections[3], 1);
            } else if (screen.actions[Canvas.UP] || screen.isKeyPressed(Canvas.KEY_NUM2)) {
                screen.actions[Canvas.UP] = false;
                screen.releaseKey(Canvas.KEY_NUM2);
                selections[3] = (selections[3] - 1 + itemCounts[3]) % itemCounts[3];
                layoutItem(selections[3], 0);
                layoutItem(selections[3], 1);
            }
        }

        return quit;
    }

    /**
     * Reads four bytes at readPos as a little-endian int, most significant byte first, adding 256
     * to negative bytes to make them unsigned, and advances readPos by 4. Example: bytes 2C 01 00
     * 00 give 1 * 256 + 44 = 300, the inverse of writeInt.
     */
    final int readInt(byte[] buffer) {
        int rinverted = 0;

        if (buffer[readPos + 3] < 0) {
            rinverted = buffer[readPos + 3] + 256;
        } else {
            rinverted = buffer[readPos + 3];
        }

        //reversed
        rinverted = rinverted << 8;

        if (buffer[readPos + 2] < 0) {
            rinverted += (buffer[readPos + 2] + 256);
        } else {
            rinverted += (buffer[readPos + 2]);
        }

        //reversed
        rinverted = rinverted << 8;

        if (buffer[readPos + 1] < 0) {
            rinverted += (buffer[readPos + 1] + 256);
        } else {
            rinverted += (buffer[readPos + 1]);
        }

        //reversed
        rinverted = rinverted << 8;

        if (buffer[readPos] < 0) {
            rinverted += (buffer[readPos] + 256);
        } else {
            rinverted += (buffer[readPos]);
        }

        readPos += 4;
        return rinverted;
    }

    /**
     * Shifts entries from index down one slot, dropping the last, then stores the name padded with
     * spaces to nameLength and the score. Example: index 3 moves slots 3..8 to 4..9. Longer names
     * are kept here and cut to nameLength bytes only when saved.
     */
    final void insertScore(int index, String nome, int valore) {
        for (int i = scoreCount - 2; i >= index; i--) {
            scoreNames[i + 1] = scoreNames[i];
            scores[i + 1] = scores[i];
        }

        while (nome.length() < nameLength) {
            nome += " ";
        }

        scoreNames[index] = nome;
        scores[index] = valore;
    }

    /**
     * Loads the menu images into slots 0 to 6; slots 0 and 1 share one strip, split into four
     * frames for sprite 0 and two wider ones for sprite 1.
     */
    final void loadMenuImages() {
        screen.loadImage(0, "menufish");
        screen.images[1] = screen.images[0];
        screen.loadImage(2, "menucrab");
        screen.loadImage(3, "inactive");
        screen.loadImage(4, "menustar");
        screen.loadImage(5, "rosso");
        screen.loadImage(6, "starmenu");
        sizeX[0] = screen.imageWidth(0) / 4;
        sizeY[0] = screen.imageHeight(0);
        sizeX[1] = screen.imageWidth(1) / 2;
        sizeY[1] = screen.imageHeight(1);
    }

    /**
     * Repaints once, then polls every 100 ms until the star key is down, clears keys, hides the
     * overlay and flushes; it blocks its calling thread for the whole wait.
     */
    final void waitForResume() {
        screen.repaint();
        screen.serviceRepaints();
        boolean ready = false;

        while (!ready) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }

            if (screen.isKeyPressed(Canvas.KEY_STAR)) {
                ready = true;
            }
        }

        screen.clearKeys();
        screen.overlayVisible = false;
        screen.flush();
    }

    /**
     * Forces a full-screen repaint and sets loadingStep to id; a negative id also draws the
     * background with text 24 centred near the top.
     */
    final void beginTransition(int id) {
        screen.fullRepaint = true;
        screen.clipX = 0;
        screen.clipY = 0;
        screen.clipWidth = screen.width;
        screen.clipHeight = screen.height;

        if (id < 0) {
            drawBackground();
            screen.drawOutlinedText(screen.bufferGraphics, screen.texts[24], screen.centerX, 20, 17, 0xFFFFFF,
                    0xCEEFFF);
        }

        loadingStep = id;
        screen.flush();
    }

    /**
     * Game thread entry; the app ends when runIntro returns.
     */
    public final void run() {
        runIntro();
    }

    /**
     * Reads a key each frame and passes it to the canvas until handleNameKey reports done, then
     * inserts the name and score at rankIndex, saves, shows the table and marks the game ended.
     */
    final void enterName() {
        drawBackground();
        screen.cursor = 0;
        screen.playerName = "";
        inputLength = 0;
        boolean done = false;

        while (!done) {
            int key;
            Thread.yield();
            screen.update();

            screen.flush();
            screen.waitFrame(100);
            key = screen.readKey();

            // Keys equal to -4500 are skipped; others pass while inputLength is at most
            // nameLength, and fire or clear always pass.
            if (key != -4500 && (inputLength <= nameLength || key == screen.fireKey
                    || key == screen.clearKey)) {
                done = screen.handleNameKey(key);
            }
        }

        insertScore(screen.rankIndex, screen.playerName, screen.score);
        saveRecord();
        screen.state = screen.stateScores;
        showScores();
        screen.state = screen.stateEnded;
    }

    /**
     * Score screen motion: waveOffset rises by waveStep and wraps past the height (with height 160
     * it resets after 54 frames), the sprites move right and bob around it, and both restart at
     * the left once sprite 1 passes the screen width.
     */
    final void updateWave() {
        waveOffset += waveStep;

        if (waveOffset > screen.height) {
            waveOffset = 0;
        }

        for (int i = 0; i < 2; i++) {
            posX[i] += velocity[i];
            angles[i] = Math.abs(posX[i] * 10) % 360;
            posY[i] = waveOffset + (screen.sine[angles[i]] >> 5);
        }

        //recicla palle
        if (isOutRight(-1, 1) == true) {
            layoutItem(-1, 0);
            layoutItem(-1, 1);
        }
    }

    /**
     * Splits the start of textBuffer into linesCount strings, ending each at a carriage return or
     * newline and skipping that terminator, or two bytes when the next is a newline as in CRLF;
     * each byte goes through decodeChar. Returns null for zero or fewer lines and relies on the
     * newline fill from loadTextFile to stop at the end.
     */
    final String[] readLines(int linesCount) {
        if (linesCount <= 0) {
            return null;
        }

        String[] result = new String[linesCount];
        int index = 0;

        for (int i = 0; i < linesCount; i++) {
            result[i] = "";

            while (textBuffer[index] != '\r' && textBuffer[index] != '\n') {
                result[i] += decodeChar((char) textBuffer[index++]);
            }

            if (textBuffer[index + 1] == '\n') {
                index += 2;
            } else {
                index++;
            }
        }

        return result;
    }

    /**
     * A byte cast to char is sign-extended, so bytes 0x80 and above arrive as large chars; each
     * listed negative byte b is returned as b + 256, its Latin-1 code, so -24 becomes 232.
     * Positive and unlisted values are returned unchanged.
     */
    final char decodeChar(char c) {
        byte b = (byte) c;

        if (b > 0) {
            return c;
        }

        if (b == -2) { //Th
            return 222;
        }

        if (b == -3) { //y
            return 253;
        }

        if (b == -4) { //u
            return 252;
        }

        if (b == -5) { //u
            return 251;
        }

        if (b == -6) { //u
            return 250;
        }

        if (b == -7) { //u
            return 249;
        }

        if (b == -10) { //o
            return 246;
        }

        if (b == -11) { //o
            return 245;
        }

        if (b == -12) { //o
            return 244;
        }

        if (b == -13) { //o
            return 243;
        }

        if (b == -14) { //o
            return 242;
        }

        if (b == -15) { //n
            return 241;
        }

        if (b == -16) { //d
            return 240;
        }

        if (b == -17) { //i
            return 239;
        }

        if (b == -18) { //i
            return 238;
        }

        if (b == -19) { //i
            return 237;
        }

        if (b == -20) { //i
            return 236;
        }

        if (b == -21) { //e
            return 235;
        }

        if (b == -22) { //e
            return 234;
        }

        if (b == -23) { //e
            return 233;
        }

        if (b == -24) { //e
            return 232;
        }

        if (b == -25) { //c
            return 231;
        }

        if (b == -26) { //ae
            return 230;
        }

        if (b == -27) { //a
            return 229;
        }

        if (b == -28) { //a
            return 228;
        }

        if (b == -29) { //a
            return 227;
        }

        if (b == -30) { //a
            return 226;
        }

        if (b == -31) { //a
            return 225;
        }

        if (b == -32) { //a
            return 224;
        }

        if (b == -33) { //ss
            return 223;
        }

        return c;
    }

    /**
     * Loads one image group by typeIndex: -1 a general set, 0 the preview set plus cell sizes, 1
     * the start images plus copies of the four shark slot references, 2 the frame and menu tiles,
     * 3 the rest. Each size is computed right after the images it measures are loaded.
     */
    final void loadResources(int typeIndex) {
        //preview, inizio, genericTiles, generiche
        int i;

        if (typeIndex == -1) { //-1 - generiche
            screen.loadImage(9, "menucrab");
            screen.loadImage(screen.sharkSlot, "squalo");
            screen.loadImage(screen.sharkSlot + 1, "palla");
            screen.loadImage(screen.sharkSlot + 2, "rosso");
            screen.loadImage(screen.sharkSlot + 3, "alga");
            screen.loadImage(5, "onde");
        } else if (typeIndex == 0) { //0 - anteprima
            screen.loadImage(screen.sharkSlot, "squalo");
            screen.loadImage(screen.sharkSlot + 1, "palla");
            screen.loadImage(screen.sharkSlot + 2, "rosso");
            screen.loadImage(screen.sharkSlot + 3, "alga");
            screen.loadImage(41, "preview");
            screen.loadImage(42, "preview_ball");
            // The preview ball strip is divided into five cells.
            screen.previewBallWidth = screen.imageWidth(42) / 5;
            screen.cellWidth = screen.imageWidth(1) / screen.cellCount; //larghezza cella
            screen.halfCellWidth = screen.cellWidth / 2; //larghezza cella / 2
        } else if (typeIndex == 1) { //1 - inizio
            screen.loadImage(5, "onde"); //onda
            screen.loadImage(8, "granchio");
            screen.loadImage(10, "stella");

            for (i = 0; i < 4; i++) {
                // Copies references only; both slots show the same images.
                screen.images[screen.sharkCopySlot + i] = screen.images[screen.sharkSlot + i]; //squalo 4 frame
            }

            screen.crabHalfWidth = screen.imageWidth(8) / 2;
            screen.crabHeight = screen.imageHeight(8);
        } else if (typeIndex == 2) { //2 - genericTiles
            screen.loadImage(17, "seaframe"); //frame
            screen.frameRows = screen.height / screen.imageHeight(17);
            screen.loadImage(9, "menucrab"); //menu granchio rosso
            screen.loadImage(7, "horn"); //conchiglia
            screen.loadImage(19, "freccia"); //freccia menu
        } else if (typeIndex == 3) { //3 - generiche
            screen.loadImage(13, "dancecrab");
            screen.loadImage(14, "canstar");
            screen.loadImage(18, "palco");
            screen.loadImage(40, "acquario");
            screen.loadImage(15, "submarine");
            screen.loadImage(16, "sub");
            screen.loadImage(46, "rana");
        }
    }

    /**
     * Low byte first (little-endian); returns the next free offset. Example: 300 is written as 2C
     * 01 00 00.
     */
    final int writeInt(int value, byte[] buffer, int startIndex) {
        buffer[startIndex] = (byte) value;
        buffer[startIndex + 1] = (byte) (value >> 8);
        buffer[startIndex + 2] = (byte) (value >> 16);
        buffer[startIndex + 3] = (byte) (value >> 24);
        return startIndex + 4;
    }

    /**
     * Writes exactly nameLength bytes of the name in the platform default encoding, cutting longer
     * names and padding shorter ones with spaces (0x20); returns the next offset.
     */
    final int writeString(String value, byte[] buffer, int startIndex) {
        byte[] nameBytes = value.getBytes();

        for (int i = 0; i < nameLength; i++) {
            if (i < nameBytes.length) {
                buffer[startIndex + i] = nameBytes[i];
            } else {
                buffer[startIndex + i] = 0x20;
            }
        }

        return startIndex + nameLength;
    }

    /**
     * Takes the id just below getNextRecordID as the saved record, reads it from offset 0 in the
     * order saveRecord writes, then closes the store. Any exception stops reading and the fields
     * keep what was read so far.
     */
    final void loadRecord() {
        RecordStore rms = null;

        try {
            rms = RecordStore.openRecordStore(recordStoreName, false);
        } catch (Exception e) {
        }

        byte[] buffer = null;

        try {
            recordId = rms.getNextRecordID() - 1;
            buffer = rms.getRecord(recordId);
            readPos = 0;

            for (int i = 0; i < scoreCount; i++) {
                scoreNames[i] = readString(buffer);
                scores[i] = readInt(buffer);
            }

            level = readInt(buffer);
        } catch (Exception e) {
        }

        try {
            rms.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Draws a red bar half the screen wide in the centre, filled to percento, over a fresh
     * background, forcing the loading state only for this flush and restoring it after. Example:
     * width 128 and 60 percent fill 38 of 64 pixels.
     */
    final void drawProgress(int percento) {
        int backup = screen.state;
        screen.state = screen.stateLoading;
        screen.fullRepaint = true;
        int barWidth = screen.centerX;
        loadingStep = -1;
        drawBackground();
        screen.bufferGraphics.setColor(0xFF0000);
        screen.bufferGraphics.drawRect(screen.centerX - barWidth / 2, screen.centerY - 5, barWidth, 10);
        screen.bufferGraphics.fillRect(screen.centerX - barWidth / 2, screen.centerY - 5, percento * barWidth / 100, 10);
        screen.flush();
        screen.state = backup;
    }

    /**
     * Reads nameLength bytes at readPos as a string in the default encoding and advances readPos;
     * the inverse of writeString.
     */
    final String readString(byte[] buffer) {
        byte[] nameBytes = new byte[nameLength];

        for (int i = 0; i < nameLength; i++) {
            nameBytes[i] = buffer[readPos + i];
        }

        readPos += nameLength;
        return new String(nameBytes);
    }

    /**
     * Ends the MIDlet whatever the flag says.
     */
    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     * Lets the canvas pause the game before telling the platform.
     */
    protected final void pauseApp() {
        screen.pauseGame();
        notifyPaused();
    }

    /**
     * Shows the canvas and ignores any exception; the game thread already runs from the
     * constructor.
     */
    public final void startApp() {
        try {
            display.setCurrent(screen);
        } catch (Exception e) {
        }

        started = true;
    }
}
