/*
 * Pairs two required strings for an invitation QR code: dataUrl and content.
 */
package com.beltelor.ais.data

data class InvitationQRCode(
    val dataUrl: String,
    val content: String,
)
