/*
 * Stand-in for CloudNet v2's API, the cloud system that runs the network's servers, which no
 * registry serves: permission groups with prefix and rank, and the players registered with it.
 */
package de.dytanic.cloudnet.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CloudAPI {

    private static final CloudAPI instance = new CloudAPI();

    private final Map<String, PermissionGroup> permissionPool = new HashMap<>();
    private final Map<UUID, PermissionEntity> players = new HashMap<>();

    private CloudAPI() {
        permissionPool.put("default", new PermissionGroup("§7", 0));
    }

    public static CloudAPI getInstance() { return instance; }

    public Map<String, PermissionGroup> getPermissionPool() { return permissionPool; }

    /** Any player asked for; his permission entity stands for him. */
    public PermissionEntity getOfflinePlayer(UUID uuid) { return players.computeIfAbsent(uuid, key -> new PermissionEntity()); }

    public void addGroup(UUID uuid, String name, String prefix, int rank) {
        permissionPool.put(name, new PermissionGroup(prefix, rank));
        getOfflinePlayer(uuid).groups.add(name);
    }

    public static class PermissionGroup {
        private final String prefix;
        private final int rank;

        PermissionGroup(String prefix, int rank) {
            this.prefix = prefix;
            this.rank = rank;
        }

        public String getPrefix() { return prefix; }
    }

    public static class PermissionEntity {
        private final List<String> groups = new ArrayList<>();

        public PermissionEntity getPermissionEntity() { return this; }

        /** The highest-ranked of the player's groups; the default group when he has none. */
        public PermissionGroup getHighestPermissionGroup(Map<String, PermissionGroup> pool) {
            return groups.stream().map(pool::get).max(Comparator.comparingInt(group -> group.rank)).orElse(pool.get("default"));
        }
    }
}
