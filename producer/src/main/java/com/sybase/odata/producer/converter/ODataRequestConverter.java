package com.sybase.odata.producer.converter;

import com.sybase.odata.producer.database.ColumnMetadata;
import com.sybase.odata.producer.database.ColumnValue;
import com.sybase.odata.producer.database.DBEntry;
import com.sybase.odata.producer.database.DBReader;
import com.sybase.odata.producer.database.DBValue;
import com.sybase.odata.producer.database.EntryExistsRequest;
import com.sybase.odata.producer.database.ForeignKeyMetadata;
import com.sybase.odata.producer.database.IDBRequest;
import com.sybase.odata.producer.database.InsertEntry;
import com.sybase.odata.producer.database.MergeEntry;
import com.sybase.odata.producer.database.Metadata;
import com.sybase.odata.producer.database.ReplaceEntry;
import com.sybase.odata.producer.database.StatementColumn;
import com.sybase.odata.producer.database.TableMetadata;
import com.sybase.odata.producer.expression.BinaryExpression;
import com.sybase.odata.producer.expression.BinaryExpression.BinaryOperator;
import com.sybase.odata.producer.expression.Expression;
import com.sybase.odata.producer.expression.IdentifierExpression;
import com.sybase.odata.producer.expression.LiteralExpression;
import com.sybase.odata.producer.expression.ParenExpression;
import com.sybase.odata.producer.odata.EntityPathSegment;
import com.sybase.odata.producer.odata.ODataEntity;
import com.sybase.odata.producer.odata.ODataException;
import com.sybase.odata.producer.odata.ODataMetadata;
import com.sybase.odata.producer.odata.ODataRequest;
import com.sybase.odata.producer.odata.ODataRequest.RequestType;
import com.sybase.odata.producer.odata.PropertyPathSegment;
import com.sybase.odata.producer.odata.RequestInfo;
import com.sybase.odata.producer.odata.ResourcePath;
import com.sybase.odata.producer.odata.ResourcePathSegment;
import com.sybase.odata.producer.odata.SimplePathSegment;
import com.sybase.odata.producer.util.OrderByItem;
import com.sybase.odata.producer.util.UnresolvedException;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.odata4j.core.OEntity;
import org.odata4j.core.OLink;
import org.odata4j.core.OProperty;
import org.odata4j.edm.EdmEntityType;
import org.odata4j.edm.EdmMultiplicity;
import org.odata4j.edm.EdmNavigationProperty;
import org.odata4j.edm.EdmType;

/**
 * The converter of OData requests to a descendant of IDBRequest.
 * This is a singleton class.
 */
public class ODataRequestConverter {
    /**
     * The single instance of this class.
     */
    private static volatile ODataRequestConverter converter = null;

    /**
     * Entity converter singleton.
     */
    private static ODataEntityConverter entConverter = null;
    /**
     * Type converter singleton.
     */
    private static TypeConverter tConverter = null;

    /**
     * Construct an ODataRequestConverter instance.
     */
    private ODataRequestConverter(){}
    
