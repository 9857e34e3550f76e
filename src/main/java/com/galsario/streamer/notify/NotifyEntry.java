/*
 * Immutable notification message with an id, a priority, text, and an optional action and label.
 */
package com.galsario.streamer.notify;

public class NotifyEntry {
    /**
     * Ranking levels; NotifyQueue shows the entry with the largest value, so PRIORITY_4 wins.
     */
    public static final int PRIORITY_1 = 0x100;
    public static final int PRIORITY_2 = 0x200;
    public static final int PRIORITY_3 = 0x300;
    public static final int PRIORITY_4 = 0x400;

    public final int priority;
    public final String text;
    public final String actionLabel;
    public final Runnable action;
    public final int id;

    public NotifyEntry(int id, int priority, String text, String actionLabel, Runnable action) {
        this.priority = priority;
        this.text = text;
        this.actionLabel = actionLabel;
        this.action = action;
        this.id = id;
    }
}
