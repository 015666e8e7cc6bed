/*
 * Common type of all parse-tree nodes; accept dispatches to the matching visitor method.
 */
package com.sybase.odata.producer.osdl;

interface OSDLNode
{
    void accept(OSDLVisitor visitor);
}
