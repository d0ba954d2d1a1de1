package j;

import org.json.JSONObject;

/**
 * One parsed JSON value of an answer: an object, an array, a string, a number, a boolean or null.
 */
public final class madness {

	private final Object value;

	public madness(Object value) {
		this.value = value;
	}

	/** The value as an object; fails as a bad cast when it isn't one. */
	public final madness N() {
		return new madness((JSONObject) value);
	}

	/** A member of this object, or null when it has none of that name. */
	public final madness m(String name) {
		Object member = ((JSONObject) value).opt(name);
		return member == null ? null : new madness(member);
	}

	/** The value as text: a string, or a number written out. */
	public final String getAsString() {
		return value instanceof Number ? value.toString() : (String) value;
	}

	/** The JSON text of the value. */
	@Override
	public final String toString() {
		return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
	}
}
