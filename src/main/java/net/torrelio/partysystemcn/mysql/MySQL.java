/*
 * Holds one static JDBC connection to MySQL, set up from plugins/PartySystem/mysql.yml. loadFile
 * must run before connect, because connect reads the config that loadFile fills. createTables and
 * close do nothing while the connection is null, and every file or SQL error is printed, not
 * rethrown.
 */
package net.torrelio.partysystemcn.mysql;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class MySQL {

    private static final File file = new File("plugins/PartySystem/mysql.yml");
    private static Configuration config;
    private static Connection connection;

    public static void loadFile() {
        ConfigurationProvider provider = ConfigurationProvider.getProvider(YamlConfiguration.class);
        try {
            // Defaults are written only when the file is missing, so edited values survive later
            // starts.
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                Configuration defaults = new Configuration();
                defaults.set("host", "localhost");
                defaults.set("port", 3306);
                defaults.set("database", "partysystem");
                defaults.set("username", "root");
                defaults.set("password", "");
                provider.save(defaults, file);
            }
            config = provider.load(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void connect() {
        try {
            // The URL joins host and port with a colon and adds the database after a slash.
            connection = DriverManager.getConnection("jdbc:mysql://" + config.getString("host") + ":" + config.getInt("port") + "/"
                    + config.getString("database"), config.getString("username"), config.getString("password"));
            System.out.println("[MySQL] Verbunden!");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void createTables() {
        if (connection == null) {
            return;
        }
        try (Statement statement = connection.createStatement()) {
            // IF NOT EXISTS lets this run on each start without error once the table exists; each
            // row pairs a Leader value with a Member value.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS Partys (Leader VARCHAR(36), Member VARCHAR(36))");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void close() {
        try {
            // The null check covers a connect that failed or never ran.
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
