/*
 * Backend stand-in (see Backend): the endpoints of one part of the app, registered at start.
 */
package backend;

class RegistrationRoutes {

    private final State state;

    RegistrationRoutes(Backend backend) {
        this.state = backend.state;
    }
}
