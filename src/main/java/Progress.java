import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Keeps Viewport.stats (credits, solved pictures, play time) in save record 1.
 */
final class Progress
{
    // Reads the statistics back from their record, where one was written
    static void update()
    {
        HG.lastLevel = HG.levelCount - 1;
        if (Render.recordExists(1))
        {
            try
            {
                DataInputStream in = Render.openRecordInput(1);
                for (int i = 0; i < Viewport.stats.length; i++)
                { Viewport.stats[i] = in.readInt(); }
            } catch (Throwable t)
            {
            }
        }
    }

    // A solved level: the statistics are read again before its rewards are added to them
    static void levelFinished()
    {
        update();
    }

    static void save()
    {
        try
        {
            DataOutputStream out = Render.openRecordOutput(1);
            for (int i = 0; i < Viewport.stats.length; i++)
            { out.writeInt(Viewport.stats[i]); }
            Render.closeRecord();
        } catch (Throwable t)
        {
        }
    }
}
