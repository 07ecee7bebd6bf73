/*
 * Parses JSON into nested HashMaps, ArrayLists and boxed scalars by walking a streaming Gson
 * reader token by token. The public toMap overloads all end in the private reader-based toMap,
 * which reads one object and passes each member value to getValue. getValue calls back into toMap
 * for nested objects and into itself for array elements. Numbers are narrowed to the smallest
 * fitting type, and a key repeated within one object is rejected.
 */
package com.selvirio.common.json.impl.gson;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.selvirio.common.json.MapJsonProvider;
import com.selvirio.objectbase.AbstractLoggingObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GsonMapJsonProviderImpl extends AbstractLoggingObject
		implements MapJsonProvider {
	public Map<String, ?> toMap(String jsonString) {
		try {
			return toMap(new StringReader(jsonString));
		} catch (IOException e) {
			throw new RuntimeException("Failed to decode JSON string", e);
		}
	}

	/**
	 * Decodes the stream as UTF-8, whatever the platform's default charset is.
	 */
	public Map<String, ?> toMap(InputStream is) throws IOException {
		return toMap(new InputStreamReader(is, "UTF-8"));
	}

	public Map<String, ?> toMap(Reader is) throws IOException {
		return toMap(new JsonReader(is));
	}

	private Object getValue(JsonReader jsonReader) throws IOException {
		Object value = null;

		JsonToken tok = jsonReader.peek();
		switch (tok) {
		case BEGIN_OBJECT:
			value = toMap(jsonReader);
			break;
		case BEGIN_ARRAY:
			value = new ArrayList<Object>();
			jsonReader.beginArray();
			while (jsonReader.hasNext()) {
				((List<Object>) value).add(getValue(jsonReader));
			}
			jsonReader.endArray();
			break;
		case BOOLEAN:
			value = jsonReader.nextBoolean();
			break;
		case NUMBER:
			// Read as text so that the exact digits are still available for the long conversion
			// below.
			String number = jsonReader.nextString();
			Double dblValue = Double.valueOf(number);
			
			// Narrow whole numbers to int/long and fractions to float when they fit
			if (Math.ceil(dblValue) == dblValue) {
				// Whole values in int range become Integer, so 42 gives 42, while 3000000000 goes
				// on to the long path.
				if (dblValue >= Integer.MIN_VALUE && dblValue <= Integer.MAX_VALUE)
					value = dblValue.intValue();
				else {
					try {
						// Parsing the original text avoids the double's rounding; longValueExact
						// throws beyond long range, as for 1e20, and the double is kept instead.
						value = new BigDecimal(number).longValueExact();
					} catch (ArithmeticException e) {
						value = dblValue;
					}
				}
			} else {
				// Fractions become Float when the float's shortest decimal text reads back as the
				// same double: 0.1 qualifies, but 0.123456789 stays Double because its float
				// prints as 0.12345679.
				if (dblValue >= -Float.MAX_VALUE && dblValue <= Float.MAX_VALUE
						&& Double.parseDouble(Float.toString(dblValue.floatValue())) == dblValue)
					value = dblValue.floatValue();
				else
					value = dblValue;
			}
			
			break;
		case STRING:
			value = jsonReader.nextString();
			break;
		case NULL:
			jsonReader.nextNull();
			break;
		default:
			throw new IllegalArgumentException("Unimplemented/supported token: "	+ tok);
		}

		return value;
	}

	private Map<String, ?> toMap(JsonReader jsonReader) {
		Map<String, Object> map = null;

		try {
			if (jsonReader.peek() != JsonToken.NULL) {
				jsonReader.beginObject();
				map = new HashMap<String, Object>();
				String name = null;
				while (jsonReader.hasNext()) {
					name = jsonReader.nextName();
					if (map.containsKey(name))
						throw new IllegalArgumentException(
								"Key "
										+ name
										+ " already encountered.  Duplicate keys not supported");
					map.put(name, getValue(jsonReader));
				}
				jsonReader.endObject();
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Error parsing json", e);
		}

		return map;
	}
}
