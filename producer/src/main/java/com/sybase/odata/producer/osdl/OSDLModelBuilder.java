/*
 * Turns an OSDL file into a Model. The file is read through a lexer into the table-driven parser,
 * a private visitor walks the resulting tree and feeds a model builder and table builders, and the
 * model is built at the end. Each entity becomes one table, with its key columns added in their
 * listed order. Read and close failures map to 50005, and malformed input to 50006.
 */
package com.sybase.odata.producer.osdl;

import com.sybase.odata.producer.model.Model;
import com.sybase.odata.producer.model.TableModel;
import com.sybase.odata.producer.util.ConfigException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class OSDLModelBuilder
{
    public static Model buildModel(String file)
        throws ConfigException
    {
        BufferedReader rdr = null;
        ModelBuilderVisitor visitor = new ModelBuilderVisitor();
        try {
            rdr = new BufferedReader(new FileReader(file));
            OSDLLexer lexer = new OSDLLexer(rdr);
            OSDLParser parser = new OSDLParser(lexer);
            OSDLNode startNode = parser.parse();
            // A null root means the parse yielded no value, which is reported as malformed input.
            if (startNode != null) {
                startNode.accept(visitor);
            } else {
                throw new ConfigException(50006);
            }
        } catch (IOException ex) {
            throw new ConfigException(50005);
        } catch (RuntimeException ex) {
            // malformed input can make the parser fail with a runtime exception
            throw new ConfigException(50006);
        } finally {
            // The reader is closed on every path; an exception thrown here replaces any exception
            // already propagating from the try block.
            if (rdr != null) {
                try {
                    rdr.close();
                } catch (IOException ex) {
                    throw new ConfigException(50005);
                }
            }
        }
        return visitor.mBuilder.build();
    }

    /**
     * Walks the tree by calling its own visit overloads directly rather than going through accept.
     * tBuilder holds the table under construction, so a key visit is valid only inside an entity
     * visit, which sets tBuilder first.
     */
    private static class ModelBuilderVisitor
        implements OSDLVisitor
    {
        public Model.ModelBuilder mBuilder;
        public TableModel.TableModelBuilder tBuilder;

        public ModelBuilderVisitor() {
            mBuilder = new Model.ModelBuilder();
            tBuilder = null;
        }

        public void visit(ServiceNode service) {
            mBuilder.setNamespace(service.getNamespace());
            this.visit(service.getBody());
        }
        public void visit(BodyNode body) {
            EntityNode entity = body.getEntities();
            while (entity != null) {
                this.visit(entity);
                entity = entity.getSibling();
            }
        }
        public void visit(EntityNode entity) {
            tBuilder = new TableModel.TableModelBuilder(entity.getOwner(), entity.getName());
            KeyNode keys = entity.getKeys();
            while (keys != null) {
                this.visit(keys);
                keys = keys.getSibling();
            }
            mBuilder.addTable(tBuilder);
        }
        public void visit(StringNode string) {
            // nothing to do
        }

        public void visit(DBObjectNode dbObject) {
            // nothing to do
        }

        public void visit(KeyNode key) {
            tBuilder.addKeyColumn(key.getKey());
        }
    }
}
