/*
 * One-method callback: TimeOffDialog hands it the picked minutes, and the player activity
 * implements it to limit auto-next.
 */
package callbacks;

/**
 * Takes the auto-next time limit chosen in the time dialog.
 */
public interface TimeLimitListener {
    void setTimeLimit(int limitMinutes);
}