    /**
     * Get an instance of the ODataRequestConverter.
     *
     * @return ODataRequestConverter
     */
    public static ODataRequestConverter getInstance() {
        // The instance is checked again inside the lock so that two threads racing past the first
        // check still create only one converter.
        if (converter == null) {
            synchronized (ODataRequestConverter.class) {
                if (converter == null) {
                    // The helpers are set before the instance is published.
                    entConverter = ODataEntityConverter.getInstance();
                    tConverter = TypeConverter.getInstance();
                    converter = new ODataRequestConverter();
                }
            }
        }
        return converter;
    }
    /**
     * Convert an ODataRequest of a retrieve or query to a DBReader.
     *
     * @param oMetadata is the OData metadata.
     * @param dMetadata is the database metadata.
     * @param oReq is the ODataRequest to convert.
     * @return DBReader
     * @throws ODataException if there is an error.
     */
    public DBReader convertToDBReader(ODataMetadata oMetadata,
                                      Metadata dMetadata,
                                      ODataRequest oReq)
      throws ODataException
    {
        DBReader dbReader = new DBReader(dMetadata);
        EdmEntityType eType = null;

        RequestInfo baseRequestInfo = oReq.getBaseRequestInfo();
        RequestType reqType = oReq.getRequestType();
        ResourcePath rPath = oReq.getResourcePath();
        Iterator<ResourcePathSegment> iter = null;
        Integer top = oReq.getTop();
        Integer skip = oReq.getSkip();

        // set the limit
        if (top != null) {
            int topVal = top.intValue();
            // With no $top, or a $top above the maximum feed size, the reader asks for one row
            // more than that maximum. For example, a maximum of 100 with $top=500 or no $top gives
            // a limit of 101, while $top=40 gives 40.
            if (topVal > oReq.getMaxFeedSize()) {
                dbReader.setTop(oReq.getMaxFeedSize() + 1);
            } else {
                dbReader.setTop(topVal);
            }
        } else {
            dbReader.setTop(oReq.getMaxFeedSize() + 1);
        }

        // Set the offset
        if (skip != null) {
            dbReader.setOffset(skip.intValue());
        }

        // build the from clause
        switch (reqType) {
            // A count or property request ends in one segment that names no entity, and a $value
            // request ends in two. The iterator is therefore given the path size minus that many,
            // so those trailing segments are not walked.
            case RETRIEVE_COUNT:
            case RETRIEVE_PROPERTY:
                iter = rPath.iterator(rPath.getSize() - 1);
                break;
            case RETRIEVE_VALUE:
                iter = rPath.iterator(rPath.getSize() - 2);
                break;
            default:
                iter = rPath.iterator();
        }
        // This must run before the select, order-by, filter, skip-token and property steps, since
        // they all read the base table and alias that buildFromClause sets on the reader.
        eType = buildFromClause(dbReader, iter, dMetadata);

        // get the columns for the select list from the required selected properties.
        buildSelectList(baseRequestInfo, dbReader);
        buildOrderByList(baseRequestInfo, dbReader);
        addFilter(oReq, dMetadata, eType, dbReader);

        // build the count part
        if (oReq.getInlineCount() ||
            reqType == RequestType.RETRIEVE_COUNT)
        {
            dbReader.setGetCount();
        }

        addExpands(baseRequestInfo, dbReader, dMetadata);
        addSkipToken(baseRequestInfo, dbReader, oReq);
        
        // get the property for property and $value requests
        if (reqType == RequestType.RETRIEVE_PROPERTY ||
            reqType == RequestType.RETRIEVE_VALUE)
        {
            // The named property's column is added on top of any required selected columns, looked
            // up on the base table by the property name.
            String prop = oReq.getPropertyName();

            dbReader.addSelectColumn(dbReader.getBaseTableAlias(),
                                     dbReader.getBaseTableMetadata().getColumn(prop));
        }
        
        return dbReader;
    }

    /**
     * Convert an ODataEntry portion of Get Entry request to a DBReader.
     * Only the primary keys are returned in this DBReader.
     *
     * @param oMetadata is the OData metadata.
     * @param dMetadata is the database metadata.
     * @param resPathIter is the iterator over the resource path segments to convert.
     * @return DBReader
     * @throws ODataException if there is an error.
     */
    public DBReader convertResourcePathToEntryExists(ODataMetadata oMetadata,
                                                     Metadata dMetadata,
                                                     Iterator<ResourcePathSegment> resPathIter)
      throws ODataException
    {
        DBReader dbReader = new DBReader(dMetadata);
        EdmEntityType eType = null;
        TableMetadata tMetadata = null;
        String tblAlias = null;
        Iterator<String> priIter;
        
        // build the from clause
        eType = buildFromClause(dbReader, resPathIter, dMetadata);

        // Only the primary key columns of the last entity in the path are selected.
        tMetadata = dbReader.getBaseTableMetadata();
        tblAlias = dbReader.getBaseTableAlias();
        // The path must contain at least one entity segment, since the table is looked up by the
        // last entity type's name.
        priIter = dMetadata.getTable(eType.getName()).primaryKeyColumnsIterator();
        while (priIter.hasNext()) {
            String pKeyName = priIter.next();
            dbReader.addSelectColumn(tblAlias, tMetadata.getColumn(pKeyName));
        }
        
        return dbReader;
    }

    /**
     * Convert an ODataRequest of a Insert Entry request to a list of sub requests.
     *
     * @param oMetadata is the OData metadata.
     * @param dMetadata is the database metadata.
     * @param oReq is the ODataRequest to convert.
     * @param oEntry is the ODataEntry we are inserting.
     * @param dbEntry is the DBEntry we are linking the inserted one to.
     * @return List of IDBRequest
     * @throws ODataException if there is an error.
     */
    public List<IDBRequest> convertToDBInsertRequest(ODataMetadata oMetadata,
                                                     Metadata dMetadata,
                                                     ODataRequest oReq,
                                                     ODataEntity oEntry,
                                                     DBEntry dbEntry)
      throws ODataException 
    {
        IDBRequest dbRequest = new InsertEntry();

        // Passing true makes the modify step check that the table is creatable and add the
        // implicit link when a base entry is given.
        return convertToDBModifyRequest(oMetadata, dMetadata, oReq, oEntry, dbEntry, true,
                                        dbRequest);
    }
    /**
     * Convert an ODataRequest of a Update Entry request to a list of a sub requests.
     *
     * @param oMetadata is the OData metadata.
     * @param dMetadata is the database metadata.
     * @param oReq is the ODataRequest to convert.
     * @param oEntry is the ODataEntry we are updating.
     * @param merge if true perform a merge instead of a replace.
     * @return List of IDBRequest
     * @throws ODataException if there is an error.
     */
    public List<IDBRequest> convertToDBUpdateRequest(ODataMetadata oMetadata,
                                                     Metadata dMetadata,
                                                     ODataRequest oReq,
                                                     ODataEntity oEntry,
                                                     boolean merge)
      throws ODataException 
    {
        IDBRequest dbRequest;

        if (merge) {
            dbRequest = new MergeEntry();
        } else {
            dbRequest = new ReplaceEntry();
        }
        
        // No base entry is passed and isInsert is false, so updates never get an implicit link and
        // links to a MANY end are rejected in updateForeignKeys.
        return convertToDBModifyRequest(oMetadata, dMetadata, oReq, oEntry, null, false, dbRequest);
    }

