/*
 * One callback per node type; each node's accept calls the overload matching its own class.
 */
package com.sybase.odata.producer.osdl;

interface OSDLVisitor
{
    void visit(ServiceNode service);

    void visit(BodyNode body);

    void visit(EntityNode entity);

    void visit(StringNode string);

    void visit(KeyNode key);

    void visit(DBObjectNode dbObject);
}
