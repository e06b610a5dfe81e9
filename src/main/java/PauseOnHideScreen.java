/**
 * Opens the menu when a started, unpaused screen is hidden.
 */
public class PauseOnHideScreen extends GameScreen
{
    public void hideNotify()
    {
        boolean pause = started && !isPaused();
        super.hideNotify();

        if (pause)
        {
            showMenu();
        }
    }
}
