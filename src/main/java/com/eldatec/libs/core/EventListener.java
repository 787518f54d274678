package com.eldatec.libs.core;

/**
 * Receives the events fired through {@link EventManager}.
 */
public interface EventListener {
    /**
     * @return true if the event was consumed, so later listeners do not receive it
     */
    boolean onEventReceived(Object event);
}
