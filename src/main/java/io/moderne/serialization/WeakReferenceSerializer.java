/*
 * Jackson serializer that writes every WeakReference as JSON null, so its referent is never
 * stored.
 */
package io.moderne.serialization;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

final class WeakReferenceSerializer extends StdSerializer {

	WeakReferenceSerializer(final WeakReferenceModule module, final Class t) {
		super(t);
	}

	@Override
	public final void serialize(final Object value, final JsonGenerator gen, final SerializerProvider serializers) throws IOException {
		// The value is not inspected; null is written even when the referent is still reachable.
		gen.writeNull();
	}
}
