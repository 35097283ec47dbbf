/**
 * Ends a level that is left before it is solved; its play time still counts in the statistics.
 */
final class GameSession
{
    // The level is given up
    static void finish()
    {
        if (HG.levelRunning)
        {
            HG.levelRunning = false;
            Viewport.stats[2] = (int) Math.min(1800000000L, Viewport.stats[2] + TimeDisplay.getElapsed());
            Progress.save();
        }
    }

    // The level is left for the main menu, and its images with it
    static void abandon()
    {
        finish();
        Render.freeResources(2);
    }
}
