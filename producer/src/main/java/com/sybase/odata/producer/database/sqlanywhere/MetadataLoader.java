/*
 * Reads the database's system catalog tables over JDBC and builds a Metadata object that describes
 * its user tables, views, columns, keys and constraints. loadMetadata runs four catalog queries,
 * in a fixed order, against one MetadataBuilder. Base columns come first and create every table
 * builder; primary keys, unique constraints and foreign keys then attach only to tables already
 * present. Each column's DBType, precision, unicode flag and collation come from its raw catalog
 * values plus database-wide properties that are queried once per load. Every query's result set
 * and statement are closed in a finally block, and SQL or type-mapping failures propagate to the
 * caller as exceptions.
 */
package com.sybase.odata.producer.database.sqlanywhere;

import com.sybase.odata.producer.database.ColumnMetadata.ColumnMetadataBuilder;
import com.sybase.odata.producer.database.DBType;
import com.sybase.odata.producer.database.ForeignKeyMetadata.ForeignKeyMetadataBuilder;
import com.sybase.odata.producer.database.IMetadataLoader;
import com.sybase.odata.producer.database.Metadata;
import com.sybase.odata.producer.database.Metadata.MetadataBuilder;
import com.sybase.odata.producer.database.TableMetadata.TableMetadataBuilder;
import com.sybase.odata.producer.database.UniqueConstraint;
import com.sybase.odata.producer.model.Model;
import com.sybase.odata.producer.util.Fortify;
import com.sybase.odata.producer.util.UnresolvedException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The MetadataLoader class is used to build all the Metadata associated with a database. The Metadata object describes
 * the database in terms of the metamodel.
 */
public class MetadataLoader implements IMetadataLoader
{
	/**
	 * For mapping SA types
	 */
	private static final int SMALL_INT = 1;
	/**
	 * These values are the domain_id codes read from column 2 of the base query and matched in
	 * sqlTypeToDBType; gaps such as 15, 17, 18 and 25 have no constant, so a column with one of
	 * those ids makes that method throw.
	 */
	private static final int INTEGER = 2;
	private static final int NUMERIC = 3;
	private static final int FLOAT = 4;
	private static final int DOUBLE = 5;
	private static final int DATE = 6;
	private static final int CHAR = 7;
	private static final int FIXCHAR = 8;
	private static final int VARCHAR = 9;
	private static final int LONG_VARCHAR = 10;
	private static final int BINARY = 11;
	private static final int LONG_BINARY = 12;
	private static final int TIMESTAMP = 13;
	private static final int TIME = 14;
	private static final int ST_GEOMETRY = 16;
	private static final int TINY_INT = 19;
	private static final int BIGINT = 20;
	private static final int UNSIGNED_INT = 21;
	private static final int UNSIGNED_SMALL_INT = 22;
	private static final int UNSIGNED_BIGINT = 23;
	private static final int BIT = 24;
	private static final int TIMESTAMP_ZONE = 26;
	private static final int DECIMAL = 27;
	private static final int VARBINARY = 28;
	private static final int UUID = 29;
	private static final int VARBIT = 30;
	private static final int LONG_VARBIT = 31;
	private static final int XML = 32;
	private static final int NCHAR = 33;
	private static final int NFIXCHAR = 34;
	private static final int NVARCHAR = 35;
	private static final int LONG_NVARCHAR = 36;

	/**
	 * Single shared instance created lazily by getInstance; volatile so that a thread seeing a
	 * non-null reference also sees the fully constructed object.
	 */
	private static volatile MetadataLoader loader = null;

	/**
	 * Catalog nulls flag meaning nullable; equals is called on this constant, so a null flag from
	 * the result set reads as not nullable rather than throwing.
	 */
	private static final String IS_NULLABLE = "Y";
	/**
	 * Value of the foreign key query's unique column that marks the index as unique; any other
	 * value is treated as non-unique.
	 */
	private static final int IS_UNIQUE = 1;
	/**
	 * Fixed precision that getPrecision gives every date and time column, whatever width the
	 * catalog reports.
	 */
	private static final int TIMESTAMP_PRECISION = 6;

