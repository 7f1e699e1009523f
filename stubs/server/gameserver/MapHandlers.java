/*
 * Stand-in for the game's server: the map paths.
 */
package gameserver;

class MapHandlers {

    /** This area's part of the world (World.map), seeded with it. */
    static class State {
        State(World w) {
        }
    }

    static void register() {
    }
}
