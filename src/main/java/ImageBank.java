/*
 * Holds a fixed number of images and a frame index that starts at -1.
 */
import javax.microedition.lcdui.Image;

final class ImageBank
{
    protected int frameIndex;
    protected Image[] images;
    protected ImageBank(int size)
    {
        this.images = new Image[size];
        this.frameIndex = -1;
    }
}
