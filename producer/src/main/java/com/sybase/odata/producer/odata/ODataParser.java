/*
 * Turns the lexer's token stream into one Expression tree using a table-driven shift-reduce
 * parser. parse keeps two parallel stacks, parser states and Expression values, and on each step
 * asks normalYYAction what the current state does with the lookahead token. A shift pushes the
 * next state and the lexer's value for the token. A reduce pops a grammar rule's right-hand side
 * from both stacks, finds the next state with GOTOYYAction, and pushes a node built from the
 * popped values. The nested holder classes hold the compressed tables that drive these lookups;
 * the only mutable state lives in locals of parse, apart from the lexer it reads from.
 */
package com.sybase.odata.producer.odata;

import com.sybase.odata.producer.expression.BinaryExpression;
import com.sybase.odata.producer.expression.Expression;
import com.sybase.odata.producer.expression.IdentifierExpression;
import com.sybase.odata.producer.expression.MemberExpression;
import com.sybase.odata.producer.expression.MethodCallExpression;
import com.sybase.odata.producer.expression.ParenExpression;
import com.sybase.odata.producer.expression.UnaryExpression;

/**
 * Each instance owns one lexer, and each call to parse reads tokens from it until the table
 * actions reach YYSTOP.
 */
final class ODataParser {

	/**
	 * Terminal symbol numbers; normalYYAction uses a token's number directly as a column index
	 * into the bitset and action tables, so these values must stay in step with the tables below.
	 */
	public static final short OR = 3;
	public static final short AND = 4;
	public static final short NOT_EQUAL = 5;
	public static final short EQUAL = 6;
	public static final short GREATER_EQUAL = 7;
	public static final short LESS_EQUAL = 8;
	public static final short GREATER_THAN = 9;
	public static final short LESS_THAN = 10;
	public static final short SUBTRACT = 11;
	public static final short ADD = 12;
	public static final short MOD = 13;
	public static final short DIVIDE = 14;
	public static final short MULTIPLY = 15;
	public static final short NOT = 16;
	public static final short NEGATE = 17;
	public static final short CLOSE_PAREN = 18;
	public static final short OPEN_PAREN = 19;
	public static final short BINARY_LITERAL = 20;
	public static final short BOOLEAN_LITERAL = 21;
	public static final short BYTE_LITERAL = 22;
	public static final short DATETIME_LITERAL = 23;
	public static final short DATETIME_OFFSET_LITERAL = 24;
	public static final short DECIMAL_LITERAL = 25;
	public static final short DOUBLE_LITERAL = 26;
	public static final short GUID_LITERAL = 27;
	public static final short INT16_LITERAL = 28;
	public static final short INT32_LITERAL = 29;
	public static final short INT64_LITERAL = 30;
	public static final short IDENTIFIER = 31;
	public static final short NULL_LITERAL = 32;
	public static final short SBYTE_LITERAL = 33;
	public static final short SINGLE_LITERAL = 34;
	public static final short STRING_LITERAL = 35;
	public static final short TIME_LITERAL = 36;
	public static final short COMMA = 37;
	public static final short SLASH = 38;
	public static final short LENGTH_METHOD = 39;
	public static final short ROUND_METHOD = 40;
	public static final short FLOOR_METHOD = 41;
	public static final short CEILING_METHOD = 42;
	public static final short TOUPPER_METHOD = 43;
	public static final short TOLOWER_METHOD = 44;
	public static final short CAST_METHOD = 45;
	public static final short ISOF_METHOD = 46;
	public static final short INDEX_OF_METHOD = 47;
	public static final short STARTS_WITH_METHOD = 48;
	public static final short ENDS_WITH_METHOD = 49;
	public static final short TRIM_METHOD = 50;
	public static final short SUBSTRING_METHOD = 51;
	public static final short SUBSTRING_OF_METHOD = 52;
	public static final short CONCAT_METHOD = 53;
	public static final short YEAR_METHOD = 54;
	public static final short MONTH_METHOD = 55;
	public static final short DAY_METHOD = 56;
	public static final short HOUR_METHOD = 57;
	public static final short MINUTE_METHOD = 58;
	public static final short SECOND_METHOD = 59;
	public static final short TRUE_LITERAL = 60;
	public static final short FALSE_LITERAL = 61;
	public static final short NAN_F_LITERAL = 62;
	public static final short NAN_D_LITERAL = 63;
	public static final short INF_F_LITERAL = 64;
	public static final short INF_D_LITERAL = 65;
	/**
	 * Zero is the default-action marker meaning no action exists for the state, which
	 * normalYYAction reports as P_SYNTAX.
	 */
	public static final short YYNOACTION = 0;
	public static final short YYEOFTOKEN = 0;
	public static final short YYERRTOKEN = 2;
	public static final short YYETOKEN = 2;
	public static final short YYSTART = 0;
	/**
	 * Action value that ends parsing; parse returns the bottom of the value stack when
	 * normalYYAction yields it.
	 */
	public static final short YYSTOP = 105;
	/**
	 * Actions above YYERR encode reductions: the code is YYERR + 1 + rule number, and parse
	 * subtracts YYERR + 1 to recover the rule.
	 */
	public static final short YYERR = 201;
	public static final short YYUSED = 202;
	/**
	 * Status values returned by normalYYAction: P_OK when actn[0] holds a usable action, P_SYNTAX
	 * when the state has neither an explicit nor a default action for the token.
	 */
	private static final int P_OK = 1;
	private static final int P_SYNTAX = 3;

	/**
	 * Raw table entries with this bit set are reductions rather than shift target states.
	 */
	private static final int RAW_REDUCTION = 1 << 15;
	/**
	 * Within a reduction entry, this bit marks a unit reduction that normalYYAction resolves in
	 * place without reporting it to parse.
	 */
	private static final int RAW_UNIT_REDUCTION = 1 << 14;
	/**
	 * Low 14 bits of a reduction entry hold the rule number; for example RAW_REDUCTION + 29 masks
	 * to rule 29.
	 */
	private static final int RAW_MASK = RAW_UNIT_REDUCTION - 1;

	/**
	 * Initial length of both the state stack and the value stack.
	 */
	private static final int MAX_DEPTH = 500;
	/**
	 * Number of slots both stacks gain each time a push would run past their end.
	 */
	private static final int DEPTH_INCREMENT = 100;

	/**
	 * Supplies token codes through getNextToken, token values through getTokenValue, and error
	 * reporting through syntaxError.
	 */
	private ODataLexer lexer;

