package com.sybase.odata.producer.osdl;

/**
 * A string literal of an OSDL file, without its quotes.
 */
class StringNode
    implements OSDLNode
{
    private String value;

    public StringNode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public void accept(OSDLVisitor v) {
        v.visit(this);
    }
}
