/**
 * The game screen as the title screen and GameMIDlet see it: its score can be set and is shown
 * through format.
 */
public interface Scorable
{
    void setScore(int score);

    String format(int score);
}
