/* Stand-in for the game's plugin API: only what the runtime uses. */
package net.risingworld.api.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface Database {

    DatabaseType getType();

    Connection getConnection();

    void execute(String sql);

    void executeUpdate(String sql);

    ResultSet executeQuery(String sql) throws SQLException;

    void close();
}
