package com.dmtfp20sdk;

/**
 * The SDK's interface, implemented by DmtFPFinger. Nothing calls through it.
 */
public interface DmtFPFingerIntf {
}
