/*
 * Runnable that renames the running thread to a name formatted at construction while a() runs. It
 * restores the previous name afterwards, even on exceptions.
 */
package x9;

public abstract class b_2 implements Runnable {
    protected final String b;

    public b_2(String format, Object... args) {
        b = okhttp3.internal.Util.format(format, args);
    }

    protected abstract void a();

    @Override
    public final void run() {
        String oldName = Thread.currentThread().getName();
        Thread.currentThread().setName(b);
        try {
            a();
        } finally {
            Thread.currentThread().setName(oldName);
        }
    }
}
