// Stand-in for the messaging client's baggage field of a message.
package com.jalverex.messaging.trace.propagation;

public interface Baggage {

	void setBaggage(String baggage);

	String getBaggage();
}
