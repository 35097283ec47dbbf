/*
 * Layout keeps the screen's hit rectangles in a static table indexed by region id, each stored as
 * inclusive {x1, y1, x2, y2} bounds. layoutRegions must run before setRegion or isInRegion,
 * because it allocates the table and fills it from Render's screen size, Viewport's cell span and
 * HG's board size. Pointer code then tests points with isInRegion. The two speaker regions are
 * filled in later by SoundButton's drawing. updateVisibility sets the hidden flag that
 * isPointerInside reads.
 */
import javax.microedition.lcdui.Graphics;

public final class Layout
{
    // region ids
    public static int regionLeftKey;
    public static int regionCenterKey;
    public static int regionRightKey;
    public static int regionScroll;
    public static int regionBar;
    public static int regionLeftTab;
    public static int regionRightTab;
    public static int regionTop;
    public static int regionSpeakerLeft;
    public static int regionSpeakerRight;
    public static int regionHeader;
    /**
     * Twelve rows (ids 0 to 11). Row 0 and regionTop are only ever given the empty reset rectangle
     * by layoutRegions.
     */
    private static int regionCount;

    // region slot indexing: {x1, y1, x2, y2}
    private static int indexY1;
    private static int indexX2;
    private static int indexY2;
    private static int slotCount;

    /**
     * Stays null until layoutRegions runs, so setRegion or isInRegion called earlier throws
     * NullPointerException.
     */
    private static int[][] regions;

    private static boolean hidden;

    public static int barHeight;
    public static int tabY;
    public static int tabBottomY;
    public static int margin;

    static
    {
        hidden = false;
        regionLeftKey = 1;
        regionCenterKey = 2;
        regionRightKey = 3;
        regionScroll = 4;
        regionBar = 5;
        regionLeftTab = 6;
        regionRightTab = 7;
        regionTop = 8;
        regionSpeakerLeft = 9;
        regionSpeakerRight = 10;
        regionHeader = 11;
        regionCount = regionHeader + 1;
        indexY1 = 1;
        indexX2 = 2;
        indexY2 = 3;
        slotCount = 4;
        barHeight = 0;
        tabY = 0;
        tabBottomY = 0;
        margin = 2;
    }

    /**
     * Hides when there is no board width. Otherwise shows when the screen is at least the board
     * width plus two image-6 widths wide, or at least 1.5 board heights plus two image-6 heights
     * tall. For example, with boardHeight 100 and image height 20, a height of 190 or more is
     * enough.
     */
    public static void updateVisibility()
    {
        if (HG.boardWidth == 0)
        {
            hidden = true;

            return;
        }

        if ((Render.width >= HG.boardWidth + (Render.getImageWidth(6) << 1))
            || (Render.height >= HG.boardHeight + (HG.boardHeight / 2) + (Render.getImageHeight(6) << 1)))
        {
            hidden = false;

            return;
        }

        hidden = true;
    }

    public static boolean isHidden()
    {
        return hidden;
    }

    public static void layoutRegions()
    {
        // barHeight, tabY and tabBottomY are computed before any rectangle because the rectangles
        // below use them.
        regions = null;
        barHeight = 2 + Render.getImageWidth(5);
        tabY = ((Render.height - ((Viewport.cellSpanY - Render.getImageHeight(5)) / 2)) - 1);
        tabBottomY = ((Render.height - Viewport.cellSpanY) - Render.getImageHeight(6));
        regions = new int[regionCount][slotCount];

        for (int region = 0; region < regionCount; region++)
        {
            // A reset to -1 with size -1 stores x2 = y2 = -2, below x1 and y1, so no point matches
            // a region until it is set again.
            setRegion(region, -1, -1, -1, -1);
        }

        setRegion(regionLeftKey, (Render.width - Render.getImageWidth(6)),
            ((Render.height - 1) - Viewport.cellSpanY) - Render.getImageHeight(6), Render.getImageWidth(6), Render.getImageHeight(6));
        setRegion(regionCenterKey, -2, -2, Render.getImageWidth(6) + 5, Render.getImageHeight(6) + 5);
        setRegion(regionRightKey, -2, tabBottomY - 2, Render.getImageWidth(6) + 5, Render.getImageHeight(6) + 5);
        setRegion(regionScroll, Viewport.boardX + margin, Viewport.boardY + margin,
            HG.boardWidth - (margin << 1), HG.boardHeight - (margin << 1));
        setRegion(regionBar, barHeight, Render.height - Viewport.cellSpanY,
            Render.width - (barHeight << 1), Viewport.cellSpanY);
        setRegion(regionLeftTab, 0, tabY - Render.getImageHeight(5), barHeight, Render.getImageHeight(5));
        setRegion(regionRightTab, Render.width - barHeight, tabY - Render.getImageHeight(5), barHeight, Render.getImageHeight(5));
        setRegion(regionHeader, -2, Render.height - Viewport.cellSpanY, Render.width + 2,
            Viewport.cellSpanY + 2);
    }

