/*
 * A "more games" screen takes its texts from the resource "/mi", which is parsed into the strings
 * table, and getString lets Render.localized override any key. Callers must assign strings a
 * Hashtable before loadProperties, since the constructor leaves it null and parsing puts into it.
 * handleKey moves the cursor between numbered game entries and an optional operator entry, then
 * calls layoutItems to reload that entry's icon and wrapped description. It opens links through
 * Render.openLink, or switches to a detail view through showMessage. Key 8 leaves the detail view
 * by clearing the layout and calling layoutItems again.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class MoreGamesMenu
{

    public int lastIndex;
    public int gameCount;
    public Hashtable strings;
    public Image softKeyIcons;
    public Image gameIcon;
    public int textX;
    public int headerHeight;
    public int textWidth;
    public int textY;
    public int scrollPos;
    public int scrollMax;
    public int iconWidth;
    public int iconHeight;
    /**
     * Games are numbered from 1 to gameCount. When an operator name exists, the entry at index
     * gameCount is treated as the operator.
     */
    public int cursor;
    public String[] lines;
    /**
     * Set by showMessage. While it is set, handleKey accepts only keys 7 and 8.
     */
    public boolean inDetail;
    public boolean browserAvailable;
    public boolean exitOnly;
    public boolean cyclic;
    public int selectedGame;
    public int[] keyRepeatTimers;
    public String title;
    public String cachedText;
    public String cachedLink;

    public MoreGamesMenu()
    {
        lastIndex = -1;
        gameCount = 0;
        strings = null;
        softKeyIcons = null;
        gameIcon = null;
        textX = 0;
        headerHeight = 0;
        textWidth = 0;
        textY = 0;
        scrollPos = 0;
        scrollMax = 0;
        iconWidth = 0;
        iconHeight = 0;
        cursor = 1;
        lines = null;
        inDetail = false;
        browserAvailable = true;
        exitOnly = false;
        cyclic = false;
        keyRepeatTimers = new int[6];
    }

    /**
     * A null or empty link is ignored, so nothing opens.
     */
    private void launchLink(int index)
    {
        String link;

        if ((link = getLink(index)) != null && !link.equals(""))
        {
            Render.openLink(link);
        }
    }

    /**
     * Returns true when the key is consumed. In detail view, key 7 without a browser falls through
     * and returns false.
     */
    public final boolean handleKey(int key)
    {
        if (inDetail)
        {
            switch (key)
            {
                case 7:
                    if (browserAvailable)
                    {
                        launchLink(cursor);
                        return true;
                    }

                    break;
                case 8:
                    textY = 0;
                    textWidth = 0;
                    headerHeight = 0;
                    textX = 0;
                    lines = null;
                    inDetail = false;
                    layoutItems();
                    return true;
            }
        }
        else
        {
            switch (key)
            {
                // In cyclic mode, steps back until some index has a link, wrapping from below 0 to
                // gameCount + 1. If no index has a link, it stops where it began.
                case 3:
                    if (cyclic)
                    {
                        int start = cursor;
                        do
                        {
                            // The decremented index is queried before the wrap check, so
                            // getLink(-1) is asked once before the cursor jumps to gameCount + 1.
                            if (getLink(--cursor) != null)
                            {
                                break;
                            }

                            if (cursor < 0)
                            {
                                cursor = gameCount + 1;
                            }
                        }
                        while (cursor != start);
                    }
                    else if (cursor > 1)
                    {
                        cursor--;
                    }
                    else
                    {
                        // Outside cyclic mode, stepping back from entry 1 wraps to the last entry.
                        cursor = gameCount;
                    }

                    layoutItems();
                    return true;

                // In cyclic mode, steps forward until a link is found, wrapping past gameCount to
                // 0; it stops where it began when no link exists.
                case 4:
                    if (cyclic)
                    {
                        int start = cursor;
                        do
                        {
                            if (getLink(++cursor) != null)
                            {
                                break;
                            }

                            if (cursor > gameCount)
                            {
                                cursor = 0;
                            }
                        }
                        while (cursor != start);
                    }
                    else if (cursor < gameCount)
                    {
                        cursor++;
                    }
                    else
                    {
                        // Outside cyclic mode, stepping forward from the last entry wraps back to
                        // 1.
                        cursor = 1;
                    }

                    layoutItems();

                    return true;
                // With an operator and a single entry, no browser means nothing happens. exitOnly
                // replaces launching with the exit message. Without a browser and with several
                // entries, the no-browser message is shown, except on the operator entry.
                case 7:
                    if (gameCount > 0)
                    {
                        if (getString("moregames.operator.name") != null && gameCount == 1)
                        {
                            if (!browserAvailable)
                            {
                                return true;
                            }

                            if (exitOnly)
                            {
                                showMessage(getString("moregames.text.exitapp"));
                            }
                            else
                            {
                                launchLink(cursor);
                            }
                        }
                        else if (browserAvailable)
                        {
                            if (exitOnly)
                            {
                                showMessage(getString("moregames.text.exitapp"));
                            }
                            else
                            {
                                launchLink(cursor);
                            }
                        }
                        else
                        {
                            if (getString("moregames.operator.name") != null && gameCount == cursor)
                            {
                                return true;
                            }

                            showMessage(getString("moregames.text.nobrowser"));
                        }
                    }

                    return true;

                case 8:
                    Control.exit();
                    return true;
            }
        }

        return false;
    }

    /**
     * The soft-key sheet is loaded once and cut into six equal icons. If it fails to load,
     * Render.iconSize(1) is used instead. The header grows to the game icon height plus 10. For
     * example, a screen height of 320 and a 40-pixel icon give headerHeight 50 and textY 270 when
     * the sheet loaded.
     */
    public final void layoutItems()
    {
        if (softKeyIcons == null)
        {
            try
            {
                softKeyIcons = Image.createImage("/mg/softkeyicons.png");
                iconWidth = softKeyIcons.getWidth() / 6;
                iconHeight = softKeyIcons.getHeight();
            }
            catch (Exception e)
            {
                softKeyIcons = null;
                iconHeight = 0;
                iconWidth = 0;
            }
        }

        if (softKeyIcons == null)
        {
            iconWidth = iconHeight = Render.iconSize(1);
        }

        textX = iconWidth;
        textWidth = Render.width - (textX << 1);
        headerHeight = 5;
        textY = Render.height - (headerHeight + iconHeight);

        String content = "";
        String name = getString(new StringBuffer("moregames.game.").append(cursor).append(".name").toString());

        // Content is chosen in order: the jarsize1 text when there are no games, then the game's
        // description, then the operator text on the operator entry.
        if (gameCount == 0 && getString("moregames.text.jarsize1") != null)
        {
            content = getString("moregames.text.jarsize1");
        }
        else if (name != null)
        {
            content = (String) strings.get(new StringBuffer("moregames.game.").append(cursor).append(".desc").toString());

            try
            {
                gameIcon = Image.createImage(new StringBuffer("/mg/game").append(cursor).append(".png").toString());
                headerHeight = gameIcon.getHeight() + 10;
            }
            catch (Exception e)
            {
                gameIcon = null;
            }
        }
        else if (getString("moregames.operator.name") != null && cursor == gameCount)
        {
            if (browserAvailable)
            {
                content = (String) strings.get("moregames.operator.desc");
            }
            else
            {
                content = (String) strings.get("moregames.text.nobrowser");
            }

            try
            {
                gameIcon = Image.createImage("/mg/operator.png");
                headerHeight = 5;
            }
            catch (Exception e)
            {
                gameIcon = null;
            }
        }

        // Recomputed after the header height is known. Icon height is subtracted only when the
        // soft-key sheet failed to load.
        textY = Render.height - (headerHeight + (softKeyIcons != null ? 0 : iconHeight));

        // A missing description leaves the previous lines in place.
        if (content != null)
        {
            lines = Render.wrapText(content, Render.getFont(1), textWidth);
        }

        scrollPos = 0;
        scrollMax = 800;
    }

    /**
     * A missing resource makes available() fail on a null stream, and the catch returns false.
     * Errors while decoding or parsing are swallowed, and true is still returned.
     */
    public final boolean loadProperties()
    {
        try
        {
            DataInputStream manifest = new DataInputStream(getClass().getResourceAsStream("/mi"));

            if (manifest.available() <= 0)
            {
                manifest.close();
                return false;
            }

            // read the resource as UTF-8 text
            try
            {
                manifest.available();

                String content;
                StringBuffer buffer = new StringBuffer();
                int ch;

                while ((ch = readUtf8Char(manifest)) != -1)
                {
                    buffer = buffer.append((char) ch);
                }

                content = buffer.toString();
                parseProperties(content);
            }
            catch (Exception e)
            {
            }

            manifest.close();

            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Stores each "name=value" line in strings, which must already be set up. Text after the last
     * CR ends parsing; a line without '=' is skipped.
     */
    private void parseProperties(String content)
    {
        if (content == null)
        {
            return;
        }

        StringBuffer nameBuffer = new StringBuffer();
        StringBuffer valueBuffer = new StringBuffer();
        int pos = 0;
        int start;
        int i = 0;
        int end;

        // one "name=value" pair per CR LF terminated line
        while ((end = content.indexOf('\r', i)) != -1)
        {
            start = i;
            // a line without '=', a blank one among them, is skipped with its LF
            if ((pos = content.indexOf('=', i)) == -1 || pos > end)
            {
                // Skipping two characters assumes each CR is followed by an LF.
                i = end + 2;
                continue;
            }

            pos++;
            // Together with the i++ below, this steps past the CR and its LF. The name ends at the
            // first '=', so "a=b=c" stores name "a" and value "b=c". A repeated name replaces the
            // earlier value.
            i = end + 1;
            nameBuffer = nameBuffer.append(content.substring(start, pos - 1));
            valueBuffer = valueBuffer.append(content.substring(pos, end));
            strings.put(nameBuffer.toString(), valueBuffer.toString());
            nameBuffer = new StringBuffer();
            valueBuffer = new StringBuffer();
            i++;
        }
    }

    /**
     * Opens the detail view with no side margins or header, using the full screen width for
     * wrapping.
     */
    private void showMessage(String message)
    {
        textX = 0;
        headerHeight = 0;
        textWidth = Render.width;
        textY = Render.height;
        inDetail = true;
        lines = Render.wrapText(message, Render.getFont(1), textWidth);
        scrollPos = 0;
        scrollMax = 800;
    }

    /**
     * Null or empty keys give null. Otherwise Render.localized is tried first, then the parsed
     * table, which must be non-null.
     */
    public final String getString(String key)
    {
        if (key == null || key.equals(""))
        {
            return null;
        }

        String result;

        if ((result = Render.localized(key)) != null)
        {
            return result;
        }

        result = (String) strings.get(key);

        return result;
    }

    /**
     * Decodes one UTF-8 sequence into a code point: the lead byte sets the count of continuation
     * bytes and their top bits, and each continuation byte adds six bits. For example, 0xC3 0xA9
     * gives 0x3 << 6 = 0xC0, then adds 0x29 to make 0xE9. A stray continuation byte or an unknown
     * lead byte resets the state and is skipped. The method returns -1 at end of stream or on a
     * read error.
     */
    private static int readUtf8Char(InputStream in)
    {
        int bytesToRead = 0;
        int ch = 0;
        int result = -1;
        boolean found = false;

        try
        {
            int nextChar;

            while (!found && (nextChar = in.read()) != -1)
            {
                if ((bytesToRead > 0) && ((nextChar & 0xc0) == 128))
                {
                    bytesToRead--;
                    ch |= (nextChar & 0x3f) << (bytesToRead * 6);

                    if (bytesToRead == 0)
                    {
                        found = true;
                        result = ch;
                    }
                }
                else
                {
                    ch = bytesToRead = 0;

                    if ((nextChar & 0x80) == 0)
                    {
                        found = true;
                        result = nextChar;
                    }
                    else if ((nextChar & 0xe0) == 192)
                    {
                        bytesToRead = 1;
                        ch = (nextChar & 0x1f) << 6;
                    }
                    else if ((nextChar & 0xf0) == 224)
                    {
                        bytesToRead = 2;
                        ch = (nextChar & 0xf) << 12;
                    }
                    else if ((nextChar & 0xf8) == 240)
                    {
                        bytesToRead = 3;
                        ch = (nextChar & 7) << 18;
                    }
                }
            }
        }
        catch (Exception e)
        {
        }

        return result;
    }

    /**
     * For a game, the value stored under ".link.jad.key" names another key whose value is the
     * link. If that yields nothing, the direct ".link" key is used. The operator entry follows the
     * same two steps with the operator keys, and a missing key name gives null from getString.
     */
    public final String getLink(int i)
    {
        String link;
        String key = getString(new StringBuffer("moregames.game.").append(i).append(".link.jad.key").toString());

        if (i != gameCount || getString("moregames.operator.name") == null)
        {
            if ((link = getString(key)) == null)
            {
                String prefix = "moregames.game.";
                String suffix = ".link";
                link = getString(new StringBuffer(prefix).append(i).append(suffix).toString());
            }
        }
        else if ((link = getString(getString("moregames.operator.link.jad.key"))) == null)
        {
            link = getString("moregames.operator.link");
        }

        return link;
    }

}
