/**
 * Defines the background loader thread.
 */

final class LoaderThread extends Thread
{
    protected int action;
    protected int param;
    protected int result;
    protected int progress;

    /**
     * Create a new loader thread.
     * 
     * @param action The action to be performed.
     * @param param The parameter associated to the action.
     */
    protected LoaderThread(int action, int param)
    {
        super();
        progress = 0;
        this.action = action;
        this.param = param;
        result = -1;
    }

    /**
     * Runs the loading work for the action.
     */
    public final void run()
    {
        try
        {
            // Action 0 loads the game. HG.ready is set after the base resources load but before
            // fonts, images and controls, so readers of it may still see those unloaded.
            switch (action)
            {
                case 0:
                    HG.initFlagTable();
                    Render.initResources();
                    Render.loadResource("/gt");
                    Render.loadResource("/c");
                    Render.loadResource("/f");
                    HG.ready = true;
                    Render.loadFonts();
                    Render.loadImages();
                    Control.initControl();
                    break;
                default:
                    break;
            }

            // Runs for every action, even one with no loading work.
            result = HG.loadGameData(action);

            Render.setLoading(true);
            Render.finishLoad();
            Control.reset();
            progress = 100;

            // Waits briefly at 100 percent progress before the finished callback.
            HG.sleepFor(200L);

            HG.resetLevel(action);

            System.gc();
        }
        catch (Throwable e)
        {
            // Any failure leaves progress short of 100 and skips the completion callbacks.
            result = -1;
            e.getMessage();
        }

        return;
    }
}
