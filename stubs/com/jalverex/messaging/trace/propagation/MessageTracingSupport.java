// Stand-in for the messaging client's tracing support of a message; only what the extension calls.
package com.jalverex.messaging.trace.propagation;

public interface MessageTracingSupport {

	TraceContextSetter contextSetter();

	TraceContext transportContext();

	TraceContext creationContext();

	Baggage baggage();
}
