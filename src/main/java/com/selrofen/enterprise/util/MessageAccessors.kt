/*
 * Each function returns the extension property of the same name from its receiver and adds no
 * logic, so whatever that property does, including its handling of an unexpected message kind,
 * holds here as well.
 */
package com.selrofen.enterprise.util

import com.lanbetro.interfaces.SelrofenMessageInterface
import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.SelrofenMessage
import com.selrofen.enterprise.messages.model.ReadState
import com.selrofen.enterprise.messages.model.SendState
import com.selrofen.proto.MessageProto.MessageBody

/*
 * Accessor-function forms of the message extension properties in SelrofenMessageExtensions.kt,
 * for callers that use them as getX().
 */

fun String.getRoomType(): SelrofenConvo.RoomType = roomType

/**
 * Turns the library's SentState into the app's own SendState model; the sendState property does
 * the conversion.
 */
fun SelrofenMessage.SentState.getSendState(): SendState = sendState

/**
 * The app's ReadState model comes from the library's ReadState through the readState property.
 */
fun SelrofenMessage.ReadState.getReadState(): ReadState = readState

fun SelrofenMessageInterface.getMessage(): MessageBody = message

fun SelrofenMessageInterface.getReactionMessage(): MessageBody.ReactionMessage = reactionMessage

fun SelrofenMessageInterface.getDecryptionError(): MessageBody.DecryptionError = decryptionError

fun SelrofenMessageInterface.getText(): MessageBody.Text = text

fun SelrofenMessageInterface.getTextButtons(): List<MessageBody.Text.ButtonMsg.Button> = textButtons

fun SelrofenMessageInterface.getControl(): MessageBody.Control = control

fun SelrofenMessageInterface.getFileMeta(): MessageBody.File.Metadata = fileMeta

fun SelrofenMessageInterface.getImageMeta(): MessageBody.File.ImageMeta = imageMeta

fun SelrofenMessageInterface.getAudioMeta(): MessageBody.File.AudioMeta = audioMeta

/**
 * This is the only accessor here whose result may be null, so callers must check it.
 */
fun SelrofenMessageInterface.getCallEventId(): String? = callEventId
