package com.pelvorix.android.pop.netfs;

/**
 * Handed to listFiles by the caller, for a listing that is refreshed later.
 */
public interface INetRefreshCallback {
}
