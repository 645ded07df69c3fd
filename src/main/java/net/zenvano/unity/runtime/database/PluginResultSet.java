package net.zenvano.unity.runtime.database;

import org.h2.tools.SimpleResultSet;

/**
 * Rows the game hands back from its world database, filled with addColumn and addRow.
 */
public final class PluginResultSet extends SimpleResultSet {
}
