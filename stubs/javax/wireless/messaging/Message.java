/*
 * Stand-in for the WMA (JSR 120) API, which no registry serves: only what the MIDlet calls.
 */
package javax.wireless.messaging;

/**
 * Unlike WMA's Message, this stub has no getAddress, setAddress or getTimestamp.
 */
public interface Message {
}
