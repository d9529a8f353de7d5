/*
 * Process-wide holder for a page count and a PDF file, kept on the Application object so any
 * activity can read or replace them.
 */
package ch.ixvivex.pdf2speech.activitys;

import android.app.Application;

import java.io.File;

public class ApplicationDataHolder extends Application {

	/**
	 * Starts at 0, and pdf starts null, until a setter runs.
	 */
	int pagesToDisplay = 0;
	
	
	public int getPagesToDisplay() {
		return pagesToDisplay;
	}

	public void setPagesToDisplay(int pagesToDisplay) {
		this.pagesToDisplay = pagesToDisplay;
	}

	File pdf;

	public File getPdf() {
		return pdf;
	}

	public void setPdf(File pdf) {
		this.pdf = pdf;
	}
	
}
