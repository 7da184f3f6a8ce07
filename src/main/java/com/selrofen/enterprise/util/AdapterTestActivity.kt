/*
 * Debug screen that fills one list with sample rows of four kinds (conversations, users, search
 * results and contacts) so their rendering and click handling can be checked. Each menu action
 * clears the shared TestAdapter and runs one or more loaders. A loader first appends a text header
 * row, then reads its source on the io scheduler, sorts it, and appends each item on the main
 * thread at the current end of the list. The "all" action chains the loaders through their
 * onComplete callbacks so the sections appear in a fixed order. Every click and long click on a
 * row only shows a toast naming the item.
 */
package com.selrofen.enterprise.util

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.selrofen.SelrofenUser
import com.lanbetro.selrofen.contacts.Contact
import com.lanbetro.selrofen.contacts.ContactFetcher
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.adapters.ContactClickListener
import com.selrofen.enterprise.adapters.SearchResultClickListener
import com.selrofen.enterprise.adapters.SelrofenConvoInterfaceClickListener
import com.selrofen.enterprise.adapters.SelrofenUserInterfaceClickListener
import com.selrofen.enterprise.base.BaseActivity
import com.selrofen.enterprise.base.helpers.DividerItemDecoration
import com.selrofen.enterprise.customviews.SuppressedLinearLayoutManager
import com.selrofen.enterprise.util.helpers.PermissionManager
import com.selrofen.enterprise.util.helpers.UserProfileClickHelper
import com.selrofen.enterprise.views.AdvancedRecyclerView
import com.selrofen.search.SearchResult
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.toFlowable
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber

