package io.moderne.serialization;

import com.fasterxml.jackson.databind.module.SimpleModule;

import java.lang.ref.WeakReference;

// weak references are written as null and read back as empty references
final class WeakReferenceModule extends SimpleModule {

	public WeakReferenceModule() {
		// The two are registered as a pair: referents are dropped on write and never restored on
		// read.
		addDeserializer(WeakReference.class, new WeakReferenceDeserializer(this, WeakReference.class));
		addSerializer(WeakReference.class, new WeakReferenceSerializer(this, WeakReference.class));
	}

}
