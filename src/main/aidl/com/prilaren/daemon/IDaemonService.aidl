package com.prilaren.daemon;

interface IDaemonService {
	boolean isBusy();
}
