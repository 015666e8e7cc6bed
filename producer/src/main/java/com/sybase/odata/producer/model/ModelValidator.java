package com.sybase.odata.producer.model;

import com.sybase.odata.producer.database.DBRuntimeDelegate;
import com.sybase.odata.producer.database.IMetadataLoader;
import com.sybase.odata.producer.database.JDBCSource;
import com.sybase.odata.producer.database.Metadata;
import com.sybase.odata.producer.database.TableMetadata;
import com.sybase.odata.producer.util.ConfigException;
import com.sybase.odata.producer.util.ProducerMessage;
import com.sybase.odata.producer.util.UnresolvedException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

/**
 * This class validates a metadata model against a database in which
 * the model is expected to be realised. 
 */
public class ModelValidator
{

    /**
     * Get an instance
     */
    public ModelValidator()
    {
    }
    
    /**
     * Validate a metadata model against a database.
     * Any model validation errors are reported as a list of reasons.
     * @param model the model
     * @param url the connection string from which the JDBC URL is built
     * @throws ConfigException if a database error is encountered or the model cannot be validated
     */
    public static void validateModel(Model model, String url) throws ConfigException
    {
        IMetadataLoader mdl;
        Metadata md;
        JDBCSource ds = null;
        Connection con = null;
        TableMetadata tMeta;
        Iterator<String> ownerIter, keyColIter;
        Iterator<TableModel> tModelIter;
        TableModel tModel;
        String owner, keyCol;
        StringBuilder msg = new StringBuilder();

        // A null model or URL skips validation silently and reports no error.
        if ((model == null) || (url == null))
        {
            return;
        }
        
        // The connection is needed only to load the metadata. It is closed in the finally block
        // before the cross-check, which runs against the metadata in memory.
        try
        {
            /* Read in table metadata */
            mdl = DBRuntimeDelegate.getMetadataLoaderInstance();
            ds = JDBCSource.getInstance();
            con = ds.getConnection(DBRuntimeDelegate.getJDBCHelper().buildConnectionURL(url));
            md = mdl.loadMetadata(con, null);
        }
        catch (UnresolvedException e)
        {
            throw new ConfigException(50007, e.getMessage());
        }
        catch (SQLException e)
        {
            // The SQLException is interpreted only to get a readable message. Every database
            // failure here is reported under 50007.
            UnresolvedException exc = DBRuntimeDelegate.getSQLExceptionInterpreterInstance().interpret(e);
            throw new ConfigException(50007, exc.getMessage());
        }
        finally
        {
            if (con != null)
            {
                // A close failure throws from the finally block, so it replaces any exception
                // already thrown in the try block.
                try
                {
                    con.close();
                }
                catch (SQLException e)
                {
                    UnresolvedException exc = DBRuntimeDelegate.getSQLExceptionInterpreterInstance().interpret(e);
                    throw new ConfigException(50007, exc.getMessage());
                }
            }
        }

        /* Cross-check Model against Database Metadata */
        ownerIter = model.getOwners();
        // Every problem is collected, one per line, and reported together at the end instead of
        // stopping at the first one.
        while (ownerIter.hasNext())
        {
            owner = ownerIter.next();
            // Never null here, because the owner comes from getOwners.
            tModelIter = model.getTables(owner);
            while (tModelIter.hasNext())
            {
                tModel = tModelIter.next();

                /* Check that the table is in the database Metadata */
                tMeta = md.getTable(tModel.getOwner(), tModel.getTableName());
                if (tMeta == null)
                {
                    msg.append("\n");
                    msg.append(ProducerMessage.message(50008,
                            tModel.getOwner(), tModel.getTableName()));
                    continue;
                }

                /* Check that the table has a primary key */
                keyColIter = tModel.getKeyColumns();
                // A null iterator means the model declares no key columns. The database table must
                // then have its own primary key (50010). If the model does declare key columns,
                // the table must not have one (50009).
                if (keyColIter == null)
                {
                    if (!tMeta.hasPrimaryKey())
                    {
                        msg.append("\n");
                        msg.append(ProducerMessage.message(50010,
                                tModel.getOwner(), tModel.getTableName()));
                    }
                    continue;
                }
                else if (tMeta.hasPrimaryKey())
                {
                    msg.append("\n");
                    msg.append(ProducerMessage.message(50009,
                            tModel.getOwner(), tModel.getTableName()));
                    continue;
                }

                /* Check for nonexistent keyCol columns */
                while (keyColIter.hasNext())
                {
                    keyCol = keyColIter.next();
                    if (tMeta.getColumn(keyCol) == null)
                    {                        
                        msg.append("\n");
                        msg.append(ProducerMessage.message(50011,
                                keyCol, tModel.getOwner(), tModel.getTableName()));
                    }
                }
            }
        }

        // An empty message means every table passed.
        if (msg.length() != 0)
        {
            throw new ConfigException(50012, msg.toString());
        }
    }
}
