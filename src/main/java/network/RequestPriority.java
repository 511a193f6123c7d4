package network;

/**
 * The kind of a network request. NetworkClient decides from it which token to attach and how to
 * react to 400/401 answers (log-in, log-out, token refresh, requests without a token).
 */
public enum RequestPriority {
    NORMAL,
    LOGIN_REQUEST,
    LOGOUT_REQUEST,
    NO_TOKEN,
    REFRESH_TOKEN
}
