/*
 * Stand-in for the game's server: the map paths.
 */
package gameserver;

class MapHandlers {

    static void register() {
    }
}
