package network;

/**
 * HTTP verb of a request. NetworkClient passes {@code ordinal()} to Volley as the request method,
 * so the order must stay that of com.android.volley.Request.Method: GET 0, POST 1, PUT 2, DELETE 3.
 */
public enum HttpMethod {
    GET,
    POST,
    PUT,
    DELETE
}
