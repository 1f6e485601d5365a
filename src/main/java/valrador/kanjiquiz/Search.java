/*
 * Provides a kanji search screen where the user types up to three primitives, with autocompletion
 * from the database's primitive list, and sees the matching kanji with their quiz statistics. The
 * activity switches between two layouts in place: showMain draws the form, and showSearch draws
 * the results and filters the database results again locally. _location records which layout is
 * showing so onBackPressed can go from the list back to the form, or close the activity from the
 * form. The three s*_old fields keep the entered terms across redraws, and _db stays open from
 * onCreate until onDestroy.
 */
package valrador.kanjiquiz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class Search extends Activity {

  //Constants
  private static final String TAG = "Search";  //Debugging
  protected static final int LOCATION_MAIN = 0; //Search form
  protected static final int LOCATION_LIST = 1; //Result list

  /**
   * Set by showMain and showSearch each time they replace the layout; onBackPressed reads it to
   * pick its action.
   */
  private int _location;
  DBAdapter _db;
  /**
   * Primitive names read from the database, with an empty entry inserted first; one adapter built
   * on it serves all three input fields.
   */
  private ArrayList<String> _als;
  ArrayAdapter _sa;

  private ListView _lv;

  /**
   * Rows of the result list currently shown; the long-click handler looks up a row by position, so
   * it must stay in the same order as the adapter's data.
   */
  private ArrayList<HashMap<String, String>> _lva;


  /**
   * Last terms entered in the three fields; showMain writes them back, so returning from the list
   * finds the form still filled in.
   */
  private String s1_old = new String("");
  private String s2_old = new String("");
  private String s3_old = new String("");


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

    // Retrieve primitives
    _als = _db.getPrimitives();
    // A null list ends the activity here, and onDestroy still closes the database opened above.
    if (_als == null) {
      finish();
      return;
    }

    // Add empty string
    _als.add(0, new String(""));

    // Adapter for autocompletion
    _sa = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, _als);

    // Draw main menu
    showMain();
  }

  private void showMain() {

    // Set location
    _location = LOCATION_MAIN;

    // Show layout
    setContentView(R.layout.search_main);

    // Looked up again on every call, because setContentView builds a new view tree each time.
    AutoCompleteTextView s1 = (AutoCompleteTextView) findViewById(R.id.AutoCompleteTextViewSearch1);
    AutoCompleteTextView s2 = (AutoCompleteTextView) findViewById(R.id.AutoCompleteTextViewSearch2);
    AutoCompleteTextView s3 = (AutoCompleteTextView) findViewById(R.id.AutoCompleteTextViewSearch3);



    s1.setText(s1_old);
    s2.setText(s2_old);
    s3.setText(s3_old);

    // Set AutoText
    s1.setAdapter(_sa);
    s2.setAdapter(_sa);
    s3.setAdapter(_sa);

    // Register listeners
    Button bs = (Button) findViewById(R.id.ButtonSearch);
    bs.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v){
        // Remember the entered values and run the search

        s1_old = s1.getText().toString();
        s2_old = s2.getText().toString();
        s3_old = s3.getText().toString();

        showSearch(s1.getText().toString(), s2.getText().toString(), s3.getText().toString());
      }
    });

  }


  /**
   * Asks the database for candidate kanji, then keeps only those where each non-empty term matches
   * its own token from the kanji's primitives or lookup list. A null result shows a message and
   * redraws the form.
   */
  private void showSearch(String primitive1, String primitive2, String primitive3) {

    // Set location
    _location = LOCATION_LIST;

    // Show layout
    setContentView(R.layout.statistics);

    // Inform user of new feature
    Toast.makeText(getBaseContext(),"Long click on item to search it in Jim Breen dictionary (new feature)",Toast.LENGTH_SHORT).show();

    // Retrieve list of kanjis from DB
    ArrayList<Kanji> kl = _db.getKanjisByPrimitives(primitive1, primitive2, primitive3);           

    // Failed or no match
    if (kl == null) {

      // Inform the user
      Toast.makeText(this, "No kanji match your parameters", Toast.LENGTH_SHORT).show();         

      // Redirect user
      showMain();

    }
    else {

      Log.i(TAG, "Search by primitives: returned " + kl.size() + " elements ");



      // Instantiate ListView and display them
      _lv = (ListView) findViewById(R.id.ListViewStatistics);

      // Rebuilt on every search, so rows from an earlier search never carry over.
      _lva = new ArrayList<HashMap<String, String>>();

      Kanji k;
      for (int i = 0; i < kl.size(); i++) {

        k = kl.get(i);
        String[] p = k.getPrimitives().split(",");
        String[] l = k.getLookup().split(",");

        Boolean p2s;

        // An empty second or third term counts as already matched; the first term is never
        // pre-matched, so some token must always equal it.
        if (primitive2.equals("")) {
          p2s = true;
        }
        else {
          p2s = false;
        }

        Boolean p3s;

        if (primitive3.equals("")) {
          p3s = true;
        }
        else {
          p3s = false;
        }


        Boolean p1s = false;


        for (int z = 0; z < p.length; z++) {
          // Removes everything except ASCII letters, digits and spaces, so "water!" becomes
          // "water". Spaces are kept, so " water" still differs from "water".
          String trimmone = p[z].replaceAll("[^a-zA-Z0-9 ]", "");

          // The else-if chain lets one token satisfy at most one term, tried in the order 1, 2, 3.
          // With primitives "tree,tree" and terms "tree" and "tree", the first token meets term 1
          // and the second meets term 2. With a single "tree" token, term 2 stays unmatched unless
          // the lookup list also has it.
          if (p1s == false && primitive1.equals(trimmone)) {
            p1s = true;
          }
          else if (p2s == false && primitive2.equals(trimmone)) {
            p2s = true;
          }
          else if (p3s == false && primitive3.equals(trimmone)) {
            p3s = true;
          }
        }

        // Continues with the same flags, so a term can be met from either list but still needs a
        // token of its own.
        for (int z = 0; z < l.length; z++) {
          String trimmone = l[z].replaceAll("[^a-zA-Z0-9 ]", "");

          if (p1s == false && primitive1.equals(trimmone)) {
            p1s = true;
          }
          else if (p2s == false && primitive2.equals(trimmone)) {
            p2s = true;
          }
          else if (p3s == false && primitive3.equals(trimmone)) {
            p3s = true;
          }
        }

        if (p1s && p2s && p3s) {
          HashMap<String, String> map = new HashMap<String, String>();

          // The cast makes the division floating point: 8 attempts and 2 errors give 6/8*100 =
          // 75.0, shown as "75.0%". 0 attempts give 0/0, which is NaN.
          Float percent = (float) (k.getAttempts() - k.getErrors())/k.getAttempts()*100;

          String percent_str;

          //Kanjis with 0 attempts give NaN
          if (percent.isNaN()) {
            percent_str = "---";
          }
          else {
            percent_str = percent.toString() + "%";
          }

          map.put("kana", k.getImage());
          map.put("meaning", k.getMeaning());
          map.put("level", k.getLevel());
          map.put("percent", percent_str);
          map.put("tested", k.getAttempts().toString());
          map.put("remembered", new Integer(k.getAttempts() - k.getErrors()).toString());
          map.put("primitives", k.getPrimitives());
          map.put("onyomi", k.getOnyomi());
          map.put("kunyomi", k.getKunyomi());
          map.put("strokes", k.getStrokes().toString());

          _lva.add(map);
        }

      }

      // Each key in the first array fills the view at the same position in the second, so the two
      // arrays must keep the same length and order.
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

      _lv.setClickable(true);
      _lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
          // when we long-touch an item in the list

          String kana = _lva.get(position).get("kana");

          // Passes the row's image as the "kana" extra; SearchBreendict opens directly on its
          // result list when that extra is present.
          Intent i = new Intent(getBaseContext(), SearchBreendict.class);
          i.putExtra("kana", kana);
          startActivity(i);

          // Returning true marks the long press as handled.
          return true;
        }

      }); 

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
    // From the list, back redraws the form instead of leaving the activity.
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


}//end of Search class
