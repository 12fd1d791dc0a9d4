package com.jalverex.opentelemetry.javaagent.jms;

import io.opentelemetry.api.baggage.propagation.W3CBaggagePropagator;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.propagation.TextMapGetter;
import io.opentelemetry.context.propagation.TextMapPropagator;
import io.opentelemetry.context.propagation.TextMapSetter;

import java.util.Collection;

/**
 * Routes W3C baggage through the Solace message's own tracing fields when the carrier supports
 * them, and through the caller's setter or getter otherwise.
 */
public class SolaceJmsBaggagePropagator implements TextMapPropagator {

	private static final W3CBaggagePropagator W3C_PROPAGATOR_DELEGATE=W3CBaggagePropagator.getInstance();
	private final SolaceJmsW3CTextMapSetter solaceTextMapSetter=new SolaceJmsW3CTextMapSetter();
	private final SolaceJmsW3CTextMapGetter solaceTextMapGetter=new SolaceJmsW3CTextMapGetter();

	@Override
	public Collection<String> fields() {
		// Reports the delegate's field names, so callers see the W3C baggage header.
		return W3C_PROPAGATOR_DELEGATE.fields();
	}

	/**
	 * Injects the baggage of the given context through the W3C Baggage delegate.
	 * When the carrier is a Solace message with tracing support, the Solace
	 * setter is used; otherwise the supplied setter is used.
	 */
	@Override
	public <C> void inject(Context context, C carrier, TextMapSetter<C> textMapSetter) {
		// The null check keeps a null carrier away from the reflection lookup, so a null carrier
		// falls through to the supplied setter.
		if(null!=carrier && null!=ClassLoaderReflectionUtil.getSolMessageWithTracingSupport(carrier)) {
			W3C_PROPAGATOR_DELEGATE.inject(context, carrier, solaceTextMapSetter);
		} else {
			W3C_PROPAGATOR_DELEGATE.inject(context, carrier, textMapSetter);
		}
	}

	/**
	 * Extracts baggage through the W3C Baggage delegate. When the carrier is a
	 * Solace message with tracing support, the Solace getter is used; otherwise
	 * the supplied getter is used.
	 */
	@Override
	public <C> Context extract(Context context, C carrier, TextMapGetter<C> textMapGetter) {
		// Same routing as inject, so a message written by the Solace setter is read back by the
		// Solace getter.
		if(null != carrier && null != ClassLoaderReflectionUtil.getSolMessageWithTracingSupport(carrier)) {
			return W3C_PROPAGATOR_DELEGATE.extract(context, carrier, solaceTextMapGetter);
		} else {
			return W3C_PROPAGATOR_DELEGATE.extract(context, carrier, textMapGetter);
		}
	}

}
