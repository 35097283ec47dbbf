/*
 * Drives the menus through the emulated canvas with key codes and taps, then reads private fields
 * of the current state (page, rows, focus, lines) by reflection to see what is shown. The tests
 * cover the picture and difficulty pickers, settings kept by OK or dropped by Back, help
 * scrolling, statistics, the in-game menu, pausing and tap handling. Within one test, later steps
 * depend on the focus row that earlier steps leave behind.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class MenuTest
{
    /**
     * Joins the page's text lines with newlines, so a help or statistics page can be matched as
     * one string.
     */
    private static String text() throws Exception
    {
        return String.join("\n", (String[]) Emulator.field(HG.currentState(), "lines"));
    }

    @Test
    public void playListsUnlockedPicturesByPageThenDifficultyStartsLevel() throws Exception
    {
        Emulator.mainMenu();
        // Set on the MIDlet's thread; level 5 unlocks six pictures, four on the first page and two
        // on the second.
        Emulator.onUi(() -> Viewport.currentLevel = 5);
        Emulator.key(-5);
        Emulator.waitFor(() -> Emulator.page() == 18);
        assertArrayEquals(new String[] {"Picture 1", "Picture 2", "Picture 3", "Picture 4"}, Emulator.labels());
        Emulator.key(-4);
        assertArrayEquals(new String[] {"Picture 5", "Picture 6"}, Emulator.labels());
        // A second right press on the last page stays there.
        Emulator.key(-4);
        assertEquals(1, Viewport.pageIndex);
        // Left returns to the first page, down moves to Picture 2, and fire opens the difficulty
        // page.
        Emulator.key(-3);
        Emulator.key(-2);
        Emulator.key(-5);
        Emulator.waitFor(() -> Emulator.page() == 17);
        assertEquals(1, Control.getSelection());
        assertArrayEquals(new String[] {"Easy (16 pieces)", "Medium (25 pieces)", "Hard (36 pieces)"}, Emulator.labels());
        // Medium is the second row; its 25 pieces make a board of 5 columns.
        Emulator.key(-2);
        Emulator.key(-5);
        Emulator.waitFor(() -> HG.getScreenId() == 3 && Viewport.inputActive);
        assertEquals(1, Viewport.levelIndex);
        assertEquals(1, Viewport.maxLevel);
        assertEquals(5, Viewport.cols);
        // Resets the unlock level for the other tests of this class, which share this JVM.
        Emulator.onUi(() -> Viewport.currentLevel = 0);
    }

    @Test
    public void settingsAreKeptByOkAndRestoredByBack() throws Exception
    {
        Emulator.mainMenu();
        // The second main-menu row opens settings as page 19.
        Emulator.key(-2);
        Emulator.key(-5);
        Emulator.waitFor(() -> Emulator.page() == 19);
        SoundButton colours = (SoundButton) Emulator.field(HG.currentState(), "colours");
        int first = (Integer) Emulator.field(colours, "colorIndex");
        // the page opens on one of the colour sets, 35 and every fourth entry after it
        assertTrue(first >= 35 && first < Render.listHeight() && (first - 35) % 4 == 0);
        // Right steps four entries on and wraps to 35 once it reaches the list's end; with a list
        // height of 43, 39 + 4 = 43 is not below it, so it becomes 35.
        Emulator.key(-4);
        int chosen = (Integer) Emulator.field(colours, "colorIndex");
        assertEquals(first + 4 >= Render.listHeight() ? 35 : first + 4, chosen);
        // Fire on the colour row stores the choice in save byte 1 at once.
        Emulator.key(-5);
        assertEquals(chosen, HG.getSaveByte(1));
        // The sound row shows off because start answered No to the sound question; fire turns it
        // on and the focus stays on row 1.
        Emulator.key(-2);
        assertEquals("Sound: off", Emulator.labels()[1]);
        Emulator.key(-5);
        assertEquals("Sound: on", Emulator.labels()[1]);
        assertEquals(1, Emulator.focus());
        // Row 2 is OK, which returns to the main menu and keeps both settings.
        Emulator.key(-2);
        Emulator.key(-5);
        Emulator.waitFor(() -> Emulator.page() == 0);
        assertEquals(chosen, HG.colorScheme);
        assertTrue(HG.soundEnabled);
        // Record 0 holds the colour scheme in its third byte, after two bytes that are skipped.
        DataInputStream saved = Render.openRecordInput(0);
        saved.readByte();
        saved.readByte();
        assertEquals(chosen, saved.readByte());

        // The main menu keeps its focus on the settings row, so fire reopens settings.
        assertEquals(1, Emulator.focus());
        Emulator.key(-5);
        Emulator.waitFor(() -> Emulator.page() == 19);
        // A new colour is picked, then Back (-7) drops it: save byte 1 and colorScheme go back to
        // the value kept by OK.
        Emulator.key(-4);
        Emulator.key(-5);
        assertFalse(chosen == HG.getSaveByte(1));
        Emulator.key(-7);
        Emulator.waitFor(() -> Emulator.page() == 0);
        assertEquals(chosen, HG.getSaveByte(1));
        assertEquals(chosen, HG.colorScheme);
    }

    @Test
    public void helpScrollsAndStatisticsShowTheSavedRecord() throws Exception
    {
        Emulator.mainMenu();
        // The third row opens help as page 20.
        Emulator.key(-2);
        Emulator.key(-2);
        Emulator.key(-5);
        Emulator.waitFor(() -> Emulator.page() == 20);
        assertTrue(text().contains("Arrow keys, 2, 4, 6, 8:\nmove the cursor"));
        // Down scrolls the help text, so scroll rises above 0.
        Emulator.key(-2);
        assertTrue((Integer) Emulator.field(HG.currentState(), "scroll") > 0);
        Emulator.key(-7);
        Emulator.waitFor(() -> Emulator.page() == 0);

        // The stats are saved and the credits then zeroed in memory, so the statistics page
        // showing 120 proves it reads the saved record.
        Emulator.onUi(() -> {
            Viewport.stats[0] = 120;
            Viewport.stats[1] = 3;
            // 3723000 ms is 1 h 2 min 3 s, shown as 1:02:03.
            Viewport.stats[2] = 3723000;
            Progress.save();
            Viewport.stats[0] = 0;
        });
        // Focus stays on the help row, so one press of down reaches statistics.
        assertEquals(2, Emulator.focus());
        Emulator.key(-2);
        Emulator.key(-5);
        Emulator.waitFor(() -> Emulator.page() == 21);
        assertEquals("Credits: 120\nSolved pictures: 3\nPlay time: 1:02:03", text());
    }

    @Test
    public void gameMenuAndHelpOpenOverTheLevel() throws Exception
    {
        Emulator.startLevel(0);
        // The right soft key during a level opens the game menu as page 1.
        Emulator.key(-7);
        Emulator.waitFor(() -> Emulator.page() == 1);
        assertArrayEquals(new String[] {"Continue", "Help", "Settings", "Give up", "Main menu"}, Emulator.labels());
        // Continue closes the menu and returns to the level, with no menu state left.
        Emulator.key(-5);
        Emulator.waitFor(() -> HG.currentState() == null);
        // '#' opens help over the level as page 23; back returns to tray screen 3.
        Emulator.key('#');
        Emulator.waitFor(() -> Emulator.page() == 23);
        Emulator.key(-7);
        Emulator.waitFor(() -> HG.currentState() == null);
        assertEquals(3, HG.getScreenId());
    }

    @Test
    public void pauseByKeyOrPauseAppResumesByKeyOrTap() throws Exception
    {
        Emulator.mainMenu();
        // '0' toggles the pause on and off.
        Emulator.key('0');
        assertTrue(HG.isSuspended());
        Emulator.key('0');
        assertFalse(HG.isSuspended());
        // pauseApp, called directly from the test thread, also pauses; a tap anywhere resumes.
        HG.instance.pauseApp();
        assertTrue(HG.isSuspended());
        Emulator.tap(120, 160);
        assertFalse(HG.isSuspended());
    }

    @Test
    public void tapsSelectEntriesAndCornersActAsSoftKeys() throws Exception
    {
        Emulator.mainMenu();
        // rowTops holds the top y of each row, so a tap 5 px below row 3's top selects statistics.
        int[] tops = (int[]) Emulator.field(HG.currentState(), "rowTops");
        Emulator.tap(120, tops[3] + 5);
        Emulator.waitFor(() -> Emulator.page() == 21);
        // The bottom-right corner acts as the right soft key (back); the main menu then keeps the
        // focus on the tapped row 3.
        Emulator.tap(235, 315);
        Emulator.waitFor(() -> Emulator.page() == 0);
        assertEquals(3, Emulator.focus());
        // The bottom-left corner acts as the left soft key and selects the focused row, so
        // statistics opens again.
        Emulator.tap(5, 315);
        Emulator.waitFor(() -> Emulator.page() == 21);
        // overlay is read as a static field of the state's class; null means the tap opened no
        // overlay.
        assertNull(HG.currentState().getClass().getDeclaredField("overlay").get(null));
    }
}
