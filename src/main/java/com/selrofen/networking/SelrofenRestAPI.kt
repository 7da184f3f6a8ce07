/*
 * Declares the Retrofit contract for the Selrofen backend: each method sends one HTTP POST whose
 * body is the given request object, and parses the reply into the matching response type. Each
 * call returns an RxJava Single, which emits the parsed response or an error. Every @POST path
 * comes from an ENDPOINT constant in the companion object. Those constants are built from a few
 * service prefixes, so a route is changed there rather than in the annotations. The Retrofit
 * instance that creates this interface needs the RxJava 3 call adapter and a body converter, or
 * these signatures cannot be served.
 */
package com.selrofen.networking

import com.selrofen.networking.model.AddDeviceRequest
import com.selrofen.networking.model.AddDeviceResponse
import com.selrofen.networking.model.AdminConsoleTokenRequest
import com.selrofen.networking.model.AdminConsoleTokenResponse
import com.selrofen.networking.model.AtoUpdateRequest
import com.selrofen.networking.model.AtoUpdateResponse
import com.selrofen.networking.model.CheckAccountRequest
import com.selrofen.networking.model.CheckAccountResponse
import com.selrofen.networking.model.ConfirmIDConnectionRequest
import com.selrofen.networking.model.ConfirmIDConnectionResponse
import com.selrofen.networking.model.ContactFinderRequest
import com.selrofen.networking.model.ContactFinderResponse
import com.selrofen.networking.model.CreateAccountRequest
import com.selrofen.networking.model.CreateAccountResponse
import com.selrofen.networking.model.CreateProNetworkRequest
import com.selrofen.networking.model.CreateProNetworkResponse
import com.selrofen.networking.model.DirectoryIndexRequest
import com.selrofen.networking.model.DirectoryIndexResponse
import com.selrofen.networking.model.DirectorySearchRequest
import com.selrofen.networking.model.DirectorySearchResponse
import com.selrofen.networking.model.DoSSOLogoutRequest
import com.selrofen.networking.model.DoSSOLogoutResponse
import com.selrofen.networking.model.DoSSOReauthRequest
import com.selrofen.networking.model.DoSSOReauthResponse
import com.selrofen.networking.model.GetCallStatusRequest
import com.selrofen.networking.model.GetCallStatusResponse
import com.selrofen.networking.model.GetNetworkConfigRequest
import com.selrofen.networking.model.GetNetworkConfigResponse
import com.selrofen.networking.model.GetOpenIDConnectInfoRequest
import com.selrofen.networking.model.GetOpenIDConnectInfoResponse
import com.selrofen.networking.model.GetQuickResponsesRequest
import com.selrofen.networking.model.GetQuickResponsesResponse
import com.selrofen.networking.model.GetSelfDevicesRequest
import com.selrofen.networking.model.GetSelfDevicesResponse
import com.selrofen.networking.model.GetUserInfoRequest
import com.selrofen.networking.model.GetUserInfoResponse
import com.selrofen.networking.model.HeartbeatRequest
import com.selrofen.networking.model.HeartbeatResponse
import com.selrofen.networking.model.IDConnectOptOutRequest
import com.selrofen.networking.model.IDConnectOptOutResponse
import com.selrofen.networking.model.InviteProUsersRequest
import com.selrofen.networking.model.InviteProUsersResponse
import com.selrofen.networking.model.IsEmailVerifiedRequest
import com.selrofen.networking.model.IsEmailVerifiedResponse
import com.selrofen.networking.model.ManageIDConnectionRequest
import com.selrofen.networking.model.ManageIDConnectionResponse
import com.selrofen.networking.model.ProvisionSSOUserRequest
import com.selrofen.networking.model.ProvisionSSOUserResponse
import com.selrofen.networking.model.PushNewDeviceRequest
import com.selrofen.networking.model.PushNewDeviceResponse
import com.selrofen.networking.model.RefreshUserStatusRequest
import com.selrofen.networking.model.RefreshUserStatusResponse
import com.selrofen.networking.model.ResetAccountRequest
import com.selrofen.networking.model.ResetAccountResponse
import com.selrofen.networking.model.SendMessageRequest
import com.selrofen.networking.model.SendMessageResponse
import com.selrofen.networking.model.SetUserProfileRequest
import com.selrofen.networking.model.SetUserProfileResponse
import com.selrofen.networking.model.StartCallRequest
import com.selrofen.networking.model.StartCallResponse
import com.selrofen.networking.model.SuspendDeviceRequest
import com.selrofen.networking.model.SuspendDeviceResponse
import com.selrofen.networking.model.TerminateAccountRequest
import com.selrofen.networking.model.TerminateAccountResponse
import io.reactivex.rxjava3.core.Single
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Interface for servers
 */
