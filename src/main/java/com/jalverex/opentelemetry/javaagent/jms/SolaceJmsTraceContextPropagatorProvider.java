/*
 * Registers the Solace JMS trace context propagator with the OpenTelemetry autoconfiguration SDK,
 * which finds this class through the service entry generated by @AutoService and selects it by the
 * name below.
 */
package com.jalverex.opentelemetry.javaagent.jms;

import com.google.auto.service.AutoService;

import io.opentelemetry.context.propagation.TextMapPropagator;
import io.opentelemetry.sdk.autoconfigure.spi.ConfigProperties;
import io.opentelemetry.sdk.autoconfigure.spi.ConfigurablePropagatorProvider;

@AutoService(ConfigurablePropagatorProvider.class)
public class SolaceJmsTraceContextPropagatorProvider implements ConfigurablePropagatorProvider {

	public SolaceJmsTraceContextPropagatorProvider() {}

	@Override
	public TextMapPropagator getPropagator(ConfigProperties config) {
		try {
			return new SolaceJmsContextPropagator();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only when construction throws; the stack trace is printed and no propagator is
		// supplied.
		return null;
	}

	@Override
	public String getName() {
		// Value to list in the otel.propagators setting to enable this propagator.
		return "solace_jms_tracecontext";
	}
}
