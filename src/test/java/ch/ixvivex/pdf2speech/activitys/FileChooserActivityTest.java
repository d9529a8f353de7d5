/*
 * Checks the chooser end to end, using a temporary folder as external storage: the filter and
 * order of the listing, moving into a subfolder and back through "../", and picking a PDF so that
 * it is stored and the reading screen starts. The helpers read the adapter's labels and click
 * through the ListView, so every position in the test is an adapter position.
 */
package ch.ixvivex.pdf2speech.activitys;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.TextView;

import ch.ixvivex.pdfspeaker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileChooserActivityTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void listsFoldersAndPdfsOpensFoldersAndPicksAPdf() throws Exception {
        File docs = storage.newFolder("docs");
        // The upper-case extension checks that the filter ignores case.
        new File(docs, "inner.PDF").createNewFile();
        File book = storage.newFile("book.pdf");
        // notes.txt must be left out of the listing.
        storage.newFile("notes.txt");
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());

        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class).setup().get();
        assertEquals(storage.getRoot().getPath(), ((TextView) chooser.findViewById(R.id.path)).getText().toString());
        // "../" comes first because the temporary root has a parent, and book.pdf sorts before
        // docs because File ordering compares paths.
        assertEquals(Arrays.asList("../", "book.pdf", "docs/"), entries(chooser));

        // Position 2 is "docs/".
        click(chooser, 2);
        assertEquals(docs.getPath(), ((TextView) chooser.findViewById(R.id.path)).getText().toString());
        assertEquals(Arrays.asList("../", "inner.PDF"), entries(chooser));
        // Position 0 is "../", which leads back to the root.
        click(chooser, 0);
        assertEquals(Arrays.asList("../", "book.pdf", "docs/"), entries(chooser));

        // Position 1 is book.pdf.
        click(chooser, 1);
        Intent started = shadowOf(chooser).getNextStartedActivity();
        assertEquals(Text2SpeechActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(book, ((ApplicationDataHolder) RuntimeEnvironment.getApplication()).getPdf());
    }

    private static List<String> entries(FileChooserActivity chooser) {
        ListAdapter adapter = chooser.getListAdapter();
        List<String> entries = new ArrayList<String>();
        for (int position = 0; position < adapter.getCount(); position++) {
            entries.add((String) adapter.getItem(position));
        }
        return entries;
    }

    private static void click(FileChooserActivity chooser, int position) {
        // With a null view, the click still reaches onListItemClick through the ListView; the id
        // equals the position, as ArrayAdapter's item ids do.
        chooser.getListView().performItemClick(null, position, position);
    }
}
