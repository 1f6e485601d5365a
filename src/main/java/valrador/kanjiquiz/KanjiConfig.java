/*
 * A settings screen with eighteen checkboxes, each turning one quiz question direction on or off,
 * stored through DBAdapter as the strings "true" or "false". onCreate opens the database, reads
 * each key and ticks its box. Pressing back first checks that at least one box is ticked, then
 * writes every box back. The screen closes only when that check passes. The database handle opened
 * in onCreate is shared by loading and saving, and is closed on back or in onDestroy.
 */
package valrador.kanjiquiz;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.Toast;

public class KanjiConfig extends Activity{

	private final static String TAG = "KanjiConfig";

	/**
	 * Opened in onCreate and used by both getSetting and updateSetting, so it must stay open until
	 * the screen finishes.
	 */
	DBAdapter _db;
	public MusicManager mm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_db = new DBAdapter(this);
		// Must run before the getSetting calls below, which read through this handle.
		_db.open();	

		// The layout has to be set before any findViewById call, because the checkboxes below are
		// looked up in it.
		setContentView(R.layout.kanji_config);

		// Every block below follows one pattern. Only the exact stored string "true" ticks the
		// box, and any other value unticks it. If the read throws, the box is ticked whatever
		// default the key passes.
		CheckBox cb = (CheckBox) findViewById(R.id.checkbox_kana_to_meaning);
		try {
			// The second argument varies by key. The kana, meaning and reading pairs pass "true",
			// while primitives, onyomi and kunyomi pairs pass "false".
			String setting = _db.getSetting("kana_to_meaning", "true");
			if (setting.equals("true")) {
				cb.setChecked(true);
			} else {
				cb.setChecked(false);
			}
		} catch (Exception e) {
			cb.setChecked(true);
		}
		cb = (CheckBox) findViewById(R.id.checkbox_meaning_to_kana);
		try {
			String setting = _db.getSetting("meaning_to_kana", "true");
			if (setting.equals("true")) {
				cb.setChecked(true);
			} else {
				cb.setChecked(false);
			}
		} catch (Exception e) {
			cb.setChecked(true);
		}
		cb = (CheckBox) findViewById(R.id.checkbox_kana_to_primitives);
		try {
			// The catch ticks this box even though the key's default here is "false", so a failed
			// read shows it on.
			String setting = _db.getSetting("kana_to_primitives", "false");
			if (setting.equals("true")) {
				cb.setChecked(true);
			} else {
				cb.setChecked(false);
			}
		} catch (Exception e) {
			cb.setChecked(true);
		}
		cb = (CheckBox) findViewById(R.id.checkbox_primitives_to_kana);
		try {
			String setting = _db.getSetting("primitives_to_kana", "false");
			if (setting.equals("true")) {
				cb.setChecked(true);
			} else {
				cb.setChecked(false);
			}
		} catch (Exception e) {
			cb.setChecked(true);
		} 
		cb = (CheckBox) findViewById(R.id.checkbox_meaning_to_primitives);
		try {
			String setting = _db.getSetting("meaning_to_primitives", "false");
			if (setting.equals("true")) {
				cb.setChecked(true);
			} else {
				cb.setChecked(false);
			}
		} catch (Exception e) {
			cb.setChecked(true);
		}
		cb = (CheckBox) findViewById(R.id.checkbox_primitives_to_meaning);
		try {
			String setting = _db.getSetting("primitives_to_meaning", "false");
			if (setting.equals("true")) {
				cb.setChecked(true);
			} else {
				cb.setChecked(false);
			}
		} catch (Exception e) {
			cb.setChecked(true);
		}
		cb = (CheckBox) findViewById(R.id.checkbox_reading_to_meaning);
		try {
			String setting = _db.getSetting("reading_to_meaning", "true");
			if (setting.equals("true")) {
				cb.setChecked(true);
			} else {
				cb.setChecked(false);
			}
		} catch (Exception e) {
			cb.setChecked(true);
		}
		cb = (CheckBox) findViewById(R.id.checkbox_meaning_to_reading);
		try {
			String setting = _db.getSetting("meaning_to_reading", "true");
			if (setting.equals("true")) {
				cb.setChecked(true);
			} else {
				cb.setChecked(false);
			}
		} catch (Exception e) {
			cb.setChecked(true);
		}
		cb = (CheckBox) findViewById(R.id.checkbox_reading_to_kana);
		try {
			String setting = _db.getSetting("reading_to_kana", "true");
			if (setting.equals("true")) {
				cb.setChecked(true);
			} else {
				cb.setChecked(false);
			}
		} catch (Exception e) {
			cb.setChecked(true);
		}
		cb = (CheckBox) findViewById(R.id.checkbox_kana_to_reading);
		try {
			String setting = _db.getSetting("kana_to_reading", "true");
			if (setting.equals("true")) {
				cb.setChecked(true);
			} else {
				cb.setChecked(false);
			}
		} catch (Exception e) {
			cb.setChecked(true);
		}
		
