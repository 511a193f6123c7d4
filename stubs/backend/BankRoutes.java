/*
 * Backend stand-in (see Backend): the endpoints of one part of the app, registered at start.
 */
package backend;

class BankRoutes {

    private final State state;

    BankRoutes(Backend backend) {
        this.state = backend.state;
    }
}
