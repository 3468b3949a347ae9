/*
 * Listens for every server switch, and only when the switching player leads a party does it pass
 * that party the server he now stands on, so a member's own switch changes nothing.
 */
package net.torrelio.partysystemcn.listener;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.torrelio.partysystemcn.manager.PartyManager;

/** Hands a party leader's move on to his party. */
public class ServerSwitchListener implements Listener {

    @EventHandler
    public void onServerSwitch(ServerSwitchEvent event) {
        ProxiedPlayer player = event.getPlayer();
        PartyManager party = PartyManager.getParty(player);
        if (party != null && party.getPartyLeader().equals(player)) {
            party.switchServer(player.getServer().getInfo());
        }
    }
}
