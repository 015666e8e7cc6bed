package com.sybase.odata.producer.handler;

import com.sybase.odata.producer.database.Metadata;
import com.sybase.odata.producer.odata.ODataMetadata;
import com.sybase.odata.producer.util.LRUCache;
import com.sybase.odata.producer.util.SecureHash;

/**
 * A class to cache database and OData metadata
 *
 */
public class MetadataCache
{
    private LRUCache<String, CacheEntry> metadataCache;
    /**
     * volatile is required for the double-checked locking in getInstance, so no thread sees a
     * partly built instance.
     */
    private static volatile MetadataCache instance = null;
    
    private MetadataCache()
    {
        // The cache is created with a capacity of 200 entries.
        this.metadataCache = new LRUCache<String, CacheEntry>(200);
    }
    
    public static MetadataCache getInstance()
    {
        if (instance == null)
        {
            synchronized (MetadataCache.class)
            {
                if (instance == null)
                    instance = new MetadataCache();
            }
        }
        return instance;
    }
    
    /**
     * Retrieves CacheEntry which contains both {@link Metadata} and {@link ODataMetadata} instances 
     * for the given connection string from the cache
     * @param connectionString Connection string to get entry for
     * @return CacheEntry corresponding to the connection string
     */
    public CacheEntry getCachedMetadata(final String connectionString)
    {
        final CacheEntry cEntry;
        // Entries are keyed by a hash of the connection string, so the string itself is never
        // stored as a key.
        final String hash = SecureHash.hash(connectionString);
        // Reads take the same lock as put and clear, because one cache object is shared by all
        // callers.
        synchronized (metadataCache)
        {
            cEntry = metadataCache.get(hash);
        }
        return cEntry;
    }
    
    /**
     * Stores given {@link Metadata} and {@link ODataMetadata} instances corresponding to given connection string in cache
     * @param connectionString Corresponding connection string
     * @param dbMetadata Database metadata for connection string
     * @param oDataMetadata OData metadata for connectionString
     */
    public void cacheMetadata(final String connectionString, final Metadata dbMetadata, final ODataMetadata oDataMetadata)
    {
        final CacheEntry cEntry = new CacheEntry(dbMetadata, oDataMetadata);
        final String hash = SecureHash.hash(connectionString);
        synchronized (metadataCache)
        {
            // Storing metadata for the same connection string again replaces the earlier entry.
            metadataCache.put(hash, cEntry);
        }
    }
    
    public void clearCache()
    {
        synchronized (metadataCache)
        {
            metadataCache.clear();
        }
    }
    
    /**
     * The constructor is private, so only MetadataCache creates entries; an entry keeps both
     * metadata objects together.
     */
    public static class CacheEntry
    {
        private Metadata dbMetadata;
        private ODataMetadata odataMetadata;
        
        private CacheEntry (Metadata dbMetadata, ODataMetadata odataMetadata)
        {
            this.dbMetadata = dbMetadata;
            this.odataMetadata = odataMetadata;
        }
        
        public Metadata getDatabaseMetadata()
        {
            return dbMetadata;
        }
        
        public ODataMetadata getODataMetadata()
        {
            return odataMetadata;
        }
    }
}
