/*
 * Parse-tree node for one key column name; nodes link through sibling to form an ordered list,
 * built head-first from one key and the rest.
 */
package com.sybase.odata.producer.osdl;

class KeyNode
    implements OSDLNode
{
    private String key;
    private KeyNode sibling;

    public KeyNode(StringNode key) {
        this(key,null);
    }
    public KeyNode(StringNode key, KeyNode sibling) {
        this.key = key.getValue();
        this.sibling = sibling;
    }

    public String getKey() { return key; }
    public KeyNode getSibling() { return sibling; }

    public void accept(OSDLVisitor visitor) {
        visitor.visit(this);
    }
}
