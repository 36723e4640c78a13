/*
 * Callback interface that hands an IABData result back to its caller.
 */
package com.dalsalix.iab;

public interface IABCallBack {
	void OnIABCallBack(IABData resultData);
}
