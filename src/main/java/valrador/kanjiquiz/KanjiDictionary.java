/*
 * Holds the quiz's kanji cards, with an active list that points at either the main or the
 * alternative list, plus a per-level index that addKanji fills. Callers must run reset before
 * getEveryKanji or getRandomKanji, because reset builds the shuffled copy and the done list that
 * both methods read. getRandomKanji favours kanji with few net successes. getWrongResponses draws
 * distinct distractors from the answer's level bucket.
 */
package valrador.kanjiquiz;

import java.util.ArrayList;
import java.util.HashMap;

public class KanjiDictionary {
	private static final String TAG = "KanjiDictionary";
	/**
	 * The list that getSize, getKanji, toXml, reset and getRandomKanji read; it is the same object
	 * as kanjiDictionaryMain or kanjiDictionaryAlt.
	 */
	private ArrayList<Kanji> kanjiDictionary;
	private ArrayList<Kanji> kanjiDictionaryMain = new ArrayList<Kanji>();
	private ArrayList<Kanji> kanjiDictionaryAlt;
	/**
	 * Maps a level string to every kanji added with that level, from either list; neither setter
	 * clears it before adding.
	 */
	private HashMap<String, ArrayList<Kanji>> hmk = new HashMap<String, ArrayList<Kanji>>();
	/**
	 * Lowest and highest value of attempts minus errors seen by addKanji; both start at 0, so the
	 * minimum stays at or below 0 and the maximum at or above 0.
	 */
	private int _minError = 0;
	private int _maxError = 0;
	private ArrayList<Kanji> kanjiDictionaryCopy;
	private ArrayList<Kanji> _alreadyDone;
	
	public KanjiDictionary(){
		kanjiDictionary = kanjiDictionaryMain;		
	}
	
	public void addKanji(Kanji k){
		kanjiDictionary.add(k);
		ArrayList<Kanji> lk = hmk.get(k.getLevel());
		
		if (lk == null){
			lk = new ArrayList<Kanji>();
			hmk.put(k.getLevel(), lk); 		
		}
		if ((k.getAttempts()-k.getErrors()) < _minError)
			_minError = (k.getAttempts()-k.getErrors());
		if ((k.getAttempts()-k.getErrors()) > _maxError)
			_maxError = (k.getAttempts()-k.getErrors());
		
		lk.add(k);		
	}
	/**
	 * Replaces the main list and makes it active; the alternative list is left as it was, and the
	 * result is always true.
	 */
	public boolean setKanjiList(ArrayList<Kanji> alk){
		kanjiDictionaryMain = new ArrayList<Kanji>();
		kanjiDictionary = kanjiDictionaryMain;		
		for (int i=0; i<alk.size(); i++){
			addKanji(alk.get(i));
		}
		
		return true;
		
	}	
	/**
	 * The alternative list stays active until switchMainList is called.
	 */
	public boolean setKanjiAlternativeList(ArrayList<Kanji> alk){
		kanjiDictionaryAlt = new ArrayList<Kanji>();
		kanjiDictionary = kanjiDictionaryAlt;		
		for (int i=0; i<alk.size(); i++){
			addKanji(alk.get(i));
		}
		
		return true;		
	}
	public boolean switchMainList(){
		kanjiDictionary = kanjiDictionaryMain;
		return true;
	}
	
	public int getSize(){
		return kanjiDictionary.size();
	}
	
	public Kanji getKanji(int i){
		return kanjiDictionary.get(i);
	}

	/**
	 * The level is turned into its string form to match the map keys; this returns null when the
	 * level has no bucket or pos is past its end.
	 */
	private Kanji getKanjiByLevel(Integer level, int pos){
		ArrayList<Kanji> lk = hmk.get(level.toString());		
		if (lk != null && pos < lk.size()){
			return lk.get(pos);
		}
		else
			return null;
	}

	public String toXml(){
		StringBuffer sb= new StringBuffer();
		for (int i=0; i<kanjiDictionary.size(); i++){			
			sb.append(getKanji(i).toXml());
			sb.append("\n");
		}		
		return sb.toString();
		
	}
	
