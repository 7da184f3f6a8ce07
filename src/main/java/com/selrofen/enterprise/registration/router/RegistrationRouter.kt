/*
 * Combines the shared, messenger and enterprise routers, and adds routes for contact finding,
 * device registration and master-key export, import and scanning.
 */
package com.selrofen.enterprise.registration.router

interface RegistrationRouter : SharedRegistrationRouter, MessengerRegistrationRouter, EnterpriseRegistrationRouter {


    fun routeToContactFinder()

    fun routeToExportMasterKey(recoveryKey: String)

    fun routeToImportMasterKeyCode()

    fun routeToScanRecoveryKey()

    fun routeToAddNewDeviceExplanation(transactionID: String, username: String)
}
