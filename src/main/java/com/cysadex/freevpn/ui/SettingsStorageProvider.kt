/*
 * Each call opens the multi-process MMKV store "SETTING", passing the Libv2ray library version as
 * its third argument.
 */
package com.cysadex.freevpn.ui

import com.tencent.mmkv.MMKV

import libv2ray.Libv2ray

internal val SettingsStorageProvider: () -> MMKV = {
    MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE, Libv2ray.getLibraryVersion())
}