		// The onyomi and kunyomi directions all pass "false" as the second argument, with the same
		// tick-on-exception rule as above.
		cb = (CheckBox) findViewById(R.id.checkbox_onyomi_to_meaning);
		try {
			String setting = _db.getSetting("onyomi_to_meaning", "false");
			if (setting.equals("true")) {
				cb.setChecked(true);
			} else {
				cb.setChecked(false);
			}
		} catch (Exception e) {
			cb.setChecked(true);
		}
		cb = (CheckBox) findViewById(R.id.checkbox_kunyomi_to_meaning);
		try {
			String setting = _db.getSetting("kunyomi_to_meaning", "false");
			if (setting.equals("true")) {
				cb.setChecked(true);
			} else {
				cb.setChecked(false);
			}
		} catch (Exception e) {
			cb.setChecked(true);
		}
		cb = (CheckBox) findViewById(R.id.checkbox_onyomi_to_kana);
		try {
			String setting = _db.getSetting("onyomi_to_kana", "false");
			if (setting.equals("true")) {
				cb.setChecked(true);
			} else {
				cb.setChecked(false);
			}
		} catch (Exception e) {
			cb.setChecked(true);
		}
		cb = (CheckBox) findViewById(R.id.checkbox_kunyomi_to_kana);
		try {
			String setting = _db.getSetting("kunyomi_to_kana", "false");
			if (setting.equals("true")) {
				cb.setChecked(true);
			} else {
				cb.setChecked(false);
			}
		} catch (Exception e) {
			cb.setChecked(true);
		}
		cb = (CheckBox) findViewById(R.id.checkbox_meaning_to_onyomi);
		try {
			String setting = _db.getSetting("meaning_to_onyomi", "false");
			if (setting.equals("true")) {
				cb.setChecked(true);
			} else {
				cb.setChecked(false);
			}
		} catch (Exception e) {
			cb.setChecked(true);
		}
		cb = (CheckBox) findViewById(R.id.checkbox_meaning_to_kunyomi);
		try {
			String setting = _db.getSetting("meaning_to_kunyomi", "false");
			if (setting.equals("true")) {
				cb.setChecked(true);
			} else {
				cb.setChecked(false);
			}
		} catch (Exception e) {
			cb.setChecked(true);
		}
		cb = (CheckBox) findViewById(R.id.checkbox_kana_to_onyomi);
		try {
			String setting = _db.getSetting("kana_to_onyomi", "false");
			if (setting.equals("true")) {
				cb.setChecked(true);
			} else {
				cb.setChecked(false);
			}
		} catch (Exception e) {
			cb.setChecked(true);
		}
		cb = (CheckBox) findViewById(R.id.checkbox_kana_to_kunyomi);
		try {
			String setting = _db.getSetting("kana_to_kunyomi", "false");
			if (setting.equals("true")) {
				cb.setChecked(true);
			} else {
				cb.setChecked(false);
			}
		} catch (Exception e) {
			cb.setChecked(true);
		}
	}

	/**
	 * Validates before writing anything. If no box is ticked it shows a toast, writes nothing and
	 * returns false, which keeps the screen open. Otherwise it writes all eighteen keys, each
	 * independently, and collects a message for every write returning -1. It still returns true
	 * when some writes failed, so back closes the screen after an error toast.
	 */
	private Boolean saveSettings() {
		Boolean saved = false;
		String error = "";
		if (!checkSettings()) {
			saved = false;
			Toast.makeText(this,"Please select at least one kind of question!", Toast.LENGTH_SHORT).show();
		} else {
			saved = true;
			CheckBox cb = (CheckBox) findViewById(R.id.checkbox_kana_to_meaning);
			// Stores the same "true"/"false" strings that onCreate compares against. Storing any
			// other form would read back as unticked.
			if (_db.updateSetting("kana_to_meaning", cb.isChecked() ? "true" : "false") == -1) {
				error += "Error saving kana to meaning\n";
			}
			cb = (CheckBox) findViewById(R.id.checkbox_meaning_to_kana);
			if (_db.updateSetting("meaning_to_kana", cb.isChecked() ? "true" : "false") == -1) {
				error += "Error saving kana to meaning\n";
			}
			cb = (CheckBox) findViewById(R.id.checkbox_kana_to_primitives);
			if (_db.updateSetting("kana_to_primitives", cb.isChecked() ? "true" : "false") == -1) {
				error += "Error saving kana to primitives\n";
			}
			cb = (CheckBox) findViewById(R.id.checkbox_primitives_to_kana);
			if (_db.updateSetting("primitives_to_kana", cb.isChecked() ? "true" : "false") == -1) {
				error += "Error saving primitives to kana\n";
			}
			cb = (CheckBox) findViewById(R.id.checkbox_meaning_to_primitives);
			if (_db.updateSetting("meaning_to_primitives", cb.isChecked() ? "true" : "false") == -1) {
				error += "Error saving meaning to primitives\n";
			}
			cb = (CheckBox) findViewById(R.id.checkbox_primitives_to_meaning);
			if (_db.updateSetting("primitives_to_meaning", cb.isChecked() ? "true" : "false") == -1) {
				error += "Error saving primitives to meaning\n";
			}
			cb = (CheckBox) findViewById(R.id.checkbox_reading_to_meaning);
			if (_db.updateSetting("reading_to_meaning", cb.isChecked() ? "true" : "false") == -1) {
				error += "Error saving reading to meaning\n";
			}
			cb = (CheckBox) findViewById(R.id.checkbox_meaning_to_reading);
			if (_db.updateSetting("meaning_to_reading", cb.isChecked() ? "true" : "false") == -1) {
				error += "Error saving meaning to reading \n";
			}
			cb = (CheckBox) findViewById(R.id.checkbox_kana_to_reading);
			if (_db.updateSetting("kana_to_reading", cb.isChecked() ? "true" : "false") == -1) {
				error += "Error saving kana_to_reading \n";
			}
			cb = (CheckBox) findViewById(R.id.checkbox_reading_to_kana);
			if (_db.updateSetting("reading_to_kana", cb.isChecked() ? "true" : "false") == -1) {
				error += "Error saving reading_to_kana \n";
			}
			cb = (CheckBox) findViewById(R.id.checkbox_onyomi_to_meaning);
			if (_db.updateSetting("onyomi_to_meaning", cb.isChecked() ? "true" : "false") == -1) {
				error += "Error saving onyomi to meaning\n";
			}
			cb = (CheckBox) findViewById(R.id.checkbox_kunyomi_to_meaning);
			if (_db.updateSetting("kunyomi_to_meaning", cb.isChecked() ? "true" : "false") == -1) {
				error += "Error saving onyomi to meaning\n";
			}
			cb = (CheckBox) findViewById(R.id.checkbox_onyomi_to_kana);
			if (_db.updateSetting("onyomi_to_kana", cb.isChecked() ? "true" : "false") == -1) {
				error += "Error saving onyomi to kana\n";
			}
			cb = (CheckBox) findViewById(R.id.checkbox_kunyomi_to_kana);
			if (_db.updateSetting("kunyomi_to_kana", cb.isChecked() ? "true" : "false") == -1) {
				error += "Error saving kunyomi to kana\n";
			}
			cb = (CheckBox) findViewById(R.id.checkbox_meaning_to_onyomi);
			if (_db.updateSetting("meaning_to_onyomi", cb.isChecked() ? "true" : "false") == -1) {
				error += "Error saving meaning to onyomi\n";
			}
			cb = (CheckBox) findViewById(R.id.checkbox_meaning_to_kunyomi);
			if (_db.updateSetting("meaning_to_kunyomi", cb.isChecked() ? "true" : "false") == -1) {
				error += "Error saving meaning to kunyomi\n";
			}
			cb = (CheckBox) findViewById(R.id.checkbox_kana_to_onyomi);
			if (_db.updateSetting("kana_to_onyomi", cb.isChecked() ? "true" : "false") == -1) {
				error += "Error saving kana to onyomi\n";
			}
			cb = (CheckBox) findViewById(R.id.checkbox_kana_to_kunyomi);
			if (_db.updateSetting("kana_to_kunyomi", cb.isChecked() ? "true" : "false") == -1) {
				error += "Error saving kana to kunyomi\n";
			}
			// Shows exactly one toast: the success message, or every collected failure line joined
			// together.
			if (error == "") {
				Toast.makeText(this, "Settings saved!", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this,error,Toast.LENGTH_SHORT).show();
			}
		}
		return saved;
	}

	/**
	 * The nested else chain stops at the first ticked box, so the result is true exactly when any
	 * of the eighteen boxes is ticked. For example, with only kana_to_kunyomi ticked, control
	 * falls through every level to the innermost check and returns true.
	 */
	private Boolean checkSettings() {
		Boolean valid = false;
		CheckBox cb = (CheckBox) findViewById(R.id.checkbox_kana_to_meaning);
		if (cb.isChecked()) {
			valid = true;
		} else {
			cb = (CheckBox) findViewById(R.id.checkbox_meaning_to_kana);
			if (cb.isChecked()) {
				valid = true;
			} else {			
				cb = (CheckBox) findViewById(R.id.checkbox_kana_to_primitives);
				if (cb.isChecked()) {
					valid = true;
				} else {
					cb = (CheckBox) findViewById(R.id.checkbox_primitives_to_kana);
					if (cb.isChecked()) {
						valid = true;
					}
					else {
						cb = (CheckBox) findViewById(R.id.checkbox_meaning_to_primitives);
						if (cb.isChecked()) {
							valid = true;
						}
						else {
							cb = (CheckBox) findViewById(R.id.checkbox_primitives_to_meaning);
							if (cb.isChecked()) {
								valid = true;
							}
							else {
								cb = (CheckBox) findViewById(R.id.checkbox_kana_to_reading);
								if (cb.isChecked()) {
									valid = true;
								} else {
									cb = (CheckBox) findViewById(R.id.checkbox_reading_to_kana);
									if (cb.isChecked()) {
										valid = true;
									} else {
										cb = (CheckBox) findViewById(R.id.checkbox_meaning_to_reading);
										if (cb.isChecked()) {
											valid = true;
										} else {
											cb = (CheckBox) findViewById(R.id.checkbox_reading_to_meaning);
											if (cb.isChecked()) {
												valid = true;
											} else {
												cb = (CheckBox) findViewById(R.id.checkbox_onyomi_to_meaning);
												if (cb.isChecked()) {
													valid = true;
												} else {
													cb = (CheckBox) findViewById(R.id.checkbox_kunyomi_to_meaning);
													if (cb.isChecked()) {
														valid = true;
													} else {
														cb = (CheckBox) findViewById(R.id.checkbox_onyomi_to_kana);
														if (cb.isChecked()) {
															valid = true;
														} else {
															cb = (CheckBox) findViewById(R.id.checkbox_kunyomi_to_kana);
															if (cb.isChecked()) {
																valid = true;
															} else {
																cb = (CheckBox) findViewById(R.id.checkbox_meaning_to_onyomi);
																if (cb.isChecked()) {
																	valid = true;
																} else {
																	cb = (CheckBox) findViewById(R.id.checkbox_meaning_to_kunyomi);
																	if (cb.isChecked()) {
																		valid = true;
																	} else {
																		cb = (CheckBox) findViewById(R.id.checkbox_kana_to_onyomi);
																		if (cb.isChecked()) {
																			valid = true;
																		} else {
																			cb = (CheckBox) findViewById(R.id.checkbox_kana_to_kunyomi);
																			if (cb.isChecked()) {
																				valid = true;
																			}
																			else {
																				// Reached only when all eighteen boxes are unticked.
																				// Back then stays on this screen.
																				valid = false;
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return valid;
	}

	@Override
	public void onDestroy() { 
		// Releases the handle opened in onCreate before the activity is torn down.
		_db.close();  
		super.onDestroy();
	}

	@Override
	public void onBackPressed() { 
		if (saveSettings()) {
			_db.close();
			finish();
		}
	}
}
