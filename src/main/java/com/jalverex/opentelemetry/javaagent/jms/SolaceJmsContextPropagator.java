package com.jalverex.opentelemetry.javaagent.jms;

import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.propagation.TextMapGetter;
import io.opentelemetry.context.propagation.TextMapPropagator;
import io.opentelemetry.context.propagation.TextMapSetter;

import java.util.Collection;

/**
 * Same routing as the baggage propagator, for traceparent and tracestate. Solace messages with
 * tracing support go through the Solace setter and getter, and other carriers go through the
 * supplied ones.
 */
public class SolaceJmsContextPropagator implements TextMapPropagator {

	/**
	 * One delegate is shared by all instances, while the setter and getter belong to each
	 * instance.
	 */
	private static final W3CTraceContextPropagator W3C_PROPAGATOR_DELEGATE=W3CTraceContextPropagator.getInstance();
	private final SolaceJmsW3CTextMapSetter solaceTextMapSetter=new SolaceJmsW3CTextMapSetter();
	private final SolaceJmsW3CTextMapGetter solaceTextMapGetter=new SolaceJmsW3CTextMapGetter();

	/**
	 * The W3C Context propagation delegate will implement this.
	 */
	@Override
	public Collection<String> fields() {
		return W3C_PROPAGATOR_DELEGATE.fields();
	}

	/**
	 * Injects the trace context of the given context through the W3C delegate.
	 * When the carrier is a Solace message with tracing support, the Solace
	 * setter is used; otherwise the supplied setter is used.
	 */
	@Override
	public <C> void inject(Context context, C carrier, TextMapSetter<C> textMapSetter) {
		// Checking null first means a null carrier never reaches the reflection lookup.
		if(null != carrier && null != ClassLoaderReflectionUtil.getSolMessageWithTracingSupport(carrier)) {
			W3C_PROPAGATOR_DELEGATE.inject(context, carrier, solaceTextMapSetter);
		} else {
			W3C_PROPAGATOR_DELEGATE.inject(context, carrier, textMapSetter);
		}
	}

	/**
	 * Extracts the trace context through the W3C delegate. When the carrier is a
	 * Solace message with tracing support, the Solace getter is used; otherwise
	 * the supplied getter is used.
	 */
	@Override
	public <C> Context extract(Context context, C carrier, TextMapGetter<C> textMapGetter) {
		if(null != carrier && null != ClassLoaderReflectionUtil.getSolMessageWithTracingSupport(carrier)) {
			return W3C_PROPAGATOR_DELEGATE.extract(context, carrier, solaceTextMapGetter);
		} else {
			return W3C_PROPAGATOR_DELEGATE.extract(context, carrier, textMapGetter);
		}
	}
}
