/*
 * Table-driven LR parser that turns the lexer's token stream into the OSDL parse tree. parse keeps
 * two parallel stacks, one of parser states and one of semantic values. On each step,
 * normalYYAction finds the action for the top state and the lookahead token. parse then shifts,
 * reduces by a rule and builds that rule's node, or stops and returns the bottom value. A
 * reduction pops the rule's length from both stacks and pushes the GOTOYYAction state.
 */
package com.sybase.odata.producer.osdl;

import com.sybase.odata.producer.util.ConfigException;

final class OSDLParser
{
    public static final short OPEN_BRACE = 3;
    public static final short CLOSE_BRACE = 4;
    public static final short OPEN_PAREN = 5;
    public static final short CLOSE_PAREN = 6;
    public static final short DOT = 7;
    public static final short SERVICE = 8;
    public static final short NAMESPACE = 9;
    public static final short COMMA = 10;
    public static final short SEMI_COLON = 11;
    public static final short STRING = 12;
    public static final short KEYS = 13;

    public static final short YYNOACTION = 0;
    public static final short YYEOFTOKEN = 0;
    public static final short YYERRTOKEN = 2;
    public static final short YYETOKEN = 2;
    public static final short YYSTART = 0;
    /**
     * Actions below YYUSED are states to shift into, except YYSTOP, which accepts; an action of
     * YYUSED + n means reduce by rule n.
     */
    public static final short YYSTOP = 3;
    public static final short YYERR = 28;
    public static final short YYUSED = 29;

    /**
     * Per state, the entry in yybitcheck where that state's row of token bits begins; a set bit
     * means yyaction has an explicit entry for that token.
     */
    static class I_yybitbase
    {
        static final short[] yybitbase = {
            0, 1, 4, 6, 6, 9, 11, 11, 6, 6,
            13, 8, 11, 16, 19, 6, 22, 6, 6, 6,
            11, 11, 6, 25, 27, 6, 11, 6, 6
            };
    }

    static class I_yybitcheck
    {
        static final short[] yybitcheck = {
            0, 1, 0, 0, 8, 2, 0, 0, 0, 8,
            0, 0, 16, 0, 32, 0, 16, 0, 0, 128,
            0, 0, 32, 0, 0, 64, 0, 0, 4, 0
            };
    }

    /**
     * Per state, the offset into yyaction at which that state's entries are indexed by token code.
     */
    static class I_yyactionbase
    {
        static final short[] yyactionbase = {
            0, 0, 0, 0, 0, 0, 3, 2, 0, 0,
            3, 0, 2, 0, 0, 0, 0, 0, 0, 0,
            0, 1, 0, 0, 0, 0, 1, 0, 0
            };
    }

    /**
     * Per state, the offset into yyaction at which goto entries are indexed by a rule's
     * left-hand-side symbol.
     */
    static class I_yygotobase
    {
        static final short[] yygotobase = {
            13, 0, 10, 0, 0, 12, 0, 0, 0, 0,
            8, 0, 4, 0, 0, 0, 0, 0, 0, 0,
            0, 9, 0, 0, 0, 0, 8, 0, 0
            };
    }

    static class I_yyaction
    {
        static final int[] yyaction = {
            3, 0, 0, 7, 19, 21, 25, 20, 2, 6,
            26, 17, 22, 24, 14, 9, 16, 13, 12, 11,
            10, 18, 12, 11, 10, 5, 4, 1, 8, 15,
            27, 23, 0, 0, 0, 0, 0
            };
    }

    /**
     * Action used when a state has no explicit entry for the token; 0 means there is none, which
     * is a syntax error.
     */
    static class I_yydefaction
    {
        static final int[] yydefaction = {
            0, 0, 0, 32781, 32769, 0, 0, 0, 32768, 32770,
            32775, 0, 32772, 0, 0, 32776, 0, 32774, 32773, 32771,
            0, 0, 32777, 0, 32779, 32778, 0, 32780, 0
            };
    }

    /**
     * Number of right-hand-side symbols in each rule, that is, how many entries a reduction pops.
     */
    static class I_yyplentab
    {
        static final byte[] yyplentab = {
            3, 2, 2, 3, 1, 2, 2, 1, 2, 3,
            4, 1, 3, 2
            };
    }

    static class I_yyplhstab
    {
        static final short[] yyplhstab = {
            14, 14, 15, 16, 17, 17, 18, 19, 19, 20,
            21, 22, 22, 23
            };
    }