interface SelrofenRestAPI {
    /**
     * Posts to addDevice.php under the versioned messaging prefix. As with every method here,
     * Retrofit's RxJava adapter performs a new request on each subscription, so a resubscribe or
     * retry sends the body again.
     */
    @POST(ENDPOINT_ADD_DEVICE)
    fun addNewDevice(@Body addDeviceRequest: AddDeviceRequest): Single<AddDeviceResponse>

    @POST(ENDPOINT_ATO_UPDATE)
    fun atoUpdate(@Body atoUpdateRequest: AtoUpdateRequest): Single<AtoUpdateResponse>

    /**
     * Maps to userExists.php, so search the server side by that name rather than by the method
     * name.
     */
    @POST(ENDPOINT_CHECK_ACCOUNT)
    fun checkAccount(@Body checkAccountRequest: CheckAccountRequest): Single<CheckAccountResponse>

    /**
     * Callers may omit the argument. Kotlin then supplies a newly built HeartbeatRequest at the
     * call site, so Retrofit still receives a real body object to serialize.
     */
    @POST(ENDPOINT_HEARTBEAT)
    fun checkServerAvailability(
        @Body heartbeatRequest: HeartbeatRequest = HeartbeatRequest()
    ): Single<HeartbeatResponse>

    /**
     * Maps to verifyUserRegistrationCode.php.
     */
    @POST(ENDPOINT_CONFIRM_ID_CONNECTION)
    fun confirmIDConnection(
        @Body confirmIDConnectionRequest: ConfirmIDConnectionRequest
    ): Single<ConfirmIDConnectionResponse>

    @POST(ENDPOINT_CREATE_ACCOUNT)
    fun createAccount(@Body createAccountRequest: CreateAccountRequest): Single<CreateAccountResponse>

    /**
     * Despite the method name, this posts to newFreeUser.php, the same naming family as
     * inviteFreeUser.php used by inviteProUsers.
     */
    @POST(ENDPOINT_CREATE_PRO_ACCOUNT)
    fun createProNetwork(@Body createProNetworkRequest: CreateProNetworkRequest): Single<CreateProNetworkResponse>

    /**
     * Uses the directory prefix. That path has no version segment and no .php suffix, unlike the
     * messaging endpoints.
     */
    @POST(ENDPOINT_DIRECTORY_INDEX)
    fun directoryIndex(@Body directoryIndexRequest: DirectoryIndexRequest): Single<DirectoryIndexResponse>

    @POST(ENDPOINT_DIRECTORY_SEARCH)
    fun directorySearch(@Body directorySearchRequest: DirectorySearchRequest): Single<DirectorySearchResponse>

    /**
     * Maps to getXUsers.php under the messaging prefix.
     */
    @POST(ENDPOINT_CONTACT_FINDER)
    fun findContacts(@Body contactFinderRequest: ContactFinderRequest): Single<ContactFinderResponse>

    @POST(ENDPOINT_SSO_LOGOUT)
    fun doSSOLogout(@Body doSSOLogoutRequest: DoSSOLogoutRequest): Single<DoSSOLogoutResponse>

    @POST(ENDPOINT_SSO_REAUTH)
    fun doSSOReauth(@Body doSSOReauthRequest: DoSSOReauthRequest): Single<DoSSOReauthResponse>

