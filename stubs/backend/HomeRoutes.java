/*
 * Backend stand-in (see Backend): the endpoints of one part of the app, registered at start.
 */
package backend;

class HomeRoutes {

    private final State state;

    HomeRoutes(Backend backend) {
        this.state = backend.state;
    }
}
