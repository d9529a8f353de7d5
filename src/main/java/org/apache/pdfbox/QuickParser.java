/*
 * Exposes the inherited initialParse as the public minimumParse, so a caller can read the
 * document's structure first and then fetch pages one by one through the parser.
 */
package org.apache.pdfbox;

import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdfparser.NonSequentialPDFParser;

/**
 * Reads a large PDF lazily: minimumParse reads the xref, trailer and catalogue only, and pages are
 * parsed one at a time through getPage.
 */
public class QuickParser extends NonSequentialPDFParser {

	public static List<Long> parse_timer;
	public static List<Long> sort_timer;

	public QuickParser(String path) throws IOException {
		super(path);
	}

	public void minimumParse() throws IOException {
		initialParse();
	}
}
