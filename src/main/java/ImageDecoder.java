import javax.microedition.lcdui.Image;

/**
 * Decodes an image from raw data.
 */
public abstract class ImageDecoder
{
    /**
     * Decodes imageData into an image, limited to maxWidth by maxHeight from startX, startY.
     */
    abstract public Image decodeImage(int startX, int startY, int maxWidth, int maxHeight, byte[] imageData);
}