	public void reset(){
		_alreadyDone = new ArrayList<Kanji>();
		// Shallow copy, so getEveryKanji can remove entries without changing the active list.
		kanjiDictionaryCopy = (ArrayList<Kanji>)kanjiDictionary.clone();		
	}
	
	/**
	 * Draws without replacement: each call removes one random entry, so a list of 3 yields 3
	 * distinct kanji and then null.
	 */
	public Kanji getEveryKanji(){
		int size = kanjiDictionaryCopy.size();
		if (size == 0)
			return null;
		int random = (int)(Math.random()*size);
		Kanji kanji = kanjiDictionaryCopy.get(random);
		kanjiDictionaryCopy.remove(random);
		return kanji; 
	}
	
	
	/**
	 * Rejection sampling: a candidate with net successes total is kept when total is at most a
	 * random threshold from 1 to _maxError. For example, with _maxError 4 and total 2, it is kept
	 * 3 times in 4, and any total of 0 or less is always kept.
	 */
	public Kanji getRandomKanji(){
		int size = kanjiDictionary.size();
		if (size < 1)
			return null;
		int random, total;
		Kanji kanji;
		do {		
			random = (int)(Math.random()*size);
			// Until every kanji has been returned once, an already returned one gets MAX_VALUE and
			// is always rejected.
			if (_alreadyDone.size() < kanjiDictionary.size() && _alreadyDone.contains(getKanji(random))){
				total = Integer.MAX_VALUE;
			}else{							
				total = (getKanji(random)).getAttempts() - getKanji(random).getErrors();
			}
		}while ((total-((int)(Math.random()*_maxError)+1))>0);
		_alreadyDone.add(getKanji(random));
		kanji = getKanji(random);
		return kanji; 
	}

	/**
	 * A numeric level picks candidates from that level's bucket, and any other level picks them
	 * from the main list. It returns null when the pool is smaller than n_response.
	 */
	public ArrayList<Kanji> getWrongResponses(int n_response, Kanji right_kanji, Boolean avoid_fucked_primitives,
			Boolean avoid_fucked_onyomi, Boolean avoid_fucked_kunyomi, Boolean avoid_fucked_reading){
	
		ArrayList<Kanji> wr = new ArrayList<Kanji>();	
		ArrayList<Kanji> slk;
		
		try{
			Integer.parseInt(right_kanji.getLevel());
			slk = hmk.get(right_kanji.getLevel());
		}catch(NumberFormatException e){
			slk = kanjiDictionaryMain;  
		}		
		int size = slk.size();
		if (size < n_response)
			return null;
		ArrayList<Integer> untried = new ArrayList<Integer>();
		for (int j = 0; j < size; j++)
			untried.add(j);
		int random;
		int i=0;
		// Draws each candidate at most once until n_response distinct kanji pass the filters; the
		// size check above counts candidates before filtering, so null comes when too few pass.
		while(i<n_response){
			if (untried.isEmpty())
				return null;
			random = untried.remove((int)(Math.random()*untried.size()));
			// The right answer is never offered as a wrong one.
			if (!right_kanji.equals(slk.get(random))){
				Kanji k = slk.get(random);
				
				if (avoid_fucked_primitives && (k.getPrimitives().trim().equals("it's a primitive itself"))){					
					continue;
				}
				
				if ( avoid_fucked_onyomi && (k.getOnyomi().trim().equals(""))){
					continue;					
				}
				
				if (avoid_fucked_kunyomi && (k.getKunyomi().trim().equals(""))){
					continue;
				}
								
				if (avoid_fucked_reading && (k.getReading().trim().equals(""))){
					continue;
				}				
				
				// The untried indices are distinct, but this still rejects a kanji that is equal
				// to one already chosen.
				if (wr.contains(k)){
					continue;
				}
				
				wr.add(slk.get(random));
				i++;	
			}
		}		
		return wr;

	}

	
	
}
