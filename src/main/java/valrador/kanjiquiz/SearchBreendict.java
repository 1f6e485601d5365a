package valrador.kanjiquiz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Looks up dictionary entries by kana or by meaning. Started with a "kana" extra it shows results
 * at once (MODALITY_DIRECT); otherwise it shows the meaning search form first.
 */
public class SearchBreendict extends Activity {

  //Constants
  private static final String TAG = "SearchBreendict";  //Debugging
  protected static final int LOCATION_MAIN = 0; //Search form
  protected static final int LOCATION_LIST = 1; //Result list

  private int _location;
  DBAdapter _db;
  private ArrayList<String> _als;

  private ListView _lv;

  private ArrayList<HashMap<String, String>> _lva;


  protected static final int MODALITY_DIRECT = 0;
  protected static final int MODALITY_INDIRECT = 1;

  private int _modality;

  private Kanji _k;

  ArrayList<Kanji> _kl;
  HashMap<String,String> _map;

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

    // Check if direct search intent 
    Bundle extras = getIntent().getExtras(); 

    String kana = null;
    if (extras != null) { 
      kana = extras.getString("kana");
    }

    // Only a missing or null "kana" extra leads to the form. drawList always gets exactly one
    // non-null criterion.
    if (kana != null) {
      Log.i(TAG, "Search Breendict - kana " + kana);

      _modality = MODALITY_DIRECT;

      // Draw list straight away
      drawList(kana, null);
    }
    else {
      _modality = MODALITY_INDIRECT;

      // Draw main menu
      drawMain();   
    }
  }

  private void drawMain() {

    // Set location
    _location = LOCATION_MAIN;

    // Show layout
    setContentView(R.layout.breendict_search);

    // Register listeners
    Button bs = (Button) findViewById(R.id.ButtonSearch);
    bs.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v){
        // Search by the entered meaning

        EditText etb = (EditText) findViewById(R.id.EditTextBreendict);

        // Empty input is ignored and the form stays shown.
        if (!etb.getText().toString().equals("")) {
          drawList(null, etb.getText().toString());
        }
      }
    });

    Button bm = (Button) findViewById(R.id.ButtonSearchBreendictMarket);
    bm.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v){
        // Open the input method page in the market
        Intent i = new Intent(Intent.ACTION_VIEW);
        // Opens the store listing named by this market: URI.
        i.setData(Uri.parse("market://details?id=com.owplus.ime.openwnnplus"));
        startActivity(i);    
      }
    });

  }

  private void drawList(String kana, String meaning) {

    // Set location
    _location = LOCATION_LIST;

    // Show layout
    setContentView(R.layout.breendict_listview);

    // Retrieve list of kanjis from DB
    _kl = _db.getBreendictByKanaMeaning(kana, meaning);           

    // Failed or no match
    if (_kl == null) {

      // Inform the user
      Toast.makeText(this, "No kanji match your parameters", Toast.LENGTH_SHORT).show();         

    }
    else {

      Log.i(TAG, "Search by primitives: returned " + _kl.size() + " elements ");

      // Instantiate ListView and display them
      _lv = (ListView) findViewById(R.id.ListViewBreendict);
      _lva = new ArrayList<HashMap<String, String>>();

      String[] split;
      Character c;
      Kanji k;
      String single_kanjis;
      for (int i = 0; i < _kl.size(); i++) {

        // _k and _map are fields reused for each row; a new map is made each time so every row in
        // _lva is its own object.
        _k = _kl.get(i);

        _map = new HashMap<String, String>();

        // The image holds the written form, optionally followed by a bracketed reading: "ABC[def]"
        // gives kana "ABC" and hiragana "[def]". The bracket is put back because split removes it.
        // Without a bracket, hiragana is empty.
        split = _k.getImage().split("\\[");

        _map.put("kana", split[0]);
        if (split.length > 1) {
          _map.put("hiragana", "[" + split[1]);
        }
        else {
          _map.put("hiragana", "");
        }
        _map.put("meaning", _k.getMeaning());

        single_kanjis = "";

        for (int z = 0; z < split[0].length(); z++) {

          c = split[0].charAt(z);

          // Only characters in the CJK Unified Ideographs block are looked up; kana and other
          // characters are skipped.
          if (Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) {

            k = _db.getKanjiObjectByKanjiChar(c);

            if (k == null) {
              single_kanjis = single_kanjis + c + ": kanji not found"+"\n";
            }
            else {

              // One line per kanji: image, meaning, then primitives in parentheses.
              single_kanjis = single_kanjis + k.getImage() + ": " + k.getMeaning() + " (" + k.getPrimitives() + ")" + "\n";
            }
          }

        }

        // Removes the newline after the last line. An empty string means no kanji was listed, and
        // the adapter then hides the composition fields.
        if (!single_kanjis.equals("")) {
          single_kanjis = single_kanjis.substring(0, single_kanjis.length()-1);
        }

        _map.put("primitives", single_kanjis);

        _lva.add(_map);

      }

      // Adapter
      BreenDictListAdapter adapterone = new BreenDictListAdapter(
          this,
          _lva,
          R.layout.breendict_row,
          new String[] { "kana", "hiragana", "meaning", "primitives"   },
          new int[] {R.id.breendict_row_kana, R.id.breendict_row_hiragana,R.id.breendict_row_meaning, R.id.breendict_row_primitives
          }
          );

      // Update view
      _lv.setAdapter(adapterone);

      // Set listener
      _lv.setClickable(true);
      _lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
          // when we long-touch an item in the list

          //Copy to clipboard
          //get a handle to the Clipboard Service
          ClipboardManager clipboard = (ClipboardManager)getSystemService( Context.CLIPBOARD_SERVICE );
          //set text to copy
          clipboard.setText(_lva.get(position).get("kana"));


          // Inform user
          Toast.makeText(arg0.getContext(),  "Kanji " + _lva.get(position).get("kana") + " copied", Toast.LENGTH_SHORT).show();

          // Returning false leaves the long press unconsumed.
          return false;
        }

      }); 

      // Inform user of function
      Toast.makeText(getBaseContext(),"Long press to copy kanji in clipboard",Toast.LENGTH_SHORT).show();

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

    // A direct search was opened from another screen, so back closes the activity.
    if (_modality == MODALITY_DIRECT) {
      finish();
      return;
    }
    switch (_location) {

      case LOCATION_MAIN:
        finish();
        break;

      case LOCATION_LIST:
        drawMain();
        break;

      default:
        break;
    }
  }



  /**
   * SimpleAdapter that hides the primitives text and its "composed by" label when a row has no
   * kanji breakdown.
   */
  public class BreenDictListAdapter extends SimpleAdapter
  {

    /**
     * Constructor
     * @param context  The context where the View associated with this SimpleAdapter is running
     * @param data A List of Maps. Each entry in the List corresponds to one row in the list. The
     *        Maps contain the data for each row, and should include all the entries specified in
     *        "from"
     * @param resource Resource identifier of a view layout that defines the views for this list
     *        item. The layout file should include at least those named views defined in "to"
     * @param from A list of column names that will be added to the Map associated with each
     *        item.
     * @param to The views that should display column in the "from" parameter. These should all be
     *        TextViews. The first N views in this list are given the values of the first N columns
     *        in the from parameter.
     */
    public BreenDictListAdapter(Context context, List<? extends Map<String, ?>> data,
        int resource, String[] from, int[] to) {
      super(context, data, resource, from, to);
    }

    //Override this function in order to make the elements on the list hidden if undefined
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      // Delegate to the default implementation
      View view = super.getView(position, convertView, parent);

      //Retrieve handle on TextView
      TextView tv = (TextView) view.findViewById(R.id.breendict_row_primitives);
      TextView tvcb = (TextView) view.findViewById(R.id.breendict_row_composed_by);

      //Hide the composition rows when there is nothing to show
      if (tv.getText().equals("")) {
        // Rows are recycled, so both branches are needed: a reused view hidden for an earlier row
        // must be made visible again.
        tv.setVisibility(View.GONE);
        tvcb.setVisibility(View.GONE);
      }
      else {
        tv.setVisibility(View.VISIBLE);
        tvcb.setVisibility(View.VISIBLE);
      }


      // Return the View to display
      return view;
    }

  }


}//end of SearchBreendict class
