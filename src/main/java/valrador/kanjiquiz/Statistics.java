/*
 * Shows the user's best or worst kanji by quiz results, with accuracy, attempt counts, readings
 * and stroke counts. showMain draws two buttons, and each one calls showStats with the choice.
 * showStats replaces the layout with a list built from the database's results. _location tracks
 * which of the two layouts is showing for onBackPressed, and _db stays open from onCreate until
 * onDestroy.
 */
package valrador.kanjiquiz;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class Statistics extends Activity {

  //Constants
  private static final String TAG = "Statistics";  //Debugging
  protected static final int LOCATION_MAIN = 0; //Best/worst choice
  protected static final int LOCATION_LIST = 1; //Statistics list

  /**
   * Updated whenever a layout is drawn, so that back navigation matches what is on screen.
   */
  private int _location;
  DBAdapter _db;

  private ListView _lv;

  private ArrayList<HashMap<String, String>> _lva;


  /* --- Activity Overriden Functions --- */

  // Called when the activity is first created. 
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
    // Standard initialization
    super.onCreate(savedInstanceState);

    // Instantiate database
    _db = new DBAdapter(this);
    _db.open();

    // Draw main menu
    showMain();
  }

  private void showMain() {

    // Set location
    _location = LOCATION_MAIN;

    // Show layout
    setContentView(R.layout.statistics_main);

    // Register listeners
    Button bb = (Button) findViewById(R.id.ButtonBest);
    bb.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v){
        // Show best kanjis
        showStats(true);
      }
    });

    Button bw = (Button) findViewById(R.id.ButtonWorst);
    bw.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v){
        // Show worst kanjis
        showStats(false);
      }
    });

  }

  /**
   * best is passed unchanged to the database query. A null result closes the whole activity
   * instead of returning to the buttons.
   */
  private void showStats(boolean best) {

    // Set location
    _location = LOCATION_LIST;

    // Show layout
    setContentView(R.layout.statistics);

    // Retrieve list of kanjis from DB
    ArrayList<Kanji> kl = _db.getBestWorstKanjis(best);           

    // Failed or no tests done
    if (kl == null) {

      // Inform the user
      Toast.makeText(this, "No statistical data yet available", Toast.LENGTH_SHORT).show();         

      // Leave the activity
      finish();

    }
    else {

      // Instantiate ListView and display them
      _lv = (ListView) findViewById(R.id.ListViewStatistics);

      // Rebuilt on each call, so switching between best and worst never mixes rows.
      _lva = new ArrayList<HashMap<String, String>>();

      Kanji k;
      for (int i = 0; i < kl.size(); i++) {

        k = kl.get(i);
        HashMap<String, String> map = new HashMap<String, String>();

        // Computed in floating point: 10 attempts with 3 errors give 7/10*100 = 70.0, shown as
        // "70.0%".
        Float percent = (float) (k.getAttempts() - k.getErrors())/k.getAttempts()*100;

        map.put("kana", k.getImage());
        map.put("meaning", k.getMeaning());
        map.put("level", k.getLevel());
        map.put("percent", percent.toString() + "%");
        map.put("tested", k.getAttempts().toString());
        map.put("remembered", new Integer(k.getAttempts() - k.getErrors()).toString());
        map.put("primitives", k.getPrimitives());
        map.put("onyomi", k.getOnyomi());
        map.put("kunyomi", k.getKunyomi());
        map.put("strokes", k.getStrokes().toString());

        _lva.add(map);


      }


      // Keys and view ids pair up by position, so both arrays must change together.
      SimpleAdapter adapterone = new SimpleAdapter(
          this,
          _lva,
          R.layout.statistics_row,
          new String[] { "kana", "meaning", "level", "percent", "tested", "remembered", "primitives", "onyomi", "kunyomi", "strokes"   },
          new int[] {R.id.statistics_row_kana, R.id.statistics_row_meaning, R.id.statistics_row_level, R.id.statistics_row_percent, 
              R.id.statistics_row_tested, R.id.statistics_row_remembered, R.id.statistics_row_primitives, R.id.statistics_row_onyomi, 
              R.id.statistics_row_kunyomi, R.id.statistics_row_strokes
          }
          );
      _lv.setAdapter(adapterone);

    }

  }


  @Override
  public void onDestroy() {
    _db.close();
    super.onDestroy();
  }

  /* This function captures and handles the back press event
   */
  @Override
  public void onBackPressed() {
    // From the list, back returns to the best/worst choice; from the choice, it finishes the
    // activity.
    switch (_location) {
      case LOCATION_MAIN:
        finish();
        break;

      case LOCATION_LIST:
        showMain();
        break;

      default:
        Log.e(TAG, "Unknown Back Button State");
        break;
    }
  }


}//end of Statistics class
