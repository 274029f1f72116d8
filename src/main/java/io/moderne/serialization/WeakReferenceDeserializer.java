/*
 * Jackson deserializer for WeakReference that ignores the incoming JSON and returns a new, empty
 * reference, so no referent is ever restored.
 */
package io.moderne.serialization;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.lang.ref.WeakReference;

final class WeakReferenceDeserializer extends StdDeserializer {

	WeakReferenceDeserializer(final WeakReferenceModule module, final Class c) {
		super(c);
	}

	@Override
	public final Object deserialize(final JsonParser jp, final DeserializationContext ctxt) {
		// The parser is not read; the result always holds null.
		return new WeakReference(null);
	}
}
