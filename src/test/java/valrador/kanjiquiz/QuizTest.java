/*
 * Drives KanjiQuiz end to end under Robolectric, as a user would. Every test but one starts the
 * app with AppHost.startToMainMenu, which downloads from the local stub server and presses Music
 * On; it then clicks through the menus and answers questions by finding the option that carries
 * the ok or ko listener. Assertions check the result screen, toasts, dialogs and started intents.
 * Some tests write settings straight through DBAdapter, before or after startup, to set up a case.
 * Delays between questions are covered by idling the main looper's clock, while worker threads
 * that load kanji lists are waited on with AppHost.waitUntil.
 */
package valrador.kanjiquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.achartengine.GraphicalActivity;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuizTest {

	/**
	 * One server serves the whole class, since no test here stops it.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		AppHost.startServer(new File("stubs/server"));
	}

	@AfterClass
	public static void stopServer() {
		AppHost.stopServer();
	}

	/**
	 * Advances the main looper's virtual clock by ms and runs every message that falls due in that
	 * time, such as delayed next-question posts.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Main menu → Quiz → one entry of the quiz list. */
	private static void openQuiz(KanjiQuiz kq, int quizButton) {
		// QuizButton opens the quiz list, and the second click picks one quiz type from it.
		AppHost.click(kq, R.id.QuizButton);
		AppHost.click(kq, quizButton);
	}

	/** Presses a start button and waits for the worker that loads the kanji list. */
	private static void start(KanjiQuiz kq, int startButton, int shownId) {
		// The kanji list loads on a worker thread, so the click alone does not show the quiz;
		// waitUntil idles the looper until shownId is on screen and fails after 60 s.
		AppHost.click(kq, startButton);
		AppHost.waitUntil(() -> kq.findViewById(shownId) != null);
	}

	@Test
	public void katakanaQuizRunsToItsResults() throws Exception {
		// Main menu, then Katakana with every category checked, ending on the first question.
		KanjiQuiz kq = AppHost.katakanaQuiz(AppHost.startToMainMenu());
		// With unchanged settings a question shows four options.
		assertEquals(4, AppHost.visibleOptions(kq));

		// The right option is found by listener identity, because its text alone does not say
		// whether it is right.
		RadioButton right = AppHost.option(kq, kq._okRadioOnClickListener);
		right.performClick();
		// the options now show "answer - question"
		assertTrue(right.getText().toString().contains(" - " + AppHost.text(kq, R.id.TextViewKanji)));
		// Lets the next question come before the loop; AppHost.answer idles its own 2100 ms for
		// each later question.
		idle(1600);
		// Questions 2 to 10 follow the first, so the run has ten questions.
		for (int q = 2; q <= 10; q++) {
			AppHost.answer(kq, true);
		}

		// Ten right and none wrong give 100%, and the average is also 100% because this is the
		// only stored run.
		assertEquals("10", AppHost.text(kq, R.id.ResultRight));
		assertEquals("0", AppHost.text(kq, R.id.ResultWrong));
		assertEquals("100%", AppHost.text(kq, R.id.CurrentRate));
		assertEquals("100%", AppHost.text(kq, R.id.AverageValue));
		// The retry button for wrong answers stays hidden when there are none.
		assertEquals(View.GONE, kq.findViewById(R.id.ButtonTestWrongAnswers).getVisibility());
	}

	@Test
	public void kanjiQuizAsksTheDirectionsOfTheKanaSettingsWithItsExplanationAndInfo() throws Exception {
		KanjiQuiz kq = AppHost.startToMainMenu();
		// KanjiConfig is started directly rather than through the settings tabs.
		KanjiConfig config = (KanjiConfig) AppHost.startActivity(new Intent(RuntimeEnvironment.getApplication(), KanjiConfig.class));
		((CheckBox) config.findViewById(R.id.checkbox_kana_to_meaning)).setChecked(false);
		((CheckBox) config.findViewById(R.id.checkbox_meaning_to_kana)).setChecked(false);
		((CheckBox) config.findViewById(R.id.checkbox_onyomi_to_meaning)).setChecked(true);
		// Back saves the boxes, which leaves onyomi to meaning as the only direction asked.
		config.onBackPressed();

		openQuiz(kq, R.id.KanjiButton);
		start(kq, R.id.StartButton, R.id.RadioGroup01);

		assertEquals("from onyomi to meaning", AppHost.text(kq, R.id.TextViewKanjiType));
		String meaning = AppHost.option(kq, kq._okRadioOnClickListener).getText().toString();
		// The right option shows the meaning, so the asked kanji is found by matching that meaning
		// against the list getKanjis returns.
		Kanji asked = null;
		for (Kanji k : new DBAdapter(kq).open().getKanjis("kanji", 1, 1)) {
			asked = k.getMeaning().equals(meaning) ? k : asked;
		}
		assertEquals(asked.getOnyomi(), AppHost.text(kq, R.id.TextViewKanji));

		// The explanation dialog is expected to start with the onyomi section, followed by a blank
		// line and the meaning section.
		AppHost.click(kq, R.id.ImageViewForBaka);
		String explanation = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(explanation.startsWith("onyomi\n") && explanation.contains("\n\nmeaning\n"));

		// The info button starts SearchBreendict with the asked kanji in the "kana" extra.
		AppHost.click(kq, R.id.ImageViewInfo);
		Intent search = shadowOf(kq).getNextStartedActivity();
		assertEquals(SearchBreendict.class.getName(), search.getComponent().getClassName());
		assertEquals(asked.getImage(), search.getStringExtra("kana"));
	}

	@Test
	public void aKanjiWithoutOnyomiIsNotAskedByItsOnyomi() throws Exception {
		KanjiQuiz kq = AppHost.startToMainMenu();
		// The settings are written after startup, and the quiz started below reads them.
		DBAdapter db = new DBAdapter(kq).open();
		db.updateSetting("kana_to_meaning", "false");
		db.updateSetting("meaning_to_kana", "false");
		db.updateSetting("onyomi_to_meaning", "true");
		// 畑 (field) has kun readings only
		db.insertKanji("kanji", "1", "畑", "field", "fire,rice field", "", "はた,はたけ", "hatake", 3, 9, ",fire,rice field");
		db.close();

		// Every-kanji mode asks each kanji of the level once, which includes the one just
		// inserted.
		openQuiz(kq, R.id.KanjiButton);
		((CheckBox) kq.findViewById(R.id.CheckBoxEveryKanji)).setChecked(true);
		start(kq, R.id.StartButton, R.id.RadioGroup01);
		// If a question were shown by its onyomi, the inserted kanji would show empty text, so
		// each question's text must not be empty.
		for (int q = 1; q <= 9; q++) {
			assertNotEquals("", AppHost.answer(kq, true));
		}
		// All nine answers were right and the run ends there.
		assertEquals("9", AppHost.text(kq, R.id.ResultRight));
	}

	@Test
	public void wrongAnswersAreNullWhenTooFewOthersQualify() {
		KanjiDictionary kd = new KanjiDictionary();
		// Four kanji at level 1, and only the first two have a kunyomi.
		for (String kunyomi : new String[] {"ひと", "ふた", "", ""}) {
			Kanji k = new Kanji();
			k.setLevel("1");
			k.setKunyomi(kunyomi);
			kd.addKanji(k);
		}
		// the level holds three other kanji, and one of them with a kunyomi
		assertNull(kd.getWrongResponses(4, kd.getKanji(0), false, false, false, false));
		// With the fifth flag set, only the one other kanji with a kunyomi counts, so asking for
		// two gives null.
		assertNull(kd.getWrongResponses(2, kd.getKanji(0), false, false, true, false));

		VerbsDictionary vd = new VerbsDictionary();
		for (int i = 0; i < 3; i++) {
			vd.addVerb(new Verb());
		}
		// Three verbs leave two others, so asking for three gives null.
		assertNull(vd.getWrongResponses(3, vd.getVerb(0)));
	}

	@Test
	public void dictionaryQuizShowsReadingsInItsDetailsAndItsDrawQuizHasNoHelp() throws Exception {
		KanjiQuiz kq = AppHost.startToMainMenu();
		openQuiz(kq, R.id.DictionaryButton);
		// The dictionary quiz list offers five levels.
		assertEquals(5, ((Spinner) kq.findViewById(R.id.SpinnerLowLevel)).getCount());
		start(kq, R.id.StartButton, R.id.RadioGroup01);

		RadioButton right = AppHost.option(kq, kq._okRadioOnClickListener);
		right.performClick();
		// answer - question - the third of pictogram, meaning and reading
		assertEquals(3, right.getText().toString().split(" - ").length);
		idle(1600);
		// Only odd q are answered right (3, 5, 7, 9), which with the first answer makes 5 of 10,
		// or 50%.
		for (int q = 2; q <= 10; q++) {
			AppHost.answer(kq, q % 2 == 1);
		}
		assertEquals("50%", AppHost.text(kq, R.id.CurrentRate));

		AppHost.click(kq, R.id.BackToMainPageButton);
		AppHost.click(kq, R.id.DictionaryButton);
		// The draw variant of the dictionary quiz waits for the DrawView.
		start(kq, R.id.StartButtonDraw, R.id.DrawView);
		// The dictionary draw quiz hides its help button.
		assertEquals(View.GONE, kq.findViewById(R.id.ButtonDrawQuizHelp).getVisibility());
	}

	@Test
	public void kanjiDrawQuizIsGradedOkAndKo() throws Exception {
		KanjiQuiz kq = AppHost.startToMainMenu();
		openQuiz(kq, R.id.KanjiButton);
		start(kq, R.id.StartButtonDraw, R.id.DrawView);

		DrawView dv = (DrawView) kq.findViewById(R.id.DrawView);
		long t = SystemClock.uptimeMillis();
		// A down followed by an up records a single path, and Clear empties the list.
		dv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		dv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 60, 0));
		assertEquals(1, dv._paths.size());
		AppHost.click(kq, R.id.ButtonDrawQuizClear);
		assertEquals(0, dv._paths.size());

		View solution = kq.findViewById(R.id.TextViewDrawKanjiSolution);
		// The solution stays invisible until View is pressed.
		assertEquals(View.INVISIBLE, solution.getVisibility());
		AppHost.click(kq, R.id.ButtonDrawQuizView);
		assertEquals(View.VISIBLE, solution.getVisibility());
		// The kanji is looked up by the first character of the solution text, which gives its
		// primitives for the help checks.
		Kanji k = new DBAdapter(kq).open().getKanjiObjectByKanjiChar(((TextView) solution).getText().charAt(0));
		String[] primitives = k.getPrimitives().split(",");
		// A short click on help shows the first primitive, while a long click shows them all.
		AppHost.click(kq, R.id.ButtonDrawQuizHelp);
		assertEquals("Primitive - " + primitives[0], ShadowToast.getTextOfLatestToast());
		kq.findViewById(R.id.ButtonDrawQuizHelp).performLongClick();
		assertEquals("Primitives - " + k.getPrimitives(), ShadowToast.getTextOfLatestToast());

		// Seven Ok and three Ko give 7 of 10, or 70%.
		for (int q = 1; q <= 10; q++) {
			AppHost.click(kq, q <= 7 ? R.id.ButtonDrawQuizNextOk : R.id.ButtonDrawQuizNextKo);
		}
		assertEquals("7", AppHost.text(kq, R.id.ResultRight));
		assertEquals("3", AppHost.text(kq, R.id.ResultWrong));
		assertEquals("70%", AppHost.text(kq, R.id.CurrentRate));
	}

	@Test
	public void resultsScreenRetriesWrongAnswersResetsAndCharts() throws Exception {
		KanjiQuiz kq = AppHost.katakanaQuiz(AppHost.startToMainMenu());
		// Questions 1 to 3 are answered wrong, which gives 7 right and 3 wrong.
		for (int q = 1; q <= 10; q++) {
			AppHost.answer(kq, q > 3);
		}
		assertEquals("3", AppHost.text(kq, R.id.ResultWrong));

		// A run is stored, so Chart.execute returns an intent, and the app starts the chart
		// activity.
		AppHost.click(kq, R.id.ButtonChart);
		Intent chart = shadowOf(kq).getNextStartedActivity();
		assertEquals(GraphicalActivity.class.getName(), chart.getComponent().getClassName());

		// the retry asks just the three missed kana, and is not stored
		AppHost.click(kq, R.id.ButtonTestWrongAnswers);
		// Three right answers give 100% for the retry. The average stays 70% because the retry is
		// not stored.
		for (int q = 1; q <= 3; q++) {
			AppHost.answer(kq, true);
		}
		assertEquals("3", AppHost.text(kq, R.id.ResultRight));
		assertEquals("0", AppHost.text(kq, R.id.ResultWrong));
		assertEquals("100%", AppHost.text(kq, R.id.CurrentRate));
		assertEquals("70%", AppHost.text(kq, R.id.AverageValue));

		// After the reset no result is stored, so Chart.execute returns null; the app then shows a
		// toast and starts nothing.
		AppHost.click(kq, R.id.ResetResults);
		assertEquals("---%", AppHost.text(kq, R.id.AverageValue));
		// Drops the first chart intent, so the null check only sees what the second press starts.
		shadowOf(kq).clearNextStartedActivities();
		AppHost.click(kq, R.id.ButtonChart);
		assertEquals("Error creating chart", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(kq).getNextStartedActivity());

		// Do It Again starts a new katakana run, back at four options.
		AppHost.click(kq, R.id.DoItAgainButton);
		assertEquals(4, AppHost.visibleOptions(kq));
	}

	/** Plays the host's surface callbacks around a game, as a device does for a SurfaceView. */
	private static MonsterView startGame(KanjiQuiz kq) {
		// Pressing the start button shows the MonsterView after the list loads.
		start(kq, R.id.ButtonStartGame, R.id.MonsterView);
		MonsterView mv = (MonsterView) kq.findViewById(R.id.MonsterView);
		// Each call must be paired with surfaceDestroyed later in the test.
		mv.surfaceCreated(mv.getHolder());
		return mv;
	}

	/** On a display wider than the game's 320-px view, the monster walks that view. */
	@Test
	@Config(qualifiers = "w480dp-h800dp")
	public void gameWonUnlocksTheNextLevelAndGameLostDoesNot() throws Exception {
		// Six options are set before startup, so the game shows six.
		DBAdapter settings = new DBAdapter(RuntimeEnvironment.getApplication()).open();
		settings.updateSetting("totalOptions", "6");
		settings.close();
		KanjiQuiz kq = AppHost.startToMainMenu();
		openQuiz(kq, R.id.GameButton);
		// At first only level 1 is unlocked.
		assertEquals(1, ((Spinner) kq.findViewById(R.id.SpinnerLevel)).getCount());

		MonsterView mv = startGame(kq);
		assertEquals(6, AppHost.visibleOptions(kq));
		// Right answers are given until the result view appears.
		while (kq.findViewById(R.id.GameResult) == null) {
			AppHost.option(kq, kq._gameOkRadioOnClickListener).performClick();
		}
		mv.surfaceDestroyed(mv.getHolder());
		// The win text, and the Next Level button is shown.
		assertEquals("BRAVOPIRLA", AppHost.text(kq, R.id.GameResult));
		assertEquals(View.VISIBLE, kq.findViewById(R.id.ButtonGameNextLevel).getVisibility());

		// The win unlocked level 2, and the spinner preselects it.
		AppHost.click(kq, R.id.ButtonGameChangeLevel);
		Spinner levels = (Spinner) kq.findViewById(R.id.SpinnerLevel);
		assertEquals(2, levels.getCount());
		assertEquals(1, levels.getSelectedItemPosition());

		// a wrong answer and each 3 s tick bring the monster on, until it reaches the edge
		mv = startGame(kq);
		// One wrong answer, then 100 s of virtual time gives enough 3 s ticks for the monster to
		// reach the edge.
		AppHost.option(kq, kq._gameKoRadioOnClickListener).performClick();
		idle(100000);
		mv.surfaceDestroyed(mv.getHolder());
		assertEquals("COGLIONE", AppHost.text(kq, R.id.GameResult));
		AppHost.click(kq, R.id.ButtonGameChangeLevel);
		// A loss unlocks nothing, so there are still two levels.
		assertEquals(2, ((Spinner) kq.findViewById(R.id.SpinnerLevel)).getCount());

		// after a new start, an unlocked level past 6 plays level 6's range
		settings = new DBAdapter(RuntimeEnvironment.getApplication()).open();
		// The stored game level is read at the next start, which lists seven levels.
		settings.updateSetting("game_level", "7");
		settings.close();
		KanjiQuiz restarted = AppHost.startToMainMenu();
		openQuiz(restarted, R.id.GameButton);
		assertEquals(7, ((Spinner) restarted.findViewById(R.id.SpinnerLevel)).getCount());
		// Starting and stopping the surface at level 7 must not fail.
		mv = startGame(restarted);
		mv.surfaceDestroyed(mv.getHolder());
	}

	@Test
	public void menuRulesKeepLevelsOrderedAskForARowAndEndEveryKanjiRuns() throws Exception {
		KanjiQuiz kq = AppHost.startToMainMenu();
		openQuiz(kq, R.id.KatakanaButton);
		// With no category checked, the start is refused with a toast and the selection screen
		// stays.
		AppHost.click(kq, R.id.buttonQuizKatakana);
		assertEquals("Please select at least a category ", ShadowToast.getTextOfLatestToast());
		assertNotNull(kq.findViewById(R.id.buttonQuizKatakana));

		kq.onBackPressed();
		AppHost.click(kq, R.id.KanjiButton);
		Spinner low = (Spinner) kq.findViewById(R.id.SpinnerLowLevel);
		Spinner high = (Spinner) kq.findViewById(R.id.SpinnerHighLevel);
		// Choosing a low level above the high one moves the high spinner up to match. The idle
		// lets the posted selection callback run.
		low.setSelection(2);
		idle(10);
		assertEquals(2, high.getSelectedItemPosition());

		// level 3 holds eight kanji: every-kanji mode asks each once, then shows the results
		((CheckBox) kq.findViewById(R.id.CheckBoxEveryKanji)).setChecked(true);
		start(kq, R.id.StartButton, R.id.RadioGroup01);
		// Eight questions with only the first wrong give 7 of 8 = 87.5%, which is shown as 87%.
		for (int q = 1; q <= 8; q++) {
			assertNotNull(kq.findViewById(R.id.RadioGroup01));
			AppHost.answer(kq, q != 1);
		}
		assertEquals("7", AppHost.text(kq, R.id.ResultRight));
		assertEquals("1", AppHost.text(kq, R.id.ResultWrong));
		assertEquals("87%", AppHost.text(kq, R.id.CurrentRate));
	}
}
