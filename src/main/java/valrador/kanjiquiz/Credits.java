/*
 * Shows the credits screen. On creation it inflates the credits layout, builds a single text
 * string of acknowledgement lines, and places it in the layout's text view.
 */
package valrador.kanjiquiz;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class Credits extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.credits);
         
         // This lookup runs after setContentView, so it searches the inflated credits layout. The
         // cast assumes that id belongs to a TextView.
         TextView ctv = (TextView)this.findViewById(R.id.text_view_credits);
         String s = new String();
        // A double newline leaves a blank line between groups, while a single newline keeps
        // related lines together.
        s = "Kanji Quiz is based on Doctor Heisig - Remember The Kanji book first edition. " +
                "Please, buy the book before start to test your skills with this application. \n\n";
		s += "Kanji Quiz take advantage of chart drawing capabilities from Achartengine library " +
                "taken from the website - www.achartengine.com\n\n";
		s += "Special thanks for Alex and Sam for support\n\n";
		s += "Design by Jane Doe - jane.doe@example.com\n";
		s += "Testing by John Roe - john.roe@example.com\n";
        s += "Further testing by Tom B\n\n";
        s += "Special thanks to Max Sample and Kai for advices and testing\n\n";
		s += "Programming by Richard Miles - richard.miles@example.com\n";
		s += "Copyright Example Studio 2011 - info@example.com\n";
		ctv.setText(s);
	
	}
}
