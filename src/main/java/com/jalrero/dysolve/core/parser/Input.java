/*
 * Splits one text line, held in the static field Line, into Token objects by moving the static
 * cursor Position, and builds two readers on top of that: one that cuts the line into raw text
 * pieces at a chosen token type, and one that reads bracketed argument lists. Because all state is
 * static, Line must be set before getToken is called, and only one line can be tokenized at a
 * time. Each getToken call records where it started so resetLastToken can step back one token.
 * readArguments hands the same cursor to Tree.parse and checks the closing token against
 * messageMap for the current list mode.
 */
package com.jalrero.dysolve.core.parser;

import com.jalrero.dysolve.core.components.Block;
import com.jalrero.dysolve.core.components.MathUnit;
import com.jalrero.dysolve.core.components.Variable;
import com.jalrero.dysolve.core.database.InputParseException;

import java.util.HashMap;
import java.util.LinkedList;

public class Input {

	public final static String SPECIAL_TOKEN_VALUE_UNDEFINED = "undefined";

	/**
	 * Token type codes stored in Token.type; isTokenMessage treats 0..99 as token codes, so any
	 * new code must stay in that range to be told apart from other message keys.
	 */
	public final static int NUMBER = 1;
	public final static int TEXT = 2;
	public final static int PLUS = 3; // +
	public final static int MINUS = 4; // -
	public final static int MULTI = 5; // *
	public final static int DIVIDE = 6; // /
	public final static int OPEN_PARENTHESIS = 7; // (
	public final static int CLOSE_PARENTHESIS = 8; // )
	public final static int POWER = 9; // ^
	public final static int COMMA = 10; // ,
	public final static int OPEN_BRACKET = 11; // [
	public final static int CLOSE_BRACKET = 12; // ]
	public final static int COLON = 13; // :
	public final static int SEMICOLON = 14; // ;
	public final static int GREATER = 15; // >
	public final static int GREATER_OR_EQUAL = 16; // >=
	public final static int LESS = 17; // <
	public final static int LESS_OR_EQUAL = 18; // <=
	public final static int IS_EQUAL = 19; // ==
	public final static int NOT_EQUAL = 20; // !=
	public final static int AND = 21; // &
	public final static int OR = 22; // |
	public final static int EQUAL_SIGN = 23; // =
	public final static int NOT = 24; // !
	public final static int DERIVATIVE = 25; // '
	public final static int COMMENT_STATEMENT = 26; // //
	public final static int PERCENT = 27; // %
	public final static int OPEN_FIGURE_BRACKET = 29; // {
	public final static int CLOSE_FIGURE_BRACKET = 30; // }
	public final static int FUNCTION_NAME = 31; // name(
	public final static int ARRAY_NAME = 33; // name[
	public final static int IF_STATEMENT = 34;
	public final static int FOR_STATEMENT = 35;
	public final static int WHILE_STATEMENT = 36;
	public final static int END_STATEMENT = 37;
	public final static int BREAK_STATEMENT = 38;
	public final static int CONTINUE_STATEMENT = 39;
	public final static int FUNCTION_DERIVATIVE = 40; // name'

	public final static int ELSE_STATEMENT = 41;
	public final static int NEW = 42;

	/**
	 * The angle brackets reuse the comparison codes, so a switch can name only one of each pair;
	 * readArguments' CLOSE_ANGLE_BRACKET case also catches a plain '>'.
	 */
	public final static int OPEN_ANGLE_BRACKET = LESS; // <
	public final static int CLOSE_ANGLE_BRACKET = GREATER; // >
	/**
	 * getToken returns this once Position reaches the end of Line, and keeps returning it on every
	 * later call.
	 */
	public final static int END_OF_STRING = 0;

	/**
	 * Negative so they never collide with token codes; only MODE_NUMBER changes how getTextToken
	 * reads.
	 */
	public final static int MODE_NUMBER = -1; // Коды типов чисел
	public final static int MODE_TEXT = -2;

	/**
	 * Outer key is an argument-list mode from ARG, inner key is the token type that ended the
	 * list, value is the result code; filled once in the static block and read by
	 * processErrorCode.
	 */
	private static HashMap<Integer, HashMap<Integer, Integer>> messageMap = new HashMap<Integer, HashMap<Integer, Integer>>();

