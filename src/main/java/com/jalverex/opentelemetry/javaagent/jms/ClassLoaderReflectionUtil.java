/*
 * Lets an OpenTelemetry agent read and write trace context and baggage on messages whose tracing
 * API it reaches only through reflection, so it still runs when those classes are absent. Static
 * initialization loads the needed classes by name and looks up their accessor methods. Any piece
 * that is missing stays null, and one flag records whether all ten accessors resolved; every
 * inject and extract method checks that flag. getSolMessageWithTracingSupport unwraps messages
 * from JMS auto-instrumentation into the object carrying the tracing API. The holder lookups then
 * fetch its setter, transport context, creation context or baggage object, which the inject
 * methods write to and the extract methods turn into W3C-style strings.
 */
package com.jalverex.opentelemetry.javaagent.jms;

import io.opentelemetry.api.baggage.Baggage;
import io.opentelemetry.api.baggage.propagation.BaggageUtil;
import io.opentelemetry.api.internal.OtelEncodingUtils;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.SpanId;
import io.opentelemetry.api.trace.TraceFlags;
import io.opentelemetry.api.trace.TraceId;
import io.opentelemetry.api.trace.TraceState;
import io.opentelemetry.api.trace.propagation.internal.W3CTraceContextEncoding;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds only static state and helpers, and the private constructor stops instances. Classes and
 * methods are held as raw Class and Method because the target types are known only by name at
 * runtime.
 */
@SuppressWarnings("unchecked")
public class ClassLoaderReflectionUtil {

    /**
     * Captured once, on whichever thread first initializes this class, so later calls from threads
     * with other context loaders still resolve against this loader.
     */
    private static final ClassLoader threadContextClassLoader = Thread.currentThread().getContextClassLoader();
    // The default classloader is the system classloader, but if the thread context classloader is not null, then
    // use that.
    private static final ClassLoader classloader = threadContextClassLoader != null ? threadContextClassLoader : ClassLoader.getSystemClassLoader();

    private static final Logger logger = Logger.getLogger(ClassLoaderReflectionUtil.class.getName());

    /** Reference to the MessageWithDestination class from autoinstrumentation - may be null. */
    private static final Class AUTO_INSTRUMENTATION_WRAPPER_CLASS;
    /**
     * Auto-instrumentation adapter whose private field named message holds the underlying JMS
     * message; null when it cannot be loaded.
     */
    private static final Class AUTO_INSTRUMENTATION_JAVAX_MESSAGE_ADAPTER;
    /**
     * JMS message interface and the SolMessage class; each is null-checked before any
     * isAssignableFrom call on it.
     */
    private static final Class JMS_JAVAX_MESSAGE_CLASS;
    private static final Class JMS_SOL_MESSAGE_CLASS;
    /** API classes from platform */
    private static final Class MESSAGE_TRACING_SUPPORT_CLASS;
    /**
     * Owns the setter methods; whether it loaded decides if any trace-context method lookup
     * happens at all.
     */
    private static final Class MESSAGE_TRACE_CONTEXT_SETTER_CLASS;
    /**
     * Owns the getter methods, which are looked up only inside the branch where the setter class
     * was found.
     */
    private static final Class TRACING_CONTEXT_CLASS;
    private static final Class BAGGAGE_CLASS;

    /** setter methods on TraceContextSetter and Baggage */
    private static Method SET_TRACING_ID_BYTES_16_METHOD;
    private static Method SET_SPAN_ID_BYTES_8_METHOD;
    private static Method SET_SAMPLED_METHOD;
    private static Method SET_TRACE_STATE_METHOD;
    private static Method SET_BAGGAGE_METHOD;
    /** getter methods on TraceContext and Baggage */
    private static Method GET_TRACING_ID_BYTES_METHOD;
    private static Method GET_SPAN_ID_BYTES_METHOD;
    private static Method IS_SAMPLED_METHOD;
    private static Method GET_TRACE_STATE_METHOD;
    private static Method GET_BAGGAGE_METHOD;

