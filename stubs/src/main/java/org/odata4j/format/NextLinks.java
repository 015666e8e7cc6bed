// Part of the stand-in for the modified odata4j the program was written against: shared by the streamed writers.
package org.odata4j.format;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

/**
 * Next links as 0.7.0's JsonFeedFormatWriter builds them: from the request URI, $top lowered by
 * the number of entries written (dropped when nothing is left), $skip dropped, since the skip
 * token already marks where the next page starts.
 */
public final class NextLinks
{
    private NextLinks()
    {
    }

    public static UriBuilder builder(final UriInfo uriInfo, final int written)
    {
        UriBuilder builder = uriInfo.getRequestUriBuilder();
        String top = uriInfo.getQueryParameters().getFirst("$top");
        int left = (top == null) ? -1 : Integer.parseInt(top) - written;
        if (left > 0) {
            builder.replaceQueryParam("$top", left);
        } else {
            builder.replaceQueryParam("$top");
        }
        return builder.replaceQueryParam("$skip");
    }

    public static String uri(final UriInfo uriInfo, final int written, final String skipToken)
    {
        return builder(uriInfo, written).replaceQueryParam("$skiptoken", skipToken).build().toString();
    }

    /**
     * A view of uriInfo whose request URI builder applies the rule above, for 0.7.0's
     * AtomFeedFormatWriter, which only replaces $skiptoken.
     */
    public static UriInfo adjusted(final UriInfo uriInfo, final int written)
    {
        return (UriInfo) Proxy.newProxyInstance(UriInfo.class.getClassLoader(), new Class<?>[] { UriInfo.class },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
                    {
                        if (method.getName().equals("getRequestUriBuilder")) {
                            return builder(uriInfo, written);
                        }
                        try {
                            return method.invoke(uriInfo, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                });
    }
}
