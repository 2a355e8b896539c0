/*
 * Hands out integers from a fixed list of nineteen values in shuffled order, so none repeats until
 * all have been handed out once; each value returned moves from colors to recycle.
 */
package com.ixdara.bulbul.utility;

import java.util.Arrays;
import java.util.Collections;
import java.util.Stack;

public class RandomColors {

	private Stack<Integer> colors = new Stack<Integer>();
	private Stack<Integer> recycle = new Stack<Integer>();

	/**
	 * All values start in recycle with colors empty, so the first getColor call does the initial
	 * shuffle.
	 */
	public RandomColors() {
		recycle.addAll(Arrays.asList(new Integer[] { 0xfff44336, 0xffe91e63,
				0xff9c27b0, 0xff673ab7, 0xff3f51b5, 0xff2196f3, 0xff03a9f4,
				0xff00bcd4, 0xff009688, 0xff4caf50, 0xff8bc34a, 0xffcddc39,
				0xffffeb3b, 0xffffc107, 0xffff9800, 0xffff5722, 0xff795548,
				0xff9e9e9e, 0xff607d8b }));
	}

	public int getColor() {
		// Refill and reshuffle once every color has been handed out
		if (colors.size() == 0) {
			while (recycle.isEmpty() == false) {
				colors.push(recycle.pop());
			}
			Collections.shuffle(colors);
		}
		Integer ret = colors.pop();
		recycle.push(ret);
		return ret;
	}

}
