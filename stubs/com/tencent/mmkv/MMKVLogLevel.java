// Stand-in for Tencent MMKV's com.tencent.mmkv.MMKVLogLevel (the native MMKV library cannot load on
// a JVM): the levels MMKV passes to MMKVHandler.mmkvLog.
package com.tencent.mmkv;

public enum MMKVLogLevel {
    LevelDebug,
    LevelInfo,
    LevelWarning,
    LevelError,
    LevelNone
}
