// Plain stand-in for the ad service, which is not rebuilt: keeps the keywords and nothing else.
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {

	private final Set<String> keywords = new HashSet<String>();

	public AdRequest() {
	}

	public void addKeyword(String keyword) {
		keywords.add(keyword);
	}
}
