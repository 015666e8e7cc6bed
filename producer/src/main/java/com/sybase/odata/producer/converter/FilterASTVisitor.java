package com.sybase.odata.producer.converter;

import com.sybase.odata.producer.database.ColumnMetadata;
import com.sybase.odata.producer.database.DBReader;
import com.sybase.odata.producer.database.DBRuntimeDelegate;
import com.sybase.odata.producer.database.DBType;
import com.sybase.odata.producer.database.DBUtil;
import com.sybase.odata.producer.database.DBValue;
import com.sybase.odata.producer.database.DatabaseProduct;
import com.sybase.odata.producer.database.ForeignKeyMetadata;
import com.sybase.odata.producer.database.Metadata;
import com.sybase.odata.producer.database.StatementColumn;
import com.sybase.odata.producer.database.TableMetadata;
import com.sybase.odata.producer.expression.BinaryExpression;
import com.sybase.odata.producer.expression.Expression;
import com.sybase.odata.producer.expression.ExpressionType;
import com.sybase.odata.producer.expression.ExpressionVisitor;
import com.sybase.odata.producer.expression.IdentifierExpression;
import com.sybase.odata.producer.expression.LiteralExpression;
import com.sybase.odata.producer.expression.MemberExpression;
import com.sybase.odata.producer.expression.MethodCallExpression;
import com.sybase.odata.producer.expression.ParameterType;
import com.sybase.odata.producer.expression.ParenExpression;
import com.sybase.odata.producer.expression.TypeExpression;
import com.sybase.odata.producer.expression.UnaryExpression;
import com.sybase.odata.producer.odata.ODataException;
import com.sybase.odata.producer.odata.ODataType;
import com.sybase.odata.producer.util.UnresolvedException;

import java.util.ArrayList;
import java.util.Iterator;

import org.odata4j.edm.EdmAssociationEnd;
import org.odata4j.edm.EdmEntityType;
import org.odata4j.edm.EdmMultiplicity;
import org.odata4j.edm.EdmNavigationProperty;
import org.odata4j.edm.EdmProperty;

/**
 * Rewrites a filter AST in place into database expressions, adding joins to the reader as member
 * paths are resolved. After each visit, state describes the most recently visited subtree: its
 * type, nullability, and whether it is a null literal, a boolean literal or a bare boolean column.
 */
public class FilterASTVisitor implements ExpressionVisitor {

    /**
     * These constants are shared by all instances and placed directly into result trees, so they
     * must not be mutated.
     */
    private static final LiteralExpression TRUE = new LiteralExpression(new DBValue(DBType.BOOLEAN, Boolean.valueOf(true)));

    private static final LiteralExpression FALSE = new LiteralExpression(new DBValue(DBType.BOOLEAN, Boolean.valueOf(false)));

    /**
     * This is the value read as true for EDM_BOOLEAN_BYTE literals, and the left side of the
     * always-false 1 = 0 condition.
     */
    private static final int TRUE_INT = 1;

    private DBReader dbReader;

    private State state;

    private DBUtil dbUtil;

    private Metadata dbMetadata;

    private EdmEntityType eType;

    private String tAlias;

    private TableMetadata tMetadata;

    public FilterASTVisitor(Metadata dbMetadata, EdmEntityType eType, DBReader dbReader) {
        this.dbReader = dbReader;
        this.state = new State();
        this.dbUtil = DBRuntimeDelegate.getDBUtilInstance();
        this.dbMetadata = dbMetadata;
        this.eType = eType;
        // The base table alias and metadata are read once. Unqualified identifiers always resolve
        // against them.
        this.tAlias = dbReader.getBaseTableAlias();
        this.tMetadata = dbReader.getBaseTableMetadata();
    }

    public void performAnalysis(Expression filter) throws ODataException {

        // Reduces the filter AST and adds it as an AND condition to the reader.
        // A filter reduced to false (or null) becomes the condition (1 = 0);
        // a filter reduced to true adds no condition.

        filter.accept(this);
        // The type check comes first, so a non-boolean filter is rejected even when it reduced to
        // a literal.
        if (!this.state.type.isBoolean()) {
            throw new ODataException(30111);
        }
        if (this.state.isBooleanLiteral) {
            if (!this.state.booleanValue) {
                // The condition 1 = 0 matches no rows. It is used when the filter is constantly
                // false or reduced to a null literal.
                dbReader.addAndCondition(new ParenExpression(new BinaryExpression(new LiteralExpression(new DBValue(DBType.SMALL_INT,
                        Short.valueOf((short)TRUE_INT))), BinaryExpression.BinaryOperator.EQUAL, new LiteralExpression(new DBValue(DBType.SMALL_INT,
                        Short.valueOf((short)0))))));
            }
        } else if (this.state.isNullLiteral) {
            dbReader.addAndCondition(new ParenExpression(new BinaryExpression(new LiteralExpression(new DBValue(DBType.SMALL_INT,
                    Short.valueOf((short)TRUE_INT))), BinaryExpression.BinaryOperator.EQUAL, new LiteralExpression(new DBValue(DBType.SMALL_INT,
                    Short.valueOf((short)0))))));            
        } else {
            // A bare boolean column is turned into an explicit comparison before it is added as a
            // condition.
            if (this.state.isBooleanID) {
                this.state.root = convertBooleanToExpr(this.state.root, this.state.isNullable);
            }
            if (DBRuntimeDelegate.getDatabaseProduct() == DatabaseProduct.ASE) {
                // On ASE the converter adds the condition to the reader itself, instead of the
                // ParenExpression added below.
                new ASEFilterConverter(this.dbReader, this.state.root).convert();
            } else {
                dbReader.addAndCondition(new ParenExpression(this.state.root));
            }
        }
    }

