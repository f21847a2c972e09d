/*
 * Runs the four-in-a-row game on a full-screen MIDP canvas: drawing goes into an off-screen
 * buffer, paint copies it to the screen and then draws the current state's overlay through the
 * midlet, and flush pushes changes out. The key callbacks on the event thread and the game loop
 * share the key arrays under a lock on keyDown, and update must run once per frame so that a quick
 * tap lasts at least one frame. The board is a 7 by 6 grid of linked nodes that buildBoard makes
 * before any drop, outcome or search. runGame alternates the player's and the computer's drops
 * until there is a result, then finishGame sends play on to name entry or a message.
 */
package oceans4;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {
    /**
     * States held in the state field; paint picks what to draw over the buffer from it.
     */
    final int stateLoading = 0;
    final int stateMenu = 1;
    final int stateText = 2;
    final int stateScores = 3;
    final int statePlaying = 4;
    final int stateEnded = 5;
    final int stateNameEntry = 6;
    final int columns = 7;
    final int rows = 6;
    /**
     * Order in which search tries columns; search keeps a move only if it scores strictly higher,
     * so a tie goes to the earlier column, the centre first.
     */
    final int[] columnOrder = {3, 2, 4, 1, 5, 0, 6}; //centre first
    /**
     * Multitap letters for keys 2 to 9, indexed by key minus KEY_NUM2, so KEY_NUM7 gives PQRS.
     */
    final String[] keypad = {"ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};

    Oceans4 midlet;
    int width;
    int height;
    int centerX;
    int centerY;
    int fieldHeight;
    Image buffer;
    Graphics bufferGraphics;
    Font font;
    int[] sine;
    int[] cosine;
    Image[] images;
    IntQuad[] sprites;
    String[] texts;
    boolean fullRepaint;
    boolean backgroundReady;
    boolean overlayVisible;
    int clipX;
    int clipY;
    int clipWidth;
    int clipHeight;
    int palette;
    int menuPalette;
    int frameRows;
    long frameTime;
    int state;
    int introMode;
    int introFrame;
    int introFrameCount;
    int[] introFrameDelays;

    /**
     * actions is indexed by getGameAction values; the three key arrays and keyActions by the low
     * eight bits of a key code.
     */
    boolean[] actions;
    boolean[] keyDown;
    boolean[] keySeen;
    boolean[] keyUp;
    int[] keyActions;
    int typedKey;
    int fireKey;
    int clearKey;
    int cursor;
    int lastNameKey;
    long lastNameTime;
    String playerName;

    int sharkSlot;
    int sharkCopySlot;
    int cellCount;
    int cellWidth;
    int halfCellWidth;
    int previewBallWidth;
    int crabHalfWidth;
    int crabHeight;
    int previewColumn;
    int previewY;
    /**
     * Bottom node of each column, set by buildBoard; every board walk starts here and goes north.
     */
    Node[] bottoms;
    /**
     * Written only by the top level of search.
     */
    int bestColumn;
    /**
     * 0 while the player aims and drops, 1 while the computer is to move.
     */
    int stage;
    int score;
    int rankIndex;
    /**
     * Code that outcome gave for the last drop; anything but 0 ends the game loop.
     */
    int result;
    boolean playing;
    boolean quit;

    public GameCanvas(Oceans4 midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        state = stateLoading;
        palette = 0x2E8B57; //alghe
        menuPalette = 0xE8D8A0; //sabbia
        introMode = 0;
        introFrame = -1;
        introFrameCount = 8;
        introFrameDelays = new int[] {400, 400, 400, 400, 300, 300, 300, 800};
        actions = new boolean[16];
        keyDown = new boolean[256];
        keySeen = new boolean[256];
        keyUp = new boolean[256];
        keyActions = new int[256];
        // -4500 marks that no key is waiting; readKey and clearKeys put it back.
        typedKey = -4500;
        // Soft-key codes: fireKey ends name entry and opens the in-game menu, clearKey deletes a
        // letter.
        fireKey = -6;
        clearKey = -7;
        playerName = "";
        sharkSlot = 0;
        sharkCopySlot = 47;
        cellCount = 3;
        bottoms = new Node[columns];
    }

    /**
     * Takes the larger of the real canvas size and the given size, so the buffer is never smaller
     * than the reference, and resets the dirty rectangle to the whole screen.
     */
    final void setReferenceSize(int w, int h) {
        width = Math.max(getWidth(), w);
        height = Math.max(getHeight(), h);
        centerX = width / 2;
        centerY = height / 2;
        clipX = 0;
        clipY = 0;
        clipWidth = width;
        clipHeight = height;
    }

    /**
     * Needs setReferenceSize first, since the buffer is made at width by height.
     */
    final void init() {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        buffer = Image.createImage(width, height);
        bufferGraphics = buffer.getGraphics();
        bufferGraphics.setFont(font);
        sine = new int[360];
        cosine = new int[360];

        for (int a = 0; a < 360; a++) {
            // Tables in fixed point scaled by 256, so cosine[0] and sine[90] are 256.
            sine[a] = (int) (256 * Math.sin(Math.toRadians(a)));
            cosine[a] = (int) (256 * Math.cos(Math.toRadians(a)));
        }

        // sharkCopySlot + 4 gives 51 slots, 0 to 50, which covers slots 41 and 42 used by
        // drawField.
        images = new Image[sharkCopySlot + 4];
        sprites = new IntQuad[1];
    }

    final void reset() {
        clearKeys();

        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }

        introMode = 0;
        introFrame = -1;
        fullRepaint = true;
    }

    final void clear() {
        bufferGraphics.setClip(0, 0, width, height);
        bufferGraphics.setColor(0x000000);
        bufferGraphics.fillRect(0, 0, width, height);
        backgroundReady = false;
    }

    final void flush() {
        // One full repaint when flagged, otherwise only the dirty rectangle; serviceRepaints makes
        // the pending paint happen before drawing for the next frame starts.
        if (fullRepaint == true) {
            fullRepaint = false;
            repaint();
        } else {
            repaint(clipX, clipY, clipWidth, clipHeight);
        }

        serviceRepaints();
    }

    final void update() {
        // Marks the start of the frame for waitFrame and is the clock for drawField's ball
        // animation.
        frameTime = System.currentTimeMillis();

        synchronized (keyDown) {
            // A tap pressed and released between two frames: keyReleased found keySeen false and
            // set keyUp, this pass sets keySeen, and the next pass drops the key. A key still held
            // just stays marked seen.
            for (int i = 0; i < 256; i++) {
                //a tap released before any frame saw it lives one frame
                if (keyDown[i] && keyUp[i] && keySeen[i]) {
                    dropKey(i);
                } else if (keyDown[i]) {
                    keySeen[i] = true;
                }
            }
        }
    }

    final void waitFrame(int ms) {
        // Sleeps what is left of ms since frameTime: with 100 and 40 ms already spent it sleeps
        // 60; a slow frame does not sleep at all.
        long left = ms - (System.currentTimeMillis() - frameTime);

        if (left > 0) {
            pauseFor((int) left);
        }

        // Restarts the clock here, so the next frame's budget counts from after the sleep.
        frameTime = System.currentTimeMillis();
    }

    final void pauseFor(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    final void loadImage(int slot, String name) {
        // Cleared first so that a failed load leaves the slot empty; the size helpers then give 0
        // and drawImage skips the slot.
        images[slot] = null;

        try {
            InputStream is = getClass().getResourceAsStream("/" + name + ".png");
            images[slot] = Image.createImage(is);
            is.close();
        } catch (Exception e) {
        }
    }

    final int imageWidth(int slot) {
        return images[slot] == null ? 0 : images[slot].getWidth();
    }

    final int imageHeight(int slot) {
        return images[slot] == null ? 0 : images[slot].getHeight();
    }

    final int imageOffset(int slot) {
        return imageHeight(slot);
    }

    final void drawImage(Graphics g, int slot, int x, int y, int anchor) {
        if (images[slot] != null) {
            g.drawImage(images[slot], x, y, anchor);
        }
    }

    //one frame of a strip of frames frameWidth wide, top-left at x, y
    final void drawFrame(Graphics g, int slot, int frame, int frameWidth, int x, int y) {
        // Clips to one frame and shifts the strip left: frame 2 with frameWidth 16 is drawn at x -
        // 32, so strip pixels 32 to 47 show. The clip is then set to the whole screen, not back to
        // what it was.
        g.setClip(x, y, frameWidth, imageHeight(slot));
        drawImage(g, slot, x - frame * frameWidth, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, width, height);
    }

    final void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color,
            int outlineColor) {
        // Four copies one pixel off in the outline colour, then the text itself on top.
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    final void drawIcon(int index, int x, int y, int outline) {
        // index counts from 1.
        String code = midlet.languageCodes[index - 1];

        if (outline == 1) {
            drawOutlinedText(bufferGraphics, code, x, y, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0xCEEFFF);
        } else {
            bufferGraphics.setColor(0xFFFFFF);
            bufferGraphics.drawString(code, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    final void loadCommonImages() {
        loadImage(17, "seaframe");
        // Number of whole tiles that fit down the screen: a height of 160 with 32-pixel tiles
        // gives 5.
        frameRows = height / imageHeight(17);
    }

    final void drawDecorations() {
        bufferGraphics.setClip(0, 0, width, height);
        bufferGraphics.setColor(palette);
        // A six-pixel strip along the bottom in the palette colour; the tiles then run down the
        // left edge and, anchored on their right, down the right edge.
        bufferGraphics.fillRect(0, height - 6, width, 6);

        if (images[17] != null) {
            for (int i = 0; i < frameRows; i++) {
                drawImage(bufferGraphics, 17, 0, i * imageHeight(17), Graphics.TOP | Graphics.LEFT);
                drawImage(bufferGraphics, 17, width, i * imageHeight(17), Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    protected void keyPressed(int keyCode) {
        int action = 0;

        try {
            // Any failure of getGameAction leaves action 0.
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }

        synchronized (keyDown) {
            // Only the low eight bits index the arrays, so key code -6 lands at 250.
            int i = keyCode & 255;
            keyDown[i] = true;
            // A fresh press is unseen and not released, so update keeps it for at least one frame.
            keySeen[i] = false;
            keyUp[i] = false;
            keyActions[i] = action;
            actions[action] = true;
            typedKey = keyCode;
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (keyDown) {
            int i = keyCode & 255;

            // If a frame has already seen the key, it ends now; otherwise keyUp lets update drop
            // it after one frame.
            if (keySeen[i] == true) {
                dropKey(i);
            } else {
                keyUp[i] = true;
            }
        }
    }

    final void dropKey(int i) {
        // The game action is cleared only if the key was down, so dropping an idle key leaves
        // actions as they are.
        if (keyDown[i] == true) {
            actions[keyActions[i]] = false;
        }

        keyDown[i] = false;
        keySeen[i] = false;
        keyUp[i] = false;
    }

    final boolean isKeyPressed(int keyCode) {
        return keyDown[keyCode & 255];
    }

    final void releaseKey(int keyCode) {
        synchronized (keyDown) {
            dropKey(keyCode & 255);
        }
    }

    final void clearKeys() {
        synchronized (keyDown) {
            for (int i = 0; i < 256; i++) {
                dropKey(i);
            }

            for (int i = 0; i < actions.length; i++) {
                actions[i] = false;
            }

            typedKey = -4500;
        }
    }

    /**
     * Returns the last key code typed and consumes it; -4500 means nothing new.
     */
    final int readKey() {
        synchronized (keyDown) {
            int key = typedKey;
            typedKey = -4500;
            return key;
        }
    }

    final boolean handleNameKey(int key) {
        // Fire ends entry and clears the keys, so the press does not carry over to the next
        // screen.
        if (key == fireKey) {
            clearKeys();
            return true;
        }

        int length = playerName.length();

        if (key == clearKey) {
            if (length > 0) {
                playerName = playerName.substring(0, length - 1);
            }

            // Forgets the last key, so the next digit starts a new letter instead of changing one.
            lastNameKey = -1;
        } else if (key >= KEY_NUM2 && key <= KEY_NUM9) {
            String letters = keypad[key - KEY_NUM2];
            long now = System.currentTimeMillis();

            // The same digit within a second changes the last letter: pressing 2 gives A, then B,
            // then C, and a fourth press wraps to A through the modulo. Replacing needs no room,
            // so it also works on a full name.
            if (key == lastNameKey && now - lastNameTime < 1000 && length > 0) {
                cursor++;
                playerName = playerName.substring(0, length - 1) + letters.charAt(cursor % letters.length());
                lastNameTime = now;
            } else if (length < midlet.nameLength) {
                cursor = 0;
                playerName += letters.charAt(0);
                lastNameKey = key;
                lastNameTime = now;
            }
        }

        // Returns false while entry goes on.
        midlet.inputLength = playerName.length();
        return false;
    }

    public void paint(Graphics g) {
        // There is nothing to copy until init makes the buffer.
        if (buffer == null) {
            return;
        }

        g.setClip(0, 0, width, height);
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setFont(font);

        if (state == stateMenu) {
            midlet.paintMenu(g);
        } else if (state == stateText) {
            if (midlet.textLines != null) {
                midlet.paintText(g);
            }
        } else if (state == stateScores) {
            midlet.paintScores(g);
            midlet.paintItem(g, -1, 0);
            midlet.paintItem(g, -1, 1);
        } else if (state == stateNameEntry) {
            midlet.paintNameEntry(g);
        } else if (state == stateLoading) {
            if (introMode == 1) {
                // Shows one more intro ball each time introFrame grows, up to four, reading each
                // ball's frame, x and y from sprites[0].
                for (int i = 0; i < 4 && i <= introFrame; i++) {
                    drawFrame(g, 1, sprites[0].values[i], cellWidth, sprites[0].lows[i], sprites[0].highs[i]);
                }
            } else if (midlet.loadingStep >= 0 && midlet.loadingStep <= 3) {
                // Centres loadingStep + 1 balls: step 2 with cellWidth 16 draws three balls from
                // centerX - 24, 48 pixels wide, each with its top at centerY - 8.
                int left = centerX - (midlet.loadingStep + 1) * halfCellWidth;

                for (int i = 0; i <= midlet.loadingStep; i++) {
                    drawFrame(g, 1, 1, cellWidth, left + i * cellWidth, centerY - halfCellWidth);
                }
            }
        } else if (state == statePlaying && overlayVisible == true) {
            drawOutlinedText(g, texts[29], centerX, centerY, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0x000080);
        }
    }

    final void placePreview(int column, int y) {
        previewColumn = column;
        previewY = y;
    }

    final void setPlaying(boolean p) {
        playing = p;
    }

    final void pauseGame() {
        // Only an active game shows the overlay; runGame then draws the field and calls
        // waitForResume.
        if (playing == true && state == statePlaying) {
            overlayVisible = true;
            repaint();
        }
    }

    final void updatePreview() {
        fullRepaint = true;
        flush();
    }

    final void buildBoard() {
        // below holds the previous row while each new row is linked to it and across.
        Node[] below = new Node[columns];

        for (int row = 0; row < rows; row++) {
            Node left = null;

            for (int column = 0; column < columns; column++) {
                Node node = new Node(0, row, column, 0, 0);

                if (row == 0) {
                    // Row 0 is the bottom of the board.
                    bottoms[column] = node;
                } else {
                    node.south = below[column];
                    below[column].north = node;
                }

                if (left != null) {
                    node.west = left;
                    left.east = node;
                }

                below[column] = node;
                left = node;
            }
        }
    }

    final Node lowestFree(int column) {
        Node node = bottoms[column];

        // Balls stack, so the first empty node going up is where a drop lands; the result is null
        // when the column is full.
        while (node != null && node.slot != 0) {
            node = node.north;
        }

        return node;
    }

    final Node drop(int column, int colour) {
        Node node = lowestFree(column);

        if (node != null) {
            node.slot = colour;
        }

        return node;
    }

    final int emptyHoles() {
        int count = 0;

        for (int column = 0; column < columns; column++) {
            // Every node above the lowest free one is empty, so this counts the rest of each
            // column; a new board gives 42.
            for (Node node = lowestFree(column); node != null; node = node.north) {
                count++;
            }
        }

        return count;
    }

    //directions: 0 horizontal, 1 vertical, 2 and 3 the diagonals
    final Node neighbour(Node node, int direction, int sign) {
        if (direction == 0) {
            return sign > 0 ? node.east : node.west;
        }

        // Diagonals step vertically first: direction 2 goes north-east or south-west, direction 3
        // north-west or south-east; the result is null at any edge.
        Node next = sign > 0 ? node.north : node.south;

        if (next == null || direction == 1) {
            return next;
        }

        if (direction == 2) {
            return sign > 0 ? next.east : next.west;
        }

        return sign > 0 ? next.west : next.east;
    }

    //values: the line of the node's colour through it; weights: its open ends
    final boolean measure(Node node) {
        boolean four = false;

        for (int d = 0; d < 4; d++) {
            // values counts this node plus the same-colour run both ways; weights counts the ends,
            // 0 to 2, where the next cell is empty, whether or not a ball could land there yet.
            node.values[d] = 1;
            node.weights[d] = 0;

            for (int sign = -1; sign <= 1; sign += 2) {
                Node next = neighbour(node, d, sign);

                while (next != null && next.slot == node.slot) {
                    node.values[d]++;
                    next = neighbour(next, d, sign);
                }

                if (next != null && next.slot == 0) {
                    node.weights[d]++;
                }
            }

            // Four or more in any direction is a win, but all four directions are still filled in,
            // because search's leaf score reads them.
            four |= node.values[d] >= 4;
        }

        return four;
    }

    //0 goes on, 1 the player wins, 2 the computer wins, 3 draw
    final int outcome(Node node) {
        if (measure(node) == true) {
            // The winner is the colour just dropped, 1 or 2.
            return node.slot;
        }

        return emptyHoles() == 0 ? 3 : 0;
    }

    /**
     * Depth counts plies including this move, and runGame passes the level as depth. If no column
     * has room, bestColumn stays -1.
     */
    final int chooseColumn(int colour, int depth) {
        bestColumn = -1;
        search(colour, depth, true);
        return bestColumn;
    }

    /**
     * Tries each column for colour in centre-first order, scores the move, then empties the cell
     * again, so the board is unchanged afterwards; returns the best score for the side to move.
     */
    final int search(int colour, int depth, boolean top) {
        int best = -100000;

        for (int i = 0; i < columns; i++) {
            Node node = drop(columnOrder[i], colour);

            if (node == null) {
                continue;
            }

            int value;

            if (measure(node) == true) {
                // A win scores 10000 plus the remaining depth, so a sooner win outranks a later
                // one.
                value = 10000 + depth;
            } else if (depth > 1) {
                // 3 - colour swaps 1 and 2; the opponent's best reply, negated, is this move's
                // value.
                value = -search(3 - colour, depth - 1, false);
            } else {
                // Leaf score: a centre bonus of 0 to 3, plus values squared times open ends for
                // each direction. A first ball in column 3 scores 3 + 2 + 1 + 1 + 1 = 8, since the
                // row has two open ends.
                value = 3 - Math.abs(node.column - 3);

                for (int d = 0; d < 4; d++) {
                    value += node.values[d] * node.values[d] * node.weights[d];
                }
            }

            node.slot = 0;

            if (value > best) {
                best = value;

                if (top == true) {
                    bestColumn = columnOrder[i];
                }
            }
        }

        // With no legal move best stays at -100000, which is returned as 0, the same as a draw.
        return best == -100000 ? 0 : best;
    }

    final void drawField() {
        Graphics g = bufferGraphics;
        g.setClip(0, 0, width, height);
        g.setColor(0x1E4F9A);
        g.fillRect(0, 0, width, height);
        drawDecorations();
        // The left edge that centres the seven cells. Each node draws the frame numbered by its
        // slot from strip 1, with row 0 lowest.
        int left = centerX - columns * halfCellWidth;
        drawImage(g, 41, left, fieldHeight, Graphics.BOTTOM | Graphics.LEFT);

        for (int column = 0; column < columns; column++) {
            for (Node node = bottoms[column]; node != null; node = node.north) {
                drawFrame(g, 1, node.slot, cellWidth, left + column * cellWidth,
                        fieldHeight - (node.row + 1) * cellWidth);
            }
        }

        if (result == 0) {
            int x = left + previewColumn * cellWidth + halfCellWidth;

            // While the computer moves, frame 2 of the ball strip is shown; otherwise the slot 42
            // ball animates through 5 frames of 200 ms each, timed by frameTime.
            if (stage == 1) {
                drawFrame(g, 1, 2, cellWidth, x - halfCellWidth, previewY - halfCellWidth);
            } else {
                int frame = (int) ((frameTime / 200) % 5);
                drawFrame(g, 42, frame, previewBallWidth, x - previewBallWidth / 2, previewY - imageHeight(42) / 2);
            }

            drawImage(g, 8, x - crabHalfWidth, previewY - halfCellWidth - crabHeight, Graphics.TOP | Graphics.LEFT);
        } else {
            // texts 26 to 28 for results 1 to 3.
            drawOutlinedText(g, texts[25 + result], centerX, 2, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0x000080);
        }

        drawOutlinedText(g, texts[30], 1, height - font.getHeight() - 1, Graphics.TOP | Graphics.LEFT, 0xFFFFFF,
                0xCEEFFF);
    }

    final void runGame() {
        buildBoard();
        quit = false;
        score = 0;
        result = 0;
        clearKeys();

        while (playing == true) {
            update();

            // Paused: draw the field once and let the midlet wait for resume before any keys are
            // read.
            if (overlayVisible == true) {
                drawField();
                midlet.waitForResume();
            }

            // The fire key opens the in-game menu with state set to stateMenu, so paint shows the
            // menu; its return value says whether to quit.
            if (isKeyPressed(fireKey)) {
                clearKeys();
                state = stateMenu;
                quit = midlet.runInGameMenu();
                state = statePlaying;
                fullRepaint = true;
                playing = !quit;
            } else if (stage == 0) {
                if (actions[LEFT] || isKeyPressed(KEY_NUM4)) {
                    // Consumes both the action and the key, so each tap moves one column.
                    actions[LEFT] = false;
                    releaseKey(KEY_NUM4);

                    if (previewColumn > 0) {
                        previewColumn--;
                    }
                } else if (actions[RIGHT] || isKeyPressed(KEY_NUM6)) {
                    actions[RIGHT] = false;
                    releaseKey(KEY_NUM6);

                    if (previewColumn < columns - 1) {
                        previewColumn++;
                    }
                } else if (actions[FIRE] || isKeyPressed(KEY_NUM5)) {
                    actions[FIRE] = false;
                    releaseKey(KEY_NUM5);
                    Node node = drop(previewColumn, 1);

                    // A full column gives null and the turn stays with the player.
                    if (node != null) {
                        result = outcome(node);
                        // stage becomes 1 even on a result; the result check below ends the loop
                        // before the computer moves.
                        stage = 1;
                    }
                }
            } else {
                //the computer's ball: the crab carries it to its column first
                int playerColumn = previewColumn;
                // The crab shows the chosen column for 300 ms before the ball drops, then goes
                // back to the column the player left it in.
                placePreview(chooseColumn(2, midlet.level), previewY);
                drawField();
                flush();
                pauseFor(300);
                result = outcome(drop(previewColumn, 2));
                placePreview(playerColumn, previewY);
                stage = 0;
            }

            if (playing == true) {
                drawField();
                flush();
            }

            if (result != 0) {
                if (result == 1) {
                    // Only a win scores: level 1 with 35 holes left gives 100 + 350 = 450.
                    score = 100 * midlet.level + 10 * emptyHoles();
                }

                // Two seconds to show the result text before the loop ends.
                pauseFor(2000);
                playing = false;
            }

            waitFrame(100);
        }
    }

    final void finishGame() {
        overlayVisible = false;

        // A quit from the in-game menu skips the table.
        if (quit == true) {
            return;
        }

        clearKeys();

        // Scores are kept highest first, so rankIndex stops at the first lower entry, and the loop
        // ends because the last entry is below score: with 5000 and then lower scores, 450 ranks
        // 1.
        if (score > midlet.scores[midlet.scoreCount - 1]) {
            rankIndex = 0;

            while (midlet.scores[rankIndex] >= score) {
                rankIndex++;
            }

            state = stateNameEntry;
            midlet.enterName();
        } else {
            state = stateMenu;
            midlet.showMessageScreen();
        }
    }
}