	ODataParser(ODataLexer lexer) {
		this.lexer = lexer;
	}

	/**
	 * Default action per state, used when the bitset shows no explicit action for the lookahead;
	 * zero means a syntax error, otherwise the entry is a raw reduction code.
	 */
	static class I_yydefaction {
		static final int[] yydefaction = new int[] { 0, 32775, 32773, 32770, 32769, 32772, 32771, 32776, 32774, 0, 0, 0,
				0, 0, 0, 0, 0, 32819, 0, 0, 32818, 0, 0, 32768, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 32807, 32816, 32813, 32811,
				0, 32815, 32820, 32810, 32806, 32809, 32808, 32804, 32805, 0, 32814, 32812, 0, 32817, 32839, 32838, 32831,
				32825, 32777, 32837, 32836, 32781, 32823, 32832, 32824, 32835, 32783, 32834, 32786, 32830, 32829, 32828,
				32779, 32827, 32785, 32780, 32826, 32787, 32784, 32782, 32822, 32821, 32778, 32833, 32841, 32840, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 32866, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				32803, 32796, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 32790, 32801,
				32799, 32800, 32789, 32802, 32792, 32795, 32791, 32798, 32794, 32793, 32788, 32797, 32864, 32865, 32862,
				32861, 0, 0, 0, 32842, 0, 32863, 0, 32844, 32846, 32847, 32853, 32845, 32860, 32859, 0, 32858, 0, 32843,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 32857, 0, 32855, 32848, 32849, 32850, 32851, 32852, 32856, 0, 32854, 0 };
	}

	/**
	 * Per-state starting row in yybitcheck; normalYYAction adds the token's row (token >> 3) to
	 * it.
	 */
	static class I_yybitbase {
		static final short[] yybitbase = new short[] { 0, 8, 8, 8, 8, 8, 8, 8, 8, 16, 16, 16, 16, 16, 16, 16, 16, 8,
				16, 16, 8, 16, 16, 8, 16, 16, 16, 16, 16, 16, 16, 16, 16, 26, 8, 8, 8, 8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8,
				8, 0, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 32, 8, 8, 32, 8, 8, 8, 8, 8, 8, 8,
				8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 8, 8, 42, 49, 49, 42, 42, 59, 59, 59, 42, 59, 42, 59, 42, 42, 42, 42, 42, 42, 42, 59, 42, 59, 42, 59,
				69, 78, 87, 8, 97, 106, 115, 69, 69, 124, 133, 142, 152, 8, 8, 8, 8, 8, 0, 0, 0, 8, 0, 8, 0, 8, 8, 8, 8,
				8, 8, 8, 0, 8, 0, 8, 0, 42, 162, 42, 42, 42, 42, 42, 42, 8, 0, 8, 8, 8, 8, 8, 8, 8, 42, 8, 8 };
	}

	/**
	 * Bitset of state/token pairs that have an explicit entry in yyaction; each byte covers eight
	 * consecutive token numbers, one bit per token.
	 */
	static class I_yybitcheck {
		static final short[] yybitcheck = new short[] { 0, 0, 251, 255, 159, 255, 255, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 8, 0, 0, 0, 0, 0, 0, 0, 249, 255, 0, 0, 0, 0, 0, 0, 0, 0, 64, 0, 0, 0, 0, 0, 248, 255, 4, 0, 0, 0, 0,
				0, 0, 0, 128, 0, 0, 0, 0, 0, 0, 248, 255, 0, 0, 32, 0, 0, 0, 0, 0, 128, 255, 0, 0, 0, 0, 0, 0, 0, 0, 128,
				0, 0, 0, 0, 0, 0, 0, 0, 240, 0, 0, 0, 0, 0, 0, 0, 0, 240, 255, 0, 0, 0, 0, 0, 0, 0, 0, 192, 0, 0, 0, 0,
				0, 0, 0, 0, 252, 0, 0, 0, 0, 0, 0, 0, 0, 224, 0, 0, 0, 0, 0, 0, 0, 0, 254, 0, 0, 0, 0, 0, 0, 0, 0, 255,
				0, 0, 0, 0, 0, 0, 0, 0, 224, 255, 0, 0, 0, 0, 0, 0, 0, 0, 248, 255, 4, 0, 32, 0, 0, 0, 0, 0 };
	}

	/**
	 * Per-state offset into yyaction for explicit token actions; the entry for a state and token
	 * sits at token + yyactionbase[state].
	 */
	static class I_yyactionbase {
		static final short[] yyactionbase = new short[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 19, 70, 118, 119, 122, 68, 134, 67,
				0, 133, 132, 0, 121, 120, 0, 116, 115, 87, 86, 85, 74, 73, 72, 71, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 116, 0, 0, 144, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 505, 0, 0, 521, 473, 0, 57, 70, 409, 105, 377, 118, 345, 329, 313, 297, 281, 265, 457,
				166, 118, 201, 0, 153, 0, 0, 0, 0, 0, 0, 229, 88, 0, 0, 182, 135, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 70, 214, 166, 249, 361, 393, 425, 441, 0, 0, 0, 0, 0, 0, 0, 0, 0, 489,
				0, 0 };
	}

	/**
	 * Per-state offset into yyaction for goto entries; the next state after reducing to a
	 * left-hand symbol sits at that symbol + yygotobase[state].
	 */
	static class I_yygotobase {
		static final short[] yygotobase = new short[] { 474, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2070, 0, 0, 0, 0, 0, 0, 0, 0, 2406, 0, 0, 2364, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2322,
				2280, 2238, 2196, 2154, 2112, 2028, 1986, 1944, 1902, 1860, 1818, 1776, 1734, 1692, 1650, 1608, 1566,
				1524, 1482, 1440, 0, 1398, 1356, 1314, 1272, 1230, 1188, 1146, 1104, 1062, 1020, 978, 936, 894, 0, 0, 0,
				101, 99, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 852, 810, 768, 0, 726, 0, 684, 0, 0, 0, 0, 0, 0, 0, 642, 0, 600, 0, 558, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 516, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	}

