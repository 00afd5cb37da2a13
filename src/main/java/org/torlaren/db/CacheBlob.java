package org.torlaren.db;

import java.sql.Blob;
import java.sql.SQLException;

import javax.sql.rowset.serial.SerialBlob;

/**
 * A Blob whose bytes are copied from the source when made, so it stays readable after the source
 * result set and connection are closed.
 */
public class CacheBlob extends SerialBlob
{
    public CacheBlob(Blob blob) throws SQLException
    {
        super(blob);
    }
}
