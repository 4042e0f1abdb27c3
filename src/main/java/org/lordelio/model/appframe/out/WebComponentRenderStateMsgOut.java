package org.lordelio.model.appframe.out;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class WebComponentRenderStateMsgOut {
	private Map<String, String> props;

	public Map<String, String> getProps() {
		return props;
	}

	public void setProps(Map<String, String> props) {
		this.props = props;
	}

	/**
	 * The props that are new or changed against old (all when old is null) and, with a null value,
	 * those old had and this lacks; null when nothing differs.
	 */
	public WebComponentRenderStateMsgOut getDiff(WebComponentRenderStateMsgOut old) {
		// Null props on either side count as an empty map.
		Map<String, String> mine = props == null ? Collections.emptyMap() : props;
		Map<String, String> before = old == null || old.props == null ? Collections.emptyMap() : old.props;
		Map<String, String> diff = new HashMap<>();
		for (Map.Entry<String, String> e : mine.entrySet()) {
			// containsKey lets a new key whose value is null still count as a change.
			if (!before.containsKey(e.getKey()) || !Objects.equals(before.get(e.getKey()), e.getValue())) {
				diff.put(e.getKey(), e.getValue());
			}
		}
		for (String key : before.keySet()) {
			if (!mine.containsKey(key)) {
				// A removed key is sent with a null value, so a key whose value became null looks
				// the same. Example: old {a=1, b=2}, new {a=1, c=3} gives {c=3, b=null}.
				diff.put(key, null);
			}
		}
		if (diff.isEmpty()) {
			return null;
		}
		WebComponentRenderStateMsgOut result = new WebComponentRenderStateMsgOut();
		result.props = diff;
		return result;
	}
}
