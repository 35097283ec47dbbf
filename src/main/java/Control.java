import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * An entry of HG's control stack: a menu or a notice that shows one page at a time and keeps the
 * pages it came from for the back key. The static part draws the menu scenery and runs the
 * more-games overlay.
 */
public final class Control
{
    // Pictures listed on one page of the picture list
    private static final int PICTURES_PER_PAGE = 4;
    private static final int MARGIN = 8;

    /**
     * 3 marks a notice, which HG removes before a command passes on.
     */
    public int type;
    public boolean opaque;
    private int page;
    private int arg;
    // Earlier pages, each as page << 8 | focused row
    private int[] history = new int[0];
    private String title;
    private String[] lines;
    private Widget[] rows;
    private int[] rowTops;
    private int focus;
    private int scroll;
    private int contentHeight;
    // The colour chooser keeps its colour while the settings page is built again
    private SoundButton colours;

    /**
     * y of the row being drawn.
     */
    public static int top;
    public static boolean layerOneVisible;
    public static boolean layerTwoVisible;
    static MoreGamesMenu overlay;
    private static int selection;
    private static int offset;

    public Control()
    {
    }

    public Control(int id)
    {
        setup(id, -1);
    }

    /**
     * Page 2 (the sound question) and 22 (picture unlocked) are notices; the main menu and the
     * sound question cover the whole screen, the others are drawn over what lies below.
     */
    public void setup(int id, int arg)
    {
        type = (id == 2 || id == 22) ? 3 : 0;
        opaque = id == 0 || id == 2;
        show(id, arg);
    }

    /**
     * Shows page id inside this control; push keeps the current page for the back key.
     */
    public void command(int id, int arg, boolean push)
    {
        if (push)
        {
            int[] next = new int[history.length + 1];
            System.arraycopy(history, 0, next, 0, history.length);
            next[history.length] = page << 8 | focus & 0xff;
            history = next;
        }
        show(id, arg);
        onShow();
    }

    private void show(int id, int arg)
    {
        page = id;
        this.arg = arg;
        title = null;
        lines = null;
        rows = new Widget[0];
        focus = -1;
        scroll = 0;
        new PanelItem(Render.width / 2, 0);
        int width = Render.width - 4 * MARGIN;
        switch (id)
        {
            case 0:
                title = Render.getText(30);
                rows = new Widget[] {row(0, 16402, -1), row(1, 16403, -1), row(2, 16404, -1), row(3, 16405, -1),
                    row(4, 24577, -1), row(5, 4100, -1)};
                break;
            case 1:
                title = Render.getText(31);
                rows = new Widget[] {row(6, 4101, -1), row(2, 16404, -1), row(1, 16403, -1), row(7, 3, -1), row(8, 5, -1)};
                break;
            case 2:
                lines = Render.wrapText(Render.getText(9), Render.getFont(1), width);
                rows = new Widget[] {row(10, 15, -1), row(11, 16, -1)};
                break;
            case 17:
                selection = arg;
                title = Render.getText(14);
                rows = new Widget[HG.getLevelCount()];
                for (int i = 0; i < rows.length; i++)
                {
                    int pieces = (HG.boardWidth / HG.levelEntries[i][0]) * (HG.boardHeight / HG.levelEntries[i][1]);
                    rows[i] = new Widget(Render.getText(15 + i) + " (" + pieces + " " + Render.getText(18) + ")", 2, i);
                }
                break;
            case 18:
                title = Render.getText(12);
                Viewport.pageCount = Viewport.currentLevel / PICTURES_PER_PAGE;
                Viewport.pageIndex = Math.max(0, Math.min(Viewport.pageIndex, Viewport.pageCount));
                int first = Viewport.pageIndex * PICTURES_PER_PAGE;
                rows = new Widget[Math.min(PICTURES_PER_PAGE, Viewport.currentLevel + 1 - first)];
                for (int i = 0; i < rows.length; i++)
                {
                    rows[i] = new Widget(Render.getText(13) + " " + (first + i + 1), 16401, first + i);
                }
                break;
            case 19:
                title = Render.getText(1);
                if (colours == null)
                {
                    colours = new SoundButton(1);
                }
                boolean sound = HG.getSaveByte(4) > 0;
                rows = new Widget[] {colours, row(sound ? 28 : 29, sound ? 16 : 15, -1), row(22, 4098, -1), row(23, 4099, -1)};
                break;
            case 20:
            case 23:
                title = Render.getText(2);
                StringBuffer help = new StringBuffer();
                for (int i = 0; i < 9; i++)
                {
                    help.append(HG.buildHelpText(i, 52 + i));
                }
                lines = Render.wrapText(help.toString(), Render.getFont(1), width);
                break;
            case 21:
                Progress.update();
                title = Render.getText(3);
                int seconds = Viewport.stats[2] / 1000;
                lines = Render.wrapText(Render.getText(24) + ": " + Viewport.stats[0] + "\n" + Render.getText(25) + ": "
                    + Viewport.stats[1] + "\n" + Render.getText(26) + ": " + seconds / 3600 + ":" + (seconds / 60 % 60 < 10 ? "0" : "")
                    + seconds / 60 % 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60, Render.getFont(1), width);
                break;
            case 22:
                lines = Render.wrapText(Render.getText(27), Render.getFont(1), width);
                rows = new Widget[] {row(22, 4101, -1)};
                break;
            default:
                break;
        }
        moveFocus(1);
    }