    /**
     * Convert the linking off the ODataEntry in a POST Request to linking
     * to the base database entry to the newly inserted record and adding
     * the inserted entries objects to the list of sub requests.
     *
     * @param oMetadata is the OData metadata.
     * @param dMetadata is the database metadata.
     * @param oReq is the ODataRequest to convert.
     * @param oBaseEntry is the DBEntry the statement was posted to.
     * @param oEntry is the ODataEntry to get the links to be added from.
     * @return List of IDBRequest
     * @throws ODataException if there is an error.
     */
    public List<IDBRequest> convertToModifyExportedForeignKeys(ODataMetadata oMetadata,
                                                               Metadata dMetadata,
                                                               ODataRequest oReq,
                                                               DBEntry oBaseEntry,
                                                               ODataEntity oEntry)
      throws ODataException
    {
        List<IDBRequest> requests = new LinkedList<IDBRequest>();
        
        TableMetadata tMetadata = oBaseEntry.getTableMetadata();
        Iterator<OLink> linkIter;
        String linkName;
        EntryExistsRequest eer;
        MergeEntry me;
        ForeignKeyMetadata foreignKey;
        DBEntry dbEntry;

        linkIter = oEntry.getEntity().getLinks().iterator();
        while (linkIter.hasNext()) {
            OLink link = linkIter.next();
            
            // Links carrying inline entries are rejected with 30005.
            if (link.isInline()) {
                throw new ODataException(30005);
            }
            linkName= link.getTitle();

            // links over a foreign key of the base table are skipped here
            if (tMetadata.getForeignKey(linkName) != null)
                continue;

            // What remains is looked up as an exported key of the base table, which is a key held
            // by the linked table and pointing back at the base entry.
            foreignKey = tMetadata.getExportedForeignKey(linkName);
            dbEntry = entConverter.convertODataEntityToDBEntry(dMetadata,
                                                               ODataEntity.buildODataEntity(oMetadata,
                                                                                            oReq,
                                                                                            oEntry,
                                                                                            link));
            try {
                // Each link queues an existence check for the linked entry before the merge that
                // writes the key into it. The list therefore holds check and merge pairs in link
                // order.
                eer = new EntryExistsRequest();
                eer.buildSqlStmt(dbEntry);
                requests.add(eer);

                // link the base entry with this new entry
                foreignKey.linkEntries(dbEntry, oBaseEntry);

                // save the link
                me = new MergeEntry();
                me.buildSqlStmt(dbEntry);
                requests.add(me);
            } catch (UnresolvedException e) {
                // Code 40003 from building or linking is reported as 30004; any other code is wrapped.
                if (e.getCode() == 40003) {
                    throw new ODataException(30004);
                }
                throw new ODataException(e);
            }
        }

        
        return requests;
    }
        
