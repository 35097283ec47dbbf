/**
 * Constructs an Item whose offset, width, height and colours are fixed values or Render colour
 * entries.
 */
public final class PanelItem extends Item
{

    public PanelItem(int x, int y)
    {
        super(x, y);
        offsetY = 1;
        borderColor = Render.getColor(5);
        shadowColor = Render.getColor(6);
        width = 1;
        height = Render.getColor(7);
        highlightColor = Render.getColor(8);
    }
}
