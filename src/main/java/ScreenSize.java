/**
 * Reports a fixed screen size; each getter returns a constant.
 */
public class ScreenSize
{
    /** getWidth */
    public int getWidth()
    {
        return 96;
    }

    /** getHeight */
    public int getHeight()
    {
        // Height is 64, giving a 96 by 64 area.
        return 64;
    }
}
