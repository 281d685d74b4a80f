/*
 * Compile-time copy of the platform's hidden telephony interface, with the three calls that
 * CallPrompt makes. On a device, and under Robolectric, the platform's own interface is loaded
 * instead of this one.
 */
package com.android.internal.telephony;

import android.os.RemoteException;

public interface ITelephony {

	void silenceRinger() throws RemoteException;

	void answerRingingCall() throws RemoteException;

	boolean endCall() throws RemoteException;
}
