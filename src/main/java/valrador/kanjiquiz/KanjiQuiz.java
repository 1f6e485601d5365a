/*
 * Runs a Japanese kana, kanji, dictionary and monster-game quiz inside one activity that swaps
 * layouts with setContentView and records the current screen in _location. Start-up goes through a
 * downloader activity; on success initAll opens the database, loads settings and audio, builds the
 * answer listeners, and fills the kanji table from XML on a worker thread when needed. Each quiz
 * run starts in createQuiz, which loads a KanjiDictionary on a worker thread and hands control
 * back to the UI thread through the pdh Handler. That handler calls an init method, then each
 * answer advances counters and schedules the next question until drawStats or drawGameStats ends
 * the run. Which question and answer types may be asked comes from settings loaded into two
 * Boolean arrays that newQuiz consults for every question.
 */
package valrador.kanjiquiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * One activity holds every screen and all quiz state in fields. The UI thread, the worker threads
 * started by createQuiz and fillKanjiTable, and delayed runnables on the main-thread Handler all
 * read and write those fields.
 */
public class KanjiQuiz extends Activity {
    /**
     * Intent extra keys for the request that onCreate sends to DownloaderActivity, covering its
     * custom text, config URL, config version, data path and user agent.
     */
    private static final String EXTRA_CUSTOM_TEXT  = "DownloaderActivity_custom_text"; 
    private static final String EXTRA_FILE_CONFIG_URL = "DownloaderActivity_config_url";
    private static final String EXTRA_CONFIG_VERSION = "DownloaderActivity_config_version";  
    private static final String EXTRA_DATA_PATH    = "DownloaderActivity_data_path";
    private static final String EXTRA_USER_AGENT   = "DownloaderActivity_user_agent";

    /**
     * Track ids for MusicManager and effect ids for SoundEffectsManager. The two sets share the
     * value 1 without conflict because each manager keeps its own table.
     */
    protected static final int MUSIC_MAIN_MENU = 0;
    protected static final int MUSIC_QUIZ_MENU = 1;
    protected static final int MUSIC_STATS_MENU = 2;
    protected static final int SOUND_FX_OK_ANSWER = 1;
    protected static final int SOUND_FX_KO_ANSWER = 2;

    static final boolean GOLD_MODE = false;

    // locations
    protected static final int LOCATION_MAIN = 1;
    /**
     * Screen identifiers held in _location. The back button, the options menu, nextQuestion,
     * loadQuizTypes and getKanjiString all branch on this value, so a new screen needs a case in
     * each of them.
     */
    protected static final int LOCATION_KATAKANA = 2;
    protected static final int LOCATION_HIRAGANA = 3;
    protected static final int LOCATION_KANJI = 4;
    protected static final int LOCATION_VERBS = 5;
    protected static final int LOCATION_KANJI_DRAW = 6;	
    protected static final int LOCATION_KANJI_GAME = 7;
    protected static final int LOCATION_DICTIONARY = 8;
    protected static final int LOCATION_DICTIONARY_DRAW = 9;
    protected static final int LOCATION_FILL_DB = 16;
    protected static final int LOCATION_QUIZ_LIST = 17;
    protected static final int LOCATION_SEARCH_LIST = 18;
    protected static final int LOCATION_SEARCH_BREENDICT = 19;

    // types
    protected static final int QUIZ_TYPES_NUMBER = 8;
    /**
     * Quiz types are indices 0 to 7 into _allowedQuizQuestions and are the row and column of the
     * flat _allowedQuizAnswers matrix, so QUIZ_TYPES_NUMBER must stay one more than the largest
     * type.
     */
    protected static final int QUIZ_TYPE_MEANING = 0;
    protected static final int QUIZ_TYPE_IMAGE = 1;
    protected static final int QUIZ_TYPE_RADICALS = 2;
    protected static final int QUIZ_TYPE_ROMAJI = 3;
    protected static final int QUIZ_TYPE_PRIMITIVES = 4;
    protected static final int QUIZ_TYPE_ONYOMI = 5;
    protected static final int QUIZ_TYPE_KUNYOMI = 6;
    protected static final int QUIZ_TYPE_READING = 7;

    private static final String TAG = "Kanji debug";

    /**
     * When true, the user taps the quiz layout to go to the next question. When false, a delayed
     * runnable advances on its own.
     */
    private Boolean _tap_next_question;
    /**
     * _every_kanji makes a run walk the whole list once instead of asking _total_questions
     * questions. _current_every_kanji keeps the user's checkbox choice, so "do it again" can
     * restore it after the wrong-answer replay has forced every-kanji mode on.
     */
    private Boolean _every_kanji;	
    /**
     * True during a replay of wrong answers. drawStats then skips storing the result.
     */
    private Boolean _error_mode;
    private Boolean _current_every_kanji;
    /**
     * Game level chosen in drawMenuGame. It is 1-based and is incremented by the next-level
     * button.
     */
    private Integer _game_level;
    /**
     * Correct answers in the current run. createQuiz, the stats buttons and initVerbs reset it to
     * 0.
     */
    public int right_answers;	
    /**
     * Posted with a delay by the answer listeners and runs nextQuestion on the UI thread.
     */
    Runnable _nextQuestionRunnable;
    DBAdapter _db;
    private MonsterView _mbv;
    /**
     * Filled by the wrong-answer listeners and by the draw quiz's Ko button. A new list is made in
     * initQuiz and initDrawQuiz, and the stats screen hands it to kd for the wrong-answer replay.
     */
    private ArrayList<Kanji> waal; // List of wrong answers
    /**
     * Index of the radio button that holds the correct answer, from 0 to _total_options - 1. The
     * wrong-answer listener uses it to highlight the right choice.
     */
    private int right_answer_position;
    /**
     * Both hold "on" or "off". They are passed to the managers' setActive and used to title the
     * menu toggles.
     */
    private String _music;
    private String _sound_fx;
    /**
     * Lets the tap-to-continue hint toast show only once per quiz run. initQuiz resets it to
     * false.
     */
    Boolean _suggestionHandlerAlreadyDone;
    Handler _suggestionHandler;
    Runnable _suggestionRunnable;
    /**
     * Set when the settings activity is launched, so onResume reloads config and audio once on
     * return.
     */
    private Boolean _gottaReload;

    /**
     * Current screen, one of the LOCATION_ constants.
     */
    private int _location;

    /**
     * Kana rows picked in the kana menu, for example "a" or "ya". They are passed to getKanjis for
     * the katakana and hiragana tables.
     */
    private Vector<String> levels;

    /**
     * Inclusive 1-based level range for the kanji and dictionary queries. It comes from spinner
     * position + 1 or from setGameLevels.
     */
    private Integer _level_low;
    private Integer _level_high;

    /**
     * Replaced by the createQuiz worker thread and by each XML type in fillKanjiTable. Quiz
     * methods read it on the UI thread once the handler has run.
     */
    private KanjiDictionary kd;
    private VerbsDictionary vd;

    Thread refreshThread = null;

    /**
     * Number of visible options, and the number of radio buttons the layouts are expected to hold.
     * Buttons from index _total_options up to _max_options - 1 are hidden, so the options setting
     * should not exceed 6.
     */
    public int _total_options;
    public int _max_options;
    /**
     * current_question starts at 1 and grows after each answer. Once it exceeds _total_questions,
     * for example 11 > 10, the fixed-length run ends in drawStats.
     */
    public int _total_questions;
    public int current_question;

    /* Used to keep track of current question parameters in order to fill up the
     * explanation dialog */
    private Kanji _current_kanji;
    /**
     * Also read by getBakaMessage to explain the current pair of types.
     */
    private Integer _current_question_type;
    private Integer _current_response_type;
    /**
     * _allowedQuizQuestions[t] tells whether type t may be a question. _allowedQuizAnswers[q * 8 +
     * a] tells whether question q may take answer a. For example, MEANING->IMAGE is index 0 * 8 +
     * 1 = 1 and IMAGE->MEANING is index 1 * 8 + 0 = 8.
     */
    private Boolean[] _allowedQuizQuestions;
    private Boolean[] _allowedQuizAnswers;
    /**
     * Extra line that drawToast adds under the feedback. Set to "" when there is nothing to add.
     */
    private String _further_infos;
    /**
     * Per-button text revealed after an answer, in the same index order as the radio buttons.
     */
    private ArrayList<String> _options_details;


    // Progress Dialog stuff
    ProgressDialog pd;
    /**
     * Main-thread Handler that worker threads message. what 0 means success and 1 means failure,
     * and fillKanjiTable also sends messages whose "event" is "update" to change the dialog text.
     */
    Handler pdh;
    /**
     * Worker thread that fills the kanji table.
     */
    Thread _tldb;

    /**
     * Rebuilt by loadAudio and released in onDestroy.
     */
    private MusicManager _musicManager;
    private SoundEffectsManager _soundEffectsManager;

    /**
     * Sets defaults that loadConfig later overwrites from settings. The Boolean arrays start with
     * null entries, so loadQuizTypes must run before any check method reads them.
     */
    public KanjiQuiz() {
	_total_options = 4;
	_max_options = 6;
	_total_questions = 10;
	current_question = 1;
	this.levels = new Vector<String>();
	// A Handler created with no arguments binds to the constructing thread's Looper, which is the
	// main thread for an activity.
	_suggestionHandler = new Handler();
	_gottaReload = false;
	_allowedQuizQuestions = new Boolean[QUIZ_TYPES_NUMBER];
	_allowedQuizAnswers = new Boolean[QUIZ_TYPES_NUMBER*QUIZ_TYPES_NUMBER];
    }

    // click listeners for answers and for tapping to the next question
    View.OnClickListener _okRadioOnClickListener;
    View.OnClickListener _koRadioOnClickListener;
    View.OnClickListener _gameOkRadioOnClickListener;
    View.OnClickListener _gameKoRadioOnClickListener;
    View.OnClickListener _llOnClickListener;

    /**
     * Does no setup of its own except launching the downloader. All initialization waits for
     * onActivityResult, so none of the fields are ready until the download succeeds.
     */
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	WindowManager wm = ((WindowManager)getSystemService(Context.WINDOW_SERVICE));
	Display display = wm.getDefaultDisplay();
	if(display.getOrientation() == Surface.ROTATION_180) {
	    finish();
	}

	// The extras tell DownloaderActivity what to fetch and where to store it. The same data
	// directory is later read for audio and the gzip dictionary.
	Intent i = new Intent(getBaseContext(), DownloaderActivity.class);
	i.putExtra(EXTRA_CUSTOM_TEXT, "Kanji Quiz - Downloading stuff");
	i.putExtra(EXTRA_FILE_CONFIG_URL, "http://downloads.example/quiz/quiz.conf");
	i.putExtra(EXTRA_CONFIG_VERSION, "1.0");
	i.putExtra(EXTRA_DATA_PATH, "/sdcard/data/valrador.kanjiquiz");
	i.putExtra(EXTRA_USER_AGENT, "Kanji Quiz Downloader");

