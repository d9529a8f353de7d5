/*
 * Shared string constants that callers can reference by name instead of repeating literals:
 * punctuation and whitespace, single uppercase letters, a few short multi-letter tokens, and a
 * charset name.
 */
package bse.util;

public interface StaticStringInterface {

	public static final String DOT = ".";
	public static final String EMPTY = "";
	public static final String SLASH = "/";
	public static final String SPACE = " ";
	/**
	 * Despite the name, this holds a newline character, not a slash followed by n.
	 */
	public static final String SLASH_N = "\n";
	public static final String QUOTE = "'";

	/**
	 * Each letter constant's value is its own name, and only some letters of the alphabet are
	 * present.
	 */
	public static final String A = "A";
	public static final String C = "C";
	public static final String D = "D";
	public static final String F = "F";
	public static final String H = "H";
	public static final String I = "I";
	public static final String N = "N";
	public static final String O = "O";
	public static final String P = "P";
	public static final String Q = "Q";
	public static final String R = "R";
	public static final String S = "S";
	public static final String T = "T";
	public static final String U = "U";
	public static final String V = "V";
	public static final String W = "W";
	public static final String X = "X";
	public static final String Y = "Y";

	public static final String CS = "CS";
	public static final String BPC = "BPC";
	public static final String BI = "BI";
	
	public static final String ID = "ID";

	/**
	 * This is the standard Java charset name, accepted by String.getBytes and the String
	 * constructor that takes a charset name.
	 */
	public static final String UTF_16 = "UTF-16";
}