	/**
	 * Quoted name list spliced into every query's NOT IN clause, so tables owned by these users
	 * are never loaded.
	 */
	private static final String SYSTEM_USERNAME_LIST = "'SYS', 'dbo', 'rs_systabgroup'";
	/**
	 * Quoted table type list spliced into IN clauses; tables of any other type are never loaded,
	 * so keys that point at them are skipped later.
	 */
	private static final String SUPPORTED_TABLE_TYPES = "'BASE', 'MAT VIEW', 'VIEW'";

	/**
	 * Columns:<br/>
	 * 1, Y/N null-able<br/>
	 * 2, SA data type (converted to DBType)<br/>
	 * 3, column name<br/>
	 * 4, table name<br/>
	 * 5, owner name<br/>
	 * 6, table type<br/>
	 * 7, default text<br/>
	 * 8, length<br/>
	 * 9, scale
	 */
	private static final String GET_BASE_METADATA_SQL =
			"SELECT t1.nulls, t1.domain_id, t1.column_name, t2.table_name, t3.user_name, " +
					"t2.table_type_str, LEFT( t1.\"default\", 51 ), t1.width, t1.scale " +
					"FROM SYSTABCOL t1, SYSTAB t2, SYSUSER t3 " +
					" WHERE t1.table_id = t2.table_id " +
					" AND t2.creator = t3.user_id " +
					"AND (t3.user_name = CURRENT USER OR" +
					" EXISTS( " +
					"SELECT * FROM SYSUSERAUTHORITY a1, SYSUSER a2 WHERE a2.user_name = CURRENT USER " +
					"AND a2.user_id = a1.user_id AND a1.auth = 'DBA' ) " +
					"OR EXISTS( SELECT * FROM sp_objectpermission() a3 WHERE a3.object_name = t2.table_name " +
					"AND a3.owner = t3.user_name AND a3.object_type IN ( 'TABLE', 'VIEW', 'MATERIALIZED VIEW' ) " +
					"AND a3.permission='SELECT') ) " +
					"AND t2.table_type_str IN (" + SUPPORTED_TABLE_TYPES + ") " +
					"AND t3.user_name NOT IN (" + SYSTEM_USERNAME_LIST + ") " +
					"ORDER BY t1.table_id, t1.column_id";

	/**
	 * Returns the same nine columns in the same order as GET_BASE_METADATA_SQL but without the
	 * ownership, DBA and SELECT permission conditions, so it returns every non-system table of a
	 * supported type; used only as the fallback in addBaseMetadata.
	 */
	private static final String GET_BASE_METADATA_SQL2 =
			"SELECT t1.nulls, t1.domain_id, t1.column_name, t2.table_name, t3.user_name, " +
					"t2.table_type_str, LEFT( t1.\"default\", 51 ), t1.width, t1.scale " +
					"FROM SYSTABCOL t1, SYSTAB t2, SYSUSER t3 " +
					" WHERE t1.table_id = t2.table_id " +
					" AND t2.creator = t3.user_id " +
					"AND t2.table_type_str IN (" + SUPPORTED_TABLE_TYPES + ") " +
					"AND t3.user_name NOT IN (" + SYSTEM_USERNAME_LIST + ") " +
					"ORDER BY t1.table_id, t1.column_id";
	/**
	 * Columns:<br/>
	 * 1, table name<br/>
	 * 2, owner name<br/>
	 * 3, column_name
	 */
	private static final String GET_PRIMARY_KEYS_SQL =
			"SELECT t3.table_name, t5.user_name, t4.column_name " +
					" FROM SYSIDX t1, SYSIDXCOL t2, SYSTAB t3, SYSTABCOL t4, SYSUSER t5 WHERE t3.creator = t5.user_id AND t4.table_id = t1.table_id " +
					"AND t4.column_id = t2.column_id AND t2.index_id = t1.index_id AND t2.table_id = t3.table_id AND t1.table_id = t3.table_id " +
					"AND t1.index_category = 1 " +
					"AND t3.table_type_str IN (" + SUPPORTED_TABLE_TYPES + ") " +
					"AND t5.user_name NOT IN (" + SYSTEM_USERNAME_LIST + ") " +
					"ORDER BY t4.table_id, t2.sequence";