    public void visit(BinaryExpression expr) throws ODataException {
        // Save the operator and operands
        BinaryExpression.BinaryOperator operator = expr.getOperator();
        Expression lhs = expr.getLHS();
        Expression rhs = expr.getRHS();

        // Visit them to get the DB expressions and state info
        Expression lhsExpr = null, rhsExpr = null;
        lhs.accept(this);
        lhsExpr = state.root;
        // State is one mutable object that each visit overwrites, so the lhs result must be copied
        // before the rhs is visited. The copy is shallow, and root is shared with the live state.
        State lhsState = this.state.copy();
        rhs.accept(this);
        rhsExpr = state.root;
        State rhsState = this.state.copy();

        // Dispatch on the operator
        switch (operator) {
            case ADD:
            case DIVIDE:
            case MOD:
            case MULTIPLY:
            case SUBTRACT:
                this.visitArithmeticOperator(lhsExpr, rhsExpr, expr, lhsState, rhsState);
                break;
            case EQUAL:
                this.visitEqualOperator(lhsExpr, rhsExpr, expr, lhsState, rhsState);
                break;
            case NOT_EQUAL:
                this.visitNotEqualOperator(lhsExpr, rhsExpr, expr, lhsState, rhsState);
                break;
            case GREATER_THAN:
            case GREATER_EQUAL:
            case LESS_THAN:
            case LESS_EQUAL:
                this.visitRelationalOperator(lhsExpr, rhsExpr, expr, lhsState, rhsState);
                break;
            case AND:
                this.visitAndOperator(lhsExpr, rhsExpr, expr, lhsState, rhsState);
                break;
            case OR:
                this.visitOrOperator(lhsExpr, rhsExpr, expr, lhsState, rhsState);
                break;
            default:
                break;
        }
    }

    public void visit(ParenExpression expr) throws ODataException {
        expr.getInnerExpression().accept(this);
        // A null literal is left unwrapped so that root stays a bare LiteralExpression; the
        // equality and method-call handlers cast a null-literal operand to LiteralExpression to
        // retype it, and a ParenExpression there would fail that cast.
        if (!this.state.isNullLiteral) {
            expr.setInnerExpression(this.state.root);
            this.state.root = expr;
        }
    }

    public void visit(LiteralExpression literal) {
        ODataType dtype = literal.getODataType();
        DBValue value = literal.getDBValue();
        this.state.isNullable = (dtype == ODataType.EDM_NULL);
        this.state.isNullLiteral = this.state.isNullable;
        this.state.type = dtype;
        this.state.root = literal;
        this.state.isBooleanID = false;
        if (dtype == ODataType.EDM_BOOLEAN) {
            this.state.isBooleanLiteral = true;
            this.state.booleanValue = ((Boolean)value.getValue()).booleanValue();
        } else if (dtype == ODataType.EDM_BOOLEAN_BYTE) {
            this.state.isBooleanLiteral = true;
            // Only the value TRUE_INT (1) counts as true; for example, 0 and 2 are both false.
            this.state.booleanValue = (((Short)value.getValue()).shortValue() == TRUE_INT);
        } else {
            this.state.isBooleanLiteral = false;
        }
    }

    public void visit(IdentifierExpression ident) throws ODataException {
        // Grab the name from the expression, straight-forward
        String identifier = ident.getIdentifier();

        // Check that the base type has a field corresponding to the expression
        EdmProperty property = this.eType.findDeclaredProperty(identifier);
        if (property == null) {
            throw new ODataException(30105, new Object[] {identifier, Integer.valueOf(ident.getOffset())});
        }

        // Grab the field metadata and store in the expression
        ColumnMetadata field = tMetadata.getColumn(identifier);
        ident.setStatementColumn(new StatementColumn(field, this.tAlias));

        // Set state data: nullable, DT, querypart expr, id
        this.state.isNullable = field.isNullable();
        try {
            this.state.type = ODataType.typeFromName(property.getType().getFullyQualifiedTypeName());
        } catch (ODataException e) {
            throw new ODataException(30118, new Object[] { property.getType().getFullyQualifiedTypeName(),
                    identifier, Integer.valueOf(ident.getOffset()) });
        }
        state.root = ident;
        state.isNullLiteral = false;
        // Boolean columns are flagged so the code that uses them can turn them into explicit
        // comparisons.
        state.isBooleanID = (this.state.type == ODataType.EDM_BOOLEAN);
        state.isBooleanLiteral = false;
    }

