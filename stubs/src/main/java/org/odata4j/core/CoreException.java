// Stands in for the modified odata4j the program was written against; odata4j 0.7.0 lacks it.
package org.odata4j.core;

/**
 * A failure inside the library, with a code; code 1 marks a malformed payload.
 */
public class CoreException extends RuntimeException
{
    private static final long serialVersionUID = 1L;
    private final int errorCode;

    public CoreException(final int errorCode, final String message, final Throwable cause)
    {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
