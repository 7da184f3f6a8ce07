/*
 * Ties each REST route path to the fully qualified names of its request and response model
 * classes, as plain strings built on one shared package prefix. Every entry except GET_APP_CONFIG
 * takes its path from a constant in SelrofenRestAPI's companion; GET_APP_CONFIG takes its path
 * from SelrofenPlainRestApi. A new entry needs a path constant and two class names that match real
 * classes, since nothing here checks the names at compile time.
 */
package com.selrofen.networking

import com.selrofen.networking.SelrofenRestAPI.Companion.ENDPOINT_ADD_DEVICE
import com.selrofen.networking.SelrofenRestAPI.Companion.ENDPOINT_ATO_UPDATE
import com.selrofen.networking.SelrofenRestAPI.Companion.ENDPOINT_CHECK_ACCOUNT
import com.selrofen.networking.SelrofenRestAPI.Companion.ENDPOINT_CONFIRM_ID_CONNECTION
import com.selrofen.networking.SelrofenRestAPI.Companion.ENDPOINT_CONTACT_FINDER
import com.selrofen.networking.SelrofenRestAPI.Companion.ENDPOINT_CREATE_ACCOUNT
import com.selrofen.networking.SelrofenRestAPI.Companion.ENDPOINT_CREATE_PRO_ACCOUNT
import com.selrofen.networking.SelrofenRestAPI.Companion.ENDPOINT_DIRECTORY_INDEX
import com.selrofen.networking.SelrofenRestAPI.Companion.ENDPOINT_DIRECTORY_SEARCH
import com.selrofen.networking.SelrofenRestAPI.Companion.ENDPOINT_GET_ADMIN_CONSOLE_TOKEN
import com.selrofen.networking.SelrofenRestAPI.Companion.ENDPOINT_GET_CALL_STATUS
import com.selrofen.networking.SelrofenRestAPI.Companion.ENDPOINT_GET_NETWORK_CONFIG
import com.selrofen.networking.SelrofenRestAPI.Companion.ENDPOINT_GET_OPEN_ID_CONNECT_INFO
import com.selrofen.networking.SelrofenRestAPI.Companion.ENDPOINT_GET_QUICK_RESPONSES
import com.selrofen.networking.SelrofenRestAPI.Companion.ENDPOINT_GET_SELF_DEVICES
import com.selrofen.networking.SelrofenRestAPI.Companion.ENDPOINT_GET_USER_INFO
import com.selrofen.networking.SelrofenRestAPI.Companion.ENDPOINT_HEARTBEAT
import com.selrofen.networking.SelrofenRestAPI.Companion.ENDPOINT_ID_CONNECT_OPT_OUT
import com.selrofen.networking.SelrofenRestAPI.Companion.ENDPOINT_INVITE_PRO_USER
import com.selrofen.networking.SelrofenRestAPI.Companion.ENDPOINT_IS_EMAIL_VERIFIED
import com.selrofen.networking.SelrofenRestAPI.Companion.ENDPOINT_MANAGE_ID_CONNECTION
import com.selrofen.networking.SelrofenRestAPI.Companion.ENDPOINT_MESSAGE_UPLOAD
import com.selrofen.networking.SelrofenRestAPI.Companion.ENDPOINT_PROVISION_SSO_USER
import com.selrofen.networking.SelrofenRestAPI.Companion.ENDPOINT_PUSH_NEW_DEVICE
import com.selrofen.networking.SelrofenRestAPI.Companion.ENDPOINT_REFRESH_USER_STATUS
import com.selrofen.networking.SelrofenRestAPI.Companion.ENDPOINT_RESET_ACCOUNT
import com.selrofen.networking.SelrofenRestAPI.Companion.ENDPOINT_SET_USER_PROFILE
import com.selrofen.networking.SelrofenRestAPI.Companion.ENDPOINT_SSO_LOGOUT
import com.selrofen.networking.SelrofenRestAPI.Companion.ENDPOINT_SSO_REAUTH
import com.selrofen.networking.SelrofenRestAPI.Companion.ENDPOINT_START_CALL
import com.selrofen.networking.SelrofenRestAPI.Companion.ENDPOINT_SUSPEND_DEVICE
import com.selrofen.networking.SelrofenRestAPI.Companion.ENDPOINT_TERMINATE_ACCOUNT

