/*
 * Builds odata4j navigation links for one navigation property of an entity, and turns a
 * single-link request body into a ResourcePath. buildODataLink picks a collection or a single link
 * from the target role's multiplicity. Its linkOnly flag chooses between a plain link and an
 * inline one with null inline content. getLinkAsResourcePath parses the body as JSON or Atom,
 * strips the service root from the URI, splits it into path segments and resolves them against the
 * metadata.
 */
package com.sybase.odata.producer.odata;

import com.sybase.odata.producer.util.ODataPathSegment;
import com.sybase.odata.producer.util.UnresolvedException;

import java.io.Reader;
import java.util.List;

import org.odata4j.core.OEntity;
import org.odata4j.core.OLink;
import org.odata4j.core.OLinks;
import org.odata4j.edm.EdmMultiplicity;
import org.odata4j.edm.EdmNavigationProperty;
import org.odata4j.format.FormatParser;
import org.odata4j.format.Settings;
import org.odata4j.format.SingleLink;
import org.odata4j.format.json.JsonSingleLinkFormatParser;
import org.odata4j.format.xml.AtomSingleLinkFormatParser;

public class ODataLink
{
	private OLink link;
	
	private ODataLink(OLink link)
    {
        this.link = link;
    }
	
	/*
	 * Create link information
	 */
	public static ODataLink buildODataLink(final ODataEntity entity, final String prop, boolean linkOnly)
	{
	    final OEntity oentity = entity.getEntity();
	    // prop must name a navigation property declared on the entity's own type, because
	    // findDeclaredNavigationProperty is used and its result is dereferenced below.
	    final EdmNavigationProperty nav = oentity.getEntityType().findDeclaredNavigationProperty(prop);
        final String sValue = oentity.getEntityKey().toKeyString();
	    // The relative href is entity set name, then key string, then "/" and prop; for example
	    // Orders with key string (1) and prop Items gives "Orders(1)/Items".
	    final String entitySet = oentity.getEntitySet().getName();
	    final OLink link;
        
        // A compareTo result of zero means the target end has multiplicity MANY, so a collection
        // link is built; any other multiplicity gets a single-entity link.
        if (EdmMultiplicity.MANY.compareTo(nav.getToRole().getMultiplicity()) == 0) {
            if (linkOnly) {
                link = OLinks.relatedEntities("http://schemas.microsoft.com/ado/2007/08/dataservices/related/" + prop, prop, entitySet + sValue + "/" + prop);
            } else {
                link = OLinks.relatedEntitiesInline("http://schemas.microsoft.com/ado/2007/08/dataservices/related/" + prop, prop, entitySet + sValue + "/" + prop, null);
            }
        } else {
            if (linkOnly) {
                link = OLinks.relatedEntity("http://schemas.microsoft.com/ado/2007/08/dataservices/related/" + prop, prop, entitySet + sValue + "/" + prop);
            } else {
                link = OLinks.relatedEntityInline("http://schemas.microsoft.com/ado/2007/08/dataservices/related/" + prop, prop, entitySet + sValue + "/" + prop, null);
            }
        }
        
		return new ODataLink(link);
	}
	/*
	 * Build the path segment list 
	 */
	public static ResourcePath getLinkAsResourcePath(final ODataMetadata metadata, final ODataRequest request, final int contentLength, final Reader content) throws ODataException
	{
		    String link_str = null;
            SingleLink link = null;
            List<ODataPathSegment> segments = null;
            
            // A body of zero or negative length is rejected with code 30059 before any parsing.
            if (contentLength <= 0) {
                throw new ODataException(30059);
            }
            
            // Parse the input as we would parse a link feed.
            if (request.getInputFormat() == ODataRequest.Format.JSON) {
                // The JSON parser is configured with the request's input version.
                final FormatParser<SingleLink> parser = new JsonSingleLinkFormatParser(new Settings(request.getInputVersion(), null, null, null, null, false));
                link = parser.parse(content);
            } else {
                final FormatParser<SingleLink> parser = new AtomSingleLinkFormatParser();
                link = parser.parse(content);
            }
            
            // hoover out the URI from the link content
            link_str = link.getUri();
            // replace removes every occurrence of the service root; for root R, the URI R +
            // "Orders(1)" becomes "Orders(1)". A URI that does not contain the root stays
            // unchanged.
            link_str = link_str.replace(request.getServiceRoot(), "");
            
            try {
                segments = ODataPathSegment.buildPathSegmentList(link_str);
            } catch (UnresolvedException e) {
                // A path that cannot be split into segments is reported as code 30053, carrying
                // the stripped link string.
                throw new ODataException(30053, link_str);
            }
            
            // The segments are resolved within the request's entity container.
            return ResourcePath.buildResourcePath(metadata, segments.iterator(), request.getEntityContainer());
	    }
        
    public OLink getLink()
    {
        return link;
    }
}
