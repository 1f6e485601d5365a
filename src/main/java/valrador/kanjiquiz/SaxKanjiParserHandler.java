package valrador.kanjiquiz;

import android.util.Log;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects one Kanji per kanji element into kd; the text inside each field element goes to the
 * setter for the last field element opened.
 */
public class SaxKanjiParserHandler extends DefaultHandler {

	private static final String TAG = "SAX KANJI";
	private KanjiDictionary kd;
	private Kanji k;
	private String currentElement;
	private String type;
	private Vector<String> levels;
	private StringBuilder text = new StringBuilder();
	
	/* STANDARD CONSTRUCTOR FOR KANJI */
	public SaxKanjiParserHandler(int low, int high){
		kd = new KanjiDictionary();
		k = null;
		currentElement = null;
		type = "kanji";
		levels = new Vector<String>();
		for (int l = low; l <= high; l++)
			levels.add(String.valueOf(l));
	}

	/* CONSTRUCTOR FOR DIFFERENT DICTIONARIES */
	public SaxKanjiParserHandler(String t){
		kd = new KanjiDictionary();
		k = null;
		currentElement = null;
		type = t;
	}
	
	/* CONSTRUCTOR FOR KATAKANA/HIRAGANA */
	public SaxKanjiParserHandler(Vector<String> l){
		kd = new KanjiDictionary();
		k = null;
		currentElement = null;
		type = "katakana_hiragana";
		levels = l;
	}
	
	/*KANJI DICTIONARY GETTER*/
	public KanjiDictionary getKanjiDictionary(){
		return kd;
	}
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		Log.i(TAG, "start document analysis");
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
		// kanji is matched on localName but fields on the qualified name; with a parser that
		// reports an empty localName (no namespace processing), no Kanji is ever created.
		if(localName.equalsIgnoreCase("kanji")) // start "kanji" item
			k = new Kanji();
		else if(name.equalsIgnoreCase("level"))
			currentElement = "level";
		else if(name.equalsIgnoreCase("image"))
			currentElement = "image";
		else if(name.equalsIgnoreCase("meaning"))
			currentElement = "meaning";
		else if(name.equalsIgnoreCase("primitives"))
			currentElement = "primitives";
		else if(name.equalsIgnoreCase("grade"))
			currentElement = "grade";
		else if(name.equalsIgnoreCase("onyomi"))
			currentElement = "onyomi";
		else if(name.equalsIgnoreCase("kunyomi"))
			currentElement = "kunyomi";
		else if(name.equalsIgnoreCase("strokes"))
			currentElement = "strokes";
		else if(name.equalsIgnoreCase("reading"))
			currentElement = "reading";
		else if(name.equalsIgnoreCase("lookup"))
			currentElement = "lookup";
	}
	
	@Override
	public void endElement(String uri, String localName, String name) {
		try {
			super.endElement(uri, localName, name);
		} catch (SAXException e) {
			Log.e(TAG,"super endElement error");
		}
		text.setLength(0);
		if(localName.equalsIgnoreCase("kanji")){ // end "kanji" item
			// A handler built for a level range or for kana rows keeps only the entries of those levels.
			if(levels != null && !levels.contains(k.getLevel()))
				return;
			if(type == "kanji" || type == "dictionary" || type == "breendict") // standard quiz
				kd.addKanji(k);
			else if(type == "primitives"){
				// Primitives entries always get this level, replacing any level read from the
				// file.
				k.setLevel("fake_primitives");
				kd.addKanji(k);
			}
			else if(type == "katakana" || type == "hiragana" || type == "katakana_hiragana"){
				kd.addKanji(k);
			}
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		try {
			super.characters(ch, start, length);
		} catch (SAXException e) {
			Log.e(TAG,"Error in super.characters");
		}
		String value = text.append(ch, start, length).toString();
		// currentElement is never cleared, so non-blank text after a field closes still reaches
		// that field's setter. Non-blank text before the first field, or a field outside any
		// kanji, fails on null. A parser may split one text run over several calls: the pieces are
		// joined, and the setter gets the text so far.
		if(!value.trim().equals(""))
			if(currentElement.equalsIgnoreCase("level")) // read the tag "level" of a "kanji" item
				k.setLevel(value);
			else if(currentElement.equalsIgnoreCase("image"))
				k.setImage(value);
			else if(currentElement.equalsIgnoreCase("meaning"))
				k.setMeaning(value);
			else if(currentElement.equalsIgnoreCase("primitives"))
				k.setPrimitives(value);
			else if(currentElement.equalsIgnoreCase("grade"))
				k.setGrade(value);
			else if(currentElement.equalsIgnoreCase("onyomi"))
				k.setOnyomi(value);
			else if(currentElement.equalsIgnoreCase("kunyomi"))
				k.setKunyomi(value);
			else if(currentElement.equalsIgnoreCase("strokes"))
				k.setStrokes(value);
			else if(currentElement.equalsIgnoreCase("reading"))
				k.setReading(value);
			else if(currentElement.equalsIgnoreCase("lookup"))
				k.setLookup(value);

	}
	
}