	/**
	 * Shared array holding both token actions and goto states; the two base tables let many states
	 * overlap their rows inside it.
	 */
	static class I_yyaction {
		static final int[] yyaction = new int[] { 105, 0, 0, 110, 118, 114, 106, 113, 117, 116, 112, 108, 115, 111, 107,
				109, 47, 38, 180, 50, 45, 46, 42, 34, 44, 43, 41, 37, 49, 36, 48, 40, 39, 35, 51, 20, 17, 163, 84, 14, 31,
				25, 19, 21, 22, 13, 15, 18, 28, 30, 24, 12, 32, 11, 29, 27, 26, 10, 9, 16, 110, 118, 114, 106, 113, 117,
				116, 112, 108, 115, 111, 107, 109, 110, 118, 114, 106, 113, 117, 116, 112, 108, 115, 111, 107, 109, 91,
				89, 190, 85, 104, 103, 102, 101, 164, 201, 117, 116, 112, 108, 115, 111, 107, 109, 100, 99, 98, 165,
				110, 118, 114, 106, 113, 117, 116, 112, 108, 115, 111, 107, 109, 110, 118, 114, 106, 113, 117, 116, 112,
				108, 115, 111, 107, 109, 97, 96, 178, 86, 87, 95, 94, 88, 167, 201, 116, 112, 108, 115, 111, 107, 109,
				93, 92, 90, 122, 169, 110, 118, 114, 106, 113, 117, 116, 112, 108, 115, 111, 107, 109, 110, 118, 114,
				106, 113, 117, 116, 112, 108, 115, 111, 107, 109, 123, 160, 193, 159, 0, 0, 0, 0, 181, 201, 112, 108,
				115, 111, 107, 109, 0, 0, 0, 0, 0, 177, 110, 118, 114, 106, 113, 117, 116, 112, 108, 115, 111, 107, 109,
				110, 118, 114, 106, 113, 117, 116, 112, 108, 115, 111, 107, 109, 0, 0, 192, 0, 0, 0, 0, 0, 179, 201,
				108, 115, 111, 107, 109, 0, 0, 0, 0, 0, 0, 191, 110, 118, 114, 106, 113, 117, 116, 112, 108, 115, 111,
				107, 109, 0, 0, 194, 110, 118, 114, 106, 113, 117, 116, 112, 108, 115, 111, 107, 109, 0, 0, 175, 110,
				118, 114, 106, 113, 117, 116, 112, 108, 115, 111, 107, 109, 0, 0, 174, 110, 118, 114, 106, 113, 117,
				116, 112, 108, 115, 111, 107, 109, 0, 0, 173, 110, 118, 114, 106, 113, 117, 116, 112, 108, 115, 111,
				107, 109, 0, 0, 172, 110, 118, 114, 106, 113, 117, 116, 112, 108, 115, 111, 107, 109, 0, 0, 171, 110,
				118, 114, 106, 113, 117, 116, 112, 108, 115, 111, 107, 109, 0, 0, 170, 110, 118, 114, 106, 113, 117,
				116, 112, 108, 115, 111, 107, 109, 0, 0, 195, 110, 118, 114, 106, 113, 117, 116, 112, 108, 115, 111,
				107, 109, 0, 0, 168, 110, 118, 114, 106, 113, 117, 116, 112, 108, 115, 111, 107, 109, 0, 0, 196, 110,
				118, 114, 106, 113, 117, 116, 112, 108, 115, 111, 107, 109, 0, 0, 166, 110, 118, 114, 106, 113, 117,
				116, 112, 108, 115, 111, 107, 109, 0, 0, 197, 110, 118, 114, 106, 113, 117, 116, 112, 108, 115, 111,
				107, 109, 0, 0, 198, 110, 118, 114, 106, 113, 117, 116, 112, 108, 115, 111, 107, 109, 0, 0, 176, 110,
				118, 114, 106, 113, 117, 116, 112, 108, 115, 111, 107, 109, 0, 0, 162, 110, 118, 114, 106, 113, 117,
				116, 112, 108, 115, 111, 107, 109, 0, 0, 200, 110, 118, 114, 106, 113, 117, 116, 112, 108, 115, 111,
				107, 109, 0, 0, 158, 110, 118, 114, 106, 113, 117, 116, 112, 108, 115, 111, 107, 109, 0, 0, 161, 33, 23,
				4, 3, 6, 5, 2, 8, 1, 7, 56, 80, 70, 73, 59, 77, 64, 76, 72, 66, 75, 79, 78, 60, 62, 55, 74, 71, 69, 68,
				67, 54, 61, 81, 65, 63, 58, 57, 53, 52, 83, 82, 199, 23, 4, 3, 6, 5, 2, 8, 1, 7, 56, 80, 70, 73, 59, 77,
				64, 76, 72, 66, 75, 79, 78, 60, 62, 55, 74, 71, 69, 68, 67, 54, 61, 81, 65, 63, 58, 57, 53, 52, 83, 82,
				189, 23, 4, 3, 6, 5, 2, 8, 1, 7, 56, 80, 70, 73, 59, 77, 64, 76, 72, 66, 75, 79, 78, 60, 62, 55, 74, 71,
				69, 68, 67, 54, 61, 81, 65, 63, 58, 57, 53, 52, 83, 82, 188, 23, 4, 3, 6, 5, 2, 8, 1, 7, 56, 80, 70, 73,
				59, 77, 64, 76, 72, 66, 75, 79, 78, 60, 62, 55, 74, 71, 69, 68, 67, 54, 61, 81, 65, 63, 58, 57, 53, 52,
				83, 82, 187, 23, 4, 3, 6, 5, 2, 8, 1, 7, 56, 80, 70, 73, 59, 77, 64, 76, 72, 66, 75, 79, 78, 60, 62, 55,
				74, 71, 69, 68, 67, 54, 61, 81, 65, 63, 58, 57, 53, 52, 83, 82, 186, 23, 4, 3, 6, 5, 2, 8, 1, 7, 56, 80,
				70, 73, 59, 77, 64, 76, 72, 66, 75, 79, 78, 60, 62, 55, 74, 71, 69, 68, 67, 54, 61, 81, 65, 63, 58, 57,
				53, 52, 83, 82, 185, 23, 4, 3, 6, 5, 2, 8, 1, 7, 56, 80, 70, 73, 59, 77, 64, 76, 72, 66, 75, 79, 78, 60,
				62, 55, 74, 71, 69, 68, 67, 54, 61, 81, 65, 63, 58, 57, 53, 52, 83, 82, 184, 23, 4, 3, 6, 5, 2, 8, 1, 7,
				56, 80, 70, 73, 59, 77, 64, 76, 72, 66, 75, 79, 78, 60, 62, 55, 74, 71, 69, 68, 67, 54, 61, 81, 65, 63,
				58, 57, 53, 52, 83, 82, 183, 23, 4, 3, 6, 5, 2, 8, 1, 7, 56, 80, 70, 73, 59, 77, 64, 76, 72, 66, 75, 79,
				78, 60, 62, 55, 74, 71, 69, 68, 67, 54, 61, 81, 65, 63, 58, 57, 53, 52, 83, 82, 182, 23, 4, 3, 6, 5, 2,
				8, 1, 7, 56, 80, 70, 73, 59, 77, 64, 76, 72, 66, 75, 79, 78, 60, 62, 55, 74, 71, 69, 68, 67, 54, 61, 81,
				65, 63, 58, 57, 53, 52, 83, 82, 157, 23, 4, 3, 6, 5, 2, 8, 1, 7, 56, 80, 70, 73, 59, 77, 64, 76, 72, 66,
				75, 79, 78, 60, 62, 55, 74, 71, 69, 68, 67, 54, 61, 81, 65, 63, 58, 57, 53, 52, 83, 82, 156, 23, 4, 3,
				6, 5, 2, 8, 1, 7, 56, 80, 70, 73, 59, 77, 64, 76, 72, 66, 75, 79, 78, 60, 62, 55, 74, 71, 69, 68, 67,
				54, 61, 81, 65, 63, 58, 57, 53, 52, 83, 82, 155, 23, 4, 3, 6, 5, 2, 8, 1, 7, 56, 80, 70, 73, 59, 77, 64,
				76, 72, 66, 75, 79, 78, 60, 62, 55, 74, 71, 69, 68, 67, 54, 61, 81, 65, 63, 58, 57, 53, 52, 83, 82, 154,
				23, 4, 3, 6, 5, 2, 8, 1, 7, 56, 80, 70, 73, 59, 77, 64, 76, 72, 66, 75, 79, 78, 60, 62, 55, 74, 71, 69,
				68, 67, 54, 61, 81, 65, 63, 58, 57, 53, 52, 83, 82, 153, 23, 4, 3, 6, 5, 2, 8, 1, 7, 56, 80, 70, 73, 59,
				77, 64, 76, 72, 66, 75, 79, 78, 60, 62, 55, 74, 71, 69, 68, 67, 54, 61, 81, 65, 63, 58, 57, 53, 52, 83,
				82, 152, 23, 4, 3, 6, 5, 2, 8, 1, 7, 56, 80, 70, 73, 59, 77, 64, 76, 72, 66, 75, 79, 78, 60, 62, 55, 74,
				71, 69, 68, 67, 54, 61, 81, 65, 63, 58, 57, 53, 52, 83, 82, 151, 23, 4, 3, 6, 5, 2, 8, 1, 7, 56, 80, 70,
				73, 59, 77, 64, 76, 72, 66, 75, 79, 78, 60, 62, 55, 74, 71, 69, 68, 67, 54, 61, 81, 65, 63, 58, 57, 53,
				52, 83, 82, 150, 23, 4, 3, 6, 5, 2, 8, 1, 7, 56, 80, 70, 73, 59, 77, 64, 76, 72, 66, 75, 79, 78, 60, 62,
				55, 74, 71, 69, 68, 67, 54, 61, 81, 65, 63, 58, 57, 53, 52, 83, 82, 149, 23, 4, 3, 6, 5, 2, 8, 1, 7, 56,
				80, 70, 73, 59, 77, 64, 76, 72, 66, 75, 79, 78, 60, 62, 55, 74, 71, 69, 68, 67, 54, 61, 81, 65, 63, 58,
				57, 53, 52, 83, 82, 148, 23, 4, 3, 6, 5, 2, 8, 1, 7, 56, 80, 70, 73, 59, 77, 64, 76, 72, 66, 75, 79, 78,
				60, 62, 55, 74, 71, 69, 68, 67, 54, 61, 81, 65, 63, 58, 57, 53, 52, 83, 82, 147, 23, 4, 3, 6, 5, 2, 8,
				1, 7, 56, 80, 70, 73, 59, 77, 64, 76, 72, 66, 75, 79, 78, 60, 62, 55, 74, 71, 69, 68, 67, 54, 61, 81,
				65, 63, 58, 57, 53, 52, 83, 82, 146, 23, 4, 3, 6, 5, 2, 8, 1, 7, 56, 80, 70, 73, 59, 77, 64, 76, 72, 66,
				75, 79, 78, 60, 62, 55, 74, 71, 69, 68, 67, 54, 61, 81, 65, 63, 58, 57, 53, 52, 83, 82, 145, 23, 4, 3,
				6, 5, 2, 8, 1, 7, 56, 80, 70, 73, 59, 77, 64, 76, 72, 66, 75, 79, 78, 60, 62, 55, 74, 71, 69, 68, 67,
				54, 61, 81, 65, 63, 58, 57, 53, 52, 83, 82, 144, 23, 4, 3, 6, 5, 2, 8, 1, 7, 56, 80, 70, 73, 59, 77, 64,
				76, 72, 66, 75, 79, 78, 60, 62, 55, 74, 71, 69, 68, 67, 54, 61, 81, 65, 63, 58, 57, 53, 52, 83, 82, 143,
				23, 4, 3, 6, 5, 2, 8, 1, 7, 56, 80, 70, 73, 59, 77, 64, 76, 72, 66, 75, 79, 78, 60, 62, 55, 74, 71, 69,
				68, 67, 54, 61, 81, 65, 63, 58, 57, 53, 52, 83, 82, 142, 23, 4, 3, 6, 5, 2, 8, 1, 7, 56, 80, 70, 73, 59,
				77, 64, 76, 72, 66, 75, 79, 78, 60, 62, 55, 74, 71, 69, 68, 67, 54, 61, 81, 65, 63, 58, 57, 53, 52, 83,
				82, 141, 23, 4, 3, 6, 5, 2, 8, 1, 7, 56, 80, 70, 73, 59, 77, 64, 76, 72, 66, 75, 79, 78, 60, 62, 55, 74,
				71, 69, 68, 67, 54, 61, 81, 65, 63, 58, 57, 53, 52, 83, 82, 140, 23, 4, 3, 6, 5, 2, 8, 1, 7, 56, 80, 70,
				73, 59, 77, 64, 76, 72, 66, 75, 79, 78, 60, 62, 55, 74, 71, 69, 68, 67, 54, 61, 81, 65, 63, 58, 57, 53,
				52, 83, 82, 139, 23, 4, 3, 6, 5, 2, 8, 1, 7, 56, 80, 70, 73, 59, 77, 64, 76, 72, 66, 75, 79, 78, 60, 62,
				55, 74, 71, 69, 68, 67, 54, 61, 81, 65, 63, 58, 57, 53, 52, 83, 82, 138, 23, 4, 3, 6, 5, 2, 8, 1, 7, 56,
				80, 70, 73, 59, 77, 64, 76, 72, 66, 75, 79, 78, 60, 62, 55, 74, 71, 69, 68, 67, 54, 61, 81, 65, 63, 58,
				57, 53, 52, 83, 82, 137, 23, 4, 3, 6, 5, 2, 8, 1, 7, 56, 80, 70, 73, 59, 77, 64, 76, 72, 66, 75, 79, 78,
				60, 62, 55, 74, 71, 69, 68, 67, 54, 61, 81, 65, 63, 58, 57, 53, 52, 83, 82, 136, 23, 4, 3, 6, 5, 2, 8,
				1, 7, 56, 80, 70, 73, 59, 77, 64, 76, 72, 66, 75, 79, 78, 60, 62, 55, 74, 71, 69, 68, 67, 54, 61, 81,
				65, 63, 58, 57, 53, 52, 83, 82, 135, 23, 4, 3, 6, 5, 2, 8, 1, 7, 56, 80, 70, 73, 59, 77, 64, 76, 72, 66,
				75, 79, 78, 60, 62, 55, 74, 71, 69, 68, 67, 54, 61, 81, 65, 63, 58, 57, 53, 52, 83, 82, 134, 23, 4, 3,
				6, 5, 2, 8, 1, 7, 56, 80, 70, 73, 59, 77, 64, 76, 72, 66, 75, 79, 78, 60, 62, 55, 74, 71, 69, 68, 67,
				54, 61, 81, 65, 63, 58, 57, 53, 52, 83, 82, 133, 23, 4, 3, 6, 5, 2, 8, 1, 7, 56, 80, 70, 73, 59, 77, 64,
				76, 72, 66, 75, 79, 78, 60, 62, 55, 74, 71, 69, 68, 67, 54, 61, 81, 65, 63, 58, 57, 53, 52, 83, 82, 132,
				23, 4, 3, 6, 5, 2, 8, 1, 7, 56, 80, 70, 73, 59, 77, 64, 76, 72, 66, 75, 79, 78, 60, 62, 55, 74, 71, 69,
				68, 67, 54, 61, 81, 65, 63, 58, 57, 53, 52, 83, 82, 131, 23, 4, 3, 6, 5, 2, 8, 1, 7, 56, 80, 70, 73, 59,
				77, 64, 76, 72, 66, 75, 79, 78, 60, 62, 55, 74, 71, 69, 68, 67, 54, 61, 81, 65, 63, 58, 57, 53, 52, 83,
				82, 130, 23, 4, 3, 6, 5, 2, 8, 1, 7, 56, 80, 70, 73, 59, 77, 64, 76, 72, 66, 75, 79, 78, 60, 62, 55, 74,
				71, 69, 68, 67, 54, 61, 81, 65, 63, 58, 57, 53, 52, 83, 82, 119, 23, 4, 3, 6, 5, 2, 8, 1, 7, 56, 80, 70,
				73, 59, 77, 64, 76, 72, 66, 75, 79, 78, 60, 62, 55, 74, 71, 69, 68, 67, 54, 61, 81, 65, 63, 58, 57, 53,
				52, 83, 82, 129, 23, 4, 3, 6, 5, 2, 8, 1, 7, 56, 80, 70, 73, 59, 77, 64, 76, 72, 66, 75, 79, 78, 60, 62,
				55, 74, 71, 69, 68, 67, 54, 61, 81, 65, 63, 58, 57, 53, 52, 83, 82, 128, 23, 4, 3, 6, 5, 2, 8, 1, 7, 56,
				80, 70, 73, 59, 77, 64, 76, 72, 66, 75, 79, 78, 60, 62, 55, 74, 71, 69, 68, 67, 54, 61, 81, 65, 63, 58,
				57, 53, 52, 83, 82, 127, 23, 4, 3, 6, 5, 2, 8, 1, 7, 56, 80, 70, 73, 59, 77, 64, 76, 72, 66, 75, 79, 78,
				60, 62, 55, 74, 71, 69, 68, 67, 54, 61, 81, 65, 63, 58, 57, 53, 52, 83, 82, 126, 23, 4, 3, 6, 5, 2, 8,
				1, 7, 56, 80, 70, 73, 59, 77, 64, 76, 72, 66, 75, 79, 78, 60, 62, 55, 74, 71, 69, 68, 67, 54, 61, 81,
				65, 63, 58, 57, 53, 52, 83, 82, 125, 23, 4, 3, 6, 5, 2, 8, 1, 7, 56, 80, 70, 73, 59, 77, 64, 76, 72, 66,
				75, 79, 78, 60, 62, 55, 74, 71, 69, 68, 67, 54, 61, 81, 65, 63, 58, 57, 53, 52, 83, 82, 124, 23, 4, 3,
				6, 5, 2, 8, 1, 7, 56, 80, 70, 73, 59, 77, 64, 76, 72, 66, 75, 79, 78, 60, 62, 55, 74, 71, 69, 68, 67,
				54, 61, 81, 65, 63, 58, 57, 53, 52, 83, 82, 121, 23, 4, 3, 6, 5, 2, 8, 1, 7, 56, 80, 70, 73, 59, 77, 64,
				76, 72, 66, 75, 79, 78, 60, 62, 55, 74, 71, 69, 68, 67, 54, 61, 81, 65, 63, 58, 57, 53, 52, 83, 82, 120,
				23, 4, 3, 6, 5, 2, 8, 1, 7, 56, 80, 70, 73, 59, 77, 64, 76, 72, 66, 75, 79, 78, 60, 62, 55, 74, 71, 69,
				68, 67, 54, 61, 81, 65, 63, 58, 57, 53, 52, 83, 82, 0 };
	}