    /**
     *
     * Convert request to delete a foreign key.
     *
     * @param oReq is the ODataRequest to get the base and forign key values from.
     * @param dbFirstEntry is the DBEntry of the first entity set.
     * @param dbSecondEntry is the DBEntry of the second entity set.
     * @return IDBRequest of the actual update to delete the foreign key.
     */
    public IDBRequest convertToDeleteForeignKeyRequest(ODataRequest oReq,
                                                       DBEntry dbFirstEntry,
                                                       DBEntry dbSecondEntry)
      throws ODataException, UnresolvedException
    {
        IDBRequest dbReq = new MergeEntry();
        ForeignKeyMetadata fkMeta;
        TableMetadata tmData;
        DBEntry toDBEntry;
        ResourcePath rPath = oReq.getResourcePath();
        // The navigation property of the last path segment names the key, and the cast requires
        // that segment to be an EntityPathSegment.
        String fkName = ((EntityPathSegment) rPath.get(rPath.getSize() - 1))
          .getNavigationProperty().getName();

        tmData = dbFirstEntry.getTableMetadata();
        fkMeta = tmData.getForeignKey(fkName);
        // A key held by the first entry's table is cleared in the first entry. Otherwise the
        // exported key lives in the second entry's table, so the second entry is the one updated.
        toDBEntry = dbFirstEntry;
        try {
            if (fkMeta == null) {
                fkMeta = tmData.getExportedForeignKey(fkName);
                toDBEntry = dbSecondEntry;
            }
            // Only a nullable key can be unlinked; a required one fails with 30091, which is also
            // the code that 40015 is mapped to below.
            if (!fkMeta.getIsNullable()) {
                throw new ODataException(30091);
            }
            fkMeta.unlinkEntries(toDBEntry);
            
            dbReq.buildSqlStmt(toDBEntry);
        } catch (UnresolvedException e) {
            // 40003 becomes 30004 and 40015 becomes 30091. Any other code is rethrown as is, which
            // the throws clause allows.
            switch (e.getCode()) {
                case 40003:
                    throw new ODataException(30004);

                case 40015:
                    throw new ODataException(30091);

                default:
                    throw e;
            }
        }

        return dbReq;
    }
    
    /**
     *
     * Convert request to update a foreign key.
     *
     * @param oReq is the ODataRequest to get the base and forign key values from.
     * @param dbFirstEntry is the DBEntry of the first entity set.
     * @param dbSecondEntry is the DBEntry of the second entity set.
     * @return IDBRequest of the actual update to set the foreign key.
     */
    public IDBRequest convertToUpdateForeignKeyRequest(ODataRequest oReq,
                                                       DBEntry dbFirstEntry,
                                                       DBEntry dbSecondEntry)
      throws ODataException, UnresolvedException
    {
        IDBRequest dbReq = new MergeEntry();
        ForeignKeyMetadata fkMeta;
        TableMetadata tmData;
        DBEntry toDBEntry;
        ResourcePath rPath = oReq.getResourcePath();
        String fkName = ((EntityPathSegment) rPath.get(rPath.getSize() - 1))
          .getNavigationProperty().getName();

        tmData = dbFirstEntry.getTableMetadata();
        fkMeta = tmData.getForeignKey(fkName);
        try {
            // In both branches the entry passed first to linkEntries is the one that holds the key
            // columns, and the merge is then built from it. That is the second entry for an
            // exported key and the first entry otherwise.
            if (fkMeta == null) {
                fkMeta = tmData.getExportedForeignKey(fkName);
                fkMeta.linkEntries(dbSecondEntry, dbFirstEntry);

                dbReq.buildSqlStmt(dbSecondEntry);
            } else {
                fkMeta.linkEntries(dbFirstEntry, dbSecondEntry);

                dbReq.buildSqlStmt(dbFirstEntry);
            }
        } catch (UnresolvedException e) {
            switch (e.getCode()) {
                case 40003:
                    throw new ODataException(30004);

                default:
                    throw e;
            }
        }

        return dbReq;
    }
    
    /**
     *
     * Convert to delete a nullable column from the passed entity.
     *
     * @param oReq is the ODataRequest to get the destination property from.
     * @param dbEntry is the DBEntry to delete the property from.
     * @return IDBRequest for deleting the entry.
     * @throws ODataException is an error or the property is not nullable.
     */
    public IDBRequest convertToDeletePropertyRequest(ODataRequest oReq,
                                                     DBEntry dbEntry)
      throws ODataException 
    {
        IDBRequest ret = new MergeEntry();
        String pName = oReq.getPropertyName();
        TableMetadata tMetadata = dbEntry.getTableMetadata();
        ColumnMetadata cMetadata = tMetadata.getColumn(pName);
        
        // Removing a property stores null, so a non-nullable column is rejected with 30093 before
        // the entry is touched. The error names the property and the table's OData name.
        if (!cMetadata.isNullable()) {
            throw new ODataException(30093,
                                     new Object[] {pName, tMetadata.getODataName()});
        }
        // The null value keeps the column's type.
        dbEntry.setColumnValue(new ColumnValue(cMetadata,
                                               new DBValue(cMetadata.getType(),
                                                           null)));
        try {
            ret.buildSqlStmt(dbEntry);
        } catch (UnresolvedException e) {
            throw new ODataException(e);
        }
        
        return ret;
    }
    
