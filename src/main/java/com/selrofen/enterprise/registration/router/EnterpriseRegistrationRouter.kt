package com.selrofen.enterprise.registration.router

import com.lanbetro.registration.ProvisionUserDetails

/**
 * Enterprise entry points. RegistrationRouter combines these with the messenger and shared routes,
 * and RegistrationRoutingActivity implements them all.
 */
interface EnterpriseRegistrationRouter : SharedRegistrationRouter {

    /**
     * Launch the Enterprise User Registration Flow.
     */
    fun routeToEnterpriseLaunch()

    /**
     * Loads a new Enterprise configuration using a configuration file.
     *
     * @param fileName Name of the configuration file.
     * @param config Byte array contents from the configuration file.
     */
    fun routeToEnterpriseLoadConfig(fileName: String, config: ByteArray)

    /**
     * Loads a new Enterprise configuration using a Deep Link Configuration.
     *
     * @param host Host address of the relevant server.
     * @param token Configuration token.
     * @param certs Certificates for the relevant server.
     * @param path Path of the configuration.
     */
    fun routeToEnterpriseLoadDLC(
        host: String,
        token: String,
        certs: Array<String>,
        path: String
    )

    /**
     * Attempt password validation using provision details.
     *
     * @param details Details for the password validation.
     */
    fun routeToPasswordValidation(details: ProvisionUserDetails)

    /**
     * Attempt to start SSO authentication for Enterprise Login.
     */
    fun routeToSSOLogin()


}
