import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * Resources and drawing helpers: texts (/gt), colours (/c), fonts (/f) and icon images (/i<n>.png,
 * square frames side by side), text layout, save records, sound and a few platform calls.
 */
public final class Render implements Runnable
{
    public static int width;
    public static int height;

    private static String[] texts;
    private static int[] colors;
    private static int[][] fontSpecs;
    private static Font[] fonts;
    private static Image[] images;
    private static Random random = new Random();
    private static boolean loaded;
    private static int progress;

    // Clip saved by beginDraw
    private static int[] savedClip = new int[4];

    // Record being written between openRecordOutput and closeRecord
    private static ByteArrayOutputStream recordBuffer;
    private static int recordId;

    /**
     * Notes and lengths in ms, in pairs, for each sound id; a sound plays on its own thread until
     * it ends or stopSound changes soundSerial.
     */
    private static final int[][] sounds = {
        {72, 100, 76, 100, 79, 150}, {60, 40}, {64, 40}, {67, 40}, {84, 30}, {67, 60}, {72, 80},
        {48, 200}, {79, 80, 84, 120}, {72, 120, 76, 120, 79, 120, 84, 300}
    };
    private static int soundSerial;
    private static int[] playing;

    public static void initResources()
    {
        texts = new String[0];
        colors = new int[0];
        fontSpecs = new int[0][];
        fonts = new Font[0];
        images = new Image[12];
        loaded = false;
        progress = 0;
        HG.setLoadProgress(0);
    }

    /**
     * Reads one of the line-based tables: /gt texts (line number = id), /c colours (0x-prefixed
     * hex or decimal) and /f fonts (face, style and size on one line).
     */
    public static void loadResource(String name) throws IOException
    {
        String[] lines = readLines(openResource(name));
        if (name.equals("/gt"))
        {
            texts = lines;
        } else if (name.equals("/c"))
        {
            colors = new int[lines.length];
            for (int i = 0; i < lines.length; i++)
            {
                String line = lines[i].trim();
                colors[i] = line.startsWith("0x") ? Integer.parseInt(line.substring(2), 16) : Integer.parseInt(line);
            }
        } else if (name.equals("/f"))
        {
            fontSpecs = new int[lines.length][3];
            fonts = new Font[lines.length];
            for (int i = 0; i < lines.length; i++)
            {
                String line = lines[i].trim();
                int firstSpace = line.indexOf(' ');
                int lastSpace = line.lastIndexOf(' ');
                fontSpecs[i][0] = Integer.parseInt(line.substring(0, firstSpace));
                fontSpecs[i][1] = Integer.parseInt(line.substring(firstSpace + 1, lastSpace).trim());
                fontSpecs[i][2] = Integer.parseInt(line.substring(lastSpace + 1));
            }
        }
        progress += 15;
        HG.setLoadProgress(progress);
    }

