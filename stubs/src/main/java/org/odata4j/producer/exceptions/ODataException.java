// Stands in for the modified odata4j the program was written against; odata4j 0.7.0 lacks it.
package org.odata4j.producer.exceptions;

import org.odata4j.core.OError;
import org.odata4j.core.OErrors;
import org.odata4j.producer.ErrorResponse;

/**
 * An OData error with a numeric code and a client message. It is its own ErrorResponse, so
 * 0.7.0's error writers can write it; the inner error stays empty.
 */
public class ODataException extends RuntimeException implements ErrorResponse
{
    private static final long serialVersionUID = 1L;
    private final int errorCode;

    /**
     * lang is the language of the message; 0.7.0's error writers always write en-US.
     */
    public ODataException(final int errorCode, final String message, final String lang)
    {
        super(message);
        this.errorCode = errorCode;
    }

    public OError getError()
    {
        return OErrors.error(Integer.toString(errorCode), getMessage(), null);
    }
}