    /**
     * True only when all ten accessor methods resolved. When false, inject methods return without
     * writing and extract methods return null, so a partial API is never called.
     */
    private static final boolean IS_TRACING_CONTEXT_API_VALID;
    
    static {
        // look in the classloader for the MessageWithDestination class.

        Class messageWithDestinationClass;
        // Each lookup follows the same pattern: a missing class is logged at FINE and stored as
        // null, and the features that depend on it switch off. Passing true runs the loaded
        // class's static initializer immediately.
        try {
            messageWithDestinationClass = Class.forName("io.opentelemetry.javaagent.instrumentation.jms.MessageWithDestination", true, classloader);
        } catch (ClassNotFoundException e) {
            logger.log(Level.FINE, "", e);
            messageWithDestinationClass = null;
        }
        AUTO_INSTRUMENTATION_WRAPPER_CLASS = messageWithDestinationClass;

        Class javaxMessageAdapterClass;
        try {
            javaxMessageAdapterClass = Class.forName("io.opentelemetry.javaagent.instrumentation.jms.v1_1.JavaxMessageAdapter", true, classloader);
        } catch (ClassNotFoundException e) {
            logger.log(Level.FINE, "", e);
            javaxMessageAdapterClass = null;
        }
        AUTO_INSTRUMENTATION_JAVAX_MESSAGE_ADAPTER = javaxMessageAdapterClass;

        Class javaxMessageClass;
        try {
            javaxMessageClass = Class.forName("javax.jms.Message", true, classloader);
        } catch (ClassNotFoundException e) {
            logger.log(Level.FINE, "", e);
            javaxMessageClass = null;
        }
        JMS_JAVAX_MESSAGE_CLASS = javaxMessageClass;

        Class solJmsMessageClass;
        try {
            // Unlike the three lookups above, this one and the rest also catch LinkageError, so a
            // class that is present but fails to link or initialize counts as absent.
            solJmsMessageClass = Class.forName("com.solacesystems.jms.message.SolMessage", true, classloader);
        } catch (ClassNotFoundException | LinkageError e) {
            logger.log(Level.FINE, "", e);
            solJmsMessageClass = null;
        }
        JMS_SOL_MESSAGE_CLASS = solJmsMessageClass;

        Class messageTracingSupportClass;
        try {
            messageTracingSupportClass = Class.forName("com.jalverex.messaging.trace.propagation.MessageTracingSupport", true, classloader);
        } catch (ClassNotFoundException | LinkageError e) {
            logger.log(Level.FINE, "", e);
            messageTracingSupportClass = null;
        }
        MESSAGE_TRACING_SUPPORT_CLASS = messageTracingSupportClass;

        Class tracingContextSetterClass;
        try {
            tracingContextSetterClass = Class.forName("com.jalverex.messaging.trace.propagation.TraceContextSetter", true, classloader);
        } catch (ClassNotFoundException | LinkageError e) {
            logger.log(Level.FINE, "", e);
            tracingContextSetterClass = null;
        }
        MESSAGE_TRACE_CONTEXT_SETTER_CLASS = tracingContextSetterClass;

        Class tracingContextClass;
        try {
            tracingContextClass = Class.forName("com.jalverex.messaging.trace.propagation.TraceContext", true, classloader);
        } catch (ClassNotFoundException | LinkageError e) {
            logger.log(Level.FINE, "", e);
            tracingContextClass = null;
        }
        TRACING_CONTEXT_CLASS = tracingContextClass;

        Class baggageClass;
        try {
            baggageClass = Class.forName("com.jalverex.messaging.trace.propagation.Baggage", true, classloader);
        } catch (ClassNotFoundException | LinkageError e) {
            logger.log(Level.FINE, "", e);
            baggageClass = null;
        }
        BAGGAGE_CLASS = baggageClass;

        Method setTraceId16Method;
        // Setter and getter lookups both sit under this one check, so when the setter class is
        // missing all eight stay null.
        if (MESSAGE_TRACE_CONTEXT_SETTER_CLASS != null) {
            try {
                // getDeclaredMethod finds only methods declared directly on that type with exactly
                // these parameter types, not inherited ones.
                setTraceId16Method = MESSAGE_TRACE_CONTEXT_SETTER_CLASS.getDeclaredMethod("setTraceIdBytes16", byte[].class);
            } catch (NoSuchMethodException e) {
                logger.log(Level.FINE, "", e);
                setTraceId16Method = null;
            }
            SET_TRACING_ID_BYTES_16_METHOD = setTraceId16Method;

            Method setSpanIdBytes8Method;
            try {
                setSpanIdBytes8Method = MESSAGE_TRACE_CONTEXT_SETTER_CLASS.getDeclaredMethod("setSpanIdBytes8", byte[].class);
            } catch (NoSuchMethodException e) {
                logger.log(Level.FINE, "", e);
                setSpanIdBytes8Method = null;
            }
            SET_SPAN_ID_BYTES_8_METHOD = setSpanIdBytes8Method;

            Method setSampledMethod;
            try {
                setSampledMethod = MESSAGE_TRACE_CONTEXT_SETTER_CLASS.getDeclaredMethod("setSampled", boolean.class);
            } catch (NoSuchMethodException e) {
                logger.log(Level.FINE, "", e);
                setSampledMethod = null;
            }
            SET_SAMPLED_METHOD = setSampledMethod;

            Method setTraceStateMethod;
            try {
                setTraceStateMethod = MESSAGE_TRACE_CONTEXT_SETTER_CLASS.getDeclaredMethod("setTraceState", String.class);
            } catch (NoSuchMethodException e) {
                logger.log(Level.FINE, "", e);
                setTraceStateMethod = null;
            }
            SET_TRACE_STATE_METHOD = setTraceStateMethod;

            Method getTraceIdBytesMethod;
            try {
                getTraceIdBytesMethod = TRACING_CONTEXT_CLASS.getDeclaredMethod("getTraceIdBytes16");
            } catch (NoSuchMethodException e) {
                logger.log(Level.FINE, "", e);
                getTraceIdBytesMethod = null;
            }
            GET_TRACING_ID_BYTES_METHOD = getTraceIdBytesMethod;

            Method getSpanIdBytesMethod;
            try {
                getSpanIdBytesMethod = TRACING_CONTEXT_CLASS.getDeclaredMethod("getSpanIdBytes8");
            } catch (NoSuchMethodException e) {
                logger.log(Level.FINE, "", e);
                getSpanIdBytesMethod = null;
            }
            GET_SPAN_ID_BYTES_METHOD = getSpanIdBytesMethod;

            Method isSampledMethod;
            try {
                isSampledMethod = TRACING_CONTEXT_CLASS.getDeclaredMethod("isSampled");
            } catch (NoSuchMethodException e) {
                logger.log(Level.FINE, "", e);
                isSampledMethod = null;
            }
            IS_SAMPLED_METHOD = isSampledMethod;

            Method getTraceStateMethod;
            try {
                getTraceStateMethod = TRACING_CONTEXT_CLASS.getDeclaredMethod("getTraceState");
            } catch (NoSuchMethodException e) {
                logger.log(Level.FINE, "", e);
                getTraceStateMethod = null;
            }
            GET_TRACE_STATE_METHOD = getTraceStateMethod;
            
        } else {
            SET_TRACING_ID_BYTES_16_METHOD = null;
            SET_SPAN_ID_BYTES_8_METHOD = null;
            SET_SAMPLED_METHOD = null;
            SET_TRACE_STATE_METHOD = null;

            GET_TRACING_ID_BYTES_METHOD = null;
            GET_SPAN_ID_BYTES_METHOD = null;
            IS_SAMPLED_METHOD = null;
            GET_TRACE_STATE_METHOD = null;
        }

        // The baggage accessors resolve independently of the trace-context classes, yet both still
        // count toward the validity flag.
        if (BAGGAGE_CLASS != null) {
            Method setBaggageMethod;
            try {
                setBaggageMethod = BAGGAGE_CLASS.getDeclaredMethod("setBaggage", String.class);
            } catch (NoSuchMethodException e) {
                logger.log(Level.FINE, "", e);
                setBaggageMethod = null;
            }
            SET_BAGGAGE_METHOD = setBaggageMethod;

            Method getBaggageMethod;
            try {
                getBaggageMethod = BAGGAGE_CLASS.getDeclaredMethod("getBaggage");
            } catch (NoSuchMethodException e) {
                logger.log(Level.FINE, "", e);
                getBaggageMethod = null;
            }
            GET_BAGGAGE_METHOD = getBaggageMethod;
        } else {
            SET_BAGGAGE_METHOD = null;
            GET_BAGGAGE_METHOD = null;
        }

        // Must stay last, after all ten method fields are assigned; run earlier, it would see
        // nulls and turn the API off for the life of the class.
        IS_TRACING_CONTEXT_API_VALID = isTracingContextApiValid();
    }

