/*
 * Shows the settings screen. onCreate opens the database and loads the stored values into two
 * spinners and three checkboxes. It also wires a button that deletes the downloaded data and
 * starts the download again. Pressing back writes the widgets back through saveSettings, then
 * closes the database and finishes. The question count maps through _indexToValue, and the option
 * count is stored as the spinner position plus 3.
 */
package valrador.kanjiquiz;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

public class MainConfig extends Activity {
	private static final String TAG = "MainConfig";
	public MusicManager mm;
	DBAdapter _db;
	/**
	 * Spinner position i stands for question count entry i, both when loading and when saving.
	 */
	private ArrayList<String> _indexToValue = new ArrayList<String>();
	/**
	 * The click listener uses this, since inside the listener this is the listener itself.
	 */
	private Activity _myself = this;
	
	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		_indexToValue.add("5");
		_indexToValue.add("10");
		_indexToValue.add("15");
		_indexToValue.add("20");
		_indexToValue.add("25");
		_indexToValue.add("30");
		_indexToValue.add("40"); 
		_indexToValue.add("50");
		_indexToValue.add("60");
		_indexToValue.add("80");
		_indexToValue.add("100");
		_indexToValue.add("150");
		_indexToValue.add("200");
		
         
		_db = new DBAdapter(this);
		_db.open();
		
		setContentView(R.layout.main_config);
		
		Spinner s = (Spinner) findViewById(R.id.spinner_questions_number);
		try{
			// The index is -1 for a value not in the table, and both -1 and 0 leave the spinner on
			// its default; for example, "10" selects 1.
			int index = _indexToValue.indexOf(_db.getSetting("totalQuestions","10"));
			if (index > 0)
				s.setSelection(index);					
		}catch (Exception e){
			s.setSelection(0);
		}
		
		Spinner so = (Spinner) findViewById(R.id.spinner_options_number);
		try{
			// A stored "4" selects position 1; any value of 3 or less leaves the default.
			int index = Integer.parseInt(_db.getSetting("totalOptions","4"))-3;
			if (index > 0)
				so.setSelection(index);
		}catch (Exception e){
			so.setSelection(0);
		}
		
		CheckBox cbMusic = (CheckBox) findViewById(R.id.checkbox_music);
		try{
			// Any stored value other than "on" unchecks the box, and a read failure checks it.
			String val = _db.getSetting("music", "on");
			if (val.equals("on"))
				cbMusic.setChecked(true);
			else{
				cbMusic.setChecked(false);
			}
		}catch (Exception e){
			cbMusic.setChecked(true);
		}
	
		CheckBox cbSoundFX = (CheckBox) findViewById(R.id.checkbox_sound_fx);
		try{
			String val = _db.getSetting("soundFX", "on");
			if (val.equals("on"))
				cbSoundFX.setChecked(true);
			else{
				cbSoundFX.setChecked(false);
			}
		}catch (Exception e){
			cbSoundFX.setChecked(true);
		}
		
		CheckBox cbTapNextQuestion = (CheckBox) findViewById(R.id.checkbox_tap_next_question);
		try{
			// Only "true" checks this box, but a read failure also leaves it checked.
			String val = _db.getSetting("tap_next_question", "false");
			if (val.equals("true"))
				cbTapNextQuestion.setChecked(true);
			else{
				cbTapNextQuestion.setChecked(false);
			}
		}catch (Exception e){
			cbTapNextQuestion.setChecked(true);
		}
		
		Button bDownloadAgain = (Button) findViewById(R.id.button_download_again);
		
		bDownloadAgain.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {            	
        		String patchServer = "http://www.kanjiapp.example/kanji_quiz/kanji_quiz.conf";        	
        		String startFile = "1.0";
        		String dataDir;
        		dataDir = "/sdcard/data/valrador.kanjiquiz";
        		// The local data folder is removed first, so ensureDownloaded has to fetch
        		// everything again; its return value changes nothing here.
        		DownloaderActivity.deleteData(dataDir);
        		if (!DownloaderActivity.ensureDownloaded(_myself,"Kanji Quiz - Downloading stuff", patchServer, startFile, dataDir, "Kanji Quiz Downloader")){
        		}        		
    		}
        });		
		
	}
	
	
	
	private void saveSettings(){
		Spinner s = (Spinner) findViewById(R.id.spinner_questions_number);
		Spinner so = (Spinner) findViewById(R.id.spinner_options_number);
		CheckBox cbsfx = (CheckBox) findViewById(R.id.checkbox_sound_fx);
		CheckBox cbm = (CheckBox) findViewById(R.id.checkbox_music);
		CheckBox cbtnq = (CheckBox) findViewById(R.id.checkbox_tap_next_question); 
		// Each updateSetting call that returns -1 adds a line, so the toast lists every setting
		// that failed to save.
		String error = "";

		if (_db.updateSetting("totalQuestions",_indexToValue.get(s.getSelectedItemPosition())) == -1){
			error+="Error saving Total Questions\n";
		}
		if (_db.updateSetting("totalOptions",((Integer)(so.getSelectedItemPosition()+3)).toString()) == -1){
			error+="Error saving Total Options\n";
		}	
		if (_db.updateSetting("soundFX",cbsfx.isChecked()?"on":"off") == -1){
			error+="Error saving Sound FX\n";
		}
		if (_db.updateSetting("music",cbm.isChecked()?"on":"off") == -1){
			error+="Error saving Music Setting\n";
		}	
		if (_db.updateSetting("tap_next_question",cbtnq.isChecked()?"true":"false") == -1){
			error+="Error saving Tap Next Question Setting\n";
		}
		
		if (error == ""){
			Toast.makeText(this, "Settings saved!", Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
		}
		
	}

    @Override
    public void onDestroy(){
    	_db.close();
    	super.onDestroy();
    }

	/**
	 * Settings are saved before the database is closed, since saveSettings writes through _db.
	 */
	@Override
	public void onBackPressed() {
		saveSettings();
		_db.close();
		finish();
	}
}
