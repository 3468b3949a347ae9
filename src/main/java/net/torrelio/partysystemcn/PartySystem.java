/*
 * Entry point of a BungeeCord proxy plugin. On enable it stores itself in three static fields,
 * then sets up MySQL, then registers the party command and the server-switch listener. On disable
 * it clears those fields and closes the database. Static getters give other classes the instance
 * and shared chat messages.
 */
package net.torrelio.partysystemcn;

import net.torrelio.partysystemcn.commands.PartyCommand;
import net.torrelio.partysystemcn.listener.ServerSwitchListener;
import net.torrelio.partysystemcn.mysql.MySQL;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;

public class PartySystem extends Plugin {

   /**
    * All three fields point to the same object. They are null before onEnable and after onDisable,
    * so the getters return null then.
    */
   public static PartySystem plugin;
   public static PartySystem partySystem;
   public static PartySystem instance;

   /**
    * The § codes set the chat colours; the prefix starts party messages.
    */
   public static final String prefix = "§8» §5Party §8▎ §7";
   public static final String noperms = "§8» §c⚠ §8▎ §7Dazu hast du keine §cRechte§8!";
   public static final String noplayer = "§8» §c⚠ §8▎ §7Dafür musst du ein §cSpieler §7sein§8!";
   public static final String noonline = "§8» §c⚠ §8▎ §7Dieser §cSpieler §7ist nicht §aOnline§8!";

    @Override
    public void onEnable() {
        instance = this;
        partySystem = this;
        plugin = this;

        // Order matters: the file is loaded before connecting, and the connection is made before
        // tables are created.
        MySQL.loadFile();
        MySQL.connect();
        MySQL.createTables();

        System.out.println("[Party] Das PartySystem wurde geladen!");

        // The command and listener are registered only after the database calls return.
        ProxyServer.getInstance().getPluginManager().registerCommand(this, new PartyCommand());
        ProxyServer.getInstance().getPluginManager().registerListener(this, new ServerSwitchListener());
    }

    @Override
    public void onDisable() {
        instance = null;
        partySystem = null;
        plugin = null;

        MySQL.close();

        System.out.println("[Party] Das PartySystem wurde entladen!");
    }

    public static PartySystem getInstance() {
        return instance;
    }

    public static PartySystem getPlugin() {
        return plugin;
    }

    public static PartySystem getPartySystem() {
        return partySystem;
    }

    public static String getPrefix() {
        return prefix;
    }

    public static String getNoPerm() {
        return noperms;
    }

    public static String getNoPlayer() {
        return noplayer;
    }

    public static String getNoOnline() { return noonline; }
}