    private static final int P_OK = 1;
    private static final int P_SYNTAX = 3;
    /**
     * Action-entry flags: RAW_REDUCTION marks a reduction, RAW_UNIT_REDUCTION marks one resolved
     * inside the lookup, and RAW_MASK extracts the rule number.
     */
    private static final int RAW_REDUCTION = 32768;
    private static final int RAW_UNIT_REDUCTION = 16384;
    private static final int RAW_MASK = 16383;
    private static final int MAX_DEPTH = 500;
    private static final int DEPTH_INCREMENT = 100;

    private OSDLLexer lexer;

    OSDLParser(OSDLLexer lexer) {
        this.lexer = lexer;
    }

    OSDLNode parse()
        throws ConfigException
    {
        // state[yyTop] is the current state, and state[0] is the start state; result holds one
        // value per symbol on the stack.
        int[] state = new int[MAX_DEPTH];
        int yyDepth = 0;
        int yyTop = 0;
        int[] yyAction = new int[1];
        int yyCurrent = lexer.getNextToken();
        OSDLNode[] result = new OSDLNode[MAX_DEPTH];
        OSDLNode curResult = null;
        state[yyTop] = YYSTART;
        int action = normalYYAction(yyCurrent, yyTop, state, yyAction);
        for (;;) {
            // syntaxError throws on every path, so the loop continues only with a valid action.
            if (action != P_OK) {
                lexer.syntaxError();
            }
            action = yyAction[0];
            if (action >= YYUSED) {
                int index = action - YYUSED;
                short count = I_yyplentab.yyplentab[index];
                if (count != 0) {
                    // Pop the rule's symbols; afterwards result[yyDepth + k] holds the value of
                    // the rule's k-th symbol. For example, for a three-symbol rule at depth 5, the
                    // values sit at 2, 3 and 4.
                    yyTop -= count;
                    yyDepth -= count;
                    if (yyTop < 0) {
                        fatalParserError();
                    }
                } else if (yyTop >= (state.length - 1)) {
                    state = enlargeStateStack(state);
                    result = enlargeResultStack(result);
                }
                int tempAction = GOTOYYAction(yyTop, state, index);
                yyTop++;
                state[yyTop] = tempAction;
                // Builds each rule's node from the popped values; slots that are skipped, such as
                // the middle one in rules 9 and 12, contribute nothing.
                switch (index) {
                case 0:
                    curResult = new ServiceNode((StringNode) result[yyDepth + 1],
                                                (BodyNode) result[yyDepth + 2]);
                    break;
                case 1:
                    curResult = new ServiceNode((BodyNode) result[yyDepth + 1]);
                    break;
                case 2:
                    curResult = result[yyDepth + 1];
                    break;
                case 3:
                    curResult = new BodyNode((EntityNode) result[yyDepth + 1]);
                    break;
                case 4:
                    curResult = result[yyDepth + 0];
                    break;
                case 5:
                    // Links the head entity to the chain built for the rest, so the entities keep
                    // their source order.
                    curResult = result[yyDepth + 0];
                    ((EntityNode) result[yyDepth + 0]).setSibling((EntityNode) result[yyDepth + 1]);
                    break;
                case 6:
                    curResult = result[yyDepth + 0];
                    break;
                case 7:
                    curResult = new EntityNode((DBObjectNode) result[yyDepth + 0]);
                    break;
                case 8:
                    curResult = new EntityNode((DBObjectNode) result[yyDepth + 0],
                                               (KeyNode) result[yyDepth + 1]);
                    break;
                case 9:
                    curResult = new DBObjectNode((StringNode) result[yyDepth + 0],
                                                 (StringNode) result[yyDepth + 2]);
                    break;
                case 10:
                    curResult = result[yyDepth + 2];
                    break;
                case 11:
                    curResult = new KeyNode((StringNode) result[yyDepth + 0]);
                    break;
                case 12:
                    curResult = new KeyNode((StringNode) result[yyDepth + 0],
                                            (KeyNode) result[yyDepth + 2]);
                    break;
                default:
                    // no semantic value is pushed for other rules
                    action = normalYYAction(yyCurrent, yyTop, state, yyAction);
                    continue;
                }
                // The new value takes the first popped slot, so the stack again holds one value
                // per symbol.
                result[yyDepth] = curResult;
                yyDepth++;
                action = normalYYAction(yyCurrent, yyTop, state, yyAction);
            } else if (action == YYSTOP) {
                // Accept: the value at the bottom of the stack is the root node.
                return result[YYSTART];
            } else {
                if (yyTop >= (state.length - 1)) {
                    state = enlargeStateStack(state);
                    result = enlargeResultStack(result);
                }
                yyTop++;
                state[yyTop] = action;
                // The token value is null except for strings, so punctuation and keywords take a
                // slot without data.
                result[yyDepth] = lexer.getTokenValue();
                yyDepth++;
                yyCurrent = lexer.getNextToken();
                action = normalYYAction(yyCurrent, yyTop, state, yyAction);
            }
        }
    }