	/**
	 * Columns:<br/>
	 * 1, constraint id<br/>
	 * 2, user name<br/>
	 * 3, table name<br/>
	 * 4, column name
	 */
	private static final String GET_UNIQUE_CONSTRAINTS =
			"SELECT t1.constraint_id, t3.user_name, t2.table_name, t6.column_name " +
					"FROM SYSCONSTRAINT t1, SYSTAB t2, SYSUSER t3, SYSIDX t4, SYSIDXCOL t5, SYSTABCOL t6 " +
					"WHERE ( t1.constraint_type = 'U' or t1.constraint_type = 'P' ) " +
					"AND t2.creator = t3.user_id " +
					"AND t2.object_id = t1.table_object_id " +
					"AND t2.table_type_str IN (" + SUPPORTED_TABLE_TYPES + ") " +
					"AND t3.user_name NOT IN (" + SYSTEM_USERNAME_LIST + ") " +
					"AND t4.table_id = t2.table_id " +
					"AND t4.object_id = t1.ref_object_id " +
					"AND t5.index_id = t4.index_id " +
					"AND t5.table_id = t4.table_id " +
					"AND t6.table_id = t5.table_id " +
					"AND t6.column_id = t5.column_id " +
					"ORDER BY t1.constraint_id, t3.user_name, t2.table_name";

	/**
	 * Columns:<br/>
	 * 1, Foreign table name<br/>
	 * 2, Foreign table user name<br/>
	 * 3, Primary table name<br/>
	 * 4, Primary table user name<br/>
	 * 5, FK index *user* name<br/>
	 * 6, unique (1 if unique)<br/>
	 * 7, FK column name<br/>
	 * 8, PK column name<br/>
	 * 9, Y/N nullable
	 */
	private static final String GET_FOREIGN_KEYS_SQL =
			"SELECT t3.table_name, t8.user_name, t6.table_name, t9.user_name, t2.index_name, t2.\"unique\", t5.column_name, t7.column_name, t1.\"nulls\" " +
					"FROM SYSFKEY t1, SYSIDX t2, SYSTAB t3, SYSIDXCOL t4, SYSTABCOL t5, SYSTAB t6, SYSTABCOL t7, SYSUSER t8, SYSUSER t9 WHERE " +
					"t1.foreign_index_id = t2.index_id AND " +
					"t1.foreign_table_id = t3.table_id AND " +
					"t1.primary_table_id = t6.table_id AND " +
					"t2.table_id = t3.table_id AND " +
					"t4.index_id = t2.index_id AND " +
					"t4.table_id = t2.table_id AND " +
					"t5.column_id = t4.column_id AND " +
					"t5.table_id = t4.table_id AND " +
					"t7.column_id = t4.primary_column_id AND " +
					"t7.table_id = t6.table_id AND " +
					"t3.table_type_str IN (" + SUPPORTED_TABLE_TYPES + ") " +
					"AND t6.table_type_str IN (" + SUPPORTED_TABLE_TYPES + ") " +
					"AND t8.user_id = t3.creator " +
					"AND t9.user_id = t6.creator " +
					"AND t8.user_name NOT IN (" + SYSTEM_USERNAME_LIST + ") " +
					"AND t9.user_name NOT IN (" + SYSTEM_USERNAME_LIST + ") " +
					"ORDER BY t1.foreign_table_id, t1.foreign_index_id, t4.column_id";

	/**
	 * Single-row database property query; getCollation reads its first column and returns null if
	 * no row comes back.
	 */
	private static final String GET_CHAR_COLLATION = "SELECT db_property( 'Collation' )";
	private static final String GET_NCHAR_COLLATION = "SELECT db_property( 'NCharCollation' )";
	/**
	 * Returns one row only when the CharSet property, lowercased with hyphens and underscores
	 * removed, equals utf8; for example UTF-8 becomes utf-8 and then utf8, so a row is returned.
	 */
	private static final String GET_UNICODE = "SELECT 1 WHERE REPLACE( REPLACE( LOWER( db_property('CharSet') ), '-', '' ), '_', '' ) = 'utf8'";

