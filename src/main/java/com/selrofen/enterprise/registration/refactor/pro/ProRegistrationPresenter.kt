package com.selrofen.enterprise.registration.refactor.pro

import android.content.Context
import com.lanbetro.networking.requests.ProvisionUserService
import com.lanbetro.registration.ProvisionUserDetails
import com.selrofen.enterprise.App
import com.selrofen.enterprise.registration.refactor.RegistrationPresenter
import com.selrofen.enterprise.registration.refactor.RegistrationViewModel
import com.selrofen.networking.model.CheckAccountResponse
import com.selrofen.networking.model.CreateProNetworkResponse
import com.selrofen.networking.model.IsEmailVerifiedResponse
import com.selrofen.networking.model.UserState
import io.reactivex.rxjava3.core.Completable
import timber.log.Timber

/**
 * Implementation of a RegistrationPresenter for Pro Registration flows. This supports both new and existing users
 * in the context of an authorized network
 */
class ProRegistrationPresenter(context: Context, viewModel: RegistrationViewModel) : RegistrationPresenter<ProRegistrationView>(context, viewModel){

    init {
        Timber.i("Creating ProRegistrationPresenter")
    }

    fun setIsForgotPasswordFlow(isForgotPasswordFlow: Boolean) {
        // This flag makes provisionUserCheckEmailConfirmation use step 7 instead of step 2.
        viewModel.isForgotPassword = isForgotPasswordFlow
    }

    /**
     * Overridden to handle the result of a CheckAccount operation identifying the user state.
     * If the user is already registered with an email, we'll navigate to the login flow for their account. If the
     * user is registered through SSO, we'll start SSO authentication. Otherwise, in an SSO flow we'll navigate to the
     * SSO login flow, and outside of it we'll check if the user has already been invited to this network and either
     * navigate to the invite code screen or create a new network.
     */
    override fun onCheckAccountResponse(response: CheckAccountResponse, isSSOFlow: Boolean) {
        super.onCheckAccountResponse(response, isSSOFlow)

        // Order matters: the registered-user checks run before isSSOFlow, so an existing account
        // never goes to SSO login or network creation, and an invited user never reaches network
        // creation.
        when {
            response.userState == UserState.REGISTERED_EMAIL -> {
                view?.let {
                    it.routeToExistingUserFlow()
                }
            }

            // SSO-registered users are authenticated with viewModel.ssoCompanyID whether or not
            // this is an SSO flow.
            response.userState == UserState.REGISTERED_SSO -> authenticateSSOUser(viewModel.ssoCompanyID)

            isSSOFlow -> {
                view?.let {
                    it.routeToSSOLoginFlow()
                }
            }

            response.isUserInvited -> {
                view?.let {
                    it.routeToInviteCodeScreen()
                }
            }

            else -> {
                view?.let {
                    it.routeToCreateNewNetworkFlow()
                }
            }
        }
    }

    /**
     * Overridden to handle the result of a CreateProNetwork operation. If the new network has been created
     * successfully (NOT_REGISTERED) a popup will be displayed to the user with the decision to send out a confirmation,
     * otherwise a popup indicating that the account already exists is shown.
     */
    public override fun onCreateProNetworkResponse(response: CreateProNetworkResponse) {
        super.onCreateProNetworkResponse(response)
        when (response.userState) {
            // Only NOT_REGISTERED means a new network was created. Every other state is treated as
            // an existing account.
            UserState.NOT_REGISTERED -> {
                view?.let {
                    it.showEmailConfirmationPopup()
                }
            }
            else -> {
                view?.let {
                    it.showAccountAlreadyExistsPopup()
                }
            }
        }
    }

    /**
     * Overridden to handle the result of an IsEmail Verified operation. If the API indicates that the user has
     * successfully confirmed their email address, they'll be navigated to the invite code screen.
     */
    override fun onIsEmailVerifiedResponse(response: IsEmailVerifiedResponse) {
        super.onIsEmailVerifiedResponse(response)
        // An unverified email routes nowhere, and only the superclass handling runs.
        if (response.success)
            view?.let {
                it.routeToInviteCodeScreen()
            }
    }

