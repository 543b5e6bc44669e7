/*
 * Pairs a loaded feed with an offline flag and an optional message.
 */
package com.lanmevel.app.data.community

import com.lanmevel.app.data.remote.CommunityFeedDto

data class CommunityLoadResult(val feed: CommunityFeedDto, val offline: Boolean, val message: String?)