	/**
	 * Private so that instances come only from getInstance.
	 */
	private MetadataLoader()
	{
	}


	/**
	 * Returns an instance of the MetadataLoader
	 *
	 * @return the loader
	 */
	public static MetadataLoader getInstance()
	{
		// Unsynchronized check first, so calls after creation never take the lock.
		if( loader == null )
		{
			synchronized( MetadataLoader.class )
			{
				// Checked again inside the lock because another thread may have created the
				// instance between the first check and acquiring the lock.
				if( loader == null )
				{
					loader = new MetadataLoader();
				}
			}
		}
		return loader;
	}


	/**
	 * Loads the meta data for the given model into a Metadata object.
	 *
	 * @param connection
	 *            the connection to use
	 * @param model
	 *            the model
	 * @return the meta data
	 * @throws SQLException
	 *             if an error occurs while accessing the database
	 * @throws UnresolvedException
	 *             if a column type or key column cannot be resolved
	 */
	@Override
	public Metadata loadMetadata( final Connection connection, final Model model ) throws SQLException, UnresolvedException
	{
		final MetadataBuilder metadataBuilder = new MetadataBuilder( model );

		// Base metadata must run first: the three later steps look tables up by owner and name and
		// skip rows whose table is absent, and addForeignKeys also needs the columns added here.
		addBaseMetadata( connection, metadataBuilder );
		addPrimaryKeys( connection, metadataBuilder );
		// The unique constraint query matches both U and P constraint types, so a primary key is
		// recorded here as a unique constraint as well as by addPrimaryKeys.
		addUniqueConstraints( connection, metadataBuilder );
		addForeignKeys( connection, metadataBuilder );

		return metadataBuilder.build();
	}


	/**
	 * Adds the basic meta data to the Metadata object.
	 * 
	 * @param connection
	 *            is the connection to use
	 * @param metadataBuilder
	 *            the meta data builder
	 * @throws SQLException
	 *             if an error occurs while accessing the database
	 * @throws UnresolvedException
	 *             if a column type has no mapping
	 */
	private void addBaseMetadata( final Connection connection, final MetadataBuilder metadataBuilder ) throws SQLException, UnresolvedException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String columnName = null;
		String tableName = null;
		String user = null;
		String defaultValue = null;
		boolean isNullable = false;
		DBType dataType = null;
		int sqlType = 0;
		Long length = null;
		Integer scale = null;
		boolean unicode = false;
		Integer precision = null;
		String ncharCollation = null;
		String charCollation = null;
		TableMetadataBuilder tableMetadata = null;

		// Database-wide values fetched once before the row loop, each with its own statement, and
		// shared by every column in this load.
		ncharCollation = getCollation( connection, true );
		charCollation = getCollation( connection, false );

		unicode = getUnicode( connection );

