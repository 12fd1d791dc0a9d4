// Example application: run in the OpenTelemetry Java agent with this extension (see the README).
package com.jalverex.opentelemetry.javaagent.jms;

import com.solacesystems.jms.message.SolMessage;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.baggage.Baggage;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.TraceId;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;
import io.opentelemetry.context.propagation.TextMapGetter;
import io.opentelemetry.context.propagation.TextMapPropagator;

import java.util.HashMap;
import java.util.Map;

import javax.jms.Message;
import javax.jms.MessageListener;

/**
 * Extracts an incoming context from a Map, injects a span under it into a SolMessage, and hands the
 * message to this listener, which the agent's JMS instrumentation wraps. Being a MessageListener,
 * this class makes the agent add its JMS helper classes before the first message is seen.
 */
public class SolaceJmsExample implements MessageListener {

	static final TextMapGetter<Map<String, String>> MAP_GETTER = new TextMapGetter<Map<String, String>>() {
		@Override
		public Iterable<String> keys(Map<String, String> carrier) {
			return carrier.keySet();
		}

		@Override
		public String get(Map<String, String> carrier, String key) {
			return carrier.get(key);
		}
	};

	public static void main(String[] args) {
		MessageListener listener = new SolaceJmsExample();
		Map<String, String> incoming = new HashMap<>();
		incoming.put("traceparent", "00-0af7651916cd43dd8448eb211c80319c-b7ad6b7169203331-01");
		incoming.put("tracestate", "vendor=value");
		incoming.put("baggage", "user=alice");

		TextMapPropagator propagator = GlobalOpenTelemetry.getPropagators().getTextMapPropagator();
		SolMessage message = new SolMessage();
		try (Scope incomingScope = propagator.extract(Context.root(), incoming, MAP_GETTER).makeCurrent()) {
			Span span = GlobalOpenTelemetry.getTracer("solace-jms-example").spanBuilder("send").startSpan();
			try (Scope spanScope = span.makeCurrent()) {
				System.out.println("span:     trace id " + span.getSpanContext().getTraceId());
				propagator.inject(Context.current(), message, SolMessage::setStringProperty);
			} finally {
				span.end();
			}
		}
		System.out.println("message:  trace id " + TraceId.fromBytes(message.transportContext().getTraceIdBytes16())
				+ ", sampled " + message.transportContext().isSampled()
				+ ", tracestate " + message.transportContext().getTraceState()
				+ ", baggage " + message.baggage().getBaggage());
		listener.onMessage(message);
	}

	@Override
	public void onMessage(Message message) {
		System.out.println("listener: trace id " + Span.current().getSpanContext().getTraceId()
				+ ", tracestate " + Span.current().getSpanContext().getTraceState().asMap()
				+ ", baggage user=" + Baggage.current().getEntryValue("user"));
	}
}
