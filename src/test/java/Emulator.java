import java.lang.reflect.Field;
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator inside the test JVM and works it through its canvas, as the
 * device does. Each test class runs in a JVM of its own.
 */
final class Emulator
{
    static y canvas;

    interface Check
    {
        boolean holds() throws Exception;
    }

    interface Step
    {
        void run() throws Exception;
    }

    /**
     * Starts the MIDlet once; answered also says No to the sound question, so the main menu shows.
     */
    static void start(boolean answered) throws Exception
    {
        if (canvas == null)
        {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "HG"});
            waitFor(() -> HG.instance != null && Display.getDisplay(HG.instance).getCurrent() instanceof y);
            canvas = (y) Display.getDisplay(HG.instance).getCurrent();
            if (answered)
            {
                waitFor(() -> page() == 2);
                key(-2);
                key(-5);
                waitFor(() -> page() == 0);
            }
        }
    }

    /**
     * Back to the main menu with nothing else shown, run on the MIDlet's own thread.
     */
    static void mainMenu() throws Exception
    {
        start(true);
        onUi(() -> {
            Control.exit();
            HG.setScreen(-1);
            HG.postCommand(0);
        });
        waitFor(() -> page() == 0 && !HG.isSuspended() && field(HG.currentState(), "rowTops") != null
            && ((Byte) field(HG.class, "transitionDirection")) == 0);
    }

    /**
     * Runs the step between two frames on the MIDlet's thread; what it throws is thrown here.
     */
    static void onUi(Step step) throws Exception
    {
        final Object[] result = {null};
        Display.getDisplay(HG.instance).callSerially(() -> {
            try
            {
                step.run();
                result[0] = "done";
            } catch (Throwable t)
            {
                result[0] = t;
            }
        });
        waitFor(() -> result[0] != null);
        if (result[0] instanceof Error)
        {
            throw (Error) result[0];
        }
        if (result[0] instanceof Exception)
        {
            throw (Exception) result[0];
        }
    }

    static void waitFor(Check condition) throws Exception
    {
        for (int i = 0; i < 150; i++)
        {
            try
            {
                if (condition.holds())
                {
                    return;
                }
            } catch (Exception e)
            {
                // not there yet
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out: page " + page() + ", screen " + HG.getScreenId() + ", state " + field(HG.class, "state"));
    }

    static void frames(int n) throws Exception
    {
        Thread.sleep(110L * n);
    }

    static void key(int code) throws Exception
    {
        canvas.keyPressed(code);
        frames(2);
        canvas.keyReleased(code);
        frames(3);
    }

    static void tap(int x, int y) throws Exception
    {
        canvas.pointerPressed(x, y);
        frames(2);
        canvas.pointerReleased(x, y);
        frames(3);
    }

    /**
     * Presses at the first point, moves through the others a frame apart, and lets go at the last.
     */
    static void drag(int... points) throws Exception
    {
        canvas.pointerPressed(points[0], points[1]);
        frames(2);
        for (int i = 2; i < points.length; i += 2)
        {
            canvas.pointerDragged(points[i], points[i + 1]);
            frames(2);
        }
        canvas.pointerReleased(points[points.length - 2], points[points.length - 1]);
        frames(3);
    }

    // A static field when owner is a class, else the object's own
    private static Field find(Object owner, String name) throws Exception
    {
        Field f = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object field(Object owner, String name) throws Exception
    {
        return find(owner, name).get(owner instanceof Class ? null : owner);
    }

    static void setField(Object owner, String name, Object value) throws Exception
    {
        find(owner, name).set(owner instanceof Class ? null : owner, value);
    }

    static int page()
    {
        try
        {
            return (Integer) field(HG.currentState(), "page");
        } catch (Exception e)
        {
            return -1;
        }
    }

    static String[] labels() throws Exception
    {
        Widget[] rows = (Widget[]) field(HG.currentState(), "rows");
        String[] labels = new String[rows.length];
        for (int i = 0; i < rows.length; i++)
        {
            labels[i] = rows[i].label;
        }
        return labels;
    }

    static int focus() throws Exception
    {
        return (Integer) field(HG.currentState(), "focus");
    }

    // Moves down to the row and selects it
    static void choose(int row) throws Exception
    {
        for (int i = 0; i < row; i++)
        {
            key(-2);
        }
        key(-5);
    }

    /**
     * Picks picture 0 and the difficulty from the menus and waits for the tray.
     */
    static void startLevel(int difficulty) throws Exception
    {
        mainMenu();
        key(-5);
        waitFor(() -> page() == 18);
        key(-5);
        waitFor(() -> page() == 17);
        choose(difficulty);
        waitFor(() -> HG.getScreenId() == 3 && HG.boardReady && Viewport.inputActive && HG.currentState() == null);
        waitFor(() -> ((Byte) field(HG.class, "transitionDirection")) == 0);
    }
}
