/*
 * Lists custom elements first and default elements after them, in one presized ArrayList.
 */
package com.garletia.mmc.agent.util;

import java.util.ArrayList;
import java.util.List;

public class CompoundList<T> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;

	public CompoundList(List<T> customElements, List<T> defaultElements) {
		super(customElements.size() + defaultElements.size());
		// addAll copies the elements at construction time, so later changes to either source list
		// are not seen.
		addAll(customElements);
		addAll(defaultElements);
	}

}
