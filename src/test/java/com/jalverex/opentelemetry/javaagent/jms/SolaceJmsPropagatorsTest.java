// Tests of the propagators as the SDK's own loader of providers builds them.
package com.jalverex.opentelemetry.javaagent.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.jalverex.messaging.trace.propagation.TraceContextSetter;
import com.solacesystems.jms.message.SolMessage;

import io.opentelemetry.api.baggage.Baggage;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.SpanId;
import io.opentelemetry.api.trace.TraceFlags;
import io.opentelemetry.api.trace.TraceId;
import io.opentelemetry.api.trace.TraceState;
import io.opentelemetry.api.trace.propagation.internal.W3CTraceContextEncoding;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.propagation.TextMapGetter;
import io.opentelemetry.context.propagation.TextMapPropagator;
import io.opentelemetry.context.propagation.TextMapSetter;
import io.opentelemetry.sdk.autoconfigure.AutoConfiguredOpenTelemetrySdk;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Builds the propagators the way an application would, by naming the two providers in SDK
 * configuration, and checks each one against both a message carrier and a plain Map carrier.
 */
class SolaceJmsPropagatorsTest {

	private static final String TRACE_ID = "0af7651916cd43dd8448eb211c80319c";
	private static final String SPAN_ID = "b7ad6b7169203331";
	private static final String OTHER_SPAN_ID = "00f067aa0ba902b7";
	/**
	 * Version 00 and trace flags 01, so spanContextFromString expects this header to parse as
	 * sampled.
	 */
	private static final String TRACEPARENT = "00-" + TRACE_ID + "-" + SPAN_ID + "-01";

	/**
	 * Fails the test if called, so every injection onto a message that passes its assertions has
	 * written the message's tracing fields directly rather than going through the supplied setter.
	 */
	private static final TextMapSetter<SolMessage> NO_SETTER = (carrier, key, value) -> fail("supplied setter called");
	/**
	 * Extraction counterpart of NO_SETTER: any context read from a message under this getter came
	 * from the message's own trace context or baggage, not from the getter.
	 */
	private static final TextMapGetter<SolMessage> NO_GETTER = new TextMapGetter<SolMessage>() {
		@Override
		public Iterable<String> keys(SolMessage carrier) {
			return fail("supplied getter called");
		}

		@Override
		public String get(SolMessage carrier, String key) {
			return fail("supplied getter called");
		}
	};

	/**
	 * Built once in buildSdk and shared by every test; each test makes its own carriers, so no
	 * state passes between tests.
	 */
	private static TextMapPropagator propagator;

	@BeforeAll
	static void buildSdk() {
		Map<String, String> config = new HashMap<>();
		// The providers are looked up by these names; if either name did not resolve, building the
		// SDK would fail or the fields checked in bothProvidersAreFoundByName would be missing.
		config.put("otel.propagators", "solace_jms_tracecontext,solace_jms_baggage");
		// With every exporter set to none, the SDK can be built without any exporter endpoint
		// being configured.
		config.put("otel.traces.exporter", "none");
		config.put("otel.metrics.exporter", "none");
		config.put("otel.logs.exporter", "none");
		propagator = AutoConfiguredOpenTelemetrySdk.builder()
				.addPropertiesSupplier(() -> config)
				.build()
				.getOpenTelemetrySdk()
				.getPropagators()
				.getTextMapPropagator();
	}

	/**
	 * Span.wrap gives a non-recording span that carries only this span context, which is all that
	 * injection reads.
	 */
	private static Context spanContext(TraceFlags flags, TraceState state) {
		return Context.root().with(Span.wrap(SpanContext.create(TRACE_ID, SPAN_ID, flags, state)));
	}

	/**
	 * Gives an invalid span context when the message has no usable context, because
	 * Span.fromContext falls back to an invalid span.
	 */
	private static SpanContext extract(SolMessage message) {
		return Span.fromContext(propagator.extract(Context.root(), message, NO_GETTER)).getSpanContext();
	}

	/**
	 * Fills one of the message's contexts the way the messaging client would, converting the hex
	 * ids to bytes through SpanContext; traceState may be null, as the first case of
	 * extractPrefersTransportContextAndMergesTraceState uses it.
	 */
	private static void setContext(TraceContextSetter setter, String spanId, String traceState) {
		SpanContext sc = SpanContext.create(TRACE_ID, spanId, TraceFlags.getSampled(), TraceState.getDefault());
		setter.setTraceIdBytes16(sc.getTraceIdBytes());
		setter.setSpanIdBytes8(sc.getSpanIdBytes());
		setter.setSampled(true);
		setter.setTraceState(traceState);
	}

	@Test
	void bothProvidersAreFoundByName() {
		// Compared as sets, because only which fields the composite propagator reports is checked,
		// not their order.
		assertEquals(new HashSet<>(Arrays.asList("traceparent", "tracestate", "baggage")), new HashSet<>(propagator.fields()));
	}

