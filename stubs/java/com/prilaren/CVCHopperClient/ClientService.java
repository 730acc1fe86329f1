package com.prilaren.CVCHopperClient;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the companion client, another program that the app's HopperAgent binds
 * (com.prilaren.CVCHopperClient/.ClientService): it prints each message it receives.
 */
public class ClientService extends Service {
	private final ICVCHopperClientService.Stub mBinder = new ICVCHopperClientService.Stub() {
		@Override
		public boolean sendMessage(String message, String variable) {
			System.out.println("[client] " + message + (variable == null ? "" : " " + variable));
			return true;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