		try
		{
			try
			{
				// Permission-filtered query: keeps tables owned by the current user, all tables
				// when that user has DBA authority, or tables the user holds SELECT permission on.
				stmt = Fortify.checkedPrepareStatement( connection, GET_BASE_METADATA_SQL );
				rs = stmt.executeQuery();
			}
			catch( final SQLException exc )
			{
				// only error -265 falls back to the query without permission checks
				if( exc.getErrorCode() != -265 )
				{
					// Any other SQL error from the permission-filtered query propagates unchanged;
					// the finally block still closes whatever was opened.
					throw exc;
				}

				// The failed statement is closed and nulled before the fallback is prepared, so if
				// preparing the fallback fails the finally block does not close it a second time.
				if( stmt != null )
				{
					stmt.close();
					stmt = null;
				}

				stmt = Fortify.checkedPrepareStatement( connection, GET_BASE_METADATA_SQL2 );
				rs = stmt.executeQuery();
			}

			// Rows arrive ordered by table id then column id, so each table's columns are added in
			// their catalog order.
			while( rs.next() )
			{
				isNullable = IS_NULLABLE.equals( rs.getString( 1 ) );
				sqlType = rs.getInt( 2 );
				// An unmapped domain id throws UnresolvedException here, which ends the whole load
				// once the finally block has closed the query.
				dataType = sqlTypeToDBType( sqlType );

				// rs.getString( 3 ) is the column_name
				columnName = rs.getString( 3 );

				tableName = rs.getString( 4 );
				user = rs.getString( 5 );
				// The default text arrives cut to at most 51 characters by the LEFT call in the
				// query.
				defaultValue = rs.getString( 7 );
				// getLong and getInt return 0 for SQL NULL, so length and scale are never null
				// here and a missing width reaches getPrecision as 0.
				length = Long.valueOf( rs.getLong( 8 ) );
				scale = Integer.valueOf( rs.getInt( 9 ) );

				// For example a NUMERIC column of width 10 gets precision 10, while a TIMESTAMP
				// column gets 6 whatever its width.
				precision = getPrecision( dataType, length );

				// add table to the named definer map if it does not exist, or pull it out if it does
				tableMetadata = metadataBuilder.getTable( user, tableName );

				// The first row of a table creates and registers its builder; later rows for the
				// same owner and table find it through getTable.
				if( tableMetadata == null )
				{
					tableMetadata = new TableMetadataBuilder( tableName, user );
					metadataBuilder.addTable( tableMetadata );
				}

				// The unicode flag and collation are chosen from the column's DBType together with
				// the database-wide values fetched before the loop.
				tableMetadata.addColumn( new ColumnMetadataBuilder( columnName, dataType, isNullable, defaultValue, length, getUnicode( dataType, unicode ), false, precision, scale,
						getCollation( dataType, ncharCollation, charCollation ) ) );
			}
		}
		finally
		{
			// close all database items
			if( rs != null )
			{
				// The result set is closed before the statement that produced it.
				rs.close();
			}

			if( stmt != null )
			{
				stmt.close();
			}
		}
	}


	/**
	 * Adds the primary key meta data to the Metadata object.
	 * 
	 * @param connection
	 *            is the connection to use
	 * @param metadataBuilder
	 *            the meta data builder
	 * @throws SQLException
	 *             if an error occurs while accessing the database
	 * @throws UnresolvedException
	 *             should not be thrown
	 */
	private void addPrimaryKeys( final Connection connection, final MetadataBuilder metadataBuilder ) throws SQLException, UnresolvedException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String user = null;
		String tableName = null;
		String columnName = null;

		try
		{
			stmt = Fortify.checkedPrepareStatement( connection, GET_PRIMARY_KEYS_SQL );
			rs = stmt.executeQuery();

			// This query is ordered by table_id, then column order
			while( rs.next() )
			{
				tableName = rs.getString( 1 );
				user = rs.getString( 2 );
				columnName = rs.getString( 3 );

				// A key on a table that addBaseMetadata did not load, such as one the
				// permission-filtered query left out, is skipped silently.
				final TableMetadataBuilder tableMetadata = metadataBuilder.getTable( user, tableName );

				// add primary keys to the relevant tables
				if( tableMetadata != null )
				{
					// Because rows are sorted by table id and index column sequence, each table's
					// key columns reach setPrimaryKeyColumn in key order.
					tableMetadata.setPrimaryKeyColumn( columnName );
				}
			}
		}
		finally
		{
			if( rs != null )
			{
				rs.close();
			}

			if( stmt != null )
			{
				stmt.close();
			}
		}
	}


	/**
	 * Groups the catalog's unique and primary key constraints into UniqueConstraint objects on
	 * their tables: each row carries one column of one constraint, rows with the same constraint
	 * id on a table share one object, and columns are appended in the order the rows arrive.
	 */
	private void addUniqueConstraints( final Connection connection, final MetadataBuilder metadataBuilder ) throws SQLException, UnresolvedException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long constraintId = 0;
		String tableName = null;
		String user = null;
		String columnName = null;
		TableMetadataBuilder tableMetadata = null;
		UniqueConstraint uniqueConstraint = null;

		try
		{
			stmt = Fortify.checkedPrepareStatement( connection, GET_UNIQUE_CONSTRAINTS );
			rs = stmt.executeQuery();

			// This query is ordered by constraint_id, user-name, table-name
			while( rs.next() )
			{
				constraintId = rs.getLong( 1 );
				user = rs.getString( 2 );
				tableName = rs.getString( 3 );
				columnName = rs.getString( 4 );

				tableMetadata = metadataBuilder.getTable( user, tableName );

				// Rows for tables not loaded by addBaseMetadata are skipped.
				if( tableMetadata != null )
				{
					uniqueConstraint = tableMetadata.getUniqueConstraint( constraintId );

					// A constraint id seen for the first time on this table creates and registers
					// a new UniqueConstraint, and later rows reuse it; a two-column constraint
					// yields two rows, the first creating the object and both adding a column.
					if( uniqueConstraint == null )
					{
						uniqueConstraint = new UniqueConstraint( constraintId );
						tableMetadata.addUniqueConstraint( uniqueConstraint );
					}

					uniqueConstraint.addColumn( columnName );
				}
			}
		}
		finally
		{
			if( rs != null )
			{
				rs.close();
			}

			if( stmt != null )
			{
				stmt.close();
			}
		}
	}


	/**
	 * Adds the foreign key meta data to the Metadata object.
	 * 
	 * @param connection
	 *            is the connection to use
	 * @param metadataBuilder
	 *            the meta data builder
	 * @throws SQLException
	 *             if an error occurs while accessing the database
	 * @throws UnresolvedException
	 *             if a key column cannot be found
	 */
	private void addForeignKeys( final Connection connection, final MetadataBuilder metadataBuilder ) throws SQLException, UnresolvedException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String foreignTableName = null;
		String primaryTableName = null;
		String foreignUserName = null;
		String primaryUserName = null;
		String indexName = null;
		String foreignColumnName = null;
		String primaryColumnName = null;
		String nullable = null;
		int unique = 0;
		TableMetadataBuilder foreignTableMetadata = null;
		TableMetadataBuilder primaryTableMetadata = null;
		ColumnMetadataBuilder foreignColumn = null;
		ColumnMetadataBuilder primaryColumn = null;
		ForeignKeyMetadataBuilder foreignKeyMetadata = null;

		try
		{
			stmt = Fortify.checkedPrepareStatement( connection, GET_FOREIGN_KEYS_SQL );
			rs = stmt.executeQuery();

			// This query is ordered by table_id, then index_id
			while( rs.next() )
			{
				foreignTableName = rs.getString( 1 );
				foreignUserName = rs.getString( 2 );
				primaryTableName = rs.getString( 3 );
				primaryUserName = rs.getString( 4 );
				indexName = rs.getString( 5 );
				// The unique and nullable flags are read on every row, but only the row that first
				// creates a key's builder uses them.
				unique = rs.getInt( 6 );
				foreignColumnName = rs.getString( 7 );
				primaryColumnName = rs.getString( 8 );
				nullable = rs.getString( 9 );

				// check both foreign and primary tables for existence
				foreignTableMetadata = metadataBuilder.getTable( foreignUserName, foreignTableName );
				primaryTableMetadata = metadataBuilder.getTable( primaryUserName, primaryTableName );

				// A key whose referencing or referenced table was not loaded, such as one excluded
				// by the permission-filtered base query, is dropped without error.
				if( ( foreignTableMetadata == null ) || ( primaryTableMetadata == null ) )
				{
					continue;
				}

				// Keys are looked up by index name on the referencing table, so the rows of a
				// multi-column key merge into one builder; rows arrive sorted by foreign table,
				// index and column id.
				foreignKeyMetadata = foreignTableMetadata.getForeignKey( indexName );

				// if foreign key already exists, look to add columns to it, otherwise create and add column details
				if( foreignKeyMetadata == null )
				{
					// Nullable when the catalog flag is Y and unique when the index's unique value
					// equals 1; both come from the row that first creates the key.
					foreignKeyMetadata = new ForeignKeyMetadataBuilder( indexName, primaryTableMetadata, foreignTableMetadata, IS_NULLABLE.equals( nullable ),
							( IS_UNIQUE == unique ) );
					foreignTableMetadata.addForeignKey( foreignKeyMetadata );
				}

				foreignColumn = foreignTableMetadata.getColumn( foreignColumnName );
				primaryColumn = primaryTableMetadata.getColumn( primaryColumnName );

				// Both tables exist but a named column is missing from one of them; this aborts
				// the whole load rather than adding a partial key.
				if( foreignColumn == null )
				{
					throw new UnresolvedException( 40014, foreignColumnName, foreignUserName, foreignTableName );
				}
				if( primaryColumn == null )
				{
					throw new UnresolvedException( 40014, primaryColumnName, primaryUserName, primaryTableName );
				}

				// Appends one referencing-to-referenced column pair; a two-column key gets two
				// calls, in the foreign index's column id order.
				foreignKeyMetadata.addForeignKeyColumn( foreignColumn, primaryColumn );
			}
		}
		finally
		{
			if( rs != null )
			{
				rs.close();
			}

			if( stmt != null )
			{
				stmt.close();
			}
		}
	}


	/**
	 * Runs the nchar or char collation property query depending on isNchar and returns its single
	 * value, or null when no row is returned.
	 */
	private String getCollation( final Connection connection, final boolean isNchar ) throws SQLException
	{
		String collation = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			if( isNchar )
			{
				stmt = Fortify.checkedPrepareStatement( connection, GET_NCHAR_COLLATION );
			}
			else
			{
				stmt = Fortify.checkedPrepareStatement( connection, GET_CHAR_COLLATION );
			}

			rs = stmt.executeQuery();

			if( rs.next() )
			{
				collation = rs.getString( 1 );
			}
		}
		finally
		{
			if( rs != null )
			{
				rs.close();
			}

			if( stmt != null )
			{
				stmt.close();
			}
		}

		return collation;
	}


	/**
	 * Returns true when GET_UNICODE yields any row, meaning the database character set normalises
	 * to utf8, and false otherwise.
	 */
	private boolean getUnicode( final Connection connection ) throws SQLException
	{
		boolean unicode = false;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			stmt = Fortify.checkedPrepareStatement( connection, GET_UNICODE );

			rs = stmt.executeQuery();

			if( rs.next() )
			{
				unicode = true;
			}
		}
		finally
		{
			if( rs != null )
			{
				rs.close();
			}

			if( stmt != null )
			{
				stmt.close();
			}
		}

		return unicode;
	}


	/**
	 * Char types and XML follow the database character set flag; nchar types are always unicode;
	 * every other type, numeric, binary or temporal, is false.
	 */
	private boolean getUnicode( final DBType dataType, final boolean charUnicode )
	{
		boolean unicode = false;

		switch( dataType )
		{
			case CHAR:
			case FIXCHAR:
			case VARCHAR:
			case LONG_VARCHAR:
			case XML:
				unicode = charUnicode;
				break;
			case NCHAR:
			case NFIXCHAR:
			case NVARCHAR:
			case LONG_NVARCHAR:
				unicode = true;
				break;
			default:
				break;
		}

		return unicode;
	}


	/**
	 * Char types and XML take the char collation, nchar types take the nchar collation, and every
	 * other type gets null, so non-character columns carry no collation.
	 */
	private String getCollation( final DBType dataType, final String ncharCollation, final String charCollation )
	{
		String collation = null;

		switch( dataType )
		{
			case CHAR:
			case FIXCHAR:
			case VARCHAR:
			case LONG_VARCHAR:
			case XML:
				collation = charCollation;
				break;
			case NCHAR:
			case NFIXCHAR:
			case NVARCHAR:
			case LONG_NVARCHAR:
				collation = ncharCollation;
				break;
			default:
				break;
		}

		return collation;
	}


	/**
	 * Date and time types get the fixed precision of 6, DECIMAL and NUMERIC use the catalog width
	 * truncated to int, and all other types return null.
	 */
	private Integer getPrecision( final DBType dataType, final Long length )
	{
		Integer precision = null;

		switch( dataType )
		{
			case TIME:
			case DATETIME:
			case DATE:
			case TIMESTAMP:
			case TIMESTAMP_ZONE:
				precision = Integer.valueOf( TIMESTAMP_PRECISION );
				break;
			case DECIMAL:
			case NUMERIC:
				// A null length yields null precision; from addBaseMetadata the length is never
				// null, so a SQL NULL width arrives as 0 and gives precision 0.
				precision = null == length ? null : Integer.valueOf( length.intValue() );
				break;
			default:
				break;
		}

		return precision;
	}

	/**
	 * Converts an SA type to a DBType
	 *
	 * @param sqlType
	 *            the SQL type
	 * @return the DBType
	 * 
	 * @throws UnresolvedException
	 *             if there is no mapping
	 */
	private DBType sqlTypeToDBType( final int sqlType ) throws UnresolvedException
	{
		DBType dataType = null;

		// Maps each catalog domain id constant to the DBType constant of the same name.
		switch( sqlType )
		{
			case SMALL_INT:
				dataType = DBType.SMALL_INT;
				break;
			case INTEGER:
				dataType = DBType.INTEGER;
				break;
			case NUMERIC:
				dataType = DBType.NUMERIC;
				break;
			case FLOAT:
				dataType = DBType.FLOAT;
				break;
			case DOUBLE:
				dataType = DBType.DOUBLE;
				break;
			case DATE:
				dataType = DBType.DATE;
				break;
			case CHAR:
				dataType = DBType.CHAR;
				break;
			case FIXCHAR:
				dataType = DBType.FIXCHAR;
				break;
			case VARCHAR:
				dataType = DBType.VARCHAR;
				break;
			case LONG_VARCHAR:
				dataType = DBType.LONG_VARCHAR;
				break;
			case BINARY:
				dataType = DBType.BINARY;
				break;
			case LONG_BINARY:
				dataType = DBType.LONG_BINARY;
				break;
			case TIMESTAMP:
				dataType = DBType.TIMESTAMP;
				break;
			case TIME:
				dataType = DBType.TIME;
				break;
			case TINY_INT:
				dataType = DBType.TINY_INT;
				break;
			case BIGINT:
				dataType = DBType.BIGINT;
				break;
			case UNSIGNED_INT:
				dataType = DBType.UNSIGNED_INT;
				break;
			case UNSIGNED_SMALL_INT:
				dataType = DBType.UNSIGNED_SMALL_INT;
				break;
			case UNSIGNED_BIGINT:
				dataType = DBType.UNSIGNED_BIGINT;
				break;
			case BIT:
				dataType = DBType.BIT;
				break;
			case TIMESTAMP_ZONE:
				dataType = DBType.TIMESTAMP_ZONE;
				break;
			case DECIMAL:
				dataType = DBType.DECIMAL;
				break;
			case VARBINARY:
				dataType = DBType.VARBINARY;
				break;
			case UUID:
				dataType = DBType.UUID;
				break;
			case VARBIT:
				dataType = DBType.VARBIT;
				break;
			case LONG_VARBIT:
				dataType = DBType.LONG_VARBIT;
				break;
			case XML:
				dataType = DBType.XML;
				break;
			case NCHAR:
				dataType = DBType.NCHAR;
				break;
			case NFIXCHAR:
				dataType = DBType.NFIXCHAR;
				break;
			case NVARCHAR:
				dataType = DBType.NVARCHAR;
				break;
			case LONG_NVARCHAR:
				dataType = DBType.LONG_NVARCHAR;
				break;
			case ST_GEOMETRY:
				dataType = DBType.ST_GEOMETRY;
				break;
			default:
				// Any domain id without a constant above, for example 15, has no mapping and makes
				// addBaseMetadata fail for the whole load.
				throw new UnresolvedException( 40012 );
		}

		return dataType;
	}
}
