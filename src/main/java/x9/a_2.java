package x9;

import java.net.Socket;

import javax.net.ssl.SSLSocket;

import w9.i_2;
import w9.j_2;
import w9.q_2;
import w9.z_2;

import z9.g_2;

public abstract class a_2 {
    /**
     * Static slot for the single implementation. Nothing in this class assigns it.
     */
    public static a_2 a;

    /**
     * Each method takes the pool, builder or socket it acts on; this class holds no state of its
     * own.
     */
    public abstract void a(q_2.a_2 builder, String line);

    public abstract void b(q_2.a_2 builder, String name, String value);

    public abstract void c(
            j_2 connectionSpec, SSLSocket sslSocket, boolean isFallback);

    public abstract int d(z_2.a_2 responseBuilder);

    public abstract boolean e(i_2 pool, z9.c_2 connection);

    public abstract Socket f(i_2 pool, w9.a_2 address, g_2 streamAllocation);

    public abstract z9.c_2 g(i_2 pool, w9.a_2 address, g_2 streamAllocation);

    public abstract void h(i_2 pool, z9.c_2 connection);

    public abstract z9.d_2 i(i_2 pool);
}
