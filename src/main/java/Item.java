/**
 * Styling of the menu rows. The fields are static, so the item built last styles every row.
 */
public class Item
{
    public static int x;
    public static int width;
    public static int height;
    public static int offsetY;
    public static int borderColor;
    public static int shadowColor;
    public static int highlightColor;

    /**
     * x is the centre line of the rows and y the offset of their content.
     */
    public Item(int x, int y)
    {
        Item.x = x;
        offsetY = y;
    }
}