    private ClassLoaderReflectionUtil() {}

    /**
     * Reports only that the wrapper class could be loaded, not that a given message went through
     * it.
     */
    public static boolean isJmsAutoInstrumented() {
        return AUTO_INSTRUMENTATION_WRAPPER_CLASS != null;
    }

    /**
     * Returns the object that exposes the tracing API for m, or null. Example: for a
     * MessageWithDestination whose message() is a JavaxMessageAdapter, the adapter's wrapped
     * message is returned only if it is both a SolMessage and a MessageTracingSupport. A plain
     * MessageTracingSupport comes back unchanged, and anything else gives null.
     */
    public static Object getSolMessageWithTracingSupport(Object m) {
        if (m == null)
            return null;
        Class oClass = m.getClass();
        try {
            if (AUTO_INSTRUMENTATION_WRAPPER_CLASS != null && AUTO_INSTRUMENTATION_WRAPPER_CLASS.isAssignableFrom(oClass)) {
                // m has come from the auto instrumentation where it is a MessageWithDestination, we need to translate it back to
                // a MessageWithTracingSupport
                Method messageMethod = AUTO_INSTRUMENTATION_WRAPPER_CLASS.getMethod("message");
                // The wrapper's message() result may be the adapter or the JMS message itself, and
                // the branches below handle each.
                Object pointerMessage = messageMethod.invoke(m);
                Class pointerMessageClass = pointerMessage.getClass();

                Object pointerJmsMessage;
                if (AUTO_INSTRUMENTATION_JAVAX_MESSAGE_ADAPTER != null && AUTO_INSTRUMENTATION_JAVAX_MESSAGE_ADAPTER.isAssignableFrom(pointerMessageClass)) {
                    // getDeclaredField searches only the runtime class, so the field must be
                    // declared there rather than on a superclass; otherwise the
                    // NoSuchFieldException path returns null. Access is opened just for the read
                    // and then switched back off.
                    Field f = pointerMessageClass.getDeclaredField("message");
                    f.setAccessible(true);
                    pointerJmsMessage = f.get(pointerMessage);
                    f.setAccessible(false);
                } else if (JMS_JAVAX_MESSAGE_CLASS != null && JMS_JAVAX_MESSAGE_CLASS.isAssignableFrom(pointerMessageClass)) {
                    pointerJmsMessage = pointerMessage;
                } else {
                    // Neither an adapter nor a JMS message, so there is nothing to unwrap.
                    return null;
                }

                Class mClass = pointerJmsMessage.getClass();
                // Both classes must be loaded and both must match. A JMS message from another
                // provider, or a SolMessage without the tracing interface, gives null.
                if (JMS_SOL_MESSAGE_CLASS != null && MESSAGE_TRACING_SUPPORT_CLASS != null
                        && JMS_SOL_MESSAGE_CLASS.isAssignableFrom(mClass) && MESSAGE_TRACING_SUPPORT_CLASS.isAssignableFrom(mClass))
                    return pointerJmsMessage;
                else
                    return null;

            } else if (MESSAGE_TRACING_SUPPORT_CLASS != null && MESSAGE_TRACING_SUPPORT_CLASS.isAssignableFrom(oClass)) {
                // The direct path checks only the tracing interface, not SolMessage.
                return m;
            } else {
                return null;
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | NoSuchFieldException e) {
            // Reflection failures are logged at FINE and reported as null, the same result as an
            // unsupported message.
            logger.log(Level.FINE, "", e);
            return null;
        }
    }

    /**
     * Invokes contextSetter() to get the object holding the trace-context setters. On a reflection
     * failure it logs a warning and returns null, which makes the inject methods stop.
     */
    static Object getTraceContextSetterHolder(Object intoMessageWithTracingSupport) {
        try {
            Method messageMethod = MESSAGE_TRACING_SUPPORT_CLASS.getMethod("contextSetter");
            return messageMethod.invoke(intoMessageWithTracingSupport);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            logger.log(Level.WARNING, "Failed to retrieve TraceContextSetter pointer", e);
            return null;
        }
    }

    /**
     * Fetches the context set by the transport, which getTraceParentAsString tries before the
     * creation context.
     */
    static Object getTransportContextHolder(Object fromMessageWithTracingSupport) {
        try {
            Method messageMethod = MESSAGE_TRACING_SUPPORT_CLASS.getMethod("transportContext");
            return  messageMethod.invoke(fromMessageWithTracingSupport);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            logger.log(Level.WARNING, "Failed to retrieve transport TracingContext pointer", e);
            return null;
        }
    }

    /**
     * Fetches the context recorded when the message was created: the fallback source of the trace
     * parent and the second source of trace state.
     */
    static Object getMessageCreationContextHolder(Object fromMessageWithTracingSupport) {
        try {
            Method messageMethod = MESSAGE_TRACING_SUPPORT_CLASS.getMethod("creationContext");
            return  messageMethod.invoke(fromMessageWithTracingSupport);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            logger.log(Level.WARNING, "Failed to retrieve creation TracingContext pointer", e);
            return null;
        }
    }
    /**
     * The same baggage object serves both directions, receiving setBaggage on inject and
     * getBaggage on extract.
     */
    static Object getBaggageHolder(Object intoMessageWithTracingSupport) {
        try {
            Method messageMethod = MESSAGE_TRACING_SUPPORT_CLASS.getMethod("baggage");
            return  messageMethod.invoke(intoMessageWithTracingSupport);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            logger.log(Level.WARNING, "Failed to retrieve creation Baggae pointer", e);
            return null;
        }
    }

    /**
     * Writes the trace id bytes, span id bytes and sampled flag through the setter, in that order;
     * trace state is written separately by injectTraceState. Exceptions from the reflective calls
     * propagate, so a failure after the first call leaves the earlier values already written.
     */
    public static void injectSpanContext(Object intoMessageWithTracingSupport, SpanContext toInject) throws Exception {
        if (intoMessageWithTracingSupport == null || toInject == null || !IS_TRACING_CONTEXT_API_VALID)
            return;

        Object traceContextSetter = getTraceContextSetterHolder(intoMessageWithTracingSupport);
        if (traceContextSetter == null) {
            logger.log(Level.WARNING, "Context injection failed, trace context setter null");
            return;
        }

        byte[] traceId = toInject.getTraceIdBytes();
        byte[] spanId = toInject.getSpanIdBytes();
        boolean sampled = toInject.isSampled();

        SET_TRACING_ID_BYTES_16_METHOD.invoke(traceContextSetter, traceId);
        SET_SPAN_ID_BYTES_8_METHOD.invoke(traceContextSetter, spanId);
        // The boolean is boxed for invoke and unboxed again to match the primitive parameter.
        SET_SAMPLED_METHOD.invoke(traceContextSetter, sampled);
    }

    /**
     * Encodes the state in W3C tracestate form and hands it to the string overload. That overload
     * checks the validity flag and writes nothing for a null or empty encoding.
     */
    public static void injectTraceState(Object intoMessageWithTracingSupport, TraceState toInject) throws Exception {
        if (intoMessageWithTracingSupport == null || toInject == null)
            return;

        String encodedTraceState = W3CTraceContextEncoding.encodeTraceState(toInject);
        injectTraceState(intoMessageWithTracingSupport, encodedTraceState);
    }

    /**
     * Serializes the baggage with BaggageUtil and delegates; a null or empty string writes
     * nothing.
     */
    public static void injectBaggage(Object intoMessageWithTracingSupport, Baggage toInject) throws Exception {
        if (intoMessageWithTracingSupport == null || toInject == null)
            return;

        String encodedBaggage = BaggageUtil.baggageToString(toInject);
        injectBaggage(intoMessageWithTracingSupport, encodedBaggage);
    }

    private static void injectTraceState(Object intoMessageWithTracingSupport, String traceStateAsString) throws Exception {
        // The flag is checked first, so no reflection runs when the API is incomplete.
        if (!IS_TRACING_CONTEXT_API_VALID)
            return;
        if (intoMessageWithTracingSupport == null || traceStateAsString == null || traceStateAsString.isEmpty())
            return;

        Object traceContextSetter = getTraceContextSetterHolder(intoMessageWithTracingSupport);
        if (traceContextSetter == null) {
            logger.log(Level.WARNING, "TraceState injection failed, trace context setter null");
            return;
        }

        SET_TRACE_STATE_METHOD.invoke(traceContextSetter, traceStateAsString);
    }

    private static void injectBaggage(Object intoMessageWithTracingSupport, String baggageAsString) throws Exception {
        if (!IS_TRACING_CONTEXT_API_VALID)
            return;
        if (intoMessageWithTracingSupport == null || baggageAsString == null || baggageAsString.isEmpty())
            return;

        Object baggageHolder = getBaggageHolder(intoMessageWithTracingSupport);
        // Unlike the trace-state path, a missing holder returns here without a warning;
        // getBaggageHolder has already logged any reflection failure.
        if (baggageHolder == null)
            return;

        SET_BAGGAGE_METHOD.invoke(baggageHolder, baggageAsString);
    }

    /**
     * Prefers the transport context and falls back to the creation context, returning null when
     * neither yields ids. Example: if the transport context's trace id bytes are null,
     * contextAsString returns null for it and the creation context's header is returned instead.
     */
    public static String getTraceParentAsString(Object fromMessageWithTracingSupport) {
        if (!IS_TRACING_CONTEXT_API_VALID || fromMessageWithTracingSupport == null)
            return null;

        Object transportContext = getTransportContextHolder(fromMessageWithTracingSupport);
        String transportContextAsStr = contextAsString(transportContext);
        if (transportContextAsStr!= null && !transportContextAsStr.isEmpty())
            return transportContextAsStr;

        Object creationContext = getMessageCreationContextHolder(fromMessageWithTracingSupport);
        String creationContextAsStr = contextAsString(creationContext);
        if (creationContextAsStr != null && !creationContextAsStr.isEmpty())
            return creationContextAsStr;

        logger.log(Level.FINEST, "Transport and creation context not present");
        return null;
    }

    /**
     * Collects trace state from both contexts, transport first. Example: transport "a=1" and
     * creation "b=2" give "a=1,b=2", and a single non-empty value is returned alone. A failure
     * reading one context is logged at WARNING and the other is still used.
     */
    public static String getTraceStateAsString(Object fromMessageWithTracingSupport) {
        if (!IS_TRACING_CONTEXT_API_VALID)
            return null;

        Object transportContext = getTransportContextHolder(fromMessageWithTracingSupport);
        Object creationContext = getMessageCreationContextHolder(fromMessageWithTracingSupport);
        if (transportContext == null && creationContext == null) {
            logger.log(Level.FINEST, "Transport and creation context not present");
            return null;
        }

        String traceState = null;
        if (transportContext != null) {
            try {
                // A null or empty state counts as absent and is logged only at FINEST.
                String s = (String) GET_TRACE_STATE_METHOD.invoke(transportContext);
                if (s!= null && !s.isEmpty()) {
                    traceState = s;
                } else {
                    logger.log(Level.FINEST, "No trace state in transport context");
                }
            } catch (IllegalAccessException | InvocationTargetException e) {
                logger.log(Level.WARNING, "Failed retrieve trace state as string from transport context", e);
            }
        }
        if (creationContext != null) {
            try {
                String s = (String) GET_TRACE_STATE_METHOD.invoke(creationContext);
                if (s != null && !s.isEmpty()) {
                    // first get any tracestate from the transport, then append any from the creation
                    if(traceState != null) {
                        traceState = traceState + "," + s;
                    } else {
                        traceState = s;
                    }
                } else {
                    logger.log(Level.FINEST, "No trace state in creation context");
                }
            } catch (IllegalAccessException | InvocationTargetException e) {
                logger.log(Level.WARNING, "Failed retrieve trace state as string from creation context", e);
            }
        }
        return traceState;
    }

    /**
     * Returns the holder's baggage string as it is, which may itself be null or empty.
     */
    public static String getBaggageAsString(Object fromMessageWithTracingSupport) {
        if (!IS_TRACING_CONTEXT_API_VALID)
            return null;

        Object baggageHolder = getBaggageHolder(fromMessageWithTracingSupport);
        if (baggageHolder == null)
            return null;

        try {
            return (String) GET_BAGGAGE_METHOD.invoke(baggageHolder);
        } catch (IllegalAccessException | InvocationTargetException e) {
            logger.log(Level.WARNING, "Failed retrieve baggage as string from MessageWithTracingSupport", e);
            return null;
        }
    }

    /**
     * Builds a 55-char traceparent from a context's getters. Using OpenTelemetry's 32 hex chars
     * for the trace id, 16 for the span id and 2 for flags, the layout is "00-", then the trace id
     * at 3..34, a dash at 35, the span id at 36..51, a dash at 52 and the flags at 53..54, e.g.
     * 00-<32 hex>-<16 hex>-01 when sampled.
     */
    private static String contextAsString(Object context) {
        try {
            if (context == null)
                return null;

            Object tracingIdBytes = GET_TRACING_ID_BYTES_METHOD.invoke(context);
            Object spanIdBytes = GET_SPAN_ID_BYTES_METHOD.invoke(context);
            Object sampledBool= IS_SAMPLED_METHOD.invoke(context);
            // Missing id byte arrays give null instead of a partial header.
            if (tracingIdBytes == null || spanIdBytes == null)
                return null;

            // Builds a W3C traceparent header: version-traceId-spanId-flags
            char[] rawArray = new char[TRACEPARENT_HEADER_SIZE];
            rawArray[0] = VERSION.charAt(0);
            rawArray[1] = VERSION.charAt(1);
            rawArray[VERSION_SIZE] = TRACEPARENT_DELIMITER;
            // TraceId.fromBytes yields 32 lowercase hex chars, so the copy exactly fills the slot
            // up to the next delimiter; the span id likewise fills its 16.
            String traceId = traceIdToString((byte[])tracingIdBytes);
            toCharArray(traceId, 0, rawArray, TRACE_ID_OFFSET, traceId.length());
            rawArray[SPAN_ID_OFFSET - 1] = TRACEPARENT_DELIMITER;
            String spanId = spanIdToString((byte[])spanIdBytes);
            toCharArray(spanId, 0, rawArray, SPAN_ID_OFFSET, spanId.length());
            rawArray[TRACE_OPTION_OFFSET - 1] = TRACEPARENT_DELIMITER;
            boolean sampled = (boolean)sampledBool;
            // Only sampled or not is carried, so the flags are always "01" or "00".
            String traceFlagsHex = sampled ? SAMPLED_HEX : DEFAULT_HEX;
            rawArray[TRACE_OPTION_OFFSET] = traceFlagsHex.charAt(0);
            rawArray[TRACE_OPTION_OFFSET + 1] = traceFlagsHex.charAt(1);

            return new String(rawArray, 0, TRACEPARENT_HEADER_SIZE);
        } catch (IllegalAccessException | InvocationTargetException e) {
            logger.log(Level.WARNING, "Failed retrieve trace parent as string from MessageWithTracingSupport", e);
            return null;
        }
    }
    
    /**
     * Both helpers delegate to OpenTelemetry's hex encoding of the raw id bytes.
     */
    private static String traceIdToString(byte[] traceId) {
        return TraceId.fromBytes(traceId);
    }

    private static String spanIdToString(byte[] spanId) {
        return SpanId.fromBytes(spanId);
    }

    // Copies length chars of s, starting at srcBegin, into dest at dstBegin
    private static void toCharArray(String s, int srcBegin, char[] dest, int dstBegin, int length) {
        char[] c = s.toCharArray();
        // Callers always pass srcBegin 0, so checking length against the whole source covers the
        // copied range; a dest array that is too small still fails in System.arraycopy.
        if (srcBegin < 0) {
            throw new StringIndexOutOfBoundsException(srcBegin);
        }
        if (length > c.length) {
            throw new StringIndexOutOfBoundsException(length);
        }
        System.arraycopy(c, srcBegin, dest, dstBegin, length);
    }

    /**
     * Covers five setters (four trace-context ones and setBaggage) and five getters; one absent
     * method disables the whole API.
     */
    private static boolean isTracingContextApiValid() {
        return SET_TRACING_ID_BYTES_16_METHOD != null
                && SET_SPAN_ID_BYTES_8_METHOD != null
                && SET_SAMPLED_METHOD != null
                && SET_TRACE_STATE_METHOD != null
                && SET_BAGGAGE_METHOD != null
                && GET_TRACING_ID_BYTES_METHOD != null
                && GET_SPAN_ID_BYTES_METHOD != null
                && IS_SAMPLED_METHOD != null
                && GET_TRACE_STATE_METHOD != null
                && GET_BAGGAGE_METHOD != null;
    }

    // Layout of the W3C traceparent header
    private static final String SAMPLED_HEX;
    private static final String DEFAULT_HEX;
    private static final String VERSION = "00";
    private static final int VERSION_SIZE = 2;
    private static final char TRACEPARENT_DELIMITER = '-';
    private static final int TRACEPARENT_DELIMITER_SIZE = 1;
    /**
     * These lengths and the offsets built from them are not compile-time constants. They get their
     * values in textual order after the first static block, so that block must not run code that
     * reads them.
     */
    private static final int TRACE_ID_HEX_SIZE = TraceId.getLength();
    private static final int SPAN_ID_HEX_SIZE = SpanId.getLength();
    private static final int TRACE_OPTION_HEX_SIZE = TraceFlags.getLength();
    /**
     * 2 version chars plus 1 dash gives offset 3.
     */
    private static final int TRACE_ID_OFFSET = VERSION_SIZE + TRACEPARENT_DELIMITER_SIZE;
    /**
     * 3 + 32 + 1 = 36.
     */
    private static final int SPAN_ID_OFFSET =
            TRACE_ID_OFFSET + TRACE_ID_HEX_SIZE + TRACEPARENT_DELIMITER_SIZE;
    /**
     * 36 + 16 + 1 = 53.
     */
    private static final int TRACE_OPTION_OFFSET =
            SPAN_ID_OFFSET + SPAN_ID_HEX_SIZE + TRACEPARENT_DELIMITER_SIZE;
    /**
     * 53 + 2 = 55 chars in total.
     */
    private static final int TRACEPARENT_HEADER_SIZE = TRACE_OPTION_OFFSET + TRACE_OPTION_HEX_SIZE;
    static {
        // Hex forms of the sampled and default trace flags
        char[] sampledChars = new char[TRACE_OPTION_HEX_SIZE];
        // This block runs after the field initializers above, so the length 2 is ready.
        // byteToBase16 writes two hex chars, turning 1 into "01" and, below, 0 into "00".
        OtelEncodingUtils.byteToBase16((byte) 1, sampledChars, 0);
        SAMPLED_HEX = new String(sampledChars);
        char[] defaultChars = new char[TRACE_OPTION_HEX_SIZE];
        OtelEncodingUtils.byteToBase16((byte) 0, defaultChars, 0);
        DEFAULT_HEX = new String(defaultChars);
    }

}