class AdapterTestActivity : BaseActivity(),
    AdvancedRecyclerView.EmptyCallback,
    SelrofenConvoInterfaceClickListener,
    SelrofenUserInterfaceClickListener,
    SearchResultClickListener,
    ContactClickListener {
    /**
     * Set in onCreate. Every loader and menu action uses it, so none of them may run before
     * onCreate has assigned it.
     */
    private lateinit var adapter: TestAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_adapters)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.let {
            it.title = "Test Adapters"
            it.setHomeButtonEnabled(true)
            it.setDisplayHomeAsUpEnabled(true)
        }

        // The activity serves as the empty callback and as every row click listener. The helper
        // object only exposes the support fragment manager.
        adapter = TestAdapter(
            this,
            object : UserProfileClickHelper {
                override fun getFragmentManager(): FragmentManager = this@AdapterTestActivity.supportFragmentManager
            },
            this,
            this,
            this,
            this
        )

        // Wires the list to this activity for empty and populated callbacks and gives it a linear
        // layout manager. The divider is built from list_divider together with the resource ID
        // that the theme attribute primary_7 resolves to.
        findViewById<AdvancedRecyclerView>(R.id.list).let {
            it.emptyCallback = this@AdapterTestActivity
            it.adapter = adapter
            it.layoutManager = SuppressedLinearLayoutManager(this@AdapterTestActivity)
            // Declares that adapter changes don't alter the RecyclerView's own size, so it can
            // skip a full relayout on each insert.
            it.setHasFixedSize(true)
            val itemDecoration =
                DividerItemDecoration(
                    ViewUtil.getDrawable(
                        it.context,
                        R.drawable.list_divider,
                        ViewUtil.getAttributeResID(it.context, R.attr.primary_7)
                    )
                )
            it.addItemDecoration(itemDecoration)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_debug_adapters, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Returns true for every item, handled or not, so unmatched IDs never reach the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.test_adapter_wickrconvointerface -> {
                // Each single-type action clears first, so only that type's header and rows
                // remain.
                adapter.clear()
                loadSelrofenConvoInterfaces()
            }
            R.id.test_adapter_wickruserinterface -> {
                adapter.clear()
                loadSelrofenUserInterfaces()
            }
            R.id.test_adapter_searchresult -> {
                adapter.clear()
                loadSearchResults()
            }
            R.id.test_adapter_contact -> {
                adapter.clear()
                loadContacts()
            }
            R.id.test_adapter_all -> {
                adapter.clear()

                // Nested callbacks start each loader only after the previous stream has completed
                // on the main thread, keeping the order convo, user, search result, contact. If a
                // stream errors, its callback never fires and the later sections are not loaded.
                loadSelrofenConvoInterfaces {
                    loadSelrofenUserInterfaces {
                        loadSearchResults {
                            loadContacts()
                        }
                    }
                }
            }
        }

        return true
    }

    override fun onViewEmpty() {
        // INVISIBLE keeps the list's layout space while the empty text shows. onViewPopulated
        // reverses this and hides the text with GONE.
        findViewById<TextView>(R.id.emptyView).visibility = View.VISIBLE
        findViewById<AdvancedRecyclerView>(R.id.list).visibility = View.INVISIBLE
    }

    override fun onViewPopulated() {
        findViewById<TextView>(R.id.emptyView).visibility = View.GONE
        findViewById<AdvancedRecyclerView>(R.id.list).visibility = View.VISIBLE
    }

    private fun loadSelrofenConvoInterfaces(onComplete: () -> Unit = {}) {
        // Inserting at itemCount appends, so the header lands after any earlier section and before
        // this section's own rows.
        adapter.add("`SelrofenConvoInterface`s", adapter.itemCount)

        // The cache is read on the io scheduler, and hidden convos are dropped. sorted buffers all
        // remaining convos before emitting any, ordering by lastUpdateTimestamp ascending:
        // timestamps 300, 100, 200 arrive as 100, 200, 300, so the oldest conversation comes
        // first. Rows are appended on the main thread, and onComplete runs there after the last
        // one.
        App.appContext.convoRepository.cache
            .toFlowable()
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .filter { it.isVisible }
            .sorted { wci1, wci2 -> wci1.lastUpdateTimestamp.compareTo(wci2.lastUpdateTimestamp) }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete { onComplete() }
            .subscribe(
                { item ->
                    adapter.add(item, adapter.itemCount)
                },
                { Timber.e(it) }
            )
    }

    /**
     * Same pattern as the convo loader: a header row, then the user cache in
     * selrofenUserInterfaceComparator order.
     */
    fun loadSelrofenUserInterfaces(onComplete: () -> Unit = {}) {
        adapter.add("`SelrofenUserInterface`s", adapter.itemCount)

        // Unlike the convo loader, no filter is applied, so every cached user is listed, ordered
        // by the shared comparator.
        SelrofenUser
            .getUserCacheList()
            .toFlowable()
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .sorted(SelrofenUser.selrofenUserInterfaceComparator)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete { onComplete() }
            .subscribe(
                { item ->
                    adapter.add(item, adapter.itemCount)
                },
                { Timber.e(it) }
            )
    }

    /**
     * Builds rows from the same user cache as loadSelrofenUserInterfaces, so both sections hold
     * the same users in the same order but render through the SearchResult row type.
     */
    fun loadSearchResults(onComplete: () -> Unit = {}) {
        adapter.add("`SearchResult`s", adapter.itemCount)

        // After sorting, each user's name, hash, alias, network, star, block, image, new, recent,
        // bot and verification fields are copied into a new SearchResult before the hop to the
        // main thread.
        SelrofenUser
            .getUserCacheList()
            .toFlowable()
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .sorted(SelrofenUser.selrofenUserInterfaceComparator)
            .map { item ->
                return@map SearchResult(
                    item.primaryName,
                    item.serverIdHash,
                    item.userAlias,
                    1,
                    item.isInNetwork,
                    item.networkID,
                    item.isStarred,
                    item.isBlocked,
                    item.userImageRaw,
                    item.isNew,
                    item.isRecent,
                    item.isBot,
                    item.verificationStatus
                )
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete { onComplete() }
            .subscribe(
                { item ->
                    adapter.add(item, adapter.itemCount)
                },
                { Timber.e(it) }
            )
    }

    private fun loadContacts(onComplete: () -> Unit = {}) {
        // Without READ_CONTACTS neither the header nor any row is added and onComplete is not
        // called. Since contacts come last in the "all" chain, nothing further is skipped.
        if (PermissionManager.hasPermission(this, android.Manifest.permission.READ_CONTACTS)) {
            adapter.add("`Contact`s", adapter.itemCount)

            // Contacts with neither an email nor a number are dropped. The rest are sorted by
            // displayName ascending and appended one by one on the main thread.
            ContactFetcher
                .getInstance()
                .contacts
                .toFlowable()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .filter { it.emails.isNotEmpty() || it.numbers.isNotEmpty() }
                .sorted { c1, c2 -> c1.displayName.compareTo(c2.displayName) }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete { onComplete() }
                .subscribe(
                    { item ->
                        adapter.add(item, adapter.itemCount)
                    },
                    { Timber.e(it) }
                )
        } else {
            showToast("Needs contact permission")
        }
    }

    /**
     * Click handlers only confirm which item was hit with a toast. Long clicks differ only by the
     * "Long" prefix.
     */
    override fun onSelrofenConvoInterfaceClicked(convo: SelrofenConvoInterface) {
        showToast("Clicked ${convo.name}")
    }

    override fun onSelrofenConvoInterfaceLongClicked(convo: SelrofenConvoInterface) {
        showToast("Long Clicked ${convo.name}")
    }

    override fun onSelrofenUserInterfaceClicked(user: SelrofenUserInterface) {
        showToast("Clicked ${user.primaryName}")
    }

    override fun onSelrofenUserInterfaceLongClicked(user: SelrofenUserInterface) {
        showToast("Long Clicked ${user.primaryName}")
    }

    override fun onSearchResultClicked(user: SearchResult) {
        // Falls back to the alias when username is null.
        showToast("Clicked ${user.username ?: user.alias}")
    }

    override fun onSearchResultLongClicked(user: SearchResult) {
        showToast("Long Clicked ${user.username ?: user.alias}")
    }

    override fun onContactClicked(contact: Contact) {
        showToast("Clicked ${contact.displayName}")
    }

    override fun onContactLongClicked(contact: Contact) {
        showToast("Long Clicked ${contact.displayName}")
    }
}
