/*
 * Backend stand-in (see Backend): the endpoints of one part of the app, registered at start.
 */
package backend;

class MerchantRoutes {

    private final State state;

    MerchantRoutes(Backend backend) {
        this.state = backend.state;
    }
}
