/*
 * Reuses PDFTextStripper page by page: the constructor fixes the output encoding and start page,
 * setOutput points the inherited output at the caller's Writer, and processPage sends one page's
 * content stream through the inherited processing.
 */
package org.apache.pdfbox.util;

import java.io.IOException;
import java.io.Writer;
import java.util.Properties;

import org.apache.pdfbox.pdmodel.PDPage;

/**
 * Extracts the text of single pages, without a whole document, into the output that setOutput
 * sets.
 */
public class OnePagePDFTextStripper extends PDFTextStripper {

	public OnePagePDFTextStripper(String encoding, Properties props) throws IOException {
		super(props);
		outputEncoding = encoding;
		// processPage skips pages before the start page, and no page is counted here.
		setStartPage(0);
	}

	public void setOutput(Writer output) {
		this.output = output;
	}

	public void processPage(PDPage page) throws IOException {
		processPage(page, page.getContents().getStream());
	}
}
