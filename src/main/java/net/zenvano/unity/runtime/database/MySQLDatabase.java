/*
 * Wraps one MariaDB JDBC connection and a single Statement created with it, which every execute,
 * executeUpdate and executeQuery call reuses. execute and executeUpdate print a failing
 * SQLException and return, while executeQuery throws it to the caller. close releases both and
 * removes this instance's key from PluginManager.cachedSQLDatabases.
 */
package net.zenvano.unity.runtime.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import net.zenvano.unity.runtime.PluginManager;
import net.risingworld.api.database.Database;
import net.risingworld.api.database.DatabaseType;

public final class MySQLDatabase implements Database {

    private int pluginID;
    private String database;
    private String ip;
    private int port;
    private Connection connection;
    /**
     * Shared by all calls, so under JDBC rules running anything through it closes the ResultSet
     * returned by the previous executeQuery.
     */
    private Statement statement;

    public MySQLDatabase(int pluginID, String database, String ip, int port, String user, String password) throws SQLException {
        this.connection = DriverManager.getConnection("jdbc:mariadb://" + ip + ":" + port + "/" + database, user, password);
        this.statement = connection.createStatement();

        this.pluginID = pluginID;
        this.database = database;
        this.ip = ip;
        this.port = port;
    }

    @Override
    public DatabaseType getType() {
        return DatabaseType.MySQL;
    }

    @Override
    public Connection getConnection() {
        return this.connection;
    }

    @Override
    public void execute(String s) {
        try {
            this.statement.execute(s);
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void executeUpdate(String s) {
        try {
            this.statement.executeUpdate(s);
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public ResultSet executeQuery(String s) throws SQLException {
        return this.statement.executeQuery(s);
    }

    @Override
    public void close() {
        try {
            this.statement.close();
            this.connection.close();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        // Runs even when closing threw, and is built from the stored fields, so it matches
        // getIdentifier for the same constructor arguments.
        PluginManager.cachedSQLDatabases.remove(getIdentifier(this.pluginID, this.database, this.ip, this.port));
    }

    /**
     * Example: 5, "game", "localhost", 3306 gives "5::game::localhost::3306".
     */
    public static String getIdentifier(int pluginID, String database, String ip, int port) {
        return pluginID + "::" + database + "::" + ip + "::" + port;
    }
}
