package elteto.parser;

/**
 * A model or property that cannot be read. The message names where (template, label, line) and
 * what was found.
 */
public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParseException(String message) {
		super(message);
	}
}
