/*
 * Service exception carrying a tag string that toString puts, with a colon, before the standard
 * exception text.
 */
package app.exception;

public class TaggedException extends ServiceException {

    private final String tag;

    public TaggedException(String tag, String message) {
        super(message);
        this.tag = tag;
    }

    @Override
    public String toString() {
        return tag + ": " + super.toString();
    }
}
