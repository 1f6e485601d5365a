package valrador.kanjiquiz;

import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a VerbsDictionary with one Verb per verb element; text goes to the setter for the last
 * field element opened.
 */
public class SaxVerbsParserHandler extends DefaultHandler {

	private static final String TAG = "SAX VERBS";
	private VerbsDictionary vd;
	private Verb v;
	private String currentElement;
	private StringBuilder text = new StringBuilder();
	
	/* STANDARD CONSTRUCTOR FOR VERBS */
	public SaxVerbsParserHandler(){
		vd = new VerbsDictionary();
		v = null;
		currentElement = null;
	}

	/*VERBS DICTIONARY GETTER*/
	public VerbsDictionary getVerbsDictionary(){
		return vd;
	}
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		Log.i(TAG, "START DOCUMENT ANALYSIS");
	}
	
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes atts) {
		try {
			super.startElement(uri, localName, name, atts);
		} catch (SAXException e) {
			Log.e(TAG,"super startElement error");
		}
		text.setLength(0);
		// verb is matched on localName and fields on the qualified name; an empty localName means
		// no Verb is created and field text hits a null v.
		if(localName.equalsIgnoreCase("verb")) // start "verb" item
			v = new Verb();
		else if(name.equalsIgnoreCase("plain"))
			currentElement = "plain";
		else if(name.equalsIgnoreCase("masu"))
			currentElement = "masu";
		else if(name.equalsIgnoreCase("te"))
			currentElement = "te";
		else if(name.equalsIgnoreCase("plain_romaji"))
			currentElement = "plain_romaji";
		else if(name.equalsIgnoreCase("masu_romaji"))
			currentElement = "masu_romaji";
		else if(name.equalsIgnoreCase("te_romaji"))
			currentElement = "te_romaji";
		else if(name.equalsIgnoreCase("meaning"))
			currentElement = "meaning";
	}
	
	@Override
	public void endElement(String uri, String localName, String name) {
		try {
			super.endElement(uri, localName, name);
		} catch (SAXException e) {
			Log.e(TAG,"super endElement error");
		}
		text.setLength(0);
		if(localName.equalsIgnoreCase("verb")) // end "verb" item
			vd.addVerb(v);
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		try {
			super.characters(ch, start, length);
		} catch (SAXException e) {
			Log.e(TAG,"Error in super.characters");
		}
		String value = text.append(ch, start, length).toString();
		// Whitespace-only runs are skipped, but currentElement is never cleared. Other text after
		// a field closes lands in that field, and text before the first field fails on null. The
		// pieces of a split text run are joined, and the setter gets the text so far.
		if(!value.trim().equals(""))
			if(currentElement.equalsIgnoreCase("plain")) 
				v.setPlain(value);
			else if(currentElement.equalsIgnoreCase("masu"))
				v.setMasu(value);
			else if(currentElement.equalsIgnoreCase("te"))
				v.setTe(value);
			else if(currentElement.equalsIgnoreCase("plain_romaji"))
				v.setPlain_romaji(value);
			else if(currentElement.equalsIgnoreCase("masu_romaji"))
				v.setMasu_romaji(value);
			else if(currentElement.equalsIgnoreCase("te_romaji"))
				v.setTe_romaji(value);
			else if(currentElement.equalsIgnoreCase("meaning"))
				v.setMeaning(value);
	}
	
}
