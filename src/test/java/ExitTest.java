/*
 * Checks that selecting the sixth main-menu row, reached by five presses of down, clears HG's
 * running flag.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest
{
    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        Emulator.mainMenu();
        Emulator.choose(5);
        Emulator.waitFor(() -> !(Boolean) Emulator.field(HG.class, "running"));
        assertFalse((Boolean) Emulator.field(HG.class, "running"));
    }
}
