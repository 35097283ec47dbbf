import javax.microedition.lcdui.Graphics;

/**
 * A menu row: a label that sends its command when selected. position grows while the row has the
 * focus and gives the height of its highlight bar.
 */
public class Widget
{
    public boolean focusable;
    public int position;
    public String label;
    public int command;
    public int arg;

    public Widget()
    {
    }

    /**
     * A command of -1 makes a plain line of text that cannot take the focus.
     */
    public Widget(String label, int command, int arg)
    {
        this.label = label;
        this.command = command;
        this.arg = arg;
        focusable = command != -1;
    }

    public void resetScroll()
    {
        position = 0;
    }

    /**
     * Select (6) and the left soft key (7) send the row's command.
     */
    public boolean handleKey(int key)
    {
        if (focusable && (key == 6 || key == 7))
        {
            HG.handleCommand(command, arg);
            return true;
        }
        return false;
    }

    /**
     * A plain row has no parts of its own to tap; Control selects it as a whole.
     */
    public boolean handlePointer(int x, int y, boolean pressed)
    {
        return false;
    }

    public boolean pointerIgnored(int x, int y, int row)
    {
        return !focusable;
    }

    public boolean isFocusable()
    {
        return focusable;
    }

    /**
     * Draws the label centred on the row that starts at Control.top.
     */
    public void drawSpeaker(Graphics graphics)
    {
        Render.drawString(graphics, Item.x, Control.top + Item.height / 2, label, 1, 3, 1,
            Render.getColor(focusable ? 18 : 23), Render.getColor(19));
    }
}
