package com.selrofen.enterprise.messages.adapter

import androidx.recyclerview.widget.DiffUtil
import com.selrofen.enterprise.messages.model.DateHeader

/**
 * Date headers are the same row when they show the same date (the unread header has an empty
 * date); their contents change with the unread count.
 */
class DateHeaderDiffCallback : DiffUtil.ItemCallback<DateHeader>() {

    override fun areItemsTheSame(oldItem: DateHeader, newItem: DateHeader): Boolean = oldItem.date == newItem.date

    override fun areContentsTheSame(oldItem: DateHeader, newItem: DateHeader): Boolean = oldItem == newItem
}
