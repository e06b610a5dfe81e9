/**
 * The vibration switch, settings[2] in MenuCanvas. MIDP vibrates through Display.vibrate, so
 * there is nothing to prepare before the first use.
 */
public class Effects
{
    private static boolean enabled = true;

    public static void init()
    {
    }

    public static void setEnabled(boolean on)
    {
        enabled = on;
    }
}
