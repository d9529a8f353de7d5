/*
 * Drives Text2SpeechActivity through Robolectric on PDFs built with PDFBox in a temporary folder.
 * It covers paging, error pages, the large-file path, speaking in parts, the menu, saving to WAV
 * and going back. Pages load on a loader thread, so the helpers poll the WebView's last loaded
 * HTML and the progress bar, idling the main looper between rounds. Speech goes to
 * ShadowTextToSpeech, whose init listener the tests fire themselves through initialisedEngine.
 */
package ch.ixvivex.pdf2speech.activitys;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;

import ch.ixvivex.pdfspeaker.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Text2SpeechActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void showsPageOneAndMovesBetweenPages() throws Exception {
        // The first page holds characters that HTML encodes, so this checks that the page is
        // escaped before it is shown: < > & become entities while % and # stay.
        Text2SpeechActivity activity = open(save(document("First page <text> & 50% #1", "Second page text"), "two.pdf"));
        assertPage(shown(activity), "Page 1", "First page &lt;text&gt; &amp; 50% #1");

        assertPage(afterClick(activity, R.id.next), "Page 2", "Second page text");
        // Next on the last page keeps page 2, and previous on page 1 keeps page 1. A fresh load
        // must still happen, or afterClick waits out all its rounds and fails.
        assertPage(afterClick(activity, R.id.next), "Page 2", "Second page text");
        assertPage(afterClick(activity, R.id.previous), "Page 1", "First page &lt;text&gt;");
        assertPage(afterClick(activity, R.id.previous), "Page 1", "First page &lt;text&gt;");

        EditText inputPage = activity.findViewById(R.id.inputPage);
        inputPage.setText("2");
        // IME_ACTION_SEND on the page field jumps to the typed page number.
        assertPage(awaitLoad(activity, () -> inputPage.onEditorAction(EditorInfo.IME_ACTION_SEND)), "Page 2",
                "Second page text");
        // Input that is not a number leaves the field showing the current page again, "2".
        inputPage.setText("two");
        inputPage.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("2", inputPage.getText().toString());
    }

    @Test
    public void unreadableAndEncryptedFilesShowTheirMessage() throws Exception {
        // No file is created here, so opening fails and the page shows an error with the
        // filenotfound text.
        String missing = shown(open(new File(folder.getRoot(), "missing.pdf")));
        assertTrue(missing.contains("Error"));
        assertTrue(missing.contains(RuntimeEnvironment.getApplication().getString(R.string.filenotfound)));

        PDDocument encrypted = document("Secret text");
        // The saved file is encrypted, so the screen must show the encrypted notice and none of
        // the page text.
        encrypted.protect(new StandardProtectionPolicy("owner", "", new AccessPermission()));
        String shown = shown(open(save(encrypted, "encrypted.pdf")));
        assertTrue(shown.contains("Encrypted! Cannot read the PDF"));
        assertFalse(shown.contains("Secret text"));
    }

    @Test
    public void largeFileLoadsOnePageAtATime() throws Exception {
        PDDocument large = document("First <of> three", "Second of three", "Third of three");
        // Unfiltered metadata takes the file over the 2 MiB at which the quick parser takes over.
        large.getDocumentCatalog().setMetadata(new PDMetadata(large, new ByteArrayInputStream(new byte[3 << 20]), false));
        File pdf = save(large, "large.pdf");
        // 2097152 bytes is 2 MiB; the 3 << 20 = 3145728 metadata bytes pass that size on their
        // own.
        assertTrue(pdf.length() > 2097152);

        Text2SpeechActivity activity = open(pdf);
        assertPage(shown(activity), "Page 1", "First &lt;of&gt; three");
        String second = afterClick(activity, R.id.next);
        assertPage(second, "Page 2", "Second of three");
        // Page 2's HTML holds only page 2, so pages reach the screen one at a time and not as the
        // whole text.
        assertFalse(second.contains("First"));

        initialisedEngine();
        // Speaking starts from the page on screen, page 2; once the engine reports the first part
        // as spoken, that part turns gray under its header.
        activity.findViewById(R.id.button_ok).performClick();
        assertTrue(shownAsSpoken(activity).contains("Page 2<br><br><span style=\"color:gray\">Second of three"));
    }

    @Test
    public void speakerReadsThePageInPartsThenTheNextPage() throws Exception {
        StringBuilder longText = new StringBuilder();
        // Thirty lines of about 54 characters give roughly 1600 characters, more than one
        // 1000-character part.
        for (int line = 0; line < 30; line++) {
            longText.append("Line ").append(line).append(" of the first page, which is read aloud & shown\n");
        }
        Text2SpeechActivity activity = open(save(document(longText.toString(), "Second page text"), "long.pdf"));
        ShadowTextToSpeech engine = initialisedEngine();

        activity.findViewById(R.id.button_ok).performClick();
        List<String> spoken = engine.getSpokenTextList();
        // Three utterances: the first 1000 characters, the rest of the page, and then a lone
        // space.
        assertEquals(3, spoken.size());
        assertEquals(1000, spoken.get(0).length());
        assertEquals(" ", spoken.get(2));

        // The part reported as spoken is gray and the next part is plain; both are HTML-encoded,
        // as the whole page is.
        assertTrue(shownAsSpoken(activity).contains("Page 1<br><br><span style=\"color:gray\">"
                + TextUtils.htmlEncode(spoken.get(0)) + "</span>" + TextUtils.htmlEncode(spoken.get(1)) + "</body>"));

        // Reaching the next page involves the loader thread, so the loop idles and sleeps for up
        // to 200 rounds of 20 ms, about 4 s, until page 2's text has been spoken.
        for (int round = 0; round < 200 && !engine.getSpokenTextList().toString().contains("Second page text"); round++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(engine.getSpokenTextList().toString().contains("Second page text"));
        // One more idle lets the posted display of page 2 reach the WebView.
        shadowOf(getMainLooper()).idle();
        assertTrue(shown(activity).contains("Page 2"));
        // Once the last page's end marker is spoken, reading stops there.
        assertEquals(android.R.drawable.ic_lock_silent_mode_off,
                shadowOf(activity.findViewById(R.id.button_ok).getBackground()).getCreatedFromResId());
    }

    @Test
    public void menuSetsSpeechRateAndLanguage() throws Exception {
        Text2SpeechActivity activity = open(save(document("Menu page"), "menu.pdf"));
        // Marks Spanish as available in the shadow, so the activity's request for it succeeds.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es"));
        ShadowTextToSpeech engine = initialisedEngine();

        // Item 205 selects Spanish and item 100 selects the slow rate, as the asserts and toasts
        // show.
        shadowOf(activity).clickMenuItem(205);
        assertEquals("es", engine.getCurrentLanguage().getLanguage());
        assertEquals("Castellano !", ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(100);
        assertEquals("SpeechRate = Slow", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveWritesEachPartAsWav() throws Exception {
        Text2SpeechActivity activity = open(save(document("Page to save"), "saved.pdf"));
        // The file is named after the PDF with _1 for the first part, inside mypdfspeaker in
        // external storage, while the toast names it without the part number.
        activity.findViewById(R.id.save).performClick();

        File wav = new File(Environment.getExternalStorageDirectory(), "mypdfspeaker/saved.pdf_1.wav");
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals(wav, engine.getLastSynthesizeToFile());
        assertTrue(engine.getLastSynthesizeToFileText().contains("Page to save"));
        // The activity creates the mypdfspeaker folder itself.
        assertTrue(wav.getParentFile().isDirectory());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("/mypdfspeaker/saved.pdf.wav saved!"));
    }

    @Test
    public void backStopsSpeechAndOpensTheLauncherScreen() throws Exception {
        Text2SpeechActivity activity = open(save(document("Back page"), "back.pdf"));
        // Going back shuts the engine down and explicitly starts the chooser.
        activity.onBackPressed();

        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
        assertEquals(FileChooserActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static void assertPage(String html, String header, String text) {
        // The header must be followed by the two line breaks that separate it from the text.
        assertTrue(html, html.contains(header + "<br><br>"));
        assertTrue(html, html.contains(text));
    }

    private static ShadowTextToSpeech initialisedEngine() {
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Reports a successful init to the activity's listener, as a real engine would once it has
        // started.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return engine;
    }

    private PDDocument document(String... pages) throws Exception {
        PDDocument document = new PDDocument();
        for (String text : pages) {
            PDPage page = new PDPage();
            document.addPage(page);
            PDPageContentStream content = new PDPageContentStream(document, page);
            content.beginText();
            content.setFont(PDType1Font.HELVETICA, 10);
            content.moveTextPositionByAmount(20, 760);
            // Lines are drawn one by one because drawString draws no line break.
            for (String line : text.split("\n")) {
                content.drawString(line);
                content.moveTextPositionByAmount(0, -12);
            }
            content.endText();
            content.close();
        }
        return document;
    }

    private File save(PDDocument document, String name) throws Exception {
        File file = new File(folder.getRoot(), name);
        document.save(file);
        // Closing releases the document; the activity reads only the saved file.
        document.close();
        return file;
    }

    private static Text2SpeechActivity open(File pdf) {
        ((ApplicationDataHolder) RuntimeEnvironment.getApplication()).setPdf(pdf);
        Text2SpeechActivity activity = Robolectric.buildActivity(Text2SpeechActivity.class).setup().get();
        // Passing null as the earlier load means any page counts, so this waits for the first
        // page, even if it is an error page.
        awaitPageAfter(activity, null);
        return activity;
    }

    private static String shown(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
    }

    /** Lets the engine report the first part spoken, and returns the page then shown. */
    private static String shownAsSpoken(Activity activity) {
        // Runs at most 10 main-thread tasks, one at a time, and stops once a gray part appears, so
        // the later callbacks have not yet moved the display on.
        for (int task = 0; task < 10 && !shown(activity).contains("gray"); task++) {
            shadowOf(getMainLooper()).runOneTask();
        }
        return shown(activity);
    }

    private static String afterClick(Activity activity, int button) {
        return awaitLoad(activity, () -> activity.findViewById(button).performClick());
    }

    /** Runs the action, then waits until the loader thread has shown a page and ended, and returns that page. */
    private static String awaitLoad(Activity activity, Runnable action) {
        // Taken before the action, so the wait can tell a new load from the old one.
        ShadowWebView.LoadDataWithBaseURL before =
                shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadDataWithBaseURL();
        action.run();
        return awaitPageAfter(activity, before);
    }

    private static String awaitPageAfter(Activity activity, ShadowWebView.LoadDataWithBaseURL before) {
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webview));
        ProgressBar progressBar = activity.findViewById(R.id.progressBar);
        // At most 1000 rounds of 20 ms, about 20 s, before the test fails.
        for (int round = 0; round < 1000; round++) {
            // Read before idling: the bar is shown before the page loads, so a new page with the
            // bar gone after idling means the loader has ended.
            ShadowWebView.LoadDataWithBaseURL loaded = webView.getLastLoadDataWithBaseURL();
            shadowOf(getMainLooper()).idle();
            // Compares by identity, so even the same page loaded again counts as new.
            if (loaded != before && progressBar.getVisibility() == ProgressBar.GONE) {
                return loaded.data;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("no page loaded");
        // Only reached after fail has thrown, but the compiler still needs a return.
        return null;
    }
}