	/**
	 * Right-hand-side length per rule, i.e. how many entries a reduction pops from both stacks.
	 */
	static class I_yyplentab {
		static final byte[] yyplentab = new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 3,
				3, 3, 3, 3, 3, 3, 2, 3, 3, 3, 3, 3, 3, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
				1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 4, 4, 4, 4, 4, 4, 6, 6, 6, 6, 6, 4, 8, 6, 6, 6, 4, 4,
				4, 4, 4, 4, 3, 3, 2 };
	}

	/**
	 * Left-hand symbol per rule; these numbers start at 66, above every terminal constant, and
	 * serve as the column for the goto lookup.
	 */
	static class I_yyplhstab {
		static final short[] yyplhstab = new short[] { 66, 66, 66, 66, 66, 66, 66, 66, 66, 66, 66, 66, 66, 66, 66, 66,
				66, 66, 66, 66, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 67, 67, 67, 67, 67, 67,
				67, 67, 67, 67, 67, 67, 67, 67, 67, 67, 84, 85, 85, 85, 85, 85, 85, 85, 85, 85, 85, 85, 85, 85, 85, 85,
				85, 85, 85, 85, 85, 85, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 99, 100, 101, 102, 103,
				104, 105, 106, 107, 86, 86, 108 };
	}

	/**
	 * Runs until the action is YYSTOP and returns the Expression left at the bottom of the value
	 * stack. Invariant: after every shift or reduction handled by the switch, results_top equals
	 * stack_depth, because index 0 of the state stack holds the start state and has no matching
	 * value.
	 */
	Expression parse() throws ODataException {
		int[] stack = new int[MAX_DEPTH];
		int stack_depth = 0;

		// One-element array so normalYYAction can hand back the action alongside its status code.
		int[] actn = new int[1];
		// Primes one token of lookahead; a new token is fetched only after a shift, so reductions
		// keep deciding on the same token.
		int token = lexer.getNextToken();

		Expression ob;

		// Value stack parallel to the state stack, holding the lexer value of each shifted token
		// or the node built by each reduction.
		Expression[] results = new Expression[MAX_DEPTH];
		int results_top = 0;

		int error_status;

		ob = null;
		// The start state sits at the bottom and is never popped by a well-formed table, so
		// stack_depth stays at least zero.
		stack[stack_depth] = YYSTART;

		for (;;) {
			// Besides picking the action, normalYYAction may rewrite stack[stack_depth] while it
			// applies unit reductions, so the top state can change before anything is shifted or
			// reduced here.
			error_status = normalYYAction(token, stack_depth, stack, actn);
			int r = actn[0];

			// A failed lookup is reported through the lexer before actn[0] is examined;
			// normalYYAction does not write actn[0] in that case.
			if (error_status != P_OK) {
				lexer.syntaxError();
			}

			// Values up to YYERR are state numbers to shift to, or YYSTOP; larger values are
			// reduction codes.
			if (r < YYERR + 1) {
				// By the time YYSTOP is returned, the reductions have collapsed the whole input
				// into the value at index 0.
				if (r == YYSTOP) {
					return results[0];
				}

				/*
				 * Shift state_number, input_token
				 */
				if (stack_depth >= stack.length - 1) {
					// Grow both arrays together so the value stack always has room wherever the
					// state stack does; for example, at depth 499 in 500-slot arrays, both become
					// 600 slots before index 500 is written.
					stack = enlargeStateStack(stack);
					results = enlargeResultStack(results);
				}
				++stack_depth;
				stack[stack_depth] = r;
				// Every token, including operators, parentheses and commas, gets a value on the
				// stack, so reductions can read source offsets from operator and method-name
				// tokens.
				ob = lexer.getTokenValue();
				results[results_top] = ob;
				++results_top;
				token = lexer.getNextToken();
			} else {
				/*
				 * Reduce by production (r-YYERR-1)
				 */
				r -= YYERR + 1;
				// A rule of length n removes the top n states and values, exposing the state that
				// was current before its first symbol was shifted.
				int rlen = I_yyplentab.yyplentab[r];

				if (rlen != 0) {
					// After this pop, results[results_top + k] is the k-th symbol of the rule's
					// right-hand side, counting from zero.
					stack_depth -= rlen;
					results_top -= rlen;
					// Popping below the start state means the tables and the stacks disagree,
					// which ends the parse with an ODataException.
					if (stack_depth < 0) {
						fatalParserError();
					}
				} else if (stack_depth >= stack.length - 1) {
					// An empty rule pops nothing, so the push after the goto needs a free slot
					// just as a shift does; no entry of yyplentab is zero, though.
					stack = enlargeStateStack(stack);
					results = enlargeResultStack(results);
				}
				// The goto is looked up from the state exposed by the pop, using the rule's
				// left-hand symbol, and the result becomes the new top state.
				int i = GOTOYYAction(stack_depth, stack, r);
				stack_depth++;
				stack[stack_depth] = i;
				// Each case sets ob from the popped values, and the code after the switch pushes
				// it back as the value of the left-hand symbol.
				switch (r) {

				// Single-symbol rules keep the value of their one symbol; popping one and pushing
				// it back leaves the value stack unchanged.
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
					// pass the value of the first symbol through
					ob = results[results_top + 0];
					break;
				// Binary rules are left operand, operator token, right operand; the node takes its
				// offset from the operator token. For example, with results_top at 5 before
				// reducing, the pop leaves it at 2, so the operands are at 2 and 4, the operator
				// is at 3, and the new node is written back at 2.
				case 20:
					ob = new BinaryExpression(results[results_top + 0],
							BinaryExpression.BinaryOperator.AND, results[results_top + 2],
							results[results_top + 1].getOffset());
					break;
				case 21:
					ob = new BinaryExpression(results[results_top + 0],
							BinaryExpression.BinaryOperator.OR, results[results_top + 2],
							results[results_top + 1].getOffset());
					break;
				case 22:
					ob = new BinaryExpression(results[results_top + 0],
							BinaryExpression.BinaryOperator.EQUAL, results[results_top + 2],
							results[results_top + 1].getOffset());
					break;
				case 23:
					ob = new BinaryExpression(results[results_top + 0],
							BinaryExpression.BinaryOperator.NOT_EQUAL, results[results_top + 2],
							results[results_top + 1].getOffset());
					break;
				case 24:
					ob = new BinaryExpression(results[results_top + 0],
							BinaryExpression.BinaryOperator.LESS_THAN, results[results_top + 2],
							results[results_top + 1].getOffset());
					break;
				case 25:
					ob = new BinaryExpression(results[results_top + 0],
							BinaryExpression.BinaryOperator.LESS_EQUAL, results[results_top + 2],
							results[results_top + 1].getOffset());
					break;
				case 26:
					ob = new BinaryExpression(results[results_top + 0],
							BinaryExpression.BinaryOperator.GREATER_THAN, results[results_top + 2],
							results[results_top + 1].getOffset());
					break;
				case 27:
					ob = new BinaryExpression(results[results_top + 0],
							BinaryExpression.BinaryOperator.GREATER_EQUAL, results[results_top + 2],
							results[results_top + 1].getOffset());
					break;
				case 28:
					// Two-symbol prefix rule: the operator token is at index 0 and supplies the
					// offset, and the operand is at index 1.
					ob = new UnaryExpression(UnaryExpression.UnaryOperator.NOT, results[results_top + 1],
							results[results_top + 0].getOffset());
					break;
				case 29:
					// Parenthesised rule of three symbols: the open parenthesis supplies the
					// offset and the inner expression sits between the two parentheses.
					ob = new ParenExpression(results[results_top + 1],
							results[results_top + 0].getOffset());
					break;
				case 30:
					ob = new BinaryExpression(results[results_top + 0],
							BinaryExpression.BinaryOperator.ADD, results[results_top + 2],
							results[results_top + 1].getOffset());
					break;
				case 31:
					ob = new BinaryExpression(results[results_top + 0],
							BinaryExpression.BinaryOperator.SUBTRACT, results[results_top + 2],
							results[results_top + 1].getOffset());
					break;
				case 32:
					ob = new BinaryExpression(results[results_top + 0],
							BinaryExpression.BinaryOperator.MULTIPLY, results[results_top + 2],
							results[results_top + 1].getOffset());
					break;
				case 33:
					ob = new BinaryExpression(results[results_top + 0],
							BinaryExpression.BinaryOperator.DIVIDE, results[results_top + 2],
							results[results_top + 1].getOffset());
					break;
				case 34:
					ob = new BinaryExpression(results[results_top + 0],
							BinaryExpression.BinaryOperator.MOD, results[results_top + 2],
							results[results_top + 1].getOffset());
					break;
				case 35:
					// Same layout as NOT: the minus token supplies the offset and its operand
					// follows it.
					ob = new UnaryExpression(UnaryExpression.UnaryOperator.NEGATE,
							results[results_top + 1], results[results_top + 0].getOffset());
					break;
				// Literal and identifier rules of length one also pass their token's value through
				// unchanged.
				case 36:
				case 37:
				case 38:
				case 39:
				case 40:
				case 41:
				case 42:
				case 43:
				case 44:
				case 45:
				case 46:
				case 47:
				case 48:
				case 49:
				case 50:
				case 51:
				case 52:
				case 53:
				case 54:
				case 55:
				case 56:
				case 57:
				case 58:
				case 59:
				case 60:
				case 61:
				case 62:
				case 63:
				case 64:
				case 65:
				case 66:
				case 67:
				case 68:
				case 69:
				case 70:
				case 71:
				case 72:
				case 73:
					ob = results[results_top + 0];
					break;
				case 74:
					// Method rules are laid out as name, open parenthesis, then arguments
					// separated by commas and a closing parenthesis. The name token supplies the
					// offset, and the arguments sit at the even indexes 2, 4 and 6. A one-argument
					// call pops four symbols.
					ob = new MethodCallExpression(MethodCallExpression.ODataMethod.LENGTH,
							results[results_top + 0].getOffset(), results[results_top + 2]);
					break;
				case 75:
					ob = new MethodCallExpression(MethodCallExpression.ODataMethod.ROUND,
							results[results_top + 0].getOffset(), results[results_top + 2]);
					break;
				case 76:
					ob = new MethodCallExpression(MethodCallExpression.ODataMethod.CEILING,
							results[results_top + 0].getOffset(), results[results_top + 2]);
					break;
				case 77:
					ob = new MethodCallExpression(MethodCallExpression.ODataMethod.FLOOR,
							results[results_top + 0].getOffset(), results[results_top + 2]);
					break;
				case 78:
					ob = new MethodCallExpression(MethodCallExpression.ODataMethod.TOUPPER,
							results[results_top + 0].getOffset(), results[results_top + 2]);
					break;
				case 79:
					ob = new MethodCallExpression(MethodCallExpression.ODataMethod.TOLOWER,
							results[results_top + 0].getOffset(), results[results_top + 2]);
					break;
				case 80:
					// Two-argument calls pop six symbols: name, open parenthesis, argument, comma,
					// argument and closing parenthesis.
					ob = new MethodCallExpression(MethodCallExpression.ODataMethod.CAST,
							results[results_top + 0].getOffset(), results[results_top + 2], results[results_top + 4]);
					break;
				case 81:
					ob = new MethodCallExpression(MethodCallExpression.ODataMethod.ISOF,
							results[results_top + 0].getOffset(), results[results_top + 2], results[results_top + 4]);
					break;
				case 82:
					ob = new MethodCallExpression(MethodCallExpression.ODataMethod.INDEX_OF,
							results[results_top + 0].getOffset(), results[results_top + 2], results[results_top + 4]);
					break;
				case 83:
					ob = new MethodCallExpression(MethodCallExpression.ODataMethod.STARTS_WITH,
							results[results_top + 0].getOffset(), results[results_top + 2], results[results_top + 4]);
					break;
				case 84:
					ob = new MethodCallExpression(MethodCallExpression.ODataMethod.ENDS_WITH,
							results[results_top + 0].getOffset(), results[results_top + 2], results[results_top + 4]);
					break;
				case 85:
					ob = new MethodCallExpression(MethodCallExpression.ODataMethod.TRIM,
							results[results_top + 0].getOffset(), results[results_top + 2]);
					break;
				case 86:
					// The three-argument form pops eight symbols; rule 87 below is the
					// two-argument form mapped to the same SUBSTRING method.
					ob = new MethodCallExpression(MethodCallExpression.ODataMethod.SUBSTRING,
							results[results_top + 0].getOffset(), results[results_top + 2], results[results_top + 4],
							results[results_top + 6]);
					break;
				case 87:
					ob = new MethodCallExpression(MethodCallExpression.ODataMethod.SUBSTRING,
							results[results_top + 0].getOffset(), results[results_top + 2], results[results_top + 4]);
					break;
				case 88:
					ob = new MethodCallExpression(MethodCallExpression.ODataMethod.SUBSTRING_OF,
							results[results_top + 0].getOffset(), results[results_top + 2], results[results_top + 4]);
					break;
				case 89:
					ob = new MethodCallExpression(MethodCallExpression.ODataMethod.CONCAT,
							results[results_top + 0].getOffset(), results[results_top + 2], results[results_top + 4]);
					break;
				case 90:
					ob = new MethodCallExpression(MethodCallExpression.ODataMethod.YEAR,
							results[results_top + 0].getOffset(), results[results_top + 2]);
					break;
				case 91:
					ob = new MethodCallExpression(MethodCallExpression.ODataMethod.MONTH,
							results[results_top + 0].getOffset(), results[results_top + 2]);
					break;
				case 92:
					ob = new MethodCallExpression(MethodCallExpression.ODataMethod.DAY,
							results[results_top + 0].getOffset(), results[results_top + 2]);
					break;
				case 93:
					ob = new MethodCallExpression(MethodCallExpression.ODataMethod.HOUR,
							results[results_top + 0].getOffset(), results[results_top + 2]);
					break;
				case 94:
					ob = new MethodCallExpression(MethodCallExpression.ODataMethod.MINUTE,
							results[results_top + 0].getOffset(), results[results_top + 2]);
					break;
				case 95:
					ob = new MethodCallExpression(MethodCallExpression.ODataMethod.SECOND,
							results[results_top + 0].getOffset(), results[results_top + 2]);
					break;
				case 96:
					// Identifier, separator, identifier: both popped values are cast to
					// IdentifierExpression, so the lexer must have produced identifier values for
					// these tokens.
					ob = new MemberExpression((IdentifierExpression) results[results_top + 0],
							(IdentifierExpression) results[results_top + 2]);
					break;
				case 97:
					((MemberExpression) results[results_top + 0]).addProperty((IdentifierExpression) results[results_top + 2]);
					ob = results[results_top + 0];
					break;
				default:
					// no value is pushed for the remaining productions
					continue;
				}
				// Pushed into the slot the pop just freed, restoring results_top == stack_depth.
				// Rules past 97 skip this, because the default case continues the loop without
				// pushing a value.
				results[results_top] = ob;
				++results_top;
			}
		}
	}

