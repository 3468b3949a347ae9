/*
 * Keeps a static registry of parties on a BungeeCord proxy, where each party has a leader,
 * moderators, members and pending invites, and each membership change is announced to the party. A
 * party is built with its leader, then create() registers it, and getParty() finds a player's
 * party by scanning that registry. Invites, joins, leaves, promotions and demotions change the
 * role lists. Any change that leaves only one player calls delAfterOneMinute(), whose timer
 * dissolves the party through delete(true) unless someone has joined by then. Invite timers and
 * the dissolve timer both run on the proxy scheduler and share the party's role lists.
 */
package net.torrelio.partysystemcn.manager;

import de.dytanic.cloudnet.api.CloudAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.torrelio.partysystemcn.PartySystem;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.scheduler.ScheduledTask;

public class PartyManager {

    /**
     * Shared by every instance; create() adds to it and delete() removes from it, so only
     * registered parties are found by getParty().
     */
    private static List<PartyManager> partys = new ArrayList<>();

    public static List<PartyManager> getPartys() {return partys;}

    /**
     * Returns the first registered party that has the player as leader, moderator or member,
     * checking in registry order, or null when no party has the player.
     */
    public static PartyManager getParty(ProxiedPlayer player) {
        if(partys.size() > 0) {
            for(int i = 0; i < partys.size(); i++) {
                PartyManager p = partys.get(i);
                if((p.getPartyLeader().equals(player)) | p.getPartyMods().contains(player) | p.getPartyMembers().contains(player)) {
                    return p;
                }
            }
        }
        return null;
    }

    private ProxiedPlayer partyLeader;
    private List<ProxiedPlayer> partyMods = new ArrayList<>();
    private List<ProxiedPlayer> partyMembers = new ArrayList<>();

    private ScheduledTask scheduledTask;

    /**
     * Acts only while the party holds at most one player, that is, the leader alone. With no timer
     * pending it schedules a check one minute later that deletes the party if it is still alone.
     * If a timer is already pending it cancels it and calls itself again, so each call restarts
     * the full minute.
     */
    public void delAfterOneMinute() {
        if (getAllPlayersInParty().size() <= 1) {
            if (scheduledTask == null) {
                scheduledTask = BungeeCord.getInstance().getScheduler().schedule(PartySystem.getInstance(), new Runnable() {
                    @Override
                    public void run() {
                        if (getAllPlayersInParty().size() <= 1) {
                            delete(true);
                        } else {
                            scheduledTask.cancel();
                        }
                    }
                }, 1, TimeUnit.MINUTES);
            } else {
                scheduledTask.cancel();
                scheduledTask = null;
                delAfterOneMinute();
            }
        }
    }

    /**
     * The leader is stored but the party is not registered until create() is called.
     */
    public PartyManager(ProxiedPlayer partyLeader) {
        this.partyLeader = partyLeader;
    }

    public void create() {
        if (!partys.contains(this)) {
            partys.add(this);
        }
    }

    /**
     * Unregisters the party, stops the dissolve timer and cancels every pending invite timer. When
     * players is true, only the leader is told that the party was dissolved.
     */
    public void delete(Boolean players) {
        if(partys.contains(this)) {
            partys.remove(this);
        }
        if(scheduledTask != null) {
            scheduledTask.cancel();
            scheduledTask = null;
        }
        if(schedulerInvites.size() > 0) {
            for (Map.Entry<ProxiedPlayer, ScheduledTask> entry : schedulerInvites.entrySet()) {
                entry.getValue().cancel();
            }
        }
        if(players) {
            partyLeader.sendMessage(PartySystem.getPrefix() + "§cDie Party wurde aufgelöst§8.");
        }
    }

    /**
     * Prefixes the text with the plugin prefix and sends it to members, moderators and the leader.
     */
    public void sendPartyMessage(String msg) {
        if(getAllPlayersInParty().size() > 0) {
            for (int i = 0; i < getAllPlayersInParty().size(); i++) {
                getAllPlayersInParty().get(i).sendMessage(PartySystem.getPrefix() + msg);
            }
        }
    }

    public ProxiedPlayer getPartyLeader() { return partyLeader; }

    public List<ProxiedPlayer> getPartyMods() {
        return partyMods;
    }

    public List<ProxiedPlayer> getPartyMembers() {
        return partyMembers;
    }

