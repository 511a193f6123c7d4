package model;

/**
 * The action a PIN or fingerprint confirmation is asked for: which settings page to open after it, a PIN
 * update, or closing a fixed deposit.
 */
public enum FdAction {
    Update_pin,
    Application_settings,
    Change_password,
    My_profile_settings,
    Transaction_settings,
    Close_FD
}
