// Stand-in for Tencent MMKV's com.tencent.mmkv.MMKVRecoverStrategic: what a damaged file should
// become, as answered by MMKVHandler.
package com.tencent.mmkv;

public enum MMKVRecoverStrategic {
    OnErrorDiscard,
    OnErrorRecover
}
