/*
 * Drives the plugin through the stub proxy. A fresh PartySystem is enabled before each test, and
 * the tests then send /party lines as named players. They check party state through PartyManager
 * and the chat lines each player has collected. proxy.join creates a player on lobby-1 the first
 * time a name is used, and the clock moves only when a test calls advance, so the invite and
 * dissolve timers run without waiting.
 */
package net.torrelio.partysystemcn;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import net.md_5.bungee.BungeeCord;
import net.torrelio.partysystemcn.manager.PartyManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Each test has players of its own on the one proxy a JVM allows.
class PartySystemTest {

    static final BungeeCord proxy = new BungeeCord();
    PartySystem plugin;

    @BeforeEach
    void enable() throws Exception {
        // Plugin's constructor refuses any class loader but the proxy's: it is left out.
        Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        field.setAccessible(true);
        Object unsafe = field.get(null);
        // allocateInstance builds the object without running any constructor, and going through
        // reflection keeps the internal Unsafe class out of the code's types.
        plugin = (PartySystem) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, PartySystem.class);
        plugin.onEnable();
    }

    @AfterEach
    void disable() {
        plugin.onDisable();
        // Drops whatever this instance registered, so a later test's server switches reach only
        // the listeners of the plugin enabled for it.
        proxy.getPluginManager().unregisterListeners(plugin);
    }

    /** Runs /party as the player and gives all he has received. */
    static String run(String name, String command) {
        // Dispatches the line without a slash, e.g. "party invite Ben" as Anna, and returns every
        // line that player has had so far, not only the replies to this command.
        proxy.getPluginManager().dispatchCommand(proxy.join(name), "party " + command);
        return messages(name);
    }

    static String messages(String name) {
        return BungeeCord.messages(proxy.join(name)).toString();
    }

    static String server(String name) {
        return proxy.join(name).getServer().getInfo().getName();
    }

    static PartyManager party(String leader, String... members) {
        for (String member : members) {
            // The member must be online first, because invite answers with the not-online message
            // for a name getPlayer does not know.
            proxy.join(member);
            run(leader, "invite " + member);
            run(member, "accept " + leader);
        }
        return PartyManager.getParty(proxy.join(leader));
    }

    @Test
    void startAndStop() throws Exception {
        // Needs a MySQL server holding the database that the default mysql.yml names; the SELECT
        // only succeeds if re-enabling recreated the dropped Partys table.
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost/partysystem", "root", "")) {
            connection.createStatement().execute("DROP TABLE Partys");
            plugin.onDisable();
            plugin.onEnable();
            connection.createStatement().execute("SELECT Leader, Member FROM Partys");
        }
        assertTrue(proxy.getPluginManager().isExecutableCommand("party", proxy.getConsole()));
        assertSame(plugin, PartySystem.getInstance());
        assertSame(plugin, PartySystem.getPlugin());
        assertSame(plugin, PartySystem.getPartySystem());
        // After this the static accessors must give null; the AfterEach step then calls onDisable
        // a second time.
        plugin.onDisable();
        assertNull(PartySystem.getInstance());
        assertNull(PartySystem.getPlugin());
        assertNull(PartySystem.getPartySystem());
    }

    @Test
    void invite() {
        proxy.join("Ben");
        run("Anna", "invite Ben");
        assertEquals("[Ben]", PartyManager.getParty(proxy.join("Anna")).getInvites().toString());
        assertTrue(messages("Ben").contains("§a/party accept Anna §8| §c/party deny Anna"));
    }

    @Test
    void accept() {
        // getAllPlayersInParty lists members before the leader, as [Dirk, Cleo] shows.
        assertEquals("[Dirk, Cleo]", party("Cleo", "Dirk").getAllPlayersInParty().toString());
        assertTrue(messages("Cleo").contains("§7Dirk §7ist der Party beigetreten"));
    }

    @Test
    void deny() {
        proxy.join("Finn");
        run("Emil", "invite Finn");
        run("Finn", "deny Emil");
        assertTrue(PartyManager.getParty(proxy.join("Emil")).getInvites().isEmpty());
        assertTrue(messages("Emil").contains("§7Finn §chat die Einladung abgelehnt"));
    }

    @Test
    void leave() {
        PartyManager party = party("Gina", "Hugo");
        run("Hugo", "leave");
        assertEquals("[Gina]", party.getAllPlayersInParty().toString());
        assertTrue(messages("Gina").contains("§7Hugo §chat die Party verlassen"));
    }

    @Test
    void kick() {
        PartyManager party = party("Ida", "Jan", "Kai");
        run("Ida", "promote Jan");
        run("Jan", "kick Kai");
        // Jan, now a moderator, may kick, and he is listed before Ida, the leader.
        assertEquals("[Jan, Ida]", party.getAllPlayersInParty().toString());
        assertTrue(messages("Kai").contains("§cDu wurdest aus der Party gekickt"));
        assertTrue(run("Jan", "kick Ida").endsWith("kannst du nicht kicken§8.]"));
    }

    @Test
    void promote() {
        PartyManager party = party("Lea", "Mia");
        run("Lea", "promote Mia");
        assertEquals("[Mia]", party.getPartyMods().toString());
        // Promoting a moderator again hands him the lead: Mia moves to the end, the leader's
        // place.
        run("Lea", "promote Mia");
        assertEquals("[Lea, Mia]", party.getAllPlayersInParty().toString());
    }

    @Test
    void demoteModeratorAndLeader() {
        PartyManager party = party("Nils", "Olga", "Paul");
        run("Nils", "promote Olga");
        run("Nils", "demote Olga");
        assertEquals("[Paul, Olga, Nils]", party.getAllPlayersInParty().toString());
        run("Nils", "promote Olga");
        // Demoting the leader while Olga is a moderator puts Olga in the leader's place at the
        // end.
        run("Nils", "demote Nils");
        assertEquals("[Paul, Nils, Olga]", party.getAllPlayersInParty().toString());
    }

    @Test
    void list() {
        party("Quin", "Rolf");
        assertTrue(run("Rolf", "list").endsWith("§eQuin, §8» §5Party §8▎ §7§cModeratoren§8: §e, §8» §5Party §8▎ §7Mitglieder§8: §eRolf]"));
    }

    @Test
    void refusals() {
        proxy.getPluginManager().dispatchCommand(proxy.getConsole(), "party list");
        assertEquals("[" + PartySystem.getNoPlayer() + "]", BungeeCord.messages(proxy.getConsole()).toString());
        // Sven has no party, so an offline name gets the not-online reply and an accept with no
        // invitation gets the no-invitation line. kick and promote both get the no-permission
        // reply.
        run("Sven", "invite Nobody");
        run("Sven", "accept Tina");
        run("Sven", "kick Tina");
        assertEquals("[" + PartySystem.getNoOnline() + ", " + PartySystem.getPrefix() + "§cDu hast keine Einladung von §eTina§8., "
                + PartySystem.getNoPerm() + ", " + PartySystem.getNoPerm() + "]", run("Sven", "promote Tina"));
        party("Tina", "Udo", "Vera");
        // A plain member may not kick.
        assertTrue(run("Udo", "kick Vera").endsWith(PartySystem.getNoPerm() + "]"));
    }

    @Test
    void partyFollowsItsLeader() {
        party("Wim", "Xena", "Yves");
        // A member's switch moves nobody else, so Xena stays on lobby-1.
        proxy.join("Yves").connect(proxy.getServerInfo("bedwars-2"));
        assertEquals("lobby-1", server("Xena"));
        // The leader's switch takes Xena along, while Yves, on another server, stays there and Wim
        // is told so.
        proxy.join("Wim").connect(proxy.getServerInfo("bedwars-1"));
        assertEquals("bedwars-1", server("Xena"));
        assertEquals("bedwars-2", server("Yves"));
        assertTrue(messages("Wim").endsWith("nicht verschoben§8:, §8» §5Party §8▎ §7Yves]"));
    }

    @Test
    void inviteLapsesAfterNinetySeconds() {
        party("Zoe", "Alf");
        proxy.join("Bea");
        run("Zoe", "invite Bea");
        // Advancing exactly 90 s is enough, because advance also runs tasks due at the very end of
        // the span.
        proxy.advance(90);
        assertTrue(run("Bea", "accept Zoe").endsWith("Du hast keine Einladung von §eZoe§8.]"));
        assertFalse((messages("Zoe") + messages("Bea")).contains("verlassen"));
    }

    @Test
    void loneLeaderIsDissolvedAfterOneMinute() {
        party("Cem", "Dora");
        run("Dora", "leave");
        // Traced: Cem is alone from 0 s and Ede joins at 30 s, so the party still stands at 90 s.
        // Ede then leaves at 90 s, and by 150 s the party is gone.
        proxy.advance(30);
        party("Cem", "Ede");
        proxy.advance(60);
        assertNotNull(PartyManager.getParty(proxy.join("Cem")));
        run("Ede", "leave");
        proxy.advance(60);
        assertNull(PartyManager.getParty(proxy.join("Cem")));
    }
}
