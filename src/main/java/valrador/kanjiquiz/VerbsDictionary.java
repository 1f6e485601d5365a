package valrador.kanjiquiz;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class VerbsDictionary {
  List<Verb> verbsDictionary;
  
	
	public VerbsDictionary() {
		verbsDictionary = new ArrayList<Verb>();
	}
	
	public void addVerb(Verb k) {
		verbsDictionary.add(k);
	}
	
	public int getSize() {
		return verbsDictionary.size();
	}
	
	public Verb getVerb(int i) {
		return verbsDictionary.get(i);
	}
	
	/**
	 * One line per verb, each ending in a newline.
	 */
	public String toXml() {
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i<verbsDictionary.size(); i++) {
			sb.append(getVerb(i).toXml());
			sb.append("\n");
		}
		return sb.toString();
	}

  /**
   * Math.random stays below 1, so the index runs from 0 to size-1. An empty dictionary makes
   * getVerb throw.
   */
  public Verb getRandomVerb() {
      // Number of verbs
      int size =  verbsDictionary.size();
      int random;

      // Random number
      random = (int) (Math.random() * size);
      
      return getVerb(random);
  }

  //Return the list of wrong verbs
  public List<Verb> getWrongResponses(int n_response, Verb right_verb) {
    List<Verb> wr = new ArrayList<Verb>();
    
    // Generate n_response responses different from right response
    int random = 0;

    //Get position of the right response
    int forbidden = verbsDictionary.indexOf(right_verb);

    // Number of verbs
    int size =  verbsDictionary.size();

    // Without n_response verbs besides the right one, the loop below could never end
    if (size - (forbidden == -1 ? 0 : 1) < n_response) {
      return null;
    }

    for (int i = 0; i < n_response; i++) {

      // Random number
      random = (int) (Math.random() * size);

      if (random == forbidden) {
        Log.e("KANJI DICT", "random " + random + " forbidden " + forbidden);
        // Decrementing i retries this slot, so a returned list always holds exactly n_response verbs.
        i--;
        continue;
      }

      // Retrieve verb
      Verb v = getVerb(random);

      if (!wr.contains(v)) { //Avoid to have multiple equal answers
        wr.add(v);
      }
      else {
        i--;
      }

    }

    return wr;
 }
}
