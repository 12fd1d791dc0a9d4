// Integration test in the OpenTelemetry Java agent with the built extension (see failsafe's argLine).
package com.jalverex.opentelemetry.javaagent.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solacesystems.jms.message.SolMessage;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.baggage.Baggage;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;

import javax.jms.Message;
import javax.jms.MessageListener;

import org.junit.jupiter.api.Test;

/**
 * As a MessageListener, this class is instrumented by the agent when it loads, which adds the
 * agent's JMS helper classes before the propagators first look for them.
 */
class SolaceJmsAgentIT implements MessageListener {

	private SpanContext received;
	private Baggage receivedBaggage;

	@Override
	public void onMessage(Message message) {
		received = Span.current().getSpanContext();
		receivedBaggage = Baggage.current();
	}

	@Test
	void contextReachesListenerThroughAgentWrapping() {
		SolMessage message = new SolMessage();
		Span span = GlobalOpenTelemetry.getTracer("it").spanBuilder("send").startSpan();
		try (Scope scope = Context.current().with(span).with(Baggage.builder().put("user", "alice").build()).makeCurrent()) {
			GlobalOpenTelemetry.getPropagators().getTextMapPropagator().inject(Context.current(), message, SolMessage::setStringProperty);
		} finally {
			span.end();
		}

		onMessage(message);

		assertTrue(received.isValid());
		assertEquals(span.getSpanContext().getTraceId(), received.getTraceId());
		assertEquals("alice", receivedBaggage.getEntryValue("user"));
	}
}