    public void visit(UnaryExpression expr) throws ODataException {
        // We only have two legal unary ops for this class
        UnaryExpression.UnaryOperator operator = expr.getOperator();

        // Visit the subexpr and get the state info/querypart
        expr.getExpression().accept(this);
        // The operand is replaced before the switch, so every branch that returns expr returns it
        // with the converted operand.
        expr.setExpression(this.state.root);

        switch (operator) {
            case NEGATE:
                // Negating a null literal leaves the null-literal state and root unchanged; the
                // NEGATE node is dropped.
                if (state.isNullLiteral) {
                    return;
                }
                if (!this.state.type.isArithmeticType()) {
                    throw new ODataException(30108, new Object[] { operator.toString(),
                            Integer.valueOf(expr.getOffset()) });
                }
                // Implicit conversion to signed
                this.state.type = this.state.type.promote(ODataType.EDM_SBYTE);

                // Root state.root should still be a query part
                state.root = expr;
                break;
            case NOT:
                if (!this.state.type.isBoolean()) {
                    throw new ODataException(30108, new Object[] { operator.toString(),
                            Integer.valueOf(expr.getOffset()) });
                }

                if (state.isBooleanID) {
                    if (state.isNullable) {
                        // NOT on a nullable boolean column becomes "col IS DISTINCT true", so a
                        // null column counts as true under NOT rather than unknown. A non-nullable
                        // column becomes "col = false".
                        state.root = new BinaryExpression(state.root, BinaryExpression.BinaryOperator.IS_DISTINCT,
                                new LiteralExpression(new DBValue(DBType.BIT, Boolean.valueOf(true))));
                    } else {
                        state.root = new BinaryExpression(state.root, BinaryExpression.BinaryOperator.EQUAL, 
                                new LiteralExpression(new DBValue(DBType.BIT, Boolean.valueOf(false))));
                    }
                } else if (state.isBooleanLiteral) {
                    state.booleanValue = !state.booleanValue;
                    if (state.booleanValue) {
                        state.root = TRUE;
                    } else {
                        state.root = FALSE;
                    }
                } else if (state.isNullLiteral) {
                    state.root = TRUE;
                    state.isNullLiteral = false;
                    state.isBooleanLiteral = true;
                    state.booleanValue = true;
                } else {
                    if (state.isNullable) {
                        // "(e) IS NOT TRUE" yields true when e evaluates to null, which keeps the
                        // result two-valued.
                        state.root = new BinaryExpression(new ParenExpression(expr.getExpression()), BinaryExpression.BinaryOperator.IS_NOT, TRUE);
                    } else {
                        state.root = expr;
                    }
                }
                // Each branch above produces a two-valued boolean, so the result is marked
                // non-nullable and no longer a bare column.
                state.type = ODataType.EDM_BOOLEAN;
                state.isNullable = false;
                state.isBooleanID = false;
                break;
            default:
                break;
        }
    }

    public void visit(MethodCallExpression expr) throws ODataException {
        // Allocate space for raw parameter expressions
        ArrayList<Expression> dbExpressions = new ArrayList<Expression>(expr.getNumParameters());

        Expression paramExpr = null;
        Iterator<Expression> exprIter = expr.getParameters();
        Iterator<ParameterType> typeIter = expr.getParameterTypes();
        ParameterType param = null;

        int paramNum = 0;
        boolean nullable = false;
        ODataType type = null;

        MethodCallExpression.ODataMethod method = expr.getMethod();

        // Check if the method is supported, throw if not.
        if (!dbUtil.isSupported(method)) {
            throw new ODataException(30113, new Object[] { method.toString() });
        }

        while (exprIter.hasNext()) {
            paramNum++;
            // typeIter is advanced in step with exprIter and must supply an entry for every
            // parameter; Iterator.next() throws NoSuchElementException otherwise.
            param = typeIter.next();
            paramExpr = exprIter.next();

            // Let the expression tree compile each parameter
            paramExpr.accept(this);

            // Validate parameter type
            if (!param.typeMatches(this.state.type)) {
                throw new ODataException(30112, new Object[] { Integer.valueOf(paramNum), method.toString(),
                        Integer.valueOf(this.state.root.getOffset()) });
            }

            // Assign types to null literals: param might determine the type
            if (state.isNullLiteral) {
                try {
                    ODataType paramType = param.getODataType();
                    if (paramType != ODataType.EDM_NULL) {
                        this.state.type = paramType;
                        ((LiteralExpression)this.state.root).setODataType(paramType);
                    }
                } catch (UnresolvedException e) {
                    throw new ODataException(30112, new Object[] { Integer.valueOf(paramNum),
                                    method.toString(), Integer.valueOf(this.state.root.getOffset())});
                }        
            }

            // Grab compiled querypart
            dbExpressions.add(state.root);

            // Add to nullable if param is nullable
            nullable = (nullable || this.state.isNullable);

            // Stash the type of the first parameter
            if (type == null) {
                type = this.state.type;
            }
        }

        // Always need to indicate that expr is a querypart and if it's nullable
        state.root = expr;
        state.isNullable = nullable;
        state.isNullLiteral = false;
        state.isBooleanLiteral = false;
        boolean invalidType = false;
        
        if (method == MethodCallExpression.ODataMethod.CAST || method == MethodCallExpression.ODataMethod.ISOF) {
            // paramNum now equals the parameter count, so this is the last parameter. It must be a
            // string literal naming the target type.
            Expression typeExpr = dbExpressions.get(paramNum - 1);

            if (typeExpr.getExpressionType() == ExpressionType.LITERAL_EXPRESSION) {
                // The last argument names the type to cast/isof to
                LiteralExpression litExpr = (LiteralExpression) typeExpr;
                if (litExpr.getODataType() == ODataType.EDM_STRING) {
                    try {
                        this.state.type = ODataType.typeFromName((String)litExpr.getDBValue().getValue());
                    } catch (ODataException e) {
                        throw new ODataException(30119, new Object[]{litExpr.getDBValue().getValue(), Integer.valueOf(typeExpr.getOffset())});
                    }
                } else {
                    invalidType = true;
                }
            } else {
                throw new ODataException(30112, new Object[]{Integer.valueOf(paramNum - 1), 
                        method.toString(), Integer.valueOf(typeExpr.getOffset())});
            }
            
            if (invalidType) {
                throw new ODataException(30112, new Object[]{Integer.valueOf(paramNum), 
                        method.toString(), Integer.valueOf(typeExpr.getOffset())});
            }
            
            // Insert a type expression for the resolved cast/isof type
            dbExpressions.add(paramNum - 1, new TypeExpression(this.state.type));
            
            // Fix null type to the cast/isof type, if possible
            if (type == ODataType.EDM_NULL) {
                typeExpr = dbExpressions.get(0);
                if (typeExpr.getExpressionType() == ExpressionType.LITERAL_EXPRESSION) {
                    try {
                        ((LiteralExpression)typeExpr).setODataType(this.state.type);
                    } catch (UnresolvedException e) {
                        throw new ODataException(30112, new Object[] { Integer.valueOf(1),
                                method.toString(), Integer.valueOf(state.root.getOffset()) });

                    }
                }
            }
            // Replace the AST params w/ the converted querypart ones
            expr.setParameters(dbExpressions);
            
            // Set the return type
            if (method == MethodCallExpression.ODataMethod.ISOF) {
                // Isof always returns EDM_BOOLEAN regardless of arg types
                this.state.type = ODataType.EDM_BOOLEAN;
                this.state.isBooleanID = false;
            } else {
                // A cast to boolean is flagged like a boolean column, so operators and
                // performAnalysis turn it into a comparison.
                this.state.isBooleanID = (this.state.type == ODataType.EDM_BOOLEAN);
            }
        } else {
            state.isBooleanID = false;

            // Replace the AST params w/ the converted querypart ones
            expr.setParameters(dbExpressions);

            // Set the return type
            if (expr.getReturnTypeIsInputType()) {
                // Return type is the type of the first parameter
                this.state.type = type;
            } else {
                // Return type is fixed so just grab it from MCE
                this.state.type = expr.getReturnType();
            }
        }
    }

