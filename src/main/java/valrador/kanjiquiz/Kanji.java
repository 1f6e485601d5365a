/*
 * Holds one kanji entry as string and integer fields that start with fixed defaults. Numeric
 * setters parse their text argument, and the reading getters shorten the stored comma-separated
 * lists. The toXml method writes level, image and meaning as three newline-terminated lines.
 */
package valrador.kanjiquiz;

public class Kanji {

	private final static String TAG = "Kanji";

	String level = "no level";
	String image = "error";
	String meaning = "error";
	String primitives = "it's a primitive itself";
	String onyomi = "";
	String kunyomi = "";
	String reading = "";
	String lookup = "";
	Integer grade = 6;
	Integer strokes = 0;
	Integer attempts = 0;
	Integer errors = 0;
	Integer id = 0;	

	public String getLevel() { return level; }
	/**
	 * Returns the text before the first hyphen, so "abc-2" gives "abc". An image with no hyphen is
	 * returned whole.
	 */
	public String getDictionaryImage() { return image.split("-")[0]; }
	public String getImage() { return image; }
	public String getMeaning() { return meaning; }
	public String getPrimitives() { return primitives; }
	public String getReading() { return reading; }
	public String getLookup() { return lookup; }
	public Integer getGrade() { return grade; }
	public Integer getStrokes() { return strokes; }
	public Integer getAttempts() { return attempts; }
	public Integer getErrors() { return errors; }
	public Integer getId() { return id; }
	/**
	 * Keeps at most the first three comma-separated parts, so "a,b,c,d" gives "a,b,c". The trim
	 * only strips the ends of the whole result, not spaces next to commas. An empty onyomi splits
	 * to one empty part and returns "".
	 */
	public String getOnyomi() {
		String[] components = onyomi.split(",");
		String newOnyomi = "";
		for (Integer i = 0; i < components.length && i < 3; i++) {
			if (i != 0) {
				newOnyomi += ",";
			}
			newOnyomi += components[i];
		}
		return newOnyomi.trim(); 
	}
	/**
	 * Same three-part cut as getOnyomi: "x,y" stays "x,y", and a fourth part or later is dropped.
	 */
	public String getKunyomi() {
		String[] components = kunyomi.split(",");
		String newKunyomi = "";
		for (Integer i = 0; i < components.length && i<3; i++) {
			if (i != 0) {
				newKunyomi += ",";
			}
			newKunyomi += components[i];
		}
		return newKunyomi.trim(); 
	}
	
	public void setLevel(String level) { this.level = level; }
	public void setImage(String image) { this.image = image; }
	public void setMeaning(String meaning) { this.meaning = meaning; }
	public void setPrimitives(String primitives) { this.primitives = primitives; }
	/**
	 * These numeric setters take text and call Integer.parseInt. Non-numeric input such as "six"
	 * throws NumberFormatException and leaves the field at its old value.
	 */
	public void setGrade(String grade) { this.grade = Integer.parseInt(grade); }
	public void setOnyomi(String onyomi) { this.onyomi = onyomi; }
	public void setKunyomi(String kunyomi) { this.kunyomi = kunyomi; }
	public void setReading(String reading) { this.reading = reading; }
	public void setLookup(String lookup) { this.lookup = lookup; }
	public void setStrokes(String strokes) { this.strokes = Integer.parseInt(strokes); }
	public void setAttempts(String attempts) { this.attempts = Integer.parseInt(attempts); }
	public void setErrors(String errors) { this.errors = Integer.parseInt(errors); }
	public void setId(String id) { this.id = Integer.parseInt(id); }	
	
	/**
	 * Output has no tags: each of the three fields is followed by a newline. With the defaults it
	 * gives "no level\nerror\nerror\n".
	 */
	public String toXml() {
		StringBuffer ret = new StringBuffer();
		ret.append(this.level);
		ret.append("\n");
		ret.append(this.image);
		ret.append("\n");
		ret.append(this.meaning);
		ret.append("\n");
		return ret.toString();
	}
	
}
