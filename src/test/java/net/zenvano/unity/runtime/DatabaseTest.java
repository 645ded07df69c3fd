package net.zenvano.unity.runtime;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.risingworld.api.database.Database;
import net.risingworld.api.database.DatabaseType;

class DatabaseTest {

    /** Creates a table, fills two rows and reads them back, then closes the connection. */
    private static void roundTrip(Database db) throws Exception {
        db.execute("DROP TABLE IF EXISTS items");
        db.execute("CREATE TABLE items (id INT, name VARCHAR(20))");
        db.executeUpdate("INSERT INTO items VALUES (1, 'axe')");
        db.executeUpdate("INSERT INTO items VALUES (2, 'pick')");
        ResultSet rs = db.executeQuery("SELECT name FROM items ORDER BY id");
        assertTrue(rs.next());
        assertEquals("axe", rs.getString(1));
        assertTrue(rs.next());
        assertEquals("pick", rs.getString(1));
        assertFalse(rs.next());
        // Only this database is cached at this point, and closing it must remove the entry.
        assertEquals(1, PluginManager.cachedSQLDatabases.size());
        db.close();
        assertTrue(PluginManager.cachedSQLDatabases.isEmpty());
    }

    @Test
    void sqliteDatabaseInANewFolder(@TempDir Path dir) throws Exception {
        // The nested folders do not exist yet, so the test also shows that the database file gets
        // created inside new folders.
        File file = dir.resolve("new/folder/plugin.db").toFile();
        Database db = PluginManager.getSQLiteConnection(7, file.getPath());
        assertEquals(DatabaseType.SQLite, db.getType());
        roundTrip(db);
        assertTrue(file.exists());
        // A bare name resolves against the working directory, which is why the file is deleted at
        // the end.
        Database bare = PluginManager.getSQLiteConnection(7, "bare.db");
        assertNotNull(bare);
        bare.close();
        new File("bare.db").delete();
    }

    @Test
    void mariaDbDatabase() throws Exception {
        Database db = PluginManager.getMySQLConnection(7, "test", "127.0.0.1", 3306, "root", "");
        assertEquals(DatabaseType.MySQL, db.getType());
        roundTrip(db);
        // An unreachable port must give null rather than an exception.
        assertNull(PluginManager.getMySQLConnection(7, "test", "127.0.0.1", 1, "root", ""));
    }
}
