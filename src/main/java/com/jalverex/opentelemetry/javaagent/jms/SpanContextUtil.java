/*
 * Decodes a W3C traceparent header string into a SpanContext by calling the W3C trace context
 * propagator's private parser. The parser is looked up once when the class loads and stored as a
 * method handle.
 */
package com.jalverex.opentelemetry.javaagent.jms;

import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SpanContextUtil {

	private final static Logger logger = Logger.getLogger(SpanContextUtil.class.getName());

	private SpanContextUtil() {
		// No need to instantiate
	}

	private static final Set<String> VALID_VERSIONS = new HashSet<>();
	private static final MethodHandle EXTRACT_CONTEXT_FROM_TRACE_METHOD;
	static {
		for (int i = 0; i < 255; i++) {
			String version = Long.toHexString(i);
	        if (version.length() < 2) {
	          version = '0' + version;
	        }
	        VALID_VERSIONS.add(version);
	      }

		  // Access the propagator's private traceparent parser via reflection
		  Class<W3CTraceContextPropagator> propagatorClass=W3CTraceContextPropagator.class;
		  try {
			  Method extractContextFromTraceParentMethod=propagatorClass.getDeclaredMethod("extractContextFromTraceParent", String.class);
			  extractContextFromTraceParentMethod.setAccessible(true);
			  MethodHandles.Lookup lookup = MethodHandles.lookup();
			  EXTRACT_CONTEXT_FROM_TRACE_METHOD = lookup.unreflect(extractContextFromTraceParentMethod);
		  } catch (NoSuchMethodException | IllegalAccessException e) {
			 // Any lookup failure becomes ExceptionInInitializerError, so the class fails to
			 // initialize and every later use of it throws NoClassDefFoundError.
			 throw new ExceptionInInitializerError(e);
		  }

	}

	public static SpanContext fromString(String spanContextAsString) {
		SpanContext decodedSpanContext = null;

		// Null or empty input returns null without calling the parser.
		if(null == spanContextAsString || spanContextAsString.isEmpty()) return null;

		try {
			// invokeExact needs the call-site type (String)SpanContext to match the handle
			// exactly, hence the cast. Any type mismatch or parser exception is logged, and null
			// is returned.
			decodedSpanContext=(SpanContext) EXTRACT_CONTEXT_FROM_TRACE_METHOD.invokeExact(spanContextAsString);
		} catch (Throwable throwable) {
			logger.log(Level.WARNING,"Span context decoding failed: ", throwable);
		}

		return decodedSpanContext;

	}

}
