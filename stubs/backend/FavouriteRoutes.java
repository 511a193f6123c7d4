/*
 * Backend stand-in (see Backend): the endpoints of one part of the app, registered at start.
 */
package backend;

class FavouriteRoutes {

    private final State state;

    FavouriteRoutes(Backend backend) {
        this.state = backend.state;
    }
}
