/*
 * Holds one row read by DatabaseHelper.queryRows: its id plus column values keyed by column name,
 * split into string and long maps.
 */
package com.telvelix.freedompopwifi;

import java.util.HashMap;

public class DbRow
{
    final DatabaseHelper database;
    
    public DbRow(DatabaseHelper database)
    {
        this.database = database;
        id = 0L;
        stringValues = new HashMap();
        longValues = new HashMap();
    }
    
    
    
    public Long id = null;
    public HashMap stringValues = null;
    public HashMap longValues = null;
}