    /**
     * Convert a ODataEntity to an appropriate IDBRequest.
     *
     * @param oMetadata is the OData metadata.
     * @param dMetadata is the database metadata.
     * @param oReq is the ODataRequest to convert to an IDBRequest.
     * @param oEntry is the ODataEntity that we are using to save the record in DB.
     * @param oBaseEntry is the entity that the insert is made on, if any.
     * @param isInsert is true for performing an implecit link
     * @param dbRequest is the request to build for the entry.
     * @return List of IDBRequest
     * @throws ODataException if there is an error.
     */
    private List<IDBRequest> convertToDBModifyRequest(ODataMetadata oMetadata,
                                                      Metadata dMetadata,
                                                      ODataRequest oReq,
                                                      ODataEntity oEntry,
                                                      DBEntry oBaseEntry,
                                                      boolean isInsert,
                                                      IDBRequest dbRequest)
      throws ODataException
    {
        List<IDBRequest> requests = new LinkedList<IDBRequest>();

        DBEntry dbEntry = entConverter.convertODataEntityToDBEntry(dMetadata, oEntry);

        // The creatable check comes before any link work, so a table that cannot take inserts
        // fails with 30013 before any requests are built.
        if (isInsert && !dbEntry.getTableMetadata().isCreatable()) {
            throw new ODataException(30013);
        }
        // updateForeignKeys appends its existence checks to the list first, so the main insert,
        // replace or merge is always the last request returned.
        updateForeignKeys(oMetadata, dMetadata, oReq, dbEntry, oEntry, isInsert, requests);

        // check for implecit links
        if (isInsert && oBaseEntry != null) {
            // The implicit link is set only when inserting under an existing base entry, and only
            // after the explicit links are handled.
            addImplicitLink(dbEntry, oBaseEntry, oReq);
        }

        try {
            dbRequest.buildSqlStmt(dbEntry);
        } catch (UnresolvedException e) {
            // 40023 while building the statement is reported as 30125; any other code is wrapped.
            if (e.getCode() == 40023)
                throw new ODataException(30125);
            throw new ODataException(e);
        }
            
        requests.add(dbRequest);
        
        return requests;
    }

    /**
     * Add an implicit link between an record to add and a previously existing record.
     *
     * @param dbEntry is the DBEntry to add the implicit link to.
     * @param oBaseEntry is the record we are adding an implicit link to.
     * @param oReq is the ODataRequest to get URI to the record we are going to add.
     * @throws ODataException if there is a error.
     */
    private void addImplicitLink(DBEntry dbEntry,
                                 DBEntry oBaseEntry,
                                 ODataRequest oReq)
      throws ODataException
    {
        ResourcePath rPath = oReq.getResourcePath();
        // The last path segment's navigation property must be an exported key of the base entry's
        // table, which is a key held by the new entry's table.
        String fkName = ((EntityPathSegment) rPath.get(rPath.getSize() - 1))
          .getNavigationProperty().getName();
        TableMetadata tmData = oBaseEntry.getTableMetadata();
        ForeignKeyMetadata fkMeta = tmData.getExportedForeignKey(fkName);

        try {
            // link them
            fkMeta.linkEntries(dbEntry, oBaseEntry);
        } catch (UnresolvedException e) {
            // Here 40003 while linking is reported as 30014, not the 30004 used for explicit
            // links.
            if (e.getCode() == 40003) {
                throw new ODataException(30014);
            }
            throw new ODataException(e);
        }
    }

    /**
     * Add the foreign key links to the ODataEntry.
     *
     * @param oMetadata is the OData metadata.
     * @param dMetadata is the database metadata.
     * @param oReq is the ODataRequest being converted.
     * @param dbEntry is the database entity we are inserting.
     * @param oEntry is the ODataEntity that we are using to save the record in DB.
     * @param haveJustInserted is true if the entry is being inserted.
     * @param requests is the extra request list we will add to if we need more than one.
     * @throws ODataException if there is an error.
     */
    private void updateForeignKeys(ODataMetadata oMetadata,
                                   Metadata dMetadata,
                                   ODataRequest oReq,
                                   DBEntry dbEntry,
                                   ODataEntity oEntry,
                                   boolean haveJustInserted,
                                   List<IDBRequest> requests)
      throws ODataException
    {
        OEntity entity = oEntry.getEntity();
        Iterator<OLink> linkIter;
        String linkName;
        EntryExistsRequest eer;
        ForeignKeyMetadata foreignKey;
        DBEntry tmpDBEntry;
        
        linkIter = entity.getLinks().iterator();
        while (linkIter.hasNext()) {
            OLink link = linkIter.next();
            
            if (link.isInline()) {
                throw new ODataException(30005);
            }

            linkName= link.getTitle();
            // Each link title must name a navigation property declared on the entity's own type;
            // otherwise 30015 names the link.
            EdmNavigationProperty prop = entity.getEntityType().findDeclaredNavigationProperty(linkName);
            if (null == prop) {
                throw new ODataException(30015,
                                         new Object[] {linkName});
            }
            // On update, a link whose target end has multiplicity MANY is rejected with 30016; on
            // insert it is allowed.
            if (!haveJustInserted &&
                EdmMultiplicity.MANY.compareTo(prop.getToRole().getMultiplicity()) == 0)
            {
                throw new ODataException(30016);
            }

            ForeignKeyInfo fkInfo = getForeignKey(prop, dMetadata);
            
            tmpDBEntry = entConverter.convertODataEntityToDBEntry(dMetadata,
                                                                  ODataEntity.buildODataEntity(oMetadata,
                                                                                               oReq,
                                                                                               oEntry,
                                                                                               link));
            
            // create a EntryExistsRequest
            try {
                // The existence check for the linked entry is queued ahead of the main request
                // built later.
                eer = new EntryExistsRequest();
                eer.buildSqlStmt(tmpDBEntry);
                requests.add(eer);

                // link them
                if (fkInfo.exportedUsed) {
                    fkInfo.fkey.linkEntries(tmpDBEntry, dbEntry);
                } else {
                    fkInfo.fkey.linkEntries(dbEntry, tmpDBEntry);
                }
            } catch (UnresolvedException e) {
                if (e.getCode() == 40003) {
                    throw new ODataException(30004);
                }
                throw new ODataException(e);
            }
        }
    }

