/*
 * Parse-tree node for one entity: the owner and name are copied from a database-object node, with
 * an optional chain of key nodes and a link to the next entity. Through that link, a body's
 * entities form a singly linked list.
 */
package com.sybase.odata.producer.osdl;

class EntityNode
    implements OSDLNode
{
    private String owner;
    private String name;
    private KeyNode keys;
    private EntityNode sibling;

    public EntityNode(DBObjectNode node) {
        this(node,null);
    }
    public EntityNode(DBObjectNode node, KeyNode keys) {
        this.owner = node.getOwner();
        this.name = node.getName();
        this.keys = keys;
        sibling = null;
    }

    public void setSibling(EntityNode node) { sibling = node; }
    public EntityNode getSibling() { return sibling; }
    public String getOwner() { return owner; }
    public String getName() { return name; }
    public KeyNode getKeys() { return keys; }

    @Override
    public void accept(OSDLVisitor visitor) {
        visitor.visit(this);
    }
}
