/*
 * Opens the more-games overlay from the fifth main-menu row and checks what it read from its list
 * resource. It then moves the overlay's cursor with left and right. The link request that
 * MicroEmulator reports through its Message listener is caught, and the back corner must then
 * close the overlay.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class MoreGamesTest
{
    @Test
    public void openMoveSelectAndBack() throws Exception
    {
        // Each platform request shows up as a message, so titles and texts are gathered to find
        // the requested link.
        List<String> requests = new ArrayList<String>();
        Message.addListener((level, title, text, error) -> requests.add(title + " " + text));
        Emulator.mainMenu();
        Emulator.choose(4);
        Emulator.waitFor(() -> Control.isOverlayActive());
        MoreGamesMenu menu = Control.overlay;
        // /mi has a blank line after each game, which the list reads past
        assertEquals(2, menu.gameCount);
        assertNotNull(menu.gameIcon);
        assertEquals("A placeholder entry: its link names this machine.", String.join(" ", menu.lines));
        // Right moves the cursor to 2, and two presses of left then leave it there.
        Emulator.key(-4);
        assertEquals(2, menu.cursor);
        Emulator.key(-3);
        Emulator.key(-3);
        assertEquals(2, menu.cursor);
        // The left soft key selects the entry, which asks the platform to open the second game's
        // link.
        Emulator.key(-6);
        Emulator.waitFor(() -> String.join("", requests).contains("http://localhost/games/2"));
        // a tap on the right soft-key corner is the back key
        Emulator.tap(235, 315);
        Emulator.waitFor(() -> !Control.isOverlayActive() && Emulator.page() == 0);
        assertFalse(Control.isOverlayActive());
        assertTrue(HG.currentState() != null);
    }
}
