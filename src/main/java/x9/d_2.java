/*
 * Returns one constant library name and version string from a static method.
 */
package x9;

public final class d_2 {

    public static String a() {
        return "okhttp/3.6.0";
    }
}
