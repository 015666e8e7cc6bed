/*
 * Parse-tree node for a database object reference; the owner and name are unwrapped from two
 * string nodes at construction and exposed as plain strings.
 */
package com.sybase.odata.producer.osdl;

public class DBObjectNode
    implements OSDLNode
{
    private String owner;
    private String name;

    public DBObjectNode(StringNode owner, StringNode name) {
        this.owner = owner.getValue();
        this.name = name.getValue();
    }

    public String getOwner() { return owner; }
    public String getName() { return name; }

    @Override
    public void accept(OSDLVisitor visitor) {
        visitor.visit(this);
    }
}
