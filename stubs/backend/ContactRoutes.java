/*
 * Backend stand-in (see Backend): the endpoints of one part of the app, registered at start.
 */
package backend;

class ContactRoutes {

    private final State state;

    ContactRoutes(Backend backend) {
        this.state = backend.state;
    }
}
