/*
 * Stand-in for the game's server: the player, craft, trade and leaderboard paths.
 */
package gameserver;

class PlayerHandlers {

    /** This area's part of the world (World.player), seeded with it. */
    static class State {
        State(World w) {
        }
    }

    static void register() {
    }
}