	// Request code 99 is the one onActivityResult checks.
	startActivityForResult(i, 99);

    }    

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	if(requestCode == 99) {
	    if(resultCode == RESULT_OK) {
		Log.i(TAG, "Downloader activity complete");
		initAll();
	    } else {
		finish();
	    }
	}
    }

    /* Called after downloader activity has finished everything */
    private void initAll() {
	_location = LOCATION_MAIN;

	_db = new DBAdapter(this);
	_db.open();

	loadConfig();

	// Hardware volume keys control the system stream while this activity is in front.
	setVolumeControlStream(AudioManager.STREAM_SYSTEM);
	loadAudio();

	_tap_next_question = Boolean.parseBoolean(_db.getSetting("tap_next_question", "false"));

	// Posted after each answer in timed mode, so the next question appears without user input.
	_nextQuestionRunnable = new Runnable() {
	    public void run() {
		nextQuestion();
	    } };

	// Shown after 3000 ms in tap mode. The flag it sets keeps later answers in the same run from
	// scheduling it again.
	_suggestionRunnable = new Runnable() {
	    public void run() {
		drawToast("Tap screen to switch to the next question", Color.rgb(255, 255, 255));
		_suggestionHandlerAlreadyDone = true;
	    }
	};

	// Cancels a pending hint and removes itself from the layout before advancing, so a second tap
	// cannot skip a question. On the main screen it does nothing.
	_llOnClickListener = new View.OnClickListener() {
	    public void onClick(View ll) {
		_suggestionHandler.removeCallbacks(_suggestionRunnable);
		if (_location != LOCATION_MAIN) {
		    ll.setOnClickListener(null);
		    nextQuestion();
		}
	    }
	};

	// Correct-answer handler. It gives feedback, bumps both counters, records the attempt as not
	// wrong, freezes the options, reveals their details and then schedules or waits for the next
	// question.
	_okRadioOnClickListener = new View.OnClickListener() {
	    public void onClick(View v) {
		_soundEffectsManager.playSound(SOUND_FX_OK_ANSWER);
		drawToast("OK", Color.rgb(0, 170, 0));
		current_question++;
		right_answers++;
		// update attempts
		_db.updateKanjiAttempts(_current_kanji.getId(), false);

		RadioButton rb = (RadioButton) v;
		RadioGroup rg = (RadioGroup) rb.getParent();
		rg.setClickable(false);
		// Every visible button is made unclickable and relabelled with its detail string at the
		// same index. Hidden buttons are skipped, so _options_details needs an entry for each
		// visible index.
		for (int i = 0; i < rg.getChildCount(); i++) {
		    RadioButton tmpb = (RadioButton) rg.getChildAt(i);
		    if (tmpb.isShown()) {
			tmpb.setClickable(false);
			// Dictionary detail strings carry three parts, so they get the smaller text size.
			if (_location == LOCATION_DICTIONARY) {
			    tmpb.setTextSize(getResources().getDimension(R.dimen.quindicidp));
			} else {
			    tmpb.setTextSize(getResources().getDimension(R.dimen.ventidp));
			}
			tmpb.setText(_options_details.get(i));
		    }
		}
		// The button the user chose is marked bold green.
		rb.setTypeface(null, Typeface.BOLD);
		rb.setTextColor(0xFF00AA00);
		// Timed mode waits 1500 ms after a right answer. Tap mode attaches _llOnClickListener to
		// the quiz layout and, on the first answer of the run, schedules the hint toast for 3000
		// ms.
		if (_tap_next_question == false) {
		    Handler handler = new Handler();
		    handler.postDelayed(_nextQuestionRunnable, 1500);
		} else {
		    LinearLayout ll = (LinearLayout) findViewById(R.id.LinearLayoutQuiz);
		    if (ll != null) {
			ll.setOnClickListener(_llOnClickListener);
			if (_suggestionHandlerAlreadyDone == false) {
			    _suggestionHandler.postDelayed(_suggestionRunnable, 3000);
			}
		    }
		}
	    }
	};

	// Wrong-answer handler. It records the attempt as wrong, queues the kanji for replay, freezes
	// and relabels the options, and marks the correct button green and the chosen one red.
	_koRadioOnClickListener = new View.OnClickListener() {
	    public void onClick(View v) {
		_soundEffectsManager.playSound(SOUND_FX_KO_ANSWER);
		drawToast("WRONG", Color.rgb(170, 0, 0));
		current_question++;
		// update attempts 
		_db.updateKanjiAttempts(_current_kanji.getId(), true);

		// Every miss is added, so a kanji missed twice appears twice in the replay list.
		waal.add(_current_kanji);
		RadioButton rbw = (RadioButton) v;
		RadioGroup rg = (RadioGroup) rbw.getParent();
		rg.setClickable(false);	
		for (int i = 0; i < rg.getChildCount(); i++) {
		    RadioButton tmpb = (RadioButton) rg.getChildAt(i);
		    if (tmpb.isShown()) {
			tmpb.setClickable(false);
			tmpb.setTextSize(getResources().getDimension(R.dimen.ventidp));
			tmpb.setText(_options_details.get(i));
		    }
		}
		// Finds the correct button by the position drawQuiz or drawVerbsQuiz stored.
		RadioButton rb = (RadioButton) rg.getChildAt(right_answer_position);
		rb.setTypeface(null, Typeface.BOLD);
		rb.setTextColor(0xFF00AA00);
		rbw.setTypeface(null, Typeface.BOLD);
		rbw.setTextColor(Color.RED);

		// Timed mode waits 2000 ms here, longer than after a right answer, leaving time to read
		// the correction.
		if (_tap_next_question == false) {
		    Handler handler = new Handler();
		    handler.postDelayed(_nextQuestionRunnable, 2000);
		} else {
		    LinearLayout ll = (LinearLayout) findViewById(R.id.LinearLayoutQuiz);
		    if (ll != null) {
			ll.setOnClickListener(_llOnClickListener);
			if (_suggestionHandlerAlreadyDone == false) {
			    _suggestionHandler.postDelayed(_suggestionRunnable, 3000);
			}
		    }
		}
	    }
	};

	fillKanjiTable();
    }

    /**
     * Cleans any previous managers before building new ones, so a reload from onResume does not
     * leave players running. Audio files are read from the same directory that onCreate passes to
     * the downloader.
     */
    private void loadAudio() {
	if (_musicManager != null) {
	    _musicManager.clean();
	}
	_musicManager = new MusicManager();
	_musicManager.initSounds(getBaseContext());
	_musicManager.setActive(_music);
	_musicManager.addSound(MUSIC_MAIN_MENU, "/sdcard/data/valrador.kanjiquiz/main.ogg", true);
	_musicManager.addSound(MUSIC_QUIZ_MENU, "/sdcard/data/valrador.kanjiquiz/in_game.ogg", true);
	_musicManager.addSound(MUSIC_STATS_MENU, "/sdcard/data/valrador.kanjiquiz/stats.ogg", false);
    

	if (_soundEffectsManager != null) {
	    _soundEffectsManager.clean();
	}
	_soundEffectsManager = new SoundEffectsManager();
	_soundEffectsManager.initSounds(getBaseContext());
	_soundEffectsManager.setActive(_sound_fx);
	_soundEffectsManager.addSoundEffect(SOUND_FX_OK_ANSWER, "/sdcard/data/valrador.kanjiquiz/ok_answer.mp3");	
	_soundEffectsManager.addSoundEffect(SOUND_FX_KO_ANSWER, "/sdcard/data/valrador.kanjiquiz/ko_answer.mp3");
    }

    /**
     * A delayed runnable can fire after the user has left the quiz, so the main screen and the
     * quiz list are ignored. Fixed-length runs end when current_question passes _total_questions.
     * Every-kanji runs end inside newQuiz or newDrawQuiz when the list is used up.
     */
    private void nextQuestion() {
	if (_location != LOCATION_MAIN && _location != LOCATION_QUIZ_LIST) {
	    if (_every_kanji == false && current_question > _total_questions) {
		drawStats();
	    } else {
		if (_location == LOCATION_VERBS) {
		    newDrawQuiz();
		} else {
		    newQuiz();
		}
	    }
	}
    }

    @Override
	public void onPause() {
	super.onPause();
	if (_musicManager != null) {
	    _musicManager.stopAllSound();
	}
	// Do not close the database during the filling phase
	if (_location != LOCATION_FILL_DB && _db != null) {
	    _db.close();
	}
    }

    @Override
	public void onResume() {
	super.onResume();

	if (_db != null && _db.isOpen() == false) {
	    _db.open();
	}
	if (_gottaReload == true) {
	    loadConfig();
	    loadAudio();
	    _musicManager.playSound(MUSIC_MAIN_MENU);
	    _gottaReload = false;
	} 
	else {
	    if (_musicManager != null) {
		_musicManager.playLastSound();
	    }
	}
    }

    @Override
	public void onStop() {
	super.onStop();
	if (_musicManager != null) {
	    _musicManager.stopAllSound();
	}
    }

    @Override
	public void onRestart() {
	super.onRestart();
	if (_musicManager != null) {
	    _musicManager.playLastSound();
	}
    }

    @Override
	public void onDestroy() {
	if (pd != null) {
	    pd.dismiss();
	    pd = null;
	}
	if (_db != null && _db.isOpen()) {
	    _db.close();
	}

	if (_musicManager != null) {
	    _musicManager.clean();
	}
	if (_soundEffectsManager != null) {
	    _soundEffectsManager.clean();
	}
	super.onDestroy();
    }

    @Override
	public void onBackPressed() {
	switch (_location) {
	case LOCATION_MAIN:
	    finish();
	    break;

	case LOCATION_KATAKANA:
	case LOCATION_HIRAGANA:		
	case LOCATION_KANJI:
	case LOCATION_VERBS:
	case LOCATION_KANJI_DRAW:
	case LOCATION_KANJI_GAME:
	case LOCATION_DICTIONARY:
	case LOCATION_DICTIONARY_DRAW:
	    drawQuizList();
	    break;

	case LOCATION_QUIZ_LIST:
	case LOCATION_SEARCH_LIST:
	    drawMain();
	    break;

	default:
	    Log.e(TAG, "Unknown Back Button State");
	}
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
	super.onCreateOptionsMenu(menu);
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.menu, menu);

	switch (_location) {
	case LOCATION_MAIN:
	    menu.setGroupVisible(R.id.menu_group_kana, false);		
	    break;	    	  	

	case LOCATION_KATAKANA:
	case LOCATION_HIRAGANA:
	case LOCATION_KANJI:
	case LOCATION_VERBS:
	case LOCATION_KANJI_DRAW:
	case LOCATION_KANJI_GAME:
	case LOCATION_DICTIONARY:
	case LOCATION_DICTIONARY_DRAW:
	    menu.setGroupVisible(R.id.menu_group_kana, true);
	    break;

	default:
	    break;
	}

	MenuItem im = menu.findItem(R.id.menu_toggle_music);
	if (im != null) 
	{
	    if (_music.equals("on")) {
		im.setTitle("Turn Off Music");
	    } else {
		im.setTitle("Turn On Music");
	    }
	    im = menu.findItem(R.id.menu_toggle_sound_fx);
	    if (im != null) {
		if (_sound_fx.equals("on")) {
		    im.setTitle("Turn Off Sound FX");
		} else {
		    im.setTitle("Turn On Sound FX");
		}
	    }
	}
	return true;

    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	MenuItem im = menu.findItem(R.id.menu_toggle_music);
	if (im != null) 
	{
	    if (_music.equals("on")) {
		im.setTitle("Turn Off Music");
	    } else {
		im.setTitle("Turn On Music");
	    }
	    im = menu.findItem(R.id.menu_toggle_sound_fx);
	    if (im != null) {
		if (_sound_fx.equals("on")) {
		    im.setTitle("Turn Off Sound FX");
		} else {
		    im.setTitle("Turn On Sound FX");
		}
	    }
	}
	return true;
    }


    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
	// Handle item selection
	switch (item.getItemId()) {
	case R.id.exit:
	    finish();
	    break;

	case R.id.menu_back_to_main:
	    drawMain();
	    break;

	case R.id.menu_toggle_music:
	    _musicManager.toggleSound();
	    if (_music.equals("off")) {
		_music = "on";
		item.setTitle("Turn Off Music");
	    } else {
		_music = "off";
		item.setTitle("Turn On Music");
	    }
	    break;	

	case R.id.menu_toggle_sound_fx:
	    _soundEffectsManager.toggleSound();
	    // This item's title is left for onPrepareOptionsMenu to refresh.
	    _sound_fx = _sound_fx.equals("on") ? "off" : "on";
	    break;

	case R.id.menu_credits:
	    Intent i = new Intent(getBaseContext(), Credits.class);
	    startActivity(i);	

	default:
	    return super.onOptionsItemSelected(item);
	}
	return true;
    }

    /**
     * First screen after the table is ready. Each button saves music and soundFX together, applies
     * them to the managers, and moves on to the main menu.
     */
    private void drawMusic() {		
	setContentView(R.layout.music);
	_location = LOCATION_MAIN;

	Button bmon = (Button) findViewById(R.id.MusicOn);
	bmon.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    if (_db.updateSetting("music", "on") == -1) {
			Log.e(TAG, "Error saving Music Setting");
		    }
		    if (_db.updateSetting("soundFX", "on") == -1) {
			Log.e(TAG, "Error saving Sound FX Setting");
		    }
		    _music = "on";
		    _musicManager.setActive(_music);
		    _sound_fx = "on";
		    _soundEffectsManager.setActive(_sound_fx);
		    drawMain();
		}						
	    });			
	Button bmoff = (Button) findViewById(R.id.MusicOff);
	bmoff.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    if (_db.updateSetting("music", "off") == -1) {
			Log.e(TAG, "Error saving Music Setting");
		    }
		    if (_db.updateSetting("soundFX", "off") == -1) {
			Log.e(TAG, "Error saving Sound FX Setting");
		    }
		    _music = "off";
		    _musicManager.setActive(_music);
		    _sound_fx = "off";
		    _soundEffectsManager.setActive(_sound_fx);
		    drawMain();
		}						
	    });			
    }

    /**
     * Each button opens a separate search activity.
     */
    private void drawSearchMenu() {
	setContentView(R.layout.search_list);
	_location = LOCATION_SEARCH_LIST;

	Button bsbp = (Button) findViewById(R.id.SearchByPrimitivesButton);
	bsbp.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    Intent myIntent = new Intent(v.getContext(), Search.class);
		    startActivity(myIntent);
		}						
	    });		

	Button bsbb = (Button) findViewById(R.id.SearchBreendictButton);
	bsbb.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    Intent myIntent = new Intent(v.getContext(), SearchBreendict.class);
		    startActivity(myIntent);
		}						
	    });
    }

    /**
     * Hiragana and katakana share one menu; the _location set before drawMenuKatakana decides
     * which table and setting keys it uses. The dictionary button likewise reuses drawMenuKanji.
     */
    private void drawQuizList() {
	setContentView(R.layout.quiz_list);
	_location = LOCATION_QUIZ_LIST;

	Button bkatakana = (Button) findViewById(R.id.KatakanaButton);
	bkatakana.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    _location = LOCATION_KATAKANA;
		    drawMenuKatakana();
		}						
	    });		

	Button bhiragana = (Button) findViewById(R.id.HiraganaButton);
	bhiragana.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    _location = LOCATION_HIRAGANA;
		    drawMenuKatakana();
		}						
	    });		

	Button bkanji = (Button) findViewById(R.id.KanjiButton);
	bkanji.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    _location = LOCATION_KANJI;
		    drawMenuKanji();
		}						
	    });		

	Button bgame = (Button) findViewById(R.id.GameButton);
	bgame.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    _location = LOCATION_KANJI_GAME;
		    drawMenuGame();
		}						
	    });		

	Button bd = (Button) findViewById(R.id.DictionaryButton);
	bd.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    _location = LOCATION_DICTIONARY;
		    drawMenuKanji();

		}						
	    });	

    }

    /**
     * Entering main always restarts the main-menu track.
     */
    private void drawMain() {
	setContentView(R.layout.main_standard);
	_location = LOCATION_MAIN;
	_musicManager.playSound(MUSIC_MAIN_MENU);

	Button sgame = (Button) findViewById(R.id.StatsButton);
	sgame.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    Intent myIntent = new Intent(v.getContext(), Statistics.class);
		    startActivity(myIntent);
		}						
	    });		

	Button sb = (Button) findViewById(R.id.SearchButton);
	sb.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    drawSearchMenu();
		}						
	    });		

	Button bqb = (Button) findViewById(R.id.QuizButton);
	bqb.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    _location = LOCATION_QUIZ_LIST;
		    drawQuizList();
		}						
	    });		

	Button bsettings = (Button) findViewById(R.id.SettingsButton);
	bsettings.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    Intent myIntent = new Intent(v.getContext(), TabConfig.class);
		    // Set before launching settings so onResume reloads config and audio after the user
		    // returns.
		    _gottaReload = true;
		    startActivity(myIntent);
		}						
	    });		

	// This image is optional in the layout, hence the null check.
	ImageView ivkanjiad = (ImageView) findViewById(R.id.ImageViewKanjiQuizAd);
	if (ivkanjiad != null) {
	    ivkanjiad.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=valrador.kanjiquizgold"));
			startActivity(i);
		    }						
		});
	}

	// Both logos open external destinations through ACTION_VIEW intents.
	ImageView ivfblogo = (ImageView) findViewById(R.id.ImageViewFblogo);
	ivfblogo.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    Intent intent = new Intent();      
		    intent.setAction("android.intent.action.VIEW");      
		    intent.addCategory("android.intent.category.BROWSABLE");  
		    intent.setData(Uri.parse("http://social.example/pages/quiz-page")); 
		    startActivity(intent); 
		}						
	    });		

	ImageView ivmaillogo = (ImageView) findViewById(R.id.ImageViewMaillogo);
	ivmaillogo.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    Intent intent2 = new Intent();      
		    intent2.setAction("android.intent.action.VIEW");      
		    intent2.addCategory("android.intent.category.BROWSABLE");  
		    intent2.setData(Uri.parse("mailto:author@mail.example")); 
		    startActivity(intent2); 
		}						
	    });		
    }

    /**
     * Checkbox states come from settings keyed "katakana_" + _location + "_" + row. For example,
     * "katakana_2_A" belongs to katakana and "katakana_3_A" to hiragana, so the two scripts keep
     * separate selections.
     */
    private void drawMenuKatakana() {
	setContentView(R.layout.katakana_menu);
	// Kana quizzes always run a fixed number of questions and never start in error mode.
	_every_kanji = false;
	_error_mode = false;
	_current_every_kanji = false;

	//check all quiz types allowed
	loadQuizTypes();
	checkMinimumQuestionType();

	// look for last saved parameters
	if (_db.getSetting("katakana_" + _location + "_A", "false").equals("true")) {
	    ((CheckBox) findViewById(R.id.checkboxKatakanaA)).setChecked(true);
	}
	if (_db.getSetting("katakana_" + _location + "_E", "false").equals("true")) {
	    ((CheckBox) findViewById(R.id.checkboxKatakanaE)).setChecked(true);
	}
	if (_db.getSetting("katakana_" + _location + "_I", "false").equals("true")) {
	    ((CheckBox) findViewById(R.id.checkboxKatakanaI)).setChecked(true);
	}
	if (_db.getSetting("katakana_" + _location + "_O", "false").equals("true")) {
	    ((CheckBox) findViewById(R.id.checkboxKatakanaO)).setChecked(true);
	}
	if (_db.getSetting("katakana_" + _location + "_U", "false").equals("true")) {
	    ((CheckBox) findViewById(R.id.checkboxKatakanaU)).setChecked(true);
	}
	if (_db.getSetting("katakana_" + _location + "_YA", "false").equals("true")) {
	    ((CheckBox) findViewById(R.id.checkboxKatakanaYA)).setChecked(true);
	}
	if (_db.getSetting("katakana_" + _location + "_YO", "false").equals("true")) {
	    ((CheckBox) findViewById(R.id.checkboxKatakanaYO)).setChecked(true);
	}
	if (_db.getSetting("katakana_" + _location + "_YU", "false").equals("true")) {
	    ((CheckBox) findViewById(R.id.checkboxKatakanaYU)).setChecked(true);
	}

	Button bsa = (Button) findViewById(R.id.buttonSelectAll);
	// The button's own label stores the toggle state. "Check All" checks every row and switches
	// the label to "Uncheck All", and the other label does the reverse.
	bsa.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    Button cb = (Button) v;
		    if (cb.getText().equals("Check All"))
		    {
			CheckBox b = (CheckBox) findViewById(R.id.checkboxKatakanaA);
			b.setChecked(true);
			CheckBox b1 = (CheckBox) findViewById(R.id.checkboxKatakanaI);
			b1.setChecked(true);
			CheckBox b2 = (CheckBox) findViewById(R.id.checkboxKatakanaU);
			b2.setChecked(true);
			CheckBox b3 = (CheckBox) findViewById(R.id.checkboxKatakanaE);
			b3.setChecked(true);
			CheckBox b4 = (CheckBox) findViewById(R.id.checkboxKatakanaO);
			b4.setChecked(true);
			CheckBox b5 = (CheckBox) findViewById(R.id.checkboxKatakanaYA);
			b5.setChecked(true);
			CheckBox b6 = (CheckBox) findViewById(R.id.checkboxKatakanaYU);
			b6.setChecked(true);
			CheckBox b7 = (CheckBox) findViewById(R.id.checkboxKatakanaYO);
			b7.setChecked(true);

			cb.setText("Uncheck All");
		    }
		    else
		    {
			CheckBox b = (CheckBox) findViewById(R.id.checkboxKatakanaA);
			b.setChecked(false);
			CheckBox b1 = (CheckBox) findViewById(R.id.checkboxKatakanaI);
			b1.setChecked(false);
			CheckBox b2 = (CheckBox) findViewById(R.id.checkboxKatakanaU);
			b2.setChecked(false);
			CheckBox b3 = (CheckBox) findViewById(R.id.checkboxKatakanaE);
			b3.setChecked(false);
			CheckBox b4 = (CheckBox) findViewById(R.id.checkboxKatakanaO);
			b4.setChecked(false);
			CheckBox b5 = (CheckBox) findViewById(R.id.checkboxKatakanaYA);
			b5.setChecked(false);
			CheckBox b6 = (CheckBox) findViewById(R.id.checkboxKatakanaYU);
			b6.setChecked(false);
			CheckBox b7 = (CheckBox) findViewById(R.id.checkboxKatakanaYO);
			b7.setChecked(false);

			cb.setText("Check All");
		    }					
		}
	    });		

	final Button bq = (Button) findViewById(R.id.buttonQuizKatakana);
	if (_location == LOCATION_KATAKANA)
	    bq.setText("Start Katakana Test");
	else
	    bq.setText("Start Hiragana Test");

	// Builds levels in the fixed order a, i, u, e, o, ya, yu, yo and saves every checkbox, checked
	// or not, before starting.
	bq.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    levels.clear();
		    CheckBox b = (CheckBox) findViewById(R.id.checkboxKatakanaA);
		    if (b.isChecked()) 
		    {
			levels.add("a");
		    } 
		    _db.updateSetting("katakana_" + _location + "_A", (b.isChecked()) ? "true" : "false");

		    CheckBox b1 = (CheckBox) findViewById(R.id.checkboxKatakanaI);
		    if (b1.isChecked()) 
		    {
			levels.add("i");
		    } 
		    _db.updateSetting("katakana_" + _location + "_I", (b1.isChecked()) ? "true" : "false");

		    CheckBox b2 = (CheckBox) findViewById(R.id.checkboxKatakanaU);
		    if (b2.isChecked()) 
		    {
			levels.add("u");
		    } 
		    _db.updateSetting("katakana_" + _location + "_U", (b2.isChecked()) ? "true" : "false");

		    CheckBox b3 = (CheckBox) findViewById(R.id.checkboxKatakanaE);
		    if (b3.isChecked()) 
		    {
			levels.add("e");
		    } 
		    _db.updateSetting("katakana_" + _location + "_E", (b3.isChecked()) ? "true" : "false");

		    CheckBox b4 = (CheckBox) findViewById(R.id.checkboxKatakanaO);
		    if (b4.isChecked()) 
		    {
			levels.add("o");
		    } 
		    _db.updateSetting("katakana_" + _location + "_O", (b4.isChecked()) ? "true" : "false");

		    CheckBox b5 = (CheckBox) findViewById(R.id.checkboxKatakanaYA);
		    if (b5.isChecked()) 
		    {
			levels.add("ya");
		    } 
		    _db.updateSetting("katakana_" + _location + "_YA", (b5.isChecked()) ? "true" : "false");

		    CheckBox b6 = (CheckBox) findViewById(R.id.checkboxKatakanaYU);
		    if (b6.isChecked()) 
		    {
			levels.add("yu");
		    } 
		    _db.updateSetting("katakana_" + _location + "_YU", (b6.isChecked()) ? "true" : "false");

		    CheckBox b7 = (CheckBox) findViewById(R.id.checkboxKatakanaYO);
		    if (b7.isChecked()) 
		    {
			levels.add("yo");
		    } 
		    _db.updateSetting("katakana_" + _location + "_YO", (b7.isChecked()) ? "true" : "false");

		    // With no rows selected the quiz is not created and the menu stays.
		    if (levels.isEmpty())
		    {
			Toast.makeText(getBaseContext(), "Please select at least a category ", Toast.LENGTH_SHORT).show();
		    }
		    else
		    {

			createQuiz();
		    }								
		}					
	    });
    }

    /**
     * Serves both kanji and dictionary menus. The Start button keeps the current location, while
     * the Draw button switches to the matching draw location before createQuiz.
     */
    private void drawMenuKanji() {
	setContentView(R.layout.kanji_menu);
	loadQuizTypes();
    
	if (_location == LOCATION_DICTIONARY || _location == LOCATION_DICTIONARY_DRAW) 
	{
	    // Dictionary menus replace both spinners' entries with the dictionary level list.
	    ArrayAdapter<CharSequence> aa = ArrayAdapter.createFromResource(this, R.array.levels_dictionary, android.R.layout.simple_spinner_item);
	    aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    Spinner sl = (Spinner) findViewById(R.id.SpinnerLowLevel);
	    sl.setAdapter(aa);
	    Spinner sh = (Spinner) findViewById(R.id.SpinnerHighLevel);
	    sh.setAdapter(aa);
	}

	checkMinimumQuestionType();

	final Button b = (Button) findViewById(R.id.StartButton);
	if (_location == LOCATION_DICTIONARY || _location == LOCATION_DICTIONARY_DRAW) 
	{
	    b.setText("Start Dictionary Test");
	}

	b.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {	
		    // get info from SpinnerLevels
		    Spinner sl = (Spinner) findViewById(R.id.SpinnerLowLevel);
		    Spinner sh = (Spinner) findViewById(R.id.SpinnerHighLevel);

		    // Spinner positions are 0-based and levels 1-based, so position 4 becomes level 5.
		    _level_low = sl.getSelectedItemPosition() + 1;
		    _level_high = sh.getSelectedItemPosition() + 1;
		    
		    CheckBox cbek = (CheckBox) findViewById(R.id.CheckBoxEveryKanji);
		    _every_kanji = cbek.isChecked();
		    _current_every_kanji = _every_kanji;
		    _error_mode = false;

		    // Both dictionary locations save under the dictionary keys and kanji under the plain
		    // keys. These are the keys the restore block reads back.
		    if (_location == LOCATION_DICTIONARY || _location == LOCATION_DICTIONARY_DRAW) {
			_db.updateSetting("level_low_dictionary", _level_low.toString());
			_db.updateSetting("level_high_dictionary", _level_high.toString());
		    } else {
			_db.updateSetting("level_low", _level_low.toString());
			_db.updateSetting("level_high", _level_high.toString());
		    }
		    // levels have been selected. Generate quiz
		    createQuiz();
		}
	    });		

	Button bd = (Button) findViewById(R.id.StartButtonDraw);
	if (_location == LOCATION_DICTIONARY || _location == LOCATION_DICTIONARY_DRAW) 
	{
	    bd.setText("Start Dictionary Draw Test");
	}

	bd.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {	
		    // get info from SpinnerLevels
		    Spinner sl = (Spinner) findViewById(R.id.SpinnerLowLevel);
		    Spinner sh = (Spinner) findViewById(R.id.SpinnerHighLevel);
		    _level_low = sl.getSelectedItemPosition() + 1;
		    _level_high = sh.getSelectedItemPosition() + 1;

		    CheckBox cbek = (CheckBox) findViewById(R.id.CheckBoxEveryKanji);
		    Log.i(TAG, "vado a settare everykanji a " + cbek.isChecked());
		    _every_kanji = cbek.isChecked();
		    _current_every_kanji = cbek.isChecked();
		    _error_mode = false;

		    // Besides saving levels, this switches _location to the draw variant, so createQuiz
		    // and its handler take the draw path.
		    if (_location == LOCATION_DICTIONARY) {
			_db.updateSetting("level_low_dictionary", _level_low.toString());
			_db.updateSetting("level_high_dictionary", _level_high.toString());
			_location = LOCATION_DICTIONARY_DRAW;		
		    } else {
			_db.updateSetting("level_low", _level_low.toString());
			_db.updateSetting("level_high", _level_high.toString());
			_location = LOCATION_KANJI_DRAW;
		    }
		    // levels have been selected. Generate quiz
		    createQuiz();
		}
	    });


	// Load last saved levels!
	Spinner sl = (Spinner) findViewById(R.id.SpinnerLowLevel);
	Spinner sh = (Spinner) findViewById(R.id.SpinnerHighLevel);

	// Only LOCATION_DICTIONARY restores from the dictionary keys; any other location restores from
	// the kanji keys. Stored values are 1-based, hence the - 1.
	if (_location == LOCATION_DICTIONARY) 
	{
	    sl.setSelection(Integer.parseInt(_db.getSetting("level_low_dictionary", "1")) - 1);
	    sh.setSelection(Integer.parseInt(_db.getSetting("level_high_dictionary", "1")) - 1);
	} 
	else 
	{
	    sl.setSelection(Integer.parseInt(_db.getSetting("level_low", "1")) - 1);
	    sh.setSelection(Integer.parseInt(_db.getSetting("level_high", "1")) - 1);
	}

	// User Interface constraint: high >= low
	final AdapterView.OnItemSelectedListener oisl;
	// Attached after the saved selections are restored. When the high level falls below the low
	// one, the high spinner is moved up to match. For example, low at position 7 and high chosen
	// at 3 gives high 7, and low chosen at 9 with high at 5 gives high 9.
	oisl = new AdapterView.OnItemSelectedListener() {		    	
		public void onItemSelected(AdapterView<?> arg0, View v, int arg2, long arg3) {
		    Spinner sl = (Spinner) findViewById(R.id.SpinnerLowLevel);
		    Spinner sh = (Spinner) findViewById(R.id.SpinnerHighLevel);

		    if (sh.getSelectedItemPosition() < sl.getSelectedItemPosition()) {
			sh.setSelection(sl.getSelectedItemPosition(), true);
		    } else if (sl.getSelectedItemPosition() > sh.getSelectedItemPosition()) {
			sl.setSelection(sh.getSelectedItemPosition(), true);
		    }
		}

		public void onNothingSelected(AdapterView<?> arg0) {}
	    };
	sl.setOnItemSelectedListener(oisl);
	sh.setOnItemSelectedListener(oisl);
    }

    /**
     * The spinner lists levels 1 up to the stored "game_level", which is the highest level
     * unlocked. A stored "3" yields "1", "2", "3" with index 2 preselected.
     */
    private void drawMenuGame() {
	setContentView(R.layout.game_menu);

	final Button b = (Button) findViewById(R.id.ButtonStartGame);
	b.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    Spinner s = (Spinner) findViewById(R.id.SpinnerLevel);
		    // Converts the 0-based position to a level and maps it to a kanji range before
		    // loading.
		    _game_level = s.getSelectedItemPosition() + 1;

		    setGameLevels(_game_level);

		    createQuiz();
		}
	    });

	Spinner s = (Spinner) findViewById(R.id.SpinnerLevel);

	Integer current_level = Integer.parseInt(_db.getSetting("game_level", "1"));
	String array_spinner[] = new String[current_level];
	for (int i = 0; i < current_level.intValue(); i++) {
	    Integer z = i + 1;
	    array_spinner[i] = z.toString();
	}	
	ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, array_spinner);
	s.setAdapter(adapter);
	s.setSelection(current_level-1);	
    }

    /**
     * Resets the counters, shows a dialog with the next tip, and loads the list on a worker
     * thread. The handler is assigned before t.start(), so pdh is set by the time the thread sends
     * its message.
     */
    public void createQuiz()
    {
	right_answers = 0;
	current_question = 1;

	pd = ProgressDialog.show(this, "Loading quiz", getRandomTipText(), true);
	Thread t = new Thread(new Runnable() {
		public void run() {
		    try {
			// compile kanjidictionary from database
			kd = new KanjiDictionary();	
			// The game shares the kanji table, using the range setGameLevels produced.
			if (_location == LOCATION_KANJI || _location == LOCATION_KANJI_DRAW || _location == LOCATION_KANJI_GAME)
			{
			    kd.setKanjiList(_db.getKanjis("kanji", _level_low, _level_high));
			}
			else if (_location == LOCATION_DICTIONARY || _location == LOCATION_DICTIONARY_DRAW)
			{
			    kd.setKanjiList(_db.getKanjis("dictionary", _level_low, _level_high));
			}
			else if (_location == LOCATION_KATAKANA) {
			    kd.setKanjiList(_db.getKanjis("katakana", levels));
			} else if (_location == LOCATION_HIRAGANA) {
			    kd.setKanjiList(_db.getKanjis("hiragana", levels));
			}
			// tell the UI thread to kill the progress dialog
			pdh.sendEmptyMessage(0);	
		    } catch (Exception e) {
			Log.e(TAG, "Exception loading kanjiiiis " + e.toString());
			pdh.sendEmptyMessage(1);
		    }

		}
	    });

	// Replaces whatever handler an earlier load or the table fill left behind.
	if (pdh != null) {
	    pdh = null;
	}

	pdh = new Handler() {
		@Override
		    public void handleMessage(Message msg) {
		    // Runs on the main thread. It dismisses the dialog, then either returns to main with
		    // an error toast or opens the quiz screen that matches _location.
		    pd.dismiss();
		    if (msg.what == 1) {
			Toast.makeText(getBaseContext(), "Error getting data from DB", Toast.LENGTH_LONG).show();
			drawMain();
		    } else {
			if (_location == LOCATION_KANJI_DRAW || _location == LOCATION_DICTIONARY_DRAW) {
			    initDrawQuiz();
			} else if (_location == LOCATION_KANJI_GAME) {
			    initGameQuiz();
			} else {
			    initQuiz();
			}
		    }
		} 	
	    };
	t.start();
    }

    /* Called from the UI thread */
    public void initQuiz()
    {
	_musicManager.playSound(MUSIC_QUIZ_MENU);	

	setContentView(R.layout.quiz);

	// Tapping this image opens a dialog explaining the current question and answer types.
	ImageView ivb = (ImageView) findViewById(R.id.ImageViewForBaka);
	if (ivb == null) { Log.e(TAG, "ivb for baka null"); }
	else {
	    ivb.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
			AlertDialog.Builder adb = new AlertDialog.Builder(KanjiQuiz.this);
			adb.setMessage(getBakaMessage());
			AlertDialog ad = adb.create();
			ad.show();
		    }						
		});
	}

	// Opens the dictionary search activity with the current kanji's image passed as the "kana"
	// extra.
	ImageView iv = (ImageView) findViewById(R.id.ImageViewInfo);
	iv.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    Intent i = new Intent(getBaseContext(), SearchBreendict.class);
		    i.putExtra("kana", _current_kanji.getImage());
		    startActivity(i); 
		}						
	    });		

	RadioGroup rg = (RadioGroup) findViewById(R.id.RadioGroup01);
	// With 4 options and 6 buttons, indices 4 and 5 are hidden.
	for (int i = _total_options; i < _max_options; i++) {
	    RadioButton rb = (RadioButton) rg.getChildAt(i);
	    rb.setVisibility(View.GONE);
	}
	// Each run starts from kd.reset() before the first question.
	kd.reset();
	waal = new ArrayList<Kanji>();	
	_suggestionHandlerAlreadyDone = false;
	initAds();
	Toast.makeText(getBaseContext(), "Click on question-related data to search it on Jim Breen's dictionary! (NEW FEATURE)", Toast.LENGTH_SHORT).show();
	newQuiz();    
    }

    /**
     * Same setup for the drawing quiz. The help button is hidden for dictionary draws.
     */
    public void initDrawQuiz()
    {
	_musicManager.playSound(MUSIC_QUIZ_MENU);	

	setContentView(R.layout.draw_quiz);
	if (_location == LOCATION_DICTIONARY_DRAW) {
	    Button bh = (Button) findViewById(R.id.ButtonDrawQuizHelp);
	    bh.setVisibility(View.GONE);
	}
	kd.reset();	
	waal = new ArrayList<Kanji>();	
	initAds();
	newDrawQuiz();
    }

    /**
     * Game listeners are rebuilt on every start. Both advance immediately with no delay, and the
     * monster thread's position decides when a round ends.
     */
    public void initGameQuiz()
    {
	// A miss is reported to the monster thread, all options are frozen and cleared, and the next
	// question follows at once.
	_gameKoRadioOnClickListener = new View.OnClickListener() {
	    public void onClick(View v) {
		_mbv.getThread().koBehaviour();
		_soundEffectsManager.playSound(SOUND_FX_KO_ANSWER);

		RadioButton rbw = (RadioButton) v;
		RadioGroup rg = (RadioGroup) rbw.getParent();
		rg.setClickable(false);	
		for (int i = 0; i < rg.getChildCount(); i++) {
		    rg.getChildAt(i).setClickable(false);
		}	
		rg.clearCheck();
		newGameQuiz();
	    }
	};

	// A hit is reported first, then the monster position is read. -1 means the player won
	// (monster_win false), 1 means the monster won, and any other value continues the round.
	_gameOkRadioOnClickListener = new View.OnClickListener() {
	    public void onClick(View v) {
		_mbv.getThread().okBehaviour();	
		if (_mbv.getThread().monsterPosition() == -1) {
		    drawGameStats(false);
		} else if (_mbv.getThread().monsterPosition() == 1) {
		    drawGameStats(true);
		} else {
		    _soundEffectsManager.playSound(SOUND_FX_OK_ANSWER);

		    RadioButton rb = (RadioButton) v;
		    RadioGroup rg = (RadioGroup) rb.getParent();
		    rg.setClickable(false);
		    newGameQuiz();
		}
	    }
	};

	_musicManager.playSound(MUSIC_QUIZ_MENU);
	setContentView(R.layout.game_quiz);
	RadioGroup rg = (RadioGroup) findViewById(R.id.RadioGroup01);
	for (int i = _total_options; i < _max_options; i++) {
	    rg.getChildAt(i).setVisibility(View.GONE);
	}
	kd.reset();
	_mbv = (MonsterView) findViewById(R.id.MonsterView);
	// The view can also end the round on its own through this callback.
	_mbv.setMonsterStateChangeListener(new MonsterView.MonsterStateChangeListener() {
		public void onMonsterStateChange(boolean monster_win) {
		    drawGameStats(monster_win);
		}
	    });
	if (_mbv == null)
	{
	    Log.e(TAG, "MBV = NULL!!!!!!!!!!!!!");
	}
	initAds();
	newGameQuiz();
    }

    /**
     * Parses the raw verbs XML with SAX through the xmlpull driver, builds the verbs dictionary,
     * and draws the first verb question. Any exception is shown as a toast and logged.
     */
    public void initVerbs()
    {
	right_answers = 0;
	current_question = 1;

	try {

	    // This system property picks the SAX driver that XMLReaderFactory.createXMLReader
	    // instantiates.
	    System.setProperty("org.xml.sax.driver","org.xmlpull.v1.sax2.Driver");
	    XMLReader xr = XMLReaderFactory.createXMLReader();

	    SaxVerbsParserHandler handler = new SaxVerbsParserHandler();
	    InputSource is = new InputSource(getResources().openRawResource(R.raw.verbs));

	    // Set the ContentHandler...
	    xr.setContentHandler(handler);
	    xr.setErrorHandler(handler);

	    // Parse the XML...
	    xr.parse(is);		
	    is.getByteStream().close();

	    // Create the Verbs Dictionary
	    vd = handler.getVerbsDictionary();

	    newVerbsQuiz();

	} catch (Exception e) {
	    Toast.makeText(this, "ERROR " + e.toString(), Toast.LENGTH_SHORT).show();
	    Log.e(TAG, "Errore eccezione " + e.toString());
	}

    }

    /**
     * On a player win the stored level rises only if the level just played equals the highest one
     * unlocked. With "3" stored, winning level 3 stores 4, but winning level 2 leaves 3.
     */
    private void drawGameStats(boolean monster_win)
    {
	setContentView(R.layout.game_stats);

	if (monster_win == false) {
	    Integer lul = Integer.parseInt(_db.getSetting("game_level", "1"));
	    if (lul == _game_level) 
	    {
		lul++;
		_db.updateSetting("game_level", lul.toString());
	    }
	}

	TextView tvgr = (TextView)findViewById(R.id.GameResult);

	if (monster_win == false) {
	    _musicManager.playSound(MUSIC_STATS_MENU);
	    tvgr.setText("BRAVOPIRLA");
	    // Next level is offered only after a win.
	    Button bnl = (Button) findViewById(R.id.ButtonGameNextLevel);
	    bnl.setVisibility(View.VISIBLE);
	    bnl.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {	
			// Next level goes through setGameLevels. Values past 6 play level 6's kanji range.
			_game_level++;
			setGameLevels(_game_level);			
			createQuiz();
		    }
		});
	} else {
	    tvgr.setText("COGLIONE");
	}    

	// Retry re-enters initGameQuiz with the same kd and level.
	Button br = (Button) findViewById(R.id.ButtonGameRetry);
	br.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {	
		    initGameQuiz();
		}
	    });

	Button bmm = (Button) findViewById(R.id.ButtonGameMainMenu);
	bmm.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {	
		    drawMain();
		}
	    });

	Button bcl = (Button) findViewById(R.id.ButtonGameChangeLevel);
	bcl.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {	
		    drawMenuGame();
		}
	    });
    }

    /**
     * Ends a multiple-choice or draw run. It computes the integer percentage, stores it unless in
     * error mode, shows the average for this location, and wires replay buttons.
     */
    private void drawStats() 
    {
	setContentView(R.layout.stats);
	_musicManager.playSound(MUSIC_STATS_MENU);	

	int percent;

	if (_every_kanji) {
	    // An empty list would divide by zero, so the screen stays with only its layout and a
	    // toast.
	    if (kd.getSize() == 0) {
		Toast.makeText(getBaseContext(), "Error calculating rating", Toast.LENGTH_LONG).show();
		return;
	    }
	    // Integer division truncates. For example, 17 right out of 23 kanji gives 1700 / 23 = 73,
	    // and 7 of 10 questions gives 70.
	    percent = (right_answers * 100) / kd.getSize();  
	} else {
	    percent = (right_answers * 100) / _total_questions;
	}

	if (_error_mode == false) {
	    _db.insertResult(percent, _location);
	}
	// The average covers every stored result for this location, including the one just inserted.
	int average = _db.getResultsAvgValue(_location);
	TextView tvr = (TextView) findViewById(R.id.ResultRight);
	TextView tvw = (TextView) findViewById(R.id.ResultWrong);
	TextView crv = (TextView) findViewById(R.id.CurrentRate);
	TextView avv = (TextView) findViewById(R.id.AverageValue);
	tvr.setText(Integer.toString(right_answers));

	int wrong;

	if (_every_kanji) {
	    wrong= kd.getSize() - right_answers; 
	} else {
	    wrong = _total_questions - right_answers;
	}

	tvw.setText(Integer.toString(wrong));
	avv.setText(Integer.toString(average) + "%");
	crv.setText(Integer.toString(percent) + "%");

	Button bb = (Button) findViewById(R.id.BackToMainPageButton);
	Button brr = (Button) findViewById(R.id.ResetResults);
	Button br = (Button) findViewById(R.id.DoItAgainButton);
	Button bc = (Button) findViewById(R.id.ButtonChart);
	Button bwa = (Button) findViewById(R.id.ButtonTestWrongAnswers);

	bb.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    drawQuizList();
		}						
	    });		

	brr.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    _db.resetResult(_location);
		    TextView avv = (TextView) findViewById(R.id.AverageValue);
		    avv.setText("---%");
		}						
	    });			

	// Restores the user's every-kanji choice, clears error mode and calls switchMainList, the
	// counterpart of setKanjiAlternativeList used by the wrong-answer replay.
	br.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    right_answers = 0;
		    current_question = 1;
		    _every_kanji = _current_every_kanji;
		    _error_mode = false;
		    kd.switchMainList();

		    if (_location == LOCATION_KANJI_DRAW || _location == LOCATION_DICTIONARY_DRAW) {
			initDrawQuiz();
		    } else {
			initQuiz();		
		    }
		}						
	    });			

	bc.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    Chart c = new Chart();			
		    Intent i = c.execute(getBaseContext(), _location);
		    if (i == null) {
			Toast.makeText(getBaseContext(), "Error creating chart", Toast.LENGTH_SHORT).show();
		    } else {
			startActivity(i);
		    }
		}						
	    });			

	// The replay button appears only when at least one answer was wrong. It forces every-kanji
	// mode so each listed kanji is asked once, and error mode so the replay's score is not stored.
	if (wrong < 1) 
	{
	    bwa.setVisibility(View.GONE);		
	} else {
	    bwa.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
			right_answers = 0;
			current_question = 1;
			_every_kanji = true;
			_error_mode = true;
			kd.setKanjiAlternativeList(waal);
			if (_location == LOCATION_KANJI_DRAW || _location == LOCATION_DICTIONARY_DRAW) {
			    initDrawQuiz();
			} else {
			    initQuiz();		
			}
		    }
		});
	}
    }

    /**
     * In every-kanji mode a null from getEveryKanji means the list is used up and the run ends. In
     * random mode a null is treated as a data error.
     */
    private void newDrawQuiz() {
	Kanji k;

	if (_every_kanji) {
	    if ((k = kd.getEveryKanji()) == null) {
		drawStats();
		return;
	    }
	} else {
	    k = kd.getRandomKanji();
	}

	if (k == null) {
	    Toast.makeText(getBaseContext(), "Critical error in getting data", Toast.LENGTH_SHORT).show();
	    drawMain();
	} else {
	    drawDrawQuiz(k);
	}
    }

    /**
     * Draws one random kanji plus _total_options - 1 distractors with all four filters off. The
     * direction flag is 0 or 1, and a null distractor list leaves the screen unchanged.
     */
    private void newGameQuiz() {
	Kanji k = kd.getRandomKanji();

	// we shall supply (total_options - 1) incorrect responses
	ArrayList<Kanji> wrong_responses = null;

	wrong_responses = kd.getWrongResponses(_total_options - 1, k, false, false, false, false);

	if (wrong_responses != null) {
	    // send question & incorrect options to the UI to actually create the quiz
	    drawGameQuiz(k, wrong_responses, (int) (Math.random() * 2));
	}
    }

    /**
     * Draws a random verb with _total_options wrong verbs, and the layout is reset for each
     * question.
     */
    private void newVerbsQuiz() {
	setContentView(R.layout.verbs_quiz);

	final Verb v = vd.getRandomVerb();
	final List<Verb> wrong_responses;	

	wrong_responses = vd.getWrongResponses(_total_options, v);

	drawVerbsQuiz(v, wrong_responses);
    }

    /**
     * Builds one question in five steps. It picks a kanji, collects candidate types the kanji can
     * show, draws an allowed question type, draws an allowed answer type, then fetches distractors
     * and draws.
     */
    private void newQuiz() 
    {	
	Kanji k;

	if (_every_kanji) {
	    if ((k = kd.getEveryKanji()) == null) {
		    drawStats();
		    return;
	    }
	} else {
	    k = kd.getRandomKanji();
	}

	if (k == null) {
	    // A null kanji ends the run and returns to main.
	    Toast.makeText(this, "Error! No Kanji Found! This should not happen... Please contact author at info@mail.example listing app settings and test type", Toast.LENGTH_LONG).show();
	    drawMain();
	    return;
	}

	// define ad hoc quiz type array
        ArrayList<Integer> quiz_type = new ArrayList<Integer>();

	// meaning and image are always candidate types
	quiz_type.add(QUIZ_TYPE_MEANING);
	// Only these two types are candidates for kana quizzes.
	quiz_type.add(QUIZ_TYPE_IMAGE);

	// check if that kanji allow specific types of quiz
	if (_location == LOCATION_KANJI)
	{
	    // Onyomi is a candidate only when the kanji has one. If onyomi is the sole allowed
	    // question, random kanji are drawn until one has an onyomi, even in every-kanji mode.
	    if (!k.getOnyomi().trim().equals("")) {
		quiz_type.add(QUIZ_TYPE_ONYOMI);
	    } else {
		if (checkOnlyOnyomiQuestionAllowed()) {
		    // if only OnyomiQuestion is allowed, you gotta choose a kanji with an onyomi active!
		    do {
			k = kd.getRandomKanji();
		    } 
		    while (k.getOnyomi().trim().equals(""));
		    quiz_type.add(QUIZ_TYPE_ONYOMI);
		}
	    }
	    if (!k.getKunyomi().trim().equals("")) {
		quiz_type.add(QUIZ_TYPE_KUNYOMI);
	    } else {
		if (checkOnlyKunyomiQuestionAllowed()) {
		    // if only KunyomiQuestion is allowed, you gotta choose a kanji with an Kunyomi active!
		    do {
			k = kd.getRandomKanji();
		    } 
		    while (k.getKunyomi().trim().equals(""));
		    quiz_type.add(QUIZ_TYPE_KUNYOMI);
		}
	    }
	    // Kanji whose primitives field holds the marker "it's a primitive itself" have no
	    // breakdown to ask about.
	    if (k.getPrimitives().equals("it's a primitive itself") == false) {
		quiz_type.add(QUIZ_TYPE_PRIMITIVES);
	    } else {
		if (checkOnlyPrimitivesQuestionAllowed()) {
		    // if only PrimitivesQuestion is allowed, you gotta choose a kanji with a primitive active!
		    do {
			k = kd.getRandomKanji();
		    }
		    while (k.getPrimitives().equals("it's a primitive itself"));
		    quiz_type.add(QUIZ_TYPE_PRIMITIVES);
		}
	    }
	} else if (_location == LOCATION_DICTIONARY) {
	    // Dictionary entries with an empty reading cannot offer READING unless it is the only
	    // allowed question, in which case entries are redrawn.
	    if (k.getReading().trim().equals("") == false) {
		    quiz_type.add(QUIZ_TYPE_READING);
	    } else {
		if (checkOnlyReadingQuestionAllowed()) {
		    // if only ReadingQuestion is allowed, you gotta choose a kanji with a reading!
		    do {
			k = kd.getRandomKanji();
		    } 
		    while (k.getReading().trim().equals(""));
		    quiz_type.add(QUIZ_TYPE_READING);
		}
	    }
	}

	// randomly choose an allowed question type
	int question_type;
	// The draw repeats until the type's question flag is set. With candidates MEANING, IMAGE,
	// ONYOMI and only MEANING allowed, each pass succeeds one time in three.
	do {
	    question_type = quiz_type.get((int) (Math.random() * quiz_type.size()));
	} while (checkValidQuestionType(question_type) == false);
	
	// a kanji that is a primitive itself still offers primitives as a candidate type
	if (_location == LOCATION_KANJI) {
	    if (k.getPrimitives().equals("it's a primitive itself")) {
		quiz_type.add(QUIZ_TYPE_PRIMITIVES);
	    }
	}
	
	// Once the question type is fixed, onyomi is offered as an answer whenever the kanji has one.
	// If it has none and onyomi is the only answer allowed for this question, random kanji are
	// drawn until one does.
	if (_location == LOCATION_KANJI) {
	    if (!k.getOnyomi().equals("")) {
		if (quiz_type.contains(QUIZ_TYPE_ONYOMI) == false) {
		    quiz_type.add(QUIZ_TYPE_ONYOMI);
		}
	    } else {
		// if only question allowed is OnyomiTranslation, load another kanji
		if (onlyOneAnswer(question_type, QUIZ_TYPE_ONYOMI)) {
		    do {
			k = kd.getRandomKanji();
		    } while (k.getOnyomi().equals(""));
		    quiz_type.add(QUIZ_TYPE_ONYOMI);
		}
	    } 
	}

	// Same rule as above, applied to kunyomi.
	if (_location == LOCATION_KANJI) {
	    if (!k.getKunyomi().equals("")) {
		if (quiz_type.contains(QUIZ_TYPE_KUNYOMI) == false) {
		    quiz_type.add(QUIZ_TYPE_KUNYOMI);
		}
	    } else {
		// if only question allowed is KunyomiTranslation, load another kanji
		if (onlyOneAnswer(question_type, QUIZ_TYPE_KUNYOMI)) {
		    do {
			k = kd.getRandomKanji();
		    } while (k.getKunyomi().equals(""));
		    quiz_type.add(QUIZ_TYPE_KUNYOMI);
		}
	    } 
	}

	// se sono allowedBothYomi e dovevo avere come risultato onyomi o kunyomi ma mi ritrovo che
	// il kanji ha sia onyomi o kunyomi vuoti devo cercare un kanji che abbia onyomi o kunyomi non vuoto.	
	findYomi: {
	    // When the question allows only yomi answers and the kanji has neither reading, kanji are
	    // redrawn. One with a kunyomi leaves the labelled block at once with KUNYOMI added;
	    // otherwise the loop stops at the first kanji with an onyomi and adds ONYOMI.
	    if (allowedBothYomi(question_type) && k.getOnyomi().equals("") && k.getKunyomi().equals("")) {
		do {
		    k = kd.getRandomKanji();
		    if (!k.getKunyomi().equals("")) {
			quiz_type.add(QUIZ_TYPE_KUNYOMI);
			break findYomi;	
		    }
		} while (k.getOnyomi().equals(""));
		quiz_type.add(QUIZ_TYPE_ONYOMI);	
	    }
	}

	// randomly choose response type
	int response_type;
	// Draws an answer type. A draw equal to the question type is retried while two or more
	// candidates remain, and a disallowed type is removed. For example, with [MEANING, IMAGE,
	// ONYOMI], question IMAGE and only IMAGE->MEANING allowed, drawing ONYOMI removes it, drawing
	// IMAGE retries, and drawing MEANING ends the loop.
	do {
	    int i = (int) (Math.random() * quiz_type.size());
	    response_type = quiz_type.get(i);
	    if (response_type == question_type) {
		if (quiz_type.size() >= 2) {
		    continue;
		} else {
		    Log.e(TAG, "SBROC");
		}
	    } else if (checkValidAnswerType(question_type, response_type) == false) {
		quiz_type.remove(i);
		// If the removal empties the list, the loop still exits, keeping the last drawn type.
		if (quiz_type.size() >= 1) {
		    continue;
		} else {
		    Log.e(TAG, "no valid response found - sbroc");
		}
	    }
	    break;
	} while (true);

	// At most one flag is true, matching the answer type, so getWrongResponses knows which field
	// the options will display.
	Boolean avoid_fucked_primitives = (response_type == QUIZ_TYPE_PRIMITIVES) ? true : false;
	Boolean avoid_fucked_onyomi = (response_type == QUIZ_TYPE_ONYOMI) ? true : false;
	Boolean avoid_fucked_kunyomi = (response_type == QUIZ_TYPE_KUNYOMI) ? true : false;
	Boolean avoid_fucked_reading = (response_type == QUIZ_TYPE_READING) ? true : false;

	// we shall supply (total_options - 1) incorrect responses
	List<Kanji> wrong_responses = kd.getWrongResponses(_total_options - 1, k, avoid_fucked_primitives, avoid_fucked_onyomi, avoid_fucked_kunyomi, avoid_fucked_reading);

	// A null distractor list skips drawing, and the previous question stays on screen.
	if (wrong_responses != null) {
	    // send question & incorrect options to the UI to actually create the quiz 
	    if (response_type == QUIZ_TYPE_PRIMITIVES) {
		if (question_type == QUIZ_TYPE_MEANING) {
		    _further_infos = k.getImage();
		} else {
		    _further_infos = k.getMeaning();
		}
	    } else if (question_type == QUIZ_TYPE_PRIMITIVES) {
		    if (response_type == QUIZ_TYPE_MEANING) {
			_further_infos = k.getImage();
		    } else {
			_further_infos = k.getMeaning();
		    }
		} else {
		_further_infos = "";
	    }
		
	    // Stored for the answer listeners and the type-explanation dialog.
	    _current_kanji = k;
	    _current_question_type = question_type;
	    _current_response_type = response_type;
	    drawQuiz(k, wrong_responses, question_type, response_type);
	} 
    }

    /**
     * Builds a custom toast at the top of the screen from a feedback line plus, when
     * _further_infos is not "", a second line with that text.
     */
    private void drawToast(String text, int color) {
	LinearLayout ll = new LinearLayout(getBaseContext());
	TextView tv = new TextView(getBaseContext());	
	tv.setTextSize(getResources().getDimension(R.dimen.quindicidp));
	tv.setText(text);
	tv.setTextColor(color);
	tv.setBackgroundResource(R.drawable.transparent_light_background);
	ll.addView(tv);
	if (_further_infos != "") {
	    TextView tvi = new TextView(getBaseContext());	
	    tvi.setTextSize(getResources().getDimension(R.dimen.ventidp));
	    tvi.setText(_further_infos);
	    tvi.setTextColor(Color.WHITE);
	    tvi.setBackgroundResource(R.drawable.transparent_light_background);
	    ll.addView(tvi);
	}
	Toast t = new Toast(getBaseContext());
	t.setGravity(Gravity.TOP, 0, 0);
	t.setDuration(Toast.LENGTH_SHORT);
	t.setView(ll);
	t.show();
    }
	
    /**
     * Direction 0 asks image to meaning and 1 asks meaning to image. Image text is sized by
     * length: more than 8 characters gets the smallest size, 5 to 8 the middle one, and up to 4
     * the largest.
     */
    private void drawGameQuiz(Kanji k, List<Kanji> wr, Integer kana_meaning)  {	
	Integer question_type;
	Integer response_type;

	// pick the direction of the question
	if (kana_meaning == 0) {
	    question_type = QUIZ_TYPE_IMAGE;	
	    response_type = QUIZ_TYPE_MEANING;	
	} else {
	    question_type = QUIZ_TYPE_MEANING;	
	    response_type = QUIZ_TYPE_IMAGE;	
	}

	// draw question
	TextView tv = (TextView) findViewById(R.id.TextViewKanji);
	tv.setText(getKanjiString(question_type, k).trim());

	if (question_type == QUIZ_TYPE_IMAGE) {
	    if (tv.getText().length() > 8) {
		tv.setTextSize(getResources().getDimension(R.dimen.ventidp));
	    } else if (tv.getText().length() > 4) {
		tv.setTextSize(getResources().getDimension(R.dimen.venticinquedp));
	    } else {
		tv.setTextSize(getResources().getDimension(R.dimen.trentadp));
	    }					
	} else {
	    tv.setTextSize(getResources().getDimension(R.dimen.trentadp));
	} 

	// draw type of question
	TextView tvt = (TextView) findViewById(R.id.TextViewKanjiType);
	tvt.setText("from " + getTypeString(question_type) + " to " + getTypeString(response_type));

	// draw possible responses to UI
	RadioGroup rg = (RadioGroup) findViewById(R.id.RadioGroup01);
	// Options are made clickable again because the previous answer disabled them.
	rg.setClickable(true);
	for (int i = 0; i < rg.getChildCount(); i++) 
	{				
	    rg.getChildAt(i).setClickable(true);
	}
	rg.clearCheck();
	// The correct answer goes to a random slot, and distractors fill the others in order through
	// wri. With 4 options and slot 2, buttons 0, 1 and 3 get distractors 0, 1 and 2.
	right_answer_position = (int) (Math.random() * _total_options);
	int wri = 0;

	for (int i = 0; i < _total_options; i++) 
	{				
	    RadioButton rb = (RadioButton) rg.getChildAt(i);
	    // Reset colors from previous answer
	    rb.setTextColor(Color.BLACK);
	    // Reset text style from previous answer
	    rb.setTypeface(Typeface.DEFAULT);
	    rb.setTextSize(getResources().getDimension(R.dimen.ventidp));
	    if (i == right_answer_position) 
	    {
		rb.setText(getKanjiString(response_type, k).trim());
		rb.setOnClickListener(_gameOkRadioOnClickListener);	
	    } else
	    {
		rb.setText(getKanjiString(response_type, wr.get(wri)).trim());
		rb.setOnClickListener(_gameKoRadioOnClickListener);	
		wri++;
	    }
	}	 
    }

    /**
     * Draws a multiple-choice question. It sizes the question text, labels the direction, resets
     * the options, places the answer in a random slot, and builds the matching detail strings.
     */
    private void drawQuiz(Kanji k, List<Kanji> wr, Integer question_type, Integer response_type) {
	// draw question
	TextView tv = (TextView) findViewById(R.id.TextViewKanji);
	tv.setText(getKanjiString(question_type, k).trim());
	
	// Image and meaning text shrinks with length. For example, a 6-character meaning gets the
	// middle size.
	if (question_type == QUIZ_TYPE_IMAGE || question_type == QUIZ_TYPE_MEANING) {
	    if (tv.getText().length() > 8) {
		tv.setTextSize(getResources().getDimension(R.dimen.ventidp));
	    } else if (tv.getText().length() > 4) {
		tv.setTextSize(getResources().getDimension(R.dimen.trentadp));
	    } else {
		tv.setTextSize(getResources().getDimension(R.dimen.quarantadp));
	    }					
	} else if (question_type == QUIZ_TYPE_PRIMITIVES || question_type == QUIZ_TYPE_READING) {
	    // The size comes from the primitives length. Up to 30 characters it is the largest
	    // dimension minus that length, so 12 characters give that dimension less 12 pixels; longer
	    // strings get the smallest size.
	    if (k.getPrimitives().length() > 30) {
                tv.setTextSize(getResources().getDimension(R.dimen.quindicidp));
            } else {
		tv.setTextSize(getResources().getDimension(R.dimen.quarantadp) - k.getPrimitives().length());
	    }
	} else {
            tv.setTextSize(getResources().getDimension(R.dimen.quarantadp));
	} 

	// draw type of question
	TextView tvt = (TextView) findViewById(R.id.TextViewKanjiType);
	tvt.setText("from " + getTypeString(question_type) + " to " + getTypeString(response_type));

	// draw possible responses to UI
	RadioGroup rg = (RadioGroup) findViewById(R.id.RadioGroup01);
	rg.setClickable(true);
	for (int i = 0; i < rg.getChildCount(); i++) 
	{				
	    rg.getChildAt(i).setClickable(true);
	}
	rg.clearCheck();
	right_answer_position = (int) (Math.random() * _total_options);

	int wri = 0;
	// Detail strings read "answer - question". In the dictionary a third field is appended, the
	// one of image, meaning and reading not already used.
	_options_details = new ArrayList<String>(_total_options);
	for (int i = 0; i < _total_options; i++) 
	{				

	     RadioButton rb = (RadioButton) rg.getChildAt(i);
	    // Reset colors from previous answer
	    rb.setTextColor(Color.BLACK);
	    // Reset text style from previous answer
	    rb.setTypeface(Typeface.DEFAULT);
	    
	    if (response_type == QUIZ_TYPE_IMAGE) {
		rb.setTextSize(getResources().getDimension(R.dimen.trentadp));
	    } else {
		    rb.setTextSize(getResources().getDimension(R.dimen.ventidp));
	    }
	    
	    String sos;
	    if (i == right_answer_position) 
	    {
		rb.setText(getKanjiString(response_type, k).trim());
		rb.setOnClickListener(_okRadioOnClickListener);	
		sos = getKanjiString(response_type, k).trim() + " - " + getKanjiString(question_type, k).trim();
		if (_location == LOCATION_DICTIONARY) {
		    sos += " - " + getKanjiString(getDictionaryThirdType(response_type, question_type), k);
		}
		_options_details.add(i, sos);
	    } else
	    {
		rb.setText(getKanjiString(response_type, wr.get(wri)).trim());
		sos = getKanjiString(response_type, wr.get(wri)).trim() + " - " + getKanjiString(question_type, wr.get(wri)).trim();
		if (_location == LOCATION_DICTIONARY) {
		    sos += " - " + getKanjiString(getDictionaryThirdType(response_type, question_type), wr.get(wri));
		}
		_options_details.add(i, sos);
		rb.setOnClickListener(_koRadioOnClickListener);	
		wri++;
	    }
	}
    }

    /**
     * Returns whichever of IMAGE, MEANING and READING is neither the answer nor the question.
     * Answer IMAGE with question MEANING gives READING, and answer READING with question IMAGE
     * gives MEANING.
     */
    private Integer getDictionaryThirdType(Integer responseType, Integer questionType) {
	Integer dtt;

	if (responseType == QUIZ_TYPE_IMAGE) {
	    dtt = (questionType == QUIZ_TYPE_MEANING) ? QUIZ_TYPE_READING : QUIZ_TYPE_MEANING;
	} else if (responseType == QUIZ_TYPE_MEANING) {
	    dtt = (questionType == QUIZ_TYPE_IMAGE) ? QUIZ_TYPE_READING : QUIZ_TYPE_IMAGE;
	} else {
	    dtt = (questionType == QUIZ_TYPE_IMAGE) ? QUIZ_TYPE_MEANING : QUIZ_TYPE_IMAGE;
	}

	return dtt;
    }

    /**
     * Draw quiz for one kanji. The user sees the meaning, draws on the canvas, may reveal the
     * image, and self-grades with Next Ok or Next Ko, which also run the end-of-run check.
     */
    private void drawDrawQuiz(Kanji k)  
    {
	final DrawView dv = (DrawView) findViewById(R.id.DrawView);
	dv.clear();

	final Button bv = (Button) findViewById(R.id.ButtonDrawQuizView);
	final Button bnok = (Button) findViewById(R.id.ButtonDrawQuizNextOk);
	final Button bnko = (Button) findViewById(R.id.ButtonDrawQuizNextKo);
	final Button bc = (Button) findViewById(R.id.ButtonDrawQuizClear);
	final Button bh = (Button) findViewById(R.id.ButtonDrawQuizHelp);

	TextView tv = (TextView) findViewById(R.id.TextViewDrawKanji);
	tv.setText(k.getMeaning());
	// Meaning text longer than 12 characters gets the smallest size, and the sizes step up at 8
	// and 4.
	if (tv.getText().length() > 12) {
	    tv.setTextSize(getResources().getDimension(R.dimen.ventidp));
	} else if (tv.getText().length() > 8) {
	    tv.setTextSize(getResources().getDimension(R.dimen.venticinquedp));
	} else if (tv.getText().length() > 4) {
	    tv.setTextSize(getResources().getDimension(R.dimen.trentadp));
	} else {
	    tv.setTextSize(getResources().getDimension(R.dimen.trentacinquedp));
	}

	final TextView ti = (TextView) findViewById(R.id.TextViewDrawKanjiSolution);
	ti.setText(k.getImage());
	// The solution is laid out but invisible until the View button is pressed.
	ti.setVisibility(View.INVISIBLE);

	bnok.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    current_question++;
		    right_answers++;
		    if (_every_kanji == false && current_question > _total_questions) {
			drawStats();
		    } else {
			newDrawQuiz();
		    }
		}						
	    });		

	bnko.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    current_question++;
		    // A self-graded miss is queued for the wrong-answer replay just like a quiz miss.
		    waal.add(k);
		    if (_every_kanji == false && current_question > _total_questions) {
			drawStats();
		    }
		    else {
			newDrawQuiz();
		    }
		}						
	    });		

	bv.setOnClickListener(new View.OnClickListener() {
		
		public void onClick(View v) {
		    ti.setVisibility(View.VISIBLE);
		}						
	    });	

	bc.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    DrawView dv = (DrawView) findViewById(R.id.DrawView);
		    dv.clear();
		}						
	    });		
									

	// each tap shows the next primitive, cycling through the list
	bh.setOnClickListener(new View.OnClickListener() {
		// A new listener is made for every question, so pos starts at 0 for each kanji. With
		// primitives "a,b,c" successive taps show a, b, c, then a again.
		int pos;
		public void onClick(View v) {
		    String[] p = k.getPrimitives().split(",");
		    int i = pos++;
		    if (pos >= p.length) { pos = 0; }
		    Toast.makeText(getBaseContext(), "Primitive - " + p[i], Toast.LENGTH_SHORT).show();
		}						
	    });
									

	// A long press shows the whole primitives string. Returning true consumes the event, so the
	// cycling click does not also fire.
	bh.setOnLongClickListener(new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
		    String p = k.getPrimitives().trim();
		    Toast.makeText(getBaseContext(), "Primitives - " + p, Toast.LENGTH_SHORT).show();
		    return true;
	    }						
	});
			

    }

    /**
     * Asks for a verb's meaning or romaji, picked at random, from its plain form.
     */
    private void drawVerbsQuiz(Verb v, List<Verb> wr) 
    {
	_further_infos = "";
	// Draw question
	TextView tv = (TextView) findViewById(R.id.TextViewVerbs);
	tv.setText(v.plain);

	TextView tv1 = (TextView) findViewById(R.id.TextViewVerbsType);
	String mode;

	if ((int) (Math.random() * 2) == 0) 
	{
	    tv1.setText("-> meaning ");
	    mode = "meaning";
	} else {
	    tv1.setText("-> romaji ");
	    mode = "romaji";
	}

	// Draw responses
	RadioGroup rg = (RadioGroup) findViewById(R.id.RadioGroup01);
	rg.setClickable(true);
	rg.clearCheck();
	// The answer slot is random in 0 to _total_options - 1, and wrong verbs are read by the
	// button's own index.
	right_answer_position = (int) (Math.random() * _total_options);
	for (int i = 0; i < _total_options; i++) 
	{				
	    RadioButton rb = (RadioButton) rg.getChildAt(i);
	    if (i == right_answer_position) 
	    {
		if (mode == "meaning") {
		    rb.setText(v.getMeaning());
		} else {
		    rb.setText(v.getPlain_romaji());
		}
		rb.setOnClickListener(_okRadioOnClickListener);	
	    } else
	    {
		if (mode == "meaning") {
		    rb.setText(wr.get(i).getMeaning());
		} else {
		    rb.setText(wr.get(i).getPlain_romaji());
		}
		rb.setOnClickListener(_koRadioOnClickListener);	
	    }					
	}

    }

    /**
     * Returns the field of k named by type. A null kanji and types with no field here, such as
     * RADICALS and ROMAJI, give "Error", and the dictionary shows its own image form.
     */
    private String getKanjiString(Integer type, Kanji k) 
    {		 
	String s;	    

	if (k == null) {
	    s = "Error";
	}
	else
	{
	    switch (type) {
	    case QUIZ_TYPE_IMAGE:
		    s = (_location == LOCATION_DICTIONARY) 
			? k.getDictionaryImage()
			: k.getImage();
		break;
	    case QUIZ_TYPE_MEANING:
		s = k.getMeaning();
		break;
	    case QUIZ_TYPE_PRIMITIVES:
		s = k.getPrimitives();
		break;
	    case QUIZ_TYPE_ONYOMI:
		s = k.getOnyomi();
		break;
	    case QUIZ_TYPE_KUNYOMI:
		s = k.getKunyomi();
		break;
	    case QUIZ_TYPE_READING:
		s = k.getReading();
		break;
	    default:
		s = "Error";
	    }	
	}

	return s;	
    }

    /**
     * Display names used in the "from X to Y" line and the explanation dialog. Unknown types give
     * "Error".
     */
    private String getTypeString(Integer type) 
    {		 
	String s;	
	switch (type) {
	case QUIZ_TYPE_IMAGE:
	    s = "pictogram";
	    break;
	case QUIZ_TYPE_MEANING:
	    s = "meaning";
	    break;
	case QUIZ_TYPE_PRIMITIVES:
	    s = "Dr.Heisig primitives";
	    break;
	case QUIZ_TYPE_ONYOMI:
	    s = "onyomi";
	    break;
	case QUIZ_TYPE_KUNYOMI:
	    s = "kunyomi";
	    break;
	case QUIZ_TYPE_READING:
	    s = "reading";
	    break;
	default:
	    s = "Error";
	}		
	
	return s;	
    }

    /**
     * Two paragraphs, each the type's name followed by its explanation, first for the question and
     * then for the answer.
     */
    private String getBakaMessage() {
	String s = getTypeString(_current_question_type) + "\n" + 
	    getBakaString(_current_question_type) + "\n\n";

	return s + getTypeString(_current_response_type) + "\n" + 
	    getBakaString(_current_response_type);
    }

    private String getBakaString(Integer type) 
    {		 
	String s;	    

	switch (type) {
	case QUIZ_TYPE_IMAGE:
	    s = "a picture representing a concept/a physical object (kanji), or a syllable (hiragana/katakana).";
	    break;
	case QUIZ_TYPE_MEANING:
	    s = "it's the meaning of relative kanji as appears on Dr.Heisig - Remember The Kanji book if quiz type is kanji. " +
		"Common-use meaning if quiz type is dictionary. Syllable if quiz type is hiragana or katakana.";
	    break;
	case QUIZ_TYPE_PRIMITIVES:
	    s = "sub-entities of a kanji as described in RTK book. Those may be traditional radicals, other kanji themselves "+
		"or a collection of strokes not normally identified as independent entities";
	    break;
	case QUIZ_TYPE_ONYOMI:
	    s = "it is Chinese Reading, and developed from the original Chinese pronunciation but as the time went by, "+
		"the Japanese writing system has adaopted and became a part of the Japanese language. It is often used with the kanji compounds, "+
		"and naming English names in Kanji.";
	    break;
	case QUIZ_TYPE_KUNYOMI:
	    s = "it is Japanese Reading, and usually used with a single kanji character. ";
	    break;
	case QUIZ_TYPE_READING:
	    s = "romaji-reading version of kanji";
	    break;
	default:
	    s = "Error";
	}	
	
	return s;	
    }

    /**
     * Each setting is read in its own try, so one unreadable value falls back alone. For example,
     * totalQuestions "abc" gives 10. The managers are updated only if they exist; on the first
     * call loadAudio applies the values afterwards.
     */
    private void loadConfig()
    {	
	try {
	    _total_questions = Integer.parseInt(_db.getSetting("totalQuestions", "10"));
	}
	catch (Exception e)
	{
	    Log.e(TAG, "Error getting totalQuestions from DB");
	    _total_questions = 10;
	}		

	try {
	    _total_options = Integer.parseInt(_db.getSetting("totalOptions", "4"));
	}
	catch (Exception e)
	{
	    Log.e(TAG, "Error getting totalOptions from DB " + e.toString());
	    _total_options = 4;
	}		

	try {
	    _sound_fx = _db.getSetting("soundFX", "on");
	}
	catch (Exception e)
	{
	    Log.e(TAG, "Error getting soundFX from DB");
	    _sound_fx = "on";
	}	
	if (_soundEffectsManager != null) {
	    _soundEffectsManager.setActive(_sound_fx);
	}

	try {
	    _music = _db.getSetting("music", "on");
	}
	catch (Exception e)
	{
	    Log.e(TAG, "Error getting music from DB");
	    _music = "on";
	}			

	_tap_next_question = Boolean.parseBoolean(_db.getSetting("tap_next_question", "false"));
	if (_musicManager != null) {
	    _musicManager.setActive(_music);
	}
    }

    /**
     * Rebuilds both permission arrays from settings for the current _location. Image/meaning pairs
     * default to on everywhere, kanji-only pairs default to off, and dictionary reading pairs
     * default to on. A question type is allowed whenever any of its pairs is on.
     */
    private void loadQuizTypes() {
	_allowedQuizQuestions[QUIZ_TYPE_IMAGE] = false;
	_allowedQuizQuestions[QUIZ_TYPE_MEANING] = false;
	_allowedQuizQuestions[QUIZ_TYPE_PRIMITIVES] = false;
	_allowedQuizQuestions[QUIZ_TYPE_ONYOMI] = false;
	_allowedQuizQuestions[QUIZ_TYPE_KUNYOMI] = false;
	_allowedQuizQuestions[QUIZ_TYPE_RADICALS] = false;
	_allowedQuizQuestions[QUIZ_TYPE_ROMAJI] = false;
	_allowedQuizQuestions[QUIZ_TYPE_READING] = false;

	// Clears all 64 answer cells, so pairs not read for this location stay disallowed.
	for (int i = 0; i < QUIZ_TYPES_NUMBER; i++) {
	    for (int z = 0; z < QUIZ_TYPES_NUMBER; z++) {
		_allowedQuizAnswers[i * QUIZ_TYPES_NUMBER + z ] = false;
	    }
	}

	// get IMAGE->MEANING
	if (_db.getSetting("kana_to_meaning", "true").equals("true")) {
	    _allowedQuizQuestions[QUIZ_TYPE_IMAGE] = true;
	    _allowedQuizAnswers[QUIZ_TYPE_IMAGE * QUIZ_TYPES_NUMBER + QUIZ_TYPE_MEANING ] = true;
	} else {
	    _allowedQuizAnswers[QUIZ_TYPE_IMAGE * QUIZ_TYPES_NUMBER + QUIZ_TYPE_MEANING ] = false;
	}

	// get MEANING->IMAGE
	if (_db.getSetting("meaning_to_kana", "true").equals("true")) {
	    _allowedQuizQuestions[QUIZ_TYPE_MEANING] = true;
	    _allowedQuizAnswers[QUIZ_TYPE_MEANING * QUIZ_TYPES_NUMBER + QUIZ_TYPE_IMAGE ] = true;
	} else {
	    _allowedQuizAnswers[QUIZ_TYPE_MEANING * QUIZ_TYPES_NUMBER + QUIZ_TYPE_IMAGE ] = false;
	}

	// Primitives and yomi pairs are read only for the kanji quiz.
	if (_location == LOCATION_KANJI) {
	    // get IMAGE->PRIMITIVES
	    if (_db.getSetting("kana_to_primitives", "false").equals("true")) {
		_allowedQuizQuestions[QUIZ_TYPE_IMAGE] = true;
		_allowedQuizAnswers[QUIZ_TYPE_IMAGE * QUIZ_TYPES_NUMBER + QUIZ_TYPE_PRIMITIVES ] = true;
	    } else {
		_allowedQuizAnswers[QUIZ_TYPE_IMAGE * QUIZ_TYPES_NUMBER + QUIZ_TYPE_PRIMITIVES ] = false;
	    }

	    // get PRIMITIVES->IMAGE
	    if (_db.getSetting("primitives_to_kana", "false").equals("true")) {
		_allowedQuizQuestions[QUIZ_TYPE_PRIMITIVES] = true;
		_allowedQuizAnswers[QUIZ_TYPE_PRIMITIVES * QUIZ_TYPES_NUMBER + QUIZ_TYPE_IMAGE ] = true;
	    } else {
		_allowedQuizAnswers[QUIZ_TYPE_PRIMITIVES * QUIZ_TYPES_NUMBER + QUIZ_TYPE_IMAGE ] = false;
	    }

	    // get MEANING->PRIMITIVES
	    if (_db.getSetting("meaning_to_primitives", "false").equals("true")) {
		_allowedQuizQuestions[QUIZ_TYPE_MEANING] = true;
		_allowedQuizAnswers[QUIZ_TYPE_MEANING * QUIZ_TYPES_NUMBER + QUIZ_TYPE_PRIMITIVES ] = true;
	    } else {
		_allowedQuizAnswers[QUIZ_TYPE_MEANING * QUIZ_TYPES_NUMBER + QUIZ_TYPE_PRIMITIVES ] = false;
	    }

	    // get PRIMITIVES->MEANING
	    if (_db.getSetting("primitives_to_meaning", "false").equals("true")) {
		_allowedQuizQuestions[QUIZ_TYPE_PRIMITIVES] = true;
		_allowedQuizAnswers[QUIZ_TYPE_PRIMITIVES * QUIZ_TYPES_NUMBER + QUIZ_TYPE_MEANING ] = true;
	    } else {
		_allowedQuizAnswers[QUIZ_TYPE_PRIMITIVES * QUIZ_TYPES_NUMBER + QUIZ_TYPE_MEANING ] = false;
	    }

	    // get ONYOMI->MEANING
	    if (_db.getSetting("onyomi_to_meaning", "false").equals("true")) {
		_allowedQuizQuestions[QUIZ_TYPE_ONYOMI] = true;
		_allowedQuizAnswers[QUIZ_TYPE_ONYOMI * QUIZ_TYPES_NUMBER + QUIZ_TYPE_MEANING ] = true;
	    } else {
		_allowedQuizAnswers[QUIZ_TYPE_ONYOMI * QUIZ_TYPES_NUMBER + QUIZ_TYPE_MEANING ] = false;
	    }

	    // get KUNYOMI->MEANING
	    if (_db.getSetting("kunyomi_to_meaning", "false").equals("true")) {
		_allowedQuizQuestions[QUIZ_TYPE_KUNYOMI] = true;
		_allowedQuizAnswers[QUIZ_TYPE_KUNYOMI * QUIZ_TYPES_NUMBER + QUIZ_TYPE_MEANING ] = true;
	    } else {
		_allowedQuizAnswers[QUIZ_TYPE_KUNYOMI * QUIZ_TYPES_NUMBER + QUIZ_TYPE_MEANING ] = false;
	    }

	    // get ONYOMI->IMAGE
	    if (_db.getSetting("onyomi_to_kana", "false").equals("true")) {
		_allowedQuizQuestions[QUIZ_TYPE_ONYOMI] = true;
		_allowedQuizAnswers[QUIZ_TYPE_ONYOMI * QUIZ_TYPES_NUMBER + QUIZ_TYPE_IMAGE ] = true;
	    } else {
		_allowedQuizAnswers[QUIZ_TYPE_ONYOMI * QUIZ_TYPES_NUMBER + QUIZ_TYPE_IMAGE ] = false;
	    }

	    // get KUNYOMI->IMAGE
	    if (_db.getSetting("kunyomi_to_kana", "false").equals("true")) {
		_allowedQuizQuestions[QUIZ_TYPE_KUNYOMI] = true;
		_allowedQuizAnswers[QUIZ_TYPE_KUNYOMI * QUIZ_TYPES_NUMBER + QUIZ_TYPE_IMAGE ] = true;
	    } else {
		_allowedQuizAnswers[QUIZ_TYPE_KUNYOMI * QUIZ_TYPES_NUMBER + QUIZ_TYPE_IMAGE ] = false;
	    }
	    
	    // get MEANING->ONYOMI
	    if (_db.getSetting("meaning_to_onyomi", "false").equals("true")) {
		_allowedQuizQuestions[QUIZ_TYPE_MEANING] = true;
		_allowedQuizAnswers[QUIZ_TYPE_MEANING * QUIZ_TYPES_NUMBER + QUIZ_TYPE_ONYOMI ] = true;
	    } else {
		_allowedQuizAnswers[QUIZ_TYPE_MEANING * QUIZ_TYPES_NUMBER + QUIZ_TYPE_ONYOMI ] = false;
	    }

	    // get MEANING->KUNYOMI
	    if (_db.getSetting("meaning_to_kunyomi", "false").equals("true")) {
		_allowedQuizQuestions[QUIZ_TYPE_MEANING] = true;
		_allowedQuizAnswers[QUIZ_TYPE_MEANING * QUIZ_TYPES_NUMBER + QUIZ_TYPE_KUNYOMI ] = true;
	    } else {
		_allowedQuizAnswers[QUIZ_TYPE_MEANING * QUIZ_TYPES_NUMBER + QUIZ_TYPE_KUNYOMI ] = false;
	    }

	    // get IMAGE->ONYOMI
	    if (_db.getSetting("kana_to_onyomi", "false").equals("true")) {
		_allowedQuizQuestions[QUIZ_TYPE_IMAGE] = true;
		_allowedQuizAnswers[QUIZ_TYPE_IMAGE * QUIZ_TYPES_NUMBER + QUIZ_TYPE_ONYOMI ] = true;
	    } else {
		_allowedQuizAnswers[QUIZ_TYPE_IMAGE * QUIZ_TYPES_NUMBER + QUIZ_TYPE_ONYOMI ] = false;
	    }

	    // get IMAGE->KUNYOMI
	    if (_db.getSetting("kana_to_kunyomi", "false").equals("true")) {
		_allowedQuizQuestions[QUIZ_TYPE_IMAGE] = true;
		_allowedQuizAnswers[QUIZ_TYPE_IMAGE * QUIZ_TYPES_NUMBER + QUIZ_TYPE_KUNYOMI ] = true;
	    } else {
		_allowedQuizAnswers[QUIZ_TYPE_IMAGE * QUIZ_TYPES_NUMBER + QUIZ_TYPE_KUNYOMI ] = false;
	    }
	}

	// Reading pairs are read only for the dictionary quiz.
	if (_location == LOCATION_DICTIONARY) {
	    // get READING->MEANING
	    if (_db.getSetting("reading_to_meaning", "true").equals("true")) {
		_allowedQuizQuestions[QUIZ_TYPE_READING] = true;
		_allowedQuizAnswers[QUIZ_TYPE_READING * QUIZ_TYPES_NUMBER + QUIZ_TYPE_MEANING ] = true;
	    } else {
		_allowedQuizAnswers[QUIZ_TYPE_READING * QUIZ_TYPES_NUMBER + QUIZ_TYPE_MEANING ] = false;
	    }

	    // get READING->IMAGE
	    if (_db.getSetting("reading_to_kana", "true").equals("true")) {
		_allowedQuizQuestions[QUIZ_TYPE_READING] = true;
		_allowedQuizAnswers[QUIZ_TYPE_READING * QUIZ_TYPES_NUMBER + QUIZ_TYPE_IMAGE ] = true;
	    } else {
		_allowedQuizAnswers[QUIZ_TYPE_READING * QUIZ_TYPES_NUMBER + QUIZ_TYPE_IMAGE ] = false;
	    }

	    // get MEANING->READING
	    if (_db.getSetting("meaning_to_reading", "true").equals("true")) {
		_allowedQuizQuestions[QUIZ_TYPE_MEANING] = true;
		_allowedQuizAnswers[QUIZ_TYPE_MEANING * QUIZ_TYPES_NUMBER + QUIZ_TYPE_READING ] = true;
	    } else {
		_allowedQuizAnswers[QUIZ_TYPE_MEANING * QUIZ_TYPES_NUMBER + QUIZ_TYPE_READING ] = false;
	    }

	    // get IMAGE->READING
	    if (_db.getSetting("kana_to_reading", "true").equals("true")) { 
		_allowedQuizQuestions[QUIZ_TYPE_IMAGE] = true;
		_allowedQuizAnswers[QUIZ_TYPE_IMAGE * QUIZ_TYPES_NUMBER + QUIZ_TYPE_READING ] = true;
	    } else {
		_allowedQuizAnswers[QUIZ_TYPE_IMAGE * QUIZ_TYPES_NUMBER + QUIZ_TYPE_READING ] = false;
	    }
	}
    }

    private void checkMinimumQuestionType() {
	// Fires when both image/meaning pairs are off and the location has no other usable question
	// type. It turns the two pairs back on for this session only; the saved settings stay as they
	// are.
	if (!_allowedQuizAnswers[QUIZ_TYPE_IMAGE * QUIZ_TYPES_NUMBER + QUIZ_TYPE_MEANING ] && !_allowedQuizAnswers[QUIZ_TYPE_MEANING * QUIZ_TYPES_NUMBER + QUIZ_TYPE_IMAGE ] &&
	    (_location != LOCATION_DICTIONARY || (!_allowedQuizQuestions[QUIZ_TYPE_READING] && !_allowedQuizAnswers[QUIZ_TYPE_IMAGE * QUIZ_TYPES_NUMBER + QUIZ_TYPE_READING ] &&
		!_allowedQuizAnswers[QUIZ_TYPE_MEANING * QUIZ_TYPES_NUMBER + QUIZ_TYPE_READING ])) &&
	    (_location != LOCATION_KANJI || (!_allowedQuizQuestions[QUIZ_TYPE_ONYOMI] && !_allowedQuizQuestions[QUIZ_TYPE_KUNYOMI] &&
		!_allowedQuizQuestions[QUIZ_TYPE_PRIMITIVES]))) {
	    Toast.makeText(getBaseContext(), "No minimal quiz type selected. Loading defaults", Toast.LENGTH_SHORT).show();
	    _allowedQuizQuestions[QUIZ_TYPE_IMAGE] = true;
	    _allowedQuizQuestions[QUIZ_TYPE_MEANING] = true;
	    _allowedQuizAnswers[QUIZ_TYPE_IMAGE * QUIZ_TYPES_NUMBER + QUIZ_TYPE_MEANING ] = true;
	    _allowedQuizAnswers[QUIZ_TYPE_MEANING * QUIZ_TYPES_NUMBER + QUIZ_TYPE_IMAGE ] = true;
	}
    }

    /**
     * Plain lookups into the arrays. For example, checkValidAnswerType(MEANING, IMAGE) reads index
     * 1.
     */
    private Boolean checkValidQuestionType(int question_type) {
	return _allowedQuizQuestions[question_type];
    }

    private Boolean checkValidAnswerType(int question_type, int answer_type) {
	return _allowedQuizAnswers[question_type * QUIZ_TYPES_NUMBER + answer_type];
    }

    /**
     * True when neither image nor meaning may be a question but the named type may. The onyomi and
     * kunyomi versions also require the other reading to be off.
     */
    private Boolean checkOnlyPrimitivesQuestionAllowed() {
	return (!_allowedQuizQuestions[QUIZ_TYPE_IMAGE] && !_allowedQuizQuestions[QUIZ_TYPE_MEANING] && _allowedQuizQuestions[QUIZ_TYPE_PRIMITIVES]) ? true : false;
    }

    private Boolean checkOnlyReadingQuestionAllowed() {
	return (!_allowedQuizQuestions[QUIZ_TYPE_IMAGE] && !_allowedQuizQuestions[QUIZ_TYPE_MEANING] && _allowedQuizQuestions[QUIZ_TYPE_READING]) ? true : false;
    }

    private Boolean checkOnlyOnyomiQuestionAllowed() {
	return (!_allowedQuizQuestions[QUIZ_TYPE_IMAGE] && !_allowedQuizQuestions[QUIZ_TYPE_MEANING] && !_allowedQuizQuestions[QUIZ_TYPE_KUNYOMI] && _allowedQuizQuestions[QUIZ_TYPE_ONYOMI]) ? true : false;
    }

    private Boolean checkOnlyKunyomiQuestionAllowed() {
	return (!_allowedQuizQuestions[QUIZ_TYPE_IMAGE] && !_allowedQuizQuestions[QUIZ_TYPE_MEANING] && !_allowedQuizQuestions[QUIZ_TYPE_ONYOMI] && _allowedQuizQuestions[QUIZ_TYPE_KUNYOMI]) ? true : false;
    }

    // true if, for the given question, no answer other than single_answer is allowed
    private Boolean onlyOneAnswer(int question, int single_answer) {
	// True when no answer other than single_answer is allowed for the question, which also covers
	// the case where nothing is allowed. For question MEANING with only MEANING->ONYOMI on,
	// onlyOneAnswer(MEANING, ONYOMI) is true.
	for (int i = 0; i < QUIZ_TYPES_NUMBER; i++) {
	    if (i != single_answer && _allowedQuizAnswers[question * QUIZ_TYPES_NUMBER + i]) {
		return false;
	    }
	}
	return true;
    }

    /**
     * True only when the question allows both onyomi and kunyomi answers and none of image,
     * meaning or primitives; the reading answer is not checked.
     */
    private Boolean allowedBothYomi(int question) {
	// first check are both kunyomi and onyomi allowed
	if (!_allowedQuizAnswers[question * QUIZ_TYPES_NUMBER + QUIZ_TYPE_ONYOMI] || !_allowedQuizAnswers[question * QUIZ_TYPES_NUMBER + QUIZ_TYPE_KUNYOMI]) {
	    return false;
	}
	if (_allowedQuizAnswers[question * QUIZ_TYPES_NUMBER + QUIZ_TYPE_IMAGE]) {
	    return false;
	} else if (_allowedQuizAnswers[question * QUIZ_TYPES_NUMBER + QUIZ_TYPE_MEANING]) {
	    return false;
	} else if (_allowedQuizAnswers[question * QUIZ_TYPES_NUMBER + QUIZ_TYPE_PRIMITIVES]) {
	    return false;
	} else {
	    return true;
	}
    }

    /**
     * Maps a game level to a kanji level range, for example level 2 to 5..15 and level 6 to 1..56.
     * Levels past 6 play level 6's range.
     */
    private void setGameLevels(Integer gl) {
	// Neighbouring ranges overlap. For example, levels 2 and 3 share levels 10 to 15, and level 1
	// and any value from 6 upward both start at 1.
	switch (gl) {
	case 1:
	    _level_low = 1;
	    _level_high = 10;
	    break;
	case 2:
	    _level_low = 5;
	    _level_high = 15;
	    break;
	case 3:
	    _level_low = 10;
	    _level_high = 20;
	    break;
	case 4:
	    _level_low = 10;
	    _level_high = 40;
	    break;
	case 5:
	    _level_low = 5;
	    _level_high = 50;
	    break;
	default:
	    _level_low = 1;
	    _level_high = 56;
	    break;
	}
    }

    private CharSequence getRandomTipText() 
    {
	// Steps through the tips in order and wraps, saving the index each time. With 7 tips a stored
	// 6 becomes 0 and a stored 2 shows tip 3, and the first call, with the default "0", shows tip
	// 1.
	Integer last_tip = Integer.parseInt(_db.getSetting("last_tip", "0"));
	String[] s = {
	    "Have you ever tried 'Dr.Heisig primitives to meaning' quiz?\nIt's really challenging!\nVisualize kanji in mind then choose meaning.\nCheck settings menu.",		
	    "Wanna test your reading skills?\nCheck Onyomi/Kunyomi options in Settings -> Kana Menu.",		
	    "Test your Nihongo knowlegde on the 1000 most used words on Japanese newspapers.\nTry dictionary test.",
	    "Remember!\nThis app is based on Dr.Heisig Remembed The Kanji book.\nFirst study it, then test your knowledge with this app ;)",
	    "Don't waste paper anymore!\n'Draw test' mode can help you remember kanjis by drawing them!",
	    "Any suggestion? Join the Kanji Quiz Facebook page and tell me what's wrong or what would be cool!",
	    "Kanji Quiz is not just a Kana/Meaning test.\nMake this app tailor-made looking into Settings Menu."		
	};
	int i = s.length;
	if (last_tip >= i - 1) {
	    last_tip = 0;
	} else {
	    last_tip += 1;
	}
	_db.updateSetting("last_tip", last_tip.toString());
	return s[last_tip];
    }

    /**
     * Marks LOCATION_FILL_DB so onPause keeps the database open and back is ignored. If the table
     * version test passes, it goes straight to drawMusic; otherwise a worker thread upgrades or
     * creates the table and loads XML while the dialog shows progress.
     */
    public void fillKanjiTable()
    {
	_location = LOCATION_FILL_DB;

	// test if the database is already filled

	if (_db.testKanjiTableVersion()) {
	    Log.i(TAG, "no need to update kanji table");
	    drawMusic();
	} else {
	    pd = ProgressDialog.show(this, "Updating kanji database", "Filling up the kanji database. " +
				     "It could take several minutes. This happens just the first time or after an update", true);

	    _tldb = new Thread(new Runnable() {
		    public void run() {
			try {
			    System.setProperty("org.xml.sax.driver","org.xmlpull.v1.sax2.Driver");
			    Vector<String> types = new Vector<String>();
			    // Stored version "1" runs both upgrades and reloads primitives, kanji, dictionary
			    // and breendict. "2" runs both upgrades without primitives, and "3" runs only the
			    // V4 upgrade with kanji and breendict. Any other version creates the table and
			    // loads all six types.
			    if (_db.getCurrentVersion().equals("1")) {
				Log.i(TAG, "PUMP BOTH PRIMITIVES AND DICTIONARY");
				types.add("primitives");
				
				if (_db.updateKanjiTableToV3() == -1) {
				    Toast.makeText(getBaseContext(), "error updating database, please uninstall and installa gain kanji quiz", Toast.LENGTH_LONG);
				    finish();
				    return;
				}
				
				if (_db.updateKanjiTableToV4() == -1) {
				    Toast.makeText(getBaseContext(), "error updating database, please uninstall and installa gain kanji quiz", Toast.LENGTH_LONG);
				    finish();
				    return;
				} 

				types.add("kanji");
				types.add("dictionary");
				types.add("breendict");
			    } else if (_db.getCurrentVersion().equals("2")) {
				Log.i(TAG, "UPDATE JUST DICTIONARY");
				if (_db.updateKanjiTableToV3() == -1) {
				    Toast.makeText(getBaseContext(), "error updating database, please uninstall and installa gain kanji quiz", Toast.LENGTH_LONG);
				    finish();
				    return;
				}

				if (_db.updateKanjiTableToV4() == -1) {
				    Toast.makeText(getBaseContext(), "error updating database, please uninstall and installa gain kanji quiz", Toast.LENGTH_LONG);
				    finish();
				    return;
				} 

				types.add("kanji");
				types.add("dictionary");
				types.add("breendict");
			    } else if (_db.getCurrentVersion().equals("3")) {
				Log.i(TAG, "UPDATE KANJI FOR NEW LOOKUP FIELD");

				if (_db.updateKanjiTableToV4() == -1) {
				    Toast.makeText(getBaseContext(), "error updating database, please uninstall and installa gain kanji quiz", Toast.LENGTH_LONG);
				    finish();
				    return;
				} 

				types.add("kanji");
				types.add("breendict");
			    } else {
				types.add("kanji");
				types.add("hiragana");
				types.add("katakana");
				types.add("dictionary");
				types.add("primitives");
				types.add("breendict");

				if (_db.createKanjiTable() == false) {
				    Log.e(TAG, "Error creating kanji table");
				    throw new Exception("Error creating kanji table");
				}
			    }

			    // Each type gets its own parser handler and reader. The dialog text is updated,
			    // the XML is parsed, and every entry is inserted within one transaction.
			    for (int ty = 0; ty < types.size(); ty++) {
				Log.i(TAG, "pumping XML " + types.get(ty));
				SaxKanjiParserHandler handler = new SaxKanjiParserHandler(types.get(ty));
				XMLReader xr = XMLReaderFactory.createXMLReader();
				xr.setContentHandler(handler);
				xr.setErrorHandler(handler);


				// Progress messages carry an "update" event in their Bundle, which the handler
				// uses to change the dialog text instead of closing it.
				Message msg = pdh.obtainMessage();
				Bundle b = new Bundle();
				b.putString("event", "update");
				b.putString("message", "Getting " + types.get(ty) + " data from XML");
				msg.setData(b);
				pdh.sendMessage(msg);
				
				// Parse the XML
				InputSource is;
				if (types.get(ty) == "kanji")
				{
				    is = new InputSource(getResources().openRawResource(R.raw.kanji));
				}
				else if (types.get(ty) == "katakana")
				{
				    is = new InputSource(getResources().openRawResource(R.raw.katakana));
				}
				else if (types.get(ty) == "hiragana")
				{
				    is = new InputSource(getResources().openRawResource(R.raw.hiragana));
				}
				else if (types.get(ty) == "dictionary")
				{
				    is = new InputSource(getResources().openRawResource(R.raw.dictionary_new));
				}
				else if (types.get(ty) == "primitives")
				{
				    is = new InputSource(getResources().openRawResource(R.raw.primitives));
				}
				else if (types.get(ty) == "breendict")
				{
				    is = new InputSource(new GZIPInputStream(new FileInputStream("/sdcard/data/valrador.kanjiquiz/breendict_sub.xml.gz")));
				}
				else
				{
				    Log.e(TAG, "no suitable type for xml parsing");
				    return;
				}
				xr.parse(is);
				is.getByteStream().close();
		       
				// Create the Kanji Dictionary
				kd = handler.getKanjiDictionary();
				// One transaction per type is committed after its last row. An exception skips the
				// commit and reaches discardTransaction in the catch block.
				_db.openTransaction();
				Log.i(TAG, "ready for pumping - dictionary size " + kd.getSize());
				for (int i = 0; i < kd.getSize(); i++) {
				    // Progress is reported every 10 rows, at 0, 10, 20 and so on.
				    if (i % 10 == 0) {
					msg = pdh.obtainMessage();
					b = new Bundle();
					b.putString("event", "update");
					b.putString("message", "Inserting " + types.get(ty) + " into DB - " + i + "/" + kd.getSize()); 
					msg.setData(b);
					pdh.sendMessage(msg);
				    }
					
				    // send data to database
				    if (_db.insertKanji(types.get(ty), kd.getKanji(i).getLevel(), kd.getKanji(i).getImage(),
							kd.getKanji(i).getMeaning(), kd.getKanji(i).getPrimitives(), kd.getKanji(i).getOnyomi(),
							kd.getKanji(i).getKunyomi(), kd.getKanji(i).getReading(), kd.getKanji(i).getGrade(),
							kd.getKanji(i).getStrokes(), kd.getKanji(i).getLookup()) == -1)
				    {
					Log.e(TAG, "error pumping kanjis");
					throw new Exception("error pumping kanjis");
				    }
				}
				_db.commitTransaction();
			    }
			    // Runs only after every type has been inserted, since any exception jumps straight
			    // to the catch block.
			    _db.updateToLastVersion();
			    pdh.sendEmptyMessage(0);
			} catch (Exception e) {
			    Log.e(TAG, "Exception loading kanji from XML " + e.toString());
			    _db.discardTransaction();
			    Message msg = pdh.obtainMessage(1);
			    pdh.sendMessage(msg);
			}			
		    }
		});
	    
	    if (pdh != null) {
		pdh = null;
	    }

	    // "update" events only change the dialog message. Any other message dismisses it, and
	    // message 1 also shows an error and finishes; drawMusic is called after both outcomes.
	    pdh = new Handler() {
		    @Override
			public void handleMessage(Message msg) {
			if (msg.getData().getString("event") == "update")
			{
			    	    
			    pd.setMessage(msg.getData().getString("message"));
			} else {
			    if (pd != null) {
				pd.dismiss();
			    }
			    if (msg.what == 1) {
				Toast.makeText(getBaseContext(), "Error loading DB - Exit", Toast.LENGTH_LONG).show();
				finish();
			    } 
			    drawMusic();
			}			
		    } 	
		};
	    _tldb.start();
	}	
    }

    /**
     * Requires the current layout to contain adView. Each call builds a new request tagged with
     * the listed keywords.
     */
    private void initAds() {
	AdView adView = (AdView)findViewById(R.id.adView);
	AdRequest adRequest = new AdRequest();
	adRequest.addKeyword("japan");
	adRequest.addKeyword("japanese");
	adRequest.addKeyword("nihongo");
	adRequest.addKeyword("kanji");		
	adView.loadAd(adRequest);
    }

}
