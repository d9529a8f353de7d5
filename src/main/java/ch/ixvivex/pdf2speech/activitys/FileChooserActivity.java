/*
 * Lets the user walk external storage folder by folder and hand a chosen PDF to the reading
 * screen. showFolder rebuilds entries and the adapter's labels side by side in the same order, so
 * a clicked position indexes straight into entries. A folder click calls showFolder again, which
 * replaces both.
 */
package ch.ixvivex.pdf2speech.activitys;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.ixvivex.pdfspeaker.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The launcher screen. Lists "../", then the folders and PDF files of a folder; a folder is listed
 * in turn, a PDF is kept in ApplicationDataHolder and opened in Text2SpeechActivity.
 */
public class FileChooserActivity extends ListActivity {

	private static final String PARENT = "../";
	// The files behind the listed entries, in list order.
	private final List<File> entries = new ArrayList<File>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_file);
		showFolder(Environment.getExternalStorageDirectory());
	}

	private void showFolder(File folder) {
		((TextView) findViewById(R.id.path)).setText(folder.getPath());
		// Cleared first so that no position from the previous folder survives into this listing.
		entries.clear();
		List<String> names = new ArrayList<String>();
		// A root folder has no parent, so it gets no "../" row and every other row moves up by one
		// position.
		if (folder.getParentFile() != null) {
			entries.add(folder.getParentFile());
			names.add(PARENT);
		}
		File[] files = folder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				// The extension test ignores case, so a file named "inner.PDF" is listed too.
				return file.isDirectory() || file.getName().toLowerCase().endsWith(".pdf");
			}
		});
		// listFiles gives null for a folder that cannot be read; then at most the "../" row is
		// shown.
		if (files != null) {
			// File order compares paths, so folders and PDFs are mixed together, for example
			// "book.pdf" before "docs/".
			Arrays.sort(files);
			for (File file : files) {
				entries.add(file);
				names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, R.layout.row, R.id.rowtext, names));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		File file = entries.get(position);
		if (file.isDirectory()) {
			showFolder(file);
		} else {
			((ApplicationDataHolder) getApplication()).setPdf(file);
			startActivity(new Intent(this, Text2SpeechActivity.class));
		}
	}
}
