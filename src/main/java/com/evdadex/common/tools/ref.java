package com.evdadex.common.tools;

/**
 * class to emulate reference for simple value, string etc
 * @param <T> value type
 */
public class ref<T> {
    /**
     * Holder that lets a method hand a value back through a parameter.
     */
    public T value;
    public ref() { value = null; }
    public ref(T val) { value = val; }
}