	@Test
	void traceContextRoundTripOnMessage() {
		TraceState state = TraceState.builder().put("vendor", "value").build();
		SolMessage message = new SolMessage();
		propagator.inject(spanContext(TraceFlags.getSampled(), state), message, NO_SETTER);

		assertEquals(TRACE_ID, TraceId.fromBytes(message.transportContext().getTraceIdBytes16()));
		assertEquals(SPAN_ID, SpanId.fromBytes(message.transportContext().getSpanIdBytes8()));
		assertTrue(message.transportContext().isSampled());
		assertEquals("vendor=value", message.transportContext().getTraceState());
		// The extracted context is marked remote, so it must equal createFromRemoteParent rather
		// than create.
		assertEquals(SpanContext.createFromRemoteParent(TRACE_ID, SPAN_ID, TraceFlags.getSampled(), state), extract(message));

		SolMessage unsampled = new SolMessage();
		// Default flags are 00: the injected message must read back as not sampled, yet the
		// extracted context is still valid.
		propagator.inject(spanContext(TraceFlags.getDefault(), TraceState.getDefault()), unsampled, NO_SETTER);
		assertFalse(unsampled.transportContext().isSampled());
		assertTrue(extract(unsampled).isValid());
		assertFalse(extract(unsampled).isSampled());
	}

	@Test
	void extractPrefersTransportContextAndMergesTraceState() {
		// Only the creation context is set, so extraction falls back to it and gives
		// OTHER_SPAN_ID.
		SolMessage creationOnly = new SolMessage();
		setContext(creationOnly.creationContextSetter(), OTHER_SPAN_ID, null);
		assertEquals(OTHER_SPAN_ID, extract(creationOnly).getSpanId());

		SolMessage both = new SolMessage();
		setContext(both.creationContextSetter(), OTHER_SPAN_ID, "b=2");
		// With both contexts set, the transport context wins for the span id, and its trace state
		// entries come first in the merge, giving a=1 then b=2.
		setContext(both.contextSetter(), SPAN_ID, "a=1");
		SpanContext extracted = extract(both);
		assertEquals(SPAN_ID, extracted.getSpanId());
		assertEquals("a=1,b=2", W3CTraceContextEncoding.encodeTraceState(extracted.getTraceState()));

		assertFalse(extract(new SolMessage()).isValid());
	}

	@Test
	void baggageRoundTripOnMessage() {
		Baggage baggage = Baggage.builder().put("user", "alice").put("tier", "gold").build();
		SolMessage message = new SolMessage();
		propagator.inject(Context.root().with(baggage), message, NO_SETTER);

		// Checked with contains, because the order of the two entries in the header is not fixed.
		assertTrue(message.baggage().getBaggage().contains("user=alice"));
		assertEquals(baggage.asMap(), Baggage.fromContext(propagator.extract(Context.root(), message, NO_GETTER)).asMap());

		SolMessage empty = new SolMessage();
		propagator.inject(Context.root().with(Baggage.empty()), empty, NO_SETTER);
		// An empty baggage leaves the message field null, as BaggageUtil.baggageToString gives
		// null for it.
		assertNull(empty.baggage().getBaggage());
	}

	@Test
	void otherCarrierGoesThroughSuppliedSetterAndGetter() {
		Context context = spanContext(TraceFlags.getSampled(), TraceState.builder().put("k", "v").build())
				.with(Baggage.builder().put("user", "alice").build());
		Map<String, String> carrier = new HashMap<>();
		// A Map is not a message, so here the supplied setter and, below, MAP_GETTER are the only
		// way in and out.
		propagator.inject(context, carrier, Map::put);

		// The trailing 01 follows from the sampled flags passed to spanContext.
		assertEquals(TRACEPARENT, carrier.get("traceparent"));
		assertEquals("k=v", carrier.get("tracestate"));
		assertEquals("user=alice", carrier.get("baggage"));

		Context extracted = propagator.extract(Context.root(), carrier, SolaceJmsExample.MAP_GETTER);
		assertEquals(SPAN_ID, Span.fromContext(extracted).getSpanContext().getSpanId());
		assertEquals("alice", Baggage.fromContext(extracted).getEntryValue("user"));
	}

	@Test
	void setterSkipsEmptyOrMalformedValuesAndGetterOtherKeys() {
		// Null or empty keys, null or empty values, and a traceparent that fails to parse must
		// each leave the trace id unset.
		SolaceJmsW3CTextMapSetter setter = new SolaceJmsW3CTextMapSetter();
		SolMessage message = new SolMessage();
		setter.set(message, null, TRACEPARENT);
		setter.set(message, "", TRACEPARENT);
		setter.set(message, "traceparent", null);
		setter.set(message, "traceparent", "");
		setter.set(message, "traceparent", "00-not-a-traceparent-01");
		assertNull(message.transportContext().getTraceIdBytes16());

		setter.set(message, "traceparent", TRACEPARENT);
		// Even once the message holds a context, the getter gives null for a key outside the
		// propagated fields.
		assertNull(new SolaceJmsW3CTextMapGetter().get(message, "other"));
	}

	@Test
	void spanContextFromString() {
		SpanContext parsed = SpanContextUtil.fromString(TRACEPARENT);
		assertEquals(TRACE_ID, parsed.getTraceId());
		assertEquals(SPAN_ID, parsed.getSpanId());
		assertTrue(parsed.isSampled());

		// Null or empty input gives null, while a malformed header gives a non-null but invalid
		// context.
		assertNull(SpanContextUtil.fromString(null));
		assertNull(SpanContextUtil.fromString(""));
		assertFalse(SpanContextUtil.fromString("00-xyz-01").isValid());
	}
}
