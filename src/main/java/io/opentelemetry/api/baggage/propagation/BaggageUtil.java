package io.opentelemetry.api.baggage.propagation;

import io.opentelemetry.api.baggage.Baggage;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.propagation.TextMapGetter;

/**
 * Converts between a Baggage and its W3C baggage header value through the public W3C propagator,
 * so it runs from the extension's own class loader inside the agent.
 */
public final class BaggageUtil {

	private static final W3CBaggagePropagator W3C_PROPAGATOR = W3CBaggagePropagator.getInstance();

	private static final TextMapGetter<String> HEADER_GETTER = new TextMapGetter<String>() {
		@Override
		public Iterable<String> keys(String carrier) {
			return W3C_PROPAGATOR.fields();
		}

		@Override
		public String get(String carrier, String key) {
			return carrier;
		}
	};

	private BaggageUtil() {}

	/** Parses a W3C baggage header value; an empty or malformed value gives an empty baggage. */
	public static Baggage extractBaggage(String baggageHeader) {
		return Baggage.fromContext(W3C_PROPAGATOR.extract(Context.root(), baggageHeader, HEADER_GETTER));
	}

	/** Encodes a baggage as a W3C header value; an empty baggage gives null. */
	public static String baggageToString(Baggage baggage) {
		String[] header = new String[1];
		W3C_PROPAGATOR.inject(Context.root().with(baggage), header, (carrier, key, value) -> carrier[0] = value);
		return header[0];
	}
}