    /**
     * Type expressions carry no operand, so the state is left unchanged.
     */
    public void visit(TypeExpression expr) {
    }

    public void visit(MemberExpression expr) throws ODataException {
        // All names but the last are navigation properties, one join each. With a single name
        // there are no joins and the property is read from the base entity type.
        int numJoins = expr.getNumProperties() - 1;
        Iterator<String> exprIter = expr.getProperties();

        EdmProperty property = null;
        EdmEntityType eType = this.eType;
        EdmAssociationEnd assocEnd = null;
        EdmMultiplicity assocMult = null;
        // These locals shadow the fields so that joins move along the path, while the fields keep
        // the base table for later identifiers.
        String tAlias = this.tAlias;
        TableMetadata tMetadata = this.tMetadata;
        boolean outerJoin = false;
        String fieldName = null;

        int i = 0;

        // Create the joins, if necessary
        for (i = 0; i < numJoins && exprIter.hasNext(); i++) {
            fieldName = exprIter.next();

            // Attempt to fetch an assoc end
            EdmNavigationProperty navProp = eType.findDeclaredNavigationProperty(fieldName);
            if (null == navProp) {
                throw new ODataException(30114, new Object[] { fieldName, eType.getName(),
                        Integer.valueOf(expr.getOffset()) });
            }

            // Assign the assoc end metadata instance, check for exceptional conditions
            assocEnd = navProp.getToRole();
            assocMult = assocEnd.getMultiplicity();
            // Disallow filter traversal to collections
            if (assocMult == EdmMultiplicity.MANY) {
                throw new ODataException(30115, new Object[] { fieldName, eType.getName(),
                        Integer.valueOf(expr.getOffset()) });
            }

            // We perform an outer join when joining a 0..1 type
            if (assocMult == EdmMultiplicity.ZERO_TO_ONE) {
                // Once a hop is 0..1, every later hop in the same path is also outer joined. An
                // inner join further along would drop the rows the earlier outer join kept with
                // nulls.
                outerJoin = true;
            }
            
            // Set eType for the next possible iteration of the loop
            eType = assocEnd.getType();

            // Grab the metadata associated with the assoc end
            ForeignKeyMetadata relation = tMetadata.getForeignKey(fieldName);
            boolean reverseJoin = false;
            // With no foreign key on this table named after the navigation property, the key is
            // taken from the other side (exported to this table) and the join is built in reverse.
            if (relation == null) {
                reverseJoin = true;
                relation = tMetadata.getExportedForeignKey(fieldName);
            }

            // The foreign key must be looked up on the source table before tMetadata moves on to
            // the target table, which the next hop and the final column lookup then use.
            tMetadata = dbMetadata.getTable(eType.getName());

            if (outerJoin) {
                tAlias = dbReader.addOuterJoin(relation, tAlias, tMetadata, reverseJoin);
            } else {
                tAlias = dbReader.addInnerJoin(relation, tAlias, tMetadata, reverseJoin);
            }
        }

        // Assume n-1 properties are navigational, the last one is the property
        fieldName = exprIter.next();
        property = eType.findDeclaredProperty(fieldName);
        if (null == property) {
            throw new ODataException(30116, new Object[] { fieldName, eType.getName(), Integer.valueOf(expr.getOffset())});
        }

        // Grab the actual metadata element and set our state info
        ColumnMetadata field = tMetadata.getColumn(fieldName);
        try {
            this.state.type = ODataType.typeFromName(property.getType().getFullyQualifiedTypeName());
        } catch (ODataException e) {
            throw new ODataException(30118, new Object[] { property.getType().getFullyQualifiedTypeName(),
                    fieldName, Integer.valueOf(expr.getOffset()) });
        }
        this.state.isNullable = field.isNullable();
        this.state.isNullLiteral = false;
        this.state.isBooleanID = (this.state.type == ODataType.EDM_BOOLEAN);
        this.state.isBooleanLiteral = false;
        // A new identifier is built with the alias of the last joined table, so the column is
        // qualified by the table it was joined in as.
        this.state.root = new IdentifierExpression(new StatementColumn(field, tAlias));
    }

