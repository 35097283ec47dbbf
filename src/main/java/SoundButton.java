/*
 * A focusable widget steps a colour index through groups of four Render colour entries from 35 up
 * to Render.listHeight(), and draws a speaker in the current group's colours. Keys 6, 7 and 14
 * store the index with HG.setSaveByte at this button's slot. Pointer presses on the two speaker
 * regions act as keys 3 and 4. drawSpeaker sets those regions on every draw, so before the first
 * draw they hold the empty reset from Layout and match nothing.
 */
import javax.microedition.lcdui.Graphics;

public final class SoundButton extends Widget
{
    private int buttonIndex;
    private int colorIndex;

    public SoundButton(int buttonIndex)
    {
        this.buttonIndex = buttonIndex;
        // Starts at a random colour set, one of those the key handlers step through from 35
        colorIndex = 35 + 4 * HG.randomInt((Render.listHeight() - 35) / 4);
        focusable = true;
    }

    /**
     * Leaves buttonIndex and colorIndex at 0 and focusable unset.
     */
    public SoundButton()
    {
    }

    public final void resetScroll()
    {
        position = Item.height - 1;
    }

    /**
     * For example, with listHeight 47 the groups start at 35, 39 and 43. Stepping back from 35
     * gives 43, and stepping forward from 43 gives 47, which wraps to 35.
     */
    public final boolean handleKey(int key)
    {
        switch (key)
        {
            case 6:
            case 7:
            case 14:
                HG.setSaveByte(buttonIndex, colorIndex);
                return true;

            case 3:
            case 13:
                colorIndex -= 4;
                if (colorIndex < 35)
                {
                    colorIndex = Render.listHeight() - 4;
                }
                return true;

            case 4:
            case 15:
                colorIndex += 4;
                if (colorIndex >= Render.listHeight())
                {
                    colorIndex = 35;
                }
                return true;
        }
        return false;
    }

    public final boolean handlePointer(int x, int y, boolean pressed)
    {
        boolean handled = false;
        // The speaker regions are compared against the pointer y shifted by Item.offsetY.
        int mapped = y + Item.offsetY;

        if (pressed)
        {
            if (Layout.isInRegion(Layout.regionSpeakerLeft, x, mapped))
            {
                handled = handleKey(3);
            }
            else if (Layout.isInRegion(Layout.regionSpeakerRight, x, mapped))
            {
                handled = handleKey(4);
            }
        }

        return handled;
    }

    public final boolean pointerIgnored(int x, int y, int row)
    {
        return false;
    }

    public final boolean isFocusable()
    {
        return true;
    }

