/*
 * Opens a SQLite file through the JDBC driver and runs every call on the one Statement made in the
 * constructor, so a ResultSet from executeQuery must be read before the next call, since JDBC
 * closes it when the same Statement executes again. execute and executeUpdate print SQL errors and
 * return, while executeQuery lets them propagate. close ends the statement and the connection,
 * then drops this database's entry from PluginManager.cachedSQLDatabases.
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

public final class SQLiteDatabase implements Database {

    /**
     * Kept only to rebuild the cache key in close.
     */
    private int pluginID;
    private String path;
    private Connection connection;
    private Statement statement;

    public SQLiteDatabase(int pluginID, String path) throws SQLException {
        this.connection = DriverManager.getConnection("jdbc:sqlite:" + path);
        this.statement = connection.createStatement();

        this.pluginID = pluginID;
        this.path = path;
    }

    @Override
    public DatabaseType getType() {
        return DatabaseType.SQLite;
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

        PluginManager.cachedSQLDatabases.remove(getIdentifier(this.pluginID, this.path));
    }

    /**
     * Joins the two parts with "::", so plugin 7 and "bare.db" give "7::bare.db"; the cache must
     * store the database under the same key for close to remove it.
     */
    public static String getIdentifier(int pluginID, String path) {
        return pluginID + "::" + path;
    }
}
