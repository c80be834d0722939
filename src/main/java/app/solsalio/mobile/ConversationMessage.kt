/*
 * One chat message with id, text, sent flag, optional attachment and timed-unread flag.
 */
package app.solsalio.mobile

data class ConversationMessage(val id:Long,val text:String,val sent:Boolean,val attachment:ChatAttachment?=null,val unreadTimed:Boolean=false)