	/**
	 * Index of the next unread character of Line; readArguments takes its value after tree.parse
	 * as the end of the parsed expression text.
	 */
	public static int Position = 0;
	public static String Line;

	/**
	 * Shared buffer, cleared at the start of every getTextToken; getGreekSymbol reads it
	 * afterwards, so that order of calls must hold.
	 */
	private static StringBuilder textToken = new StringBuilder();

	/**
	 * Skips spaces, picks the token kind from the first character, moves Position past the token
	 * and sets isLast when only spaces remain. Example on "f (x)" from 0: "f" is read, the line
	 * goes on, spaces are skipped to index 2, no quotes follow, '(' is found, so the token is
	 * FUNCTION_NAME "f" and Position ends at 3.
	 */
	public static Token getToken() {
		// Saved before spaces are skipped, so resetLastToken also puts the leading spaces back.
		previousPosition = Position;
		Token tkn = new Token();
		char symbol;
		int marker;

		cutSpaces();

		// ------Проверка на терминатор строки
		if (Position >= Line.length()) {
			tkn.type = END_OF_STRING;
			tkn.isLast = true;
		}

		else {
			symbol = Line.charAt(Position);

			// ------Число без знака
			if ((symbol >= '0' && symbol <= '9') || symbol == '.') {
				tkn.type = NUMBER;
				tkn.token = getTextToken(MODE_NUMBER);
				tkn.isLast = endOfString();
			} // ------

			// ------Переменная
			else if (((symbol >= 'a') && (symbol <= 'z')) || ((symbol >= 'A') && (symbol <= 'Z')) || symbol == '_' || (symbol >= '\u0391' && symbol <= '\u03A9')
					|| (symbol >= '\u03B1' && symbol <= '\u03C9')) {
				tkn.type = TEXT;
				tkn.token = getTextToken(MODE_TEXT);

				// Keyword tests run on the text after Greek-name replacement and are
				// case-sensitive, so "If" stays TEXT.
				if (tkn.token.equals("if")) {
					tkn.type = IF_STATEMENT;
					tkn.isLast = endOfString();
				}

				else if (tkn.token.equals("for")) {
					tkn.type = FOR_STATEMENT;
					tkn.isLast = endOfString();
				}

				else if (tkn.token.equals("while")) {
					tkn.type = WHILE_STATEMENT;
					tkn.isLast = endOfString();
				}

				else if (tkn.token.equals("end")) {
					tkn.type = END_STATEMENT;
					tkn.isLast = endOfString();
				}

				else if (tkn.token.equals("break")) {
					tkn.type = BREAK_STATEMENT;
					tkn.isLast = endOfString();
				}

				else if (tkn.token.equals("continue")) {
					tkn.type = CONTINUE_STATEMENT;
					tkn.isLast = endOfString();
				}

				else if (tkn.token.equals("else")) {
					tkn.type = ELSE_STATEMENT;
					tkn.isLast = endOfString();
				}

				else if (tkn.token.equals("new")) {
					tkn.type = NEW;
					tkn.isLast = endOfString();
				}

				else if (!endOfString()) {
					// Position right after the name, used to undo the lookahead when no suffix
					// follows.
					marker = Position;
					cutSpaces();
					// Counts quote marks after the name, e.g. "f''(x)" gives order 2 and
					// FUNCTION_DERIVATIVE, with Position left just before '('.
					tkn.order = getDerivativeOrder();// проверка на производную
					if (tkn.order != 0) {
						tkn.type = FUNCTION_DERIVATIVE;
						tkn.isLast = endOfString();
					}
					// проверка на функцию
					else if (Line.charAt(Position) == '(') {
						tkn.type = FUNCTION_NAME;
						Position++;
						tkn.isLast = endOfString();
					}
					// Проверка на массив
					else if (Line.charAt(Position) == '[') {
						tkn.type = ARRAY_NAME;
						Position++;
						tkn.isLast = endOfString();
					} else {
						Position = marker;
						tkn.isLast = false; // Положение всегда перевыставляется
					}

				} else {
					tkn.isLast = true;
				}

			} // ------
				// ------ +
			else if (symbol == '+') {
				tkn.type = PLUS;
				tkn.token = "+";
				Position++;
				tkn.isLast = endOfString();
			} // ------

			// ------ -
			else if (symbol == '-') {
				tkn.type = MINUS;
				tkn.token = "-";
				Position++;
				tkn.isLast = endOfString();
			} // ------

			// ------ *
			else if (symbol == '*') {
				tkn.type = MULTI;
				tkn.token = "*";
				Position++;
				tkn.isLast = endOfString();
			} // ------

			// ------ /
			else if (symbol == '/') {

				// '//' is checked before plain '/' with a bounds test, so a '/' at the end of the
				// line is DIVIDE.
				if (Position + 1 < Line.length() && Line.charAt(Position + 1) == '/') {
					tkn.type = COMMENT_STATEMENT;
					tkn.token = "//";
					Position += 2;
					tkn.isLast = endOfString();
				}

				else {
					tkn.type = DIVIDE;
					tkn.token = "/";
					Position++;
					tkn.isLast = endOfString();
				}

			} // ------

			// ------ (
			else if (symbol == '(') {
				tkn.type = OPEN_PARENTHESIS;
				tkn.token = "(";
				Position++;
				tkn.isLast = endOfString();
			} // ------

			// ------ )
			else if (symbol == ')') {
				tkn.type = CLOSE_PARENTHESIS;
				tkn.token = ")";
				Position++;
				tkn.isLast = endOfString();
			} // ------

			// ------ ^
			else if (symbol == '^') {
				tkn.type = POWER;
				tkn.token = "^";
				Position++;
				tkn.isLast = endOfString();
			} // ------

			// ------ ,
			else if (symbol == ',') {
				tkn.type = COMMA;
				tkn.token = ",";
				Position++;
				tkn.isLast = endOfString();
			} // ------

			// ------ [
			else if (symbol == '[') {
				tkn.type = OPEN_BRACKET;
				tkn.token = "[";
				Position++;
				tkn.isLast = endOfString();
			} // ------

			// ------ ]
			else if (symbol == ']') {
				tkn.type = CLOSE_BRACKET;
				tkn.token = "]";
				Position++;
				tkn.isLast = endOfString();
			} // ------

			// ------ {
			else if (symbol == '{') {
				tkn.type = OPEN_FIGURE_BRACKET;
				tkn.token = "{";
				Position++;
				tkn.isLast = endOfString();
			} // ------

			// ------ }
			else if (symbol == '}') {
				tkn.type = CLOSE_FIGURE_BRACKET;
				tkn.token = "}";
				Position++;
				tkn.isLast = endOfString();
			} // ------

			// ------:
			else if (symbol == ':') {
				tkn.type = COLON;
				tkn.token = ":";
				Position++;
				tkn.isLast = endOfString();
			} // ------

			// ------ ;
			else if (symbol == ';') {
				tkn.type = SEMICOLON;
				tkn.token = ";";
				Position++;
				tkn.isLast = endOfString();
			} // ------

			// ------ |
			else if (symbol == '|') {
				tkn.type = OR;
				tkn.token = "|";
				Position++;
				tkn.isLast = endOfString();
			} // ------

			// ------ &
			else if (symbol == '&') {
				tkn.type = AND;
				tkn.token = "&";
				Position++;
				tkn.isLast = endOfString();
			} // ------

			// ------ '
			else if (symbol == '\'') {
				tkn.type = DERIVATIVE;
				tkn.token = "'";
				Position++;
				tkn.isLast = endOfString();
			} // ------

			// ------ %
			else if (symbol == '%') {
				tkn.type = PERCENT;
				tkn.token = "%";
				Position++;
				tkn.isLast = endOfString();
			} // ------

			// ------ !=
			else if (symbol == '!') {

				// Two-character operators use a bounds-checked look one character ahead; without
				// '=' only one character is consumed.
				if (Position + 1 < Line.length() && Line.charAt(Position + 1) == '=') {
					tkn.type = NOT_EQUAL;
					tkn.token = "!=";
					Position += 2;
					tkn.isLast = endOfString();
				}

				else {
					tkn.type = NOT;
					tkn.token = "!";
					Position++;
					tkn.isLast = endOfString();
				}

			} // ------

			// ------ <=
			else if (symbol == '<') {

				if (Position + 1 < Line.length() && Line.charAt(Position + 1) == '=') {
					tkn.type = LESS_OR_EQUAL;
					tkn.token = "<=";
					Position += 2;
					tkn.isLast = endOfString();
				}

				else {
					tkn.type = LESS;
					tkn.token = "<";
					Position++;
					tkn.isLast = endOfString();
				}

			} // ------

			// ------ ==
			else if (symbol == '=') {

				if (Position + 1 < Line.length() && Line.charAt(Position + 1) == '=') {
					tkn.type = IS_EQUAL;
					tkn.token = "==";
					Position += 2;
					tkn.isLast = endOfString();
				}

				else {
					tkn.type = EQUAL_SIGN;
					tkn.token = "=";
					Position++;
					tkn.isLast = endOfString();
				}

			} // ------

			// ------ >=
			else if (symbol == '>') {

				if (Position + 1 < Line.length() && Line.charAt(Position + 1) == '=') {
					tkn.type = GREATER_OR_EQUAL;
					tkn.token = ">=";
					Position += 2;
					tkn.isLast = endOfString();
				}

				else {
					tkn.type = GREATER;
					tkn.token = ">";
					Position++;
					tkn.isLast = endOfString();
				}

			} // ------

			else {
				// Неизвестный символ
				tkn.type = ERR.NOT_FOUND;
				// The unknown character is skipped so repeated calls still move forward; the type
				// comes from ERR and isLast keeps its default.
				Position++;
			}

		}

		return tkn;

	}