    /**
     * The box is centred on the item and is at least 32 by 48 pixels. Colour entries colorIndex to
     * colorIndex + 3 fill the grid, front grid, base and icon. For example, an item 50 wide and
     * 120 tall gives a 32 by 60 box, which is drawn with the small icon because the height is
     * under 80.
     */
    public final void drawSpeaker(Graphics graphics)
    {
        int centerX = Item.x + (Item.width / 2);
        int centerY = Control.top + (Item.height / 2);
        int width = Math.max(32, Item.width / 2);
        int height = Math.max(48, Item.height / 2);
        int boxX = centerX - (width / 2);
        int top = centerY - (height / 2);
        // background
        graphics.setColor(Render.getColor(29));
        graphics.fillRect(boxX, top, width, height);
        // back grid background
        graphics.setColor(Render.getColor(colorIndex + 1));
        graphics.fillRect(boxX + (width / 10), (top + ((height * 3) / 40)), ((width << 2) / 5), ((height * 6) / 10));
        // front grid background
        graphics.setColor(Render.getColor(colorIndex));
        graphics.fillRect(boxX + (width / 10) + 1, (top + ((height * 3) / 40)) + 1, ((width << 2) / 5) - 2,
            ((height * 6) / 10) - 2);
        // base
        graphics.setColor(Render.getColor(colorIndex + 2));
        graphics.fillRect(boxX, (top + (height / 4) * 3), width, height / 4);
        // outline
        graphics.setColor(Render.getColor(24));
        graphics.drawRect(boxX - 1, top - 1, width + 1, height + 1);
        // icon
        graphics.setColor(Render.getColor(colorIndex + 3));
        int iconX = boxX + (width / 2);
        int iconY = top + ((height * 3) / 8);

        if ((width < 40) || (height < 80))
        {
            // small icon outline
            graphics.drawRect(iconX - 6, iconY - 6, 11, 11);
            graphics.drawRect(iconX - 3, iconY - 10, 5, 3);
            graphics.drawRect(iconX - 3, iconY + 6, 5, 3);
            graphics.drawRect(iconX - 5, iconY - 3, 3, 5);
            graphics.drawRect(iconX + 1, iconY - 3, 3, 5);

            // small icon details
            graphics.setColor(Render.getColor(colorIndex));

            graphics.drawLine(iconX - 1, iconY - 7, iconX - 1, iconY + 6);
            graphics.drawLine(iconX, iconY - 7, iconX, iconY + 6);

            graphics.drawLine(iconX - 6, iconY - 1, iconX - 5, iconY - 1);
            graphics.drawLine(iconX - 6, iconY, iconX - 5, iconY);

            graphics.drawLine(iconX + 4, iconY - 1, iconX + 5, iconY - 1);
            graphics.drawLine(iconX + 4, iconY, iconX + 5, iconY);

            graphics.drawLine(iconX - 3, iconY - 10, iconX - 3, iconY - 10);
            graphics.drawLine(iconX - 3, iconY - 7, iconX - 3, iconY - 7);
            graphics.drawLine(iconX - 3, iconY + 6, iconX - 3, iconY + 6);
            graphics.drawLine(iconX - 3, iconY + 9, iconX - 3, iconY + 9);

            graphics.drawLine(iconX + 2, iconY - 10, iconX + 2, iconY - 10);
            graphics.drawLine(iconX + 2, iconY - 7, iconX + 2, iconY - 7);
            graphics.drawLine(iconX + 2, iconY + 6, iconX + 2, iconY + 6);
            graphics.drawLine(iconX + 2, iconY + 9, iconX + 2, iconY + 9);

            graphics.drawLine(iconX - 5, iconY - 3, iconX - 5, iconY - 3);
            graphics.drawLine(iconX - 2, iconY - 3, iconX - 2, iconY - 3);
            graphics.drawLine(iconX + 1, iconY - 3, iconX + 1, iconY - 3);
            graphics.drawLine(iconX + 4, iconY - 3, iconX + 4, iconY - 3);

            graphics.drawLine(iconX - 5, iconY + 2, iconX - 5, iconY + 2);
            graphics.drawLine(iconX - 2, iconY + 2, iconX - 2, iconY + 2);
            graphics.drawLine(iconX + 1, iconY + 2, iconX + 1, iconY + 2);
            graphics.drawLine(iconX + 4, iconY + 2, iconX + 4, iconY + 2);

        }
        else
        {
            // large icon outline
            graphics.drawRect(iconX - 8, iconY - 8, 15, 15);
            graphics.drawRect(iconX - 3, iconY - 13, 5, 4);
            graphics.drawRect(iconX - 3, iconY + 8, 5, 4);
            graphics.drawRect(iconX - 7, iconY - 3, 4, 5);
            graphics.drawRect(iconX + 2, iconY - 3, 4, 5);

            // large icon details
            graphics.setColor(Render.getColor(colorIndex));
            graphics.drawLine(iconX - 1, iconY - 9, iconX - 1, iconY + 8);
            graphics.drawLine(iconX, iconY - 9, iconX, iconY + 8);
            graphics.drawLine(iconX - 8, iconY - 1, iconX - 7, iconY - 1);
            graphics.drawLine(iconX - 8, iconY, iconX - 7, iconY);
            graphics.drawLine(iconX + 6, iconY - 1, iconX + 7, iconY - 1);
            graphics.drawLine(iconX + 6, iconY, iconX + 7, iconY);
            graphics.drawLine(iconX - 3, iconY - 13, iconX - 3, iconY - 13);
            graphics.drawLine(iconX - 3, iconY - 9, iconX - 3, iconY - 9);
            graphics.drawLine(iconX - 3, iconY + 8, iconX - 3, iconY + 8);
            graphics.drawLine(iconX - 3, iconY + 12, iconX - 3, iconY + 12);
            graphics.drawLine(iconX + 2, iconY - 13, iconX + 2, iconY - 13);
            graphics.drawLine(iconX + 2, iconY - 9, iconX + 2, iconY - 9);
            graphics.drawLine(iconX + 2, iconY + 8, iconX + 2, iconY + 8);
            graphics.drawLine(iconX + 2, iconY + 12, iconX + 2, iconY + 12);
            graphics.drawLine(iconX - 7, iconY - 3, iconX - 7, iconY - 3);
            graphics.drawLine(iconX - 3, iconY - 3, iconX - 3, iconY - 3);
            graphics.drawLine(iconX + 2, iconY - 3, iconX + 2, iconY - 3);
            graphics.drawLine(iconX + 6, iconY - 3, iconX + 6, iconY - 3);
            graphics.drawLine(iconX - 7, iconY + 2, iconX - 7, iconY + 2);
            graphics.drawLine(iconX - 3, iconY + 2, iconX - 3, iconY + 2);
            graphics.drawLine(iconX + 2, iconY + 2, iconX + 2, iconY + 2);
            graphics.drawLine(iconX + 6, iconY + 2, iconX + 6, iconY + 2);
        }

        // arrow buttons below the box
        int margin = Render.getImageWidth(5) / 4;
        int left = centerX - margin - Render.getImageWidth(5);
        int right = centerX + margin;
        int bottom = centerY + margin + height / 2 + Render.getImageHeight(5);

        if (bottom > Render.height)
        {
            bottom = Render.height;
        }

        Render.beginDraw(graphics);
        Render.drawBackdrop(graphics);
        // Each hit region is twice the icon's width and height. The left one begins one icon width
        // left of where its icon is drawn.
        Layout.setRegion(Layout.regionSpeakerLeft, left - Render.getImageWidth(5), bottom - Render.getImageHeight(5) - margin,
            Render.getImageWidth(5) << 1, Render.getImageHeight(5) << 1);
        Layout.setRegion(Layout.regionSpeakerRight, right, bottom - Render.getImageHeight(5) - margin, Render.getImageWidth(5) << 1,
            Render.getImageHeight(5) << 1);
        Render.drawIcon(graphics, left, bottom, 5, 6);
        Render.drawIcon(graphics, right, bottom, 5, 7);
        Render.endDraw(graphics);
    }
}
