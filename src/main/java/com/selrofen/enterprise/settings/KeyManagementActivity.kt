/*
 * Lists the active session's key pairs in a vertical list, showing each key's identifier, fallback
 * value and expiration time. onCreate builds the list and its single-type adapter. Each onStart
 * empties the list and reloads every key from the session's key pair repository on the io
 * scheduler, appending the results on the main thread. The subscription is tied to activeUIBag,
 * and nothing loads when no session is active.
 */
package com.selrofen.enterprise.settings

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanbetro.selrofen.SelrofenKeyPair
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.adapters.DelegateAdapter
import com.selrofen.enterprise.adapters.DelegateRecyclerAdapter
import com.selrofen.enterprise.base.ValidSessionActivity
import com.selrofen.enterprise.customviews.SuppressedLinearLayoutManager
import com.selrofen.enterprise.util.disposeBy
import com.selrofen.enterprise.util.inflate
import com.selrofen.enterprise.views.AdvancedRecyclerView
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotterknife.bindView
import timber.log.Timber

class KeyManagementActivity : ValidSessionActivity() {

    /**
     * Created in onCreate and reused across restarts; onStart depends on it already being set.
     */
    private lateinit var keyAdapter: KeyAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_key_management)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }

        // Setup recycler
        this.keyAdapter =
            KeyAdapter()
        val recyclerView = findViewById<AdvancedRecyclerView>(R.id.keyList)
        recyclerView.adapter = this.keyAdapter
        recyclerView.layoutManager =
            SuppressedLinearLayoutManager(
                this,
                RecyclerView.VERTICAL,
                false
            )
        // Tells the list that item changes do not alter its own size, so it can skip a full
        // relayout.
        recyclerView.setHasFixedSize(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        App.appContext.sessionManager
            .activeSession
            ?.let { session ->

                // Clear View
                this.keyAdapter.clear()

                // Add the keys to the view
                session.keyPairRepository.getAllKeys()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        {
                            // Appends each key at the current end, which keeps the order in which
                            // the repository emits them.
                            this.keyAdapter.add(it, this.keyAdapter.itemCount)
                        },
                        {
                            Timber.e(it)
                        })
                    .disposeBy(activeUIBag)
            }
    }

    /**
     * bindView resolves the views lazily on first access.
     */
    private class KeyViewHolder(layout: View) : RecyclerView.ViewHolder(layout) {
        val idText: TextView by bindView(R.id.idText)
        val fallbackText: TextView by bindView(R.id.fallbackText)
        val expirationText: TextView by bindView(R.id.expirationText)
    }

    private class KeyPairDelegateAdapter(adapter: DelegateRecyclerAdapter): DelegateAdapter<KeyViewHolder, SelrofenKeyPair>(adapter) {

        //Date Formatters
        private val dateFormat: SimpleDateFormat = SimpleDateFormat("MM-dd hh.mm.ssa", Locale.getDefault())

        override fun onCreateViewHolder(parent: ViewGroup): KeyViewHolder = KeyViewHolder(parent.inflate(R.layout.item_selrofen_keypair))

        override fun onBindViewHolder(holder: KeyViewHolder, item: SelrofenKeyPair, payload: List<Any>) {
            holder.idText.text = item.identifier.toString()
            holder.fallbackText.text = item.fallback.toString()
            // Expiration is in seconds. For example, 90 becomes 90000 ms before formatting, while
            // 0 or a negative value shows "Not Used".
            holder.expirationText.text =
                if (item.expiration > 0L)
                    dateFormat.format(TimeUnit.SECONDS.toMillis(item.expiration))
                else
                    "Not Used"
        }
    }

    /**
     * Holds a single delegate under view type 100, so getViewType returns 100 for every item.
     */
    private class KeyAdapter(): DelegateRecyclerAdapter() {
        init {
            addAdapter(100, KeyPairDelegateAdapter(this))
        }

        override fun getViewType(item: Any): Int = 100
    }
}
