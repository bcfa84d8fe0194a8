package com.jalsatra.btt.api;

import java.util.Collection;

/**
 * Entries are keyed by deviceId. set takes no id, so each T must supply its own key.
 */
public interface ControllerRepository<T>
{
    /**
     * @return the sensor data associated with deviceId
     */
    T get(long deviceId);

    /**
     * @return all sensor data in the repository
     */
    Collection<T> getAll();

    /**
     * Set the sensor data
     */
    void set(T sensorData);

    /**
     * Remove data associated with deviceId from the repository
     */
    void remove(long deviceId);

    /**
     * Clear all sensor data from repository
     */
    void clear();
}