    /**
     * Visitor that builds the from clause and the primary key conditions
     * for a resource path, keeping the last entity type, table and alias.
     */
    private static class BuildFromVisitor implements ResourcePathSegment.IVisitor {
        // ---- instance variable ------
        private DBReader reader;
        private ODataEntityConverter converter;
        private Metadata dbMetadata;

        /**
         * These public fields hold the state left by the last entity segment and are read by
         * buildFromClause after the walk.
         */
        public EdmEntityType eType;
        public TableMetadata tMetadata;
        public String tAlias;

        public BuildFromVisitor(Metadata dbMetadata,
                                DBReader reader) {
            this.reader = reader;
            converter = ODataEntityConverter.getInstance();
            this.dbMetadata = dbMetadata;
            this.eType = null;
            this.tMetadata = null;
            this.tAlias = null;
        }
        
        public void visit(SimplePathSegment simplePath)
            throws ODataException
        {
            // do not do anything for now.
        }

        public void visit(EntityPathSegment epath)
            throws ODataException
        {
            DBEntry dbEntry;
            
            dbEntry = converter.convertODataEntityToDBEntry(dbMetadata,
                                                            epath.getEntity());
            tMetadata = dbEntry.getTableMetadata();
            // A null eType marks the first entity segment, which becomes the first table. Each
            // later segment is joined to the previous alias through its navigation property's key,
            // and the new alias replaces the old one.
            if (eType == null) {
                tAlias = reader.addTable(tMetadata);
            } else {
                // add the from
                ForeignKeyInfo fkInfo = getForeignKey(epath.getNavigationProperty(),
                                                      dbMetadata);
                tAlias = reader.addJoin(fkInfo.fkey, tAlias, tMetadata, fkInfo.exportedUsed);
            }

            // restrict the table to the primary key values of the entry
            addToWhere(reader, tAlias, dbEntry);
            
            // eType is set only after the join, so the null check above still reflects the
            // previous segment.
            eType = epath.getEntity().getEntityType();
        }

        public void visit(PropertyPathSegment property)
            throws ODataException
        {
            // do not do anything for now.
        }
    }

    /**
     * Create a From clause for a SQL expression
     *
     * @param reader is the DBReader to add the tables to.
     * @param rPathIter is the iterator over the resource path segments we are converting.
     * @param dMetadata is the database metadata.
     * @return the last entity type of the path.
     * @throws ODataException if an error occurs.
     */
    private EdmEntityType buildFromClause(DBReader reader,
                                          Iterator<ResourcePathSegment> rPathIter,
                                          Metadata dMetadata)
      throws ODataException
    {
        BuildFromVisitor builder = new BuildFromVisitor(dMetadata, reader);

        while (rPathIter.hasNext()) {
            ResourcePathSegment rPath = rPathIter.next();

            rPath.accept(builder);
        }

        // The last entity segment's table and alias become the base table. With no entity segment
        // both are null, and so is the returned type.
        reader.setBaseTable(builder.tMetadata, builder.tAlias);

        return builder.eType;
    }

    /**
     * Build the select list of the query.
     *
     * @param reqInfo is the RequestInfo to get the required selected properties from.
     * @param reader is the DBReader to add the select columns to.
     */
    private void buildSelectList(RequestInfo reqInfo,
                                 DBReader reader)
    {
        TableMetadata tmData = reader.getBaseTableMetadata();
        String selAlias = reader.getBaseTableAlias();
        // Only the required selected properties are added, so an empty set adds no columns here.
        Iterator<String> iter = reqInfo.getRequiredSelectedPropertiesIterator();

        while (iter.hasNext()) {
            reader.addSelectColumn(selAlias, tmData.getColumn(iter.next()));
        }
    }