    // Helper methods

    // Arithmetic: a null literal operand makes the result a null literal;
    // otherwise the result type is the promotion of both operand types.
    private void visitArithmeticOperator(Expression lhsExpr, Expression rhsExpr, BinaryExpression binExpr, State lhsState, State rhsState) throws ODataException {
        // Do operand types match?
        if(!(lhsState.type.isArithmeticType() && rhsState.type.isArithmeticType())) {
            throw new ODataException(30110, new Object[] {binExpr.getOperator().toString(), Integer.valueOf(binExpr.getOffset())});
        }
        // Is a operand a null literal?
        if (lhsState.isNullLiteral) {
            // Return nulls w/ static nullability status
            this.state = lhsState;
            return;
        } else if (rhsState.isNullLiteral) {
            // Return nulls w/ static nullability status
            this.state = rhsState;
            return;
        }
        // Return the promotion type
        this.state.type = lhsState.type.promote(rhsState.type);
        this.state.isNullable = (lhsState.isNullable || rhsState.isNullable);
        this.state.isNullLiteral = false;
        this.doDefault(lhsExpr, rhsExpr, binExpr);
    }

    // Equality: null eq null reduces to true; a null literal takes the type of the other operand.
    // Boolean expression operands are compared as XNOR, nullable operands with IS NOT DISTINCT.
    private void visitEqualOperator(Expression lhsExpr, Expression rhsExpr, BinaryExpression binExpr, State lhsState, State rhsState) throws ODataException {
        if (!lhsState.type.isCompareableTo(rhsState.type)) {
            throw new ODataException(30110, new Object[] { binExpr.getOperator().toString(), Integer.valueOf(binExpr.getOffset())});
        }

        if (lhsState.isNullLiteral) {
            if (rhsState.isNullLiteral) {
                // null eq null is true
                this.state.root = TRUE;
                this.state.type = ODataType.EDM_BOOLEAN;
                this.state.isNullLiteral = false;
                this.state.isNullable = false;
                this.state.isBooleanLiteral = true;
                this.state.booleanValue = true;
                return;
            } else {
                // Assign the rhs type to the lhs literal
                LiteralExpression litExpr = (LiteralExpression)lhsExpr;
                try {
                    litExpr.setODataType(rhsState.type);                    
                } catch (UnresolvedException e) {
                    throw new ODataException(30110, new Object[] { binExpr.getOperator().toString(), Integer.valueOf(binExpr.getOffset())});                
                }

            }
        } else if (rhsState.isNullLiteral) {
            // Assign the lhs type to the rhs literal
            LiteralExpression litExpr = (LiteralExpression)rhsExpr;
            try {
                litExpr.setODataType(lhsState.type);                    
            } catch (UnresolvedException e) {
                throw new ODataException(30110, new Object[] { binExpr.getOperator().toString(), Integer.valueOf(binExpr.getOffset())});                
            }
        }

        // Both non-null and comparable, result is of type boolean 
        this.state.type = ODataType.EDM_BOOLEAN;
        // A null-literal operand has isNullable set, so "col eq null" ends up as (col) IS NOT
        // DISTINCT (null) and matches rows where col is null. The literal was retyped above, but
        // lhsState.type and rhsState.type still hold EDM_NULL for it.
        this.state.isNullable = (lhsState.isNullable || rhsState.isNullable);
        this.state.isNullLiteral = false;
        this.state.isBooleanID = false;
        this.state.isBooleanLiteral = false;

        // A boolean operand that is neither a literal nor a column, such as (x gt 1), is a
        // predicate, not a value. Equality is therefore rewritten as ((NOT l AND NOT r) OR (l AND
        // r)), with a literal or column on the other side first turned into a comparison.
        if (lhsState.type == ODataType.EDM_BOOLEAN && !(lhsState.isBooleanLiteral || lhsState.isBooleanID)) {
            // Boolean expression operand: compare as XNOR
            Expression rExpr;
            if (rhsState.isBooleanLiteral || rhsState.isBooleanID) {
                rExpr = convertBooleanToExpr(rhsExpr, rhsState.isNullable);
            } else {
                rExpr = new ParenExpression(rhsExpr);
            }
            this.state.root = convertEqToNXOR(new ParenExpression(lhsExpr), rExpr);
        } else if (rhsState.type == ODataType.EDM_BOOLEAN && !(rhsState.isBooleanLiteral || rhsState.isBooleanID)) {
            // Boolean expression operand: compare as XNOR
            Expression lExpr;
            if (lhsState.isBooleanLiteral || lhsState.isBooleanID) {
                lExpr = convertBooleanToExpr(lhsExpr, lhsState.isNullable);
            } else {
                lExpr = new ParenExpression(lhsExpr);
            }
            this.state.root = convertEqToNXOR(lExpr, new ParenExpression(rhsExpr));
        } else if (this.state.isNullable) {
            binExpr.setOperator(BinaryExpression.BinaryOperator.IS_NOT_DISTINCT);
            binExpr.setLHS(new ParenExpression(lhsExpr));
            binExpr.setRHS(new ParenExpression(rhsExpr));
            this.state.root = binExpr;
        } else {
            // Query part, result is boolean
            doDefault(lhsExpr, rhsExpr, binExpr);
        }
    }

