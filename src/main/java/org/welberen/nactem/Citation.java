/*
 * Holds one article's single-valued fields, its multi-valued facets and its body text, and renders
 * them as text: fields one per line in insertion order, then each facet with its values as a
 * bracketed list, then the body with no trailing newline.
 */
package org.welberen.nactem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Citation {

	private String bodyText;
	private final Map<String, String> fields = new LinkedHashMap<String, String>();
	private final Map<String, List<String>> facets = new LinkedHashMap<String, List<String>>();

	public void setBodyText(String bodyText) {
		this.bodyText = bodyText;
	}

	public void setFieldValue(String name, String value) {
		fields.put(name, value);
	}

	public void addFacetValue(String facet, String value) {
		// The list for a facet is created on its first value, so later calls append in call order
		// and repeated values are kept, e.g. two adds to "person" render as "person: [a, b]".
		List<String> values = facets.get(facet);
		if (values == null) {
			values = new ArrayList<String>();
			facets.put(facet, values);
		}
		values.add(value);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			sb.append(field.getKey()).append(": ").append(field.getValue())
					.append('\n');
		}
		for (Map.Entry<String, List<String>> facet : facets.entrySet()) {
			sb.append(facet.getKey()).append(": ").append(facet.getValue())
					.append('\n');
		}
		sb.append(bodyText);
		return sb.toString();
	}
}
