/*
 * Stand-in for the game's server: the clan, team, buildings and player-info paths.
 */
package gameserver;

class ClanHandlers {

    /** This area's part of the world (World.clan), seeded with it. */
    static class State {
        State(World w) {
        }
    }

    static void register() {
    }
}