    private static Widget row(int text, int command, int arg)
    {
        return new Widget(Render.getText(text), command, arg);
    }

    public void onShow()
    {
        if (page == 19)
        {
            HG.backupSave();
        }
        else if (page == 22)
        {
            // The notice is shown once for each unlock
            HG.levelUnlocked = false;
        }
    }

    public void onResume()
    {
        refresh(scroll);
    }

    /**
     * Goes back to the page this one came from, or closes the control on its first page.
     */
    public void dismiss()
    {
        if (history.length == 0)
        {
            HG.popState();
            return;
        }
        int back = history[history.length - 1];
        int[] next = new int[history.length - 1];
        System.arraycopy(history, 0, next, 0, next.length);
        history = next;
        show(back >> 8, arg);
        focus = (byte) back;
    }

    /**
     * Builds the page again, keeping the focus, with the text scrolled to y.
     */
    public void refresh(int y)
    {
        int kept = focus;
        show(page, arg);
        if (kept >= 0 && kept < rows.length)
        {
            focus = kept;
        }
        scroll = y;
    }

    public void update()
    {
        if (focus >= 0 && rows[focus].position < Item.height - 1)
        {
            rows[focus].position = Math.min(Item.height - 1, rows[focus].position + 4);
        }
    }

    private void moveFocus(int step)
    {
        for (int i = focus + step; i >= 0 && i < rows.length; i += step)
        {
            if (rows[i].isFocusable())
            {
                focus = i;
                rows[i].resetScroll();
                return;
            }
        }
        // Without a row to move to, the text scrolls
        scroll = Math.max(0, Math.min(scroll + step * Render.getLineHeight(1), contentHeight - viewHeight()));
    }

    private void turnPage(int step)
    {
        if (Viewport.pageIndex + step >= 0 && Viewport.pageIndex + step <= Viewport.pageCount)
        {
            Viewport.pageIndex += step;
            show(page, arg);
        }
    }

