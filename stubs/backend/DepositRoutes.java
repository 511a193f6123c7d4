/*
 * Backend stand-in (see Backend): the endpoints of one part of the app, registered at start.
 */
package backend;

class DepositRoutes {

    private final State state;

    DepositRoutes(Backend backend) {
        this.state = backend.state;
    }
}
