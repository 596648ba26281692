/*
 * Declares the UTF-8 settings charset and file-private log and request constants.
 */
package com.midalia.VOCA

private const val LOG_TAG = "setting"
private const val REQUESTCODE = 1

val settingCharset = Charsets.UTF_8