    /*
     * Build up the order by list.
     *
     * @param reqInfo is the RequestInfo to get the order by items from.
     * @param reader is the DBReader to add the order by items to.
     */
    private void buildOrderByList(RequestInfo reqInfo,
                                 DBReader reader)
    {
        TableMetadata tmData = reader.getBaseTableMetadata();
        String selAlias = reader.getBaseTableAlias();
        OrderByItem orderItem = null;
        Iterator<OrderByItem> orderIter = reqInfo.getOrderByIterator();

        while (orderIter.hasNext()) {
            orderItem = orderIter.next();
            reader.addOrderByItem(selAlias,
                                  tmData.getColumn(orderItem.getName()),
                                  orderItem.getAscending());
        }
    }
    
    
    /**
     * Add the filter to the query.
     *
     * @param oReq is the ODataRequest to get the filter we are adding.
     * @param dMetadata is the database metadata.
     * @param oType is the Base OData entity type.
     * @param reader is the DBReader to add the filter to.
     * @throws ODataException if there is a problem with the conversion.
     */
    private void addFilter(ODataRequest oReq,
                           Metadata dMetadata,
                           EdmEntityType oType,
                           DBReader reader)
      throws ODataException
    {
        Expression filter = oReq.getFilter();
        FilterASTVisitor visitor = null;
        
        // Without a filter, no condition is added.
        if (filter != null) {
            visitor = new FilterASTVisitor(dMetadata, oType, reader);
            visitor.performAnalysis(filter);
        }
    }

    /** 
     * Convert skiptoken to lower bound.
     */
    private void addSkipToken(RequestInfo reqInfo,
                              DBReader reader,
                              ODataRequest oReq) 
    {
        Iterator<OProperty<?>> propIter;
        Iterator<OrderByItem> orderByIter;
        DBEntry dbEntry;
        OProperty oProp;
        ColumnMetadata cMetadata;
        TableMetadata tmData;

        // get the passed ordered by values to add to the where expression
        propIter = oReq.getSkipTokenIterator();
        cMetadata = null;
        oProp = null;
        tmData = reader.getBaseTableMetadata();
        // With no skip token the reader gets no lower bound. Token values pair up by position with
        // the order-by items, so the token needs at least as many values as there are items. With
        // one too few, propIter.next() throws NoSuchElementException; extra values are ignored.
        if (propIter != null) {
            dbEntry = new DBEntry(tmData);

            // Build the lower bound dbEntry from the iterators
            orderByIter = reqInfo.getOrderByIterator();
            while (orderByIter.hasNext()) {
                OrderByItem orderByItem = orderByIter.next();
                oProp = propIter.next();
                cMetadata = tmData.getColumn(orderByItem.getName());
                try {
                    dbEntry.setColumnValue(new ColumnValue(cMetadata,
                                                           tConverter
                                                           .convertOPropertyToDBValue(cMetadata
                                                                                      .getType(),
                                                                                      oProp)));
                } catch (UnresolvedException e) {
                    // A value that cannot be converted to the column's type is reported as 30087
                    // with the column name. This method declares no throws, so ODataException is
                    // unchecked.
                    throw new ODataException(30087,
                                             new Object[] {cMetadata.getName()});
                }
            }
            // The lower bound is set on the base table alias from the values of every order-by
            // column.
            reader.addLowerBound(reader.getBaseTableAlias(), dbEntry, false);
        }        
    }

    /**
     * Structure to return back the foreign key that to use if the exported one.
     */
    private static class ForeignKeyInfo {
        public ForeignKeyMetadata fkey;
        public boolean exportedUsed;

        public ForeignKeyInfo(ForeignKeyMetadata fkey,
                              boolean exportedUsed)
        {
            this.fkey = fkey;
            this.exportedUsed = exportedUsed;
        }
    }

    /**
     * Given a navigation property, find me the actual foreign key. This could
     * be on either a exported or a forign key.
     * 
     * @param prop is the navigation property.
     * @param dMetadata is the database metadata.
     * @return is the foriegn key to use or null.
     */
    private static ForeignKeyInfo getForeignKey(EdmNavigationProperty prop,
                                                Metadata dMetadata) {
        // The navigation property's own name is used as the key name, looked up on the table of
        // the property's from-role type.
        String fkName = prop.getName();
        TableMetadata tMetadata = dMetadata.getTable(prop.getFromRole().getType().getName());
        ForeignKeyMetadata foreignKey;
        boolean exportedUsed = false;
        
        // check first if it is a forigen key
        foreignKey = tMetadata.getForeignKey(fkName);
        // A foreign key held by the from table wins. Only when there is none is the exported key
        // used and exportedUsed set.
        if (foreignKey == null) {
            exportedUsed = true;
            foreignKey = tMetadata.getExportedForeignKey(fkName);
        }
        
        return new ForeignKeyInfo(foreignKey, exportedUsed);
    }