    /**
     * The user has submitted an invite code. Construct the provisioning details and submit the user's invite code.
     * @param inviteCode The invite code received from the user
     */
    fun provisionUserSubmitInviteCode(inviteCode: String) {
        val details = ProvisionUserDetails.Builder()
                .setCurrentStep(1)
                .setInviteCode(inviteCode)
                .build()

        provisionUser(details)
    }

    /**
     * Forgot-password checks use step 7 and registration uses step 2. onProvisionUserResponse
     * treats both the same way. Unlike the other provision calls, this one returns the Completable
     * to the caller.
     */
    fun provisionUserCheckEmailConfirmation(): Completable {
        val details = ProvisionUserDetails.Builder()
            .setCurrentStep(if (viewModel.isForgotPassword)
                7
            else
                2
            )
            .build()

        return provisionUser(details)
    }

    /**
     * The user has submitted a phone number to send a confirmation code to. Construct the provisioning details
     * and submit them to the server.
     * @param phoneNumber The phone number to send the confirmation code to
     */
    fun provisionUserSendPhoneConfirmation(phoneNumber: String) {
        val details = ProvisionUserDetails.Builder()
                .setCurrentStep(3)
                .setPhoneNumber(phoneNumber)
                .build()

        provisionUser(details)
    }

    /**
     * The user has submitted the received phone confirmation code. Construct the provisioning details and submit
     * them to the server
     */
    fun provisionUserSubmitPhoneConfirmation(phoneConfirmation: String) {
        // The number comes from viewModel rather than a parameter, so viewModel must already hold
        // the number the code was sent to.
        val details = ProvisionUserDetails.Builder()
                .setCurrentStep(4)
                .setPhoneNumber(viewModel.phoneNumber)
                .setPhoneConfirmation(phoneConfirmation)
                .build()

        provisionUser(details)
    }

    fun provisionUserStartPasswordReset(email: String) {
        val details = ProvisionUserDetails.Builder()
            .setCurrentStep(6)
            .setEmail(email)
            .build()

        provisionUser(details)
    }

    /**
     * Overridden to handle the result of a ProvisionUser operation. This will route the user into the correct flow
     * based on the next step they provide
     */
    override fun onProvisionUserResponse(response: ProvisionUserService.Event) {
        super.onProvisionUserResponse(response)
        // Failed provisioning stops after the superclass call, and no routing happens.
        if (!response.success) {
            return
        }

        // For email checks (steps 2 and 7), any response email other than 1 returns before the
        // next_step routing below.
        when (response.details.currentStep) {
            2 -> {
                // Ignore unless this was a successful confirmation attempt
                if (response.response.email != 1) {
                    return
                }
            }
            // For step 6, app state is reset first, and routing then continues on next_step as
            // usual.
            6 -> {
                //clear the account info app state
                (context.applicationContext as App).resetApp()
            }
            7 -> {
                // Ignore unless this was a successful confirmation attempt
                if (response.response.email != 1) {
                    return
                }
            }
        }

        when {
            // User is ready to create their password
            response.response.next_step == null -> {
                // A null next_step ends provisioning. SSO migrations finish through SSO login
                // instead of password creation.
                if(viewModel.isSSOMigration) {
                    view?.let {
                        it.routeToSSOLoginFlow()
                    }
                } else if(!viewModel.isSSOMigration)
                    view?.let {
                    it.routeToPasswordCreationScreen()
                    }
            }

            // User needs to complete email confirmation before continuing
            response.response.next_step == 2
                    || response.response.next_step == 7 -> {
                view?.let {
                    it.routeToEmail2FAScreen()
                }
            }

            // User needs to complete phone confirmation before continuing
            response.response.next_step == 3 -> {
                view?.let {
                    it.routeToPhone2FAScreen()
                }
            }

            // Phone confirmation code was sent - no action to take
            response.response.next_step == 4 -> Timber.i("Registration 2FA SMS sent")

            // Registration has nowhere else to go
            else -> {
                // Any other next_step, including 1, 5 and 6, resets registration and shows the
                // step number. With no view attached, nothing happens.
                view?.let {
                    it.resetRegistration()
                    it.showError("Unsupported provisioning step: ${response.response.next_step}")
                }
            }
        }
    }
}
