/*
 * Callbacks to share or delete a single log or a selected batch.
 */
package com.selrofen.enterprise.logs

interface LogClickListener {

    fun onShareLogClicked(log: LogModel)

    fun onDeleteLogClicked(log: LogModel)

    fun onShareLogsClicked(logs: List<LogModel>)

    fun onDeleteLogsClicked(logs: List<LogModel>)

}
