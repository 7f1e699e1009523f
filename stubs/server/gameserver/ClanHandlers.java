/*
 * Stand-in for the game's server: the clan, team, buildings and player-info paths.
 */
package gameserver;

class ClanHandlers {

    static void register() {
    }
}