	/**
	 * Finds the action for the top state and the lookahead token. It writes either a shift target
	 * or YYSTOP, or a reduction code of YYERR + 1 + rule, into actn[0] and returns P_OK. It
	 * returns P_SYNTAX without writing actn[0] when the state has no default action. Unit
	 * reductions are applied here by replacing the top state and repeating the lookup.
	 */
	private static int normalYYAction(int token, int stack_top, int[] stack, int[] actn) {
		int state;
		int token_row;

		/*
		 * Corrected syntactic table lookup getting state and action
		 */
		state = stack[stack_top];
		// Splits the token number into a byte row and a bit within that byte; token 35, for
		// example, gives row 4 and mask 1 << 3, that is 8.
		token_row = (token) >> 3;
		final int mask = 1 << (token & 0x07);
		while (true) {
			// The bit being set means yyaction holds an explicit entry for this state and token;
			// otherwise the state's default action applies.
			int r;
			if (0 != (I_yybitcheck.yybitcheck[token_row
					+ I_yybitbase.yybitbase[state]] & mask)) {
				r = I_yyaction.yyaction[token
						+ I_yyactionbase.yyactionbase[state]];
				// A clear reduction bit means the entry is a state to shift to, or YYSTOP, and is
				// passed to parse unchanged.
				if ((r & RAW_REDUCTION) == 0) {
					actn[0] = r;
					return P_OK;
				}
			} else {
				r = I_yydefaction.yydefaction[state];
				// With no explicit entry and no default, the token cannot follow the current
				// state.
				if (r == YYNOACTION) {
					return P_SYNTAX;
				}
			}

			/* is a reduction (actn) */
			int rule = r & RAW_MASK;
			// An ordinary reduction is left for parse to perform, since it changes the stack depth
			// and builds a node; for example, RAW_REDUCTION + 29 becomes 231, and parse turns that
			// back into rule 29.
			if ((r & RAW_UNIT_REDUCTION) == 0) {
				actn[0] = YYERR + 1 + rule;
				return P_OK;
			}

			// unit reduction: replace the top state by its goto state and look again
			int lhs = I_yyplhstab.yyplhstab[rule];
			// A unit reduction pops one state and pushes the goto target, which amounts to
			// overwriting the top state with the goto from the state beneath it. The value stack
			// is untouched because a one-symbol rule keeps its value. This reads stack[stack_top -
			// 1], so the top state must not be the start state at index 0.
			state = I_yyaction.yyaction[lhs
					+ I_yygotobase.yygotobase[stack[stack_top - 1]]];
			// The loop then retries the same token against the new state until it reaches a shift,
			// an ordinary reduction or an error.
			stack[stack_top] = state;
		}
	}

