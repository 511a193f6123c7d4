package app.schedule;

/**
 * How often a scheduled payment repeats. The constant names are the values the server stores.
 */
public enum Frequency {
    DAILY,
    WEEKLY,
    MONTHLY,
    YEARLY
}
