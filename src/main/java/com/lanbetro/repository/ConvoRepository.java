/*
 * Keeps an in-memory map of conversations keyed by group id, loads it once from the database, and
 * tells registered listeners about changes. Read methods copy the map's values, filter them, and
 * return lists sorted newest first. add updates the map on the caller's thread, then saves and
 * notifies on a new thread. remove does the map removal, the delete and the notification all on a
 * new thread. The static lock guards map changes, persistence and the static initialized flag, and
 * the instance monitor guards the listener list.
 */
package com.lanbetro.repository;

import android.text.TextUtils;

import com.lanbetro.interfaces.SelrofenConvoInterface;
import com.lanbetro.selrofen.SelrofenConvo;

import io.reactivex.rxjava3.core.Completable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import timber.log.Timber;

public class ConvoRepository implements Repository<SelrofenConvoInterface> {

    /**
     * Static, so every instance shares this one monitor for cache changes, save calls and the
     * initialized flag.
     */
    private static final Object lock = new Object();

    /** Comparator for sorting a list of conversations by time */
    public static Comparator<SelrofenConvoInterface> convoComparator = new Comparator<SelrofenConvoInterface>() {
        @Override
        public int compare(SelrofenConvoInterface lhs, SelrofenConvoInterface rhs) {
            // Sorts newest first by last-update timestamp. For lhs 200 and rhs 100 the first test
            // fails and the timestamps differ, so the result is -1 and lhs goes first. Equal
            // timestamps, or a null on either side, give 0, and the stable Collections.sort then
            // keeps their relative order.
            int val = 0;
            if ((lhs != null) && (rhs != null)) {
                if (lhs.getLastUpdateTimestamp() < rhs.getLastUpdateTimestamp()) {
                    val = 1;
                } else if (lhs.getLastUpdateTimestamp() != rhs.getLastUpdateTimestamp()) {
                    val = -1;
                }
            }
            return val;
        }
    };

    /**
     * Static, so once any instance has loaded from the database, refreshFromDatabase on any
     * instance completes without loading again.
     */
    private static boolean initialized;

    /**
     * Guarded by the instance monitor through the synchronized methods and
     * synchronized(ConvoRepository.this). Duplicates are allowed, so a listener registered twice
     * is notified twice.
     */
    private ArrayList<RepositoryEventListener<SelrofenConvoInterface>> eventListeners;
    /**
     * Keyed by getVGroupID, so a second convo with the same id replaces the first.
     */
    private ConcurrentHashMap<String, SelrofenConvoInterface> cache;

    public ConvoRepository() {
        Timber.i("Initializing ConvoRepository");
        eventListeners = new ArrayList<>();
        cache = new ConcurrentHashMap<>();
    }

    /**
     * Takes both the class monitor and lock before reading the static flag that
     * refreshFromDatabase sets.
     */
    public static synchronized boolean isInitialized() {
        synchronized (lock) {
            return initialized;
        }
    }

    public ArrayList<SelrofenConvoInterface> getPrivateChatList() {
        // Filters and sorts a snapshot copy, so the live map is never changed here. Unlike the
        // other two lists, this one keeps convos that are syncing.
        ArrayList<SelrofenConvoInterface> chats = new ArrayList<>(cache.values());
        Iterator<SelrofenConvoInterface> iterator = chats.iterator();
        while (iterator.hasNext()) {
            SelrofenConvoInterface convo = iterator.next();
            if (convo.isHidden() || !convo.isPrivateChat()) {
                iterator.remove();
            }
        }
        Collections.sort(chats, convoComparator);
        return chats;
    }

    public ArrayList<SelrofenConvoInterface> getSecureRoomList() {
        ArrayList<SelrofenConvoInterface> chats = new ArrayList<>(cache.values());
        Iterator<SelrofenConvoInterface> iterator = chats.iterator();
        while (iterator.hasNext()) {
            SelrofenConvoInterface convo = iterator.next();
            // Drops hidden, syncing and non-secure-room entries before sorting newest first.
            if (convo.isHidden() || convo.isSyncing() || !convo.isSecureRoom()) {
                iterator.remove();
            }
        }
        Collections.sort(chats, convoComparator);
        return chats;
    }

    public ArrayList<SelrofenConvoInterface> getGroupConversationsList() {
        ArrayList<SelrofenConvoInterface> chats = new ArrayList<>(cache.values());
        Iterator<SelrofenConvoInterface> iterator = chats.iterator();
        while (iterator.hasNext()) {
            SelrofenConvoInterface convo = iterator.next();
            if (convo.isHidden() || convo.isSyncing() || !convo.isGroupConversation()) {
                iterator.remove();
            }
        }
        Collections.sort(chats, convoComparator);
        return chats;
    }

    @Override
    public Collection<SelrofenConvoInterface> getCache() {
        // Drops only hidden entries and leaves the result unsorted.
        ArrayList<SelrofenConvoInterface> chats = new ArrayList<>(cache.values());
        Iterator<SelrofenConvoInterface> iterator = chats.iterator();
        while (iterator.hasNext()) {
            SelrofenConvoInterface convo = iterator.next();
            if (convo.isHidden()) {
                iterator.remove();
            }
        }
        return chats;
    }

