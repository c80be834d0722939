package app.solsalio.mobile

/**
 * accepts compares only the digit count of code, so spaces or other separators in code are
 * ignored.
 */
data class ContactVerification(val ref:String, val name:String, val code:String, val verified:Boolean, val feedback:String?=null, val pinned:Boolean=false){
 // Input may hold only ASCII digits and spaces, with as many digits as the code.
 fun accepts(input:String):Boolean=input.length<=180 && input.all{ it in '0'..'9' || it==' ' } && input.count{it in '0'..'9'}==code.count{it in '0'..'9'}
}
