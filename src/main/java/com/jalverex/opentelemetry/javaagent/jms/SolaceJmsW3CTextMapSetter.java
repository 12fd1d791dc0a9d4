/*
 * Writes W3C trace context and baggage headers into a Solace message. The propagator calls set
 * once per header key, and each value is parsed back into its typed form (span context, trace
 * state or baggage) before being injected through reflective calls on the message. Null or empty
 * input and carriers that are not Solace messages are dropped silently.
 */
package com.jalverex.opentelemetry.javaagent.jms;

import io.opentelemetry.api.baggage.Baggage;
import io.opentelemetry.api.baggage.propagation.BaggageUtil;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.TraceState;
import io.opentelemetry.api.trace.propagation.internal.W3CTraceContextEncoding;
import io.opentelemetry.context.propagation.TextMapSetter;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SolaceJmsW3CTextMapSetter implements TextMapSetter<Object> {

	private static final Logger logger = Logger.getLogger(SolaceJmsW3CTextMapSetter.class.getName());

	  /**
	   * Header names shared with the getter, which lists them as its keys.
	   */
	  static final String TRACE_PARENT = "traceparent";
	  static final String TRACE_STATE = "tracestate";
	  static final String BAGGAGE = "baggage";

	  @Override
	  public void set(Object carrier, String key, String value) {
	    if (carrier == null) {
	      return;
	    }
	    if (key == null || value == null || key.isEmpty() || value.isEmpty()) {
	      return;
	    }

	    Object message = ClassLoaderReflectionUtil.getSolMessageWithTracingSupport(carrier);
	    if (message == null) {
	      logger.log(Level.FINEST, "Invalid trace carrier, key not set");
	      return;
	    }

	    // The three key checks run one after another, but a key can match at most one of them; an
	    // unknown key falls through all three and nothing is set.
	    if (TRACE_PARENT.equals(key)) {
	      try {
	        final SpanContext sc = SpanContextUtil.fromString(value);
	        // Only a valid span context, one with valid trace and span IDs, is injected. If
	        // decoding fails, fromString returns null, and the exception that isValid then throws
	        // is caught and logged below.
	        if (sc.isValid()) {
	          ClassLoaderReflectionUtil.injectSpanContext(message, sc);
	        } else {
	          logger.log(
	              Level.FINEST,
	              "Invalid span context detected, will not be injected into a Solace message");
	        }
	      } catch (Exception e) {
	        logger.log(Level.WARNING,"Trace parent injection failed.", e);
	      }
	    }

	    if (TRACE_STATE.equals(key)) {
	        try {
	        	TraceState ts=W3CTraceContextEncoding.decodeTraceState(value);
	            ClassLoaderReflectionUtil.injectTraceState(message, ts);
	          } catch (Exception e) {
	            logger.log(Level.WARNING,"Trace state injection failed: ", e);
	          }
	    }

	    if (BAGGAGE.equals(key)) {
	        try {
	        	Baggage baggage = BaggageUtil.extractBaggage(value);
	            ClassLoaderReflectionUtil.injectBaggage(message, baggage);
	          } catch (Exception e) {
	            logger.log(Level.WARNING,"Baggage injection failed: ", e);
	          }
	    }

	  }
}