    /**
     * The far edge is stored as x + w and tested inclusively, so a width w covers w + 1 columns.
     * For example, x 10 and w 5 accept x from 10 to 15.
     */
    public static void setRegion(int region, int x, int y, int w, int h)
    {
        regions[region][0] = x;
        regions[region][indexY1] = y;
        regions[region][indexX2] = x + w;
        regions[region][indexY2] = y + h;
    }

    public static boolean isInRegion(int region, int x, int y)
    {
        if ((x >= regions[region][0]) && (x <= regions[region][indexX2]) && (y >= regions[region][indexY1]) &&
            (y <= regions[region][indexY2]))
        {
            return true;
        }

        return false;
    }

    /**
     * When suspended, or on any screen other than 3 or 4, this tests a bottom-right corner box of
     * margin by bar pixels with exclusive edges. Otherwise it uses the left-key region, which
     * counts while hidden only if hiddenCheck is set. The margin parameter shadows the static
     * field.
     */
    public static boolean isPointerInside(int x, int y, int margin, int bar, boolean hiddenCheck)
    {
        boolean inside = false;

        if (HG.isSuspended() || ((HG.getScreenId() != 4) && (HG.getScreenId() != 3)))
        {
            if ((x > Render.width - margin) && (x < Render.width) && (y > Render.height - bar) &&
                    (y < Render.height))
            {
                inside = true;
            }
        }
        else
        {
            inside = isInRegion(regionLeftKey, x, y) && (!hidden || hiddenCheck);
        }

        return inside;
    }

    /**
     * Acts only when the drag ends inside the scroll region. The cursor is set to the drag
     * distance in whole cells, not added to the current cursor. Division truncates toward zero,
     * then the result is clamped to [0, max]. For example, start 10, end 75 and gridW 20 give 65 /
     * 20 = 3. A zero grid size throws ArithmeticException.
     */
    public static void setScrollFromDrag(int startX, int endX, int startY, int endY, int gridW, int gridH)
    {
        if (!isInRegion(regionScroll, endX, endY))
        {
            return;
        }

        int dragX = (endX - startX) / gridW;
        int dragY = (endY - startY) / gridH;

        // change viewport scrolling
        Viewport.cursorCol = dragX;
        Viewport.cursorRow = dragY;

        if (Viewport.cursorCol > Viewport.maxCol)
        {
            Viewport.cursorCol = Viewport.maxCol;
        }

        if (Viewport.cursorCol < 0)
        {
            Viewport.cursorCol = 0;
        }

        if (Viewport.cursorRow > Viewport.maxRow)
        {
            Viewport.cursorRow = Viewport.maxRow;
        }

        if (Viewport.cursorRow < 0)
        {
            Viewport.cursorRow = 0;
        }
    }

    /**
     * Vertical travel is not made absolute, so only downward drags can pass. For example, dx 30
     * and dy 11 give 11 > 10, which is true.
     */
    public static boolean isFlick(int startX, int startY, int endX, int endY)
    {
        boolean isFlick = false;
        int deltY = endY - startY;
        int deltX = Math.abs(startX - endX);

        if (deltY > (deltX / 3))
        {
            isFlick = true;
        }

        return isFlick;
    }

    /**
     * For type 5, only index 6 (when pageIndex > 0) and index 7 (when pageIndex < pageCount) are
     * drawn, and any other index is dropped. Every other type is always drawn.
     */
    public static void drawIfVisible(Graphics g, int x, int y, int type, int index)
    {
        if (type == 5)
        {
            if (((Viewport.pageIndex > 0) && (index == 6)) || (Viewport.pageIndex < Viewport.pageCount) && (index == 7))
            {
                Render.drawIcon(g, x, y, type, index);
            }
        }
        else
        {
            Render.drawIcon(g, x, y, type, index);
        }
    }
}