	/*
	 * ------Increase Position until it is not pointed to a space ('' char)
	 */
	private static void cutSpaces() {
		// Only ' ' counts as a space, so tabs stop the skip; the loop never moves Position past
		// Line.length().
		char symbol;
		if (Position < Line.length()) {
			symbol = Line.charAt(Position);
			if (symbol == ' ') {
				while (symbol == ' ') {
					Position++;
					if (Position == Line.length()) {
						break;
					} else {
						symbol = Line.charAt(Position);
					}
				}
			}
		}

	}

	/*
	 * ------Посмотреть, не закончилась ли строка. Нужно, потому что после
	 * переменной может стоять открывающая скобка, а переход к функции всякие
	 * трудности вызывает
	 */
	private static boolean endOfString() {

		// Looks ahead without consuming: Position is restored in both branches, so a trailing "x
		// " gives true while the caller stays right after "x".
		int marker = Position;

		// Увеличить Position, пока он не смотрит на не-пробел
		cutSpaces();

		if (Position >= Line.length()) {
			Position = marker;
			return true;
		}

		else {
			Position = marker;
			return false;
		}

	}

	// ------
	// mode - число или текст
	private static String getTextToken(int mode) {
		// Requires Position < Line.length(). In number mode an 'e' or 'E' followed by a sign keeps
		// the sign: "1e-5" appends '1', 'e', then '-' by pre-incrementing Position, then '5',
		// giving "1e-5" with Position at 4.
		char symbol;
		textToken.setLength(0);

		symbol = Line.charAt(Position);

		while ((symbol >= '0' && symbol <= '9') || symbol == '.' || ((symbol >= 'a') && (symbol <= 'z')) || ((symbol >= 'A') && (symbol <= 'Z')) || symbol == '_' || (symbol >= '\u0391' && symbol <= '\u03A9') || (symbol >= '\u03B1' && symbol <= '\u03C9')) {
			textToken.append(symbol);

			if (mode == MODE_NUMBER && (symbol == 'e' || symbol == 'E')) {
				// Символ экспоненты оказался в конце строки
				if (Position + 1 == Line.length()) {
					Position++;
					break;
				}

				else if (Line.charAt(Position + 1) == '-' || Line.charAt(Position + 1) == '+') {
					textToken.append(Line.charAt(++Position));
				}

			}

			Position++;
			if (Position == Line.length()) {
				break;
			}

			symbol = Line.charAt(Position);
		}

		return processSpecialTokens();
	}

