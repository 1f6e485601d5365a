/*
 * Robolectric tests of the app's start-up and of its SAX parser handlers. The start-up tests serve
 * a folder through AppHost's local server and check three paths: a first start downloads the data
 * files and fills the kanjis table, a later start with no server shows no new dialog, and a
 * download from an empty folder offers Retry and Quit, where Quit finishes the app. The parser
 * test runs the handlers over raw resources and over text handed in pieces. The @After method
 * calls AppHost.stopServer after every test, whether or not that test started or already stopped a
 * server.
 */
package valrador.kanjiquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void stopServer() {
		AppHost.stopServer();
	}

	/**
	 * Opens the kanji_quiz database read-only and collects the distinct values of the type column,
	 * so the caller compares which types exist, not how many rows each has.
	 */
	private static Set<String> kanjiTypes(Activity a) {
		Set<String> types = new HashSet<String>();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(a.getDatabasePath("kanji_quiz").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("select distinct type from kanjis", null);
		while (c.moveToNext()) {
			types.add(c.getString(0));
		}
		c.close();
		db.close();
		return types;
	}

	@Test
	public void firstStartDownloadsFillsTheTableThenMusicThenMainMenu() throws Exception {
		// Deletes the data path first so this start cannot find files left by an earlier test.
		DownloaderActivity.deleteData(AppHost.DATA_PATH);
		AppHost.startServer(new File("stubs/server"));

		KanjiQuiz kq = AppHost.start();

		// File.length() gives 0 for a missing file, so this one check requires each file to be
		// both present and non-empty.
		for (String f : new String[] {"main.ogg", "in_game.ogg", "stats.ogg", "ok_answer.mp3", "ko_answer.mp3", "breendict_sub.xml.gz"}) {
			assertTrue(f, new File(AppHost.DATA_PATH, f).length() > 0);
		}
		// Set equality ignores order but needs exactly these six types, with none extra.
		assertEquals(Set.of("kanji", "hiragana", "katakana", "dictionary", "primitives", "breendict"), kanjiTypes(kq));
		assertNotNull(kq.findViewById(R.id.MusicOff));
		AppHost.click(kq, R.id.MusicOn);
		assertNotNull(kq.findViewById(R.id.QuizButton));
		assertNotNull(kq.findViewById(R.id.SettingsButton));

		// the main menu's backdrop animates while the host keeps its surface
		BackgroundView backdrop = (BackgroundView) ((ViewGroup) kq.findViewById(R.id.MainLayout).getParent()).getChildAt(0);
		backdrop.surfaceCreated(backdrop.getHolder());
		Thread.sleep(100);
		assertTrue(backdrop.getThread().isAlive());
		backdrop.surfaceDestroyed(backdrop.getHolder());
		// The check runs straight after surfaceDestroyed with no wait, so it passes only if
		// surfaceDestroyed has ended the thread before it returns.
		assertFalse(backdrop.getThread().isAlive());
	}

	@Test
	public void secondStartFindsDataAndTableAndGoesStraightToMusic() throws Exception {
		// No deleteData here, so this first start either reuses existing data or downloads it, and
		// the second start below always has data to find.
		AppHost.startServer(new File("stubs/server"));
		AppHost.start().finish();
		// The server is stopped before the second start, so any download it tried would fail.
		AppHost.stopServer();
		// Keeps the latest dialog shown so far; the assertSame below then shows that the second
		// start opened no new dialog.
		Dialog fillProgress = ShadowDialog.getLatestDialog();

		// no server now: the data path already holds this version, and the table its version
		KanjiQuiz kq = AppHost.start();
		assertFalse(kq.isFinishing());
		assertNotNull(kq.findViewById(R.id.MusicOn));
		assertSame(fillProgress, ShadowDialog.getLatestDialog());
	}

	@Test
	public void failedDownloadOffersRetryAndQuitAndQuitFinishesTheApp() throws Exception {
		DownloaderActivity.deleteData(AppHost.DATA_PATH);
		// An empty folder makes the server answer 404 for every requested file.
		File empty = Files.createTempDirectory("served").toFile();
		AppHost.startServer(empty);

		// launch, unlike start, leaves KanjiQuiz's request for a result pending, so the test
		// starts the downloader from that intent and later hands its result back by hand.
		KanjiQuiz kq = AppHost.launch();
		Intent request = shadowOf(kq).getNextStartedActivityForResult().intent;
		Activity downloader = AppHost.startActivity(request);
		AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		AlertDialog stopped = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Retry", stopped.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		Button quit = stopped.getButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Quit", quit.getText().toString());
		quit.performClick();
		AppHost.waitUntil(downloader::isFinishing);
		AppHost.handBack(kq, request, downloader);
		assertTrue(kq.isFinishing());
		// A null MusicOn view means the music screen was never reached after Quit.
		assertNull(kq.findViewById(R.id.MusicOn));
	}

	/** Parses a data file with the handler, as the table fill does. */
	private static KanjiDictionary parse(SaxKanjiParserHandler handler, int raw) throws Exception {
		// XMLReaderFactory.createXMLReader reads the org.xml.sax.driver property, so it must be
		// set before the call.
		System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
		XMLReader xr = XMLReaderFactory.createXMLReader();
		xr.setContentHandler(handler);
		xr.parse(new InputSource(RuntimeEnvironment.getApplication().getResources().openRawResource(raw)));
		return handler.getKanjiDictionary();
	}

	/** Hands one field's text to a handler in pieces, as a SAX parser may. */
	private static void feed(DefaultHandler h, String item, String field, String... pieces) throws Exception {
		h.startElement("", item, item, null);
		h.startElement("", field, field, null);
		for (String p : pieces) {
			h.characters(p.toCharArray(), 0, p.length());
		}
		h.endElement("", field, field);
		h.endElement("", item, item);
	}

	@Test
	public void parserHandlersKeepTheirLevelsAndJoinSplitText() throws Exception {
		KanjiDictionary kanji = parse(new SaxKanjiParserHandler(2, 3), R.raw.kanji);
		assertEquals(16, kanji.getSize());
		assertEquals("九", kanji.getKanji(0).getImage());
		assertEquals(26, parse(new SaxKanjiParserHandler(new Vector<String>(List.of("a", "ya"))), R.raw.hiragana).getSize());

		SaxKanjiParserHandler split = new SaxKanjiParserHandler("kanji");
		// The meaning arrives as "rice " and "field"; a handler that kept only the last chunk
		// would give "field", so "rice field" shows the chunks are joined.
		feed(split, "kanji", "meaning", "rice ", "field");
		assertEquals("rice field", split.getKanjiDictionary().getKanji(0).getMeaning());
		SaxVerbsParserHandler verbs = new SaxVerbsParserHandler();
		feed(verbs, "verb", "meaning", "to ", "eat");
		assertEquals("to eat", verbs.getVerbsDictionary().getVerb(0).getMeaning());
	}
}
