// Stand-in for the messaging client's trace context of a message.
package com.jalverex.messaging.trace.propagation;

public interface TraceContext {

	byte[] getTraceIdBytes16();

	byte[] getSpanIdBytes8();

	boolean isSampled();

	String getTraceState();
}