    /**
     * Looks up token cur in the top state by testing bit cur & 7 of entry yybitbase[st] + (cur >>
     * 3); for example, STRING (12) tests value 16 in the row's second entry. A set bit reads
     * yyaction; otherwise the default applies. Returns P_SYNTAX when neither exists, and otherwise
     * stores the action in stateRet[0].
     */
    private static int normalYYAction(int cur,
                                      int top,
                                      int[] state,
                                      int[] stateRet)
    {
        int action = 0;
        int st = state[top];
        int iBase = cur >> 3;
        int hiBit = 1;
        hiBit <<= (cur & 7);
        do {
            if ((I_yybitcheck.yybitcheck[I_yybitbase.yybitbase[st] + iBase] & hiBit)
                != 0)
            {
                action = I_yyaction.yyaction[I_yyactionbase.yyactionbase[st] + cur];
                // Unless the unit bit is set, a reduction entry returns its rule number offset by
                // YYUSED; for example, rule 7 becomes 36.
                if ((action & RAW_REDUCTION) != 0) {
                    // the action table entry itself encodes a reduction
                    int raw = (action & RAW_MASK);
                    if ((action & RAW_UNIT_REDUCTION) == 0) {
                        action = raw + YYUSED;
                        stateRet[0] = action;
                        return P_OK;
                    }
                    // Unit reduction: the top state is replaced by the goto for the rule's
                    // left-hand side, taken from the state below, and the lookup repeats. No
                    // semantic action runs, and top must be at least 1.
                    short lhs = I_yyplhstab.yyplhstab[raw];
                    int newTop = state[top - 1];
                    st = I_yyaction.yyaction[lhs +
                                          I_yygotobase.yygotobase[newTop]];
                    state[top] = st;
                } else {
                    stateRet[0] = action;
                    return P_OK;
                }
            } else {
                // Default entries are treated as reductions whether or not RAW_REDUCTION is set.
                action = I_yydefaction.yydefaction[st];
                if (action == YYNOACTION) {
                    return P_SYNTAX;
                }
                // "normal" action
                int raw = (action & RAW_MASK);
                if ((action & RAW_UNIT_REDUCTION) == 0) {
                    action = raw + YYUSED;
                    stateRet[0] = action;
                    return P_OK;
                }
                short lhs = I_yyplhstab.yyplhstab[raw];
                int newTop = state[top - 1];
                st = I_yyaction.yyaction[lhs + I_yygotobase.yygotobase[newTop]];
                state[top] = st;
            }
        }
        while (true);
    }

    /**
     * Returns the goto state for rule's left-hand side from the state at top; parse calls it after
     * popping.
     */
    private int GOTOYYAction(int top, int[] state, int rule)
    {
         // for GOTO, we are always at uniform state, so no need for 
         // defaction table
         short lhs = I_yyplhstab.yyplhstab[rule];
         int st = state[top];
         int action = I_yyaction.yyaction[lhs + I_yygotobase.yygotobase[st]];
         return action;
    }

    private void fatalParserError()
        throws ConfigException
    {
        throw new ConfigException(50006);
    }

    /**
     * Grows a full stack by DEPTH_INCREMENT and copies every entry; in newState[i] =
     * oldState[i++], the left index is evaluated before the increment, so entry i lands in slot i.
     */
    private int[] enlargeStateStack(int[] oldState)
    {
        int[] newState = new int[oldState.length + DEPTH_INCREMENT];
        int i = 0;
        while (i < oldState.length) {
            newState[i] = oldState[i++];
        }
        return newState;
    }

    private OSDLNode[] enlargeResultStack(OSDLNode[] oldResult)
    {
        OSDLNode[] newResult = new OSDLNode[oldResult.length + DEPTH_INCREMENT];
        int i = 0;
        while (i < oldResult.length) {
            newResult[i] = oldResult[i++];
        }
        return newResult;
    }
}
