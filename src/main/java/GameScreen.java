/**
 * Extends the menu canvas so that hiding a started, unpaused game pauses it and then opens its
 * menu.
 */
public class GameScreen extends MenuCanvas {

    public void onLevelChanged(int level) {
    }

    public String format(int value) {
        return "" + value;
    }

    public void hideNotify() {
        boolean resume = this.started && !isPaused();
        super.hideNotify();
        if (resume) {
            showMenu();
        }
    }

}