    @POST(ENDPOINT_GET_ADMIN_CONSOLE_TOKEN)
    fun getAdminConsoleToken(
        @Body adminConsoleTokenRequest: AdminConsoleTokenRequest
    ): Single<AdminConsoleTokenResponse>

    /**
     * The method name speaks of account info, but it uses the GetSelfDevices request and response
     * models and posts to getSelfInfo.php. Look it up by its endpoint constant, not by the method
     * name.
     */
    @POST(ENDPOINT_GET_SELF_DEVICES)
    fun getSelfAcctInfo(@Body getSelfDevicesRequest: GetSelfDevicesRequest): Single<GetSelfDevicesResponse>

    /**
     * Shares GetCallStatusRequest and GetCallStatusResponse with getCallStatusLegacy. The two
     * methods differ only in path: this one uses /api/call/status, the other uses
     * getCallStatus.php under the versioned messaging prefix. A change to either model therefore
     * affects both routes.
     */
    @POST(ENDPOINT_GET_CALL_STATUS)
    fun getCallStatus(@Body getCallStatusRequest: GetCallStatusRequest): Single<GetCallStatusResponse>

    @POST(ENDPOINT_GET_CALL_STATUS_LEGACY)
    fun getCallStatusLegacy(@Body getCallStatusRequest: GetCallStatusRequest): Single<GetCallStatusResponse>

    @POST(ENDPOINT_GET_NETWORK_CONFIG)
    fun getNetworkConfig(@Body getNetworkConfigRequest: GetNetworkConfigRequest): Single<GetNetworkConfigResponse>

    @POST(ENDPOINT_GET_QUICK_RESPONSES)
    fun getQuickResponses(@Body getQuickResponsesRequest: GetQuickResponsesRequest): Single<GetQuickResponsesResponse>

    /**
     * The method name speaks of SSO network info, but it posts to getOpenIdConnectInfo.php with
     * the OpenID Connect request and response types.
     */
    @POST(ENDPOINT_GET_OPEN_ID_CONNECT_INFO)
    fun getSSONetworkInfo(
        @Body getOpenIdConnectInfoRequest: GetOpenIDConnectInfoRequest
    ): Single<GetOpenIDConnectInfoResponse>

    @POST(ENDPOINT_GET_USER_INFO)
    fun getUserInfo(@Body getUserInfoRequest: GetUserInfoRequest): Single<GetUserInfoResponse>

    /**
     * Maps to inviteFreeUser.php.
     */
    @POST(ENDPOINT_INVITE_PRO_USER)
    fun inviteProUsers(@Body inviteProUserRequest: InviteProUsersRequest): Single<InviteProUsersResponse>

    @POST(ENDPOINT_IS_EMAIL_VERIFIED)
    fun isEmailVerified(@Body isEmailVerifiedRequest: IsEmailVerifiedRequest): Single<IsEmailVerifiedResponse>

    /**
     * Maps to linkExternalID.php, written with a capital ID.
     */
    @POST(ENDPOINT_MANAGE_ID_CONNECTION)
    fun manageIDConnection(
        @Body manageIDConnectionRequest: ManageIDConnectionRequest
    ): Single<ManageIDConnectionResponse>

    /**
     * Maps to skipExternalId.php. This path spells Id where linkExternalID.php spells ID, and each
     * path must be kept exactly as written.
     */
    @POST(ENDPOINT_ID_CONNECT_OPT_OUT)
    fun optOutIDConnect(
        @Body idConnectOptOutRequest: IDConnectOptOutRequest
    ): Single<IDConnectOptOutResponse>

    /**
     * Sends to /switchboard/message/send, which is outside the versioned messaging path, so
     * MESSAGING_API_VERSION does not move it.
     */
    @POST(ENDPOINT_MESSAGE_UPLOAD)
    fun uploadMessage(@Body sendMessageRequest: SendMessageRequest): Single<SendMessageResponse>

