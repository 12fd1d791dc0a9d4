// Stand-in for the messaging client's JMS message with tracing support; not the client's own class.
package com.solacesystems.jms.message;

import com.jalverex.messaging.trace.propagation.Baggage;
import com.jalverex.messaging.trace.propagation.MessageTracingSupport;
import com.jalverex.messaging.trace.propagation.TraceContext;
import com.jalverex.messaging.trace.propagation.TraceContextSetter;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.Message;

/**
 * Keeps a transport context, written through contextSetter(), a creation context and a baggage
 * value. JMS properties keep real values; the other Message methods are plain.
 */
public class SolMessage implements Message, MessageTracingSupport {

	/** One trace context of the message, written through its setter side. */
	public static class Context implements TraceContextSetter, TraceContext {
		private byte[] traceId;
		private byte[] spanId;
		private boolean sampled;
		private String traceState;

		@Override public void setTraceIdBytes16(byte[] traceId) { this.traceId = traceId; }
		@Override public void setSpanIdBytes8(byte[] spanId) { this.spanId = spanId; }
		@Override public void setSampled(boolean sampled) { this.sampled = sampled; }
		@Override public void setTraceState(String traceState) { this.traceState = traceState; }
		@Override public byte[] getTraceIdBytes16() { return traceId; }
		@Override public byte[] getSpanIdBytes8() { return spanId; }
		@Override public boolean isSampled() { return sampled; }
		@Override public String getTraceState() { return traceState; }
	}

	private static class BaggageHolder implements Baggage {
		private String baggage;

		@Override public void setBaggage(String baggage) { this.baggage = baggage; }
		@Override public String getBaggage() { return baggage; }
	}

	private final Context transportContext = new Context();
	private final Context creationContext = new Context();
	private final BaggageHolder baggage = new BaggageHolder();
	private final Map<String, Object> properties = new HashMap<>();

	@Override public TraceContextSetter contextSetter() { return transportContext; }
	@Override public TraceContext transportContext() { return transportContext; }
	@Override public TraceContext creationContext() { return creationContext; }
	@Override public Baggage baggage() { return baggage; }

	/** The context the message was created under, as the client's producer would set it. */
	public TraceContextSetter creationContextSetter() { return creationContext; }

	@Override public void clearProperties() { properties.clear(); }
	@Override public boolean propertyExists(String name) { return properties.containsKey(name); }
	@Override public Object getObjectProperty(String name) { return properties.get(name); }
	@Override public Enumeration<?> getPropertyNames() { return Collections.enumeration(properties.keySet()); }
	@Override public void setObjectProperty(String name, Object value) { properties.put(name, value); }

	@Override public String getStringProperty(String name) {
		Object value = properties.get(name);
		return value == null ? null : value.toString();
	}

	@Override public boolean getBooleanProperty(String name) { return Boolean.valueOf(getStringProperty(name)); }
	@Override public byte getByteProperty(String name) { return Byte.valueOf(getStringProperty(name)); }
	@Override public short getShortProperty(String name) { return Short.valueOf(getStringProperty(name)); }
	@Override public int getIntProperty(String name) { return Integer.valueOf(getStringProperty(name)); }
	@Override public long getLongProperty(String name) { return Long.valueOf(getStringProperty(name)); }
	@Override public float getFloatProperty(String name) { return Float.valueOf(getStringProperty(name)); }
	@Override public double getDoubleProperty(String name) { return Double.valueOf(getStringProperty(name)); }
	@Override public void setBooleanProperty(String name, boolean value) { properties.put(name, value); }
	@Override public void setByteProperty(String name, byte value) { properties.put(name, value); }
	@Override public void setShortProperty(String name, short value) { properties.put(name, value); }
	@Override public void setIntProperty(String name, int value) { properties.put(name, value); }
	@Override public void setLongProperty(String name, long value) { properties.put(name, value); }
	@Override public void setFloatProperty(String name, float value) { properties.put(name, value); }
	@Override public void setDoubleProperty(String name, double value) { properties.put(name, value); }
	@Override public void setStringProperty(String name, String value) { properties.put(name, value); }

	/**
	 * The JMS header methods from here down ignore their arguments, and the getters give a fixed
	 * null, 0 or false, unlike a JMS Message, whose header getters return the value last set.
	 */
	@Override public String getJMSMessageID() { return null; }
	@Override public void setJMSMessageID(String id) {}
	@Override public long getJMSTimestamp() { return 0; }
	@Override public void setJMSTimestamp(long timestamp) {}
	@Override public byte[] getJMSCorrelationIDAsBytes() { return null; }
	@Override public void setJMSCorrelationIDAsBytes(byte[] correlationID) {}
	@Override public void setJMSCorrelationID(String correlationID) {}
	@Override public String getJMSCorrelationID() { return null; }
	@Override public Destination getJMSReplyTo() { return null; }
	@Override public void setJMSReplyTo(Destination replyTo) {}
	@Override public Destination getJMSDestination() { return null; }
	@Override public void setJMSDestination(Destination destination) {}
	@Override public int getJMSDeliveryMode() { return 0; }
	@Override public void setJMSDeliveryMode(int deliveryMode) {}
	@Override public boolean getJMSRedelivered() { return false; }
	@Override public void setJMSRedelivered(boolean redelivered) {}
	@Override public String getJMSType() { return null; }
	@Override public void setJMSType(String type) {}
	@Override public long getJMSExpiration() { return 0; }
	@Override public void setJMSExpiration(long expiration) {}
	@Override public long getJMSDeliveryTime() { return 0; }
	@Override public void setJMSDeliveryTime(long deliveryTime) {}
	@Override public int getJMSPriority() { return 0; }
	@Override public void setJMSPriority(int priority) {}
	@Override public void acknowledge() {}
	@Override public void clearBody() {}
	@Override public <T> T getBody(Class<T> c) { return null; }
	/**
	 * Always false in this stub, unlike a plain JMS 2.0 Message, which has no body and so returns
	 * true for any type.
	 */
	@Override public boolean isBodyAssignableTo(@SuppressWarnings("rawtypes") Class c) { return false; }
}
