/**
 * Item preset with colour-table entries for its border, shadow, height and highlight.
 */
public final class PanelItem extends Item
{

    public PanelItem(int x, int y)
    {
        super(x, y);
        offsetY = 1;
        borderColor = Render.color(5);
        shadowColor = Render.color(6);
        width = 1;
        // Height comes from the colour table entry 7 rather than a pixel constant.
        height = Render.color(7);
        highlightColor = Render.color(8);
    }
}
