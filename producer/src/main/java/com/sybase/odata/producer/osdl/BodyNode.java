/*
 * Parse-tree node for a service body, holding the head of a sibling-linked chain of entity nodes.
 */
package com.sybase.odata.producer.osdl;

class BodyNode
    implements OSDLNode
{
    private EntityNode entities;

    public BodyNode(EntityNode entities) {
        this.entities = entities;
    }

    public EntityNode getEntities() { return entities; }

    @Override
    public void accept(OSDLVisitor visitor) {
        visitor.visit(this);
    }
}
