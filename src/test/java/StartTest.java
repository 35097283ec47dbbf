/*
 * Tests drive the game through Emulator. They cover the path from the splash screen through the
 * sound question to the main menu, the reading of the save record, and the loading of level data.
 * Each test starts the emulator and polls waitFor until the game reaches the expected state before
 * asserting.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;

import org.junit.Test;

public class StartTest
{
    @Test
    public void splashThenSoundQuestionThenMainMenu() throws Exception
    {
        Emulator.start(false);
        // any key ends the splash before its 3 seconds are up
        Emulator.waitFor(() -> HG.ready && HG.currentState() == null);
        Emulator.key('5');
        // Key '5' ends the splash, and page 2 then shows the two-option question, whose state has
        // type 3.
        Emulator.waitFor(() -> Emulator.page() == 2);
        assertEquals(3, HG.currentState().type);
        assertArrayEquals(new String[] {"Yes", "No"}, Emulator.labels());

        // Answering with key -5 returns to page 0 and stores 50 in save byte 4.
        Emulator.key(-5);
        Emulator.waitFor(() -> Emulator.page() == 0);
        assertEquals(50, HG.getSaveByte(4));
        assertArrayEquals(new String[] {"Play", "Settings", "Help", "Statistics", "More games", "Exit"}, Emulator.labels());

        // These three moves leave focus on index 1, and key -6 then opens page 19.
        Emulator.key(-2);
        Emulator.key(-2);
        Emulator.key(-1);
        assertEquals(1, Emulator.focus());
        Emulator.key(-6);
        Emulator.waitFor(() -> Emulator.page() == 19);
    }

    /**
     * The save record is read once: its first byte is the stored length, and bytes past it stay
     * 0; a record that cannot be read gives the defaults.
     */
    @Test
    public void saveRecordIsReadByItsLengthElseDefaults() throws Exception
    {
        Emulator.start(false);
        Emulator.waitFor(() -> HG.ready);
        Emulator.onUi(() -> {
            DataOutputStream out = Render.openRecordOutput(0);
            // Length byte 3 limits the read to {7, 39, 5}, so save byte i is record byte i+1 and
            // the trailing 9s are ignored.
            out.write(new byte[] {3, 7, 39, 5, 9, 9});
            Render.closeRecord();
            // Clearing the cached saveData makes the next getSaveByte reread the record.
            Emulator.setField(HG.class, "saveData", null);
            assertEquals(39, HG.getSaveByte(1));
            assertEquals(5, HG.getSaveByte(2));
            assertEquals(0, HG.getSaveByte(3));
            assertEquals(0, HG.getSaveByte(10));

            // An empty record cannot be read, so the defaults apply, such as 35 for byte 1.
            Render.openRecordOutput(0);
            Render.closeRecord();
            Emulator.setField(HG.class, "saveData", null);
            assertEquals(35, HG.getSaveByte(1));
            assertEquals(0, HG.getSaveByte(9));
        });
    }

    @Test
    public void levelDataIsReadFromZcf() throws Exception
    {
        Emulator.start(false);
        // Waits until the level entries are set before checking the parsed values.
        Emulator.waitFor(() -> HG.levelEntries != null);
        assertEquals(10, HG.levelCount);
        assertEquals(180, HG.boardWidth);
        assertEquals(180, HG.boardHeight);
        assertEquals(3, HG.getLevelCount());
        assertArrayEquals(new byte[] {36, 36, 5}, HG.levelEntries[1]);
        assertEquals(40, HG.getLevelId(2));
        assertEquals(16, HG.tileGrid.length);
        assertTrue(HG.tileGrid[15][2] == 5 && HG.tileGrid[0][8] == -1);
    }
}