    private static String[] readLines(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        int n;
        while ((n = in.read(buffer)) > 0)
        {
            out.write(buffer, 0, n);
        }
        in.close();
        String content = new String(out.toByteArray(), "UTF-8");
        Vector lines = new Vector();
        int start = 0;
        while (start < content.length())
        {
            int end = content.indexOf('\n', start);
            if (end == -1)
            {
                end = content.length();
            }
            String line = content.substring(start, end);
            lines.addElement(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static void loadFonts()
    {
        for (int i = 0; i < fontSpecs.length; i++)
        {
            loadFont(i, false);
        }
    }

    /**
     * Makes font n from its /f line, in bold when bold is set.
     */
    public static void loadFont(int n, boolean bold)
    {
        fonts[n] = Font.getFont(fontSpecs[n][0], fontSpecs[n][1] | (bold ? Font.STYLE_BOLD : 0), fontSpecs[n][2]);
    }

    public static void loadImages()
    {
        for (int i = 0; i < images.length; i++)
        {
            try
            {
                images[i] = Image.createImage("/i" + i + ".png");
            } catch (Exception e)
            {
                images[i] = null;
            }
            HG.setLoadProgress(progress + (100 - progress) * (i + 1) / images.length / 2);
        }
    }

    public static void setLoading(boolean done)
    {
        loaded = done;
    }

    public static void finishLoad()
    {
        if (loaded)
        {
            HG.setLoadProgress(100);
        }
    }

    /**
     * Kind 2 is a level's images: the picture and its tiles.
     */
    public static void freeResources(int kind)
    {
        if (kind == 2)
        {
            Viewport.pageImage = null;
            Viewport.tileImages = null;
        }
        System.gc();
    }

    public static InputStream openResource(String name)
    {
        return Render.class.getResourceAsStream(name);
    }

    public static String getText(int id)
    {
        return texts[id];
    }

    /**
     * The MIDlet's application property of that name, or null.
     */
    public static String localized(String key)
    {
        return HG.instance.getAppProperty(key);
    }

    public static int getColor(int n)
    {
        return colors[n];
    }

    public static int listHeight()
    {
        return colors.length;
    }

    /**
     * Mixes two colours channel by channel: percent 0 gives c1 and 100 gives c2.
     */
    public static int blend(int c1, int c2, int percent)
    {
        int result = 0;
        for (int shift = 0; shift <= 16; shift += 8)
        {
            int a = c1 >> shift & 0xff;
            int b = c2 >> shift & 0xff;
            result |= (a + (b - a) * percent / 100) << shift;
        }
        return result;
    }

    public static Font getFont(int n)
    {
        return fonts[n];
    }

    public static int getLineHeight(int n)
    {
        return fonts[n].getHeight() + 2;
    }

    /**
     * Breaks text at '\n' and, where a line is wider than width, at its last fitting space.
     */
    public static String[] wrapText(String text, Font font, int width)
    {
        Vector lines = new Vector();
        int start = 0;
        while (start <= text.length())
        {
            int end = text.indexOf('\n', start);
            if (end == -1)
            {
                end = text.length();
            }
            String line = text.substring(start, end);
            while (font.stringWidth(line) > width)
            {
                int cut = line.lastIndexOf(' ');
                while (cut > 0 && font.stringWidth(line.substring(0, cut)) > width)
                {
                    cut = line.lastIndexOf(' ', cut - 1);
                }
                if (cut <= 0)
                {
                    break;
                }
                lines.addElement(line.substring(0, cut));
                line = line.substring(cut + 1);
            }
            lines.addElement(line);
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Draws text with font n. Anchor VCENTER centres the text on y; style 1 outlines it in the
     * second colour.
     */
    public static void drawString(Graphics g, int x, int y, String text, int font, int anchor, int style, int color, int outline)
    {
        Font f = fonts[font];
        g.setFont(f);
        if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= f.getHeight() / 2;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        if (anchor == 0)
        {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        if (style == 1)
        {
            g.setColor(outline);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Wraps text into a box of width w at (x, y) and returns the layout: x, y, line height,
     * anchor, style, colours, then the start and end of each line in text. A given layout is
     * returned as it is.
     */
    public static int[] layoutText(int[] layout, String text, int font, int x, int y, int w, int lineHeight, int anchor, int style, int color, int outline)
    {
        if (layout != null)
        {
            return layout;
        }
        String[] lines = wrapText(text, fonts[font], w);
        layout = new int[7 + (lines.length << 1)];
        layout[0] = (anchor & Graphics.HCENTER) != 0 ? x + w / 2 : x;
        layout[1] = y;
        layout[2] = lineHeight;
        layout[3] = anchor;
        layout[4] = style;
        layout[5] = color;
        layout[6] = outline;
        int from = 0;
        for (int i = 0; i < lines.length; i++)
        {
            int start = text.indexOf(lines[i], from);
            layout[7 + (i << 1)] = start;
            layout[8 + (i << 1)] = start + lines[i].length();
            from = start + lines[i].length();
        }
        return layout;
    }

    public static void drawTextLayout(Graphics g, int[] layout, String text, int font)
    {
        for (int i = 7; i < layout.length; i += 2)
        {
            drawString(g, layout[0], layout[1] + (i - 7) / 2 * layout[2], text.substring(layout[i], layout[i + 1]), font, layout[3], layout[4], layout[5], layout[6]);
        }
    }

    public static void clearScreen(Graphics g, int color)
    {
        resetClip(g);
        g.setColor(color);
        g.fillRect(0, 0, width, height);
    }

    public static void resetClip(Graphics g)
    {
        g.setClip(0, 0, width, height);
    }

    /**
     * Moves the drawing up by Item.offsetY, where SoundButton looks for its arrow taps, and keeps
     * the row's clip for drawBackdrop.
     */
    public static void beginDraw(Graphics g)
    {
        savedClip[0] = g.getClipX();
        savedClip[1] = g.getClipY();
        savedClip[2] = g.getClipWidth();
        savedClip[3] = g.getClipHeight();
        g.translate(0, -Item.offsetY);
    }

    // Rules off the bottom of the row that beginDraw found clipped
    public static void drawBackdrop(Graphics g)
    {
        g.setColor(getColor(24));
        g.drawLine(savedClip[0], savedClip[1] + savedClip[3] - 1, savedClip[0] + savedClip[2], savedClip[1] + savedClip[3] - 1);
    }

    public static void endDraw(Graphics g)
    {
        g.translate(0, Item.offsetY);
    }

    // Frame size of image n: its frames are squares side by side
    public static int getImageWidth(int n)
    {
        return images[n] == null ? 0 : images[n].getHeight();
    }

    public static int getImageHeight(int n)
    {
        return images[n] == null ? 0 : images[n].getHeight();
    }

    public static int iconSize(int n)
    {
        return getImageWidth(n);
    }

    /**
     * Draws one frame of image n; image 5 is placed by its bottom-left corner, the others by
     * their top-left corner.
     */
    public static void drawIcon(Graphics g, int x, int y, int image, int frame)
    {
        int size = getImageHeight(image);
        if (size > 0)
        {
            g.drawRegion(images[image], frame * size, 0, size, size, Sprite.TRANS_NONE, x, y,
                image == 5 ? Graphics.BOTTOM | Graphics.LEFT : Graphics.TOP | Graphics.LEFT);
        }
    }

    // The pointer's hot spot is the centre of its frame
    public static int spriteOffsetX(int n)
    {
        return getImageWidth(n) / 2;
    }

    public static int spriteOffsetY(int n)
    {
        return getImageHeight(n) / 2;
    }

    public static void drawPointer(Graphics g, int x, int y, int sprite, int frame)
    {
        drawIcon(g, x, y, sprite, frame);
    }

    private static String recordName(int id)
    {
        return "hg" + id;
    }

    public static boolean recordExists(int id)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(recordName(id), false);
            boolean exists = store.getNumRecords() > 0;
            store.closeRecordStore();
            return exists;
        } catch (Exception e)
        {
            return false;
        }
    }

    public static DataInputStream openRecordInput(int id) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore(recordName(id), false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /**
     * The bytes written go to record id when closeRecord is called.
     */
    public static DataOutputStream openRecordOutput(int id)
    {
        recordId = id;
        recordBuffer = new ByteArrayOutputStream();
        return new DataOutputStream(recordBuffer);
    }

    public static void closeRecord() throws Exception
    {
        byte[] data = recordBuffer.toByteArray();
        RecordStore store = RecordStore.openRecordStore(recordName(recordId), true);
        if (store.getNumRecords() == 0)
        {
            store.addRecord(data, 0, data.length);
        } else
        {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    /**
     * Plays sound id at the volume in save byte 4; nothing plays while that is 0.
     */
    public static void playSound(int id)
    {
        if (HG.getSaveByte(4) <= 0)
        {
            return;
        }
        stopSound();
        playing = sounds[id];
        new Thread(new Render()).start();
    }

    public void run()
    {
        int serial = soundSerial;
        int[] notes = playing;
        try
        {
            for (int i = 0; i < notes.length && serial == soundSerial; i += 2)
            {
                Manager.playTone(notes[i], notes[i + 1], HG.getSaveByte(4));
                HG.sleepFor(notes[i + 1]);
            }
        } catch (Throwable t)
        {
        }
    }

    public static void stopSound()
    {
        soundSerial++;
    }

    public static void updateSound()
    {
        HG.soundEnabled = HG.getSaveByte(4) > 0;
        if (!HG.soundEnabled)
        {
            stopSound();
        }
    }

    // The board colours come from save byte 1
    public static void applySettings()
    {
        HG.colorScheme = HG.getSaveByte(1);
    }

    public static void onPause()
    {
        stopSound();
    }

    public static void onResume()
    {
        updateSound();
    }

    public static void vibrate(int ms)
    {
        Display.getDisplay(HG.instance).vibrate(ms);
    }

    /**
     * Hands the link to the platform. A platform that must close the MIDlet first leaves only the
     * exit message; one that cannot open links leaves the no-browser message.
     */
    public static void openLink(String url)
    {
        try
        {
            Control.overlay.exitOnly = HG.instance.platformRequest(url);
        } catch (Exception e)
        {
            Control.overlay.browserAvailable = false;
        }
    }

    /**
     * A whole number from lo to hi, both included.
     */
    public static int random(int lo, int hi)
    {
        return lo + random.nextInt(hi - lo + 1);
    }

    /**
     * Returns type with bit edge set when value is not 0, cleared when it is.
     */
    public static byte setEdge(int value, int edge, int type)
    {
        return (byte) (value != 0 ? type | 1 << edge : type & ~(1 << edge));
    }

    /**
     * The bit a neighbour's facing edge must take to fit: a tab (bit set) meets a socket.
     */
    public static int edgeOf(int edge, int type)
    {
        return (type >> edge & 1) ^ 1;
    }
}