    @POST(ENDPOINT_PROVISION_SSO_USER)
    fun provisionSSOUser(
        @Body provisionSSOUserRequest: ProvisionSSOUserRequest
    ): Single<ProvisionSSOUserResponse>

    @POST(ENDPOINT_PUSH_NEW_DEVICE)
    fun pushNewDevice(@Body pushNewDeviceRequest: PushNewDeviceRequest): Single<PushNewDeviceResponse>

    /**
     * Maps to getUserStatus.php, although the method name says refresh.
     */
    @POST(ENDPOINT_REFRESH_USER_STATUS)
    fun refreshUserStatus(
        @Body refreshUserStatusRequest: RefreshUserStatusRequest
    ): Single<RefreshUserStatusResponse>

    @POST(ENDPOINT_RESET_ACCOUNT)
    fun resetAccount(@Body resetAccountRequest: ResetAccountRequest): Single<ResetAccountResponse>

    @POST(ENDPOINT_SET_USER_PROFILE)
    fun setUserProfile(@Body setUserProfileRequest: SetUserProfileRequest): Single<SetUserProfileResponse>

    /**
     * Uses the same request and response types as startCallLegacy. Only the route differs, so both
     * must accept the same body shape.
     */
    @POST(ENDPOINT_START_CALL)
    fun startCall(@Body startCallRequest: StartCallRequest): Single<StartCallResponse>

    @POST(ENDPOINT_START_CALL_LEGACY)
    fun startCallLegacy(@Body startCallRequest: StartCallRequest): Single<StartCallResponse>

    /**
     * Maps to doSuspend.php.
     */
    @POST(ENDPOINT_SUSPEND_DEVICE)
    fun suspendDevice(@Body suspendDeviceRequest: SuspendDeviceRequest): Single<SuspendDeviceResponse>

    /**
     * Maps to doKill.php.
     */
    @POST(ENDPOINT_TERMINATE_ACCOUNT)
    fun terminateAccount(@Body terminateAccountRequest: TerminateAccountRequest): Single<TerminateAccountResponse>

