/*
 * Abstract type whose methods take OkHttp header builders, connection specs with SSL sockets,
 * response builders and connection pool objects. A public static field of the same type can hold
 * one instance for callers.
 */
package x9;

import java.net.Socket;

import javax.net.ssl.SSLSocket;

import okhttp3.Address;
import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.Headers;
import okhttp3.Response;

import okhttp3.internal.connection.RealConnection;
import okhttp3.internal.connection.RouteDatabase;
import okhttp3.internal.connection.StreamAllocation;

public abstract class a_2 {
    /**
     * A static reference field, so it is null until some code assigns an instance.
     */
    public static a_2 a;

    public abstract void a(Headers.Builder builder, String line);

    public abstract void b(Headers.Builder builder, String name, String value);

    public abstract void c(
            ConnectionSpec connectionSpec, SSLSocket sslSocket, boolean isFallback);

    public abstract int d(Response.Builder responseBuilder);

    public abstract boolean e(ConnectionPool pool, RealConnection connection);

    public abstract Socket f(ConnectionPool pool, Address address, StreamAllocation streamAllocation);

    public abstract RealConnection g(ConnectionPool pool, Address address, StreamAllocation streamAllocation);

    public abstract void h(ConnectionPool pool, RealConnection connection);

    public abstract RouteDatabase i(ConnectionPool pool);
}
