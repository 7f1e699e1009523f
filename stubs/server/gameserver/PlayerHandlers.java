/*
 * Stand-in for the game's server: the player, craft, trade and leaderboard paths.
 */
package gameserver;

class PlayerHandlers {

    static void register() {
    }
}