    companion object {
        // Messaging API version
        private const val MESSAGING_API_VERSION = 117
        // The API version is part of the path, so 117 yields "/117/src" and addDevice resolves to
        // "/117/src/addDevice.php". Changing the constant moves every messaging endpoint at once,
        // and SelrofenRestService.MESSAGING spells the same path separately.
        internal const val PATH_MESSAGING = "/${MESSAGING_API_VERSION}/src"
        // This prefix and the ones below hold the same strings as the matching SelrofenRestService
        // entries. Editing one copy leaves the other unchanged.
        internal const val PATH_PUSH_DEVICE = "/push-device"
        internal const val PATH_SWITCHBOARD = "/switchboard"
        internal const val PATH_DIRECTORY = "/directory"
        internal const val PATH_FILE_SHARE = "/files"
        internal const val PATH_API = "/api"
        internal const val PATH_CLIENT_MANAGEMENT = "/admin-api/client-management"

        // Each endpoint starts with a slash, so Retrofit resolves it against the host of the base
        // URL and drops any path the base URL carries. For example, a base URL ending in /v2/
        // still yields /117/src/addDevice.php at the host root.
        internal const val ENDPOINT_ADD_DEVICE = "$PATH_MESSAGING/addDevice.php"
        internal const val ENDPOINT_ATO_UPDATE = "$PATH_MESSAGING/atoUpdate.php"
        internal const val ENDPOINT_CHECK_ACCOUNT = "$PATH_MESSAGING/userExists.php"
        internal const val ENDPOINT_HEARTBEAT = "$PATH_MESSAGING/heartbeat.php"
        internal const val ENDPOINT_CONFIRM_ID_CONNECTION =
            "$PATH_MESSAGING/verifyUserRegistrationCode.php"
        internal const val ENDPOINT_CREATE_ACCOUNT = "$PATH_MESSAGING/createAccount.php"
        internal const val ENDPOINT_CREATE_PRO_ACCOUNT = "$PATH_MESSAGING/newFreeUser.php"
        // The directory routes have no version segment, so they resolve to /directory/index and
        // /directory/search whatever MESSAGING_API_VERSION holds.
        internal const val ENDPOINT_DIRECTORY_INDEX = "$PATH_DIRECTORY/index"
        internal const val ENDPOINT_DIRECTORY_SEARCH = "$PATH_DIRECTORY/search"
        internal const val ENDPOINT_CONTACT_FINDER = "$PATH_MESSAGING/getXUsers.php"
        internal const val ENDPOINT_SSO_LOGOUT = "$PATH_MESSAGING/doSSOLogout.php"
        internal const val ENDPOINT_SSO_REAUTH = "$PATH_MESSAGING/doSSOReauth.php"
        internal const val ENDPOINT_GET_ADMIN_CONSOLE_TOKEN = "$PATH_MESSAGING/getAdminConsoleToken.php"
        internal const val ENDPOINT_GET_SELF_DEVICES = "$PATH_MESSAGING/getSelfInfo.php"
        // Resolves to /api/call/status. The legacy status route, with the current version of 117,
        // resolves to /117/src/getCallStatus.php instead.
        internal const val ENDPOINT_GET_CALL_STATUS = "$PATH_API/call/status"
        internal const val ENDPOINT_GET_CALL_STATUS_LEGACY = "$PATH_MESSAGING/getCallStatus.php"
        internal const val ENDPOINT_GET_NETWORK_CONFIG = "$PATH_MESSAGING/getNetworkConfig.php"

        // Is written as getOpenIdConnectInfo.php, with Id in mixed case, while the Kotlin model
        // types spell OpenID.
        internal const val ENDPOINT_GET_OPEN_ID_CONNECT_INFO =
            "$PATH_MESSAGING/getOpenIdConnectInfo.php"
        internal const val ENDPOINT_GET_QUICK_RESPONSES = "$PATH_MESSAGING/getQuickResponses.php"

        internal const val ENDPOINT_GET_USER_INFO = "$PATH_MESSAGING/getUserInfo.php"
        internal const val ENDPOINT_INVITE_PRO_USER = "$PATH_MESSAGING/inviteFreeUser.php"
        internal const val ENDPOINT_IS_EMAIL_VERIFIED = "$PATH_MESSAGING/isEmailVerified.php"
        internal const val ENDPOINT_MANAGE_ID_CONNECTION = "$PATH_MESSAGING/linkExternalID.php"
        internal const val ENDPOINT_ID_CONNECT_OPT_OUT = "$PATH_MESSAGING/skipExternalId.php"
        internal const val ENDPOINT_MESSAGE_UPLOAD = "$PATH_SWITCHBOARD/message/send"
        internal const val ENDPOINT_PROVISION_SSO_USER = "$PATH_MESSAGING/provisionSSOUser.php"
        internal const val ENDPOINT_PUSH_NEW_DEVICE = "$PATH_MESSAGING/pushNewDevice.php"
        internal const val ENDPOINT_REFRESH_USER_STATUS = "$PATH_MESSAGING/getUserStatus.php"
        internal const val ENDPOINT_RESET_ACCOUNT = "$PATH_MESSAGING/resetAccount.php"
        internal const val ENDPOINT_SET_USER_PROFILE = "$PATH_MESSAGING/setUserProfile.php"
        // Resolves to /api/call/start. The legacy start route, with version 117, resolves to
        // /117/src/initCall.php.
        internal const val ENDPOINT_START_CALL = "$PATH_API/call/start"
        internal const val ENDPOINT_START_CALL_LEGACY = "$PATH_MESSAGING/initCall.php"
        internal const val ENDPOINT_SUSPEND_DEVICE = "$PATH_MESSAGING/doSuspend.php"
        // As with the other messaging endpoints, this path follows MESSAGING_API_VERSION. With 117
        // it resolves to /117/src/doKill.php.
        internal const val ENDPOINT_TERMINATE_ACCOUNT = "$PATH_MESSAGING/doKill.php"
    }
}
