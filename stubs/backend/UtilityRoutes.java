/*
 * Backend stand-in (see Backend): the endpoints of one part of the app, registered at start.
 */
package backend;

class UtilityRoutes {

    private final State state;

    UtilityRoutes(Backend backend) {
        this.state = backend.state;
    }
}
