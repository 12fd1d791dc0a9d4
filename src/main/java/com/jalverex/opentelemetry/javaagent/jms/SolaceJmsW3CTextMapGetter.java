/*
 * Reads W3C trace context and baggage values back out of a Solace message for the W3C propagators,
 * mapping each header key to a reflective read on the message. Every miss yields null, so the
 * delegate treats that header as absent.
 */
package com.jalverex.opentelemetry.javaagent.jms;

import io.opentelemetry.context.propagation.TextMapGetter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SolaceJmsW3CTextMapGetter implements TextMapGetter<Object> {

	private final static Logger logger = Logger.getLogger(SolaceJmsW3CTextMapGetter.class.getName());
	private static final List<String> FIELDS = Collections.unmodifiableList(
	    Arrays.asList(SolaceJmsW3CTextMapSetter.TRACE_STATE,SolaceJmsW3CTextMapSetter.TRACE_PARENT,SolaceJmsW3CTextMapSetter.BAGGAGE));

	@Override
	public Iterable<String> keys(Object carrier) {
	    // Advertises the same three keys for every carrier, without inspecting it.
	    return FIELDS;
	}

	@Override
	public String get(Object carrier, String key) {
	    if (null == key || key.isEmpty()) {
	      return null;
	    }

	    final Object message = ClassLoaderReflectionUtil.getSolMessageWithTracingSupport(carrier);

	    // A carrier that is not recognized as a Solace message with tracing support yields null,
	    // so the delegate extracts nothing from it.
	    if (message == null) {
	      logger.log(Level.FINEST, "Invalid trace carrier, key not retrieved");
	      return null;
	    }

	    if (SolaceJmsW3CTextMapSetter.TRACE_PARENT.equals(key)) {
	      return ClassLoaderReflectionUtil.getTraceParentAsString(message);
	    }
	    if (SolaceJmsW3CTextMapSetter.TRACE_STATE.equals(key)) {
	      return ClassLoaderReflectionUtil.getTraceStateAsString(message);
	    }
	    if (SolaceJmsW3CTextMapSetter.BAGGAGE.equals(key)) {
	      return ClassLoaderReflectionUtil.getBaggageAsString(message);
	    }
	    // Any key other than the three header names is unknown and yields null.
	    return null;
	  }
}
