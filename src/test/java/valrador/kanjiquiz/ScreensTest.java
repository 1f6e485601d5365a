/*
 * Drives the app's screens apart from the quiz itself: statistics, the two searches, the settings
 * tabs, downloading again from settings, and the options menu. The stub server is started before
 * each test, because one test stops it midway, and AppHost.startServer stops any server that is
 * still running first. Robolectric does not start the activities the app asks for, so the helpers
 * take the next intent from the shadow's queue and build that activity. They read list rows by
 * asking the adapter for a fresh row view. To imitate KanjiQuiz coming back to the front, they
 * replay the lifecycle calls the host would make.
 */
package valrador.kanjiquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.TabActivity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Runs before every test, so a test that stopped the server does not break the next one.
	 */
	@Before
	public void startServer() throws Exception {
		AppHost.startServer(new File("stubs/server"));
	}

	/**
	 * Stops whatever server the last test left running.
	 */
	@AfterClass
	public static void stopServer() {
		AppHost.stopServer();
	}

	/** Starts the activity that the app asked for last. */
	private static Activity started(Activity from) throws Exception {
		// Takes the intent off the shadow's queue, so two calls in a row start two different
		// requests.
		return AppHost.startActivity(shadowOf(from).getNextStartedActivity());
	}

	/** Settings → TabConfig, then the tab's activity started as the tab host would. */
	private static Activity settingsTab(KanjiQuiz kq, String tag) throws Exception {
		AppHost.click(kq, R.id.SettingsButton);
		TabActivity tabs = (TabActivity) started(kq);
		// The tab host does not start its tab activities here, so the tab's content intent is
		// looked up by its tag and started.
		return AppHost.startActivity(shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag(tag)).getContentAsIntent());
	}

	/** The text of one field of a list row as the list's adapter draws it. */
	private static String cell(Activity a, int list, int row, int id) {
		ListView lv = (ListView) a.findViewById(list);
		// Asks the adapter for a new row view instead of reading an on-screen child, so it works
		// for any row the adapter holds.
		return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(id)).getText().toString();
	}

	private static int rows(Activity a, int list) {
		return ((ListView) a.findViewById(list)).getAdapter().getCount();
	}

	private static void longClick(Activity a, int list, int row) {
		ListView lv = (ListView) a.findViewById(list);
		// Calls the listener directly, with no row view and the row number as both position and
		// id.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, row, row);
	}

	private static boolean playing(List<MediaPlayer> players) {
		// Covers every player created since the create listener was set.
		return players.stream().anyMatch(MediaPlayer::isPlaying);
	}

	/**
	 * Depth-first, in layout order. The kana test depends on that order being the same each time
	 * the screen opens.
	 */
	private static List<CheckBox> checkBoxes(View v, List<CheckBox> found) {
		if (v instanceof CheckBox) {
			found.add((CheckBox) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				checkBoxes(((ViewGroup) v).getChildAt(i), found);
			}
		}
		return found;
	}

	/** What the host does when an activity started over KanjiQuiz is left: KanjiQuiz comes back. */
	private static void returnTo(Activity a) {
		// Pause, stop, restart, start and resume are all run on KanjiQuiz, so whatever it does on
		// coming back runs before the next assertions.
		Instrumentation host = ShadowInstrumentation.getInstrumentation();
		host.callActivityOnPause(a);
		host.callActivityOnStop(a);
		host.callActivityOnRestart(a);
		host.callActivityOnStart(a);
		host.callActivityOnResume(a);
	}

	/**
	 * Depending on the direction, the question text may be in either the kana field or the meaning
	 * field of a row.
	 */
	private static boolean isRow(Activity stats, int row, String question) {
		return question.equals(cell(stats, R.id.ListViewStatistics, row, R.id.statistics_row_kana))
			|| question.equals(cell(stats, R.id.ListViewStatistics, row, R.id.statistics_row_meaning));
	}

	@Test
	public void statisticsListBestAndWorstAnsweredItemsAndCloseWithoutAny() throws Exception {
		KanjiQuiz kq = AppHost.startToMainMenu();
		AppHost.click(kq, R.id.StatsButton);
		Activity stats = started(kq);
		// With no answers stored yet, Best shows a toast and closes the statistics screen.
		AppHost.click(stats, R.id.ButtonBest);
		assertEquals("No statistical data yet available", ShadowToast.getTextOfLatestToast());
		assertTrue(stats.isFinishing());

		// one item answered right (again if it comes back), then another one wrong
		String right = AppHost.answer(AppHost.katakanaQuiz(kq), true);
		// Keeps answering right while the same item comes back, so the wrong answer is always on a
		// different item.
		while (AppHost.text(kq, R.id.TextViewKanji).equals(right)) {
			AppHost.answer(kq, true);
		}
		String wrong = AppHost.answer(kq, false);
		// Two Backs take the app from the running quiz back to the main menu.
		kq.onBackPressed();
		kq.onBackPressed();
		AppHost.click(kq, R.id.StatsButton);
		stats = started(kq);

		AppHost.click(stats, R.id.ButtonBest);
		// Two rows, one for each item answered.
		assertEquals(2, rows(stats, R.id.ListViewStatistics));
		assertTrue(isRow(stats, 0, right));
		// The percent is shown with one decimal place.
		assertEquals("100.0%", cell(stats, R.id.ListViewStatistics, 0, R.id.statistics_row_percent));
		// Back from a list returns to the statistics choices and does not close the screen.
		stats.onBackPressed();
		assertFalse(stats.isFinishing());
		// Worst lists the missed item first, tested once and never remembered.
		AppHost.click(stats, R.id.ButtonWorst);
		assertTrue(isRow(stats, 0, wrong));
		assertEquals("0.0%", cell(stats, R.id.ListViewStatistics, 0, R.id.statistics_row_percent));
		assertEquals("1", cell(stats, R.id.ListViewStatistics, 0, R.id.statistics_row_tested));
		assertEquals("0", cell(stats, R.id.ListViewStatistics, 0, R.id.statistics_row_remembered));
	}

	private static Activity search(KanjiQuiz kq, int button) throws Exception {
		AppHost.click(kq, R.id.SearchButton);
		AppHost.click(kq, button);
		return started(kq);
	}

	/** Fills the primitives form, searches, and returns the listed kanji ("" when none listed). */
	private static String byPrimitives(Activity s, String p1, String p2) {
		((TextView) s.findViewById(R.id.AutoCompleteTextViewSearch1)).setText(p1);
		((TextView) s.findViewById(R.id.AutoCompleteTextViewSearch2)).setText(p2);
		// When nothing matches, the list view may not exist, which is why the loop checks for
		// null. Each row is a map whose "kana" value is appended.
		AppHost.click(s, R.id.ButtonSearch);
		ListView lv = (ListView) s.findViewById(R.id.ListViewStatistics);
		String kanji = "";
		for (int i = 0; lv != null && i < lv.getAdapter().getCount(); i++) {
			kanji += ((HashMap<?, ?>) lv.getAdapter().getItem(i)).get("kana");
		}
		return kanji;
	}

	@Test
	public void searchByTwoPrimitivesListsTheKanjiWithStatsAndLongClickLooksItUp() throws Exception {
		Activity s = search(AppHost.startToMainMenu(), R.id.SearchByPrimitivesButton);
		// The only kanji with both primitives is listed, with no percent ("---") and zero tests
		// because it has never been quizzed.
		assertEquals("本", byPrimitives(s, "tree", "one"));
		assertEquals("book", cell(s, R.id.ListViewStatistics, 0, R.id.statistics_row_meaning));
		assertEquals("---", cell(s, R.id.ListViewStatistics, 0, R.id.statistics_row_percent));
		assertEquals("0", cell(s, R.id.ListViewStatistics, 0, R.id.statistics_row_tested));
		assertEquals("5", cell(s, R.id.ListViewStatistics, 0, R.id.statistics_row_strokes));
		// A long click on a row looks the kanji up in SearchBreendict.
		longClick(s, R.id.ListViewStatistics, 0);
		Intent lookUp = shadowOf(s).getNextStartedActivity();
		assertEquals(SearchBreendict.class.getName(), lookUp.getComponent().getClassName());
		assertEquals("本", lookUp.getStringExtra("kana"));

		// Back returns to the form, which keeps its texts for the next search.
		s.onBackPressed();
		assertEquals("", byPrimitives(s, "tree", "fire"));
		assertEquals("No kanji match your parameters", ShadowToast.getTextOfLatestToast());
		assertEquals("tree", AppHost.text(s, R.id.AutoCompleteTextViewSearch1));
		assertEquals("fire", AppHost.text(s, R.id.AutoCompleteTextViewSearch2));
	}

	@Test
	public void searchMatchesWholePrimitivesNotPartsOfThem() throws Exception {
		Activity s = search(AppHost.startToMainMenu(), R.id.SearchByPrimitivesButton);
		// "stone" holds "one", so the database finds 石 and 岩 too, but a primitive must be the term
		assertEquals("一百本天正", byPrimitives(s, "one", ""));
	}

	@Test
	public void dictionarySearchByMeaningShowsCompositionAndDirectSearchCopies() throws Exception {
		Activity d = search(AppHost.startToMainMenu(), R.id.SearchBreendictButton);
		// Searching with nothing typed keeps the search form.
		AppHost.click(d, R.id.ButtonSearch);
		assertNotNull(d.findViewById(R.id.EditTextBreendict));
		// The extra button starts a view intent for a store page.
		AppHost.click(d, R.id.ButtonSearchBreendictMarket);
		Intent market = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.owplus.ime.openwnnplus", market.getDataString());

		((TextView) d.findViewById(R.id.EditTextBreendict)).setText("mountain");
		AppHost.click(d, R.id.ButtonSearch);
		assertEquals(3, rows(d, R.id.ListViewBreendict));
		assertEquals("山林", cell(d, R.id.ListViewBreendict, 1, R.id.breendict_row_kana));
		assertEquals("[さんりん]", cell(d, R.id.ListViewBreendict, 1, R.id.breendict_row_hiragana));
		assertEquals("mountain forest/forest on a mountain", cell(d, R.id.ListViewBreendict, 1, R.id.breendict_row_meaning));
		// Each kanji of the word gets its own line, with its meaning and its primitives in
		// parentheses.
		assertEquals("山: mountain (mountain)\n林: grove (tree,tree)", cell(d, R.id.ListViewBreendict, 1, R.id.breendict_row_primitives));

		// A "kana" extra makes the screen search at once without the form.
		Activity direct = AppHost.startActivity(new Intent(d, SearchBreendict.class).putExtra("kana", "火"));
		assertEquals(2, rows(direct, R.id.ListViewBreendict));
		assertEquals("火: fire (fire)\n山: mountain (mountain)", cell(direct, R.id.ListViewBreendict, 0, R.id.breendict_row_primitives));
		// A long click copies the word to the clipboard and confirms it with a toast.
		longClick(direct, R.id.ListViewBreendict, 0);
		assertEquals("火山", ((ClipboardManager) direct.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		assertEquals("Kanji 火山 copied", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mainSettingsSavedOnBackAreUsedByTheQuiz() throws Exception {
		KanjiQuiz kq = AppHost.startToMainMenu();
		Activity main = settingsTab(kq, "main");
		((Spinner) main.findViewById(R.id.spinner_questions_number)).setSelection(0); // 5
		((Spinner) main.findViewById(R.id.spinner_options_number)).setSelection(3); // 6
		((CheckBox) main.findViewById(R.id.checkbox_music)).setChecked(false);
		((CheckBox) main.findViewById(R.id.checkbox_sound_fx)).setChecked(false);
		((CheckBox) main.findViewById(R.id.checkbox_tap_next_question)).setChecked(true);
		// Back saves the settings and closes the tab.
		main.onBackPressed();
		assertTrue(main.isFinishing());
		returnTo(kq);

		// The menu is built by hand; its titles offer to turn music and sound back on.
		Menu menu = new MenuBuilder(kq);
		kq.onCreateOptionsMenu(menu);
		assertEquals("Turn On Music", menu.findItem(R.id.menu_toggle_music).getTitle().toString());
		assertEquals("Turn On Sound FX", menu.findItem(R.id.menu_toggle_sound_fx).getTitle().toString());
		AppHost.katakanaQuiz(kq);
		assertEquals(6, AppHost.visibleOptions(kq));
		// Tap-next is on, so each answer stays shown until the quiz layout is clicked.
		for (int q = 1; q <= 5; q++) {
			AppHost.answer(kq, true);
			// the answer stays shown until the screen is tapped
			assertTrue(AppHost.option(kq, kq._okRadioOnClickListener).getText().toString().contains(" - "));
			AppHost.click(kq, R.id.LinearLayoutQuiz);
		}
		assertEquals("5", AppHost.text(kq, R.id.ResultRight));
		assertEquals("0", AppHost.text(kq, R.id.ResultWrong));
	}

	@Test
	public void kanaSettingsAreSavedOnBackAndNoneCheckedIsRefused() throws Exception {
		KanjiQuiz kq = AppHost.startToMainMenu();
		Activity kana = settingsTab(kq, "kana");
		List<CheckBox> boxes = checkBoxes(kana.getWindow().getDecorView(), new ArrayList<CheckBox>());
		// Eighteen boxes in layout order.
		assertEquals(18, boxes.size());
		boolean[] saved = new boolean[18];
		for (int i = 0; i < 18; i++) {
			// Flipping each box makes the saved state differ from whatever it was before.
			saved[i] = !boxes.get(i).isChecked();
			boxes.get(i).setChecked(saved[i]);
		}
		kana.onBackPressed();
		assertTrue(kana.isFinishing());

		// The tab is opened again to check that the values were saved.
		kana = settingsTab(kq, "kana");
		boxes = checkBoxes(kana.getWindow().getDecorView(), new ArrayList<CheckBox>());
		for (int i = 0; i < 18; i++) {
			assertEquals(boxes.get(i).getText().toString(), saved[i], boxes.get(i).isChecked());
			// With every box unchecked, Back is refused with a toast and the tab stays open.
			boxes.get(i).setChecked(false);
		}
		kana.onBackPressed();
		assertEquals("Please select at least one kind of question!", ShadowToast.getTextOfLatestToast());
		assertFalse(kana.isFinishing());
	}

	@Test
	public void downloadAgainDeletesTheDataAndFetchesItFromTheSettingsAddress() throws Exception {
		// with the server unreachable, Quit leaves the app without its data, and returns from
		// Settings keep it running
		KanjiQuiz kq = AppHost.startToMainMenu();
		// The dialog from startup is kept, so the wait can tell when a new one appears.
		AlertDialog fill = ShadowAlertDialog.getLatestAlertDialog();
		// With the server down, the downloader's HTTP calls throw, so it sends MSG_FAILED and
		// shows its stopped dialog.
		AppHost.stopServer();
		Activity main = settingsTab(kq, "main");
		AppHost.click(main, R.id.button_download_again);
		Activity failed = started(main);
		AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != fill);
		// The negative button is Quit, which cancels the dialog; the cancel listener then sets
		// RESULT_CANCELED and finishes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.waitUntil(failed::isFinishing);
		// Leaving Settings after the failed download still leaves KanjiQuiz on its main menu.
		main.onBackPressed();
		returnTo(kq);
		settingsTab(kq, "main").onBackPressed();
		returnTo(kq);
		assertNotNull(kq.findViewById(R.id.SettingsButton));

		// Calls the @Before method again to bring the server back.
		startServer();
		main = settingsTab(kq, "main");
		AppHost.click(main, R.id.button_download_again);
		// Pressing the button deletes the data straight away, before any download runs.
		assertFalse(new File(AppHost.DATA_PATH, "main.ogg").exists());

		Intent request = shadowOf(main).getNextStartedActivity();
		// The config address comes from the settings.
		assertEquals("http://www.kanjiapp.example/kanji_quiz/kanji_quiz.conf", request.getStringExtra("DownloaderActivity_config_url"));
		Activity downloader = AppHost.startActivity(request);
		// With the server up, the downloader fetches every listed file, writes its marker, and
		// finishes with RESULT_OK.
		AppHost.waitUntil(downloader::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(downloader).getResultCode());
		for (String f : new String[] {"main.ogg", "in_game.ogg", "stats.ogg", "ok_answer.mp3", "ko_answer.mp3", "breendict_sub.xml.gz"}) {
			assertTrue(f, new File(AppHost.DATA_PATH, f).length() > 0);
		}
	}

	@Test
	public void optionsMenuTogglesMusicAndSoundShowsKanaGroupOnQuizScreensAndOpensCredits() throws Exception {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Collects every MediaPlayer the app creates, so playing can check all of them.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		KanjiQuiz kq = AppHost.startToMainMenu();
		Menu menu = new MenuBuilder(kq);
		kq.onCreateOptionsMenu(menu);
		// Back to Main is hidden on the main menu, and music plays by default.
		assertFalse(menu.findItem(R.id.menu_back_to_main).isVisible());
		assertEquals("Turn Off Music", menu.findItem(R.id.menu_toggle_music).getTitle().toString());
		assertTrue(playing(players));

		// Each toggle flips both the title and the playback.
		kq.onOptionsItemSelected(menu.findItem(R.id.menu_toggle_music));
		assertEquals("Turn On Music", menu.findItem(R.id.menu_toggle_music).getTitle().toString());
		assertFalse(playing(players));
		kq.onOptionsItemSelected(menu.findItem(R.id.menu_toggle_music));
		assertEquals("Turn Off Music", menu.findItem(R.id.menu_toggle_music).getTitle().toString());
		assertTrue(playing(players));
		kq.onOptionsItemSelected(menu.findItem(R.id.menu_toggle_sound_fx));
		// The sound FX title is checked only after onPrepareOptionsMenu has run.
		kq.onPrepareOptionsMenu(menu);
		assertEquals("Turn On Sound FX", menu.findItem(R.id.menu_toggle_sound_fx).getTitle().toString());

		// On the katakana selection screen, Back to Main is shown and returns to the main menu.
		AppHost.click(kq, R.id.QuizButton);
		AppHost.click(kq, R.id.KatakanaButton);
		menu = new MenuBuilder(kq);
		kq.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_back_to_main).isVisible());
		kq.onOptionsItemSelected(menu.findItem(R.id.menu_back_to_main));
		assertNotNull(kq.findViewById(R.id.QuizButton));

		// Credits is picked from the second menu and starts the credits activity.
		kq.onOptionsItemSelected(menu.findItem(R.id.menu_credits));
		Activity credits = started(kq);
		assertTrue(AppHost.text(credits, R.id.text_view_credits).startsWith("Kanji Quiz is based on"));
	}
}