    /**
     * Add the expands from properties.
     */
    private void addExpands(RequestInfo baseReqInfo,
                            DBReader reader,
                            Metadata dMetadata) {
        Iterator<RequestInfo> iter = baseReqInfo.getExpandIterator();
        RequestInfo reqInfo;
        DBReader related;
        EdmNavigationProperty prop;
        ForeignKeyInfo fkInfo;

        while (iter.hasNext()) {
            reqInfo = iter.next();
            prop = reqInfo.getNavigationProperty();
            fkInfo = getForeignKey(prop, dMetadata);
            
            // Each expand gets its own related reader, joined through the property's key to the
            // to-role type's table. Only select, order-by and nested expands are applied to it,
            // recursing to any depth.
            related = reader.createRelated(prop.getName(),
                                           fkInfo.fkey,
                                           prop.getToRole().getType().getName(),
                                           fkInfo.exportedUsed);

            buildSelectList(reqInfo, related);
            buildOrderByList(reqInfo, related);
            addExpands(reqInfo, related, dMetadata);
        }
    }

    /*
     * Build an skiptoken string that can be used to make the next call and
     * continue the retrieve operation.
     *
     * @param dbEntry is the DBEntry to build the string from.
     * @param oReq is the ODataRequest to get the order by expression from.
     * @return String containing the skip token value.
     */
    public String buildSkipToken(DBEntry dbEntry,
                                 ODataRequest oReq) {
        StringBuilder sb = new StringBuilder();
        Iterator<OrderByItem> orderByIter = oReq.getBaseRequestInfo().getOrderByIterator();
        boolean first = true;

        // Values follow the order-by items in order and are comma separated, which is the order
        // addSkipToken reads them back. For example, a null name followed by an id of 7 gives
        // null,7.
        while (orderByIter.hasNext()) {
            if (first) {
                first = false;
            } else {
                sb.append(",");
            }
            String colName = orderByIter.next().getName();
            DBValue dbValue = dbEntry.getColumnValue(colName).getDBValue();

            // A null column value is written as the bare word null rather than converted.
            if (dbValue.getValue() == null) {
                sb.append("null");
            } else {
                // Other values are written in filter literal syntax for their EDM type.
                OProperty oProp = tConverter.convertDBValueToOProperty(dbValue, colName);

                sb.append(org.odata4j.expression.Expression.asFilterString(
                        org.odata4j.expression.Expression.literal(EdmType.getSimple(oProp
                                                                                    .getType()
                                                                                    .getFullyQualifiedTypeName()),
                                                                  oProp.getValue())));
            }
        }

        return sb.toString();
    }

    /**
     * Add the values for the primary key as where parmeters.
     *
     * @param reader is the DBReader to add the where clause to.
     * @param tblAlias is the table alias for the entry.
     * @param dbEntry is the DBEntry to add the where clause entry.
     */
    private static void addToWhere(DBReader reader,
                                   String tblAlias,
                                   DBEntry dbEntry)
    {
        Iterator<String> priKeyIter;
        ColumnValue cValue;
        String cName;
        BinaryExpression binExpr = null;

        // traverse each primary key and compare it with the entry's value
        priKeyIter = dbEntry.getTableMetadata().primaryKeyColumnsIterator();
        // Each primary key column that has a value on the entry adds an equality, and the terms
        // nest to the left. For example, keys A and B give ((A = a) AND (B = b)). Key columns
        // without a value are skipped.
        while (priKeyIter.hasNext()) {
            cName = priKeyIter.next();
            cValue = dbEntry.getColumnValue(cName);

            if (cValue != null) {
                if (binExpr == null) {
                    binExpr = new BinaryExpression(new IdentifierExpression(new StatementColumn(cValue.getMetadata(),
                                                                                                tblAlias)),
                                                   BinaryOperator.EQUAL,
                                                   new LiteralExpression(cValue.getDBValue()));
                } else {
                    binExpr = new BinaryExpression(binExpr,
                                                   BinaryOperator.AND,
                                                   new BinaryExpression(new IdentifierExpression(new StatementColumn(cValue.getMetadata(),
                                                                                                                     tblAlias)),
                                                                        BinaryOperator.EQUAL,
                                                                        new LiteralExpression(cValue.getDBValue())));
                }
            }
        }
        // No condition is added when no key value is set, so the table is then not restricted. The
        // parentheses keep the group intact when it is ANDed with other conditions.
        if (binExpr != null)
            reader.addAndCondition(new ParenExpression(binExpr));
    }
    
}
