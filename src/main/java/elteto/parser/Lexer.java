/*
 * Turns one piece of model text into tokens, each tagged with its kind and the line it starts on,
 * for LabelParser to read. It scans left to right, choosing a branch by the current character:
 * newline, other white space, comment, word, number or operator. An EOF token is always appended,
 * so the list is never empty.
 */
package elteto.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Splits the text of one label or declaration section into tokens. Comments and white space are
 * dropped.
 */
class Lexer {

	/**
	 * One token. kind is "ID", "INT", "DOUBLE", "EOF", or the keyword or operator itself.
	 */
	static class Tok {
		final String kind;
		final String text;
		final int line;

		Tok(String kind, String text, int line) {
			this.kind = kind;
			this.text = text;
			this.line = line;
		}
	}

	static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("int", "bool", "double", "clock",
			"chan", "void", "scalar", "struct", "typedef", "const", "urgent", "broadcast", "meta", "true",
			"false", "if", "else", "while", "do", "for", "return", "forall", "exists", "sum", "imply", "and",
			"or", "not", "system", "priority"));

	/**
	 * Longer operators come before their prefixes, so the longest one matches.
	 */
	static final String[] OPERATORS = { "-->", "<<=", ">>=", "==", "!=", "<=", ">=", "&&", "||", "++",
			"--", "+=", "-=", "*=", "/=", "%=", "&=", "|=", "^=", "<<", ">>", ":=", "<?", ">?", "+", "-", "*",
			"/", "%", "<", ">", "=", "!", "&", "|", "^", "?", ":", ";", ",", ".", "(", ")", "[", "]", "{",
			"}" };

	static List<Tok> tokenize(String text, String where) throws ParseException {
		List<Tok> tokens = new ArrayList<>();
		int line = 1;
		int i = 0;
		int n = text.length();
		while (i < n) {
			char c = text.charAt(i);
			// Only '\n' advances the line count; '\r' and other white space are skipped in the
			// next branch.
			if (c == '\n') {
				line++;
				i++;
			} else if (Character.isWhitespace(c)) {
				i++;
			} else if (text.startsWith("//", i)) {
				// Stops at the newline without consuming it, so the newline branch still counts
				// that line.
				while (i < n && text.charAt(i) != '\n') {
					i++;
				}
			} else if (text.startsWith("/*", i)) {
				int end = text.indexOf("*/", i + 2);
				if (end < 0) {
					throw new ParseException(where + ", line " + line + ": comment is not closed");
				}
				// Counts the newlines inside the comment, so later tokens keep correct line
				// numbers.
				for (int k = i; k < end; k++) {
					if (text.charAt(k) == '\n') {
						line++;
					}
				}
				i = end + 2;
			} else if (Character.isLetter(c) || c == '_') {
				int start = i;
				while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_')) {
					i++;
				}
				String word = text.substring(start, i);
				tokens.add(new Tok(KEYWORDS.contains(word) ? word : "ID", word, line));
			} else if (Character.isDigit(c)) {
				int start = i;
				boolean isDouble = false;
				while (i < n && Character.isDigit(text.charAt(i))) {
					i++;
				}
				// A dot belongs to the number only when a digit follows: "3.5" is one DOUBLE,
				// while "3." gives INT "3" then ".".
				if (i + 1 < n && text.charAt(i) == '.' && Character.isDigit(text.charAt(i + 1))) {
					isDouble = true;
					i++;
					while (i < n && Character.isDigit(text.charAt(i))) {
						i++;
					}
				}
				if (i < n && (text.charAt(i) == 'e' || text.charAt(i) == 'E')) {
					int k = i + 1;
					if (k < n && (text.charAt(k) == '+' || text.charAt(k) == '-')) {
						k++;
					}
					// The exponent is taken only when a digit follows the optional sign: "2e-3" is
					// a DOUBLE, but "2e" gives INT "2" then ID "e".
					if (k < n && Character.isDigit(text.charAt(k))) {
						isDouble = true;
						i = k;
						while (i < n && Character.isDigit(text.charAt(i))) {
							i++;
						}
					}
				}
				tokens.add(new Tok(isDouble ? "DOUBLE" : "INT", text.substring(start, i), line));
			} else {
				String op = null;
				// The first match wins and longer operators come first, so "a-->b" yields "-->"
				// rather than "--" then ">".
				for (String o : OPERATORS) {
					if (text.startsWith(o, i)) {
						op = o;
						break;
					}
				}
				if (op == null) {
					throw new ParseException(where + ", line " + line + ": unexpected character '" + c + "'");
				}
				tokens.add(new Tok(op, op, line));
				i += op.length();
			}
		}
		// The EOF token carries the last line, so errors at the end of the text report it.
		tokens.add(new Tok("EOF", "", line));
		return tokens;
	}
}