/**
 * Package prefix of every model class named below; moving or renaming that package means changing
 * this string, and a misspelt class name here still compiles.
 */
private const val MODEL = "com.selrofen.networking.model."

/**
 * Every REST route of SelrofenRestAPI with the request and response classes posted to and read from
 * it. SelrofenConverterFactory finds a route by its class names (the first match wins), NetworkCipher
 * picks the cipher context by route, and NetworkClient matches running calls by the endpoint path.
 */
enum class SelrofenRestEndpoint(val endpoint: String, val requestClass: String, val responseClass: String) {
    /**
     * The entry name says heartbeat check, while the path constant is ENDPOINT_HEARTBEAT and the
     * model classes drop the Check prefix.
     */
    CHECK_HEARTBEAT(ENDPOINT_HEARTBEAT, MODEL + "HeartbeatRequest", MODEL + "HeartbeatResponse"),
    /**
     * The class names write OpenID, while the entry and the path constant write OPEN_ID.
     */
    GET_OPEN_ID_CONNECT_INFO(ENDPOINT_GET_OPEN_ID_CONNECT_INFO, MODEL + "GetOpenIDConnectInfoRequest", MODEL + "GetOpenIDConnectInfoResponse"),
    PROVISION_SSO_USER(ENDPOINT_PROVISION_SSO_USER, MODEL + "ProvisionSSOUserRequest", MODEL + "ProvisionSSOUserResponse"),
    CREATE_ACCOUNT(ENDPOINT_CREATE_ACCOUNT, MODEL + "CreateAccountRequest", MODEL + "CreateAccountResponse"),
    ADD_DEVICE(ENDPOINT_ADD_DEVICE, MODEL + "AddDeviceRequest", MODEL + "AddDeviceResponse"),
    RESET_ACCOUNT(ENDPOINT_RESET_ACCOUNT, MODEL + "ResetAccountRequest", MODEL + "ResetAccountResponse"),
    CHECK_ACCOUNT(ENDPOINT_CHECK_ACCOUNT, MODEL + "CheckAccountRequest", MODEL + "CheckAccountResponse"),
    /**
     * The entry and the classes say pro network, but the path constant is
     * ENDPOINT_CREATE_PRO_ACCOUNT, so search by both names when tracing this route.
     */
    CREATE_PRO_NETWORK(ENDPOINT_CREATE_PRO_ACCOUNT, MODEL + "CreateProNetworkRequest", MODEL + "CreateProNetworkResponse"),
    IS_EMAIL_VERIFIED(ENDPOINT_IS_EMAIL_VERIFIED, MODEL + "IsEmailVerifiedRequest", MODEL + "IsEmailVerifiedResponse"),
    ATO_UPDATE(ENDPOINT_ATO_UPDATE, MODEL + "AtoUpdateRequest", MODEL + "AtoUpdateResponse"),
    DIRECTORY_SEARCH(ENDPOINT_DIRECTORY_SEARCH, MODEL + "DirectorySearchRequest", MODEL + "DirectorySearchResponse"),
    DIRECTORY_INDEX(ENDPOINT_DIRECTORY_INDEX, MODEL + "DirectoryIndexRequest", MODEL + "DirectoryIndexResponse"),
    /**
     * The entry says external ID connection while the path constant and the classes say ID
     * connection; MANAGE_EXTERNAL_ID_CONNECTION follows the same split.
     */
    CONFIRM_EXTERNAL_ID_CONNECTION(ENDPOINT_CONFIRM_ID_CONNECTION, MODEL + "ConfirmIDConnectionRequest", MODEL + "ConfirmIDConnectionResponse"),
    CONTACT_FINDER(ENDPOINT_CONTACT_FINDER, MODEL + "ContactFinderRequest", MODEL + "ContactFinderResponse"),
    /**
     * The path constants ENDPOINT_SSO_LOGOUT and ENDPOINT_SSO_REAUTH lack the Do prefix that these
     * entries and their classes carry.
     */
    DO_SSO_LOGOUT(ENDPOINT_SSO_LOGOUT, MODEL + "DoSSOLogoutRequest", MODEL + "DoSSOLogoutResponse"),
    DO_SSO_REAUTH(ENDPOINT_SSO_REAUTH, MODEL + "DoSSOReauthRequest", MODEL + "DoSSOReauthResponse"),
    /**
     * The classes drop the Get of the entry name: AdminConsoleTokenRequest and
     * AdminConsoleTokenResponse.
     */
    GET_ADMIN_CONSOLE_TOKEN(ENDPOINT_GET_ADMIN_CONSOLE_TOKEN, MODEL + "AdminConsoleTokenRequest", MODEL + "AdminConsoleTokenResponse"),
    /**
     * The only path taken from SelrofenPlainRestApi. GetAppConfigRequest and GetAppConfigResponse
     * are also the body and result of that interface's getConfigDetails route, whose path differs
     * from this one, so a lookup by these class names cannot tell the two routes apart.
     */
    GET_APP_CONFIG(SelrofenPlainRestApi.ENDPOINT_GET_APP_CONFIG, MODEL + "GetAppConfigRequest", MODEL + "GetAppConfigResponse"),
    GET_CALL_STATUS(ENDPOINT_GET_CALL_STATUS, MODEL + "GetCallStatusRequest", MODEL + "GetCallStatusResponse"),
    GET_NETWORK_CONFIG(ENDPOINT_GET_NETWORK_CONFIG, MODEL + "GetNetworkConfigRequest", MODEL + "GetNetworkConfigResponse"),
    GET_QUICK_RESPONSES(ENDPOINT_GET_QUICK_RESPONSES, MODEL + "GetQuickResponsesRequest", MODEL + "GetQuickResponsesResponse"),
    GET_SELF_DEVICES(ENDPOINT_GET_SELF_DEVICES, MODEL + "GetSelfDevicesRequest", MODEL + "GetSelfDevicesResponse"),
    GET_USER_INFO(ENDPOINT_GET_USER_INFO, MODEL + "GetUserInfoRequest", MODEL + "GetUserInfoResponse"),
    ID_CONNECT_OPT_OUT(ENDPOINT_ID_CONNECT_OPT_OUT, MODEL + "IDConnectOptOutRequest", MODEL + "IDConnectOptOutResponse"),
    /**
     * The entry and the classes are plural (InviteProUsers) while the path constant is singular,
     * ENDPOINT_INVITE_PRO_USER.
     */
    INVITE_PRO_USERS(ENDPOINT_INVITE_PRO_USER, MODEL + "InviteProUsersRequest", MODEL + "InviteProUsersResponse"),
    MANAGE_EXTERNAL_ID_CONNECTION(ENDPOINT_MANAGE_ID_CONNECTION, MODEL + "ManageIDConnectionRequest", MODEL + "ManageIDConnectionResponse"),
    PUSH_NEW_DEVICE(ENDPOINT_PUSH_NEW_DEVICE, MODEL + "PushNewDeviceRequest", MODEL + "PushNewDeviceResponse"),
    REFRESH_USER_STATUS(ENDPOINT_REFRESH_USER_STATUS, MODEL + "RefreshUserStatusRequest", MODEL + "RefreshUserStatusResponse"),
    /**
     * Sending a message maps to the path constant ENDPOINT_MESSAGE_UPLOAD, not to a SEND name.
     */
    SEND_MESSAGE(ENDPOINT_MESSAGE_UPLOAD, MODEL + "SendMessageRequest", MODEL + "SendMessageResponse"),
    SET_USER_PROFILE(ENDPOINT_SET_USER_PROFILE, MODEL + "SetUserProfileRequest", MODEL + "SetUserProfileResponse"),
    START_CALL(ENDPOINT_START_CALL, MODEL + "StartCallRequest", MODEL + "StartCallResponse"),
    SUSPEND_DEVICE(ENDPOINT_SUSPEND_DEVICE, MODEL + "SuspendDeviceRequest", MODEL + "SuspendDeviceResponse"),
    /**
     * Each request class name and each response class name appears in exactly one entry, and from
     * CONFIRM_EXTERNAL_ID_CONNECTION down the entries run in alphabetical order; the entries above
     * it do not.
     */
    TERMINATE_ACCOUNT(ENDPOINT_TERMINATE_ACCOUNT, MODEL + "TerminateAccountRequest", MODEL + "TerminateAccountResponse")
}
