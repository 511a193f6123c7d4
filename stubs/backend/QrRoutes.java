/*
 * Backend stand-in (see Backend): the endpoints of one part of the app, registered at start.
 */
package backend;

class QrRoutes {

    private final State state;

    QrRoutes(Backend backend) {
        this.state = backend.state;
    }
}
