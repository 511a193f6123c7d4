/*
 * Backend stand-in (see Backend): the endpoints of one part of the app, registered at start.
 */
package backend;

class PaymentRoutes {

    private final State state;

    PaymentRoutes(Backend backend) {
        this.state = backend.state;
    }
}
