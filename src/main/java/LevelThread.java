import javax.microedition.lcdui.Image;

/**
 * Builds a level's pieces in the background: the shape sheets for the level's tile size, the
 * picture, and one image per tile holding the picture's pixels under the tile's mask.
 */
final class LevelThread extends Thread
{
    // How a tile side meets its neighbour
    private static final int FLAT = 0;
    private static final int SOCKET = 1;
    private static final int TAB = 2;

    private int w;
    private int h;
    private int border;
    private int innerH;

    public final void run()
    {
        w = Viewport.tileWidth;
        h = Viewport.tileHeight;
        border = Viewport.borderSize;
        innerH = h - (border << 1);

        // Centre frames as {cell offset, left side, right side}, in the order extractTile reads
        Viewport.sheetTriple = buildSheet(w, new int[] {0},
            new int[][] {{0, SOCKET, FLAT}, {0, FLAT, SOCKET}, {0, SOCKET, SOCKET}});
        Viewport.sheetQuad = buildSheet(w + border, new int[] {0, border},
            new int[][] {{0, FLAT, TAB}, {border, TAB, FLAT}, {0, SOCKET, TAB}, {border, TAB, SOCKET}});
        Viewport.sheetSingle = buildSheet(w + (border << 1), new int[] {border}, new int[][] {{border, TAB, TAB}});

        Viewport.loadPage(Viewport.maxLevel);
        Image page = Viewport.pageImage;
        Image[] images = new Image[Viewport.cols * Viewport.rows];
        for (int row = 0; row < Viewport.rows; row++)
        {
            for (int col = 0; col < Viewport.cols; col++)
            {
                byte type = Viewport.getTileType(col, row);
                Viewport.extractTile(type, col, row);
                int tw = Viewport.tileDrawW;
                int th = Viewport.tileDrawH;
                int[] rgb = new int[tw * th];
                page.getRGB(rgb, 0, tw, col * w - Viewport.getTileX(type) * border, row * h - Viewport.getTileY(type) * border, tw, th);
                for (int i = 0; i < rgb.length; i++)
                {
                    if (Viewport.tilePixels[i] != 0)
                    {
                        rgb[i] = 0;
                    }
                }
                images[row * Viewport.cols + col] = Image.createRGBImage(rgb, tw, th, true);
            }
        }
        Viewport.tileImages = images;
        HG.levelRunning = true;
        Viewport.inputActive = true;
        HG.boardReady = true;
    }

    /**
     * A sheet holds five edge strips (width by border) per cell offset, then the centre frames
     * (width by innerH). The strips are, in order: solid, tab above, socket at the top, socket at
     * the bottom, tab below. Pixels are 0 inside the piece and 1 outside.
     */
    private byte[] buildSheet(int width, int[] offsets, int[][] centres)
    {
        int strips = 5 * offsets.length;
        byte[] sheet = new byte[width * (border * strips + innerH * centres.length)];
        int i = 0;
        for (int s = 0; s < strips; s++)
        {
            int kind = s / offsets.length;
            int ox = offsets[s % offsets.length];
            for (int y = 0; y < border; y++)
            {
                for (int x = 0; x < width; x++)
                {
                    int cx = x - ox;
                    boolean inside = cx >= 0 && cx < w;
                    switch (kind)
                    {
                        case 1:
                            inside = inside && tab(border - 1 - y, cx, w);
                            break;
                        case 2:
                            inside = inside && !tab(y, cx, w);
                            break;
                        case 3:
                            inside = inside && !tab(border - 1 - y, cx, w);
                            break;
                        case 4:
                            inside = inside && tab(y, cx, w);
                            break;
                        default:
                            break;
                    }
                    sheet[i++] = (byte) (inside ? 0 : 1);
                }
            }
        }
        for (int f = 0; f < centres.length; f++)
        {
            int ox = centres[f][0];
            for (int y = 0; y < innerH; y++)
            {
                for (int x = 0; x < width; x++)
                {
                    int cx = x - ox;
                    boolean inside;
                    if (cx < 0)
                    { inside = centres[f][1] == TAB && tab(-1 - cx, y, innerH); }
                    else if (cx >= w)
                    { inside = centres[f][2] == TAB && tab(cx - w, y, innerH); }
                    else if (cx < border && centres[f][1] == SOCKET)
                    { inside = !tab(cx, y, innerH); }
                    else if (cx >= w - border && centres[f][2] == SOCKET)
                    { inside = !tab(w - 1 - cx, y, innerH); }
                    else
                    { inside = true; }
                    sheet[i++] = (byte) (inside ? 0 : 1);
                }
            }
        }
        return sheet;
    }

    /**
     * Whether a tab covers position pos along a side of length len, at distance d from its own
     * piece; it widens outwards so the pieces hold together.
     */
    private static boolean tab(int d, int pos, int len)
    {
        return Math.abs((pos << 1) - len + 1) <= (len / 6 + d / 2) << 1;
    }
}
