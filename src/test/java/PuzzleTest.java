/*
 * Plays jigsaw levels through keys, taps and drags, and edits Viewport's static board arrays on
 * the MIDlet's thread to set up near-solved boards. placed is indexed [col][row] and holds a tile
 * id or -1; a tile's home cell is column id % cols and row id / cols. order lists the tray's tile
 * ids with -1 for gaps, and cursor indexes it. The tests cover the generated tab and socket
 * shapes, tray navigation, touch input, hints for wrong cells, rewards and unlocks, giving up,
 * leaving a level, fit checks and tray compaction.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PuzzleTest
{
    /**
     * On a 4-column board, tile 7 has its home at column 3, row 1.
     */
    private static int home(int id, boolean row)
    {
        return row ? id / Viewport.cols : id % Viewport.cols;
    }

    /**
     * Puts every tile but the one in tray slot 0 on its own cell, as if placed by hand.
     */
    private static int placeAllButOne() throws Exception
    {
        final int[] kept = new int[1];
        Emulator.onUi(() -> {
            // Every other tile goes to its home cell and leaves the tray, so carrying the kept
            // tile home completes the board.
            kept[0] = Viewport.order[0];
            for (int id = 0; id < Viewport.cellCount; id++)
            {
                Viewport.placed[home(id, false)][home(id, true)] = (byte) (id == kept[0] ? -1 : id);
            }
            for (int i = 1; i < Viewport.cellCount; i++)
            {
                Viewport.order[i] = -1;
            }
            // Cursor 0 leaves the kept tile under the tray cursor.
            Viewport.cursor = 0;
        });
        return kept[0];
    }

    /**
     * Takes the tile from the tray with fire, carries it up to the board and places it at its
     * own cell.
     */
    private static void carryHome(int id) throws Exception
    {
        Emulator.key(-5);
        Emulator.key(-1);
        Emulator.waitFor(() -> HG.getScreenId() == 4);
        // On the board -1 is up, -2 down, -3 left and -4 right; the cursor is moved to the home
        // row first, then to the column.
        while (Viewport.cursorRow != home(id, true))
        {
            Emulator.key(Viewport.cursorRow < home(id, true) ? -2 : -1);
        }
        while (Viewport.cursorCol != home(id, false))
        {
            Emulator.key(Viewport.cursorCol < home(id, false) ? -4 : -3);
        }
        // a press that lands inside the last move's cooldown is dropped, so fire until it holds
        while (Viewport.placed[home(id, false)][home(id, true)] != id)
        {
            Emulator.key(-5);
        }
    }

    /**
     * Reads Layout's private regions table; the midpoints taken later pair index 0 with 2 and 1
     * with 3 as the two x and the two y bounds.
     */
    private static int[] region(int id) throws Exception
    {
        return ((int[][]) Emulator.field(Layout.class, "regions"))[id];
    }

    /**
     * Moves a board point into the tile's image: the point loses the home cell's origin and gains
     * borderSize for each tab side that getTileX and getTileY report. With col 1, tileWidth 40,
     * borderSize 8 and getTileX 1, board x 85 becomes 85 + 8 - 40 = 53.
     */
    private static boolean opaque(int id, int x, int y)
    {
        Image image = Viewport.tileImages[id];
        byte type = Viewport.tileTypes[home(id, false)][home(id, true)];
        x += Viewport.getTileX(type) * Viewport.borderSize - home(id, false) * Viewport.tileWidth;
        y += Viewport.getTileY(type) * Viewport.borderSize - home(id, true) * Viewport.tileHeight;
        if (x < 0 || y < 0 || x >= image.getWidth() || y >= image.getHeight())
        {
            return false;
        }
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // The top 8 bits of the ARGB pixel are alpha; any nonzero alpha counts as covered.
        return pixel[0] >>> 24 != 0;
    }

    @Test
    public void levelIsBuiltWithMatchingTabsAndSockets() throws Exception
    {
        // Hard builds 36 tiles.
        Emulator.startLevel(2);
        assertEquals(36, Viewport.tileImages.length);
        assertEquals(3, HG.getScreenId());
        int w = Viewport.tileWidth;
        int h = Viewport.tileHeight;
        int b = Viewport.borderSize;
        for (int id = 0; id < Viewport.cellCount; id++)
        {
            int col = home(id, false);
            int row = home(id, true);
            byte type = Viewport.tileTypes[col][row];
            // flat along the board's border
            assertTrue(col > 0 || (type & 8) == 0);
            assertTrue(row > 0 || (type & 1) == 0);
            // along each inner edge the two tiles together cover the strip exactly once
            for (int d = -b; d < b; d++)
            {
                // col < maxCol skips the last column, which has no right neighbour; id + 1 is the
                // tile to the right and id + cols the tile below.
                for (int t = 0; t < h && col < Viewport.maxCol; t++)
                {
                    assertTrue(opaque(id, (col + 1) * w + d, row * h + t) != opaque(id + 1, (col + 1) * w + d, row * h + t));
                }
                for (int t = 0; t < w && row < Viewport.maxRow; t++)
                {
                    assertTrue(opaque(id, col * w + t, (row + 1) * h + d) != opaque(id + Viewport.cols, col * w + t, (row + 1) * h + d));
                }
            }
        }
    }

    @Test
    public void keysMoveThroughTrayPlaceTakeBackAndReturn() throws Exception
    {
        Emulator.startLevel(0);
        // In the tray, right steps the cursor to 1 and left steps it back to 0.
        Emulator.key(-4);
        assertEquals(1, Viewport.cursor);
        Emulator.key(-3);
        assertEquals(0, Viewport.cursor);
        int id = Viewport.order[0];
        carryHome(id);
        assertEquals(id, Viewport.placed[home(id, false)][home(id, true)]);
        // mode reads 3 while the tile sits on its own cell.
        assertEquals(3, Viewport.mode);
        // Fire on a placed tile takes it back into the tray at the cursor.
        Emulator.key(-5);
        assertEquals(-1, Viewport.placed[home(id, false)][home(id, true)]);
        assertEquals(id, Viewport.order[Viewport.cursor]);
        // '*' toggles redrawNeeded, and the second press sets it back.
        boolean shown = Viewport.redrawNeeded;
        Emulator.key('*');
        assertEquals(!shown, Viewport.redrawNeeded);
        Emulator.key('*');
        // Down past the last row returns to the tray, screen 3.
        while (Viewport.cursorRow < Viewport.maxRow)
        {
            Emulator.key(-2);
        }
        Emulator.key(-2);
        Emulator.waitFor(() -> HG.getScreenId() == 3);
    }

    @Test
    public void touchPicksScrollsLiftsAndPlaces() throws Exception
    {
        Emulator.startLevel(0);
        int[] top = region(Layout.regionTop);
        // The centre of the top region is where the tray tile under the cursor is tapped.
        int x = (top[0] + top[2]) / 2;
        int y = (top[1] + top[3]) / 2;
        int id = Viewport.order[Viewport.cursor];
        // The tap picks the tile and sets mode 5.
        Emulator.tap(x, y);
        assertEquals(5, Viewport.mode);
        int cellX = Viewport.boardX + home(id, false) * Viewport.tileWidth + Viewport.tileWidth / 2;
        int cellY = Viewport.boardY + home(id, true) * Viewport.tileHeight + Viewport.tileHeight / 2;
        // A tap on the home cell places the tile, and screen 4 stays shown.
        Emulator.tap(cellX, cellY);
        assertEquals(4, HG.getScreenId());
        assertEquals(id, Viewport.placed[home(id, false)][home(id, true)]);

        // The left soft key returns to the tray, with no drag left active.
        Emulator.key(-6);
        Emulator.waitFor(() -> HG.getScreenId() == 3);
        assertEquals(0, HG.dragMode);
        // a drag along the tray moves twice as far as the finger, in whole cells
        int cursor = Viewport.cursor;
        int span = Viewport.cellSpanX;
        int trayY = Render.height - 4;
        // The finger travels 5/4 of a cell leftward; doubled, that is 2.5 cells, which rounds down
        // to 2 whole cells, so the cursor rises by 2.
        Emulator.drag(200, trayY, 200 - span / 4, trayY, 200 - span / 2, trayY, 200 - span * 3 / 4, trayY, 200 - span * 5 / 4, trayY);
        assertEquals(cursor + 2, Viewport.cursor);

        // Lets the tray settle before the region positions are read again.
        Emulator.frames(3);
        top = region(Layout.regionTop);
        x = (top[0] + top[2]) / 2;
        y = (top[1] + top[3]) / 2;
        id = Viewport.order[Viewport.cursor];
        cellX = Viewport.boardX + home(id, false) * Viewport.tileWidth + Viewport.tileWidth / 2;
        cellY = Viewport.boardY + home(id, true) * Viewport.tileHeight + Viewport.tileHeight / 2;
        // Presses on the tile, moves 12 px up to lift it, sweeps down to near the board's bottom
        // edge, then drops it on its home cell.
        Emulator.drag(x, y, x, y - 12, x, Viewport.boardY + HG.boardHeight - 10, cellX, cellY);
        assertEquals(id, Viewport.placed[home(id, false)][home(id, true)]);
    }

    @Test
    public void wrongCellsBlinkOnceEveryTileIsPlaced() throws Exception
    {
        Emulator.startLevel(0);
        int id = placeAllButOne();
        // two tiles swapped in a row that does not hold the kept tile's own cell
        int r = home(id, true) == 1 ? 2 : 1;
        Emulator.onUi(() -> {
            // Cell (0, r) gets the tile whose home is (1, r), and cell (1, r) gets the tile whose
            // home is (0, r).
            Viewport.placed[0][r] = (byte) (r * Viewport.cols + 1);
            Viewport.placed[1][r] = (byte) (r * Viewport.cols);
        });
        // Carrying the last tile home fills the board; the two swapped cells make the hint
        // available with hintCells at 2.
        carryHome(id);
        assertTrue(HG.hintAvailable);
        assertEquals(2, HG.hintCells);
        // The hint image appears on a later frame, so the test waits for it.
        Emulator.waitFor(() -> Emulator.field(HG.class, "hintImage") != null);
    }

    @Test
    public void solvingRewardsAndUnlocksOnce() throws Exception
    {
        // Both rounds solve picture 1 and are rewarded, but only the first raises the unlock
        // level.
        for (final int round : new int[] {0, 1})
        {
            Emulator.startLevel(0);
            int credits = Viewport.stats[0];
            int solved = Viewport.stats[1];
            carryHome(placeAllButOne());
            // Screen 7 follows the solved board.
            Emulator.waitFor(() -> HG.getScreenId() == 7);
            long elapsed = TimeDisplay.getElapsed();
            // Credits grow by 11 plus whole seconds under 64 s; 20000 ms elapsed gives 11 + (64001
            // - 20000) / 1000 = 11 + 44 = 55.
            assertEquals(credits + 10 + 1 + (64001 - elapsed) / 1000, Viewport.stats[0]);
            assertEquals(solved + 1, Viewport.stats[1]);
            assertEquals(1, Viewport.currentLevel);
            assertEquals(1, HG.getSaveByte(9));
            // The left soft key continues to a menu page.
            Emulator.key(-6);
            Emulator.waitFor(() -> HG.currentState() != null);
            // The first win shows page 22 before the picture list; the second, with nothing newly
            // unlocked, goes straight to the picture list.
            assertEquals(round == 0 ? 22 : 18, Emulator.page());
            Emulator.key(-5);
            Emulator.waitFor(() -> Emulator.page() == (round == 0 ? 18 : 17));
        }
        // Back from the difficulty page shows the picture list, now with two pictures.
        Emulator.key(-7);
        Emulator.waitFor(() -> Emulator.page() == 18);
        assertArrayEquals(new String[] {"Picture 1", "Picture 2"}, Emulator.labels());
        int[] saved = Viewport.stats.clone();
        // Progress.update brings the zeroed credits back to the stored values, which shows the
        // rewards were saved.
        Emulator.onUi(() -> {
            Viewport.stats[0] = 0;
            Progress.update();
        });
        assertArrayEquals(saved, Viewport.stats);
    }

    @Test
    public void givingUpDealsTheTilesWithoutReward() throws Exception
    {
        Emulator.startLevel(0);
        int credits = Viewport.stats[0];
        int time = Viewport.stats[2];
        // Ten frames pass so the play time grows.
        Emulator.frames(10);
        Emulator.key(-7);
        // Give up is row 3 of the game menu; screen 2 shows first, then screen 7.
        Emulator.choose(3);
        Emulator.waitFor(() -> HG.getScreenId() == 2);
        Emulator.waitFor(() -> HG.getScreenId() == 7);
        // Credits stay unchanged, but play time is still counted, and the state before screen 7
        // was 2.
        assertEquals(credits, Viewport.stats[0]);
        assertTrue(Viewport.stats[2] > time);
        assertEquals(2, HG.previousState);
    }

    @Test
    public void mainMenuLeavesTheLevel() throws Exception
    {
        Emulator.startLevel(0);
        Emulator.key(-7);
        // Main menu is row 4 of the game menu; leaving drops the tile images and stops the level.
        Emulator.choose(4);
        Emulator.waitFor(() -> Emulator.page() == 0);
        assertNull(Viewport.tileImages);
        assertFalse(HG.levelRunning);
    }

    /**
     * On the board every tile fits its own cell among its placed neighbours, and a tile whose tab
     * meets a neighbour's tab is refused with its sound and a vibration.
     */
    @Test
    public void tilesFitTheirOwnCellAndFacingTabsAreRefused() throws Exception
    {
        Emulator.startLevel(2);
        // Fire and up take the tray tile onto the board, screen 4.
        Emulator.key(-5);
        Emulator.key(-1);
        Emulator.waitFor(() -> HG.getScreenId() == 4);
        final int[] pair = {-1, -1};
        Emulator.onUi(() -> {
            // For each tile, every other tile goes home and this tile sits under the cursor at its
            // own cell, where computeCursorState must report mode 1.
            for (int id = 0; id < Viewport.cellCount; id++)
            {
                for (int other = 0; other < Viewport.cellCount; other++)
                {
                    Viewport.placed[home(other, false)][home(other, true)] = (byte) (other == id ? -1 : other);
                }
                Viewport.order[Viewport.cursor] = (byte) id;
                Viewport.cursorCol = home(id, false);
                Viewport.cursorRow = home(id, true);
                Viewport.computeCursorState();
                assertEquals(1, Viewport.mode);
            }
            // The search stops after the first id with bit 2 set that has a partner with bit 8
            // set; the inner loop keeps the last such partner.
            for (int id = 0; id < Viewport.cellCount && pair[0] == -1; id++)
            {
                for (int other = 0; other < Viewport.cellCount; other++)
                {
                    if ((Viewport.tileTypes[home(id, false)][home(id, true)] & 2) != 0 && (Viewport.tileTypes[home(other, false)][home(other, true)] & 8) != 0)
                    {
                        pair[0] = id;
                        pair[1] = other;
                    }
                }
            }
            // The board is cleared so that only the chosen pair is tested.
            for (int col = 0; col < Viewport.cols; col++)
            {
                for (int row = 0; row < Viewport.rows; row++)
                {
                    Viewport.placed[col][row] = -1;
                }
            }
            // The partner sits at (2, 2) and the tile is held at (1, 2), just left of it, so the
            // tile's bit-2 edge faces the partner's bit-8 edge.
            Viewport.placed[2][2] = (byte) pair[1];
            Viewport.order[Viewport.cursor] = (byte) pair[0];
            Viewport.cursorCol = 1;
            Viewport.cursorRow = 2;
            Viewport.computeCursorState();
        });
        // Mode 0 marks the spot as refused.
        assertEquals(0, Viewport.mode);
        // Fire is refused: cell (1, 2) stays empty and the tile stays in the tray.
        Emulator.key(-5);
        assertEquals(-1, Viewport.placed[1][2]);
        assertEquals(pair[0], Viewport.order[Viewport.cursor]);
    }

    /**
     * Leaving the tray for the board moves the hole to the cursor and keeps the tray's order.
     */
    @Test
    public void removeFromOrderMovesTheHoleUnderTheCursor() throws Exception
    {
        Emulator.startLevel(0);
        Emulator.onUi(() -> {
            Viewport.order = new byte[] {3, -1, 5, 7, -1};
            Viewport.orderLength = 5;
            Viewport.cursor = 3;
            // The gap at 1 lies before cursor 3, so 5 slides left into it, the gap lands at 2, and
            // the cursor follows it to 2.
            Viewport.removeFromOrder();
            assertArrayEquals(new byte[] {3, 5, -1, 7, -1}, Viewport.order);
            assertEquals(2, Viewport.cursor);
            Viewport.order = new byte[] {3, 5, 7, 2, -1};
            Viewport.cursor = 1;
            // The only gap lies after the cursor, so 5, 7 and 2 slide right into it, opening the
            // gap at the cursor, which stays 1.
            Viewport.removeFromOrder();
            assertArrayEquals(new byte[] {3, -1, 5, 7, 2}, Viewport.order);
            assertEquals(1, Viewport.cursor);
        });
    }
}
