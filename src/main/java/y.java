/*
 * Forwards every canvas callback to static handlers in HG and keeps no state of its own. Painting,
 * key presses and releases, and size changes pass straight through. Pointer press, drag and
 * release reach HG.setPointer tagged 2, 3 and 1.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas: it draws through HG.paint and hands keys and pointer events to HG.
 */
public final class y extends Canvas
{
    public y()
    {
        // Full-screen mode gives HG the whole display, with no title or command area drawn by the
        // platform.
        setFullScreenMode(true);
    }

    protected void paint(Graphics g)
    {
        HG.paint(g);
    }

    protected void keyPressed(int keyCode)
    {
        HG.setKeyState(keyCode, true);
    }

    protected void keyReleased(int keyCode)
    {
        HG.setKeyState(keyCode, false);
    }

    protected void pointerPressed(int x, int y)
    {
        HG.setPointer(x, y, 2);
    }

    protected void pointerDragged(int x, int y)
    {
        HG.setPointer(x, y, 3);
    }

    protected void pointerReleased(int x, int y)
    {
        HG.setPointer(x, y, 1);
    }

    protected void sizeChanged(int w, int h)
    {
        HG.setScreenSize(w, h);
    }
}
