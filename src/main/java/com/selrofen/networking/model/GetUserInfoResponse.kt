/*
 * Response listing looked-up users, passing apiCode to the SelrofenResponse constructor.
 */
package com.selrofen.networking.model

import com.google.gson.annotations.Expose

class GetUserInfoResponse(
        @Expose
        val users: List<GetUserInfoUser> = emptyList(),
        apiCode: Int = 0
) : SelrofenResponse(apiCode)