	/**
	 * Computes the state to push after a reduction: the goto entry in yyaction for the rule's
	 * left-hand symbol, based at the exposed top state's row.
	 */
	private int GOTOYYAction(int stackTop, int[] stack, int ruleNumber) {
		int state;
		int token;

		state = stack[stackTop];
		// The left-hand symbol number acts as the column in the goto lookup, just as a token
		// number does in normalYYAction.
		token =  I_yyplhstab.yyplhstab[ruleNumber];
		return I_yyaction.yyaction[ token + I_yygotobase.yygotobase[state]];
	}

	/**
	 * Raised when a reduction would pop past the bottom of the state stack; it always throws with
	 * the same fixed error code.
	 */
	private void fatalParserError() throws ODataException {
		throw new ODataException(30104);
	}

	/**
	 * Returns a copy that is DEPTH_INCREMENT slots longer with every existing entry at the same
	 * index; the caller must replace its reference with the returned array.
	 */
	private int[] enlargeStateStack(int[] stack) {
		int[] newStack = new int[stack.length + DEPTH_INCREMENT];
		for (int i = 0; i < stack.length; i++) {
			newStack[i] = stack[i];
		}
		return newStack;
	}

	/**
	 * Same growth as enlargeStateStack for the value stack; parse calls the two together so both
	 * arrays keep the same length.
	 */
	private Expression[] enlargeResultStack(Expression[] stack) {
		Expression[] newStack = new Expression[stack.length + DEPTH_INCREMENT];
		for (int i = 0; i < stack.length; i++) {
			newStack[i] = stack[i];
		}
		return newStack;
	}
}