    /**
     * Actions as HG's keyBindings give them; false lets the action go on to the next binding.
     */
    public boolean keyEvent(int action, boolean repeat)
    {
        if (focus >= 0 && rows[focus].handleKey(action))
        {
            return true;
        }
        switch (action)
        {
            case 2:
                moveFocus(-1);
                return true;
            case 5:
                moveFocus(1);
                return true;
            case 3:
            case 4:
                if (page == 18)
                {
                    turnPage(action == 3 ? -1 : 1);
                }
                return true;
            case 8:
                if (page == 19)
                {
                    HG.handleCommand(4099, 0);
                }
                else if (page != 2 && (page != 0 || history.length > 0))
                {
                    dismiss();
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * A press focuses the row under it and a release on the focused row selects it; on the
     * picture list a tap beside the rows turns the page.
     */
    public boolean pointerEvent(int x, int y, boolean released)
    {
        for (int i = 0; i < rows.length; i++)
        {
            if (y >= rowTops[i] && y < rowTops[i + 1] && !rows[i].pointerIgnored(x, y, i))
            {
                if (rows[i].handlePointer(x, y, !released))
                {
                    return true;
                }
                if (!released)
                {
                    focus = i;
                    rows[i].resetScroll();
                    return true;
                }
                return focus == i && rows[i].handleKey(6);
            }
        }
        if (page == 18 && released && rows.length > 0 && y >= rowTops[0] && y < rowTops[rows.length])
        {
            turnPage(x < Render.width / 2 ? -1 : 1);
            return true;
        }
        return false;
    }

    /**
     * Scrolls a long text with the finger; the drag is never consumed, so it goes on.
     */
    public boolean dragEvent(int x, int y, int px, int py)
    {
        scroll = Math.max(0, Math.min(scroll + py - y, contentHeight - viewHeight()));
        return false;
    }

    private static int viewHeight()
    {
        return Render.height - (MARGIN << 1) - Math.max(32, Render.getImageHeight(5));
    }

    private int rowHeight(Widget widget)
    {
        // The colour chooser draws its box, then the arrows under it
        return widget.label == null ? speakerHeight() + Render.getImageHeight(5) + Render.getImageWidth(5) / 4 + 6 : Item.height;
    }

    private static int speakerHeight()
    {
        return Math.max(48, Item.height / 2);
    }

    private void paint(Graphics g)
    {
        int titleHeight = title == null ? 0 : Render.getLineHeight(2) + MARGIN;
        int lineHeight = Render.getLineHeight(1);
        contentHeight = titleHeight + (lines == null ? 0 : lines.length * lineHeight + MARGIN);
        for (int i = 0; i < rows.length; i++)
        {
            contentHeight += rowHeight(rows[i]);
        }
        int y = contentHeight > viewHeight() ? MARGIN - scroll : MARGIN + (viewHeight() - contentHeight) / 2;
        if (!opaque)
        {
            g.setColor(Render.getColor(22));
            g.fillRect(MARGIN, y - MARGIN / 2, Render.width - (MARGIN << 1), Math.min(contentHeight, viewHeight()) + MARGIN);
            g.setColor(Item.borderColor);
            g.drawRect(MARGIN, y - MARGIN / 2, Render.width - (MARGIN << 1), Math.min(contentHeight, viewHeight()) + MARGIN);
        }
        g.setClip(0, MARGIN / 2, Render.width, viewHeight() + MARGIN);
        if (title != null)
        {
            Render.drawString(g, Render.width / 2, y, title, 2, Graphics.TOP | Graphics.HCENTER, 1, Render.getColor(21), Render.getColor(19));
            y += titleHeight;
        }
        for (int i = 0; lines != null && i < lines.length; i++)
        {
            Render.drawString(g, Render.width / 2, y, lines[i], 1, Graphics.TOP | Graphics.HCENTER, 0, Render.getColor(18), 0);
            y += lineHeight;
        }
        if (lines != null)
        {
            y += MARGIN;
        }
        rowTops = new int[rows.length + 1];
        for (int i = 0; i < rows.length; i++)
        {
            rowTops[i] = y;
            int height = rowHeight(rows[i]);
            g.setClip(MARGIN, Math.max(y, MARGIN / 2), Render.width - (MARGIN << 1), Math.min(height, viewHeight() + MARGIN - y));
            if (i == focus && rows[i].label == null)
            {
                g.setColor(Item.highlightColor);
                g.drawRect(MARGIN * 2, y, Render.width - MARGIN * 4 - 1, height - 2);
            }
            else if (i == focus)
            {
                int bar = rows[i].position + 1;
                int barY = y + (Item.height - bar) / 2;
                g.setColor(Item.highlightColor);
                g.fillRect(MARGIN * 2, barY, Render.width - MARGIN * 4, bar);
                g.setColor(Item.borderColor);
                g.drawRect(MARGIN * 2, barY, Render.width - MARGIN * 4 - 1, bar - 1);
                g.setColor(Item.shadowColor);
                g.drawLine(MARGIN * 2 + 1, barY + bar, Render.width - MARGIN * 2, barY + bar);
            }
            top = rows[i].label == null ? y + speakerHeight() / 2 - Item.height / 2 + 2 : y;
            rows[i].drawSpeaker(g);
            y += height;
        }
        rowTops[rows.length] = y;
        Render.resetClip(g);
        if (page == 18 && rows.length > 0)
        {
            int arrowY = (rowTops[0] + y + Render.getImageHeight(5)) / 2;
            Layout.drawIfVisible(g, MARGIN, arrowY, 5, 6);
            Layout.drawIfVisible(g, Render.width - MARGIN - Render.getImageWidth(5), arrowY, 5, 7);
        }
    }

    /**
     * A new save record: byte 1 holds the board's first colour, 35; sound (byte 4) is off until
     * the sound question is answered; byte 9, the last unlocked picture, is 0.
     */
    public static byte[] defaultSave()
    {
        byte[] save = new byte[11];
        save[1] = 35;
        return save;
    }

    public static void initControl()
    {
        layerOneVisible = true;
        layerTwoVisible = true;
        loadResources();
    }

    // Settings and statistics as they were saved
    public static void loadResources()
    {
        Render.applySettings();
        Render.updateSound();
        Progress.update();
    }

    public static void reset()
    {
        overlay = null;
        offset = 0;
    }

    /**
     * Action 1 opens the more-games overlay when /mi can be read.
     */
    public static void runAction(int action)
    {
        if (action == 1)
        {
            MoreGamesMenu menu = new MoreGamesMenu();
            menu.strings = new Hashtable();
            if (menu.loadProperties())
            {
                while (menu.getString("moregames.game." + (menu.gameCount + 1) + ".name") != null)
                {
                    menu.gameCount++;
                }
                // The operator entry, where there is one, comes last
                if (menu.getString("moregames.operator.name") != null)
                {
                    menu.gameCount++;
                }
                overlay = menu;
                menu.layoutItems();
            }
        }
    }

    /**
     * The picture chosen on the picture list.
     */
    public static int getSelection()
    {
        return selection;
    }

    /**
     * Tells the stack about a command that HG handles itself; once a notice has closed on the
     * last entry, the main menu opens.
     */
    public static void notifyCommand(int cmd, int arg)
    {
        if (!HG.hasActiveState())
        {
            HG.postCommand(0);
        }
    }

    public static void paintBackground(Graphics g, Control control)
    {
        paintBackdrop(g);
        setOffset(0);
        if (layerOneVisible)
        {
            paintLayerOne(g);
        }
        if (layerTwoVisible)
        {
            paintLayerTwo(g);
        }
        paintScene(g, false, false);
    }

    public static void paintControl(Graphics g, Control control)
    {
        control.paint(g);
    }

    /**
     * The soft-key icons of the top control: select where it has rows, back where it can go back.
     */
    public static void paintForeground(Graphics g, Control control)
    {
        if (control.focus >= 0)
        {
            Render.drawIcon(g, 1, Render.height - 1, 5, 0);
        }
        if (control.page != 2 && (control.page != 0 || control.history.length > 0))
        {
            Render.drawIcon(g, Render.width - 1 - Render.getImageWidth(5), Render.height - 1, 5, 1);
        }
    }

    // Sky: a gradient from colour 13 at the top to colour 14 at the bottom
    public static void paintBackdrop(Graphics g)
    {
        Render.resetClip(g);
        for (int y = 0; y < Render.height; y += 8)
        {
            g.setColor(Render.blend(Render.getColor(13), Render.getColor(14), y * 100 / Render.height));
            g.fillRect(0, y, Render.width, 8);
        }
    }

    public static void setOffset(int y)
    {
        offset = y;
    }

    // The scenery's bands are an eighth of the screen high
    public static int getBaseHeight()
    {
        return Render.height / 8;
    }

    public static int getBaseY(int baseHeight)
    {
        return offset + baseHeight / 2;
    }

    // The band along the top
    public static void paintLayerOne(Graphics g)
    {
        g.setColor(Render.getColor(15));
        g.fillRect(0, offset, Render.width, getBaseHeight() / 2);
    }

    // The band along the bottom
    public static void paintLayerTwo(Graphics g)
    {
        g.setColor(Render.getColor(16));
        g.fillRect(0, Render.height - getBaseHeight() + offset, Render.width, getBaseHeight());
    }

    /**
     * The ground line over the bottom band; solved adds a frame in the title colour, dimmed
     * darkens the whole scene.
     */
    public static void paintScene(Graphics g, boolean solved, boolean dimmed)
    {
        g.setColor(Render.getColor(17));
        g.fillRect(0, Render.height - getBaseHeight() + offset, Render.width, 3);
        if (solved)
        {
            g.setColor(Render.getColor(10));
            g.drawRect(2, 2, Render.width - 5, Render.height - 5);
        }
        if (dimmed)
        {
            g.setColor(0);
            for (int y = 0; y < Render.height; y += 2)
            {
                g.drawLine(0, y, Render.width, y);
            }
        }
    }

    public static boolean isOverlayActive()
    {
        return overlay != null;
    }

    public static boolean overlayKey(int action)
    {
        return overlay.handleKey(action);
    }

    /**
     * Taps outside the soft-key corners are taken here and do nothing; a corner tap is left to
     * HG, which sends it on as key -6 or -7.
     */
    public static boolean overlayPointer(int x, int y)
    {
        int corner = Math.max(32, Render.getImageWidth(4));
        return y <= Render.height - corner || (x >= corner && x <= Render.width - corner);
    }

    // A text taller than its area rolls up through it
    public static void updateOverlay()
    {
        if (++overlay.scrollPos >= overlay.scrollMax)
        {
            overlay.scrollPos = 0;
        }
    }

    public static void paintOverlayScreen(Graphics g)
    {
        MoreGamesMenu menu = overlay;
        Render.clearScreen(g, Render.getColor(30));
        int y = menu.headerHeight;
        if (!menu.inDetail)
        {
            if (menu.gameIcon != null)
            {
                g.drawImage(menu.gameIcon, Render.width / 2, 5, Graphics.TOP | Graphics.HCENTER);
            }
            String name = menu.getString("moregames.game." + menu.cursor + ".name");
            if (name == null)
            {
                name = menu.getString("moregames.operator.name");
            }
            if (name != null)
            {
                Render.drawString(g, Render.width / 2, y, name, 2, Graphics.TOP | Graphics.HCENTER, 0, Render.getColor(32), 0);
                y += Render.getLineHeight(2);
            }
        }
        int lineHeight = Render.getLineHeight(1);
        int area = menu.textY - (y - menu.headerHeight);
        if (menu.lines != null)
        {
            int textHeight = menu.lines.length * lineHeight;
            g.setClip(0, y, Render.width, area);
            if (textHeight > area)
            {
                y -= menu.scrollPos / 2 % textHeight;
            }
            for (int i = 0; i < menu.lines.length; i++)
            {
                Render.drawString(g, Render.width / 2, y + i * lineHeight, menu.lines[i], 1, Graphics.TOP | Graphics.HCENTER, 0, Render.getColor(31), 0);
            }
            Render.resetClip(g);
        }
        if (menu.softKeyIcons != null)
        {
            int size = menu.iconWidth;
            g.drawRegion(menu.softKeyIcons, 0, 0, size, menu.iconHeight, 0, 0, Render.height, Graphics.BOTTOM | Graphics.LEFT);
            g.drawRegion(menu.softKeyIcons, size, 0, size, menu.iconHeight, 0, Render.width, Render.height, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Closes the overlay; the menu below it shows again.
     */
    public static void exit()
    {
        overlay = null;
    }
}
