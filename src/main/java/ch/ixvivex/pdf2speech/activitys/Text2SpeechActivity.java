/*
 * Shows the text of a PDF in a WebView and reads it aloud with Android TextToSpeech, one page
 * range at a time. readPDF starts one of two background loaders, chosen by file size. Each loader
 * extracts the text of the pages from pageNumber onward, splits it into 1000-character parts in
 * splittedSprachausgabe, renders it as HTML through showPage, and speaks it again if speakOut is
 * set. speak queues each part under an offset-based utterance id and then queues an end marker.
 * onUtteranceCompleted greys out the text spoken so far and, on the marker, advances pageNumber
 * and reloads, so reading runs on to the last page. The loader threads and the UI thread share
 * pageNumber, the parsers, splittedSprachausgabe and the processRunning flag, which blocks a new
 * load or button action while a load runs.
 */
package ch.ixvivex.pdf2speech.activitys;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ch.ixvivex.pdfspeaker.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.pdfbox.QuickParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.util.OnePagePDFTextStripper;
import org.apache.pdfbox.util.PDFTextStripper;

public class Text2SpeechActivity extends BasicActivity implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {

    /**
     * Parts are queued with ids like position_0, position_1000 and position_2000.
     * onUtteranceCompleted splits the id on "_" and reads the character offset back from the
     * second piece.
     */
    private static final String SPEAK_POSITION_PREFIX = "position_";
    /**
     * Id of the marker utterance queued after the last part. Its completion starts the load of the
     * next page.
     */
    private static final String SPEAK_FINISHED_MESSAGE = "finishPart";
    private static final String HTML_HEADER = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n</head><body>";
    public static Resources resources = null;
    public static int resourceGlyphList;
    /**
     * Length of each spoken part in characters. It is also the step between the offsets in
     * consecutive utterance ids.
     */
    private static final int SPLIT_TEXT_SIZE = 1000;
    /**
     * These are static, so initWebView replaces them with the current activity's views on every
     * onCreate.
     */
    private static WebChromeClient webChromeClient;
    private static WebView webView;
    private TextToSpeech tts;
    private ProgressBar progressbar;
    /**
     * 1-based number of the first page shown. pageNumberValidation clamps it into 1..numberOfPages
     * at each load.
     */
    private int pageNumber = 1;
    private Button buttonSpeak;
    private Button buttonSave;
    private Button buttonNext;
    private Button buttonPrevious;
    private EditText inputPage;
    /**
     * Parts of the text of the currently loaded pages. Each successful load replaces them, and
     * speak, saveSpeakToFile and showTextAsSpeaked read them.
     */
    private List<String> splittedSprachausgabe;
    private Handler handler;
    /**
     * Heading such as "Pages 3-5" or "Page 7". It is kept so showTextAsSpeaked can rebuild the
     * same page.
     */
    private String pageOutText;
    /**
     * Set before a loader thread starts and cleared at its end. While it is set, the page input
     * and the buttons ignore input and readPDF only shows a toast.
     */
    private boolean processRunning = false;
    /**
     * True while continuous reading is on. Each finished load speaks again while it stays true.
     */
    private boolean speakOut = false;
    /**
     * The parsers and strippers are built on first use and reused by later loads. Error handlers
     * reset some of them to null so the next load rebuilds them.
     */
    QuickParser quickparser = null;
    OnePagePDFTextStripper stripperQuick = null;
    PDFTextStripper stripper = null;
    PDDocument documentNormalParsed = null;
    /**
     * Filled once, from whichever parser loads first, and only while it is still below 1.
     */
    int numberOfPages = 0;
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_view);
        // Passing this as the OnInitListener makes the engine call onInit later, once it is ready.
        tts = new TextToSpeech(this, this);
        handler = new Handler();
        initWebView();
        buttonSpeak = findViewById(R.id.button_ok);
        buttonSpeak.setBackgroundResource(android.R.drawable.ic_lock_silent_mode_off);
        buttonSpeak.invalidate();
        // This must run before readPDF, because readPDF writes to inputPage, which is assigned
        // here.
        initButtonListeners();
        readPDF(appState.getPdf());
    }

    /**
     * Sets processRunning before the thread starts, so a second call made before the thread runs
     * already sees it.
     */
    private void readPDF(File pdf) {
        progressbar = findViewById(R.id.progressBar);
        if (processRunning) {
            Toast.makeText(Text2SpeechActivity.this, "Wait for loading", Toast.LENGTH_LONG).show();
        }else{
            processRunning = true;
            // large files go through the quick parser
            if (pdf.length() > 2097152) {
                readPdfQuickParserProgress();
            } else {
                readPdfNonSeqParserProgress();
            }
        }
        // This runs in both branches, including when a load is already running and only the toast
        // is shown.
        inputPage.setText("");
    }

    public void readPdfQuickParserProgress() {
        // Captured on the calling thread so the worker below can open the raw stripper
        // configuration.
        resources = getResources();
        Runnable quickparserthread = new Runnable() {
            @Override
            public void run() {
                processRunning = true;
                // Views may only be touched on the UI thread, so each progress step from 1 to 5 is
                // posted through handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressbar.setVisibility(ProgressBar.VISIBLE);
                    }
                });
                // The quick path always shows a single page. With 0 extra pages,
                // pageNumberValidation returns pageNumberLast equal to pageNumber.
                appState.setPagesToDisplay(0);
                try {
                    // The parse is kept across loads, so moving to another page reuses it instead
                    // of reparsing the file.
                    if (quickparser == null) {
                        quickparser = new QuickParser(appState.getPdf().getAbsolutePath());
                        QuickParser.parse_timer = new ArrayList<>();
                        QuickParser.sort_timer = new ArrayList<>();
                        quickparser.minimumParse();
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressbar.setProgress(1);
                        }
                    });

                    if (numberOfPages < 1) {
                        numberOfPages = quickparser.getPageNumber();
                    }
                    int pageNumberLast = 0;
                    pageNumberLast = pageNumberValidation(pageNumberLast);
                    ArrayList<PDPage> pageToShow = new ArrayList<PDPage>();
                    // For a single page, pageNumber 4 gives one pass, with ii = 0, which asks the
                    // parser for page 4 + (0 - 1) = 3.
                    for (int ii = 0; pageNumber + ii <= pageNumberLast; ii++) {
                        PDPage pd_page = quickparser.getPage(pageNumber + (ii - 1));
                        pageToShow.add(pd_page);
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressbar.setProgress(2);
                        }
                    });
                    if (stripperQuick == null) {
                        // The stripper settings come from a properties file in the raw resources.
                        // They are loaded once, and the stripper is cached afterwards.
                        InputStream inputStream = resources.openRawResource(R.raw.pdftextstripper);
                        Properties prop = new Properties();
                        prop.load(inputStream);
                        inputStream.close();
                        stripperQuick = new OnePagePDFTextStripper("ISO-8859-1", prop);
                    }
                    StringWriter outputStream = new StringWriter();
                    stripperQuick.setOutput(outputStream);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressbar.setProgress(3);
                        }
                    });
                    // An OutOfMemoryError on one page is caught, garbage collection is requested,
                    // and the loop moves on to the next page. Any text written before the error
                    // stays in the output.
                    for (PDPage mypd_page : pageToShow) {
                        try {
                            stripperQuick.processPage(mypd_page);
                        } catch (java.lang.OutOfMemoryError e){
                            System.gc();
                            System.runFinalization();
                        }
                    }
                    String sprachausgabe = outputStream.toString();
                    outputStream.close();
                    // The parts are split from the raw text before HTML encoding, so spoken text
                    // and offsets refer to plain characters.
                    splittedSprachausgabe = split(sprachausgabe, SPLIT_TEXT_SIZE);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressbar.setProgress(4);
                        }
                    });
                    // Example: pageNumber 3 and pageNumberLast 5 give "Pages 3-5". When both are
                    // equal, the single-page form below replaces it.
                    pageOutText = getResources().getString(R.string.pages) + " " + pageNumber + "-"
                            + pageNumberLast;
                    if (pageNumber == pageNumberLast) {
                        pageOutText = getResources().getString(R.string.page) + " " + pageNumber;
                    }
                    // htmlEncode turns characters such as < and & into entities so the PDF text is
                    // shown as text and not read as markup.
                    sprachausgabe = HTML_HEADER + pageOutText + "<br><br>" + TextUtils.htmlEncode(sprachausgabe) + "</body></html>";
                    showPage(sprachausgabe);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressbar.setProgress(5);
                        }
                    });
                    System.gc();
                    System.runFinalization();

                } catch (IOException e) {
                    // Dropping both cached objects makes the next load parse the file again from
                    // scratch.
                    stripperQuick = null;
                    quickparser = null;
                    System.gc();
                    System.runFinalization();
                    String header = HTML_HEADER + "Error" + "<br><br>";
                    header += getResources().getString(R.string.filenotfound);
                    header += "</body></html>";
                    showPage(header);
                }
                // If continuous reading is still on, the new text is queued right after loading.
                // This is how reading continues after onUtteranceCompleted moves to the next page.
                if (speakOut) {
                    speak();
                }
                processRunning = false;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressbar.setVisibility(ProgressBar.GONE);
                        progressbar.setProgress(0);
                    }
                });
            }

        };
        new Thread(quickparserthread).start();
    }

    public void readPdfNonSeqParserProgress() {
        resources = getResources();
        Runnable normalparserthread = new Runnable() {
            @Override
            public void run() {
                processRunning = true;
                // set progressbar visible
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressbar.setVisibility(ProgressBar.VISIBLE);
                    }
                });
                try {
                    // The loaded document is cached for later page loads. numberOfPages is read
                    // from it only if no parser has set it yet.
                    if (documentNormalParsed == null) {
                        documentNormalParsed = PDDocument.loadNonSeq(appState.getPdf(), null);
                    }
                    if (numberOfPages < 1) {
                        numberOfPages = documentNormalParsed.getNumberOfPages();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressbar.setProgress(1);
                        }
                    });
                    if (stripper == null) {
                        InputStream inputStream = resources.openRawResource(R.raw.pdftextstripper);
                        Properties prop = new Properties();
                        prop.load(inputStream);
                        inputStream.close();
                        stripper = new PDFTextStripper(prop);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressbar.setProgress(2);
                        }
                    });
                    // This text stays in place if extraction runs out of memory. It is then shown
                    // and split like normal page text.
                    String sprachausgabe = "Out Of Memory";
                    int pageNumberLast = 0;
                    // The catch below handles only OutOfMemoryError. Setting stripper to null
                    // makes the next load create a new stripper.
                    try {
                        stripper.setSortByPosition(true);
                        // With 2 extra pages to display and pageNumber 3 out of 10 pages, this
                        // returns 5, so pages 3 to 5 are extracted.
                        pageNumberLast = pageNumberValidation(pageNumberLast);
                        stripper.setStartPage(pageNumber);
                        stripper.setEndPage(pageNumberLast);
                        // For an encrypted document, a message is shown instead of the page text.
                        if (documentNormalParsed.isEncrypted()) {
                            sprachausgabe = "Encrypted! Cannot read the PDF";
                        } else {
                            sprachausgabe = stripper.getText(documentNormalParsed);
                        }
                    }catch (java.lang.OutOfMemoryError e){
                        stripper = null;
                        System.gc();
                        System.runFinalization();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressbar.setProgress(3);
                        }
                    });
                    splittedSprachausgabe = split(sprachausgabe, SPLIT_TEXT_SIZE);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressbar.setProgress(4);
                        }
                    });
                    pageOutText = getResources().getString(R.string.pages) + " " + pageNumber + "-"
                            + pageNumberLast;
                    if (pageNumber == pageNumberLast) {
                        pageOutText = getResources().getString(R.string.page) + " " + pageNumber;
                    }
                    sprachausgabe = HTML_HEADER + pageOutText + "<br><br>" + TextUtils.htmlEncode(sprachausgabe) + "</body></html>";
                    showPage(sprachausgabe);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressbar.setProgress(5);
                        }
                    });
                    System.gc();
                    System.runFinalization();

                } catch (IOException e) {
                    // Only the stripper is reset here. documentNormalParsed stays cached.
                    System.gc();
                    System.runFinalization();
                    stripper = null;
                    String header = HTML_HEADER + "Error" + "<br><br>";
                    header += getResources().getString(R.string.filenotfound);
                    header += "</body></html>";
                    showPage(header);
                }
                if (speakOut) {
                    speak();
                }
                processRunning = false;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressbar.setVisibility(ProgressBar.GONE);
                        progressbar.setProgress(0);
                    }
                });
            }
        };
        new Thread(normalparserthread).start();
    }

    /**
     * Clamps pageNumber and returns the last page of the range. Example with 10 pages and 2 extra:
     * pageNumber 9 gives 9 + 2 > 10, so pageNumber becomes 10, and the last page 12 is cut to 10,
     * so only page 10 is shown. pageNumber 0 becomes 1, and the last page is 3.
     */
    private int pageNumberValidation(int pageNumberLast) {
        if (1 > pageNumber) {
            pageNumber = 1;
        }
        if (pageNumber + appState.getPagesToDisplay() > numberOfPages) {
            pageNumber = numberOfPages;
        }
        pageNumberLast = pageNumber + appState.getPagesToDisplay();
        if (pageNumber >= numberOfPages) {
            pageNumber = numberOfPages;
        }
        if (pageNumberLast > numberOfPages) {
            pageNumberLast = numberOfPages;
        }
        return pageNumberLast;
    }

    /**
     * Example: 2500 characters give parts of 1000, 1000 and 500 characters, queued as position_0,
     * position_1000 and position_2000, followed by the end marker. QUEUE_ADD appends them behind
     * anything already queued.
     */
    private void speak() {
        int speakPositionInOutText = 0;
        if (splittedSprachausgabe != null) {
            for (String teilSprachausgabe : splittedSprachausgabe) {
                HashMap<String, String> myHashSpeak = new HashMap<String, String>();
                myHashSpeak.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, SPEAK_POSITION_PREFIX + (speakPositionInOutText));
                tts.speak(teilSprachausgabe, TextToSpeech.QUEUE_ADD, myHashSpeak);
                speakPositionInOutText = speakPositionInOutText + SPLIT_TEXT_SIZE;
            }
            // marker utterance signals the end of the current pages
            HashMap<String, String> myHashSpeak = new HashMap<String, String>();
            myHashSpeak.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, SPEAK_FINISHED_MESSAGE);
            // The single space gives the marker an utterance that can complete.
            // onUtteranceCompleted then increments pageNumber and reloads, and the reload speaks
            // again while speakOut is true, so reading continues page after page up to the last.
            tts.speak(" ", TextToSpeech.QUEUE_ADD, myHashSpeak);
        } else {
            // With no text loaded, continuous reading is switched off and the speak button shows
            // its idle icon again.
            speakOut = false;
            buttonSpeak.setBackgroundResource(android.R.drawable.ic_lock_silent_mode_off);
            buttonSpeak.invalidate();
            System.gc();
            System.runFinalization();
        }
    }

    /**
     * Does nothing until a load has produced text. Each part is synthesized to its own numbered
     * file, name_1.wav, name_2.wav and so on, in the mypdfspeaker folder on external storage.
     */
    private void saveSpeakToFile() {
        if (splittedSprachausgabe == null) {
            return;
        }
        File direct = new File(Environment.getExternalStorageDirectory().getPath() + "/mypdfspeaker");
        if (!direct.exists()) {
            if (direct.mkdir()) {
                // directory is created;
            }
        }
        int actualPos = 1;
        for (String teilSprachausgabe : splittedSprachausgabe) {
            String destFileName = Environment.getExternalStorageDirectory().getPath() + "/mypdfspeaker/" + appState.getPdf().getName() + "_" + actualPos + ".wav";
            HashMap<String, String> myHashRender = new HashMap<String, String>();
            // The utterance id here is the part's own text and not a position_ id.
            myHashRender.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, teilSprachausgabe);
            tts.synthesizeToFile(teilSprachausgabe, myHashRender, destFileName);
            actualPos++;
        }
        Toast.makeText(Text2SpeechActivity.this,
                Environment.getExternalStorageDirectory().getPath() + "/mypdfspeaker/" + appState.getPdf().getName() + ".wav"
                        + " saved!", Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the page in the WebView on the UI thread, as the loader threads call this.
     */
    private void showPage(final String html) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            }
        });
    }

    /**
     * Turns off password and form-data saving and enables zoom with the built-in controls. The
     * page is otherwise filled only through loadDataWithBaseURL.
     */
    private void initWebView() {
        webChromeClient = new WebChromeClient();
        webView = findViewById(R.id.webview);
        // configure the WebView
        WebSettings webSettings = webView.getSettings();
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webView.setWebChromeClient(webChromeClient);
    }

    /**
     * TTS Overrides
     */
    @Override
    public void onInit(int status) {
        // The listener is registered even when initialization fails, and the language is set only
        // on success.
        tts.setOnUtteranceCompletedListener(this);
        if (status == TextToSpeech.SUCCESS) {
            int result = tts.setLanguage(Locale.getDefault());
            // If the engine lacks the device's default language, speech falls back to English.
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                tts.setLanguage(Locale.ENGLISH);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        shutdownTTS();
    }

    @Override
    public void onBackPressed() {
        // The engine is stopped and shut down before the file chooser starts. super.onBackPressed
        // is not called, so this method does not finish the activity.
        shutdownTTS();
        Intent myIntent = new Intent(getApplicationContext(), FileChooserActivity.class);
        startActivityForResult(myIntent, 0);
    }

    private void shutdownTTS() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        System.gc();
        System.runFinalization();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any speech is stopped before a menu choice takes effect.
        stopSpeaking();
        switch (item.getItemId()) {
            // Items 100 to 102 set the speech rate to 0.8, 1.0 or 1.2. Items 200 to 205 change the
            // process default locale and the resource configuration.
            case 100:
                if (tts != null) {
                    tts.setSpeechRate(0.8f);
                    Toast.makeText(Text2SpeechActivity.this, "SpeechRate = Slow", Toast.LENGTH_LONG).show();
                }
                break;
            case 101:
                if (tts != null) {

                    tts.setSpeechRate(1.0f);
                    Toast.makeText(Text2SpeechActivity.this, "SpeechRate = Normal", Toast.LENGTH_LONG).show();
                }
                break;
            case 102:
                if (tts != null) {
                    tts.setSpeechRate(1.2f);
                    Toast.makeText(Text2SpeechActivity.this, "SpeechRate = Fast", Toast.LENGTH_LONG).show();
                }
                break;
            case 200:
                Locale localen = new Locale("en");
                Locale.setDefault(localen);
                Configuration configen = new Configuration();
                configen.locale = localen;
                getBaseContext().getResources().updateConfiguration(configen, null);
                Toast.makeText(Text2SpeechActivity.this, "Locale in English !", Toast.LENGTH_LONG).show();
                break;
            case 201:
                Locale localenl = new Locale("nl");
                Locale.setDefault(localenl);
                Configuration confignl = new Configuration();
                confignl.locale = localenl;
                getBaseContext().getResources().updateConfiguration(confignl, null);
                Toast.makeText(Text2SpeechActivity.this, "Locale in Nederlands !", Toast.LENGTH_LONG).show();
                break;
            case 202:
                Locale localefr = new Locale("fr");
                Locale.setDefault(localefr);
                Configuration configfr = new Configuration();
                configfr.locale = localefr;
                getBaseContext().getResources().updateConfiguration(configfr, null);
                Toast.makeText(Text2SpeechActivity.this, "Locale en Français !", Toast.LENGTH_LONG).show();
                break;
            case 203:
                Locale localede = new Locale("de");
                Locale.setDefault(localede);
                Configuration configde = new Configuration();
                configde.locale = localede;
                getBaseContext().getResources().updateConfiguration(configde, null);
                Toast.makeText(Text2SpeechActivity.this, "Sprache ist deutsch !", Toast.LENGTH_LONG).show();
                break;
            case 204:
                Locale localeit = new Locale("it");
                Locale.setDefault(localeit);
                Configuration configit = new Configuration();
                configit.locale = localeit;
                getBaseContext().getResources().updateConfiguration(configit, null);
                Toast.makeText(Text2SpeechActivity.this, "Italiano", Toast.LENGTH_LONG).show();
                break;
            case 205:
                Locale localees = new Locale("es");
                Locale.setDefault(localees);
                Configuration configes = new Configuration();
                configes.locale = localees;
                getBaseContext().getResources().updateConfiguration(configes, null);
                Toast.makeText(Text2SpeechActivity.this, "Castellano !", Toast.LENGTH_LONG).show();
                break;

        }
        // Only ids outside 100..109 switch the speech language. So the locale items 200 to 205
        // also change the spoken language to the new default, and the rate items do not.
        if (item.getItemId() <= 99 || item.getItemId() >= 110) {
            tts.setLanguage(Locale.getDefault());
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Acts only while the engine is speaking. speakOut is left unchanged here.
     */
    private void stopSpeaking() {
        if (tts.isSpeaking()) {
            tts.stop();
            buttonSpeak.setBackgroundResource(android.R.drawable.ic_lock_silent_mode_off);
            buttonSpeak.invalidate();
            System.gc();
            System.runFinalization();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Splits the given input sequence in parts of the given size. Only the last part may be shorter.
     *
     * @param input text to split
     * @param size length of each part
     * @return the parts in order
     */
    public List<String> split(String input, int size) {
        // The capacity is the rounded-up number of parts. For example, (2500 + 999) / 1000 = 3. An
        // empty input gives an empty list, a null input throws NullPointerException, and a size of
        // 0 throws ArithmeticException.
        List<String> ret = new ArrayList<String>((input.length() + size - 1) / size);

        for (int start = 0; start < input.length(); start += size) {
            ret.add(input.substring(start, Math.min(input.length(), start + size)));
        }
        return ret;
    }

    @Override
    public void onUtteranceCompleted(final String utteranceId) {
        // The engine calls this on its own thread; the views are only touched on the UI thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // This is the end marker of a page, so the next page is loaded. After the last
                // page, reading stops.
                if (SPEAK_FINISHED_MESSAGE.equalsIgnoreCase(utteranceId)) {
                    if (pageNumber >= numberOfPages) {
                        speakOut = false;
                        buttonSpeak.setBackgroundResource(android.R.drawable.ic_lock_silent_mode_off);
                        buttonSpeak.invalidate();
                        return;
                    }
                    pageNumber++;
                    // Advancing here and reloading makes the loader speak the new page, because
                    // speakOut is still true.
                    vib.vibrate(100);
                    readPDF(appState.getPdf());
                }
                // Example: position_2000 splits into "position" and "2000", so the text up to the
                // end of the part starting at offset 2000 is greyed out.
                if (utteranceId.startsWith(SPEAK_POSITION_PREFIX)) {
                    String[] splittedUtteranceId = utteranceId.split("_");
                    String speakPositionString = splittedUtteranceId[1];
                    int speakPositionInt = Integer.valueOf(speakPositionString);
                    showTextAsSpeaked(speakPositionInt);
                }
            }
        });
    }

    /**
     * Shows the page again with the text spoken so far, up to the end of the part that starts at
     * actualPosition, set apart in grey.
     */
    private void showTextAsSpeaked(int actualPosition) {
        // The parts are joined back together, so the offsets match those used in speak.
        StringBuilder pageText = new StringBuilder();
        for (String teilSprachausgabe : splittedSprachausgabe) {
            pageText.append(teilSprachausgabe);
        }
        // Example: with 2500 characters, offset 1000 greys characters 0 to 1999, and offset 2000
        // is capped at 2500, so all text is grey.
        int spokenEnd = Math.min(pageText.length(), actualPosition + SPLIT_TEXT_SIZE);
        String html = HTML_HEADER + pageOutText + "<br><br><span style=\"color:gray\">"
                + TextUtils.htmlEncode(pageText.substring(0, spokenEnd)) + "</span>"
                + TextUtils.htmlEncode(pageText.substring(spokenEnd)) + "</body></html>";
        // No handler post is needed here, because this is called from the Runnable that
        // onUtteranceCompleted posts to the UI thread.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    private void initButtonListeners() {
        inputPage = findViewById(R.id.inputPage);
        inputPage.setText("" + pageNumber);
        inputPage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the send action of the keyboard triggers a load. The typed number is
                // clamped later by pageNumberValidation.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    try {
                        if (!processRunning) {
                            pageNumber = Integer.valueOf(inputPage.getText().toString());
                            vib.vibrate(100);
                            stopSpeaking();
                            readPDF(appState.getPdf());
                        }
                    } catch (java.lang.NumberFormatException e) {
                        inputPage.setText("" + pageNumber);
                    }
                    handled = true;
                }
                return handled;
            }
        });

        buttonSpeak.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!processRunning) {
                    vib.vibrate(100);
                    // The button toggles. If speech is running, it stops and continuous reading
                    // ends. Otherwise continuous reading starts with the currently loaded text.
                    if (tts.isSpeaking()) {
                        tts.stop();
                        speakOut = false;
                        buttonSpeak.setBackgroundResource(android.R.drawable.ic_lock_silent_mode_off);
                        buttonSpeak.invalidate();
                        System.gc();
                        System.runFinalization();
                    } else {
                        speakOut = true;
                        buttonSpeak.setBackgroundResource(android.R.drawable.ic_lock_silent_mode);
                        buttonSpeak.invalidate();
                        speak();
                    }
                }
            }
        });

        buttonSave = findViewById(R.id.save);
        buttonSave.setBackgroundResource(android.R.drawable.ic_menu_save);
        buttonSave.invalidate();
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!processRunning) {
                    vib.vibrate(100);
                    saveSpeakToFile();
                }
            }
        });

        buttonNext = findViewById(R.id.next);
        buttonNext.setBackgroundResource(android.R.drawable.ic_media_next);
        buttonNext.invalidate();
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!processRunning) {
                    // pageNumber is not clamped here. A value past the last page is cut back to
                    // numberOfPages during the load.
                    pageNumber++;
                    vib.vibrate(100);
                    stopSpeaking();
                    readPDF(appState.getPdf());
                }
            }
        });

        buttonPrevious = findViewById(R.id.previous);
        buttonPrevious.setBackgroundResource(android.R.drawable.ic_media_previous);
        buttonPrevious.invalidate();
        buttonPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!processRunning) {
                    vib.vibrate(100);
                    stopSpeaking();
                    // The lower bound is enforced right away, so page 1 stays on page 1.
                    pageNumber--;
                    if (pageNumber < 1) {
                        pageNumber = 1;
                    }
                    readPDF(appState.getPdf());
                }
            }
        });

    }

}