    /**
     * Builds a new list on each call, with members first, then moderators, then the leader last,
     * so its size is never below one. For example, two members and one moderator give a list of
     * four.
     */
    public List<ProxiedPlayer> getAllPlayersInParty() {
        List<ProxiedPlayer> allPlayers = new ArrayList<>();
        if(getPartyMembers().size() > 0) {
            for (int i = 0; i < getPartyMembers().size(); i++) {
                allPlayers.add(getPartyMembers().get(i));
            }
        }
        if(getPartyMods().size() > 0) {
            for (int i = 0; i < getPartyMods().size(); i++) {
                allPlayers.add(getPartyMods().get(i));
            }
        }
        allPlayers.add(partyLeader);
        return allPlayers;
    }

    /**
     * A join cancels any pending dissolve timer, even when the player was already a member and
     * nothing else changes.
     */
    public void addMember(ProxiedPlayer player) {
        if(scheduledTask != null) {
            scheduledTask.cancel();
            scheduledTask = null;
        }
        if(!partyMembers.contains(player)) {
            partyMembers.add(player);
            // The rank tag is the first two characters of the prefix of the player's highest
            // CloudNet permission group; a prefix shorter than two characters makes substring
            // throw.
            String rang = CloudAPI.getInstance().getOfflinePlayer(player.getUniqueId()).getPermissionEntity().getHighestPermissionGroup(CloudAPI.getInstance().getPermissionPool()).getPrefix().substring(0,2);
            sendPartyMessage(rang +player.getName() + " §7ist der Party beigetreten§8.");
        }
    }

    /**
     * The player is dropped from the lists before the broadcast, so a leaving player gets only the
     * private message and the rest of the party gets the announcement.
     */
    public void removePlayer(ProxiedPlayer player, Boolean kick) {
        String rang = CloudAPI.getInstance().getOfflinePlayer(player.getUniqueId()).getPermissionEntity().getHighestPermissionGroup(CloudAPI.getInstance().getPermissionPool()).getPrefix().substring(0,2);
        if(!partyLeader.equals(player)) {
            if(partyMembers.contains(player)) { partyMembers.remove(player); }
            if(partyMods.contains(player)) { partyMods.remove(player); }
            if(kick) {
                player.sendMessage(PartySystem.getPrefix() + "§cDu wurdest aus der Party gekickt§8.");
                sendPartyMessage(rang +player.getName() + " §cwurde aus der Party gekickt§8.");
            } else {
                player.sendMessage(PartySystem.getPrefix() + "§cDu hast die Party verlassen§8.");
                sendPartyMessage(rang +player.getName() + " §chat die Party verlassen§8.");
            }
            // If this leaves the leader alone, the one-minute dissolve countdown starts.
            if (getAllPlayersInParty().size() <= 1) {
                delAfterOneMinute();
            }
        } else {
            delete(false);
            sendPartyMessage("§cDie Party wurde aufgelöst!");
        }
    }

    /**
     * A member is raised to moderator. A moderator becomes leader, and the old leader becomes a
     * member. Promoting the leader, or a player with no role, does nothing.
     */
    public void promotePlayer(ProxiedPlayer player) {
        String rang = CloudAPI.getInstance().getOfflinePlayer(player.getUniqueId()).getPermissionEntity().getHighestPermissionGroup(CloudAPI.getInstance().getPermissionPool()).getPrefix().substring(0,2);
        if(!partyLeader.equals(player)) {
            if(partyMembers.contains(player)) {
                partyMembers.remove(player);
                partyMods.add(player);
                sendPartyMessage(rang + player.getName() + " §7ist nun §cModerator§8.");
            } else {
                if (partyMods.contains(player)) {
                    partyMods.remove(player);
                    partyMembers.add(partyLeader);
                    partyLeader = player;
                    sendPartyMessage(rang + player.getName() + " §7ist nun Party §4Leader§8.");
                }
            }
        }
    }

