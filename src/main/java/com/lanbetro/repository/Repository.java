/*
 * Contract for a store of items looked up by string id: it loads through refreshFromDatabase,
 * changes through add and remove, and reports adds, updates, removals and refreshes to
 * RepositoryEventListener callbacks.
 */
package com.lanbetro.repository;

import io.reactivex.rxjava3.core.Completable;

import java.util.Collection;

public interface Repository<T> {

    interface RepositoryEventListener<T> {
        void onItemAdded(T item);
        void onItemUpdated(T item);
        void onItemRemoved(T item);
        void onRefresh();
    }

    Completable refreshFromDatabase();
    void add(T item);
    void addAll(Collection<T> items);
    void remove(T item);
    T get(String id);
    Collection<T> getCache();
    int size();
    boolean contains(String id);
    void addEventListener(RepositoryEventListener<T> listener);
    void removeEventListener(RepositoryEventListener<T> listener);

}
