// Stand-in for the messaging client's writer of a message's trace context.
package com.jalverex.messaging.trace.propagation;

public interface TraceContextSetter {

	void setTraceIdBytes16(byte[] traceId);

	void setSpanIdBytes8(byte[] spanId);

	void setSampled(boolean sampled);

	void setTraceState(String traceState);
}
