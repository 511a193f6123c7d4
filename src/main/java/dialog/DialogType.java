package dialog;

/**
 * Kind of message a dialog or the error page shows. ActCommon.showError / showErrorIfSessionActive take
 * it, and ActErrorPage picks its image and colours from {@code name()}.
 */
public enum DialogType {
    ERROR,
    CONNECTION,
    SUCCESS,
    INFO,
    WARNING,
    PERMISSION,
    COMING_SOON
}
