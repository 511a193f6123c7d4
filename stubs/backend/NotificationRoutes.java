/*
 * Backend stand-in (see Backend): the endpoints of one part of the app, registered at start.
 */
package backend;

class NotificationRoutes {

    private final State state;

    NotificationRoutes(Backend backend) {
        this.state = backend.state;
    }
}
