package kd.fi.pa.model.impl;

/**
 * Three values handed back together: a key, an element and a value.
 */
public class ThreeValueTuple<K, E, V> {

    /**
     * All three are final and set once by the constructor, which takes null for any of them.
     */
    private final K key;
    private final E element;
    private final V value;

    public ThreeValueTuple(K key, E element, V value) {
        this.key = key;
        this.element = element;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public E getElement() {
        return element;
    }

    public V getValue() {
        return value;
    }
}
