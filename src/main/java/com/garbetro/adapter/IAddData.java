/*
 * Declares adding a collection of E or its subtypes, returning an int.
 */
package com.garbetro.adapter;

import java.util.Collection;

public interface IAddData<E> {
    public int addData(Collection<? extends E> data);
}
