/*
 * Watches a stream of states for known bad sequences. recordState appends each state that differs
 * from the previous one to a 20-entry history, then checks whether any run of 9 consecutive
 * entries equals one of the given patterns. Only patterns of exactly 9 states can match, since
 * list equality needs equal sizes.
 */
package com.quavatix.android.vpnlib;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ErrorPatternDetector<S> {
	
	private final Set<List<S>> errorPatterns;
	private S lastState = null;
	private StateHistory<S> history = new StateHistory<>(20);
		
	public ErrorPatternDetector(Set <List<S>> errorPatterns) {
		if (errorPatterns == null) {
			throw new IllegalArgumentException("Error pattern cannot be null");
		}
		
		this.errorPatterns = errorPatterns;
	}
	
	public synchronized boolean recordState(S state) {
		boolean errorPatternMatched = false;
		// Repeats of the last recorded state are dropped, so the history holds only transitions.
		if (lastState == null || !(lastState.equals(state))) {
			lastState = state;
			history.add(state);
			errorPatternMatched = matchesErrorPattern();
		}
		return errorPatternMatched;
	}
	
	/**
	 * lastState is kept, so after a reset a state equal to the previous one is still ignored.
	 */
	public synchronized void reset() {
		history.clear();
	}
	
	private boolean matchesErrorPattern() {
		boolean matches = false;
		// With n entries there are n-8 windows, and fewer than 9 entries give none and no match;
		// for example, 20 entries give windows starting at 0 through 11.
		List<List<S>> windows = history.getWindows(9);
		for (List<S> window : windows) {
			for (List<S> pattern : errorPatterns) {
				if (window.equals(pattern)) {
					matches = true;
					break;
				}
			}
			
			if (matches) {
				break;
			}
		}
		return matches;
	}
	
	private class StateHistory<T> {
		final int capacity;
		List<T> items = new ArrayList<>();
		
		StateHistory(int capacity) {
			if (capacity < 1) {
				throw new InvalidParameterException();
			}
			this.capacity = capacity;
		}
		
		synchronized void add(T object) {
			items.add(object);
			this.trim();
		}
		
		synchronized void trim() {
			while (items.size() > capacity) {
				items.remove(0);
			}
		}
		
		synchronized void clear() {
			items.clear();
		}
		
		synchronized List<List<T>> getWindows(int windowSize) {
			List<List<T>> windows = new ArrayList<>();
			List<T> copyOfItems = new ArrayList<>(items);
			int size = copyOfItems.size();
			
			for (int i = 0; i+windowSize <= size; i++) {
				List<T> window = new ArrayList<>();

				for (int j = i; j < i+windowSize; j++) {
					window.add(copyOfItems.get(j));
				}

				windows.add(window);
			}
			return windows;
		}
	}
}
