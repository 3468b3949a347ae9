/*
 * Handles /party for players: the console is turned away, and the lower-cased first argument then
 * picks an action on the sender's party, which PartyManager.getParty finds. leave and list take no
 * further word. invite, accept, deny, kick, promote and demote take exactly one player name, and
 * any other shape prints the usage lines. accept and deny find the party through the named
 * inviter, invite makes the sender leader of a new party when he has none, and kick, promote and
 * demote act on his own party after a role check.
 */
package net.torrelio.partysystemcn.commands;

import java.util.Arrays;
import java.util.stream.Collectors;

import net.torrelio.partysystemcn.PartySystem;
import net.torrelio.partysystemcn.manager.PartyManager;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class PartyCommand extends Command {

    /**
     * The one-argument constructor registers the command with no permission node and no aliases.
     */
    public PartyCommand() {
        super("party");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (!(sender instanceof ProxiedPlayer)) {
            sender.sendMessage(PartySystem.getNoPlayer());
            return;
        }
        ProxiedPlayer player = (ProxiedPlayer) sender;
        String prefix = PartySystem.getPrefix();
        PartyManager party = PartyManager.getParty(player);
        String sub = args.length > 0 ? args[0].toLowerCase() : "";

        // A trailing word, e.g. "leave now", fails this test and then gets the usage lines below,
        // since leave is not in the two-argument list.
        if (args.length == 1 && (sub.equals("leave") || sub.equals("list"))) {
            if (party == null) {
                player.sendMessage(prefix + "§cDu bist in keiner Party§8.");
            } else if (sub.equals("leave")) {
                // The false flag here, against true for a kick below, is all that tells the two
                // removals apart in this class.
                party.removePlayer(player, false);
            } else {
                player.sendMessage(prefix + "§4Leader§8: §e" + party.getPartyLeader().getName());
                player.sendMessage(prefix + "§cModeratoren§8: §e" + party.getPartyMods().stream().map(ProxiedPlayer::getName).collect(Collectors.joining("§8, §e")));
                player.sendMessage(prefix + "Mitglieder§8: §e" + party.getPartyMembers().stream().map(ProxiedPlayer::getName).collect(Collectors.joining("§8, §e")));
            }
            return;
        }
        if (args.length != 2 || !Arrays.asList("invite", "accept", "deny", "kick", "promote", "demote").contains(sub)) {
            for (String line : new String[] {"invite <Spieler>", "accept <Spieler>", "deny <Spieler>", "leave", "kick <Spieler>", "promote <Spieler>", "demote <Spieler>", "list"}) {
                player.sendMessage(prefix + "§e/party " + line);
            }
            return;
        }

        // target is null when no online player has that name.
        ProxiedPlayer target = ProxyServer.getInstance().getPlayer(args[1]);
        if (sub.equals("accept") || sub.equals("deny")) {
            // The named player is the inviter, and the invitation is kept on his party, not on the
            // sender's.
            PartyManager invited = PartyManager.getParty(target);
            if (invited == null || !invited.getInvites().contains(player)) {
                player.sendMessage(prefix + "§cDu hast keine Einladung von §e" + args[1] + "§8.");
            } else if (sub.equals("deny")) {
                // deny drops the invitation even for a sender who already has a party, while a
                // refused accept leaves it in place.
                invited.removeInvite(player, true);
                player.sendMessage(prefix + "Du hast die Einladung §cabgelehnt§8.");
            } else if (party != null) {
                player.sendMessage(prefix + "§cDu bist bereits in einer Party§8.");
            } else {
                invited.removeInvite(player, false);
                invited.addMember(player);
            }
            return;
        }

        // Both stay false without a party, so kick, promote and demote from such a sender get the
        // no-permission reply.
        boolean leader = party != null && party.getPartyLeader().equals(player);
        boolean mod = party != null && party.getPartyMods().contains(player);
        if (sub.equals("invite")) {
            if (target == null) {
                player.sendMessage(PartySystem.getNoOnline());
            } else if (target.equals(player) || PartyManager.getParty(target) != null) {
                player.sendMessage(prefix + "§cDiesen Spieler kannst du nicht einladen§8.");
            } else if (party != null && !leader && !mod) {
                player.sendMessage(PartySystem.getNoPerm());
            } else {
                // Creating the party here makes the sender its leader, whose name the target must
                // then give to accept.
                if (party == null) {
                    party = new PartyManager(player);
                    party.create();
                }
                party.addInvite(target);
                target.sendMessage(prefix + "§e" + player.getName() + " §7hat dich in seine Party eingeladen§8.");
                target.sendMessage(prefix + "§a/party accept " + player.getName() + " §8| §c/party deny " + player.getName());
                player.sendMessage(prefix + "Du hast §e" + target.getName() + " §7in die Party eingeladen§8.");
            }
        } else if (!leader && !(mod && sub.equals("kick"))) {
            player.sendMessage(PartySystem.getNoPerm());
        } else if (target == null || PartyManager.getParty(target) != party) {
            player.sendMessage(prefix + "§cDieser Spieler ist nicht in deiner Party§8.");
        } else if (sub.equals("kick")) {
            // Only the leader is shielded, so a moderator can kick another moderator.
            if (party.getPartyLeader().equals(target)) {
                player.sendMessage(prefix + "§cDen Party §4Leader §ckannst du nicht kicken§8.");
            } else {
                party.removePlayer(target, true);
            }
        } else if (sub.equals("promote")) {
            party.promotePlayer(target);
        } else {
            party.demote(target);
        }
    }
}