    // Negated equality: null ne null reduces to false; a null literal takes the type of the other operand.
    // Boolean expression operands are compared as XOR, nullable operands with IS DISTINCT.
    private void visitNotEqualOperator(Expression lhsExpr, Expression rhsExpr, BinaryExpression binExpr, State lhsState, State rhsState) throws ODataException {
        if (!lhsState.type.isCompareableTo(rhsState.type)) {
            throw new ODataException(30110, new Object[] {binExpr.getOperator().toString(), Integer.valueOf(binExpr.getOffset())});
        }
        if (lhsState.isNullLiteral) {
            if (rhsState.isNullLiteral) {
                // null ne null is false
                this.state.root = FALSE;
                this.state.type = ODataType.EDM_BOOLEAN;
                this.state.isNullLiteral = false;
                this.state.isNullable = false;
                this.state.isBooleanLiteral = true;
                this.state.booleanValue = false;
                return;
            } else {
                // Assign the rhs type to the lhs literal
                LiteralExpression litExpr = (LiteralExpression)lhsExpr;
                try {
                    litExpr.setODataType(rhsState.type);                    
                } catch (UnresolvedException e) {
                    throw new ODataException(30110, new Object[] { binExpr.getOperator().toString(), Integer.valueOf(binExpr.getOffset())});                
                }
            }
        } else if (rhsState.isNullLiteral) {
            // Assign the lhs type to the rhs literal
            LiteralExpression litExpr = (LiteralExpression)rhsExpr;
            try {
                litExpr.setODataType(lhsState.type);                    
            } catch (UnresolvedException e) {
                throw new ODataException(30110, new Object[] { binExpr.getOperator().toString(), Integer.valueOf(binExpr.getOffset())});                
            }
        }

        // Both non-null and comparable, result is of type boolean 
        this.state.type = ODataType.EDM_BOOLEAN;
        this.state.isNullable = (lhsState.isNullable || rhsState.isNullable);
        this.state.isNullLiteral = false;
        this.state.isBooleanID = false;
        this.state.isBooleanLiteral = false;

        if (lhsState.type == ODataType.EDM_BOOLEAN && !(lhsState.isBooleanLiteral || lhsState.isBooleanID)) {
            // Boolean expression operand: compare as XOR
            Expression rExpr;
            if (rhsState.isBooleanLiteral || rhsState.isBooleanID) {
                rExpr = convertBooleanToExpr(rhsExpr, rhsState.isNullable);
            } else {
                rExpr = new ParenExpression(rhsExpr);
            }
            this.state.root = convertEqToXOR(new ParenExpression(lhsExpr), rExpr);    
        } else if (rhsState.type == ODataType.EDM_BOOLEAN && !(rhsState.isBooleanLiteral || rhsState.isBooleanID)) {
            // Boolean expression operand: compare as XOR
            Expression lExpr;
            if (lhsState.isBooleanLiteral || lhsState.isBooleanID) {
                lExpr = convertBooleanToExpr(lhsExpr, lhsState.isNullable);
            } else {
                lExpr = new ParenExpression(lhsExpr);
            }
            this.state.root = convertEqToXOR(lExpr, new ParenExpression(rhsExpr));
        } else if (this.state.isNullable) {
            binExpr.setOperator(BinaryExpression.BinaryOperator.IS_DISTINCT);
            binExpr.setLHS(new ParenExpression(lhsExpr));
            binExpr.setRHS(new ParenExpression(rhsExpr));
            this.state.root = binExpr;
        } else {
            // Query part, result is boolean
            doDefault(lhsExpr, rhsExpr, binExpr);
        }
    }

