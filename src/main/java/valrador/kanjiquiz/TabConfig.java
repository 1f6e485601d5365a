package valrador.kanjiquiz;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * Hosts the configuration screens as two tabs, each running its own activity: MainConfig under
 * "main" and KanjiConfig under "kana".
 */
public class TabConfig extends TabActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.tab_config); 

    TabHost tabHost = getTabHost();  // The activity TabHost
    TabHost.TabSpec spec;  // Resusable TabSpec for each tab
    Intent intent;  // Reusable Intent for each tab

    // Create an Intent to launch an Activity for the tab (to be reused)
    intent = new Intent().setClass(this, MainConfig.class);

    // Initialize a TabSpec for each tab and add it to the TabHost
    spec = tabHost.newTabSpec("main").setIndicator("Main", null).setContent(intent);
    tabHost.addTab(spec);

    // Do the same for the other tabs
    intent = new Intent().setClass(this, KanjiConfig.class);
    spec = tabHost.newTabSpec("kana").setIndicator("Kana", null).setContent(intent);
    tabHost.addTab(spec);

    // Opens on the first tab, "main".
    tabHost.setCurrentTab(0);

  }

}
