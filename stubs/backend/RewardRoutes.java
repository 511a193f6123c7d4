/*
 * Backend stand-in (see Backend): the endpoints of one part of the app, registered at start.
 */
package backend;

class RewardRoutes {

    private final State state;

    RewardRoutes(Backend backend) {
        this.state = backend.state;
    }
}