    /**
     * A moderator drops to member. For the leader, the first moderator takes over, or else the
     * first entry of the member list, which has just had the old leader appended.
     */
    public void demote(ProxiedPlayer player) {
        String rang = CloudAPI.getInstance().getOfflinePlayer(player.getUniqueId()).getPermissionEntity().getHighestPermissionGroup(CloudAPI.getInstance().getPermissionPool()).getPrefix().substring(0,2);
        if(!partyMembers.contains(player)) {
            if(partyMods.contains(player)) {
                partyMods.remove(player);
                partyMembers.add(player);
                sendPartyMessage(rang + player.getName() + " §7ist nun kein §cModerator §7mehr§8.");
            } else {
                if (partyLeader.equals(player)) {
                    partyMembers.add(player);
                    if(partyMods.size() > 0) {
                        partyLeader = partyMods.remove(0);
                    } else if (partyMembers.size() > 0) {
                        partyLeader = partyMembers.remove(0);
                    } else {
                        sendPartyMessage(rang + player.getName() + " §c");
                    }
                }
            }
        }
    }

    /**
     * Only the member and moderator lists are walked, so the leader is not connected. A player is
     * moved only if their current server name, lowercased, starts with "lobby-".
     */
    public void switchServer(ServerInfo to) {
        sendPartyMessage("§7Die Party betritt den Server §e" + to.getName() + "§8.");
        List<ProxiedPlayer> notMoved = new ArrayList<>();
        if(getPartyMembers().size() > 0) {
            for (int i = 0; i < getPartyMembers().size(); i++) {
                ProxiedPlayer p = getPartyMembers().get(i);
                if (p.getServer().getInfo().getName().toLowerCase().startsWith("lobby-")) {
                    p.connect(to);
                } else {
                    notMoved.add(p);
                }
            }
        }
        if(getPartyMods().size() > 0) {
            for (int i = 0; i < getPartyMods().size(); i++) {
                ProxiedPlayer p = getPartyMods().get(i);
                if (p.getServer().getInfo().getName().toLowerCase().startsWith("lobby-")) {
                    p.connect(to);
                } else {
                    notMoved.add(p);
                }
            }
        }
        // For example, if one member is on lobby-1 and another is in a game, the first is
        // connected and the second is named in a comma-separated line after the notice.
        if(notMoved.size() > 0) {
            sendPartyMessage("§cFolgende Spieler wurden nicht verschoben§8:");
            String msg = "";
            for(int i = 0; i < notMoved.size(); i++) {
                ProxiedPlayer n = notMoved.get(i);
                if(msg == "") {
                    msg = n.getDisplayName();
                } else {
                    msg = msg + "§8, " + n.getDisplayName();
                }
            }
            sendPartyMessage(msg);
        }
    }


    /**
     * Players invited to this party and not yet accepted, denied or expired.
     */
    private List<ProxiedPlayer> invites = new ArrayList<>();
    /**
     * Holds each invitee's expiry timer so that removeInvite() and delete() can cancel it.
     */
    private Map<ProxiedPlayer, ScheduledTask> schedulerInvites = new HashMap<>();

    public List<ProxiedPlayer> getInvites() {
        return invites;
    }

    /**
     * Calling delAfterOneMinute() first restarts the dissolve countdown while the leader is alone,
     * which gives the invitee a fresh minute to join.
     */
    public void addInvite(ProxiedPlayer player) {
        delAfterOneMinute();
        if(!invites.contains(player)) {
            invites.add(player);
            // After 90 seconds the invite lapses by running removeInvite without a deny message. A
            // repeated invite to the same player schedules no second timer.
            schedulerInvites.put(player, BungeeCord.getInstance().getScheduler().schedule(PartySystem.getInstance(), new Runnable() {
                @Override
                public void run() {
                    removeInvite(player, false);
                }
            }, 90, TimeUnit.SECONDS));
        }
    }

    /**
     * Called both by the expiry timer and for an explicit denial. It clears the invite, cancels
     * and forgets its timer, and then restarts the dissolve countdown if the leader is still
     * alone.
     */
    public void removeInvite(ProxiedPlayer player, Boolean deny) {
        String rang = CloudAPI.getInstance().getOfflinePlayer(player.getUniqueId()).getPermissionEntity().getHighestPermissionGroup(CloudAPI.getInstance().getPermissionPool()).getPrefix().substring(0,2);
        if(invites.contains(player)) {
            invites.remove(player);
        }
        if(schedulerInvites.containsKey(player)) {
            schedulerInvites.get(player).cancel();
            schedulerInvites.remove(player);
        }
        // Only a denial is announced, so an invite that lapses on its timer ends without any
        // message.
        if(deny) {
            sendPartyMessage(rang + player.getName() + " §chat die Einladung abgelehnt§8.");
        }
        if(getAllPlayersInParty().size() <= 1) {
            delAfterOneMinute();
        }
    }
}