    @Override
    public Completable refreshFromDatabase() {
        // Completable.create defers the load until subscription, and the body runs on the
        // subscriber's thread.
        return Completable.create(emitter -> {
            synchronized (lock) {
                // When already initialized, completes without reloading and without calling
                // onRefresh.
                if (initialized) {
                    Timber.i("Repository is already initialized");
                    emitter.onComplete();
                    return;
                }
                Timber.i("Refreshing cache from database");
                for (SelrofenConvoInterface item : SelrofenConvo.getAllConvos()) {
                    cache.put(item.getVGroupID(), item);
                }
                initialized = true;
                // Iterates over a copy, so a listener that unregisters inside onRefresh does not
                // cause a ConcurrentModificationException.
                List<RepositoryEventListener<SelrofenConvoInterface>> listeners = new ArrayList<>(eventListeners);
                for (RepositoryEventListener<SelrofenConvoInterface> itemListener : listeners) {
                    itemListener.onRefresh();
                }
                emitter.onComplete();
            }
        });
    }

    @Override
    public synchronized void add(final SelrofenConvoInterface item) {
        if (item != null) {
            synchronized (lock) {
                Timber.i("Adding convo %s to cache", item.getVGroupID());
                // Read before put so it shows whether the id was already cached, which selects
                // onItemUpdated over onItemAdded.
                final boolean updated = cache.containsKey(item.getVGroupID());
                cache.put(item.getVGroupID(), item);
                // Saving and notifying run on a new thread, so listeners are called after add has
                // returned and off the caller's thread.
                new Thread() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            Timber.i("Saving added convo %s", item.getVGroupID());
                            item.save();
                        }
                        // Hidden or syncing convos are still cached and saved but raise no events.
                        if (!item.isHidden() && !item.isSyncing()) {
                            List<RepositoryEventListener<SelrofenConvoInterface>> listeners;
                            synchronized (ConvoRepository.this) {
                                listeners = new ArrayList<>(eventListeners);
                            }
                            for (RepositoryEventListener<SelrofenConvoInterface> itemListener : listeners) {
                                if (updated) {
                                    itemListener.onItemUpdated(item);
                                } else {
                                    itemListener.onItemAdded(item);
                                }
                            }
                        }
                    }
                }.start();
            }
        }
    }

    @Override
    public synchronized void addAll(Collection<SelrofenConvoInterface> items) {
        if (items != null) {
            for (SelrofenConvoInterface item : items) {
                add(item);
            }
        }
    }

    @Override
    public synchronized void remove(final SelrofenConvoInterface item) {
        if (item != null) {
            synchronized (lock) {
                Timber.i("Removing convo %s from cache", item.getVGroupID());
                // Unlike add, the cache entry is removed on the background thread, so get or
                // contains called right after remove may still find the item.
                new Thread() {
                    @Override
                    public void run() {
                        SelrofenConvoInterface removedItem;
                        synchronized (lock) {
                            Timber.i("Removing convo %s", item.getVGroupID());
                            removedItem = cache.remove(item.getVGroupID());
                        }

                        Timber.i("Deleting convo %s", item.getVGroupID());

                        // Deletes the cached instance when the id was cached, otherwise the
                        // instance passed in.
                        if (removedItem != null) {
                            removedItem.delete();
                        } else {
                            item.delete();
                        }

                        if (!item.isHidden() && !item.isSyncing()) {
                            List<RepositoryEventListener<SelrofenConvoInterface>> listeners;
                            synchronized (ConvoRepository.this) {
                                listeners = new ArrayList<>(eventListeners);
                            }
                            for (RepositoryEventListener<SelrofenConvoInterface> itemListener : listeners) {
                                // Listeners receive the instance taken from the cache, which is
                                // null when the id was not cached.
                                itemListener.onItemRemoved(removedItem);
                            }
                        }
                    }
                }.start();
            }
        }
    }

    @Override
    public synchronized SelrofenConvoInterface get(String id) {
        SelrofenConvoInterface item = null;
        // A null or empty id returns null without touching the cache.
        if (!TextUtils.isEmpty(id)) {
            synchronized (lock) {
                if (cache.containsKey(id)) {
                    item = cache.get(id);
                }
            }
        }
        return item;
    }

    @Override
    public synchronized int size() {
        synchronized (lock) {
            return cache.size();
        }
    }

    @Override
    public synchronized boolean contains(String id) {
        boolean contains = false;
        // A null or empty id gives false.
        if (!TextUtils.isEmpty(id)) {
            synchronized (lock) {
                contains = cache.containsKey(id);
            }
        }
        return contains;
    }

    @Override
    public synchronized void addEventListener(RepositoryEventListener<SelrofenConvoInterface> listener) {
        if (listener != null) {
            Timber.i("Adding event listener: %s", listener.getClass().getSimpleName());
            eventListeners.add(listener);
        }
    }

    @Override
    public synchronized void removeEventListener(RepositoryEventListener<SelrofenConvoInterface> listener) {
        if (listener != null) {
            Timber.i("Removing event listener: %s", listener.getClass().getSimpleName());
            // ArrayList.remove drops only the first matching registration.
            eventListeners.remove(listener);
        }
    }
}
