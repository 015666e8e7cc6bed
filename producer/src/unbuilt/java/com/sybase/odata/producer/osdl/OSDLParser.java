/*
 * Parses OSDL text with a table-driven LR parser, taking tokens and their values from an OSDLLexer
 * and filling an OSDLModel with a namespace, entities, associations and service operations. parse
 * keeps two stacks that move together: one of state numbers and one of the node values of grammar
 * symbols. normalYYAction picks shift or reduce from the packed tables at the bottom, and
 * GOTOYYAction finds the state that follows a reduction. The production switch in parse then
 * either builds nodes or records top-level declarations in the model. Both stacks grow by
 * DEPTH_INCREMENT together so that their indexes stay in step.
 */
package com.sybase.odata.producer.osdl;

import com.sybase.odata.producer.metadata.Multiplicity;
import com.sybase.odata.producer.metadata.SOMultiplicity;
import com.sybase.odata.producer.util.ConfigException;
import com.sybase.odata.producer.util.ProducerMessage;

/**
 * This is the table-driven OSDL parser. It reads the tokens of an OSDLLexer
 * and builds an OSDLModel from them.
 */

/* package */final class OSDLParser {
	// Token values
	public final static short OPEN_BRACE = 3;
	/**
	 * Token codes returned by the lexer; they index the bitset and action tables, so each value
	 * must match those tables.
	 */
	public final static short CLOSE_BRACE = 4;
	public final static short OPEN_PAREN = 5;
	public final static short CLOSE_PAREN = 6;
	public final static short DOT = 7;
	public final static short COMMA = 8;
	public final static short SEMI_COLON = 9;
	public final static short STRING = 10;
	public final static short SERVICE = 11;
	public final static short NAMESPACE = 12;
	public final static short KEYS = 13;
	public final static short AS = 14;
	public final static short WITH = 15;
	public final static short WITHOUT = 16;
	public final static short ASSOCIATION = 17;
	public final static short DEPENDENT = 18;
	public final static short MULTIPLICITY = 19;
	public final static short PRINCIPAL = 20;
	public final static short NAVIGATES = 21;
	public final static short FROM = 22;
	public final static short ENTITY = 23;
	public final static short OVER = 24;
	public final static short GENERATE = 25;
	public final static short LOCAL = 26;
	public final static short CONCURRENCYTOKEN = 27;
	public final static short SERVICEOP = 28;
	public final static short GET = 29;
	public final static short POST = 30;
	public final static short RETURNS = 31;

	// Parser table constants
	public final static short YYNOACTION = 0;
	/**
	 * YYEOFTOKEN and YYSTART are both 0: end of input is token 0, and parsing begins in state 0.
	 */
	public final static short YYEOFTOKEN = 0;
	public final static short YYERRTOKEN = 2;
	public final static short YYETOKEN = 2;
	public final static short YYSTART = 0;
	public final static short YYSTOP = 3;
	public final static short YYERR = 104;
	/**
	 * An action below YYUSED is a state to shift into, or YYSTOP to accept. An action at or above
	 * it is a reduction by production number action minus YYUSED, so 110 means production 5.
	 */
	public final static short YYUSED = 105;

	// Status codes
	private static final int P_OK = 1;
	/**
	 * Returned when a state has neither an explicit entry for the token nor a default action.
	 */
	private static final int P_SYNTAX = 3;

	/**
	 * Raw table actions with bit 0x8000 set are reductions. Bit 0x4000 also marks a unit reduction
	 * that normalYYAction resolves itself. The low 14 bits hold the production number.
	 */
	private static final int RAW_REDUCTION = 0x8000;
	private static final int RAW_UNIT_REDUCTION = 0x4000;
	private static final int RAW_MASK = 0x3fff;

	/**
	 * Starting capacity of both stacks; deeper nesting grows them by DEPTH_INCREMENT.
	 */
	private static final int MAX_DEPTH = 500;
	private static final int DEPTH_INCREMENT = 100;

	private OSDLLexer lexer;

	/**
	 * Created with the parser and filled by reductions during parse, which returns this same
	 * instance.
	 */
	private OSDLModel osdlModel;

	OSDLParser(OSDLLexer lexer) {
		this.lexer = lexer;
		this.osdlModel = new OSDLModel();
	}

	OSDLModel parse() throws ConfigException {
		int[] state_stack = new int[MAX_DEPTH];
		int result_sp = 0;
		int sp = 0;
		int[] action_details = new int[1];
		// One token of lookahead: a reduction consumes no input, so this token is reused until it
		// is shifted.
		short yytoken = lexer.getNextToken();
		OSDLNode[] result_stack = new OSDLNode[MAX_DEPTH];
		OSDLNode yyvsp1;

		/*
		 * New state on state_stack.
		 */
		state_stack[0] = YYSTART;

		for (;;) {
			// normalYYAction may overwrite the top of state_stack while applying unit reductions
			// before it reports the action.
			int status = normalYYAction(yytoken, sp, state_stack, action_details);
			int actno = action_details[0];
			if (status != P_OK) {
				lexer.syntaxError();
			}

			if (actno < YYUSED) {
				// Reaching the stop state means the whole input was accepted.
				if (actno == YYSTOP) {
					return osdlModel;
				}
				/*
				 * This is real token shifting.
				 */
				if (sp >= state_stack.length - 1) {
					state_stack = enlargeStateStack(state_stack);
					result_stack = enlargeResultStack(result_stack);
				}
				sp = sp + 1;
				state_stack[sp] = actno;
				// The token's value goes onto the result stack so that later reductions can read
				// it by position.
				result_stack[result_sp] = lexer.getTokenValue();
				result_sp = result_sp + 1;

				yytoken = lexer.getNextToken();
				continue;
			}

			/*
			 * Reduction by a production.
			 */
			int production = actno - YYUSED;

			// Popping the right-hand side from both stacks leaves result_sp at the slot of its
			// first symbol, so result_stack[result_sp + i] is symbol i. For production 11 (STRING
			// AS STRING, length 3), slots 0 and 2 hold the two strings.
			int production_length = I_yyplentab.yyplentab[production];
			if (0 != production_length) {
				sp -= production_length;
				result_sp -= production_length;
				// A negative sp means more states were popped than pushed, and parsing stops with
				// ConfigException 50006.
				if (sp < 0) {
					fatalParserError();
				}
			} else if (sp >= state_stack.length - 1) {
				state_stack = enlargeStateStack(state_stack);
				result_stack = enlargeResultStack(result_stack);
			}

			// The goto is taken from the state uncovered by the pop, using the production's
			// left-hand symbol.
			int goto_state = GOTOYYAction(sp, state_stack, production);

			sp = sp + 1;
			state_stack[sp] = goto_state;

			// Each case sets yyvsp1 to the value of the left-hand symbol. Cases that record a
			// declaration directly in osdlModel leave it null.
			switch (production) {
			case 0:
			case 1:
			case 3:
				/* provider : OSDL namespace objects */
			case 4:
			case 5:
				/* object_list : export_object_list */
			case 6:
				/* object_list : export_object_list service_op_list */
			case 7:
			case 8:
				/* object_list : service_op_list export_object_list */
			case 9:
				yyvsp1 = null;
				break;

			case 2:
				yyvsp1 = null;
				// The namespace name is the second symbol of its production.
				osdlModel.setNamespace(((StringNode) result_stack[result_sp + 1]).getValue());
				break;

			case 10:
				yyvsp1 = null;
				// Slot 5 is passed before slot 4, so the constructor's fifth argument is the
				// navigation list and its last argument is the column list from slot 4.
				osdlModel.addEntity(new Entity((DBObjectNode) result_stack[result_sp
						+ 0], (StringNode) result_stack[result_sp + 1],
						(WithNode) result_stack[result_sp + 2],
						(ColumnNode) result_stack[result_sp + 3],
						(NavigateNode) result_stack[result_sp + 5],
						(ColumnNode) result_stack[result_sp + 4]));
				break;

			case 11:
				/*
				 * table_id : STRING AS STRING
				 */
			case 13:
				yyvsp1 = new DBObjectNode((StringNode) result_stack[result_sp + 0],
						(StringNode) result_stack[result_sp + 2]);
				break;

			// The leading SERVICE keyword shifts the strings one slot right compared with case 11,
			// hence slots 1 and 3 (length 4).
			case 12:
				/*
				 * persistence_mapping : SERVICE STRING AS STRING
				 */
				yyvsp1 = new DBObjectNode((StringNode) result_stack[result_sp + 1],
						(StringNode) result_stack[result_sp + 3]);
				break;

			case 14:
				/*
				 * optional_with_spec :
				 */
				yyvsp1 = null;
				break;

			case 15:
				/*
				 * optional_with_spec : WITH column_list
				 */
				yyvsp1 = new WithNode(true,
						(ColumnNode) result_stack[result_sp + 1]);
				break;

			case 16:
				/*
				 * optional_with_spec : WITHOUT column_list
				 */
				yyvsp1 = new WithNode(false,
						(ColumnNode) result_stack[result_sp + 1]);
				break;

			case 17:
				/*
				 * optional_light_list :
				 */
			case 40:
				yyvsp1 = null;
				break;

			case 18:
			case 23:
			case 25:
			case 26:
			case 27:
			case 29:
			case 36:
			case 41:
			case 45:
				// These productions pass on the value of their second symbol unchanged.
				yyvsp1 = result_stack[result_sp + 1];
				break;

			case 19:
				// Only the fourth symbol is kept, and it is marked with true.
				yyvsp1 = new ColumnNode((StringNode) result_stack[result_sp + 3],
						true);
				break;

			case 20:
				/*
				 * id_column : STRING
				 */
				yyvsp1 = new ColumnNode((StringNode) result_stack[result_sp + 0]);
				break;

			// Right-recursive: the head string is joined to the rest of the list, which is already
			// built.
			case 21:
				/*
				 * id_list : STRING COMMA id_list
				 */
				yyvsp1 = new ColumnNode((StringNode) result_stack[result_sp + 0],
						(ColumnNode) result_stack[result_sp + 2], false);
				break;

			case 22:
				/*
				 * navigate_end_spec :
				 */
			case 44:
			case 46:
				yyvsp1 = null;
				break;

			case 24:
				yyvsp1 = null;
				osdlModel.addAssociation(new Association((StringNode) result_stack[result_sp + 0],
						(EndNode) result_stack[result_sp + 1],
						(EndNode) result_stack[result_sp + 2],
						(AssociationTableNode) result_stack[result_sp + 3]));
				break;

			case 28:
				/*
				 * association_end : from_location navigate_end_spec
				 * multiplicity_spec
				 */
				Multiplicity m = Multiplicity
						.fromString(((StringNode) result_stack[result_sp + 2])
								.getValue());

				// The text must be recognized by Multiplicity.fromString. Otherwise message 50027
				// is raised with the lexer's current token line and offset and the rejected text.
				if (m == null)
					throw OSDLLexer.makeException(
							lexer.getOSDLFilename(),
							ProducerMessage.message(50027, lexer.getTokenLine(),
									lexer.getTokenOffset(),
									((StringNode) result_stack[result_sp + 2])
											.getValue()));

				yyvsp1 = new EndNode((StringNode) result_stack[result_sp + 0],
						(ColumnNode) result_stack[result_sp + 1], m);
				break;

			case 30:
				yyvsp1 = null;
				break;

			case 31:
				// The table and the two column lists come from slots 1, 3 and 5.
				yyvsp1 = new AssociationTableNode(
						(DBObjectNode) result_stack[result_sp + 1],
						(ColumnNode) result_stack[result_sp + 3],
						(ColumnNode) result_stack[result_sp + 5]);
				break;

			case 32:
				/*
				 * navigate_list : /* epsilon
				 */
				yyvsp1 = null;
				break;

			case 33:
				yyvsp1 = result_stack[result_sp + 2];
				break;

			case 34:
				/*
				 * navigate_access_list : navigate_access
				 */
				yyvsp1 = result_stack[result_sp + 0];
				break;

			// Left-recursive list: the first NavigateNode stays the value and each later one is
			// attached to it with addSibling, so the head stands for the whole list.
			case 35:
				/*
				 * navigate_access_list : navigate_access_list COMMA
				 * navigate_access
				 */
				yyvsp1 = result_stack[result_sp + 0];
				((NavigateNode) result_stack[result_sp + 0])
						.addSibling((NavigateNode) result_stack[result_sp + 2]);
				break;

			case 37:
				yyvsp1 = new NavigateNode((StringNode) result_stack[result_sp + 0],
						(StringNode) result_stack[result_sp + 2]);
				break;

			case 38:
				// Cases 37, 38 and 39 differ only in the flag passed: none, true or false.
				yyvsp1 = new NavigateNode((StringNode) result_stack[result_sp + 0],
						(StringNode) result_stack[result_sp + 2], true);
				break;

			case 39:
				yyvsp1 = new NavigateNode((StringNode) result_stack[result_sp + 0],
						(StringNode) result_stack[result_sp + 2], false);
				break;

			case 42:
				yyvsp1 = null;
				// GET and POST operations are built the same way from slots 2, 3 and 4; only the
				// method string differs.
				osdlModel.addServiceOp(new ServiceOp((DBObjectNode) result_stack[result_sp + 2],
						"GET",
						(StringNode) result_stack[result_sp + 3],
						(StringNode) result_stack[result_sp + 4]));
				break;

			case 43:
				yyvsp1 = null;
				osdlModel.addServiceOp(new ServiceOp((DBObjectNode) result_stack[result_sp + 2],
						"POST",
						(StringNode) result_stack[result_sp + 3],
						(StringNode) result_stack[result_sp + 4]));
				break;

			case 47:
				SOMultiplicity so = SOMultiplicity
						.fromString(((StringNode) result_stack[result_sp + 2])
								.getValue());

				// SOMultiplicity.fromString only validates the text; the value passed up is still
				// the StringNode itself.
				if (so == null)
					throw OSDLLexer.makeException(
							lexer.getOSDLFilename(),
							ProducerMessage.message(50027, lexer.getTokenLine(),
									lexer.getTokenOffset(),
									((StringNode) result_stack[result_sp + 2])
											.getValue()));

				yyvsp1 = result_stack[result_sp + 2];
				break;

			default:
				// Productions without a case push no value onto the result stack and go straight
				// to the next action.
				continue;
			}
			/* This is the *real* state push */
			result_stack[result_sp] = yyvsp1;
			result_sp = result_sp + 1;
		}
	}

	/*
	 * This is the Terminal==>non-Terminal Action routine. Note the state_stack
	 * may get changed if we encounter a reduction action.
	 */
	private static int normalYYAction(int yytoken, int sp, int[] state_stack,
			int[] action_details) {
		int start = state_stack[sp];
		int act;
		// Tokens are grouped eight to a byte of the bitset. For NAVIGATES (21) the mask is 1 << 5
		// = 32, and the byte is 2 past the state's bitbase.
		int yybmask = 1 << (yytoken & 7);
		int yybyte = yytoken >> 3;
		int l, lhs;
		for (;;) {
			// A set bit means the state has an explicit entry for this token in yyaction.
			// Otherwise the state's default action applies.
			if (0 != (I_yybitcheck.yybitcheck[yybyte + I_yybitbase.yybitbase[start]] & yybmask)) {
				act = I_yyaction.yyaction[yytoken + I_yyactionbase.yyactionbase[start]];
				if ((act & RAW_REDUCTION) == 0) {
					action_details[0] = act;
					return P_OK;
				}
			} else {
				act = I_yydefaction.yydefaction[start];
				// A default of 0 means no action is possible in this state.
				if (act == 0)
					return P_SYNTAX;
			}

			l = act & RAW_MASK;

			// Non-unit reductions are returned to parse, which handles both stacks.
			if ((act & RAW_UNIT_REDUCTION) == 0) {
				action_details[0] = l + YYUSED;
				break;
			}

			// A unit reduction replaces the top state with the goto from the state beneath it and
			// leaves the result stack untouched. It then retries the same token from the new
			// state.
			lhs = I_yyplhstab.yyplhstab[l];
			l = I_yyaction.yyaction[lhs + I_yygotobase.yygotobase[state_stack[sp - 1]]];
			state_stack[sp] = l;
		}
		return P_OK;
	}

	/*
	 * This is the GoToState action routine
	 */
	private int GOTOYYAction(int sp, int[] state_stack,
			int production) {
		int start = state_stack[sp];
		int lhs;
		lhs = I_yyplhstab.yyplhstab[production];
		// yyaction holds goto states as well as token actions; yygotobase gives each state's
		// offset for left-hand symbols.
		return I_yyaction.yyaction[lhs + I_yygotobase.yygotobase[start]];
	}

	/*
	 * This is a fatal routine called when it is impossible for the parser to
	 * continue.
	 */
	private void fatalParserError() throws ConfigException {
		throw new ConfigException(50006);
	}

	/*
	 * These routines increase the sizes of the state stacks when we get near
	 * the end.
	 */
	private int[] enlargeStateStack(int[] old_stack) {
		// Copies into an array DEPTH_INCREMENT longer, so 500 entries become 600.
		int[] new_stack = new int[old_stack.length + DEPTH_INCREMENT];
		for (int i = 0; i < old_stack.length; i++) {
			new_stack[i] = old_stack[i];
		}
		return new_stack;
	}

	/*
	 * These routines increase the sizes of the state stacks when we get near
	 * the end.
	 */
	private OSDLNode[] enlargeResultStack(
			OSDLNode[] old_stack) {
		// Grows in step with the state stack so that both keep the same capacity.
		OSDLNode[] new_stack = new OSDLNode[old_stack.length + DEPTH_INCREMENT];
		for (int i = 0; i < old_stack.length; i++) {
			new_stack[i] = old_stack[i];
		}
		return new_stack;
	}

	/**
	 * The tables below drive the bitset parser.
	 */
	static class I_yydefaction {
		/**
		 * Default action for each state, used when the token has no bit set; 0 means syntax error.
		 */
		static final int[] yydefaction = {0, 0, 0, 32816, 32769, 0, 0, 0, 32768,
				0, 0, 0, 0, 0, 32772, 32773, 32790, 0, 0, 0, 0, 32770, 0, 0,
				0, 0, 32771, 32793, 32774, 0, 32782, 32776, 32775, 0, 0, 32777,
				32779, 0, 32812, 32812, 0, 32791, 0, 0, 32785, 0, 32794, 0,
				32798, 0, 0, 32814, 32814, 32780, 0, 32783, 32784, 0, 32808, 0,
				32795, 0, 32792, 32781, 32813, 0, 32811, 32810, 32788, 0, 0,
				32786, 0, 32800, 0, 32796, 0, 0, 0, 32804, 0, 32809, 0, 32778,
				32797, 0, 32815, 32789, 32787, 0, 0, 0, 32802, 0, 0, 0, 0,
				32801, 32799, 32805, 32803, 0, 32806, 32807, 0};
	}

	static class I_yybitbase {
		/**
		 * Offset for each state into yybitcheck, where that state's token bitset starts.
		 */
		static final short[] yybitbase = {0, 5, 10, 12, 12, 17, 22, 26, 12, 31,
				33, 26, 11, 26, 12, 37, 41, 45, 45, 48, 45, 12, 26, 26, 26, 31,
				12, 12, 12, 26, 52, 12, 12, 26, 55, 12, 12, 31, 41, 41, 26, 12,
				60, 60, 59, 60, 12, 26, 2, 26, 26, 28, 28, 12, 26, 12, 12, 65,
				14, 15, 12, 26, 12, 12, 12, 15, 12, 12, 4, 70, 72, 12, 60, 58,
				26, 12, 48, 26, 26, 12, 26, 12, 60, 12, 12, 60, 12, 12, 12, 26,
				55, 41, 4, 70, 60, 26, 26, 12, 12, 76, 12, 79, 12, 12, 12};
	}

	static class I_yybitcheck {
		/**
		 * Bitsets with one bit per token, marking which tokens have explicit actions in a state.
		 */
		static final short[] yybitcheck = {0, 8, 0, 0, 0, 1, 0, 0, 0, 0, 8, 16,
				0, 0, 0, 0, 0, 8, 0, 0, 0, 0, 16, 4, 130, 16, 0, 4, 0, 0, 0,
				128, 0, 0, 0, 0, 96, 0, 4, 130, 16, 0, 64, 0, 0, 0, 2, 0, 0, 0,
				16, 0, 0, 128, 1, 0, 0, 4, 0, 0, 32, 0, 0, 0, 0, 32, 0, 0, 2, 0,
				64, 0, 0, 0, 0, 4, 0, 0, 64, 0, 0, 20, 0, 0};
	}

	static class I_yyactionbase {
		/**
		 * Offset for each state into yyaction, for token actions.
		 */
		static final short[] yyactionbase = {35, 0, 0, 0, 0, 0, 0, 34, 0, 4, 0,
				29, 2, 28, 0, 0, 35, 17, 13, 35, 15, 0, 22, 17, 17, 7, 0, 0, 0,
				21, 0, 0, 0, 25, 34, 0, 0, 6, 34, 34, 32, 0, 0, 0, 34, 0, 0, 25,
				35, 35, 31, 31, 31, 0, 26, 0, 0, 0, 34, 35, 0, 17, 0, 0, 0, 34,
				0, 0, 13, 2, 34, 0, 0, 36, 23, 0, 36, 30, 26, 0, 33, 0, 2, 0, 0,
				0, 0, 0, 0, 24, 33, 36, 11, 3, 0, 27, 24, 0, 0, 36, 0, 0, 0, 0, 0};
	}

	static class I_yygotobase {
		/**
		 * Offset for each state into yyaction, for goto entries on left-hand symbols.
		 */
		static final short[] yygotobase = {50, 0, 42, 0, 0, 50, 34, 0, 0, 0, 0,
				0, 0, 0, 0, 28, 44, 0, 0, 52, 0, 0, 0, 46, 45, 0, 0, 0, 0, 0,
				44, 0, 0, 53, 52, 0, 0, 0, 51, 52, 0, 0, 49, 50, 44, 51, 0, 52,
				52, 0, 0, 52, 53, 0, 52, 0, 0, 47, 44, 53, 0, 44, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 48, 44, 0, 0, 0, 0, 53, 0, 0, 0, 0, 0, 0, 46, 0,
				0, 0, 23, 0, 0, 0, 0, 52, 0, 25, 0, 0, 0, 0, 0, 0, 0, 0};
	}

	static class I_yyaction {
		/**
		 * Packed shift states, raw reduction codes and goto states, addressed through the base
		 * tables.
		 */
		static final int[] yyaction = {3, 0, 0, 6, 14, 54, 26, 89, 79, 97, 9, 22,
				7, 49, 40, 42, 43, 13, 103, 96, 102, 78, 32, 11, 35, 70, 31,
				37, 10, 24, 23, 41, 36, 84, 91, 45, 68, 99, 27, 25, 86, 64, 53,
				88, 21, 63, 2, 57, 50, 29, 95, 94, 47, 77, 74, 33, 85, 82, 101,
				61, 80, 72, 65, 28, 15, 18, 17, 20, 16, 12, 15, 18, 17, 20, 16,
				5, 4, 19, 93, 92, 100, 92, 1, 19, 8, 30, 44, 58, 73, 83, 76, 39,
				38, 90, 71, 81, 55, 56, 59, 98, 69, 87, 34, 48, 62, 60, 46, 75,
				51, 52, 66, 67, 0};
	}

	static class I_yyplentab {
		/**
		 * Right-hand-side length of each production, indexed by production number; 0 marks an
		 * empty production.
		 */
		static final byte[] yyplentab = {3, 2, 2, 3, 2, 1, 2, 2, 2, 2, 6, 3, 4, 3,
				0, 2, 2, 0, 2, 4, 1, 3, 0, 2, 4, 2, 2, 2, 3, 2, 0, 6, 0, 4, 1,
				3, 3, 3, 5, 5, 0, 2, 5, 5, 0, 2, 0, 3, 2};
	}

	static class I_yyplhstab {
		/**
		 * Left-hand symbol of each production, added to a state's yygotobase offset to find its
		 * goto entry.
		 */
		static final short[] yyplhstab = {32, 32, 33, 34, 34, 35, 35, 36, 36, 36,
				37, 40, 40, 46, 42, 42, 42, 43, 43, 43, 48, 48, 41, 41, 38, 49,
				50, 51, 53, 54, 52, 52, 45, 45, 55, 55, 47, 56, 56, 56, 44, 44,
				39, 39, 57, 57, 58, 58, 59};
	}
}
