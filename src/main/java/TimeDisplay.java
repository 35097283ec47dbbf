/*
 * Holds an elapsed time in milliseconds, set from elsewhere, and drawTime writes it as minutes and
 * seconds near the top right of the screen.
 */
import javax.microedition.lcdui.Graphics;

public final class TimeDisplay
{
    public static long elapsedMillis;

    public static long getElapsed()
    {
        return elapsedMillis;
    }

    public static void setElapsed(long elapsed)
    {
        elapsedMillis = elapsed;
    }

    public static void drawTime(Graphics graphics)
    {
        String text = null;

        // From 100 minutes (6,000,000 ms) upward, a fixed "99:99" is shown.
        if (elapsedMillis >= 6000000L)
        {
            text = "99:99";
        }
        else
        {
            // Seconds below 10 get a leading zero, but minutes are never padded. For example,
            // 65,000 ms shows "1:05".
            if (((elapsedMillis / 1000L) % 60L) < 10L)
            {
                text = new StringBuffer().append("").append((elapsedMillis / 1000L) / 60L).append(":0").append(
                        (elapsedMillis / 1000L) % 60L).toString();
            }
            else
            {
                text = new StringBuffer().append("").append((elapsedMillis / 1000L) / 60L).append(":").append(
                        (elapsedMillis / 1000L) % 60L).toString();
            }
        }

        Render.drawString(graphics, Render.width - 2, 1, text, 1, 24, 1, Render.getColor(25), Render.getColor(26));
    }
}
