package shared;

/**
 * State of the signed-in session, stored by {@code name()} in the settings store: Active while the app is in
 * front, Active_BG while it is in the background and the idle time is counted, SessionOut once that time
 * has run out, Inactive when nobody is signed in.
 */
public enum SessionState {
    Active,
    Active_BG,
    Inactive,
    SessionOut
}
