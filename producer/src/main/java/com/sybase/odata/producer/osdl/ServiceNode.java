/*
 * Root parse-tree node holding the service's namespace and its body. The namespace is optional:
 * the one-argument constructor, or a null namespace node, leaves it null.
 */
package com.sybase.odata.producer.osdl;

class ServiceNode
    implements OSDLNode
{
    private String namespace;
    private BodyNode body;

    public ServiceNode(BodyNode body) {
        this(null,body);
    }
    public ServiceNode(StringNode namespace, BodyNode body) {
        if (namespace != null) {
            this.namespace = namespace.getValue();
        }
        this.body = body;
    }

    public String getNamespace() { return namespace; }
    public BodyNode getBody() { return body; }

    @Override
    public void accept(OSDLVisitor visitor) {
        visitor.visit(this);
    }
}
