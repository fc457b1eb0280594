/*
 * Builds a JSON object of conditions. The Builder keeps a map of keys to either plain strings or
 * nested objects holding integer min and max bounds, build() wraps the map in a JSONObject, and
 * toString returns its JSON text. For example, addMinCondition("age", 18) then
 * addMaxCondition("age", 30) gives an "age" object with min 18 and max 30.
 */
package jp.co.dalrizo.openrec;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Condition {

	private final JSONObject json;

	private Condition(JSONObject json) {
		this.json = json;
	}

	@Override
	public String toString() {
		return json.toString();
	}

	public static class Builder {
		private HashMap conditions;

		public Builder() {
			this.conditions = new HashMap();
		}

		public Builder addCondition(String key, String value) {
			this.conditions.put(key, value);
			return this;
		}

		public Builder addMinCondition(String key, int min) {
			putNestedCondition(key, "min", min);
			return this;
		}

		public Builder addMaxCondition(String key, int max) {
			putNestedCondition(key, "max", max);
			return this;
		}

		private void putNestedCondition(String key, String innerKey, int value) {
			try {
				JSONObject object;
				// A key first set with addCondition holds a String, so adding a bound to it throws
				// IllegalArgumentException, which the JSONException handler does not catch.
				if (this.conditions.containsKey(key)) {
					Object savedValue = this.conditions.get(key);
					if (savedValue instanceof JSONObject) {
						object = (JSONObject)this.conditions.get(key);
					} else {
						throw new IllegalArgumentException(String.format("Key \"%s\" doesn't have nested condition.", key));
					}
				} else {
					object = new JSONObject();
				}
				object.put(innerKey, value);
				this.conditions.put(key, object);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		public Builder remove(String key) {
			this.conditions.remove(key);
			return this;
		}

		public Condition build() {
			JSONObject object = new JSONObject(this.conditions);
			return new Condition(object);
		}
	}
}
