/*
 * Lets a SparseArray go through Java serialization by writing its content as an array of key/value
 * pairs and rebuilding it on read. SparseArray is not Serializable, so its no-arg constructor
 * gives an empty map before readObject runs.
 */
package com.raltetec.utils;

import android.util.SparseArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializableSparseArray<E> extends SparseArray<E> implements Serializable {

    /**
     * Each stored pair is an Object[] of the boxed key, then the value. SparseArray keeps its keys
     * sorted whatever order they arrive in.
     */
    private void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException {
        Object[] store = (Object[])inputStream.readObject();
        for(int i = store.length-1; i >=0; i--) {
            Object[] pair = (Object[])store[i];
            this.append((Integer)pair[0], (E)pair[1]);
        }
    }

    /**
     * Writing works only if every value is itself serializable.
     */
    private void writeObject(ObjectOutputStream outputStream) throws IOException {
        Object[] store = new Object[this.size()];
        for(int i = store.length-1; i >=0; i--) {
            store[i] = new Object[] { this.keyAt(i), this.valueAt(i)};
        }
        outputStream.writeObject(store);
    }

}
