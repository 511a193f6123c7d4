/*
 * Service exception carrying a name string that toString puts, followed by a colon, before the
 * standard exception text.
 */
package app.exception;

public class NamedException extends ServiceException {

    private final String name;

    public NamedException(String name, String message) {
        super(message);
        this.name = name;
    }

    @Override
    public String toString() {
        return name + ": " + super.toString();
    }
}