    // Conditional AND: a null literal operand makes the result a null literal;
    // boolean literal operands are folded where possible.
    private void visitAndOperator(Expression lhsExpr, Expression rhsExpr, BinaryExpression binExpr, State lhsState, State rhsState) throws ODataException {
        if (!(lhsState.type.isBoolean() && rhsState.type.isBoolean())) {
            // Throw an exception
            throw new ODataException(30110, new Object[] { binExpr.getOperator().toString(), Integer.valueOf(binExpr.getOffset())});
        }
        // The null-literal operand's state object replaces the current one, so the result stays a
        // null literal and the AND node is dropped.
        if (lhsState.isNullLiteral) {
            // Return nulls w/ static nullability status
            this.state = lhsState;
            return;
        } else if (rhsState.isNullLiteral) {
            // Return nulls w/ static nullability status
            this.state = rhsState;
            return;
        }

        // Neither of the operands are nulls
        this.state.type = ODataType.EDM_BOOLEAN;
        this.state.isNullLiteral = false;
        // Result can be a bool literal
        this.state.isBooleanID = false;

        // False on either side folds the AND to false, whatever the other operand is.
        if ((lhsState.isBooleanLiteral && !lhsState.booleanValue) || (rhsState.isBooleanLiteral && !rhsState.booleanValue)) {
            // false && _ or _ && false == false
            this.state.isNullable = false;
            this.state.root = FALSE;
            this.state.isBooleanLiteral = true;
            this.state.booleanValue = false;
        } else if (lhsState.isBooleanLiteral && lhsState.booleanValue) {
            // true && rhs == rhs
            if (rhsState.isBooleanLiteral && rhsState.booleanValue) {
                this.state.isNullable = false;
                this.state.root = TRUE;
                this.state.isBooleanLiteral = true;
                this.state.booleanValue = true;
            } else {
                // The whole rhs state is adopted, including isBooleanID, so "true and flag" still
                // reaches the caller as a bare boolean column and is turned into a comparison
                // there.
                this.state = rhsState;
            }
        } else if (rhsState.isBooleanLiteral && rhsState.booleanValue) {
            // lhs && true == lhs
            this.state = lhsState;
        } else {
            // Bare boolean columns are turned into comparisons so that AND gets predicate
            // operands. The comparison is two-valued, which is why the operand is then treated as
            // non-nullable.
            if (lhsState.isBooleanID) {
                lhsExpr = convertBooleanToExpr(lhsExpr, lhsState.isNullable);
                lhsState.isNullable = false;
            }
            if (rhsState.isBooleanID) {
                rhsExpr = convertBooleanToExpr(rhsExpr, rhsState.isNullable);
                rhsState.isNullable = false;
            }
            this.state.isNullable = (lhsState.isNullable || rhsState.isNullable);
            this.doDefault(lhsExpr, rhsExpr, binExpr);
        }
    }

    // Conditional OR: a null literal operand makes the result a null literal;
    // boolean literal operands are folded where possible.
    private void visitOrOperator(Expression lhsExpr, Expression rhsExpr, BinaryExpression binExpr, State lhsState, State rhsState) throws ODataException {
        if (!(lhsState.type.isBoolean() && rhsState.type.isBoolean())) {
            // Throw an exception
            throw new ODataException(30110, new Object[] { binExpr.getOperator().toString(), Integer.valueOf(binExpr.getOffset())});
        }
        // The null-literal operand's state object replaces the current one, so the result stays a
        // null literal and the OR node is dropped.
        if (lhsState.isNullLiteral) {
            // Return nulls w/ static nullability status
            this.state = lhsState;
            return;
        } else if (rhsState.isNullLiteral) {
            // Return nulls w/ static nullability status
            this.state = rhsState;
            return;
        }

        // Neither of the operands are nulls
        this.state.type = ODataType.EDM_BOOLEAN;
        this.state.isNullLiteral = false;
        // Result can be a bool literal
        this.state.isBooleanID = false;

        // True on either side folds the OR to true, whatever the other operand is.
        if ((lhsState.isBooleanLiteral && lhsState.booleanValue) || (rhsState.isBooleanLiteral && rhsState.booleanValue)) {
            // true || _ or _ || true == true
            this.state.isNullable = false;
            this.state.root = TRUE;
            this.state.isBooleanLiteral = true;
            this.state.booleanValue = true;
        } else if (lhsState.isBooleanLiteral && !lhsState.booleanValue) {
            // false || rhs == rhs
            if (rhsState.isBooleanLiteral && !rhsState.booleanValue) {
                this.state.isNullable = false;
                this.state.root = FALSE;
                this.state.isBooleanLiteral = true;
                this.state.booleanValue = false;
            } else {
                this.state = rhsState;
            }
        } else if (rhsState.isBooleanLiteral && !rhsState.booleanValue) {
            // lhs || false == lhs
            this.state = lhsState;
        } else {
            // Bare boolean columns are turned into comparisons so that OR gets predicate operands.
            // The comparison is two-valued, which is why the operand is then treated as
            // non-nullable.
            if (lhsState.isBooleanID) {
                lhsExpr = convertBooleanToExpr(lhsExpr, lhsState.isNullable);
                lhsState.isNullable = false;
            }
            if (rhsState.isBooleanID) {
                rhsExpr = convertBooleanToExpr(rhsExpr, rhsState.isNullable);
                rhsState.isNullable = false;
            }
            this.state.isNullable = (lhsState.isNullable || rhsState.isNullable);
            doDefault(lhsExpr, rhsExpr, binExpr);
        }
    }