	/*
	 * Проверка строки на соответствие тексту
	 */
	public static boolean isIdentifier(String token) {
		// ASCII letters, digits and '_' only, not starting with a digit: "_1" and "a2" give true,
		// "1a", "" and null give false, and so does any Greek letter.
		boolean result = false;
		if (token != null && !token.isEmpty()) {
			char[] charSequence = token.toCharArray();

			for (char c : charSequence) {
				if ((c >= '0' && c <= '9') || (c >= 'a') && (c <= 'z') || ((c >= 'A') && (c <= 'Z')) || c == '_') {
				} else {
					return result;
				}
			}
			// Совсем уж числа тоже не подходят
			if (charSequence[0] >= '0' && charSequence[0] <= '9') {
				return result;
			} else {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Заменяет названия греческих букв на сами буквы
	 */
	private static String processSpecialTokens() {
		// Returns the Greek letter when the whole token is a known letter name, otherwise the
		// token text unchanged.
		String specialToken = getGreekSymbol();
		if (specialToken == null) {
			specialToken = textToken.toString();
		}
		return specialToken;
	}

	/**
	 * Возвращает греческую букву по её названию или null
	 */
	private static String getGreekSymbol() {
		// Exact, case-sensitive names: all-capital names give capital letters and all-small names
		// give small ones, while mixed case such as "Alpha" gives null and stays text.
		String token = textToken.toString();
		String greekSymbol;
		switch (token) {
		case "ALPHA":
			greekSymbol = "\u0391";
			break;
		case "BETTA":
			greekSymbol = "\u0392";
			break;
		case "GAMMA":
			greekSymbol = "\u0393";
			break;
		case "DELTA":
			greekSymbol = "\u0394";
			break;
		case "EPSILON":
			greekSymbol = "\u0395";
			break;
		case "ZETA":
			greekSymbol = "\u0396";
			break;
		case "ETA":
			greekSymbol = "\u0397";
			break;
		case "THETA":
			greekSymbol = "\u0398";
			break;
		case "IOTA":
			greekSymbol = "\u0399";
			break;
		case "KAPPA":
			greekSymbol = "\u039A";
			break;
		case "LAMBDA":
			greekSymbol = "\u039B";
			break;
		case "MU":
			greekSymbol = "\u039C";
			break;
		case "NU":
			greekSymbol = "\u039D";
			break;
		case "XI":
			greekSymbol = "\u039E";
			break;
		case "OMICRON":
			greekSymbol = "\u039F";
			break;
		case "PI":
			greekSymbol = "\u03A0";
			break;
		case "RHO":
			greekSymbol = "\u03A1";
			break;
		case "SIGMA":
			greekSymbol = "\u03A3";
			break;
		case "TAU":
			greekSymbol = "\u03A4";
			break;
		case "UPSILON":
			greekSymbol = "\u03A5";
			break;
		case "PHI":
			greekSymbol = "\u03A6";
			break;
		case "CHI":
			greekSymbol = "\u03A7";
			break;
		case "PSI":
			greekSymbol = "\u03A8";
			break;
		case "OMEGA":
			greekSymbol = "\u03A9";
			break;
		case "alpha":
			greekSymbol = "\u03B1";
			break;
		case "betta":
			greekSymbol = "\u03B2";
			break;
		case "gamma":
			greekSymbol = "\u03B3";
			break;
		case "delta":
			greekSymbol = "\u03B4";
			break;
		case "epsilon":
			greekSymbol = "\u03B5";
			break;
		case "zeta":
			greekSymbol = "\u03B6";
			break;
		case "eta":
			greekSymbol = "\u03B7";
			break;
		case "theta":
			greekSymbol = "\u03B8";
			break;
		case "iota":
			greekSymbol = "\u03B9";
			break;
		case "kappa":
			greekSymbol = "\u03BA";
			break;
		case "lambda":
			greekSymbol = "\u03BB";
			break;
		case "mu":
			greekSymbol = "\u03BC";
			break;
		case "nu":
			greekSymbol = "\u03BD";
			break;
		case "xi":
			greekSymbol = "\u03BE";
			break;
		case "omicron":
			greekSymbol = "\u03BF";
			break;
		case "pi":
			greekSymbol = "\u03C0";
			break;
		case "rho":
			greekSymbol = "\u03C1";
			break;
		case "sigma":
			greekSymbol = "\u03C3";
			break;
		case "tau":
			greekSymbol = "\u03C4";
			break;
		case "upsilon":
			greekSymbol = "\u03C5";
			break;
		case "phi":
			greekSymbol = "\u03C6";
			break;
		case "chi":
			greekSymbol = "\u03C7";
			break;
		case "psi":
			greekSymbol = "\u03C8";
			break;
		case "omega":
			greekSymbol = "\u03C9";
			break;
		default:
			greekSymbol = null;
			break;
		}
		return greekSymbol;
	}

	/**
	 * Start of the token most recently read by getToken; the nested getToken calls in
	 * getDerivativeOrder overwrite it, so that method saves and restores it.
	 */
	private static int previousPosition;

	/**
	 * Reads tokens while they are DERIVATIVE, counting them, so spaces between quotes are allowed;
	 * at the first other token, Position goes back to before that token and its spaces, leaving it
	 * unread.
	 */
	private static int getDerivativeOrder() {
		// Определение порядка производной
		// Запомнить позицию
		int order = 0;
		int previousPosition = Input.previousPosition;
		Token tkn;

		while (true) {
			int marker = Position;
			tkn = getToken();

			if (tkn.type == DERIVATIVE) {
				order++;
			} else {
				Position = marker;
				break;
			}

		}
		// Restores the start of the name token, so a later resetLastToken steps back over the
		// whole name with its quotes.
		Input.previousPosition = previousPosition;
		return order;

	}

	/**
	 * Возвращает индекс на начало прошлого токена
	 */
	static void resetLastToken() {
		// Goes back only one token; calling it twice in a row lands on the same place.
		Position = previousPosition;

	}

	/**
	 * Restarts at index 0 and collects the raw text between split tokens, spaces included, leaving
	 * the split tokens out. "a, b,c" split on COMMA gives "a", " b", "c"; a trailing ",", as in
	 * "a,", adds no empty piece, while a leading one, as in ",a", gives "" first.
	 */
	public static String[] splitStringByToken(int splitToken) {
		LinkedList<String> terms = new LinkedList<String>();
		int startPosition;
		Token blackBox;
		Position = 0;

		while (Position < Line.length()) {
			String term = "";
			while (true) {
				startPosition = Position;
				blackBox = getToken();

				if (blackBox.type == END_OF_STRING || blackBox.type == splitToken) {
					break;
				}
				// Copies the source text rather than token text, so Greek names and quotes stay as
				// written; "f(" is one FUNCTION_NAME token and is never split on OPEN_PARENTHESIS.
				term += Line.substring(startPosition, Position);
			}
			terms.addLast(term);
		}

		return terms.toArray(new String[terms.size()]);

	}

	/**
	 * Token codes lie in 0..99; any other value is treated as another kind of message.
	 */
	public static boolean isTokenMessage(int message) {
		return (message >= 0 && message <= 99);

	}

	static {
		// Код -100 означает, что закрывающий токен ожидаемый и ошибки нет
		HashMap<Integer, Integer> temp;
		// The two variable modes share this one map, and every map has the same five keys;
		// readArguments only ever passes one of these five types, so the lookup always finds an
		// entry.
		temp = new HashMap<Integer, Integer>();
		temp.put(CLOSE_PARENTHESIS, ERR.WELL_DONE);
		temp.put(CLOSE_BRACKET, ERR.MISSING_CLOSING_PARENTHESIS);
		temp.put(CLOSE_FIGURE_BRACKET, ERR.MISSING_CLOSING_PARENTHESIS);
		temp.put(GREATER, ERR.MISSING_CLOSING_PARENTHESIS);
		temp.put(END_OF_STRING, ERR.MISSING_CLOSING_PARENTHESIS);
		messageMap.put(ARG.FORMAL_VARIABLES, temp);
		messageMap.put(ARG.VARIABLES, temp);

		temp = new HashMap<Integer, Integer>();
		temp.put(CLOSE_PARENTHESIS, ERR.MISSING_BRACKET);
		temp.put(CLOSE_BRACKET, ERR.WELL_DONE);
		temp.put(CLOSE_FIGURE_BRACKET, ERR.MISSING_BRACKET);
		temp.put(GREATER, ERR.MISSING_BRACKET);
		temp.put(END_OF_STRING, ERR.MISSING_BRACKET);
		messageMap.put(ARG.INDEXES, temp);

		temp = new HashMap<Integer, Integer>();
		temp.put(CLOSE_PARENTHESIS, ERR.MISSING_ANGLE_BRACKET);
		temp.put(CLOSE_BRACKET, ERR.MISSING_ANGLE_BRACKET);
		temp.put(CLOSE_FIGURE_BRACKET, ERR.MISSING_ANGLE_BRACKET);
		temp.put(GREATER, ERR.WELL_DONE);
		temp.put(END_OF_STRING, ERR.MISSING_ANGLE_BRACKET);
		messageMap.put(ARG.VECTOR_DEF_RANGE, temp);

		temp = new HashMap<Integer, Integer>();
		temp.put(CLOSE_PARENTHESIS, ERR.MISSING_FIGURE_BRACKET);
		temp.put(CLOSE_BRACKET, ERR.MISSING_FIGURE_BRACKET);
		temp.put(CLOSE_FIGURE_BRACKET, ERR.WELL_DONE);
		temp.put(GREATER, ERR.MISSING_FIGURE_BRACKET);
		temp.put(END_OF_STRING, ERR.MISSING_FIGURE_BRACKET);
		messageMap.put(ARG.MATRIX_DEF_RANGE, temp);

	}

	/**
	 * Считывает список из выражений или переменных
	 */
	public static LinkedList<Variable> readArguments(int mode) throws InputParseException {
		// The first token type is read to find an empty list, then pushed back. In each later
		// round, message holds the token that ended the previous element: a separator labels that
		// element, while a closer or END_OF_STRING ends the list through processErrorCode. On the
		// first round the list is empty, so that check is skipped.
		Variable argument = null;
		LinkedList<Variable> argumentList = new LinkedList<Variable>();
		int message = getToken().type;

		// Считываем пустой список
		if (message == CLOSE_PARENTHESIS || message == CLOSE_BRACKET || message == CLOSE_FIGURE_BRACKET || message == CLOSE_ANGLE_BRACKET || message == END_OF_STRING) {
			// Even an empty list must end with the closer expected by the mode, else an exception
			// is thrown.
			processErrorCode(mode, message);
			return argumentList;
		}

		else {
			resetLastToken();
		}

		// ------Цикл считывания элементов
		while (true) {
			// ------Разделитель между элементами списка
			if (!argumentList.isEmpty()) {
				switch (message) {
				case END_OF_STRING:
					processErrorCode(mode, message);
					return argumentList;
				case COMMA: {
					if (argument != null) {
						argument.setLabel(COMMA);
					}
					break;
				}
				case SEMICOLON: {
					// ';' is allowed only in MATRIX_DEF_RANGE and ':' in both range modes; in any
					// other mode they throw BAD_SYNTAX.
					if (mode == ARG.MATRIX_DEF_RANGE) {
						if (argument != null) {
							argument.setLabel(SEMICOLON);
						}
					} else {
						throw new InputParseException(ERR.BAD_SYNTAX);
					}
					break;
				}
				case COLON: {
					if (mode == ARG.VECTOR_DEF_RANGE || mode == ARG.MATRIX_DEF_RANGE) {
						if (argument != null) {
							argument.setLabel(COLON);
						}
					} else {
						throw new InputParseException(ERR.BAD_SYNTAX);
					}
					break;
				}
				case CLOSE_PARENTHESIS: {
					processErrorCode(mode, message);
					return argumentList;
				}
				case CLOSE_BRACKET: {
					processErrorCode(mode, message);
					return argumentList;
				}
				case CLOSE_FIGURE_BRACKET: {
					processErrorCode(mode, message);
					return argumentList;
				}
				case CLOSE_ANGLE_BRACKET: {
					processErrorCode(mode, message);
					return argumentList;
				}
				default: {
					// Any other ending token, such as a comparison that left an element empty, is
					// thrown with its token code as key.
					throw new InputParseException(message);
				}
				}
			}

			// ------
			argument = new Variable("");
			argument.isValid = true;

			// Все функции считываются как текст, но могут задаваться в виде
			// выражений
			if (mode == ARG.FORMAL_VARIABLES) {
				// A TEXT token supplies the name and the token after it ends the element; any
				// other token becomes the ending token itself, leaving an argument with an empty
				// name.
				Token blackBox = getToken();

				switch (blackBox.type) {
				case TEXT: {
					argument.setName(blackBox.token);
					message = getToken().type;
					break;
				}
				default: {
					message = blackBox.type;
					break;
				}
				}

			}

			else {
				int startPosition, endPosition;
				Tree tree = new Tree();
				message = getToken().type;

				switch (message) {
				case COMMA:
				case COLON:
				case SEMICOLON:
				case CLOSE_PARENTHESIS:
				case CLOSE_BRACKET:
				case CLOSE_FIGURE_BRACKET:
				case CLOSE_ANGLE_BRACKET:
				case NOT_EQUAL:
				case IS_EQUAL:
				case GREATER_OR_EQUAL:
				case LESS_OR_EQUAL:
				case OR:
				case AND:
				// These tokens cannot start an expression, so the element stays without a tree and
				// the token ends it.
				case IF_STATEMENT: {
					break;
				}
				default: {
					resetLastToken();
					startPosition = Position;
					try {
						tree.parse(false);
						// When parse returns normally, the element ran to the end of the line, so
						// the next round ends the list on END_OF_STRING.
						message = END_OF_STRING;
					} catch (InputParseException ipe) {
						// The exception key carries the token parse stopped at; only codes that
						// ERR marks as errors are rethrown.
						message = ipe.getKey();
						if (ERR.isErrorMessage(message)) {
							throw ipe;
						}
					}

					endPosition = Position;
					// The name runs from startPosition to one character before where parse left
					// Position, e.g. start 1 and Position 5 give Line.substring(1, 4).
					argument.setName(Line.substring(startPosition, endPosition - 1));
					argument.addTree(tree);
					break;
				}
				}

			}

			argumentList.addLast(argument);

		}

	}

	/**
	 * Every argument must be non-empty, or BAD_ARRAY_INDEX is thrown; the first tree of each is
	 * validated against parentBlock or null. Using &= still validates every argument after a false
	 * one, and an empty list gives true.
	 */
	public static boolean validateArguments(LinkedList<Variable> argumentList, Block parentBlock) throws InputParseException {
		boolean isValid = true;
		MathUnit clientComponent;

		for (Variable argument : argumentList) {
			if (argument.isEmpty()) {
				throw new InputParseException(ERR.BAD_ARRAY_INDEX);
			}

			else {
				if (parentBlock != null) {
					clientComponent = parentBlock;
				}

				else {
					clientComponent = null;
				}

				isValid &= argument.getTree().getFirst().validate(clientComponent);
			}

		}

		return isValid;

	}

	private static void processErrorCode(int mode, int tokenType) throws InputParseException {
		// Unboxing the looked-up code needs mode to be one of the five modes put in the static
		// block; the exception is thrown unless the code equals ERR.WELL_DONE.
		int message = messageMap.get(mode).get(tokenType);
		if (message != ERR.WELL_DONE) {
			throw new InputParseException(message);
		}
	}

	public static String generateRandomString(int length) {

		return RandomAlphaNumericString.generateRandomString(length);
	}

	/**
	 * Draws from 62 characters: small letters, capitals, then digits.
	 */
	private static class RandomAlphaNumericString {
		private static final String lowerCaseCharacters = "abcdefghijklmnopqrstuvwxyz";
		private static final String upperCaseCharacters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		private static final String numbers = "0123456789";
		private static final String charSet = lowerCaseCharacters + upperCaseCharacters + numbers;
		private static final int size = charSet.length();

		static String generateRandomString(int length) {
			int index;
			// Length 0 gives an empty string; a negative length makes the array allocation throw
			// NegativeArraySizeException.
			char[] buf = new char[length];
			for (int i = 0; i < length; i++) {
				// Math.random() is below 1, so the product is below 61 and rounds to 0..61, always
				// a valid index; e.g. 0.99 gives 60.39, rounded to 60.
				index = (int) Math.round(Math.random() * (size - 1));
				buf[i] = charSet.charAt(index);
			}
			return new String(buf);
		}
	}

}
