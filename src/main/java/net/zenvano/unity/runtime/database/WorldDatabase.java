/*
 * Forwards each query call and the path and name lookups to native methods, passing the ordinal of
 * target so the native side picks the database; the type is always reported as SQLite.
 */
package net.zenvano.unity.runtime.database;

import java.sql.ResultSet;
import java.sql.SQLException;

import net.risingworld.api.database.DatabaseType;

public final class WorldDatabase implements net.risingworld.api.database.WorldDatabase {

    /**
     * Public and mutable, so reassigning it redirects later calls; reordering Target's constants
     * changes the number each call passes.
     */
    public Target target;

    public WorldDatabase(Target target) {
        this.target = target;
    }

    @Override
    public DatabaseType getDatabaseType() {
        return DatabaseType.SQLite;
    }

    @Override
    public String getPath() {
        return getPath(target.ordinal());
    }

    private native String getPath(int target);

    @Override
    public String getDatabaseName() {
        return getDatabaseName(target.ordinal());
    }

    private native String getDatabaseName(int target);

    @Override
    public void execute(String s) {
        execute(this.target.ordinal(), s);
    }

    private native void execute(int target, String s);

    @Override
    public void executeUpdate(String s) {
        executeUpdate(this.target.ordinal(), s);
    }

    private native void executeUpdate(int target, String s);

    @Override
    public ResultSet executeQuery(String s) throws SQLException {
        return executeQuery(this.target.ordinal(), s);
    }

    /**
     * Returns a PluginResultSet, handed to callers as a plain ResultSet.
     */
    private native PluginResultSet executeQuery(int target, String s) throws SQLException;
}