    // Relational operators: boolean operands are rejected; a null literal operand
    // reduces the comparison to false.
    private void visitRelationalOperator(Expression lhsExpr, Expression rhsExpr, BinaryExpression binExpr, State lhsState, State rhsState) throws ODataException {
        if (!lhsState.type.isCompareableTo(rhsState.type)) {
            throw new ODataException(30110, new Object[] { binExpr.getOperator().toString(), Integer.valueOf(binExpr.getOffset())});
        }

        // Check types and see if operand is a valid relational one
        if ((lhsState.type == ODataType.EDM_BOOLEAN && !lhsState.isNullLiteral) || (rhsState.type == ODataType.EDM_BOOLEAN && !rhsState.isNullLiteral)) {
            throw new ODataException(30110, new Object[] { binExpr.getOperator().toString(), Integer.valueOf(binExpr.getOffset())});
        }

        // Check for nulls. If there are any, the entire clause reduces to (FALSE)
        if (lhsState.isNullLiteral || rhsState.isNullLiteral) {
            // State changes necessary
            this.state.isNullable = false;
            this.state.isNullLiteral = false;
            this.state.type = ODataType.EDM_BOOLEAN;
            this.state.root = FALSE;
            this.state.isBooleanLiteral = true;
            this.state.booleanValue = false;
        } else {
            // Else operands are queryparts: let them be handled by the DB engine
            this.state.type = ODataType.EDM_BOOLEAN;
            this.state.isNullLiteral = false;
            this.state.isNullable = (lhsState.isNullable || rhsState.isNullable);
            doDefault(lhsExpr, rhsExpr, binExpr);
        }
    }

    /**
     * Callers must set type and nullability before calling; this only installs the operands and
     * clears the literal and column flags.
     */
    private void doDefault(Expression lhsExpr, Expression rhsExpr, BinaryExpression binExpr) {
        binExpr.setLHS(lhsExpr);
        binExpr.setRHS(rhsExpr);
        this.state.root = binExpr;
        this.state.isBooleanLiteral = false;
        this.state.isBooleanID = false;
    }

    private Expression convertBooleanToExpr(Expression expression, boolean isNullable) {
        // Example: a nullable flag becomes (flag IS NOT DISTINCT true), which is false, not
        // unknown, when flag is null. A non-nullable flag becomes (flag = true).
        return new ParenExpression(new BinaryExpression(expression, isNullable ? BinaryExpression.BinaryOperator.IS_NOT_DISTINCT : BinaryExpression.BinaryOperator.EQUAL, new LiteralExpression(new DBValue(DBType.BIT
                , Boolean.valueOf(true)))));
    }

    /**
     * Generates an expression tree that is logically equivalent to a boolean XNOR.
     * The provided lhs and rhs expressions are each referenced twice in the result.
     * @param lhs Left-hand side of the equality.
     * @param rhs Right-hand side of the equality.
     * @return A Filter Abstract Syntax Tree
     */
    private Expression convertEqToNXOR(Expression lhs, Expression rhs) {
        Expression not_lhs = new UnaryExpression(UnaryExpression.UnaryOperator.NOT, lhs);
        Expression not_rhs = new UnaryExpression(UnaryExpression.UnaryOperator.NOT, rhs);
        Expression nlnr = new ParenExpression(new BinaryExpression(not_lhs, BinaryExpression.BinaryOperator.AND, not_rhs));
        Expression lr = new ParenExpression(new BinaryExpression(lhs, BinaryExpression.BinaryOperator.AND, rhs));
        BinaryExpression xOr = new BinaryExpression(nlnr, BinaryExpression.BinaryOperator.OR, lr);
        return new ParenExpression(xOr);
    }

    /**
     * Generates an expression tree that is logically equivalent to a boolean XOR.
     * The provided lhs and rhs expressions are each referenced twice in the result.
     * @param lhs Left-hand side of the equality.
     * @param rhs Right-hand side of the equality.
     * @return A Filter Abstract Syntax Tree
     */
    private Expression convertEqToXOR(Expression lhs, Expression rhs) {
        Expression not_lhs = new UnaryExpression(UnaryExpression.UnaryOperator.NOT, lhs);
        Expression not_rhs = new UnaryExpression(UnaryExpression.UnaryOperator.NOT, rhs);
        Expression lnr = new ParenExpression(new BinaryExpression(lhs, BinaryExpression.BinaryOperator.AND, not_rhs));
        Expression nlr = new ParenExpression(new BinaryExpression(not_lhs, BinaryExpression.BinaryOperator.AND, rhs));
        BinaryExpression xOr = new BinaryExpression(lnr, BinaryExpression.BinaryOperator.OR, nlr);
        return new ParenExpression(xOr);
    }

    /**
     * Describes one converted subtree. isNullLiteral, isBooleanLiteral and isBooleanID are set
     * exclusively by the visitor, and booleanValue is meaningful only when isBooleanLiteral is
     * set.
     */
    private static class State {
        public ODataType type = ODataType.EDM_BOOLEAN;

        public boolean isNullable = false;

        public Expression root = null;

        public boolean isNullLiteral = false;

        public boolean isBooleanID = false;

        public boolean isBooleanLiteral = false;

        public boolean booleanValue = false;

        public State() {
        }

        public State copy() {
            State state = new State();

            state.type = this.type;
            state.isNullable = this.isNullable;
            state.root = this.root;
            state.isNullLiteral = this.isNullLiteral;
            state.isBooleanLiteral = this.isBooleanLiteral;
            state.isBooleanID = this.isBooleanID;
            state.booleanValue = this.booleanValue;

            return state;
        }

    }

}
